/*
 * Builds the base XML document, then adds below its root the tree of element fields under the
 * first field given to setElementFields, each field becoming a node named after it that holds its
 * default value.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IElementField;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XMLDocument;

import java.util.Iterator;
import java.util.LinkedList;

public class TemplateXMLDocument extends XMLDocument
{			
	LinkedList m_Fields = null;
	public void setElementFields(LinkedList list) { m_Fields = list; } 
	
	public IXMLNode buildDocument()
	{
		IXMLNode xmlRoot = super.buildDocument();	  			      	 	   	        
	    	    		 
    	// add the children of the first element field below the root node
    	IElementField root = null;    	
    	// Without fields, or when the first field has no children, only the base document is
    	// returned; a set list must be non-empty, since getFirst throws on an empty LinkedList.
    	if(m_Fields != null)
    		root = (IElementField) m_Fields.getFirst();    	
    					
    	addElements(xmlRoot, root != null ? root.getChildren() : null);    				
    	
		return xmlRoot;
	}
	
	// adds the given elements and their children recursively below parent
    private void addElements(IXMLNode parent, LinkedList elements)
	{
    	if(parent == null || elements == null || elements.isEmpty())
    		return;
    	
    	Iterator it = elements.iterator();
    	IElementField ef;	
    	while( it.hasNext() )
		{
    		ef = (IElementField) it.next();
    		// The node returned by addChild becomes the parent for the field's children, so the
    		// node tree mirrors the field tree; a null node ends that branch.
    		addElements(parent.addChild(super.getNameSpaceAlias(), ef.getName(), ef.getDefaultValue()), ef.getChildren());
		}    	    	    
	}
}
