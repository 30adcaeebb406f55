package edu.melnerix.extreme.util.xindice_db;

import java.util.HashMap;
import java.util.Vector;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.xml.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;
import org.xmldb.api.modules.XUpdateQueryService;

/**
 * Manager class for Xindice operations.
 */
public class XindiceUtil
{
    /**
     * To keep track on whether the driver has already been loaded.
     */
    protected static boolean driverLoaded = false;

    /**
     * The collection map is needed to have a one-one correspondence between a document collection URL and
     * its XML:DB collection object.
     */
    protected static class CollectionTable
    {
        /**
         * Maps a collection URL to its CollectionPool; lookups and puts lock on the map, so
         * concurrent first use of one URL builds one pool.
         */
        private HashMap colPoolMap;

        /**
         * Creates an empty ollection hash map.
         */
        public CollectionTable()
        {
            // Initial capacity 3; it grows as new URLs are seen.
            colPoolMap = new HashMap(3);
        }

        /**
         * Retrieves an xml:db collection object from the map. If a correspondence cannot be found
         * this method creates a new collection object for the given collection URL.
         * @param collectionName The URL of the collection to be obtained.
         * @return The xml:db Collection object.
         * @throws DBException Thrown in the case that something goes wrong with opening the collection URL.
         */
        public Collection getCollection(String collectionName) throws DBException
        {
            // special handling for the case where the collectionName has not already been encountered
            CollectionPool colPool;
            synchronized (colPoolMap)
            {
                colPool = (CollectionPool) colPoolMap.get(collectionName);
                // The first request for a URL creates its pool, which then stays in the map for the
                // life of the class.
                if (colPool == null)
                {
                    colPool = new CollectionPool(collectionName);
                    colPoolMap.put(collectionName, colPool);
                }
            }
            // Blocks when that URL's pool has 10 collections out.
            return colPool.getCollection();
        }

        /**
         * Returns the collection object to the concerned document collection. This has to be done
         * once processing is done by classes using this API.
         * @param collectionName The URL of the document collection.
         * @param col The corresponding xml:db collection object
         * @throws DBException Thrown when something goes in closing the object
         */
        public void returnCollection(String collectionName, Collection col) throws DBException
        {
            // Finds the pool that lent the collection so it is returned to the same one.
            CollectionPool colPool;
            synchronized (colPoolMap)
            {
                colPool = (CollectionPool) colPoolMap.get(collectionName);
                // A return for an unknown URL creates an empty pool so the call still succeeds.
                if (colPool == null)
                {
                    colPool = new CollectionPool(collectionName);
                    colPoolMap.put(collectionName, colPool);
                }
            }
            colPool.returnCollection(col);
        }
    }

    /**
     * collection map used to store the mapping between the Xindice collection URL
     * and the xml:db collection object
     */
    protected static CollectionTable collectionMap = new CollectionTable();

