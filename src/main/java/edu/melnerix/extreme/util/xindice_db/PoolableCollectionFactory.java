/*
 * Opens, checks and closes the XML:DB Collection objects that CollectionPool lends out, with one
 * collection URL per factory. makeObject opens the URL through DatabaseManager, so a driver must
 * already be registered, which XindiceUtil.loadDriver does before each pool use. destroyObject and
 * validateObject both go through checkCollection: null is skipped or reported invalid, and a
 * non-Collection object is rejected. Activation and passivation do nothing, so a pooled collection
 * keeps whatever state its last borrower left.
 */
package edu.melnerix.extreme.util.xindice_db;

import org.apache.commons.pool.PoolableObjectFactory;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

public class PoolableCollectionFactory implements PoolableObjectFactory
{
    String collectionName;

    public PoolableCollectionFactory(String collectionName) throws DBException
    {
        // Rejecting null here means makeObject always has a URL to open.
        if(collectionName == null) throw new DBException("Collection Name canot be null!");
        this.collectionName = collectionName;
    }

    public void destroyObject(Object obj) throws DBException
    {
        if(checkCollection(obj) == false) return;
        try
        {
            ((Collection)obj).close();
        }
        catch (XMLDBException xdbe)
        {
            throw new DBException("Unable to close collection object for " +
                    collectionName + ";" + xdbe.getMessage(), xdbe);
        }
    }

    public boolean validateObject(Object obj)
    {
        try
        {
            if(checkCollection(obj) == false) return false;
        }
        catch (DBException dbe)
        {
            return false;
        }
        try
        {
            // An open collection passes; a closed one, or one whose state cannot be read, fails.
            return ((Collection)obj).isOpen();
        }
        catch (XMLDBException xdbe)
        {
            return false;
        }
    }

    public void activateObject(Object obj) throws DBException
    {
    }

    public Object makeObject() throws DBException
    {
        try
        {
            return DatabaseManager.getCollection(collectionName);
        }
        catch (XMLDBException xml_dberr)
        {
            throw new DBException("XML:DB Exception occured while opening collection: [" + collectionName + "] " +
                    "in Xindice database; ErrCode=" + xml_dberr.errorCode + ";" + xml_dberr.getMessage(),
                    xml_dberr);
        }
    }

    public void passivateObject(Object obj) throws Exception
    {
    }

    protected boolean checkCollection(Object obj) throws DBException
    {
        // Null gives false rather than an error, so destroyObject treats it as nothing to close.
        if(obj == null) return false;
        // verify that indeed the given object is a collection
        if(Collection.class.isAssignableFrom(obj.getClass()) == false)
            throw new DBException("collection factory cannot operate on object of type: " +
                    obj.getClass() + "; object has to be of type Collection");
        return true;
    }
}
