/*
 * SAX handler that reads a schema-like XML stream and builds a tree of ElementField objects under
 * a synthetic root, returned as the root's children by getElementFieldList. Each element tag opens
 * a child of the current node, and its type, ns, restriction base and length or pattern facets are
 * attached to the innermost open element until the matching end tag closes it. The data type and
 * namespace of enclosing elements are kept on a stack while nested ones are open and restored as
 * those close.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.util.ISAXParser;
import com.torberel.wcm.app.xfbuilder.server.util.JaxpSAXParser;
import com.torberel.wcm.service.xmlforms.IConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaParse extends DefaultHandler implements IConstants {

  private static Location log = Location.getLocation(SchemaParse.class.getName());
    
  IElementField m_parent = null; 
  IElementField m_LastField = null;
  
  String m_DataType = null;
  String m_namespace = null;
  String m_restriction_min = null;
  String m_restriction_max = null;
  String m_restriction_pattern = null;		
  /**
   * Saved data type and namespace of enclosing elements, two entries per open element, type pushed
   * first.
   */
  LinkedList m_pendingStack = new LinkedList();
  
		  
  
 

  /**
   * Parses in with this handler and returns the children of the root made by startDocument; a SAX
   * or IO error, including a rethrown fatal error, is logged and gives null.
   */
  public LinkedList getElementFieldList(InputStream in)
  {

  	try {
			
			ISAXParser parser = new JaxpSAXParser(); 
		
			parser.parse(in,this,false);

			return m_parent.getChildren();
			
		}catch(SAXException e){
			log.errorT("SAX exception during parsing. Error was: " + e.getMessage());
			return null;
		}catch(IOException e){
			log.errorT("IO exception during parsing. Error was: " + e.getMessage());
			return null;
		}
  }


  public void processingInstruction(java.lang.String target, java.lang.String data) {
  }

  public void startDocument() {

	  // Starts a fresh root and empties the stack at the start of every parse.
	  m_parent = new ElementField("root");
	  m_pendingStack.clear();
	  
  }
  
    public void startElement(java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName, Attributes atts) {
	
		// Tags are compared by full qName, so only unprefixed names such as element or minLength
		// are recognised.
		if (qName.equals("element"))
		{
			// Saves the outer element's type and namespace before this element's attributes
			// overwrite them.
			m_pendingStack.addLast(m_DataType);
			m_pendingStack.addLast(m_namespace);
			m_parent = m_parent.addChild(atts.getValue("name"), atts.getValue("default"));
			m_DataType = atts.getValue("type");
			m_namespace = atts.getValue("ns");
		}
		else if (qName.equals("restriction"))
		{	
			// A restriction base is used only when the element has no type of its own.
			if((m_DataType==null) || m_DataType.equals(""))
				m_DataType = atts.getValue("base");
		}
		else if (qName.equals("minLength"))
		{
			m_restriction_min = atts.getValue("value"); 
		}
		else if (qName.equals("maxLength"))
		{
			m_restriction_max = atts.getValue("value");
		}
		else if (qName.equals("pattern"))
		{
			m_restriction_pattern = atts.getValue("value");
		}
		
	}


  public void characters(char[] ch, int start, int length) {
  }

  public void ignorableWhitespace(char[] ch, int start, int length){
  }

  public void endElement( String namespaceURI, String localName, String qName) {
  	
  	
  	// Facets are read at their start tag and applied at their end tag to the innermost open
  	// element, then cleared.
  	if (qName.equals("minLength"))
  	{
	  	m_parent.setMinLength(m_restriction_min);
		m_restriction_min = null;
	}
	if (qName.equals("maxLength"))
  	{
	  	m_parent.setMaxLength(m_restriction_max);
		m_restriction_max = null;
	}
	if (qName.equals("pattern"))
  	{
	  	m_parent.setPattern(m_restriction_pattern);
		m_restriction_pattern = null;
	}
    	
	if (qName.equals("element"))
	{
		// A missing or empty type or namespace is not set on the field.
		if((m_DataType!=null) && !m_DataType.equals(""))
		  m_parent.setDataType(m_DataType);
		if((m_namespace!=null) && !m_namespace.equals(""))
			m_parent.setNamespace(m_namespace);
		m_parent = m_parent.getParent();
		// Pops namespace before data type, the reverse of the push order in startElement.
		m_namespace = (String) m_pendingStack.removeLast();
		m_DataType = (String) m_pendingStack.removeLast();
	}
	
    }

  
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void endDocument() {
  	
  }



    /*
     * (non-Java-doc)
     * 
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException ex) {
        
    }

    /*
     * (non-Java-doc)
     * 
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException ex) throws SAXException {
        
        // Rethrowing stops the parse; getElementFieldList then logs the error and returns null.
        throw ex;
    }

  
}
