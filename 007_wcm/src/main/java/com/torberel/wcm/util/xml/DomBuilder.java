package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DomBuilder provides a central location for obtaining configured DOM builder instances.
 */
public class DomBuilder {
  private static final Location log = Location.getLocation(DomBuilder.class);
	/** The maintained factory. */
  static final DocumentBuilderFactory Factory = DocumentBuilderFactory.newInstance();

	/** Entity resolver installed on every builder. */
  static final EntityResolver noEntityResolver = new NoEntityResolver();
	/** Strict error handler installed on every builder. */
  static final ErrorHandler strictErrorHandler = new StrictErrorHandler();

//--------- Public methods
	/**
	 * Obtain a newly constructed Document instance that is namespace aware.
	 */
  public static Document newDocument() {
    return getBuilder(true).newDocument();
  }

  /**
   * Parse the supplied String and return the DOM Object. Namespace awareness is optional.
   * A SAXException is thrown when the supplied String contains invalid XML.
   */
  public static Document parse(String input, boolean namespaceAware) throws
        SAXException, IOException {
    return parse(new InputSource(new StringReader(input)), namespaceAware);
  }
  
  /**
   * Parse the supplied InputSource and return the DOM Object. Namespace awareness is optional.
   * A SAXException is thrown when the supplied input contains invalid XML or cannot be read.
   * For complete parser options please consult the API docs of
   * com.torberel.wcm.util.xml.IXMLParser and/or the implementation class com.torberel.wcm.util.xml.XMLParser.
   * Note that this convenience method gives you a subset of the XMLParser capabilities.
   */
  public static Document parse(InputSource is, boolean namespaceAware)
                               throws SAXException {
    try {
      DocumentBuilder builder = getBuilder(namespaceAware);
      Document doc = builder.parse(is);
      return doc;
    } catch (IOException ex) {
      log.debugT("parse(59)", "while parsing document - " + LoggingFormatter.extractCallstack(ex));
      // The IOException is wrapped as a SAXException, so callers of this overload only need to
      // handle SAXException.
      throw new SAXException(ex);
    }
  }

	/**
	 * Parse the supplied String and return the DOM Object.
	 * Namespace awareness is implicity set to TRUE.
	 * @param input the String to parse
	 * @return the newly constructed Document object
	 */
  public static Document parse(String input) throws SAXException, IOException {
    return parse(new InputSource(new StringReader(input)), true);
  }

	/**
	 * Parse the supplied Stream and return the DOM Object.
	 * If option <em>tolerateNSerrors</em> is set to TRUE the stream is first parsed without
	 * namespace awareness, serialized again and the result parsed namespace aware.
	 * @param input      the stream from where to read
	 * @param tolerateNSerrors whether to tolerate corrupted namespace constraints
	 * @return the Document object
	 */
  public static Document parse(InputStream input, boolean tolerateNSerrors)
                               throws SAXException, IOException {
		// When tolerating errors, the first pass is not namespace-aware, so undeclared prefixes do
		// not fail the parse. Serializing that tree and parsing it again with namespaces gives a
		// namespace-aware result.
		Document doc = parse(new InputSource(input), !tolerateNSerrors);
		if(tolerateNSerrors) {
			// The tree is serialized for the log only when info logging is enabled, which avoids
			// the extra work otherwise.
			if(log.beInfo())
				log.infoT("parse(98)", SimpleSerializer.toString(doc,true, false));
			return parse(SimpleSerializer.toString(doc, false, false));
		} else {
			try {
				// The result is discarded. This call only checks that the DOM implementation
				// supports Level 2 namespaces, which raises NoSuchMethodError when it does not.
				doc.getDocumentElement().getNamespaceURI();
			} catch(NoSuchMethodError ex) {
				log.fatalT("parse(108)", "-------------------------------------------------------");
				log.fatalT("parse(109)", "Couldn't invoke: getDocumentElement().getNamespaceURI()");
				log.fatalT("parse(110)", "This is likely caused by outdated JAR files in the");
				log.fatalT("parse(111)", "CLASSPATH preceding the DOM-Level-2 that is needed.");
				log.fatalT("parse(112)", "Current DOM impl is: " + doc.getClass().getName());
				log.fatalT("parse(113)", "-------------------------------------------------------");
				// The error is rethrown after logging, so parsing never continues on an outdated
				// DOM.
				throw ex;
			}
			return doc;
		}
  }

//--------- Privates
  private static DocumentBuilder getBuilder(boolean namespaceAware) {
    try {
			DocumentBuilder builder = null;
			// The factory is shared. Setting namespace awareness and creating the builder must
			// happen as one step, or another thread's setting could apply to this builder.
			synchronized(Factory) {
            	Factory.setNamespaceAware(namespaceAware);
            	builder = Factory.newDocumentBuilder();
			}
            // Each call gets its own builder, so installing the handlers needs no lock.
            builder.setErrorHandler(strictErrorHandler);
            builder.setEntityResolver(noEntityResolver);
      return builder;
    } catch (ParserConfigurationException ex) {
      log.fatalT("getBuilder(133)", "creating DocumentBuilder - " + LoggingFormatter.extractCallstack(ex));
      return null;
    }
  }
}
