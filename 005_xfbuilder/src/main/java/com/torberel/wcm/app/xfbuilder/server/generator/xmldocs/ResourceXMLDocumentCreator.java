/*
 * Parses a resource XML stream with SAX into a ResourceXMLDocument, acting as its own handler.
 * createDocument builds a parser and feeds the stream back to this object. startDocument resets
 * the state and creates the document, and startElement pushes the current state and moves to the
 * element's state. characters collects text only while a leaf element is open, and endElement
 * stores that text on the document and pops the previous state. TEXT keys are rewritten on the way
 * in by the pattern pairs built from the constructor's form ids, and all parse state lives in
 * instance fields, so one instance must not parse two streams at once.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates a {@link ResourceXMLDocument} from the contents of an existing document.
 * 
 * The document must have the following structure:
 * 
 * <code>
 * <ROOT CONV_VERSION="version">
 * 	 <GENERAL>
 *      <UID>UID</UID>
 *      <RESPONSIBLE DESCRIPTION="unique id description">Responsible</RESPONSIBLE>
 *      <PACKAGE>Package</PACKAGE>
 *      <DOMAIN>Domain</DOMAIN>
 *      <ORIGLANG>Original Language</ORIGLANG>
 *      <DESCRIPTION>Description</DESCRIPTION>
 *   </GENERAL>
 *   <RESOURCES>
 *     <TEXT AKEY="key" LENGTH="length" (optional) TYPE="type" (optional) SKIPTRANSLATION="TRUE|FALSE" (optional)  >
 *       Value
 *     </TEXT>
 *     ...
 *   </RESOURCES>
 * </ROOT>
 * </code>
 * 
 **/
public class ResourceXMLDocumentCreator extends DefaultHandler {

	// tags
	private static final String TAG_ROOT = "ROOT";
	private static final String TAG_GENERAL = "GENERAL";
	private static final String TAG_UID = "UID";
	private static final String TAG_RESPONSIBLE = "RESPONSIBLE";
	private static final String TAG_PACKAGE = "PACKAGE";
	private static final String TAG_DOMAIN = "DOMAIN";
	private static final String TAG_ORIGLANG = "ORIGLANG";
	private static final String TAG_DESCRIPTION = "DESCRIPTION";
	private static final String TAG_RESOURCES = "RESOURCES";
	private static final String TAG_TEXT = "TEXT";
	
	// attributes
	private static final String ATTR_ROOT_VERSION = "CONV_VERSION";
	private static final String ATTR_UID_DESCRIPTION = "DESCRIPTION";
	private static final String ATTR_TEXT_AKEY = "AKEY";
	private static final String ATTR_TEXT_LENGTH = "LENGTH";
	private static final String ATTR_TEXT_TYPE = "TYPE";
	private static final String ATTR_TEXT_SKIP = "SKIPTRANSLATION";
	
	// states
	private static final int STATE_NULL = 0;
	private static final int STATE_ROOT = 1;
	private static final int STATE_GENERAL = 2;
	private static final int STATE_UID = 3;
	private static final int STATE_RESPONSIBLE = 4;
	private static final int STATE_PACKAGE = 5;
	private static final int STATE_DOMAIN = 6;
	private static final int STATE_ORIGLANG = 7;
	private static final int STATE_DESCRIPTION = 8;
	private static final int STATE_RESOURCES = 9;
	private static final int STATE_TEXT = 10;

	// format patterns
	private static final String[] OLD_PATTERN = new String[] { "lbl_%FORMID%_{0}" };
	private static final String[] NEW_PATTERN = new String[] { "lbl_{0}" };
	
	// the document to be produced
	private ResourceXMLDocument doc;
	
	// the state
	private Stack stateStack;
	private int state;
	/**
	 * Non-null only between the start and end of a leaf element (UID, RESPONSIBLE, PACKAGE,
	 * DOMAIN, ORIGLANG, DESCRIPTION, TEXT), so whitespace between structural elements is dropped.
	 */
	private StringBuffer buffer;
	/**
	 * Attributes of the open TEXT element, kept until its end tag because the text content arrives
	 * in between.
	 */
	private String currentKey;
	private String currentLength;
	private String currentType;
	private boolean currentSkip;
	
	// MessageFormat instances
	private MessageFormat[] oldPatterns;
	private String[] newPatterns;
	
	public ResourceXMLDocumentCreator(String[] formIds) {
		initPatterns(formIds);
	}
	
