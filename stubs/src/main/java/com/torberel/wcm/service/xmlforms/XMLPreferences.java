// Stand-in for the preferences reader of the XML Forms runtime (the runtime is not part of this
// code base). Preferences are XML files such as
//   <documentgenerator><form_types>show,edit</form_types>...</documentgenerator>
// setRoot names the element (a "/"-separated path from the document element) whose child
// elements hold the values; get returns the text of the child of that name. Files added later
// are searched first.
package com.torberel.wcm.service.xmlforms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLPreferences
{
    private final List documents = new ArrayList();
    private String root = null;

    public void add(InputStream in) throws IOException, SAXException
    {
        try
        {
            documents.add(0, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        }
        catch (ParserConfigurationException x)
        {
            throw new SAXException(x);
        }
    }

    public void setRoot(String root)
    {
        this.root = root;
    }

    private Element rootElement(Document doc)
    {
        Element e = doc.getDocumentElement();
        if (root == null || root.length() == 0) return e;
        String[] path = root.split("/");
        if (!path[0].equals(e.getNodeName())) return null;
        for (int i = 1; i < path.length && e != null; i++)
        {
            e = child(e, path[i]);
        }
        return e;
    }

    private static Element child(Element parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    /** The text of the value, null if no file has it. */
    public String get(String name)
    {
        for (int i = 0; i < documents.size(); i++)
        {
            Element r = rootElement((Document) documents.get(i));
            Element v = r == null ? null : child(r, name);
            if (v != null) return v.getTextContent();
        }
        return null;
    }

    public boolean existsAnyValueForCurrentRoot()
    {
        for (int i = 0; i < documents.size(); i++)
        {
            Element r = rootElement((Document) documents.get(i));
            if (r == null) continue;
            for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE) return true;
            }
        }
        return false;
    }
}
