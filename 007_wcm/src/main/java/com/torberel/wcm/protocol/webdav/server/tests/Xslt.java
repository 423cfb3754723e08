/*
 * Normalizes XML documents with one XSLT stylesheet, normalize.xslt, loaded from the classpath
 * next to this class. A static initializer compiles the stylesheet once through the Saxon
 * TransformerFactory into a single Transformer shared by every instance. Each instance only holds
 * five string parameters. transform sets these parameters and a sort flag on the shared
 * Transformer, serializes the DOM to text, and returns the transformed output as a string.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.DomSerializer;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Xslt {
    private static Transformer transformer;
    private final String base, userid, userid2, userbase, groupbase;
    static Class xsltClass;

    static {
        // Choosing the factory through this JAXP system property means
        // TransformerFactory.newInstance below returns the Saxon implementation.
        transformer = null;

        try {
            System.setProperty("javax.xml.transform.TransformerFactory",
                    "com.icl.saxon.TransformerFactoryImpl");

            TransformerFactory tfactory =
                    TransformerFactory.newInstance(); // hier wird Saxon verwendet

            // xsltClass is still null at this point, so loadClass always runs. The resource is
            // looked up relative to this class's package, and "normalize.xslt" is given as the
            // system id.
            StreamSource ss = new StreamSource(
                    (xsltClass == null ?
                            (xsltClass = loadClass("com.torberel.wcm.protocol.webdav.server.tests.Xslt")) :
                            xsltClass).
                            getResourceAsStream("normalize.xslt"), "normalize.xslt");
            Templates templates = tfactory.newTemplates(ss);
            transformer = templates.newTransformer();
        } catch (TransformerConfigurationException z) {
            System.err.println("Cannot init normalizer XSLT: " + z);
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError, and
            // the class cannot be used afterwards.
            throw new RuntimeException(z.getMessage());
        }
        if (transformer == null) throw new RuntimeException("m_transformer is null");
    }

    public Xslt(final String base, final String userbase, final String userid, final String userid2, final String groupbase) {
        this.base = base;
        this.userbase = userbase;
        this.userid = userid;
        this.userid2 = userid2;
        this.groupbase = groupbase;
    }

    public String transform(final Document doc, final boolean sortResponses) {
        // The Transformer is static, so parameters are cleared and set anew on every call. This
        // stops values from another instance carrying over.
        transformer.clearParameters();
        transformer.setParameter("base", base);
        transformer.setParameter("sortResponses", new Boolean(sortResponses));
        transformer.setParameter("userid", userid);
        transformer.setParameter("userid2", userid2);
        transformer.setParameter("userbase", userbase);
        transformer.setParameter("groupbase", groupbase);

        // The document is serialized to a string and parsed again by the transformer rather than
        // passed in as a DOM source.
        String s = DomSerializer.toString(doc, false);
        try {
            StringWriter result = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(s)), new StreamResult(result));
            return result.toString();
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace(System.err);
            System.err.println(s);
            throw new RuntimeException(e.getMessage());
        } catch (Throwable e) {
            System.err.println(DomSerializer.toString(doc, true));
            System.err.println(e);
            e.printStackTrace(System.err);
            System.err.println(s);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * lookup can be used inside the static initializer's expression.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
} // Xslt
