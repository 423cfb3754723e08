package com.torberel.wcm.app.xfbuilder.server.generator;

import java.util.LinkedList;

/**
 * Represents a XMLSchema element possibly with children elements.
 *
 */

public interface IElementField
{

	/**
	 * Length facets are held as strings, so callers parse them if they need numbers.
	 */
	public void setMinLength(String minLength);

	public String getMinLength();

	public void setMaxLength(String maxLength);

	public String getMaxLength();

	public void setPattern(String pattern);

	public String getPattern();

	public void setName(String name);

	public String getName();

	public void setDataType(String datatype);

	public String getDataType();

	public void setNamespace(String namespace);

	public String getNamespace();

	// same as name but composed with slashes ex: /child-element-name/name
	// initialize this value when name is set
	public void setParameterName(String name);

	public String getParameterName();

	public void setDefaultValue(String value);

	public String getDefaultValue();

	public void setChildren(LinkedList children);

	public LinkedList getChildren();

	public void setParent(IElementField parent);

	public IElementField getParent();

	public IElementField addChild();

	public IElementField addChild(String name);

	public IElementField addChild(String name, String namespace);

}
