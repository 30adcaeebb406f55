/*
 * Checks the pool of XML:DB Collections against the in-process embedded database. It checks that a
 * null name is refused and that the factory passes only open Collections. It also checks that the
 * pool lends no more than MAX_OPEN_CONNECTIONS at once and closes each Collection given back.
 */
package edu.melnerix.extreme.util.xindice_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xmldb.api.base.Collection;

public class CollectionPoolTest
{
    static final String DB = "xmldb:xindice-embed:///db";

    @Test
    public void nullCollectionNameIsRefused()
    {
        assertThrows(DBException.class, () -> new CollectionPool(null));
    }

    @Test
    public void factoryValidatesOnlyOpenCollections() throws Exception
    {
        // XML:DB's DatabaseManager resolves a URL only through a registered driver, so the drivers
        // are registered before the factory opens a Collection.
        XindiceUtil.loadDriver();
        PoolableCollectionFactory factory = new PoolableCollectionFactory(DB);
        Collection collection = (Collection) factory.makeObject();
        assertTrue(factory.validateObject(collection));
        assertFalse(factory.validateObject(null));
        assertFalse(factory.validateObject("not a collection"));

        factory.destroyObject(collection);
        assertFalse(collection.isOpen());
        assertFalse(factory.validateObject(collection));
    }

    @Test
    public void poolLendsAtMostMaxOpenConnections() throws Exception
    {
        XindiceUtil.loadDriver();
        CollectionPool pool = new CollectionPool(DB);
        // A short wait, so that the borrow past the limit fails quickly with DBException.
        pool.setMaxWait(50);
        List<Collection> lent = new ArrayList<>();
        for (int i = 0; i < CollectionPool.MAX_OPEN_CONNECTIONS; i++) lent.add(pool.getCollection());
        assertThrows(DBException.class, pool::getCollection);

        Collection returned = lent.remove(0);
        pool.returnCollection(returned);
        assertFalse(returned.isOpen());
        // Giving back null is accepted and, as the next check shows, leaves the active count
        // unchanged.
        pool.returnCollection(null);
        assertEquals(CollectionPool.MAX_OPEN_CONNECTIONS - 1, pool.getNumActive());
        lent.add(pool.getCollection());
    }
}