    /**
     * Loads the xindice driver to the xml:db driver manager
     *
     * @throws DBException
     *          Thrown when the driver cannot be loaded
     */
    public static synchronized void loadDriver()
            throws DBException
    {
        // check whether the driver has been loaded before
        // and skip driver loading if loaded before
        if (driverLoaded)
            return;
        // The embedded driver is registered first, then the network driver.
        String embedDriver = "org.apache.xindice.client.xmldb.embed.DatabaseImpl";
        String driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
        Class c = null;
        Database database = null;
        try
        {
            c = Class.forName(embedDriver);
            // Instantiate the driver
            database = (Database) c.newInstance();
            // Register driver
            DatabaseManager.registerDatabase(database);
            // Registers, deregisters and registers again a fresh instance, so only the last
            // embedded instance stays registered.
            DatabaseManager.deregisterDatabase(database);
            c = Class.forName(embedDriver);
            database = (Database) c.newInstance();
            DatabaseManager.registerDatabase(database);

            c = Class.forName(driver);
            // Instantiate the driver
            database = (Database) c.newInstance();
            // Register driver
            DatabaseManager.registerDatabase(database);
            // Set only after both drivers register; any failure leaves it false, so the next call
            // tries again.
            driverLoaded = true;
        }
        catch (ClassNotFoundException e)
        {
            // The message always names the network driver, even when the embedded driver is the
            // one that failed.
            throw new DBException("Unable to load xindice driver: " + driver + ";" + e.getMessage(), e);
        }
        catch (XMLDBException e)
        {
            throw new DBException("Unable to load xindice driver: " + driver + ";" + e.getMessage(), e);
        }
        catch (InstantiationException e)
        {
            throw new DBException("Unable to load xindice driver: " + driver + ";" + e.getMessage(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new DBException("Unable to load xindice driver: " + driver + ";" + e.getMessage(), e);
        }
    }

    /**
     * Creates a collection in a given Xindice collection
     *
     * @param parentCollectionURL The URL of the Xindice collection under which the collection is to be created.
     * @param collectionName      The name of the collection to be created
     * @exception DBException
     */
    public static void createCollection(String parentCollectionURL, String collectionName)
            throws DBException
    {
        // Every public operation loads the driver first, so callers need no setup call.
        loadDriver();
        Collection col = null;
        // avoid recreating a collection if it exists
        if ((col = collectionMap.getCollection(parentCollectionURL + '/' + collectionName)) != null)
        {
            // The child URL is parent + '/' + name; when it opens, the collection exists and
            // nothing is created.
            collectionMap.returnCollection(parentCollectionURL + '/' + collectionName, col);
            return;
        }
        try
        {
            // Creation runs through the parent's CollectionManager service.
            col = collectionMap.getCollection(parentCollectionURL);
            CollectionManager colMgrSvc =
                    (CollectionManager) col.getService("CollectionManager", "1.0");
            // Builds the config <collection compressed="true" name=...> holding a <filer> child
            // that uses BTreeFiler with gzip.
            Document configDoc = new DocumentImpl();
            Element collectionElt = configDoc.createElement("collection");
            collectionElt.setAttribute("compressed", "true");
            collectionElt.setAttribute("name", collectionName);
            configDoc.appendChild(collectionElt);
            Element filerElt = configDoc.createElement("filer");
            filerElt.setAttribute("class", "org.apache.xindice.core.filer.BTreeFiler");
            filerElt.setAttribute("gzip", "true");
            collectionElt.appendChild(filerElt);
            colMgrSvc.createCollection(collectionName, configDoc);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while creating collection: [" +
                    collectionName + "] " +
                    "in Xindice database: [" +
                    parentCollectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage() + "; vendor err code=" + e.vendorErrorCode, e);
        }
        finally
        {
            // Runs on success and failure; col may be null when the borrow itself failed, and
            // returnCollection skips null.
            collectionMap.returnCollection(parentCollectionURL, col);
        }
    }

    /**
     * Deletes a given collection from a given xindice collection
     *
     * @param parentCollectionURL The URL of the parent collection
     * @param collectionName      The name of the collection to be deleted
     * @exception DBException
     */
    public static void dropCollection(String parentCollectionURL, String collectionName)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(parentCollectionURL);
            CollectionManager colMgrSvc =
                    (CollectionManager) col.getService("CollectionManager", "1.0");
            // Drops by child name, relative to the parent collection.
            colMgrSvc.dropCollection(collectionName);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while dropping collection: [" +
                    collectionName + "] " +
                    "in Xindice database: [" +
                    parentCollectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(parentCollectionURL, col);
        }
    }

    /**
     * Creates an index with a given name, for a given pattern, in a collection.
     *
     * @param collectionURL The URL of the collection.
     * @param indexId       The index name
     * @param indexPattern  The index pattern
     * @param indexType     The datatype of the index
     */
    public static void createIndex(String collectionURL, String indexId, String indexPattern, String indexType)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            CollectionManager colMgrSvc =
                    (CollectionManager) col.getService("CollectionManager", "1.0");
            Document configDoc = new DocumentImpl();
            Element indexElt = configDoc.createElement("index");
            // A type of "name" in any case picks NameIndexer; any other value picks ValueIndexer.
            if ("name".equalsIgnoreCase(indexType))
            {
                indexElt.setAttribute("class", "org.apache.xindice.core.indexer.NameIndexer");
            }
            else
            {
                indexElt.setAttribute("class", "org.apache.xindice.core.indexer.ValueIndexer");
                // A null type leaves the ValueIndexer with no type attribute.
                if (indexType != null)
                {
                    indexElt.setAttribute("type", indexType);
                }
            }
            indexElt.setAttribute("name", indexId);
            indexElt.setAttribute("pattern", indexPattern);
            configDoc.appendChild(indexElt);
            colMgrSvc.createIndexer(configDoc);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while creating index: id=[" +
                    indexId + "], " +
                    "pattern=[" +
                    indexPattern + "], " +
                    "type=[" +
                    indexType + "] in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Drops an index with a given name.
     *
     * @param collectionURL The URL of the collection.
     * @param indexId       The index name
     * @exception DBException
     */
    public static void dropIndex(String collectionURL, String indexId)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            CollectionManager colMgrSvc =
                    (CollectionManager) col.getService("CollectionManager", "1.0");
            colMgrSvc.dropIndexer(indexId);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while dropping index: id=[" +
                    indexId + "] in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Add a xml document (in string form) to a given collection
     *
     * @param collectionURL The URL of the Xindice collection to which the document needs to be added.
     * @param xmlString     The xml document as a string
     * @return The string representation of the docid.
     * @exception DBException
     */
    public static String addDocument(String collectionURL, String xmlString)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            // A null id makes the collection assign one, and storing it fixes it for getId.
            XMLResource document = (XMLResource) col.createResource(null, "XMLResource");
            document.setContent(xmlString);
            col.storeResource(document);
            return document.getId();
        }
        catch (XMLDBException e)
        {
            // The whole document text goes into the message, so a large document gives a large
            // message.
            throw new DBException("XML:DB Exception occured while adding xml document: [" +
                    xmlString + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }


    /**
     * Add a xml document (in DOM form) to a given collection
     *
     * @param collectionURL The URL of the Xindice collection to which the document needs to be added.
     * @param domDocument   The xml document as a DOM node
     * @return The string representation of the docid.
     * @exception DBException
     */
    public static String addDocument(String collectionURL, Document domDocument)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            XMLResource document = (XMLResource) col.createResource(null, "XMLResource");
            document.setContentAsDOM(domDocument);
            col.storeResource(document);
            return document.getId();
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while adding DOM document: [" +
                    domDocument + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Removes a document from a given collection
     *
     * @param collectionURL The URL of the document collection that contains the document
     * @param documentId    The id of the document to be removed
     * @exception DBException
     */
    public static void removeDocument(String collectionURL, String documentId)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            // A missing id can give a null resource, which is passed on to removeResource.
            Resource resource = col.getResource(documentId);
            col.removeResource(resource);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while removing resource: [" +
                    documentId + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Retrieves a document using its id.
     *
     * @param collectionURL The URL of the collection that contains the document to be retrieved.
     * @param documentId    The id of the document to be retrieved.
     * @return The retrieved resource.
     * @exception DBException
     */
    public static Resource retrieveDocument(String collectionURL, String documentId)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            // The resource is returned after the collection goes back to the pool, so its content
            // must not depend on that collection staying open.
            return col.getResource(documentId);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while retrieving docid: [" +
                    documentId + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Executes an xpath query on a given document collection.
     *
     * @param collectionURL The URL of the collection against which the XPath is to be executed
     * @param xpathQuery    The XPath to be executed
     * @param namespace     Prefix/URI pairs to register with the query service, or null
     * @return The resources matching the query.
     * @exception DBException
     */
    public static Resource[] executeXPath(String collectionURL, String xpathQuery, String[][] namespace)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            XPathQueryService xpathSvc =
                    (XPathQueryService) col.getService("XPathQueryService", "1.0");
            // Each row is a {prefix, URI} pair; a row shorter than 2 throws
            // ArrayIndexOutOfBoundsException, which is not wrapped.
            if (namespace != null)
                for (int i = 0; i < namespace.length; i++)
                {
                    xpathSvc.setNamespace(namespace[i][0], namespace[i][1]);
                }
            ResourceSet resultSet = xpathSvc.query(xpathQuery);
            ResourceIterator results = resultSet.getIterator();
            // Results are copied into an array so none stays tied to the iterator after the
            // collection is returned; no match gives an empty array.
            Vector resourceList = new Vector();
            while (results.hasMoreResources())
            {
                Resource res = results.nextResource();
                resourceList.add(res);
            }

            Resource[] resultArray = new Resource[resourceList.size()];
            resourceList.toArray(resultArray);

            return resultArray;
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while executing xpath: [" +
                    xpathQuery + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }

    /**
     * Executes a xupdate query on a given document collection.
     *
     * @param collectionURL The URL of the document collection on which the Xupdate is to be executed.
     * @param xupdateQuery  The xupdate query to be executed.
     * @exception DBException
     */
    public static void executeXUpdate(String collectionURL, String xupdateQuery)
            throws DBException
    {
        loadDriver();
        Collection col = null;
        try
        {
            col = collectionMap.getCollection(collectionURL);
            XUpdateQueryService xupdateSvc =
                    (XUpdateQueryService) col.getService("XUpdateQueryService", "1.0");
            // Changes apply to every document in the collection that the XUpdate commands select.
            xupdateSvc.update(xupdateQuery);
        }
        catch (XMLDBException e)
        {
            throw new DBException("XML:DB Exception occured while executing xupdate: [" +
                    xupdateQuery + "] " +
                    "in Xindice database: [" +
                    collectionURL + "] " +
                    "ErrCode=" + e.errorCode + ";" +
                    e.getMessage(), e);
        }
        finally
        {
            collectionMap.returnCollection(collectionURL, col);
        }
    }
}
