/*
 * Stands in for Apache Xindice's "XPathQueryService", which no registry serves: the JDK's XPath on
 * each document of a collection of the in-process database. It leaves out queries on one resource,
 * reading and removing prefixes, and XPaths whose result is not a node set.
 */
package org.apache.xindice.client.xmldb.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

import org.apache.xindice.client.xmldb.ResourceSetImpl;
import org.apache.xindice.client.xmldb.StoredCollection;
import org.apache.xindice.client.xmldb.XMLResourceImpl;
import org.w3c.dom.Node;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;

public class XPathQueryServiceImpl extends BaseService implements XPathQueryService
{
    private final Map<String, String> namespaces = new HashMap<>();

    public XPathQueryServiceImpl(StoredCollection stored)
    {
        super(stored);
    }

    /**
     * Registers a prefix for the later queries of this service.
     */
    public void setNamespace(String prefix, String uri)
    {
        namespaces.put(prefix, uri);
    }

    /**
     * One resource a node that the XPath selects in any document of the collection, holding the
     * node as XML text and the id of its document.
     */
    public ResourceSet query(String query) throws XMLDBException
    {
        XPathExpression xpath = StoredCollection.compile(query, namespaces::get);
        List<Resource> found = new ArrayList<>();
        for (Map.Entry<String, String> document : stored.documents.entrySet())
        {
            for (Node node : StoredCollection.select(xpath, StoredCollection.parse(document.getValue())))
            {
                found.add(new XMLResourceImpl(document.getKey(), StoredCollection.toXml(node)));
            }
        }
        return new ResourceSetImpl(found);
    }

    public String getNamespace(String prefix) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void removeNamespace(String prefix) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void clearNamespaces() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public ResourceSet queryResource(String query, String id) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
