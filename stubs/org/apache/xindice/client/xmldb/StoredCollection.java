/*
 * Stands in for Apache Xindice's storage, which no registry serves: one collection of the in-process
 * database that the stand-in drivers open, and the XML rules that its services share. Documents are
 * kept in memory as XML text until the JVM ends. It leaves out filers, compression, persistence,
 * collection configuration and the use of indexes: an index is only recorded.
 */
package org.apache.xindice.client.xmldb;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class StoredCollection
{
    /** Child collections by name. */
    public final Map<String, StoredCollection> children = new ConcurrentHashMap<>();
    /** Documents as XML text by id. */
    public final Map<String, String> documents = new ConcurrentSkipListMap<>();
    /** Index patterns by index name. */
    public final Map<String, String> indexes = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    /**
     * Stores a document under a new id, unique in this collection, and returns that id.
     */
    String add(String xml)
    {
        String id;
        do
        {
            id = String.format("%08d", lastId.incrementAndGet());
        }
        while (documents.putIfAbsent(id, xml) != null);
        return id;
    }

    /**
     * Parses XML text namespace-aware; XMLDBException where it is not well-formed.
     */
    public static Document parse(String xml) throws XMLDBException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Not well-formed XML: " + e.getMessage(), e);
        }
    }

    /**
     * A node as XML text with no XML declaration; an attribute gives its value.
     */
    public static String toXml(Node node) throws XMLDBException
    {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) return node.getNodeValue();
        try
        {
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        }
        catch (TransformerException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Compiles an XPath whose prefixes the given function turns into namespace URIs; XMLDBException
     * where it does not compile or names a prefix that the function does not know.
     */
    public static XPathExpression compile(String xpath, Function<String, String> prefixes) throws XMLDBException
    {
        XPath compiler = XPathFactory.newInstance().newXPath();
        compiler.setNamespaceContext(new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                return prefixes.apply(prefix);
            }

            public String getPrefix(String namespaceURI)
            {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        });
        try
        {
            return compiler.compile(xpath);
        }
        catch (XPathExpressionException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Bad XPath: " + xpath, e);
        }
    }

    /**
     * The nodes that an XPath selects from a node, in document order.
     */
    public static List<Node> select(XPathExpression xpath, Node context) throws XMLDBException
    {
        try
        {
            NodeList nodes = (NodeList) xpath.evaluate(context, XPathConstants.NODESET);
            List<Node> selected = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                selected.add(nodes.item(i));
            }
            return selected;
        }
        catch (XPathExpressionException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
    }
}
