package edu.melnerix.extreme.util.xindice_db;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.xmldb.api.base.Collection;

/**
 * Implements a pool for connections to a Xindice document collection.
 * This will allow concurrent access to a Xindice document collection
 * through the XmlResource interface.
 */
public class CollectionPool extends GenericObjectPool
{
    /**
     * At most 10 collections per pool may be borrowed at once; an 11th borrower waits up to
     * CONNECTION_BLOCK_TIME.
     */
    public static final int MAX_OPEN_CONNECTIONS = 10;
    /**
     * Used for both max and min idle, so a returned collection is not kept idle and the evictor
     * has nothing to pre-create.
     */
    public static final int MIN_OPEN_CONNECTIONS = 0;

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes; no setter below reads it.
     */
    public static final long CONNECTION_MAX_LIFETIME = 1000 * 60 * 5; // in milli-secs
    /**
     * 1000 * 60 = 60000 ms; an idle collection older than this may be evicted.
     */
    public static final long CONNECTION_MIN_LIFETIME = 1000 * 60; // in milli-secs

    /**
     * 1000 * 30 = 30000 ms that borrowObject blocks on an exhausted pool before it throws.
     */
    public static final long CONNECTION_BLOCK_TIME = 1000 * 30; // in milli-secs
    /**
     * 300000 ms, so the evictor thread wakes every five minutes.
     */
    public static final long EVICTION_RUN_INTERVAL = 1000 * 60 * 5; // in milli-secs

    /**
     * Contructs a collection pool with default settings.
     * @param collectionName The name of the collection to which this pool assigns connections.
     * @throws DBException Thrown when the underlying pool object creationi fails.
     */
    public CollectionPool(String collectionName) throws DBException
    {
        // The factory rejects a null name, so a null collectionName fails here with DBException.
        PoolableObjectFactory colFactory = new PoolableCollectionFactory(collectionName);
        setFactory(colFactory);
        setMaxActive(MAX_OPEN_CONNECTIONS);
        // With max idle 0 the pool keeps no idle collection: each return closes the collection
        // through destroyObject, and each borrow opens a new one.
        setMaxIdle(MIN_OPEN_CONNECTIONS);
        setMinIdle(MIN_OPEN_CONNECTIONS);
        setMaxWait(CONNECTION_BLOCK_TIME);
        setMinEvictableIdleTimeMillis(CONNECTION_MIN_LIFETIME);
        // No validation on borrow, return or idle, so a collection closed on the server side is
        // handed out as is.
        setTestOnBorrow(false);
        setTestOnReturn(false);
        setTestWhileIdle(false);
        setNumTestsPerEvictionRun(10);
        // Pairs with setMaxWait: callers block rather than fail at once or grow past
        // MAX_OPEN_CONNECTIONS.
        setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        // Starts the background evictor; each run checks up to 10 idle collections.
        this.startEvictor(EVICTION_RUN_INTERVAL);
    }

    /**
     * Retrieves an active Xindice document collection instance.
     * @return The Xindice document collection.
     */
    public Collection getCollection() throws DBException
    {
        Object collection;
        try
        {
            // Blocks up to CONNECTION_BLOCK_TIME when all collections are out; a timeout or a
            // failing makeObject surfaces as DBException.
            collection = borrowObject();
            // No collection at the URL gives null, which no caller returns: free its slot now.
            if (collection == null) invalidateObject(collection);
            return (Collection)collection;
        }
        catch (Exception e)
        {
            throw new DBException("Error getting Collection from pool: " + e.getMessage(), e);
        }
    }

    /**
     * Return an Xindice document collection to the pool.
     * @param collection The Xindice document collection to be returned to the pool.
     */
    public void returnCollection(Collection collection) throws DBException
    {
        // A null collection is ignored, so callers can return from a finally block even when the
        // borrow failed.
        if(collection == null) return;
        try
        {
            // Each collection must be returned exactly once, or its slot stays counted against
            // MAX_OPEN_CONNECTIONS.
            returnObject(collection);
        }
        catch (Exception e)
        {
            // Wraps any failure from the pool, including a close error from destroyObject.
            throw new DBException("Error getting Collection from pool: " + e.getMessage(), e);
        }
    }
}
