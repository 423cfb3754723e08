/*
 * Holds one node of a field tree. The node carries a name, parameter name, default value, data
 * type and namespace, plus length and pattern restrictions kept as strings. It links to its parent
 * and keeps a list of children that is created on first use. addChild builds the tree, since it
 * also sets the child's back-link.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import java.util.LinkedList;

public class ElementField implements IElementField{

	private String m_Name = null;
	
	private String m_DataType = null;
	
	private String m_ParameterName = null;
	
	private String m_DefaultValue = null;
	
	private String m_namespace = null;
	
	private LinkedList m_Children = null;
	
	private IElementField m_Parent = null;
	
	private String m_restriction_min = null;
	
	private String m_restriction_max = null;
	
	private String m_restriction_pattern = null;

	public ElementField(){
		this(null, null);
	}
	/**
	 * The one- and two-argument forms reuse the name as the parameter name; the no-argument form
	 * leaves name, parameter name and default all null.
	 */
	public ElementField(String Name){
		this(Name, Name, null);
	}
	public ElementField(String Name,String DefaultValue){
		this(Name,Name,DefaultValue);
	}
	public ElementField(String Name, String ParameterName, String DefaultValue){
		m_Name = Name;
		m_ParameterName = ParameterName;
		m_DefaultValue = DefaultValue;
	}
	
	/**
	 * Restrictions are stored exactly as given, unparsed and unchecked, and stay null until set.
	 */
	public void setMinLength(String min) {
		m_restriction_min = min;
	}
	
	public String getMinLength() {
		return m_restriction_min;
	}
	
	public void setMaxLength(String max) {
		m_restriction_max = max;
	}
	
	public String getMaxLength() {
		return m_restriction_max;
	}
	
	public void setPattern(String pattern) {
		m_restriction_pattern = pattern;
	}
	
	public String getPattern() {
		return m_restriction_pattern;
	}
	
	public void setName(String name){
		m_Name = name;
	}
	public String getName(){
		return m_Name;
	}
	public void setDataType(String dataType){
		m_DataType = dataType;
	}
	public String getDataType(){
		return m_DataType;
	}
	
    public void setNamespace(String ns) {
        m_namespace = ns;
    }

    public String getNamespace() {
        return m_namespace;
    }
	
	public void setParameterName(String name){
		m_ParameterName = name;
	}
	public String getParameterName(){
		return m_ParameterName;
	}
	public void setDefaultValue(String value){
		m_DefaultValue = value;
	}
	public String getDefaultValue(){
		return m_DefaultValue;
	}
	/**
	 * Replaces the list as passed, without setting the parent of its elements.
	 */
	public void setChildren(LinkedList children){
		m_Children = children;
	}
	
	/**
	 * Null until the first addChild or setChildren, so callers must check before iterating.
	 */
	public LinkedList getChildren(){
		return m_Children;
	}
	
	public void setParent(IElementField parent){
		m_Parent = parent;
	}
	
	public IElementField getParent(){
		return m_Parent;
	}
	
	public IElementField addChild(){
		return addChild (null,null);
	}
	public IElementField addChild(String name){
		return addChild (name,null);
	}	
	public IElementField addChild(String name,String value){
		// The second argument becomes the child's default value, and the name doubles as its
		// parameter name: addChild("city", "Paris") gives name and parameter "city" and default
		// "Paris".
		IElementField child = new ElementField(name,value);
		if(m_Children == null){
			m_Children = new LinkedList();
		}
		m_Children.add(child);
		child.setParent(this);
		return child;
	}
}
