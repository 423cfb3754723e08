package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IElementField;
import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IValueItem;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.QueryString;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.controls.ControlFactory;
import com.torberel.wcm.app.xfbuilder.server.generator.controls.IControl;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.ResourceXMLDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * Description: Writes the HTML form XSL of one form type from the form's control tree, as the
 * client lays it out: the groupboxes of class "row" and "col" that the client writes for its
 * layout become table rows and cells (with their colspan, rowspan and widths), a group box
 * becomes a fieldset, and the list box of a list form repeats its rows for each item of the list
 * data (list and item element as the project's .pref names them, in packets of $packetSize).
 * Outputs, buttons and lines come from the ControlFactory, HTML editors from the HTMLEditor*XSL
 * classes; texts come from the project's resource file "&lt;project&gt;.xml". The respond form
 * marks the fields the runtime reports in xf:ValidationError with the project's error image or
 * error class.
 * </p>
 */
public class CreateXSLDocument extends XSLDocument {

	/** Adds debug ids to the generated nodes. */
	public static boolean debug = false;

	private static final String FORM_NAME = "XMLForm";

	/**
	 * The parameters the forms runtime passes to every form stylesheet and the controls read
	 * ({name, default select}).
	 */
	private static final String[][] RUNTIME_PARAMETERS = {
		{"projectname", null}, {"formtype", null}, {"editmode", null}, {"xmlformsroot", null},
		{"xmlformsurl", null}, {"projectroot", null}, {"contentaccess", null}, {"imagepath", null},
		{"mimepath", null}, {"dataurl", null}, {"datapath", null}, {"dataext", null},
		{"editservlet", null}, {"previewservlet", null}, {"detailsurl", null}, {"sendtourl", null},
		{"feedbackurl", null}, {"querystringpart", null}, {"accessibilitymode", null},
		{"htmleditor", "'true'"}, {"uselighteditor", null}, {"packetNo", "0"}, {"packetSize", "10"}};

	private static final String ITEM_COUNT_VAR = "itemcount";

	private static final String CLASS_ROW = "row";

	private static final String CLASS_COL = "col";

	private static final String CLASS_GROUP = "group";

	private static final String CLASS_LIST = "list";

	private static final String CLASS_GROUPCONTROL = "groupcontrol";

	private static final String CLASS_HTMLEDITOR = "htmleditor";

	private static final String CLASS_TEXTAREA = "textarea";

	private static final String CLASS_RADIO = "radio";

	private static final String CLASS_LINE = "line";

	private static final String CLASS_HLINE = "hline";

	/** Tab indexes an HTML editor takes beyond its own: HTMLEditor2XSL numbers four. */
	private static final int HTMLEDITOR_TABINDEX_INCREMENT = 3;

	private String m_ProjectName;

	private String m_tmpDir;

	private String m_ProjectDisplayName;

	private String m_SchemaRootName;

	private String m_XMLFormsURL;

	private String m_FormType;

	private LinkedList m_ElementFields;

	private LinkedList m_PropertiesFields;

	private HashMap m_BrowserControls;

	private String m_XSLName;

	private ResourceXMLDocument m_ResourceXML;

	private String m_ProjectImagePath;

	private String m_GlobalImagePath;

	private String m_ErrorImageURL;

	private String m_ErrorClass;

	private int m_LogLevel;

	private int m_HtmlOutput;

	private String m_ShowWindowParameters;

	private String m_EditWindowParameters;

	private String m_ListElement;

	private String m_ListItemElement;

	private final StringBuffer m_BuildLog = new StringBuffer();

	private final Set m_UsedXslParameters = new LinkedHashSet();

	private final List m_ColumnWidths = new ArrayList();

	private final StringBuffer m_SubmitScript = new StringBuffer();

	private IFormControl m_Form;

	private int m_ControlCount = 0;

	private int m_TabIndexOffset = 0;

	private int m_ListItemDepth = 0;

	private int m_LabelGroupDepth = 0;

	private boolean m_HasListBox = false;

	private boolean m_InsideNoBreak = false;

	private String m_FieldId;

	// Constructor

	public CreateXSLDocument(String projectName, String tmpDir) {
		super();
		m_ProjectName = projectName;
		m_tmpDir = tmpDir;
	}

	public static void addDebugId(IXMLNode node, String attributeName, String attributeValue) {
		if (debug && node != null) {
			node.addAttribute(attributeName, attributeValue);
		}
	}

	// Property Getters and Setters

	public void setProjectName(String name) {
		this.m_ProjectName = name;
	}

	public String getProjectName() {
		return this.m_ProjectName;
	}

	public void setProjectDisplayName(String name) {
		this.m_ProjectDisplayName = name;
	}

	public void setSchemaRootName(String name) {
		this.m_SchemaRootName = name;
	}

	public void setXMLFormsURL(String url) {
		this.m_XMLFormsURL = url;
	}

	public void setFormType(String type) {
		this.m_FormType = type;
	}

	public String getFormType() {
		return this.m_FormType;
	}

	public void setElementFields(LinkedList fields) {
		this.m_ElementFields = fields;
	}

	public void setPropertiesFields(LinkedList fields) {
		this.m_PropertiesFields = fields;
	}

	public void setBrowserControls(HashMap controls) {
		this.m_BrowserControls = controls;
	}

	public void setXSLName(String name) {
		this.m_XSLName = name;
	}

	public void setResourceXML(ResourceXMLDocument doc) {
		this.m_ResourceXML = doc;
	}

	public void setProjectImagePath(String path) {
		this.m_ProjectImagePath = path;
	}

	public String getProjectImagePath() {
		return this.m_ProjectImagePath;
	}

	public void setGlobalImagePath(String path) {
		this.m_GlobalImagePath = path;
	}

	public String getGlobalImagePath() {
		return this.m_GlobalImagePath;
	}

	public void setErrorImageURL(String url) {
		this.m_ErrorImageURL = url;
	}

	public void setErrorClass(String cl) {
		this.m_ErrorClass = cl;
	}

	public void setLogLevel(int level) {
		this.m_LogLevel = level;
	}

	public void setHtmlOutput(int output) {
		this.m_HtmlOutput = output;
	}

	public int getHtmlOutput() {
		return this.m_HtmlOutput;
	}

	public void setShowWindowParameters(String params) {
		this.m_ShowWindowParameters = params;
	}

	public String getShowWindowParameters() {
		return this.m_ShowWindowParameters;
	}

	public void setEditWindowParameters(String params) {
		this.m_EditWindowParameters = params;
	}

	/** The list element of the list data, as the .pref names it (e.g. "xf:orders_list"). */
	public void setListElement(String element) {
		this.m_ListElement = element;
	}

	/** The element of one item in the list data, as the .pref names it. */
	public void setListItemElement(String element) {
		this.m_ListItemElement = element;
	}

	public String getTmpDir() {
		return this.m_tmpDir;
	}

	// State read by the controls

	/**
	 * The mask put before the quotes of the javascript strings the controls write. They are
	 * written into attribute values and XPath tests of this stylesheet, where a quote needs no
	 * mask: a mask would end the XPath string literals the labels write around it.
	 */
	public String getJSStringMask() {
		return "";
	}

	public int getCurrentControlCount() {
		return m_ControlCount;
	}

	/** The tab indexes taken so far beyond one per control (the toolbars of the HTML editors). */
	public int getTabIndexOffset() {
		return m_TabIndexOffset;
	}

	/** The respond form shows the controls together with their errors. */
	public boolean isErrorCase() {
		return m_FormType != null && m_FormType.toLowerCase(Locale.ENGLISH).endsWith("respond");
	}

	/** A list form: the form class "list" (the client's list forms), or a form type named List... */
	public boolean isList() {
		if (m_Form != null && CLASS_LIST.equalsIgnoreCase(m_Form.getAttribute(FCATTR_CLASS))) {
			return true;
		}
		return m_FormType != null && m_FormType.toLowerCase(Locale.ENGLISH).startsWith("list");
	}

	/** True while the controls of one list item are written (inside the list box's loop). */
	public boolean isInListItem() {
		return m_ListItemDepth > 0;
	}

	/** True inside a group control, whose labels stand together without paragraphs of their own. */
	public boolean isInsideLabelGroup() {
		return m_LabelGroupDepth > 0;
	}

	public boolean isInsideNobr() {
		return m_InsideNoBreak;
	}

	public void setInsideNoBreak(boolean inside) {
		this.m_InsideNoBreak = inside;
	}

	public boolean isAbsolutePositioning() {
		return "absolute".equalsIgnoreCase(getPositioning());
	}

	/**
	 * True if the table cells take the sizes the client's layout gives them (relative
	 * positioning: percent widths); otherwise the labels add their own widths as column widths.
	 */
	public boolean isAddSizes() {
		return "relative".equalsIgnoreCase(getPositioning());
	}

	public boolean allowsJavaScript() {
		return true;
	}

	public String getFormName() {
		return FORM_NAME;
	}

	public String getFieldId() {
		return m_FieldId;
	}

	public String getItemCountVar() {
		return ITEM_COUNT_VAR;
	}

	public String getProjectNameAsURIComponent() {
		return "encodeURIComponent(" + getJSStringMask() + "'" + m_ProjectName + getJSStringMask() + "')";
	}

	/** A width (in pixels) a control of the current table cell needs. */
	public void addColumnWidth(String width) {
		m_ColumnWidths.add(width);
	}

	public void addUsedXslParameter(String name) {
		m_UsedXslParameters.add(name);
	}

	public String getBuildLog() {
		return m_BuildLog.toString();
	}

	/** Notes a build message of the given level (1 = errors .. 3 = details) if the log level asks for it. */
	public void blog(int level, String text) {
		if (level <= Math.max(m_LogLevel, 1)) {
			m_BuildLog.append(text).append('\n');
		}
	}

	public IFormControl getFormControlByID(String id) {
		return find(m_Form, id);
	}

	private static IFormControl find(IFormControl fc, String id) {
		if (fc == null || id == null)
			return null;
		if (id.equals(fc.getID()) || id.equals(fc.getAttribute(FCATTR_ID)))
			return fc;
		LinkedList children = fc.getChildren();
		if (children == null)
			return null;
		for (Iterator it = children.iterator(); it.hasNext();) {
			IFormControl found = find((IFormControl) it.next(), id);
			if (found != null)
				return found;
		}
		return null;
	}

	public String getDataType(String element) {
		IElementField f = findField(m_ElementFields, element);
		return f == null ? null : f.getDataType();
	}

	public String getPropertyDataType(String property) {
		IElementField f = findField(m_PropertiesFields, property);
		return f == null ? null : f.getDataType();
	}

	private static IElementField findField(LinkedList fields, String name) {
		if (fields == null || name == null)
			return null;
		for (Iterator it = fields.iterator(); it.hasNext();) {
			IElementField f = (IElementField) it.next();
			if (name.equals(f.getName()))
				return f;
			IElementField c = findField(f.getChildren(), name);
			if (c != null)
				return c;
		}
		return null;
	}

	/** The browser query configured for the action, null if there is none. */
	public QueryString getQueryForAction(String action) {
		if (m_BrowserControls == null || action == null)
			return null;
		Object q = m_BrowserControls.get(action);
		return q instanceof QueryString ? (QueryString) q : null;
	}

	/** The key of the text in the project's resource file. */
	public String getResourceKey(String id) {
		String key = m_ResourceXML == null || id == null ? null : m_ResourceXML.getResourceKey(id);
		return key == null ? id : key;
	}

	/** The XPath start of a text in the project's resource file; callers append the quoted key and "]". */
	public String getResourcePath() {
		return "document('" + m_ProjectName + ".xml')//TEXT[@AKEY=";
	}

	public void addGlobalResourceLink(IXMLNode parent, String key) {
		if (isEmpty(key))
			return;
		buildXSLNode(parent, XSL_VALUE_OF, getResourcePath() + "'" + getResourceKey(key) + "']");
	}

	/** The respond form takes the tab order with room for the error marks (tabIndex508). */
	public void addTabIndex(IXMLNode node, int tabIndex, int tabIndex508) {
		int index = isErrorCase() ? tabIndex508 : tabIndex;
		// a negative index takes the element out of the tab order, as the controls ask with -1
		node.addAttribute(HTMLATTR_TABINDEX, String.valueOf(index < 0 ? -1 : index));
	}

	public void addTabIndex(IXMLNode node, int tabIndex, int tabIndex508, String debugId) {
		addTabIndex(node, tabIndex, tabIndex508);
		addDebugId(node, "debugtabindex", debugId);
	}

	/** Adds the control's text of attribute attr (resource key prefix + id) as title attribute of node. */
	public void addTitleAttr(IXMLNode node, IFormControl fc, String attr, String prefix) {
		if (fc == null || isEmpty(fc.getAttribute(attr)))
			return;
		addTitle(buildXSLNode(node, XSL_ATTRIBUTE, HTMLATTR_TITLE), fc, attr, prefix);
	}

	/** Writes the control's text of attribute attr into node. */
	public void addTitle(IXMLNode node, IFormControl fc, String attr, String prefix) {
		if (fc == null || isEmpty(fc.getAttribute(attr)))
			return;
		String key = getResourceKey(prefix + fc.getID());
		IXMLNode choose = buildXSLNode(node, XSL_CHOOSE);
		buildXSLNode(buildXSLNode(choose, XSL_WHEN, getResourcePath() + "'" + key + "']"), XSL_VALUE_OF,
				getResourcePath() + "'" + key + "']");
		buildXSLNode(choose, XSL_OTHERWISE).addChild(IXMLNode.SIMPLETEXT, null, null, fc.getAttribute(attr));
	}

	/** Writes text with the aliases $projectname, $formtype and $xmlformsurl replaced. */
	public void substAliases(IXMLNode node, String text) {
		if (text == null)
			return;
		String s = text.replace("$projectname", m_ProjectName == null ? "" : m_ProjectName)
				.replace("$formtype", m_FormType == null ? "" : m_FormType)
				.replace("$xmlformsurl", m_XMLFormsURL == null ? "" : m_XMLFormsURL);
		node.addChild(IXMLNode.SIMPLETEXT, null, null, s);
	}

	/**
	 * Prepares the node under which the value of the reference is written: values that are
	 * repository references are prefixed with the content access path (the runtime parameter
	 * contentaccess); a collection check, if given, is put in front as a condition.
	 */
	public IXMLNode substAliasesDynamic(IXMLNode node, String ref, boolean contentAccess, String collectionCheck) {
		if (contentAccess) {
			IXMLNode choose = buildXSLNode(node, XSL_CHOOSE);
			buildXSLNode(buildXSLNode(choose, XSL_WHEN, "starts-with(" + ref + ",'/')"), XSL_VALUE_OF, "$contentaccess");
			buildXSLNode(choose, XSL_OTHERWISE);
		}
		if (collectionCheck != null) {
			return buildXSLNode(node, XSL_IF, "not(" + collectionCheck + ")");
		}
		return node;
	}

	/**
	 * Writes the value of a repository property of the data through the template
	 * "printproperty": shown as the display value named by displayAs (else the value), as a mailto
	 * link to the display value named by mailtoLink, focusable with tabIndex unless noFocus, and
	 * all values of a multi-valued property or only the first.
	 */
	public void callPrintPropertyTemplate(IXMLNode parent, String propertyId, String escaping, String displayAs, String mailtoLink,
			int tabIndex, boolean values, boolean noFocus) {
		IXMLNode call = buildXSLNode(parent, XSL_CALL_TEMPLATE, "printproperty");
		buildXSLNode(call, XSL_WITH_PARAM, "property", "xf:resourceproperties/xf:property[@id='" + propertyId + "']");
		buildXSLNode(call, XSL_WITH_PARAM, "escape", "'" + escaping + "'");
		if (!isEmpty(displayAs) && !"value".equalsIgnoreCase(displayAs)) {
			buildXSLNode(call, XSL_WITH_PARAM, "displayas", "'" + displayAs + "'");
		}
		if (!isEmpty(mailtoLink)) {
			buildXSLNode(call, XSL_WITH_PARAM, "mailto", "'" + mailtoLink + "'");
		}
		if (tabIndex >= 0 && !noFocus) {
			int index = isErrorCase() ? 2 * m_ControlCount + 1 : tabIndex;
			buildXSLNode(call, XSL_WITH_PARAM, "tabindex", "'" + index + "'");
		}
		buildXSLNode(call, XSL_WITH_PARAM, "values", values ? "'all'" : "'first'");
	}

	// Build Document

	public IXMLNode buildDocument(IFormControl fc) {
		m_Form = fc;
		m_ControlCount = 0;
		m_TabIndexOffset = 0;
		m_ListItemDepth = 0;
		m_LabelGroupDepth = 0;
		m_HasListBox = findListBox(fc) != null;
		m_SubmitScript.setLength(0);
		IXMLNode root = super.buildDocument();
		IXMLNode output = root.addChild(IXMLNode.ELEMENT, getNameSpaceAlias(), "output");
		output.addAttribute("method", "html");
		output.addAttribute("encoding", "UTF-8");

		for (int i = 0; i < RUNTIME_PARAMETERS.length; i++) {
			buildXSLNode(root, XSL_PARAM, RUNTIME_PARAMETERS[i][0], RUNTIME_PARAMETERS[i][1]);
		}
		buildXSLNode(root, XSL_VARIABLE, "ucletters", "'ABCDEFGHIJKLMNOPQRSTUVWXYZ'");
		buildXSLNode(root, XSL_VARIABLE, "lcletters", "'abcdefghijklmnopqrstuvwxyz'");
		buildXSLNode(root, XSL_VARIABLE, ITEM_COUNT_VAR, "count(" + getItemsPath() + ")");

		IXMLNode main = buildXSLNode(root, XSL_TEMPLATE, "/");
		IXMLNode html = main.addChild(IXMLNode.ELEMENT, null, "html");
		IXMLNode head = html.addChild(IXMLNode.ELEMENT, null, "head");
		String title = !isEmpty(m_ProjectDisplayName) ? m_ProjectDisplayName : m_ProjectName;
		head.addChild(IXMLNode.ELEMENT, null, "title").addChild(IXMLNode.SIMPLETEXT, null, null, title == null ? "" : title);
		IXMLNode script = head.addChild(IXMLNode.ELEMENT, null, "script");
		script.addAttribute("type", "text/javascript");
		IXMLNode body = html.addChild(IXMLNode.ELEMENT, null, "body");
		// a list form shows the list element of the list data, any other form the data's root
		IXMLNode data = buildXSLNode(body, XSL_FOR_EACH, isList() ? "/" + getListElement() : "/*[1]");
		IXMLNode form = data.addChild(IXMLNode.ELEMENT, null, "form");
		form.addAttribute(HTMLATTR_NAME, FORM_NAME);
		if (!isEmpty(m_XSLName)) {
			form.addAttribute(HTMLATTR_ID, m_XSLName);
		}
		form.addAttribute("method", "post");
		addChildren(fc, form);
		if (m_SubmitScript.length() > 0) {
			form.addAttribute("onsubmit", m_SubmitScript.toString());
		}
		// the functions the controls call
		script.addChild(IXMLNode.SIMPLETEXT, null, null, "function open_url(u){window.open(u);}"
				+ " function open_url_with_params(u,p){window.open(u,'_blank',p);}"
				+ " function encodeXmlFormsUri(u){return encodeURI(u);}"
				+ " function xf_focusLabel(l){var f=document.getElementById(l.getAttribute('ffoorr'));if(f!=null)f.focus();}"
				+ " function HrefSubmit(e,r){var f=document." + FORM_NAME + ";var h=document.createElement('input');"
				+ "h.type='hidden';h.name=e;h.value=r;f.appendChild(h);if(f.onsubmit)f.onsubmit();f.submit();}"
				+ " function save(id){var d=document.getElementById(id+'htmlbeditor');var f=document.getElementById(id);"
				+ "if(d!=null &amp;&amp; f!=null)f.value=d.innerHTML;} " + HTMLEditorXSL.getGlobalHTMLEditorResetJS());

		// the templates the controls call
		IXMLNode out = buildXSLNode(root, XSL_TEMPLATE);
		out.removeAttribute("match");
		out.addAttribute("name", "outputvalue");
		buildXSLNode(out, XSL_PARAM, "value");
		buildXSLNode(out, XSL_VALUE_OF, "$value", "yes");
		addPrintPropertyTemplate(root);
		// the further parameters the browser queries of the controls read
		for (int i = 0; i < RUNTIME_PARAMETERS.length; i++) {
			m_UsedXslParameters.remove(RUNTIME_PARAMETERS[i][0]);
		}
		for (Iterator it = m_UsedXslParameters.iterator(); it.hasNext();) {
			buildXSLNode(root, XSL_PARAM, (String) it.next(), null, true);
		}
		return root;
	}

	private void addPrintPropertyTemplate(IXMLNode root) {
		IXMLNode print = buildXSLNode(root, XSL_TEMPLATE);
		print.removeAttribute("match");
		print.addAttribute("name", "printproperty");
		buildXSLNode(print, XSL_PARAM, "property");
		buildXSLNode(print, XSL_PARAM, "escape");
		buildXSLNode(print, XSL_PARAM, "displayas");
		buildXSLNode(print, XSL_PARAM, "mailto");
		buildXSLNode(print, XSL_PARAM, "tabindex");
		buildXSLNode(print, XSL_PARAM, "values", "'all'");
		IXMLNode each = buildXSLNode(print, XSL_FOR_EACH, "$property/xf:values/xf:valuedef[$values='all' or position()=1]");
		buildXSLNode(each, XSL_IF, "position() != 1").addChild(IXMLNode.SIMPLETEXT, null, null, ", ");
		IXMLNode choose = buildXSLNode(each, XSL_CHOOSE);
		IXMLNode mail = buildXSLNode(choose, XSL_WHEN, "$mailto!='' and xf:displayValue[@param=$mailto]!=''").addChild(IXMLNode.ELEMENT, null, "a");
		IXMLNode href = buildXSLNode(mail, XSL_ATTRIBUTE, HTMLATTR_HREF);
		href.addChild(IXMLNode.SIMPLETEXT, null, null, "mailto:");
		buildXSLNode(href, XSL_VALUE_OF, "xf:displayValue[@param=$mailto]");
		buildXSLNode(buildXSLNode(buildXSLNode(mail, XSL_IF, "$tabindex!=''"), XSL_ATTRIBUTE, HTMLATTR_TABINDEX), XSL_VALUE_OF, "$tabindex");
		callPrintPropertyValue(mail);
		IXMLNode span = buildXSLNode(choose, XSL_WHEN, "$tabindex!=''").addChild(IXMLNode.ELEMENT, null, "span");
		buildXSLNode(buildXSLNode(span, XSL_ATTRIBUTE, HTMLATTR_TABINDEX), XSL_VALUE_OF, "$tabindex");
		callPrintPropertyValue(span);
		callPrintPropertyValue(buildXSLNode(choose, XSL_OTHERWISE));

		// one value: its display value named by displayas, else the value itself
		IXMLNode value = buildXSLNode(root, XSL_TEMPLATE);
		value.removeAttribute("match");
		value.addAttribute("name", "printpropertyvalue");
		buildXSLNode(value, XSL_PARAM, "escape");
		buildXSLNode(value, XSL_PARAM, "displayas");
		choose = buildXSLNode(value, XSL_CHOOSE);
		IXMLNode when = buildXSLNode(choose, XSL_WHEN, "$displayas!='' and $escape='yes'");
		buildXSLNode(when, XSL_VALUE_OF, "xf:displayValue[@param=$displayas]", "yes");
		when = buildXSLNode(choose, XSL_WHEN, "$displayas!=''");
		buildXSLNode(when, XSL_VALUE_OF, "xf:displayValue[@param=$displayas]");
		when = buildXSLNode(choose, XSL_WHEN, "$escape='yes'");
		buildXSLNode(when, XSL_VALUE_OF, "xf:value", "yes");
		buildXSLNode(buildXSLNode(choose, XSL_OTHERWISE), XSL_VALUE_OF, "xf:value");
	}

	private void callPrintPropertyValue(IXMLNode parent) {
		IXMLNode call = buildXSLNode(parent, XSL_CALL_TEMPLATE, "printpropertyvalue");
		buildXSLNode(call, XSL_WITH_PARAM, "escape", "$escape");
		buildXSLNode(call, XSL_WITH_PARAM, "displayas", "$displayas");
	}

	// Layout

	private String getPositioning() {
		return m_Form == null ? null : m_Form.getAttribute(FCATTR_POSITIONING);
	}

	private String getListElement() {
		return !isEmpty(m_ListElement) ? m_ListElement : "xf:" + getRootName() + "_list";
	}

	private String getListItemElement() {
		return !isEmpty(m_ListItemElement) ? m_ListItemElement : getRootName();
	}

	private String getRootName() {
		return !isEmpty(m_SchemaRootName) ? m_SchemaRootName : m_ProjectName;
	}

	/** The items the list form shows, as an absolute path; for other forms the data's elements. */
	private String getItemsPath() {
		return isList() ? "/" + getListElement() + "/" + getListItemElement() : "/*[1]/*";
	}

	/** The list box (the client's groupbox of class "list" inside the form), null if there is none. */
	private IFormControl findListBox(IFormControl fc) {
		LinkedList children = fc.getChildren();
		if (children == null)
			return null;
		for (Iterator it = children.iterator(); it.hasNext();) {
			IFormControl child = (IFormControl) it.next();
			if (child.getType() == IFormControl.TYPE_GROUPBOX && CLASS_LIST.equalsIgnoreCase(child.getAttribute(FCATTR_CLASS))
					&& child.getParent() != null && child.getParent().getParent() != null) {
				return child;
			}
			IFormControl found = findListBox(child);
			if (found != null)
				return found;
		}
		return null;
	}

	private void addChildren(IFormControl parent, IXMLNode node) {
		LinkedList children = parent.getChildren();
		if (children == null)
			return;
		for (Iterator it = children.iterator(); it.hasNext();) {
			IFormControl child = (IFormControl) it.next();
			if (child.getType() == IFormControl.TYPE_GROUPBOX) {
				addGroupBox(child, node);
			} else if (child.getType() == IFormControl.TYPE_FORM) {
				// the client writes a group as a form holding the group's groupbox
				addChildren(child, node);
			} else {
				addControl(child, node);
			}
		}
	}

	/**
	 * The groupboxes of the client's layout: "row" and "col" become table rows and cells, the
	 * groupbox of a form or a group becomes a table (a group's in a fieldset with its caption as
	 * legend), the list box repeats its rows for each item of a list form.
	 */
	private void addGroupBox(IFormControl box, IXMLNode parent) {
		String cl = box.getAttribute(FCATTR_CLASS);
		IFormControl holder = box.getParent();
		boolean formBox = holder == m_Form;
		if (CLASS_ROW.equalsIgnoreCase(cl)) {
			IXMLNode row = parent.addChild(IXMLNode.ELEMENT, null, "tr");
			if (!isEmpty(box.getAttribute(FCATTR_STYLE)))
				row.addAttribute(HTMLATTR_CLASS, box.getAttribute(FCATTR_STYLE));
			addChildren(box, row);
		} else if (CLASS_COL.equalsIgnoreCase(cl)) {
			addCell(box, parent);
		} else if (CLASS_LIST.equalsIgnoreCase(cl) && isList() && (!formBox || !m_HasListBox)) {
			addListItems(box, parent);
		} else if (CLASS_GROUP.equalsIgnoreCase(cl)) {
			IXMLNode set = parent.addChild(IXMLNode.ELEMENT, null, "fieldset");
			String caption = holder != null ? holder.getAttribute(FCATTR_CAPTION) : null;
			if (!isEmpty(caption))
				set.addChild(IXMLNode.ELEMENT, null, "legend").addChild(IXMLNode.SIMPLETEXT, null, null, caption);
			addChildren(box, addTable(box, set, false));
		} else if (CLASS_GROUPCONTROL.equalsIgnoreCase(cl)) {
			m_LabelGroupDepth++;
			addChildren(box, addTable(box, parent, false));
			m_LabelGroupDepth--;
		} else {
			addChildren(box, addTable(box, parent, formBox));
		}
	}

	private IXMLNode addTable(IFormControl box, IXMLNode parent, boolean formBox) {
		IXMLNode table = parent.addChild(IXMLNode.ELEMENT, null, "table");
		table.addAttribute(HTMLATTR_CELLSPACING, "0");
		table.addAttribute(HTMLATTR_CELLPADDING, "0");
		table.addAttribute(HTMLATTR_BORDER, "0");
		if (formBox) {
			// with absolute positioning the cells carry the client's pixel widths
			if (isAddSizes())
				table.addAttribute(HTMLATTR_WIDTH, "100%");
			if ("rtl".equalsIgnoreCase(box.getAttribute(FCATTR_FORM_ORIENTATION)))
				table.addAttribute(HTMLATTR_DIRECTION, "rtl");
			if (!isEmpty(box.getAttribute(FCATTR_STYLE)))
				table.addAttribute(HTMLATTR_CLASS, box.getAttribute(FCATTR_STYLE));
		} else if (!isAddSizes() || parent.getTagname() == null || !"td".equals(parent.getTagname())) {
			if (!isEmpty(box.getAttribute(FCATTR_PIXWIDTH)) && !box.getAttribute(FCATTR_PIXWIDTH).endsWith("%"))
				table.addAttribute(HTMLATTR_WIDTH, box.getAttribute(FCATTR_PIXWIDTH));
		} else {
			table.addAttribute(HTMLATTR_WIDTH, "100%");
		}
		return table;
	}

	/**
	 * A cell of the layout with the span the client computed. Absolute positioning gives it the
	 * client's pixel size, relative positioning its percent width; otherwise it is as wide as the
	 * widest label in it asks (the column widths).
	 */
	private void addCell(IFormControl col, IXMLNode row) {
		IXMLNode cell = row.addChild(IXMLNode.ELEMENT, null, "td");
		cell.addAttribute(HTMLATTR_VALIGN, "top");
		String span = col.getAttribute(FCATTR_COLSPAN);
		if (!isEmpty(span) && !"1".equals(span))
			cell.addAttribute(HTMLATTR_COLSPAN, span);
		span = col.getAttribute(FCATTR_ROWSPAN);
		if (!isEmpty(span) && !"1".equals(span))
			cell.addAttribute(HTMLATTR_ROWSPAN, span);
		boolean sized = false;
		if (isAbsolutePositioning() && !isEmpty(col.getAttribute(FCATTR_PIXWIDTH))) {
			cell.addAttribute(HTMLATTR_WIDTH, col.getAttribute(FCATTR_PIXWIDTH));
			if (!isEmpty(col.getAttribute(FCATTR_PIXHEIGHT)))
				cell.addAttribute(HTMLATTR_HEIGHT, col.getAttribute(FCATTR_PIXHEIGHT));
			sized = true;
		} else if (isAddSizes() && !isEmpty(col.getAttribute(FCATTR_WIDTH))) {
			cell.addAttribute(HTMLATTR_WIDTH, col.getAttribute(FCATTR_WIDTH));
			sized = true;
		}
		if (!isEmpty(col.getAttribute(FCATTR_STYLE)))
			cell.addAttribute(HTMLATTR_CLASS, col.getAttribute(FCATTR_STYLE));
		m_ColumnWidths.clear();
		addChildren(col, cell);
		if (!sized && !m_ColumnWidths.isEmpty()) {
			int width = 0;
			for (Iterator it = m_ColumnWidths.iterator(); it.hasNext();) {
				try {
					width = Math.max(width, Integer.parseInt(((String) it.next()).trim()));
				} catch (NumberFormatException e) {
					blog(3, "column width is no number in cell " + col.getID());
				}
			}
			if (width > 0)
				cell.addAttribute(HTMLATTR_WIDTH, String.valueOf(width));
		}
		m_ColumnWidths.clear();
		if (cell.getChildren() == null || cell.getChildren().isEmpty())
			cell.addChild(IXMLNode.SIMPLETEXT, null, null, NBSP);
	}

	/**
	 * The rows of the list box once for each item of the list data in the current packet
	 * ($packetNo, $packetSize), in a table of their own.
	 */
	private void addListItems(IFormControl box, IXMLNode parent) {
		IXMLNode table = addTable(box, parent, false);
		String items = getListItemElement() + "[position() > number($packetNo)*number($packetSize)"
				+ " and position() <= (number($packetNo)+1)*number($packetSize)]";
		IXMLNode item = buildXSLNode(table, XSL_FOR_EACH, items);
		m_ListItemDepth++;
		addChildren(box, item);
		m_ListItemDepth--;
	}

	// Controls

	private void addControl(IFormControl fc, IXMLNode parent) {
		m_ControlCount++;
		String element = element(fc.getAttribute(FCATTR_REF));
		String property = property(fc.getAttribute(FCATTR_PROPREF));
		String value = !isEmpty(element) ? element
				: (!isEmpty(property) ? "xf:resourceproperties/xf:property[@id='" + property + "']/xf:values/xf:valuedef/xf:value" : null);
		m_FieldId = !isEmpty(element) ? element : (!isEmpty(property) ? WCM_PROPERTY_NS + property : fc.getAttribute(FCATTR_NAME));
		if (isEmpty(m_FieldId))
			m_FieldId = fc.getID();
		int tabIndex = m_TabIndexOffset + m_ControlCount;
		int tabIndex508 = 2 * m_ControlCount + 1;
		String cl = fc.getAttribute(FCATTR_CLASS);
		switch (fc.getType()) {
		case IFormControl.TYPE_TEXTBOX: {
			if (CLASS_HTMLEDITOR.equalsIgnoreCase(cl)) {
				addHTMLEditor(fc, parent, element, property, value, tabIndex);
				break;
			}
			IXMLNode input;
			if (CLASS_TEXTAREA.equalsIgnoreCase(cl) || (!isEmpty(fc.getAttribute(FCATTR_ROWS)) && !"1".equals(fc.getAttribute(FCATTR_ROWS)))) {
				input = parent.addChild(IXMLNode.ELEMENT, null, "textarea");
				if (!isEmpty(fc.getAttribute(FCATTR_ROWS)))
					input.addAttribute(HTMLATTR_ROWS, fc.getAttribute(FCATTR_ROWS));
				if (!isEmpty(fc.getAttribute(FCATTR_COLS)))
					input.addAttribute(HTMLATTR_COLS, fc.getAttribute(FCATTR_COLS));
				addFieldAttributes(fc, input);
				if (value != null)
					buildXSLNode(input, XSL_VALUE_OF, value);
			} else {
				input = parent.addChild(IXMLNode.ELEMENT, null, "input");
				input.addAttribute(HTMLATTR_TYPE, "text");
				if (!isEmpty(fc.getAttribute(FCATTR_SIZE)))
					input.addAttribute(HTMLATTR_SIZE, fc.getAttribute(FCATTR_SIZE));
				if (!isEmpty(fc.getAttribute(FCATTR_MAXLENGTH)))
					input.addAttribute(HTMLATTR_MAXLENGTH, fc.getAttribute(FCATTR_MAXLENGTH));
				addFieldAttributes(fc, input);
				if (value != null)
					buildXSLNode(buildXSLNode(input, XSL_ATTRIBUTE, HTMLATTR_VALUE), XSL_VALUE_OF, value);
			}
			addTabIndex(input, tabIndex, tabIndex508);
			addTitleAttr(input, fc, FCATTR_TITLE, "T_");
			addErrorMark(fc, input, parent, element, property);
			break;
		}
		case IFormControl.TYPE_EXC_SELECT:
		case IFormControl.TYPE_MUL_SELECT: {
			LinkedList items = fc.getItemList();
			if (fc.getType() == IFormControl.TYPE_EXC_SELECT && CLASS_RADIO.equalsIgnoreCase(cl)) {
				IXMLNode span = parent.addChild(IXMLNode.ELEMENT, null, "span");
				span.addAttribute(HTMLATTR_ID, "field_" + fc.getID());
				for (Iterator it = items == null ? null : items.iterator(); it != null && it.hasNext();) {
					IValueItem item = (IValueItem) it.next();
					IXMLNode label = span.addChild(IXMLNode.ELEMENT, null, "label");
					IXMLNode radio = label.addChild(IXMLNode.ELEMENT, null, "input");
					radio.addAttribute(HTMLATTR_TYPE, "radio");
					radio.addAttribute(HTMLATTR_NAME, m_FieldId);
					radio.addAttribute(HTMLATTR_VALUE, item.getValue());
					addTabIndex(radio, tabIndex, tabIndex508);
					if (value != null)
						buildXSLNode(buildXSLNode(radio, XSL_IF, value + "='" + item.getValue().replace("'", "") + "'"), XSL_ATTRIBUTE, "checked", "checked");
					label.addChild(IXMLNode.SIMPLETEXT, null, null, isEmpty(item.getDisplayName()) ? item.getValue() : item.getDisplayName());
					span.addChild(IXMLNode.ELEMENT, null, "br");
				}
				addErrorMark(fc, null, span, element, property);
				break;
			}
			IXMLNode select = parent.addChild(IXMLNode.ELEMENT, null, "select");
			addFieldAttributes(fc, select);
			if (fc.getType() == IFormControl.TYPE_MUL_SELECT)
				select.addAttribute("multiple", "multiple");
			if (!isEmpty(fc.getAttribute(FCATTR_SIZE)))
				select.addAttribute(HTMLATTR_SIZE, fc.getAttribute(FCATTR_SIZE));
			addTabIndex(select, tabIndex, tabIndex508);
			addTitleAttr(select, fc, FCATTR_TITLE, "T_");
			for (Iterator it = items == null ? null : items.iterator(); it != null && it.hasNext();) {
				IValueItem item = (IValueItem) it.next();
				IXMLNode option = select.addChild(IXMLNode.ELEMENT, null, "option");
				option.addAttribute(HTMLATTR_VALUE, item.getValue());
				if (value != null)
					buildXSLNode(buildXSLNode(option, XSL_IF, value + "='" + item.getValue().replace("'", "") + "'"), XSL_ATTRIBUTE, "selected", "selected");
				option.addChild(IXMLNode.SIMPLETEXT, null, null, isEmpty(item.getDisplayName()) ? item.getValue() : item.getDisplayName());
			}
			addErrorMark(fc, select, parent, element, property);
			break;
		}
		case IFormControl.TYPE_CHECKBOX: {
			IXMLNode box = parent.addChild(IXMLNode.ELEMENT, null, "input");
			box.addAttribute(HTMLATTR_TYPE, "checkbox");
			addFieldAttributes(fc, box);
			String checked = isEmpty(fc.getAttribute(FCATTR_VALUE)) ? "true" : fc.getAttribute(FCATTR_VALUE);
			box.addAttribute(HTMLATTR_VALUE, checked);
			if (value != null)
				buildXSLNode(buildXSLNode(box, XSL_IF, value + "='" + checked.replace("'", "") + "'"), XSL_ATTRIBUTE, "checked", "checked");
			addTabIndex(box, tabIndex, tabIndex508);
			addTitleAttr(box, fc, FCATTR_TITLE, "T_");
			if (!isEmpty(fc.getAttribute(FCATTR_CAPTION)))
				parent.addChild(IXMLNode.SIMPLETEXT, null, null, fc.getAttribute(FCATTR_CAPTION));
			addErrorMark(fc, box, parent, element, property);
			break;
		}
		case IFormControl.TYPE_IMAGE:
			// the client's lines are images of class "line" or "hline", which the ControlFactory draws
			if (!CLASS_LINE.equalsIgnoreCase(cl) && !CLASS_HLINE.equalsIgnoreCase(cl)) {
				addImage(fc, parent, tabIndex, tabIndex508);
				break;
			}
			// falls through
		default: {
			// the client keeps a button's event (save, cancel, next, ...) in its action, the link control reads href
			if (fc.getType() == IFormControl.TYPE_BUTTON && isEmpty(fc.getAttribute(FCATTR_LINK)) && !isEmpty(fc.getAttribute(FCATTR_ACTION)))
				fc.setAttribute(FCATTR_LINK, fc.getAttribute(FCATTR_ACTION));
			IControl control = ControlFactory.getInstance().getControl(fc);
			if (control != null)
				control.insertDom(this, parent);
			else
				blog(2, "no XSL for control " + fc.getID() + " of type " + fc.Type2String());
		}
		}
	}

	/**
	 * An image: its url (aliases replaced) as source, its title as alt text and title; with an href
	 * inside a link to it, titled with the link description.
	 */
	private void addImage(IFormControl fc, IXMLNode parent, int tabIndex, int tabIndex508) {
		String href = fc.getAttribute(FCATTR_LINK);
		if (!isEmpty(href)) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "a");
			substAliases(buildXSLNode(parent, XSL_ATTRIBUTE, HTMLATTR_HREF), href);
			addTitleAttr(parent, fc, FCATTR_LINKDESC, "LD_");
			addTabIndex(parent, tabIndex, tabIndex508);
		}
		IXMLNode img = parent.addChild(IXMLNode.ELEMENT, null, "img");
		substAliases(buildXSLNode(img, XSL_ATTRIBUTE, HTMLATTR_SRC), fc.getAttribute(FCATTR_URL));
		addTitle(buildXSLNode(img, XSL_ATTRIBUTE, HTMLATTR_ALT), fc, FCATTR_TITLE, "T_");
		addTitleAttr(img, fc, FCATTR_TITLE, "T_");
	}

	/**
	 * The name the runtime posts the field under, its id "field_&lt;control id&gt;" (as the labels
	 * point to it) and style; with absolute positioning a field that is not a check box gets the
	 * pixel size the client shows (the height only a text area).
	 */
	private void addFieldAttributes(IFormControl fc, IXMLNode field) {
		field.addAttribute(HTMLATTR_NAME, m_FieldId);
		field.addAttribute(HTMLATTR_ID, "field_" + fc.getID());
		if (!isEmpty(fc.getAttribute(FCATTR_STYLE)))
			field.addAttribute(HTMLATTR_CLASS, fc.getAttribute(FCATTR_STYLE));
		String width = fc.getAttribute(FCATTR_WIDTH);
		String height = fc.getAttribute(FCATTR_HEIGHT);
		if (isAbsolutePositioning() && fc.getType() != IFormControl.TYPE_CHECKBOX && width != null && width.matches("[0-9]+")) {
			String size = "width:" + width + "px";
			if ("textarea".equals(field.getTagname()) && height != null && height.matches("[0-9]+"))
				size += ";height:" + height + "px";
			field.addAttribute(HTMLATTR_STYLE, size);
		}
	}

	/**
	 * In the respond form: if the runtime reports an error for the field (xf:ValidationError with
	 * the field's element or "wcmprop." + property as tagname), the field gets the error class
	 * (the control's errorstyle, else the project's) and after it the project's error image (else
	 * a bold "!"), titled with the control's error text.
	 */
	private void addErrorMark(IFormControl fc, IXMLNode field, IXMLNode parent, String element, String property) {
		if (!isErrorCase() || (isEmpty(element) && isEmpty(property)))
			return;
		String test = "./xf:ValidationError/@tagname='" + (!isEmpty(element) ? element : WCM_PROPERTY_NS + property) + "'";
		String errorClass = !isEmpty(fc.getAttribute(FCATTR_ERRORSTYLE)) ? fc.getAttribute(FCATTR_ERRORSTYLE) : m_ErrorClass;
		if (field != null && !isEmpty(errorClass)) {
			buildXSLNode(buildXSLNode(field, XSL_IF, test), XSL_ATTRIBUTE, HTMLATTR_CLASS).addChild(IXMLNode.SIMPLETEXT, null, null, errorClass);
		}
		IXMLNode mark = buildXSLNode(parent, XSL_IF, test);
		String errorText = fc.getAttribute("errortext");
		if (!isEmpty(m_ErrorImageURL)) {
			IXMLNode img = mark.addChild(IXMLNode.ELEMENT, null, "img");
			img.addAttribute(HTMLATTR_SRC, m_ErrorImageURL);
			img.addAttribute(HTMLATTR_ALT, isEmpty(errorText) ? "!" : errorText);
		} else {
			IXMLNode b = mark.addChild(IXMLNode.ELEMENT, null, "span");
			if (!isEmpty(m_ErrorClass))
				b.addAttribute(HTMLATTR_CLASS, m_ErrorClass);
			if (!isEmpty(errorText))
				b.addAttribute(HTMLATTR_TITLE, errorText);
			b.addChild(IXMLNode.ELEMENT, null, "b").addChild(IXMLNode.SIMPLETEXT, null, null, "!");
		}
	}

	/**
	 * The HTML editor of the HTMLEditor*XSL classes where the runtime offers one ($htmleditor):
	 * HTMLEditor2XSL in accessibility mode (it has the skip link), HTMLEditor3XSL otherwise;
	 * without an editor a text area with the field's id, which the labels point to then.
	 */
	private void addHTMLEditor(IFormControl fc, IXMLNode parent, String element, String property, String value, int tabIndex) {
		IXMLNode choose = buildXSLNode(parent, XSL_CHOOSE);
		IXMLNode editors = buildXSLNode(buildXSLNode(choose, XSL_WHEN, "$htmleditor='true'"), XSL_CHOOSE);
		IHTMLEditor[] editor = {new HTMLEditor2XSL(), new HTMLEditor3XSL()};
		IXMLNode[] branch = {buildXSLNode(editors, XSL_WHEN, "$accessibilitymode='true'"), buildXSLNode(editors, XSL_OTHERWISE)};
		String height = fc.getAttribute(FCATTR_HEIGHT);
		for (int i = 0; i < editor.length; i++) {
			if (!isEmpty(height))
				editor[i].setHeight(height.endsWith("%") ? height : height + "px");
			if (!isEmpty(fc.getAttribute(FCATTR_DEFAULT)))
				editor[i].setDefaultText("'" + fc.getAttribute(FCATTR_DEFAULT).replace("'", "") + "'");
			editor[i].addHTMLEditor(this, branch[i], fc, m_ProjectName, element, property, true, tabIndex);
		}
		String save = editor[1].getHTMLEditorInitJS();
		m_SubmitScript.append(save.substring(save.indexOf(':') + 1));

		IXMLNode area = buildXSLNode(choose, XSL_OTHERWISE).addChild(IXMLNode.ELEMENT, null, "textarea");
		addFieldAttributes(fc, area);
		area.addAttribute(HTMLATTR_ROWS, "10");
		area.addAttribute(HTMLATTR_COLS, "60");
		addTabIndex(area, tabIndex, 2 * m_ControlCount + 1);
		addTitleAttr(area, fc, FCATTR_TITLE, "T_");
		if (value != null)
			buildXSLNode(area, XSL_VALUE_OF, value);
		addErrorMark(fc, null, parent, element, property);
		m_TabIndexOffset += HTMLEDITOR_TABINDEX_INCREMENT;
	}

	/** The data element a schemaRef names, relative to the document element ("DataSchema/root/a/b" gives "a/b"). */
	private static String element(String ref) {
		return strip(ref, "DataSchema");
	}

	/** The property a propertyRef names ("Properties/ns:name" gives "ns:name"). */
	private static String property(String ref) {
		String p = strip(ref, "Properties");
		return p == null ? null : p.trim();
	}

	private static String strip(String ref, String token) {
		if (isEmpty(ref) || isEmpty(ref.trim()))
			return null;
		ref = ref.trim();
		if (ref.startsWith("/" + token + "/"))
			ref = ref.substring(token.length() + 2);
		else if (ref.startsWith(token + "/"))
			ref = ref.substring(token.length() + 1);
		while (ref.startsWith("/"))
			ref = ref.substring(1);
		return ref.indexOf('/') > 0 ? ref.substring(ref.indexOf('/') + 1) : ref;
	}
}
