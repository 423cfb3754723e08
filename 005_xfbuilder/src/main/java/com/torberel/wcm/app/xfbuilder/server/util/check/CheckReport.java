/*
 * Collects the results of a project check as XML elements under one entries element.
 * ProjectChecker creates a report, calls the add methods once per finding, and callers then read
 * getEntries and isOk. Each add method creates an element named for its severity, always sets the
 * msg attribute, sets id and formid only when they are non-null, appends the element and
 * increments entrySize.
 */
package com.torberel.wcm.app.xfbuilder.server.util.check;

import com.torberel.wcm.app.xfbuilder.server.util.XFDomHelperServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CheckReport {

	public static final int STATUS_OK = 0;
	public static final int STATUS_ERRORS = 1;

	
	// document for the xml type entries
	private Document doc = null;
	private Element entries = null;
	/**
	 * Counts entries of every severity, including info, and is the only input to isOk.
	 */
	private int entrySize = 0;
	
	private static final String TAG_INFO = "info";
	private static final String TAG_WARNING = "warning";
	private static final String TAG_ERROR = "error";
	private static final String TAG_FATAL = "fatal";
	
	private static final String TAG_ENTRIES = "entries";
	
	private static final String ATTR_MESSAGE = "msg";
	private static final String ATTR_ID = "id";
	private static final String ATTR_FORMID = "formid";
	
	
	/**
	 * The document must exist before the entries element is created, because DOM nodes may only be
	 * appended under a node owned by the same document that created them.
	 */
	CheckReport () {
	      
	      // init the document
	      doc = 
	         XFDomHelperServer.getInstance().getNewDocument();
	      
	      entries = doc.createElement(TAG_ENTRIES);
	}


	
	void addInfo(String msg) {
		addInfo(msg, null, null);
	}
	
	/**
	 * A null id or formid leaves that attribute out, so with the one-argument form the element
	 * carries only msg.
	 */
	void addInfo(String msg, String id, String formid) {
		Element el = doc.createElement(TAG_INFO);
		el.setAttribute(ATTR_MESSAGE, msg);
		if (id != null) {
			el.setAttribute(ATTR_ID, id);
		}
		if (formid != null) {
			el.setAttribute(ATTR_FORMID, formid);
		}
		entries.appendChild(el);
		++entrySize;
	}
	
	void addWarning(String msg) {
		addWarning(msg, null, null);
	}
	
	void addWarning(String msg, String id, String formid) {
		Element el = doc.createElement(TAG_WARNING);
		el.setAttribute(ATTR_MESSAGE, msg);
		if (id != null) {
			el.setAttribute(ATTR_ID, id);
		}
		if (formid != null) {
			el.setAttribute(ATTR_FORMID, formid);
		}		
		entries.appendChild(el);
		++entrySize;
	}
	
	void addError(String msg) {
		addError(msg, null, null);
	}
	
	void addError(String msg, String id, String formid) {
		Element el = doc.createElement(TAG_ERROR);
		el.setAttribute(ATTR_MESSAGE, msg);
		if (id != null) {
			el.setAttribute(ATTR_ID, id);
		}
		if (formid != null) {
			el.setAttribute(ATTR_FORMID, formid);
		}		
		entries.appendChild(el);
		++entrySize;
	}
	
	void addFatal(String msg) {
		addFatal(msg, null, null);
	}	
	
	void addFatal(String msg, String id, String formid) {
		Element el = doc.createElement(TAG_FATAL);
		el.setAttribute(ATTR_MESSAGE, msg);
		if (id != null) {
			el.setAttribute(ATTR_ID, id);
		}
		if (formid != null) {
			el.setAttribute(ATTR_FORMID, formid);
		}		
		entries.appendChild(el);
		++entrySize;
	}
	
	public Node getEntries() {
		return entries;
	}
	
	/**
	 * Returns true only when nothing was added at all, so one info entry, such as a
	 * language-dependent resource file reported by ProjectChecker, makes the report not ok.
	 */
	public boolean isOk() {
		return (entrySize == 0);
	}
}
