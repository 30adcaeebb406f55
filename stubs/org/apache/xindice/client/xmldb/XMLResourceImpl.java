/*
 * Stands in for Apache Xindice's XMLResource, which no registry serves: a document, or a node that a
 * query found, as XML text with the id of its document. It leaves out SAX and reading the content as
 * DOM.
 */
package org.apache.xindice.client.xmldb;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XMLResourceImpl implements XMLResource
{
    String id;
    String content;

    public XMLResourceImpl(String id, String content)
    {
        this.id = id;
        this.content = content;
    }

    public String getId()
    {
        return id;
    }

    public String getDocumentId()
    {
        return id;
    }

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    public Object getContent()
    {
        return content;
    }

    public void setContent(Object value)
    {
        content = (String) value;
    }

    public void setContentAsDOM(Node node) throws XMLDBException
    {
        content = StoredCollection.toXml(node);
    }

    /**
     * Throws in this stub, while Xindice's XMLResource gives the Collection it came from.
     */
    public Collection getParentCollection() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public Node getContentAsDOM() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void getContentAsSAX(ContentHandler handler) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public ContentHandler setContentAsSAX() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void setSAXFeature(String feature, boolean value) throws SAXNotSupportedException { throw new SAXNotSupportedException(feature); }
    public boolean getSAXFeature(String feature) throws SAXNotSupportedException { throw new SAXNotSupportedException(feature); }
}
