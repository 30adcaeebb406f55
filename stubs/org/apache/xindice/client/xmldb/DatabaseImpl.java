/*
 * Stands in for Apache Xindice's network XML:DB driver, "xindice", which no registry serves. No
 * Xindice server can be had here, so it connects to nothing: it reads the path after HOST:PORT in
 * "xindice://HOST:PORT/db/a/b" and answers from the same in-process database as the embedded
 * driver. It leaves out all that the embedded stand-in leaves out, and the network itself.
 */
package org.apache.xindice.client.xmldb;

public class DatabaseImpl extends org.apache.xindice.client.xmldb.embed.DatabaseImpl
{
    public String getName()
    {
        return "xindice";
    }
}
