package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JAXP implementation of parser interface
 */
public class JaxpSAXParser extends AbstractSAXParser {
  private static Location log = Location.getLocation(JaxpSAXParser.class.getName());

  SAXParser m_parser = null;
  SAXParserFactory m_factory = null;

  /**
   * Swaps the context class loader so that SAXParserFactory.newInstance finds the implementation
   * visible to this class's loader. The finally block restores the caller's loader even on error.
   */
  public JaxpSAXParser() {
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      m_factory = SAXParserFactory.newInstance();
    } catch (FactoryConfigurationError e) {
      log.errorT("ignoring SAX parser factory configuration error: " + e.getMessage());
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  /**
   * parses input using a custom handler
   */
  public void parse(InputStream in, DefaultHandler defaulthandler, boolean validation) throws SAXException, IOException {
    if (m_factory == null) {
      return;
    }
    // The factory is shared, so these settings are applied again on every call. A new parser is
    // then built so that they take effect.
    m_factory.setValidating(validation);
    m_factory.setNamespaceAware(m_NameSpaceAware);
    // Each feature is set in its own try. A parser that lacks one still gets the others.
    try {
      // do not resolve external general entities
      m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (Exception e) {
      // feature not supported by this parser
    }
    try {
      // do not resolve external parameter entities
      m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
      // feature not supported by this parser
    }
    try {
      // do not load external DTDs
      m_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
      // feature not supported by this parser
    }
    // Catches Throwable so that an error from a parser lacking this method is ignored as well.
    try {
      m_factory.setXIncludeAware(false);
    } catch (Throwable e) {
      // not supported by this parser
    }
    // On configuration failure the input is left unparsed, and no exception reaches the caller.
    try {
      m_parser = m_factory.newSAXParser();
    } catch (ParserConfigurationException e) {
      log.errorT("ignoring parser configuration execption: " + e.getMessage());
      return;
    }

    m_parser.parse(in, defaulthandler);
  }
}
