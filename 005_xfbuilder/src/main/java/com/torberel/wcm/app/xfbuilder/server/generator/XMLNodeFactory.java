/*
 * Creates a new XMLNode by loading the class by name and calling its no-argument constructor,
 * giving an unnamed element; any reflection failure is rethrown unchanged.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

public class XMLNodeFactory
{
    public XMLNodeFactory()
    {
    }

    public static IXMLNode getInstance() throws Exception
    {
        IXMLNode node = null;
        try
        {
            Class coreClass = Class.forName("com.torberel.wcm.app.xfbuilder.server.generator.XMLNode");
            node = (IXMLNode) coreClass.newInstance();
            return node;
        }
        catch(Exception e)
        {
            throw e;
        }
    }
}
