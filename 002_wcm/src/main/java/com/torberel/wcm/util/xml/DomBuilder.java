package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Handle parsing and creating of DOMs. 
 * JAXP must be installed first.
 */
public class DomBuilder{
	
	private static final Location log = Location.getLocation(DomBuilder.class);
	
	/**
	 * Factory is shared and getBuilder changes its namespace-awareness on each call, so setting
	 * that flag and creating a builder must always happen together under the lock on Factory.
	 */
	final static DocumentBuilderFactory Factory = DocumentBuilderFactory.newInstance(); // not thread-safe!
	/**
	 * Every builder from getBuilder gets these two handlers, so any external entity reference
	 * fails the parse with a SAXException.
	 */
	final static EntityResolver noEntityResolver = new NoEntityResolver();
	final static ErrorHandler strictErrorHandler = new StrictErrorHandler();

    public static Document newDocument(){
        return getBuilder(true).newDocument();
    }

    public static Document parse(String xml, boolean nsAware) throws SAXException, IOException{
        return parse(new InputSource(new StringReader(xml)), nsAware);
    }
    
    /**
     * Parse an XML input source into a DOM tree.
     * @param source
     * @param nsAware
     * @return
     * @throws SAXException
     */
    public static Document parse(InputSource source, boolean nsAware) throws SAXException{
        try {
            DocumentBuilder db = getBuilder(nsAware);
            return db.parse(source);
        } catch (IOException ex) {
            log.debugT("parse(59)", "while parsing document - "
                    + LoggingFormatter.extractCallstack(ex));
            // I/O failures reach callers as a SAXException with the IOException as its cause.
            throw new SAXException(ex);
        }
    }

    public static Document parse(String xml) throws SAXException, IOException{
        return parse(new InputSource(new StringReader(xml)), true);
    }


    /** Parse document from given stream.
     * If force is set, the document is parsed without namespace awareness, elements with
     * names that are not namespace-wellformed are repaired or removed, and the result is parsed again namespace-aware.
     */
    public static Document parse(InputStream io, boolean force) throws SAXException, IOException{
        // With force set, the first pass is not namespace-aware, so names such as "a:1b" still
        // load and can be repaired.
        Document doc = parse(new InputSource(io), !force);
        if (force){
            fixupNsErrors(doc.getDocumentElement());
        	// The whole document is serialized for this log entry only when info logging is
        	// enabled.
        	if (log.beInfo())
        		log.infoT("parse(98)", SimpleSerializer.toString(doc, true, false));
            // re-parse the cleaned document namespace-aware
            return parse(SimpleSerializer.toString(doc, false, false));
        } else
            try{
                doc.getDocumentElement().getNamespaceURI(); // this is failing on DOM-level-1-impls!
                return doc;
            }catch (NoSuchMethodError ex){
                log.fatalT("parse(108)", "-------------------------------------------------------");
                log.fatalT("parse(109)", "Couldn't invoke: getDocumentElement().getNamespaceURI()");
                log.fatalT("parse(110)", "This is likely caused by outdated JAR files in the");
                log.fatalT("parse(111)", "CLASSPATH preceding the DOM-Level-2 that is needed.");
                log.fatalT("parse(112)", "Current DOM impl is: "+doc.getClass().getName());
                log.fatalT("parse(113)", "-------------------------------------------------------");
                // The error is rethrown after logging, so the caller still fails.
                throw ex;
            }
    }

	/* internal utilities */

    // below we create a new document builder instance for the current request!
    // this is necessary because DocumentBuilder isn't thread-safe
    private static DocumentBuilder getBuilder(boolean aware){
        try {
            DocumentBuilder result = null;
            // Without the lock, another thread could change namespace-awareness between
            // setNamespaceAware and newDocumentBuilder and produce a builder with the wrong
            // setting.
            synchronized (Factory) {
                Factory.setNamespaceAware(aware);
                result = Factory.newDocumentBuilder();
            }

            // Each call gets its own builder, so it can be configured outside the lock.
            result.setErrorHandler(strictErrorHandler);
            result.setEntityResolver(noEntityResolver);
            return result;
        } catch (ParserConfigurationException ex) {
            log.fatalT("getBuilder(133)", "creating DocumentBuilder - "
                    + LoggingFormatter.extractCallstack(ex));
        }
        // Reached only after a ParserConfigurationException, which is logged but not rethrown.
        return null;
    }

	/** Repair or remove elements whose names are not namespace-wellformed.
	 * Returns true if the given node was removed from its parent.
	 */
	private static boolean fixupNsErrors(Node n){
		// Non-element nodes such as text, comments and PIs are never changed or removed.
		if (n.getNodeType()!=Node.ELEMENT_NODE) return false;
		if (!isNsWellformedElementName(n.getNodeName())){
			Element ne = nsFixupElement((Element)n);
			if (ne!=null){
				// replaceChild keeps the position. The replacement is then visited, so the
				// children moved into it are checked as well.
				n.getParentNode().replaceChild(ne, n);
				fixupNsErrors(ne);
				return false;
			}
			n.getParentNode().removeChild(n);
			return true;
		}else{
			NodeList children = n.getChildNodes();
			int i = 0;
			// a removed child shifts the following ones down, so the index only advances otherwise
			while (i < children.getLength()){
				Node child = children.item(i);
				boolean b = fixupNsErrors(child);
				if (!b) i++;
			}
			return false;
		} // end else
	}

	private static boolean isNsWellformedElementName(String name){
		int pos = name.indexOf(":");
		// Only the first character of the local part is tested. "x:1a" fails and "x:a1" passes.
		// The name must be non-empty and must not end in the colon, or charAt throws.
		char c = (pos<0 ? name.charAt(0) : name.charAt(pos+1));
		return (!Character.isDigit(c));
	}

	/** Create a copy of the element with the first character after the prefix colon dropped, or null if that does not help. */
	private static Element nsFixupElement(Element e){
		final String oldname = e.getNodeName();
		int pos = oldname.indexOf(":");
		if (pos<0) return null;
		// Drops exactly one character: "ns:1abc" becomes "ns:abc". "ns:12a" becomes "ns:2a", which
		// still fails, so null is returned and the element is removed.
		final String newName = e.getNodeName().substring(0, pos+1) + e.getNodeName().substring(pos+2);
		if(!isNsWellformedElementName(newName)) return null;
		// A plain createElement is used. Namespaces are resolved when parse re-reads the
		// serialized text.
		Element ne = e.getOwnerDocument().createElement(newName);

		// set attributes
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Attributes are cloned, because an Attr still owned by e cannot be set on another
			// element.
			ne.setAttributeNode((Attr) attrs.item(i).cloneNode(false));
		}
		// move subtree
		Node c = e.getFirstChild();
		while (c!=null){
			// The next sibling must be read first, since appendChild detaches c from e.
			Node next = c.getNextSibling();
			ne.appendChild(c);
			c = next;
		}
		return ne;
	}

}
