/*
 * Holds one select option: its stored value, its display name and a translated display name.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

public interface IValueItem
{
	public void setValue(String value);
	public String getValue();
	public void setDisplayName(String name ); 
	public String getDisplayName();
	public void setTranslateDisplayName(String name);
	public String getTranslateDisplayName();
}
