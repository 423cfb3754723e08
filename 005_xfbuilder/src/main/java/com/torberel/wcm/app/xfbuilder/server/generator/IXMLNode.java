package com.torberel.wcm.app.xfbuilder.server.generator;

import java.util.Enumeration;
import java.util.LinkedList;

/**
 * This class is basically implements a XML Node and and its 
 * given to XML Stream build methods. This class contains a few
 * convenience methods to add or remove children.
 *
 */

public interface IXMLNode
{

	/**
	 * Node kinds returned by getType. The int parameter of the typed addChild and insertChild
	 * overloads takes one of these values.
	 */
	public final static int	ELEMENT			= 0;
	public final static int	COMMENT			= 1;
	public final static int	HEADER			= 2;
	public final static int	SIMPLETEXT		= 3;
	public final static int	NODELISTONLY	= 4;

	public IXMLNode getParent();

	public void setParent(IXMLNode parent);

	public int getType();

	public void setType(int type);

	public String getTagname();

	public void setTagname(String tagname);

	public String getNamespace();

	public void setNamespace(String namespace);

	public boolean getDecoration();

	public void setDecoration(boolean dec);

	public void addAttribute(String name, String value);

	public void removeAttribute(String name);

	public String getAttribute(String name);

	public Enumeration getAttributes();

	public void addNameSpaceDef(String xmlns, String namespace);

	public LinkedList getChildren();

	public void setChildren(LinkedList children);

	public String getTextValue();

	public void setTextValue(String textValue);

	public String getOpenTag();

	public String getCloseTag();

	/**
	 * GUIModelParse logs the text this returns for the whole tree built from a GUI model.
	 */
	public String toString();

	//Helper

	public IXMLNode addChild(String tagname, String value);

	public IXMLNode addChild(String tagname, String namespace, String value);

	public IXMLNode addChild(int type, String name, String value);

	public IXMLNode addChild(int type, String name, String namespace,
			String value);

	public IXMLNode addChild(IXMLNode XMLnode);

	/**
	 * The index says where among the existing children the new node goes, unlike the addChild
	 * overloads, which take none.
	 */
	public IXMLNode insertChild(String tagname, String value, int index);

	public IXMLNode insertChild(String tagname, String namespace, String value,
			int index);

	public IXMLNode insertChild(int type, String name, String value, int index);

	public IXMLNode insertChild(int type, String name, String namespace,
			String value, int index);

	public IXMLNode insertChild(IXMLNode XMLnode, int index);

	public boolean removeChild(IXMLNode XMLnode);

    public IXMLNode cloneWithChildren();
	public void indentChildren();
	
	public void destroy();
    
}
