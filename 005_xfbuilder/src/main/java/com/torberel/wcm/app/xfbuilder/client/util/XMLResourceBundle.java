/*
 * A ResourceBundle built from DOM nodes: each child of a node becomes a key named after the child,
 * and its value is the child's first text with backslash escapes turned into characters. getBundle
 * chains one bundle per node so that lookups fall back from the last node to earlier ones.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLResourceBundle extends ResourceBundle
{


    private Map resources;


    private XMLResourceBundle(ResourceBundle parent, Node root)
    {
        // Setting parent lets ResourceBundle.getObject consult the earlier bundle when this one
        // has no entry for a key.
        this.parent = parent;
        resources = new HashMap();
        NodeList list = root.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            String key = n.getNodeName();
            String value;
            // A childless node maps to an empty string; every child node is entered under its node
            // name, text nodes included, and a repeated name keeps the last value.
            if (n.hasChildNodes())
            {
                Node val = n.getFirstChild();
                value = val.getNodeValue();
            }
            else
            {
                value = "";
            }
            value = substControlChars(value);
            resources.put(key, value);
        }
    }


    private String substControlChars(String str)
    {
        StringBuffer ret = new StringBuffer();
        int idx;
        // Each pass copies the text before the next backslash and replaces the backslash and its
        // follower; for example a\nb becomes a, newline, b, and \x becomes x since unknown escapes
        // keep the character.
        while ((idx = str.indexOf('\\')) >= 0)
        {
            ret.append(str.substring(0, idx));
            if (idx < str.length() - 1)
            {
                char c = str.charAt(idx + 1);
                switch (c)
                {
                    case 'n':
                        ret.append('\n');
                        break;
                    case 'r':
                        ret.append('\r');
                        break;
                    case 't':
                        ret.append('\t');
                        break;
                    case '"':
                        ret.append('"');
                        break;
                    case '\\':
                        ret.append('\\');
                        break;
                    default:
                        ret.append(c);
                        break;
                }
            }
            // a trailing backslash has no following character to skip
            str = idx + 2 <= str.length() ? str.substring(idx + 2) : "";
        }
        ret.append(str);
        return ret.toString();
    }


    public static ResourceBundle getBundle(List nodes)
    {
        Iterator it = nodes.iterator();
        ResourceBundle res = null;
        while (it.hasNext())
        {
            Object o = it.next();
            if (o != null && o instanceof Node && ((Node) o).hasChildNodes())
            {
                // Each node with children wraps the bundle built so far, so the last node is
                // consulted first; with nodes A then B, a key in both yields B's value, and a list
                // with no such node returns null.
                res = new XMLResourceBundle(res, (Node) o);
            }
        }
        return res;
    }


    public Enumeration getKeys()
    {
        return new KeyEnumeration(resources);
    }


    protected Object handleGetObject(String key)
    {
        return resources.get(key);
    }

    private static class KeyEnumeration implements Enumeration
    {


        private Iterator it;


        KeyEnumeration(Map keys)
        {
            it = keys.keySet().iterator();
        }


        public Object nextElement()
        {
            return it.next();
        }


        public boolean hasMoreElements()
        {
            return it.hasNext();
        }
    }


}
