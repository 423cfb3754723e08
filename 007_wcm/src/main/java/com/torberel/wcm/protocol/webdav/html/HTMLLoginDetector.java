/*
 * Scans parsed HTML events for a login form and turns it into an IHTMLLogin. Every text run, start
 * tag and end tag is copied into a buffer and then passed on to the superclass filter. A two-state
 * machine tracks whether parsing is inside an accepted form. startElement opens a form through
 * formStarts, input tags inside it feed formInput, and the closing form tag runs formEnds, which
 * keeps the form if it is a valid login. getLogin runs after parsing; it releases the buffer and
 * either returns the kept form or logs the captured page and throws.
 */
package com.torberel.wcm.protocol.webdav.html;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.html.HTMLException;
import com.torberel.wcm.util.html.HTMLFilterImpl;
import com.torberel.wcm.util.html.IHTMLElement;
import com.torberel.wcm.util.html.IHTMLElementStart;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

final class HTMLLoginDetector extends HTMLFilterImpl {

	private static final Location log = Location.getLocation(HTMLLoginDetector.class);
	
	private static final int S_OUTSIDE_FORM = 1;
	private static final int S_INSIDE_FORM = 2;
	
	/**
	 * Input types that become login fields; type values are lowercased before the lookup, so
	 * "PASSWORD" also matches.
	 */
	private static final Set INTERESTING_INPUT_TYPES;
	static {
		Set set = new HashSet();
		set.add("text");
		set.add("password");
		set.add("hidden");
		INTERESTING_INPUT_TYPES = set;
	}
	
	private final IHierarchicalUri base;
	/**
	 * Lowercased id or name the form must carry; null accepts any form that passes the action and
	 * method checks.
	 */
	private final String formID;
	
	private int state;
	/**
	 * Form being filled while in S_INSIDE_FORM; null once it has ended.
	 */
	private HTMLForm current;
	/**
	 * Last form that closed as a valid login; a later valid form on the same page replaces an
	 * earlier one.
	 */
	private HTMLForm found;
	private StringWriter sw;

	
	public static HTMLLoginDetector getInstance(IHierarchicalUri base, String formID) {
		return new HTMLLoginDetector(base, formID);
	}
	
	private HTMLLoginDetector(IHierarchicalUri base, String formID) {
		this.base = base;
		// An empty formID counts as no id, so "" and null both select the default form.
		this.formID = (formID != null && formID.length() > 0) ? formID.toLowerCase() : null;
		this.state = S_OUTSIDE_FORM;
		this.sw = new StringWriter(8000);
	}
	
	/**
	 * Call only after parsing has ended: it empties and drops the capture writer, so only the
	 * first call can log the page.
	 */
	public IHTMLLogin getLogin() throws HTMLFormNotFoundException {
		
		String page = null;
		if (this.sw != null) {
			StringBuffer sb = this.sw.getBuffer();
			page = sb.toString();
			sb.setLength(0);
			this.sw = null;
		}
		
		if (this.found == null) {
			if (page != null) {
				log.errorT("unable to detect login form ("
							+ (this.formID != null ? this.formID : "default")
							+ ") at "
							+ this.base
							+ ":"
							+ page);
			}
			throw new HTMLFormNotFoundException("could not find login form in " + this.base);
		}
		
		return HTMLLogin.getInstance(found);
	}
	
	public void characters(char[] ch, int start, int length) throws HTMLException {
		// capture the page so it can be logged in case the form can't be found
		this.sw.write(ch, start, length);
		
		super.characters(ch, start, length);
	}
	
	public void startElement(IHTMLElementStart element) throws HTMLException {
		
		// capture the page so it can be logged in case the form can't be found
		try {
			element.writeTo(this.sw);
		} catch (IOException ex) {
			throw new HTMLException(ex);
		}
		
		switch (this.state) {
			case S_OUTSIDE_FORM:
				// The length test cheaply rules out other tags before the name comparison. Form
				// tags met while already inside a form are ignored, because only S_OUTSIDE_FORM
				// looks for them.
				if (element.getNameLength() == 4 && element.hasName("form") && ! element.isEmpty()) {
					if (formStarts(element)) {
						this.state = S_INSIDE_FORM;
					}
				}
				break;
			case S_INSIDE_FORM:
				if (element.getNameLength() == 5 && element.hasName("input")) {
					formInput(element);
				}
				break;
			default:
				break;
		}
		
		super.startElement(element);
	}
	
	public void endElement(IHTMLElement element) throws HTMLException {
		
		// capture the page so it can be logged in case the form can't be found
		try {
			element.writeTo(this.sw);
		} catch (IOException ex) {
			throw new HTMLException(ex);
		}
		
		switch (this.state) {
			case S_INSIDE_FORM:
				if (element.getNameLength() == 4 && element.hasName("form")) {
					formEnds();
					this.state = S_OUTSIDE_FORM;
				}
			default:
				break;
		}
		
		super.endElement(element);
	}
	
	private boolean formStarts(IHTMLElementStart element)
	{
		String id = null;
		IHierarchicalUri action = null;
		String method = "GET";
		String encType = "application/x-www-form-urlencoded";
		
		// id wins over name; for example id="Logon" name="x" gives "logon".
		int index = element.getIndexOf("id");
		if (index < 0) {
			index = element.getIndexOf("name");
		}
		if (index >= 0) {
			id = element.getValueOf(index).toLowerCase();
		}
		
		if (this.formID != null && (id == null || ! id.equalsIgnoreCase(this.formID))) {
			return false;
		}
		
		index = element.getIndexOf("action");
		if (index >= 0) {
			try {
				// A relative action is resolved against the page's base URI; a malformed or
				// non-hierarchical result leaves action null and the form is rejected.
				IUriReference actionRef = UriFactory.parseUriReference(element.getValueOf(index));
				IUri uri = this.base.resolve(actionRef);
				if (uri instanceof IHierarchicalUri) {
					action = (IHierarchicalUri) uri;
				}
			} catch (MalformedURLException ex) {
				log.infoT("parsing action url: " + LoggingFormatter.extractCallstack(ex));
			}
		}
		
		if (action == null) {
			return false;
		}
		
		index = element.getIndexOf("method");
		if (index >= 0) {
			// Uppercasing lets "post" pass; any other method, such as PUT, rejects the form.
			method = element.getValueOf(index).toUpperCase();
		}
		if (! ("GET".equals(method) || "POST".equals(method))) {
			return false;
		}
		
		index = element.getIndexOf("enctype");
		if (index >= 0) {
			encType = element.getValueOf(index).toLowerCase();
		}
		
		this.current = HTMLForm.getInstance(id, action, method, encType);
		
		return true;
	}
	
	private void formEnds()
	{
		if (this.current.isValidLogin()) {
			this.found = this.current;
		}
		this.current = null;
	}
	
	private void formInput(IHTMLElementStart element)
	{
		if (this.current == null) {
			return;
		}
		
		// An input without a type attribute counts as a text field.
		String type = "text";
		int index = element.getIndexOf("type");
		if (index >= 0) {
			type = element.getValueOf(index).toLowerCase();
		}
		if (! INTERESTING_INPUT_TYPES.contains(type)) {
			return;
		}
		
		// Unnamed inputs are dropped; a missing value is passed on as null.
		index = element.getIndexOf("name");
		if (index < 0) {
			return;
		}
		
		String name = element.getValueOf(index);
		
		String value = null;
		index = element.getIndexOf("value");
		if (index >= 0) {
			value = element.getValueOf(index);
		}
		
		this.current.addInput(name, type, value);
	}
	
}
