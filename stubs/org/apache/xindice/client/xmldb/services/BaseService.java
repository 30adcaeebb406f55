/*
 * Stands in for Apache Xindice, which no registry serves: what the stand-in's services share, the
 * collection they work on. It leaves out the service's name, version and properties, and moving a
 * service to another collection.
 */
package org.apache.xindice.client.xmldb.services;

import org.apache.xindice.client.xmldb.StoredCollection;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

abstract class BaseService implements Service
{
    protected final StoredCollection stored;

    protected BaseService(StoredCollection stored)
    {
        this.stored = stored;
    }

    public String getName() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String getVersion() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void setCollection(Collection collection) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String getProperty(String name) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void setProperty(String name, String value) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
