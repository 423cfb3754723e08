/*
 * Builds a tree of IFormControl objects from a GUI model XML stream by acting as its own SAX
 * handler. getFormControls runs the parser over this instance, and startElement and endElement
 * keep a cursor, m_current, that moves down when a form or groupbox opens and back to its parent
 * when it closes. Leaf controls collect their attributes when they open and the text of their
 * child elements into m_current_params, and are built and attached to the cursor when they close.
 * Select options are gathered from item, value and displayName elements into a list that is handed
 * to the select when it ends.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.util.ISAXParser;
import com.torberel.wcm.app.xfbuilder.server.util.JaxpSAXParser;
import com.torberel.wcm.app.xfbuilder.util.xml.XMLStringNormalizer;
import com.torberel.wcm.service.xmlforms.IConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse the GUIModel XML and return IFormControls (FormControl) of FormClass
 *
 */
public class GUIModelParse extends DefaultHandler implements IConstants
{

	private static Location		log							= Location
																	.getLocation(GUIModelParse.class
																			.getName());

	private final static String	TAG_FORM					= "form";
	private final static String	TAG_GROUPBOX				= "groupbox";
	private final static String	TAG_TEXTBOX					= "textbox";
	private final static String	TAG_CHECKBOX				= "checkbox";
	private final static String	TAG_OUTPUT					= "output";
	private final static String	TAG_BUTTON					= "button";
	private final static String	TAG_EXC_SELECT				= "exclusiveSelect";
	private final static String	TAG_MUL_SELECT				= "multipleSelect";
	private final static String	TAG_IMAGE					= "image";
	private final static String	TAG_ITEM					= "item";
	private final static String	TAG_VALUE					= "value";
	private final static String	TAG_DISPLAYNAME				= "displayName";
	private final static String	TAG_TRANSLATEDISPLAYNAME	= "translate_displayName";
	private final static String	ATTR_ID						= "id";

	/**
	 * Container that new controls are attached to; it starts as the root form and follows groupbox
	 * and nested form elements in and out.
	 */
	private IFormControl		m_current					= null;
	/**
	 * Created by the first form element this instance sees and returned by getFormControls.
	 */
	private IFormControl		m_RootControl				= null;
	private String				m_current_elem				= null;
	private Attributes			m_current_attrs				= null;
	/**
	 * Attributes plus child-element text of the control currently open; set back to null after
	 * each control or container ends.
	 */
	private HashMap				m_current_params			= null;
	private LinkedList			m_current_itemList			= null;
	/**
	 * Text gathered since the most recent start tag, or null if none has arrived.
	 */
	private String				m_current_value				= null;

	private String				m_currentItemValue			= null;
	private String				m_currentDisplayName		= null;
	private String				m_currentTranslateDisplayName = null;

	private XMLStringNormalizer	m_xmlstrnorm				= new XMLStringNormalizer();
	private String				m_FormName					= null;
	/**
	 * Counts every control created, the root included; it is only used for the log line.
	 */
	private int					m_cntcount					= 0;

	public GUIModelParse()
	{
	}

	public String getFormName()
	{
		return m_FormName;
	}

	/**
	 * Returns the root of the tree, or null if the parser throws SAXException or IOException;
	 * those errors are logged and not passed on. m_cntcount is reset on each call, but
	 * m_RootControl and m_current are not.
	 */
	public IFormControl getFormControls(InputStream in)
	{

		IFormControl fc = null;

		try
		{
			ISAXParser parser = new JaxpSAXParser();
			m_cntcount = 0;

			log.infoT("GUI Model Parsing start");
			parser.parse(in, this, false);

			log.infoT("GUI Model Parsing end with " + m_cntcount
					+ " controls found ");
			if (m_RootControl != null)
				log.infoT(m_RootControl.toDocument().toString());
			return m_RootControl;

		} catch (SAXException se)
		{
			log.errorT("SAX exception during parsing. Error was: "
					+ se.getMessage());
		} catch (IOException ioe)
		{
			log.errorT("IO exception during parsing. Error was: "
					+ ioe.getMessage());
		}
		return fc;
	}

	//Event Handlers
	public void processingInstruction(String target, String data)
	{
	}

