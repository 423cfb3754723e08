package com.torberel.wcm.protocol.webdav.html;

/**
 * One input field of an HTML form: its name, type (as written in the page) and initial value.
 */
final class HTMLInput
{
	private final String name;
	private final String type;
	private final String value;

	public static HTMLInput getInstance(String name, String type, String value)
	{
		return new HTMLInput(name, type, value);
	}

	private HTMLInput(String name, String type, String value)
	{
		this.name  = name;
		this.type  = type;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
}
