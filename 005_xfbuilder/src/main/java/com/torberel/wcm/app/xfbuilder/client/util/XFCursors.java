/*
 * Loads the application's cursors from an XML specification into a static map keyed by name, and
 * hands them out through getCursor(String), which falls back to the default cursor. init must run
 * first: it fetches the spec through the resource handler, parses it, and reads an optional image
 * directory from the globals section. It then turns each cursor element into either a custom image
 * cursor via createCursor, or a Cursor read from a public static field via the reflective
 * getCursor(String, String). Until init succeeds the map stays null and every lookup yields the
 * default cursor.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XFCursors
{

    /**
     * Maps each key from a cursor element's key child to its Cursor; it stays null until a spec
     * parses, and an entry may hold null when building or looking up that cursor failed.
     */
    private static HashMap cursors;


    /**
     * Build a map that contains all cursors defined in the cursor specification
     * file using the specified resource handler.
     * 
     * @param resH
     *            the resource handler
     */
    public static void init(PropertyResourceHandler resH)
    {
        byte[] b;
        // The spec location is the XMLPath property and the CursorSpec property joined by a slash;
        // for example XMLPath "xml" and CursorSpec "cursors.xml" give "xml/cursors.xml".
        String spec = Global.getProperty("XMLPath") + "/" + Global.getProperty("CursorSpec");
        try
        {
            b = resH.getResource(spec);
        }
        catch (XFormsException e)
        {
            // A missing or unreadable spec is not an error here: the map is left as it was, so
            // getCursor keeps returning whatever it returned before.
            b = null;
        }
        if (b != null)
        {
            Document doc;
            try
            {
                doc = XFDomHelperClient.getInstance().Resource2Document(b);
            }
            catch (XFormsException e)
            {
                doc = null;
            }
            if (doc != null)
            {
                NodeList nl;
                Element elt;
                int i;
                String dir = "";

                Element root = doc.getDocumentElement();
                // The map is replaced only once a document has parsed, so a later init whose spec
                // fails to load or parse keeps the cursors loaded earlier.
                cursors = new HashMap();

                // Extract the data defining the global settings.

                nl = root.getElementsByTagName("globals");
                // getElementsByTagName searches all descendants, so only the first globals element
                // in document order and the first dir inside it count; without them dir stays
                // empty and icon paths start with a slash.
                if (nl != null && nl.getLength() > 0)
                {
                    Element globals = (Element) nl.item(0);
                    nl = globals.getElementsByTagName("dir");
                    if (nl != null && nl.getLength() > 0)
                    {
                        Element dirElt = (Element) nl.item(0);
                        if (dirElt.hasChildNodes())
                            dir = dirElt.getFirstChild().getNodeValue().trim();
                    }
                }

                // Extract the data defining all the cursors.

                nl = root.getElementsByTagName("cursor");
                // Each cursor element is handled by its type attribute and other types are
                // skipped; a later cursor with the same key replaces an earlier one in the map.
                for (i = 0; i < nl.getLength(); i++)
                {
                    elt = (Element) nl.item(i);
                    String type = elt.getAttribute("type");
                    if ("custom".equals(type))
                    {
                        String name = null;
                        String key = null;
                        int x = -1;
                        int y = -1;
                        String file = null;

                        NodeList ch = elt.getChildNodes();
                        // Only element children are read, so whitespace text between them is
                        // ignored; when a child name repeats, the last one wins.
                        for (int j = 0; j < ch.getLength(); j++)
                        {
                            if (ch.item(j).getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element elt2 = (Element) ch.item(j);
                                if ("name".equals(elt2.getNodeName()))
                                    name = elt2.getFirstChild().getNodeValue().trim();
                                else if ("hotspotx".equals(elt2.getNodeName()))
                                {
                                    String tmp = elt2.getFirstChild().getNodeValue().trim();
                                    try
                                    {
                                        x = Integer.parseInt(tmp);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        // A hotspot that is not an integer becomes -1, which the
                                        // check below treats as missing, so that cursor is not
                                        // added.
                                        x = -1;
                                    }
                                }
                                else if ("hotspoty".equals(elt2.getNodeName()))
                                {
                                    String tmp = elt2.getFirstChild().getNodeValue().trim();
                                    try
                                    {
                                        y = Integer.parseInt(tmp);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        y = -1;
                                    }
                                }
                                else if ("icon".equals(elt2.getNodeName()))
                                    file = elt2.getFirstChild().getNodeValue().trim();
                                else if ("key".equals(elt2.getNodeName()))
                                    key = elt2.getFirstChild().getNodeValue().trim();
                            }
                        }

                        // All five values must be present and both hotspot coordinates
                        // non-negative; for example hotspotx 0 and hotspoty 15 pass, while a
                        // missing key or hotspotx -1 skips the cursor.
                        if (name != null && file != null && x >= 0 && y >= 0 && key != null)
                        {
                            // createCursor returns null when the icon cannot be read, and that
                            // null is still stored under the key; getCursor(String) then treats it
                            // like an unknown key.
                            Cursor c = createCursor(resH, dir, file, new Point(x, y), name);
                            cursors.put(key, c);
                        }

                    }
                    else if ("field".equals(type))
                    {
                        String field = null;
                        String cl = null;
                        String key = null;
                        NodeList ch = elt.getChildNodes();
                        for (int j = 0; j < ch.getLength(); j++)
                        {
                            if (ch.item(j).getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element elt2 = (Element) ch.item(j);
                                if ("field".equals(elt2.getNodeName()))
                                    field = elt2.getFirstChild().getNodeValue().trim();
                                else if ("class".equals(elt2.getNodeName()))
                                    cl = elt2.getFirstChild().getNodeValue().trim();
                                else if ("key".equals(elt2.getNodeName()))
                                    key = elt2.getFirstChild().getNodeValue().trim();
                            }
                        }

                        // A field cursor needs a class name, a field name and a key; if any one is
                        // missing the element is skipped.
                        if (field != null && cl != null && key != null)
                        {
                            // The reflective lookup returns null on the failures it catches, which
                            // again ends up as the default cursor on lookup.
                            Cursor c = getCursor(cl, field);
                            cursors.put(key, c);
                        }
                    }
                }
            }
        }
    }


    /**
     * Create a single cursor using the specified data.
     * 
     * @param resH
     *            the resource helper
     * @param dir
     *            the directory that contains the cursor image file
     * @param iconFile
     *            the name of cursor image file
     * @param hotSpot
     *            the cursor's hot spot
     * @param name
     *            the cursor's name
     * @return a cursor (or <code>null</code> if an error occured)
     */
    private static Cursor createCursor(PropertyResourceHandler resH, String dir, String iconFile,
            Point hotSpot, String name)
    {
        byte[] b;
        try
        {
            // The icon path is the globals directory, a slash and the icon file name; for example
            // dir "cursors" and icon "move.gif" give "cursors/move.gif".
            b = resH.getResource(dir + "/" + iconFile);
        }
        catch (XFormsException e)
        {
            return null;
        }
        ImageIcon icon = new ImageIcon(b);
        // ImageIcon decodes the bytes into an image, and the platform toolkit builds the cursor
        // with the given hotspot and name.
        return Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), hotSpot, name);
    }


    /**
     * Obtain a cursor using the specified field of the specified class. These
     * fields reference <code>Cursor</code> objects.
     * 
     * @param className
     *            the name of the class that contains the requested field
     * @param field
     *            the request field
     * @return the cursor (or <code>null</code> if an error occured)
     */
    private static Cursor getCursor(String className, String field)
    {
        Class cl;
        try
        {
            cl = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        Field f;
        try
        {
            // getField only finds public fields, declared in the class or inherited.
            f = cl.getField(field);
        }
        catch (SecurityException e)
        {
            return null;
        }
        catch (NoSuchFieldException e)
        {
            return null;
        }
        try
        {
            // Passing null as the instance reads the field's static value; a value that is not a
            // Cursor, or an access failure, yields null instead of a cursor.
            Cursor c = (Cursor) f.get(null);
            return c;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
        catch (ClassCastException e)
        {
            return null;
        }
    }


    /**
     * Return the requested cursor. If the cursor is not defined in the cursor
     * specification, the default cursor is returned.
     * 
     * @param name
     *            the cursor's name
     * @return the requested cursor
     */
    public static Cursor getCursor(String name)
    {
        Cursor ret = null;
        // A null map means init has not loaded a spec yet.
        if (cursors != null)
            ret = (Cursor) cursors.get(name);
        // Both an unknown key and a key stored with a null cursor end up here and get the default
        // cursor.
        if (ret == null)
            ret = Cursor.getDefaultCursor();
        return ret;
    }

}
