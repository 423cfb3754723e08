package com.torberel.wcm.protocol.webdav.html;

import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.ArrayList;
import java.util.List;

final class HTMLForm
{
	public static final String URLENCODING = "application/x-www-form-urlencoded";
	public static final String MULTIPART   = "multipart/form-data";
	
	/**
	 * Same value as URLENCODING.
	 */
	public static final String DEFAULT_ENC_TYPE = "application/x-www-form-urlencoded";
	
	/*
	 * Optional id of the form. Should be unique within a HTML document.
	 */
	public final String         id;
	/*
	 * HTTP URI where the form is submitted to.
	 */
	public final IHierarchicalUri action;
	/*
	 * HTTP method (GET or POST)
	 */
	public final String               method;
	/*
	 * Type of encoding the browser uses to construct the request text (url-encoded or multipart-encoded).
	 */
	public final String               encType;
	/*
	 * The list of inputs.
	 */
	public final List                 inputs;

	/**
	 * The only way to create a form, since the constructor is private.
	 */
	public static HTMLForm getInstance(String id, IHierarchicalUri action, String	method, String encType)
	{
		return new HTMLForm(id, action, method, encType);
	}
	
	private HTMLForm(String id, IHierarchicalUri action, String method, String encType)
	{
		this.id   = id;
		this.action = action;
		this.method    = method;
		this.encType   = encType;
		// The list is public and mutable; HTMLLogin hands out only an unmodifiable view.
		this.inputs    = new ArrayList(7);
	}
	
	/**
	 * True only with at least one password input and exactly one text input. Types are compared
	 * with exact case.
	 */
	public boolean isValidLogin()
	{
		boolean hasPassword   = false;
		boolean hasText       = false;
		boolean hasSingleText = true;
		
		for (int i = 0, n = inputs.size(); i < n; i++)
		{
			HTMLInput input = (HTMLInput) inputs.get(i);
			String type = input.getType();
			if ("password".equals(type)) hasPassword = true;
			else if ("text".equals(type))
			{
				if (hasText) hasSingleText = false;
				hasText = true;
			}
		}
		return hasPassword && hasText && hasSingleText;
	}
	
	public void addInput(String name, String type, String value)
	{
		inputs.add(HTMLInput.getInstance(name, type, value));
	}
}
