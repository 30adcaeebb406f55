/*
 * Walks one collection of the in-process database through its whole life with XindiceUtil,
 * printing each step. It creates library under db, adds one document as text and one as DOM, and
 * makes an index. It then queries with a namespace-bound XPath, rewrites a title by XUpdate and
 * queries again. Last, it retrieves and removes a document, drops the index and drops the
 * collection. Each step works from the collection URL and document ids that earlier steps
 * produced.
 */
package edu.melnerix.extreme.util.xindice_db;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

/**
 * The library's short example: a collection, two documents, an index, an XPath and an XUpdate,
 * all through XindiceUtil on the embedded driver.
 */
public class XindiceExample
{
    public static void main(String[] args) throws Exception
    {
        String db = "xmldb:xindice-embed:///db";
        String library = db + "/library";
        XindiceUtil.createCollection(db, "library");
        System.out.println("created collection " + library);

        String emma = XindiceUtil.addDocument(library,
                "<book xmlns='urn:books' year='1815'><title>Emma</title></book>");
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element book = dom.createElementNS("urn:books", "book");
        book.setAttribute("year", "1817");
        book.appendChild(dom.createElementNS("urn:books", "title")).setTextContent("Persuasion");
        dom.appendChild(book);
        String persuasion = XindiceUtil.addDocument(library, dom);
        System.out.println("added documents " + emma + " and " + persuasion);

        XindiceUtil.createIndex(library, "titles", "title", "name");
        System.out.println("created index titles");

        // Both books sit in the default namespace urn:books, so titles are matched through the b
        // prefix, and here //b:title finds two of them.
        String[][] namespaces = {{"b", "urn:books"}};
        print("XPath //b:title", XindiceUtil.executeXPath(library, "//b:title", namespaces));

        XindiceUtil.executeXUpdate(library,
                "<xu:modifications version='1.0' xmlns:xu='http://www.xmldb.org/xupdate' xmlns:b='urn:books'>"
                + "<xu:update select=\"/b:book[@year='1815']/b:title\">Emma, a novel</xu:update>"
                + "</xu:modifications>");
        print("after XUpdate, XPath //b:title", XindiceUtil.executeXPath(library, "//b:title", namespaces));

        Resource retrieved = XindiceUtil.retrieveDocument(library, emma);
        System.out.println("retrieved " + emma + ": " + retrieved.getContent());
        XindiceUtil.removeDocument(library, emma);
        // A removed id retrieves as null, so this line prints null.
        System.out.println("removed " + emma + "; retrieving it now gives " + XindiceUtil.retrieveDocument(library, emma));

        XindiceUtil.dropIndex(library, "titles");
        System.out.println("dropped index titles");
        XindiceUtil.dropCollection(db, "library");
        System.out.println("dropped collection " + library);
    }

    static void print(String title, Resource[] results) throws Exception
    {
        System.out.println(title + ": " + results.length + " result(s)");
        for (Resource result : results)
        {
            // For an XPath result, the id is that of the document holding the matched node.
            System.out.println("  document " + ((XMLResource) result).getDocumentId() + ": " + result.getContent());
        }
    }
}
