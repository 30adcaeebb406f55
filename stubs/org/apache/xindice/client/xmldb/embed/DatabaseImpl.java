/*
 * Stands in for Apache Xindice's embedded XML:DB driver, "xindice-embed", which no registry serves.
 * It answers from one in-process database held in memory, whose root collection db exists from the
 * start. It leaves out storage on disk, users and passwords, properties and the conformance level.
 */
package org.apache.xindice.client.xmldb.embed;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.apache.xindice.client.xmldb.StoredCollection;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database
{
    /**
     * The root collection, db, of the one in-process database that every driver instance shares.
     */
    private static final StoredCollection DB = new StoredCollection();

    public String getName()
    {
        return "xindice-embed";
    }

    /**
     * Opens a new Collection on the path that follows the host part of the URI, as /db/a/b in
     * "xindice-embed:///db/a/b"; null where no collection stands at that path.
     */
    public Collection getCollection(String uri, String user, String password)
    {
        String[] names = uri.substring(uri.indexOf('/', uri.indexOf("://") + 3) + 1).split("/");
        if (!names[0].equals("db")) return null;
        StoredCollection stored = DB;
        for (int i = 1; i < names.length && stored != null; i++)
        {
            stored = stored.children.get(names[i]);
        }
        return stored == null ? null : new CollectionImpl(stored);
    }

    /**
     * acceptsURI throws in this stub, while Xindice's driver tells whether it serves the URI.
     */
    public boolean acceptsURI(String uri) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String getConformanceLevel() throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public String getProperty(String name) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
    public void setProperty(String name, String value) throws XMLDBException { throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED); }
}