	public void startDocument()
	{
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs)
	{

		// Clearing on every start tag keeps only the text after the last opened element, so for
		// <label>Name</label> the whitespace before <label> is dropped and the value is "Name".
		m_current_value = null;

		if (qName.equals(TAG_GROUPBOX))
		{
			m_current_params = initParams(attrs);
			IFormControl ne = new FormControl();
			ne.setType(IFormControl.TYPE_GROUPBOX);
			m_cntcount++;
			// The groupbox is added to the current container before it becomes the cursor, so
			// controls inside it become its children.
			m_current.addChild(ne);
			m_current = ne;
			initControl(m_current, m_current_params);

		} else if (qName.equals(TAG_OUTPUT) || qName.equals(TAG_TEXTBOX)
				|| qName.equals(TAG_IMAGE) || qName.equals(TAG_BUTTON)
				|| qName.equals(TAG_EXC_SELECT)
				|| qName.equals(TAG_MUL_SELECT) || qName.equals(TAG_CHECKBOX))
		{

			m_current_params = initParams(attrs);
			// Only the tag and parameters are stored here; the control object is built at the end
			// tag, after its child elements have added their text to m_current_params.
			m_current_elem = qName;
			m_current_attrs = attrs;
		} else if (qName.equals(TAG_FORM))
		{

			// The first form becomes the root, and its id is set from the name attribute,
			// overwriting any id attribute applied by initControl. Any later form becomes a nested
			// form control whose id is replaced by name only when name is non-empty.
			if (m_RootControl == null)
			{
				m_RootControl = new FormControl();
				m_cntcount++;

				m_RootControl.setType(IFormControl.TYPE_FORM);
				m_FormName = attrs.getValue("name");
				m_current_params = initParams(attrs);
				initControl(m_RootControl, m_current_params);
				m_RootControl.setID(m_FormName);
				m_current = m_RootControl;
			} else
			{
				m_current_params = initParams(attrs);
				IFormControl ne = new FormControl();
				ne.setType(IFormControl.TYPE_FORM);
				m_cntcount++;
				m_current.addChild(ne);
				m_current = ne;
				initControl(m_current, m_current_params);

				String name = attrs.getValue("name");
				if (!isEmpty(name))
					ne.setID(name);
			}

		} else if (!qName.equals(TAG_ITEM))
		{
			// generate new map
			if (m_current_params == null)
				m_current_params = new HashMap();
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		if (m_current_value == null)
			m_current_value = "";
		// SAX may deliver one text node over several calls, so the pieces are concatenated.
		m_current_value += new String(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	public void endElement(String namespaceURI, String localName, String qName)
	{
		if (qName.equals(TAG_GROUPBOX))
		{
			// Moving the cursor to the parent undoes the move in startElement. Because params are
			// then null, the final branch of the chain below stores nothing for the groupbox's own
			// text.
			m_current = m_current.getParent();
			m_current_params = null;

		}

		if (qName.equals(TAG_FORM))
		{
			m_current = m_current.getParent();
			m_current_params = null;
		} else if (qName.equals(TAG_OUTPUT))
		{
			addOutput();
			m_current_params = null;
		} else if (qName.equals(TAG_TEXTBOX))
		{
			addTextBox();
			m_current_params = null;
		} else if (qName.equals(TAG_CHECKBOX))
		{
			addCheckBox();
			m_current_params = null;
		} else if (qName.equals(TAG_BUTTON))
		{
			addButton();
			m_current_params = null;
		} else if (qName.equals(TAG_VALUE))
		{
			// The text of value, displayName and translate_displayName is held until the enclosing
			// item ends.
			m_currentItemValue = m_current_value;
		} else if (qName.equals(TAG_DISPLAYNAME))
		{
			m_currentDisplayName = m_current_value;
		}

		else if (qName.equals(TAG_TRANSLATEDISPLAYNAME))
		{
			m_currentTranslateDisplayName = m_current_value;
		} else if (qName.equals(TAG_IMAGE))
		{
			addImage();
			m_current_params = null;
		} else if (qName.equals(TAG_ITEM))
		{
			// Each item end builds one ValueItem. The three fields are cleared so the next item
			// starts empty.
			addItem();
			m_currentItemValue = null;
			m_currentDisplayName = null;
			m_currentTranslateDisplayName = null;
		} else if (qName.equals(TAG_EXC_SELECT)
				|| qName.equals(TAG_MUL_SELECT))
		{
			addSelect(qName);
			m_currentItemValue = null;
			// Dropping the list means the next select starts a new one.
			m_current_itemList = null;
		} else if (m_current_params != null && m_current_value != null)
		{
			// Any other element with text inside an open control is stored under its tag name
			// after normalization; for example, <label>Name</label> inside a textbox gives the
			// entry label → "Name". If the control had no attributes, the map was created at this
			// child's start tag. Clearing the value stops an enclosing non-control element from
			// storing the same text again.
			m_current_params.put(qName, m_xmlstrnorm
					.normalize(m_current_value));
			m_current_value = null;
		}

	}

	public void startPrefixMapping(String prefix, String uri)
			throws org.xml.sax.SAXException
	{
	}

	public void endDocument()
	{

	}

	public void fatalError(SAXParseException ex) throws SAXException
	{
		// Rethrowing ends the parse; getFormControls catches the exception and returns null.
		throw ex;
	}

	// obj builders for different gui model items
	private void addOutput()
	{
		// Each add method follows the same pattern: build the typed control, apply the current
		// parameters, then attach it to the cursor.
		IFormControl fc = new FormControl(IFormControl.TYPE_OUTPUT);
		m_cntcount++;

		initControl(fc, m_current_params);
		m_current.addChild(fc);
	}

	private void addTextBox()
	{
		IFormControl fc = new FormControl(IFormControl.TYPE_TEXTBOX);
		m_cntcount++;
		initControl(fc, m_current_params);
		m_current.addChild(fc);
	}

	private void addImage()
	{
		IFormControl fc = new FormControl(IFormControl.TYPE_IMAGE);
		m_cntcount++;

		initControl(fc, m_current_params);
		m_current.addChild(fc);
	}

	private void addItem()
	{
		// initialize
		if (m_currentDisplayName == null)
			m_currentDisplayName = "";
		if (m_currentItemValue == null)
			m_currentItemValue = "";
		if (m_currentTranslateDisplayName == null)
			m_currentTranslateDisplayName = "";

		// The list is created on the first item of a select. A select with no items hands null to
		// setItemList.
		if (m_current_itemList == null)
			m_current_itemList = new LinkedList();

		// value item to keep the values
		IValueItem vi = new ValueItem(m_currentItemValue, m_currentDisplayName,
				m_currentTranslateDisplayName);
		m_current_itemList.add(vi);
	}

	private void addCheckBox()
	{
		IFormControl fc = new FormControl(IFormControl.TYPE_CHECKBOX);
		m_cntcount++;

		initControl(fc, m_current_params);
		m_current.addChild(fc);
	}

	private void addButton()
	{
		IFormControl fc = new FormControl(IFormControl.TYPE_BUTTON);
		m_cntcount++;

		initControl(fc, m_current_params);
		m_current.addChild(fc);

	}

	private void addSelect(String type)
	{
		// Only multipleSelect yields a multiple select; any other tag passed here, which from
		// endElement is only exclusiveSelect, yields an exclusive select.
		int itype = (type.equals(TAG_MUL_SELECT)) ? IFormControl.TYPE_MUL_SELECT
				: IFormControl.TYPE_EXC_SELECT; // check if it is multiple 

		IFormControl fc = new FormControl(itype);
		m_cntcount++;

		initControl(fc, m_current_params);
		m_current.addChild(fc);
		// The control keeps this list object; endElement then drops its own reference to it.
		fc.setItemList(m_current_itemList); // set list of valueitems
	}

	// other helpers	
	private HashMap initParams(Attributes attrs)
	{
		HashMap h = null;
		// Returns null when the element has no attributes. Otherwise keys are qualified names and
		// values are normalized.
		if (attrs.getLength() > 0)
		{
			String key;
			String value;
			h = new HashMap();

			for (int i = 0; i < attrs.getLength(); i++)
			{
				key = attrs.getQName(i);
				value = attrs.getValue(i);
				h.put(key, m_xmlstrnorm.normalize(value));
			}
		}
		return h;
	}

	private void initControl(IFormControl fc, HashMap attr)
	{
		// The id comes from the id entry, so a null map gives a null id.
		fc.setAttributes(attr);

		// set id if available
		fc.setID(attr == null ? null : (String) attr.get(ATTR_ID));

	}

	private boolean isEmpty(String str)
	{
		// True for null or a zero-length string.
		return (str == null || !(str.length() > 0));
	}

}