	public ResourceXMLDocument createDocument(InputStream in) throws IllegalStateException, 
																																	 UnexpectedElementException, 
																																	 TextWithoutKeyException, 
																																	 ParserConfigurationException,
																																	 SAXException, 
																																	 IOException {
		// set context ClassLoader to this class's ClassLoader while creating the parser
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		SAXParser parser;
		try {
			// SAXParserFactory.newInstance looks up its implementation through the context class
			// loader; the finally restores the caller's loader even when factory setup throws.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			SAXParserFactory fac = SAXParserFactory.newInstance();
			// do not resolve external entities
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = fac.newSAXParser();
		}
		finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
		}
		// parse calls back into startDocument, which replaces doc, so the returned document
		// belongs to this stream; handler errors surface here as the SAXException subclasses
		// below.
		parser.parse(in, this);
		return doc;
	}
	

	public void startDocument() {
		state = STATE_NULL;
		stateStack = new Stack();
		doc = new ResourceXMLDocument();
	}
	
	public void endDocument() {
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attr)
		throws SAXException {

		// Leaf states have no case, so any element nested inside UID, TEXT and the like reaches
		// default and throws this class's IllegalStateException.
		switch (state) {
		case STATE_NULL:
			if (TAG_ROOT.equals(qName)) {
				pushState();
				state = STATE_ROOT;
				// getValue returns null for an absent attribute, and that null is passed on as the
				// version.
				String ver = attr.getValue(ATTR_ROOT_VERSION);
				doc.setConvVersion(ver);
			}
			else {
				throw new UnexpectedElementException(qName);
			}
			break;
		case STATE_ROOT:
			if (TAG_GENERAL.equals(qName)) {
				pushState();
				state = STATE_GENERAL;
			}
			else if (TAG_RESOURCES.equals(qName)) {
				pushState();
				state = STATE_RESOURCES;
			}
			else {
				throw new UnexpectedElementException(qName);
			}
			break;
		case STATE_GENERAL: 
			if (TAG_UID.equals(qName)) {
				pushState();
				state = STATE_UID;
				buffer = new StringBuffer();
			}
			else if (TAG_RESPONSIBLE.equals(qName)) {
				pushState();
				state = STATE_RESPONSIBLE;
				buffer = new StringBuffer();
				String desc = attr.getValue(ATTR_UID_DESCRIPTION);
				// Only a present DESCRIPTION attribute sets the UID description.
				if (desc != null) {
					doc.setUIDDescription(desc);
				}
			}
			else if (TAG_PACKAGE.equals(qName)) {
				pushState();
				state = STATE_PACKAGE;
				buffer = new StringBuffer();
			}
			else if (TAG_DOMAIN.equals(qName)) {
				pushState();
				state = STATE_DOMAIN;
				buffer = new StringBuffer();
			}
			else if (TAG_ORIGLANG.equals(qName)) {
				pushState();
				state = STATE_ORIGLANG;
				buffer = new StringBuffer();
			}
			else if (TAG_DESCRIPTION.equals(qName)) {
				pushState();
				state = STATE_DESCRIPTION;
				buffer = new StringBuffer();
			}
			else {
				throw new UnexpectedElementException(qName);
			}
			break;
		case STATE_RESOURCES:
			if (TAG_TEXT.equals(qName)) {
				pushState();
				state = STATE_TEXT;
				buffer = new StringBuffer();
				currentKey = attr.getValue(ATTR_TEXT_AKEY);
				currentLength = attr.getValue(ATTR_TEXT_LENGTH);
				currentType = attr.getValue(ATTR_TEXT_TYPE);
				// An absent attribute or any value other than TRUE, in any letter case, gives
				// false.
				currentSkip = "TRUE".equalsIgnoreCase(attr.getValue(ATTR_TEXT_SKIP));
				// A TEXT without AKEY aborts the whole parse; LENGTH, TYPE and SKIPTRANSLATION are
				// optional.
				if (currentKey == null) {
					throw new TextWithoutKeyException();
				}
			}
			else {
				throw new UnexpectedElementException(qName);
			}
			break;
		default:
			throw new IllegalStateException(qName);
		}
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Only leaf states write to the document; for structural elements the default branch
		// leaves everything to the pop below.
		switch (state) {
		case STATE_UID:
		{
			String uid = buffer.toString();
			doc.setUID(uid);
			buffer = null;
			break;
		}
		case STATE_RESPONSIBLE:
		{
			String resp = buffer.toString();
			doc.setResponsible(resp);
			buffer = null;
			break;
		}
		case STATE_PACKAGE:
		{
			String pack = buffer.toString();
			doc.setPackage(pack);
			buffer = null;
			break;
		}
		case STATE_DOMAIN:
		{
			String dom = buffer.toString();
			doc.setDomain(dom);
			buffer = null;
			break;
		}
		case STATE_ORIGLANG:
		{
			String org = buffer.toString();
			doc.setOriglang(org);
			buffer = null;
			break;
		}
		case STATE_DESCRIPTION:
		{
			String desc = buffer.toString();
			doc.setDescription(desc);
			buffer = null;
			break;
		}
		case STATE_TEXT:
		{
			String text = buffer.toString();
			// Picks the addResource overload by which optional attributes were present: neither
			// passes key, text and skip; TYPE alone adds the type; LENGTH present adds type and
			// length, with the type possibly null.
			if (currentLength == null) {
				if (currentType == null) {
					doc.addResource(applyPatternsToKey(currentKey), text, currentSkip);
				}
				else {
					doc.addResource(applyPatternsToKey(currentKey), text, currentType, currentSkip);
				}
			}
			else {
				doc.addResource(applyPatternsToKey(currentKey), text, currentType, currentLength, currentSkip);
			}
			// Nulling buffer stops text outside leaves from being collected, and the attribute
			// fields are reset so none carries over to the next TEXT.
			buffer = null;
			currentKey = null;
			currentLength = null;
			currentType = null;
			currentSkip = false;
			break;
		}
		default:
			break;
		}
		// Runs for every end tag, matching the push made by each accepted start tag.
		state = popState();
	}
	
	public void characters(char[] ch, int start, int len) throws SAXException {
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// assigned.
		if (buffer != null) {
			buffer.append(ch, start, len);
		}
	}
	
	private void pushState() {
		stateStack.push(new Integer(state));
	}
	
	private int popState() {
		return ((Integer)stateStack.pop()).intValue();
	}
	
	/**
	 * Each old/new pair containing %FORMID% or %FORMIDX% expands to one pair per form id with the
	 * placeholders filled, while other pairs are added once. Form ids {"A","B"} give "lbl_A_{0}"
	 * and "lbl_B_{0}", each paired with "lbl_{0}". An empty formIds yields no patterns from the
	 * shipped pair, so keys pass through unchanged.
	 */
	private void initPatterns(String[] formIds) {
		Vector oldv = new Vector();
		Vector newv = new Vector();
		for (int i = 0; i < OLD_PATTERN.length; i++) {
			String oldp = OLD_PATTERN[i];
			String newp = NEW_PATTERN[i];
			if (oldp.indexOf("%FORMID%") >= 0 ||
					oldp.indexOf("%FORMIDX%") >= 0 ||
					newp.indexOf("%FORMID%") >= 0 ||
					newp.indexOf("%FORMIDX%") >= 0) {
				for (int j = 0; j < formIds.length; j++) {
					// The index substituted for %FORMIDX% is 1-based, so the first form id gets 1.
					String p = replace(oldp, formIds[j], j + 1);
					oldv.add(new MessageFormat(p));
					p = replace(newp, formIds[j], j + 1);
					newv.add(p);
				}
			}
			else {
				oldv.add(new MessageFormat(oldp));
				newv.add(newp);
			}
		}
		oldPatterns = (MessageFormat[])oldv.toArray(new MessageFormat[oldv.size()]);
		newPatterns = (String[])newv.toArray(new String[newv.size()]);
	}
	
	/**
	 * Replaces %FORMID% und %FORMIDX% in the given string.
	 */
	private String replace(String str, String formId, int formIdx) {
		// Two passes, first every %FORMID%, then every %FORMIDX%; after each loop the text
		// following the last match is appended.
		StringBuffer sb = new StringBuffer();
		int idx;
		while ((idx = str.indexOf("%FORMID%")) >= 0) {
			sb.append(str.substring(0, idx));
			sb.append(formId);
			str = str.substring(idx + "%FORMID%".length());
		}
		sb.append(str);
		str = sb.toString();
		sb = new StringBuffer();
		while ((idx = str.indexOf("%FORMIDX%")) >= 0) {
			sb.append(str.substring(0, idx));
			sb.append(String.valueOf(formIdx));
			str = str.substring(idx + "%FORMIDX%".length());
		}
		sb.append(str);
		str = sb.toString();
		return str;
	}
	
	/**
	 * Applies each message format instance in turn to the given key.
	 */
	private String applyPatternsToKey(String key) {
		// Patterns apply in order and each result feeds the next, so a key matching none comes
		// back unchanged. For example, "lbl_A_x" becomes "lbl_x", then "lbl_B_{0}" fails to parse
		// that and it stays "lbl_x".
		for (int i = 0; i < oldPatterns.length; i++) {
			MessageFormat oldmf = oldPatterns[i];
			String newp = newPatterns[i];
			try {
				Object[] params = oldmf.parse(key);
				key = MessageFormat.format(newp, params);
			}
			catch (ParseException e) {
				// key does not match this pattern
			}
		}
		return key;
	}

	/**
	 * Inside this class the unqualified name means this SAXException subclass, not
	 * java.lang.IllegalStateException; the private constructors let only this class create these
	 * exceptions.
	 */
	public static class IllegalStateException extends SAXException {
		private IllegalStateException(String msg) {
			super(msg);
		}
	}
	
	public static class TextWithoutKeyException extends SAXException {
		private TextWithoutKeyException() {
			super("Text without key");
		}
	}
	
	public static class UnexpectedElementException extends SAXException {
		private UnexpectedElementException(String message) {
			super(message);
		}
	}
}
