package edu.melnerix.extreme.util.xindice_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

public class XindiceUtilTest
{
    static final String DB = "xmldb:xindice-embed:///db";

    /** A new collection under /db for one test, and its URL. */
    static String newCollection(String name) throws Exception
    {
        XindiceUtil.createCollection(DB, name);
        return DB + "/" + name;
    }

    static String content(Resource resource) throws Exception
    {
        return (String) resource.getContent();
    }

    @Test
    public void loadDriverRegistersBothDriversOnce() throws Exception
    {
        XindiceUtil.loadDriver();
        Set<Database> loaded = new HashSet<>(Arrays.asList(DatabaseManager.getDatabases()));
        Set<String> names = new HashSet<>();
        for (Database database : loaded) names.add(database.getName());
        assertTrue(names.containsAll(Arrays.asList("xindice-embed", "xindice")));
        assertNotNull(DatabaseManager.getCollection("xmldb:xindice://localhost:4080/db"));

        XindiceUtil.loadDriver();
        assertEquals(loaded, new HashSet<>(Arrays.asList(DatabaseManager.getDatabases())));
    }

    @Test
    public void collectionIsCreatedOnceAndDropped() throws Exception
    {
        String url = newCollection("collections");
        String id = XindiceUtil.addDocument(url, "<kept/>");
        // Creating a name that already exists keeps the old collection and its document.
        XindiceUtil.createCollection(DB, "collections");
        assertNotNull(XindiceUtil.retrieveDocument(url, id));

        XindiceUtil.dropCollection(DB, "collections");
        // A dropped path opens as null rather than throwing.
        assertNull(DatabaseManager.getCollection(url));
        assertThrows(DBException.class, () -> XindiceUtil.dropCollection(DB, "collections"));

        // Each create first looks for the missing child; that look must not use up a pool slot.
        for (int i = 0; i < CollectionPool.MAX_OPEN_CONNECTIONS; i++)
        {
            XindiceUtil.createCollection(DB, "collections");
            XindiceUtil.dropCollection(DB, "collections");
        }
    }

    @Test
    public void indexesAreCreatedAndDroppedById() throws Exception
    {
        String url = newCollection("indexes");
        XindiceUtil.createIndex(url, "byName", "book", "NAME");
        XindiceUtil.createIndex(url, "byPrice", "book@price", "double");
        // An index name can be taken only once per collection, whatever the new pattern or type.
        assertThrows(DBException.class, () -> XindiceUtil.createIndex(url, "byName", "title", null));

        XindiceUtil.dropIndex(url, "byName");
        XindiceUtil.dropIndex(url, "byPrice");
        assertThrows(DBException.class, () -> XindiceUtil.dropIndex(url, "byName"));
    }

    @Test
    public void documentsAreAddedRetrievedAndRemoved() throws Exception
    {
        String url = newCollection("documents");
        String textId = XindiceUtil.addDocument(url, "<book title='Emma'/>");
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        dom.appendChild(dom.createElement("book")).appendChild(dom.createTextNode("Persuasion"));
        String domId = XindiceUtil.addDocument(url, dom);
        // The text path and the DOM path each get a fresh id in the same collection.
        assertTrue(!textId.equals(domId));

        XMLResource text = (XMLResource) XindiceUtil.retrieveDocument(url, textId);
        assertEquals(textId, text.getDocumentId());
        // Text comes back exactly as stored, single quotes and all, while the DOM document is
        // written out with no XML declaration.
        assertEquals("<book title='Emma'/>", content(text));
        assertEquals("<book>Persuasion</book>", content(XindiceUtil.retrieveDocument(url, domId)));
        // An unclosed tag is not well-formed and is refused.
        assertThrows(DBException.class, () -> XindiceUtil.addDocument(url, "<book>"));

        XindiceUtil.removeDocument(url, textId);
        assertNull(XindiceUtil.retrieveDocument(url, textId));
        assertThrows(DBException.class, () -> XindiceUtil.removeDocument(url, textId));
    }

    @Test
    public void xpathReturnsEachMatchingNodeWithItsDocument() throws Exception
    {
        String url = newCollection("xpath");
        String plainId = XindiceUtil.addDocument(url, "<shelf><book>Emma</book><book>Persuasion</book></shelf>");
        String nsId = XindiceUtil.addDocument(url, "<shelf xmlns='urn:library'><book>Ulysses</book></shelf>");

        // Each matching node is its own resource, and documents are read in id order. So plain[1]
        // is the second book of the first document, and the namespaced shelf matches nothing here.
        Resource[] plain = XindiceUtil.executeXPath(url, "/shelf/book", null);
        assertEquals(2, plain.length);
        assertEquals("<book>Persuasion</book>", content(plain[1]));
        assertEquals(plainId, ((XMLResource) plain[1]).getDocumentId());

        Resource[] named = XindiceUtil.executeXPath(url, "//lib:book", new String[][] {{"lib", "urn:library"}});
        assertEquals(1, named.length);
        // The node is written out with its namespace declaration, so only its end is compared.
        assertTrue(content(named[0]).contains(">Ulysses</book>"));
        assertEquals(nsId, ((XMLResource) named[0]).getDocumentId());

        // No match gives an empty array, not null.
        assertEquals(0, XindiceUtil.executeXPath(url, "//magazine", null).length);
        // Without the lib binding, the prefix cannot be resolved.
        assertThrows(DBException.class, () -> XindiceUtil.executeXPath(url, "//lib:book", null));
        assertThrows(DBException.class, () -> XindiceUtil.executeXPath(url, "//book[", null));
    }

    @Test
    public void xupdateChangesTheStoredDocuments() throws Exception
    {
        String url = newCollection("xupdate");
        String id = XindiceUtil.addDocument(url, "<shelf><book>Emma</book><book>Ulysses</book></shelf>");
        // The operations run in order: book[1] becomes Persuasion, then book[2], still Ulysses, is
        // removed, then the new book is appended. So the removal never reaches the appended book.
        XindiceUtil.executeXUpdate(url,
                "<xu:modifications version='1.0' xmlns:xu='http://www.xmldb.org/xupdate'>"
                + "<xu:update select='/shelf/book[1]'>Persuasion</xu:update>"
                + "<xu:remove select='/shelf/book[2]'/>"
                + "<xu:append select='/shelf'><xu:element name='book'>"
                + "<xu:attribute name='year'>1814</xu:attribute>Mansfield Park</xu:element></xu:append>"
                + "</xu:modifications>");

        // The serializer writes the new attribute in double quotes.
        assertEquals("<shelf><book>Persuasion</book><book year=\"1814\">Mansfield Park</book></shelf>",
                content(XindiceUtil.retrieveDocument(url, id)));
        // XPath reads the updated text, so the appended book is found by its attribute.
        assertEquals(1, XindiceUtil.executeXPath(url, "/shelf/book[@year='1814']", null).length);
        assertThrows(DBException.class, () -> XindiceUtil.executeXUpdate(url, "<xu:modifications"));
    }
}
