/*
 * Stands in for Apache Xindice's ResourceSet, which no registry serves: the resources that a query
 * found, read through its iterator. It leaves out access by index, changing the set and reading it
 * as one resource.
 */
package org.apache.xindice.client.xmldb;

import java.util.Iterator;
import java.util.List;

import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class ResourceSetImpl implements ResourceSet
{
    private final List<Resource> resources;

    public ResourceSetImpl(List<Resource> resources)
    {
        this.resources = resources;
    }

    public ResourceIterator getIterator()
    {
        Iterator<Resource> next = resources.iterator();
        return new ResourceIterator()
        {
            public boolean hasMoreResources()
            {
                return next.hasNext();
            }

            public Resource nextResource()
            {
                return next.next();
            }
        };
    }

    public Resource getResource(long index) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void addResource(Resource resource) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void removeResource(long index) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public Resource getMembersAsResource() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    /**
     * getSize throws in this stub, while Xindice's ResourceSet gives the number of resources.
     */
    public long getSize() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void clear() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
