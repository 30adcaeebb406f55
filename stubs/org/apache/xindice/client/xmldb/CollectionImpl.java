/*
 * Stands in for Apache Xindice's XML:DB Collection, which no registry serves: a view on one
 * collection of the in-process database, stored documents shared by every Collection on that path.
 * It holds XMLResources only and leaves out child listing, resource listing, properties and the
 * check that a closed Collection is no longer used.
 */
package org.apache.xindice.client.xmldb;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.client.xmldb.services.XPathQueryServiceImpl;
import org.apache.xindice.client.xmldb.services.XUpdateQueryServiceImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class CollectionImpl implements Collection
{
    private final StoredCollection stored;
    private boolean open = true;

    public CollectionImpl(StoredCollection stored)
    {
        this.stored = stored;
    }

    /**
     * "CollectionManager", "XPathQueryService" or "XUpdateQueryService" in any version; null for
     * any other name.
     */
    public Service getService(String name, String version)
    {
        switch (name)
        {
            case "CollectionManager":
                return new CollectionManager(stored);
            case "XPathQueryService":
                return new XPathQueryServiceImpl(stored);
            case "XUpdateQueryService":
                return new XUpdateQueryServiceImpl(stored);
            default:
                return null;
        }
    }

    public Resource createResource(String id, String type) throws XMLDBException
    {
        if (!XMLResource.RESOURCE_TYPE.equals(type)) throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
        return new XMLResourceImpl(id, null);
    }

    /**
     * Stores the resource's content, which must be well-formed XML; a resource with no id gets a
     * new one.
     */
    public void storeResource(Resource resource) throws XMLDBException
    {
        XMLResourceImpl document = (XMLResourceImpl) resource;
        StoredCollection.parse(document.content);
        if (document.id == null) document.id = stored.add(document.content);
        else stored.documents.put(document.id, document.content);
    }

    /**
     * A copy of the stored document, which keeps its content when this Collection closes; null
     * for an unknown id.
     */
    public Resource getResource(String id)
    {
        String content = stored.documents.get(id);
        return content == null ? null : new XMLResourceImpl(id, content);
    }

    public void removeResource(Resource resource) throws XMLDBException
    {
        if (resource == null || stored.documents.remove(resource.getId()) == null)
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "No such resource");
    }

    public boolean isOpen()
    {
        return open;
    }

    public void close()
    {
        open = false;
    }

    /**
     * These throw NOT_IMPLEMENTED in this stub, while Xindice's Collection answers getName,
     * getServices, getParentCollection and createId.
     */
    public String getName() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public Service[] getServices() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public Collection getParentCollection() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public int getChildCollectionCount() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String[] listChildCollections() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public Collection getChildCollection(String name) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public int getResourceCount() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String[] listResources() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String createId() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String getProperty(String name) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void setProperty(String name, String value) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
