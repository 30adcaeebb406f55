/*
 * Stands in for Apache Xindice's "XUpdateQueryService", which no registry serves: it applies an
 * XUpdate modifications document to each document of a collection of the in-process database. It
 * knows the commands append, insert-before, insert-after, update, remove and rename, with content as
 * literal XML, xupdate:element, xupdate:attribute and xupdate:text. It leaves out variables,
 * value-of, if, processing-instruction and comment, the child position of append, the namespace of
 * xupdate:element and xupdate:attribute, updates on one resource, and element content in update,
 * which sets text only.
 */
package org.apache.xindice.client.xmldb.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

import org.apache.xindice.client.xmldb.StoredCollection;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XUpdateQueryService;

/**
 * Parses the modifications once, checks that each child element is a known command and compiles
 * its select path against the command's namespace prefixes. It then reparses each stored document
 * and runs the commands on it in document order. The stored text is replaced with the serialized
 * result right after that document is done. An unknown command throws before any document is
 * touched, and the method returns the summed count of selected nodes.
 */
public class XUpdateQueryServiceImpl extends BaseService implements XUpdateQueryService
{
    static final String XUPDATE = "http://www.xmldb.org/xupdate";
    static final List<String> COMMANDS =
            List.of("append", "insert-before", "insert-after", "update", "remove", "rename");

    public XUpdateQueryServiceImpl(StoredCollection stored)
    {
        super(stored);
    }

    /**
     * Applies the commands to every document of the collection, keeps the documents that changed
     * and returns the number of nodes that the commands selected.
     */
    public long update(String modifications) throws XMLDBException
    {
        Map<Element, XPathExpression> commands = new LinkedHashMap<>();
        for (Node child = StoredCollection.parse(modifications).getDocumentElement().getFirstChild();
             child != null; child = child.getNextSibling())
        {
            if (!(child instanceof Element)) continue;
            if (!XUPDATE.equals(child.getNamespaceURI()) || !COMMANDS.contains(child.getLocalName()))
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Unknown XUpdate command: " + child.getNodeName());
            Element command = (Element) child;
            commands.put(command, StoredCollection.compile(command.getAttribute("select"), command::lookupNamespaceURI));
        }
        long changed = 0;
        for (Map.Entry<String, String> entry : stored.documents.entrySet())
        {
            Document document = StoredCollection.parse(entry.getValue());
            long before = changed;
            for (Map.Entry<Element, XPathExpression> command : commands.entrySet())
            {
                changed += apply(command.getKey(), command.getValue(), document);
            }
            // Rewrites only documents where some select matched. For example, two commands
            // matching 0 and 3 nodes raise the count by 3 and store the document again, while a
            // document matching none keeps its original text.
            if (changed > before) stored.documents.replace(entry.getKey(), StoredCollection.toXml(document));
        }
        return changed;
    }

    private static int apply(Element command, XPathExpression select, Document document) throws XMLDBException
    {
        List<Node> targets = StoredCollection.select(select, document);
        try
        {
            for (Node target : targets)
            {
                switch (command.getLocalName())
                {
                    case "append":
                        for (Node node : content(command, document)) add(target, node, null);
                        break;
                    case "insert-before":
                        for (Node node : content(command, document)) add(target.getParentNode(), node, target);
                        break;
                    case "insert-after":
                        for (Node node : content(command, document)) add(target.getParentNode(), node, target.getNextSibling());
                        break;
                    case "update":
                        target.setTextContent(command.getTextContent());
                        break;
                    case "remove":
                        if (target instanceof Attr) ((Attr) target).getOwnerElement().removeAttributeNode((Attr) target);
                        else target.getParentNode().removeChild(target);
                        break;
                    default:
                        document.renameNode(target, target.getNamespaceURI(), command.getTextContent().trim());
                }
            }
        }
        catch (DOMException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "XUpdate " + command.getLocalName() + ": " + e.getMessage(), e);
        }
        return targets.size();
    }

    /**
     * New nodes of the document that the content of a command, or of an xupdate:element, builds.
     */
    private static List<Node> content(Element parent, Document document) throws XMLDBException
    {
        List<Node> nodes = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (!(child instanceof Element))
            {
                if (!child.getTextContent().isBlank()) nodes.add(document.importNode(child, false));
            }
            else if (!XUPDATE.equals(child.getNamespaceURI()))
            {
                nodes.add(document.importNode(child, true));
            }
            else
            {
                String name = ((Element) child).getAttribute("name");
                switch (child.getLocalName())
                {
                    case "element":
                        Element element = document.createElementNS(null, name);
                        for (Node node : content((Element) child, document)) add(element, node, null);
                        nodes.add(element);
                        break;
                    case "attribute":
                        Attr attribute = document.createAttributeNS(null, name);
                        attribute.setValue(child.getTextContent());
                        nodes.add(attribute);
                        break;
                    case "text":
                        nodes.add(document.createTextNode(child.getTextContent()));
                        break;
                    default:
                        throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Unknown XUpdate content: " + child.getNodeName());
                }
            }
        }
        return nodes;
    }

    private static void add(Node parent, Node node, Node before)
    {
        if (node instanceof Attr) ((Element) parent).setAttributeNodeNS((Attr) node);
        else parent.insertBefore(node, before);
    }

    public long updateResource(String id, String modifications) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
