/*
 * Normalizes DAV response documents by running them through normalize.xslt, a classpath resource
 * next to this class. The static initializer compiles the stylesheet once into one shared
 * Transformer. Each instance only holds the base, extbase and extprefix strings, which transform
 * passes as stylesheet parameters together with sortResponses. transform serializes the DOM to
 * text, feeds that text to the transformer and returns the output as a string. Because every
 * instance uses the same Transformer, calls to transform must not run at the same time.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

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

public class Xslt
{

  private static Transformer m_transformer = null;

  static Class xsltClass;

  static
  {
    try
    {
      // Sets the JVM-wide system property that makes TransformerFactory.newInstance return the
      // Saxon factory.
      System.setProperty("javax.xml.transform.TransformerFactory",
                         "com.icl.saxon.TransformerFactoryImpl");

      TransformerFactory tfactory = TransformerFactory.newInstance();
      StreamSource source = new StreamSource((xsltClass == null ?
        (xsltClass = classForName("com.torberel.wcm" +
                                  ".protocol.webdav.server.webtests" +
                                  ".Xslt")) :
                                             xsltClass).
                                             getResourceAsStream(
        "normalize.xslt"), "normalize.xslt");
      Templates templates = tfactory.newTemplates(source);
      m_transformer = templates.newTransformer();
    }
    catch (TransformerConfigurationException ex)
    {
      System.err.println("Cannot init normalizer XSLT: " + ex);
      // Only the message is kept, and the RuntimeException stops the class from initializing, so
      // later uses of Xslt fail as well.
      throw new RuntimeException(ex.getMessage());
    }
    if (m_transformer == null)
    {
      throw new RuntimeException("m_transformer is null");
    }
  }

  private String m_base;
  private String m_extbase;
  private String m_extprefix;

  public Xslt(String base, String extBase, String extprefix)
  {
    m_base = base;
    m_extbase = extBase;
    m_extprefix = extprefix;
  }

  public String transform(Document doc, boolean sortResponses)
  {
    // Clears the parameters first, so values from a previous call or another instance do not carry
    // over.
    m_transformer.clearParameters();
    m_transformer.setParameter("base", m_base);
    m_transformer.setParameter("extbase", m_extbase);
    m_transformer.setParameter("extprefix", m_extprefix);
    m_transformer.setParameter("sortResponses", new Boolean(sortResponses));

    // The stylesheet reads this serialized text, not the DOM itself.
    String s = DomSerializer.toString(doc, false);

    try
    {
      StringWriter result = new StringWriter();
      m_transformer.transform(new StreamSource(new StringReader(s)), new
                              StreamResult(result));

      return result.toString();
    }
    catch (Exception e)
    {
      // Prints the error and the input text that failed, then rethrows with the message only.
      System.err.println(e);
      e.printStackTrace(System.err);
      System.err.println(s);
      throw new RuntimeException(e.getMessage());
    }
  }


  /**
   * Same helper as in WebTestSuite: a missing class becomes NoClassDefFoundError.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
