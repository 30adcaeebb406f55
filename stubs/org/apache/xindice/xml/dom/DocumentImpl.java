/*
 * Stands in for Apache Xindice's DOM document, which no registry serves: Xerces' DOM as it is. It
 * leaves out all that the real class adds to the DOM (compression, symbol tables, Xindice's own
 * node classes).
 */
package org.apache.xindice.xml.dom;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl
{
}
