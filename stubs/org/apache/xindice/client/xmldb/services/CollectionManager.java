/*
 * Stands in for Apache Xindice's "CollectionManager" service, which no registry serves: it adds and
 * drops the child collections and the indexes of a collection of the in-process database. It leaves
 * out the configuration documents beyond an index's name and pattern: a collection's filer and
 * compression and an index's class and type are not read, and an index is recorded, never used.
 */
package org.apache.xindice.client.xmldb.services;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.apache.xindice.client.xmldb.StoredCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class CollectionManager extends BaseService
{
    public CollectionManager(StoredCollection stored)
    {
        super(stored);
    }

    public Collection createCollection(String name, Document configuration) throws XMLDBException
    {
        StoredCollection child = new StoredCollection();
        if (stored.children.putIfAbsent(name, child) != null)
            throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "Collection exists: " + name);
        return new CollectionImpl(child);
    }

    /**
     * Drops the child collection with all that it holds.
     */
    public void dropCollection(String name) throws XMLDBException
    {
        if (stored.children.remove(name) == null)
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No such collection: " + name);
    }

    public void createIndexer(Document configuration) throws XMLDBException
    {
        Element index = configuration.getDocumentElement();
        String name = index.getAttribute("name");
        if (stored.indexes.putIfAbsent(name, index.getAttribute("pattern")) != null)
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Index exists: " + name);
    }

    public void dropIndexer(String name) throws XMLDBException
    {
        if (stored.indexes.remove(name) == null)
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "No such index: " + name);
    }
}
