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
 * Writes the HTML form XSL of one form type from the form's control tree. The stylesheet has one
 * template for the root of the data XML: it writes an HTML page with a form, one table row per
 * control of the form, with the control's value read from the data element its schemaRef names
 * (relative to the document element of the data). Outputs, buttons and lines come from the
 * ControlFactory; texts come from the project's resource file "&lt;project&gt;.xml".
 */
public class CreateXSLDocument extends XSLDocument
{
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
        {"htmleditor", null}, {"uselighteditor", null}, {"packetNo", "0"}, {"packetSize", "10"}};
    private static final String ITEM_COUNT_VAR = "itemcount";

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

    private final StringBuffer m_BuildLog = new StringBuffer();
    private final Set m_UsedXslParameters = new LinkedHashSet();
    private final List m_ColumnWidths = new ArrayList();
    private IFormControl m_Form;
    private int m_ControlCount = 0;
    private boolean m_InsideNoBreak = false;
    private String m_FieldId;

    public CreateXSLDocument(String projectName, String tmpDir)
    {
        super();
        m_ProjectName = projectName;
        m_tmpDir = tmpDir;
    }

    public static void addDebugId(IXMLNode node, String attributeName, String attributeValue)
    {
        if (debug && node != null) node.addAttribute(attributeName, attributeValue);
    }

    // generator inputs

    public void setProjectName(String name) { m_ProjectName = name; }
    public String getProjectName() { return m_ProjectName; }
    public void setProjectDisplayName(String name) { m_ProjectDisplayName = name; }
    public void setSchemaRootName(String name) { m_SchemaRootName = name; }
    public void setXMLFormsURL(String url) { m_XMLFormsURL = url; }
    public void setFormType(String type) { m_FormType = type; }
    public String getFormType() { return m_FormType; }
    public void setElementFields(LinkedList fields) { m_ElementFields = fields; }
    public void setPropertiesFields(LinkedList fields) { m_PropertiesFields = fields; }
    public void setBrowserControls(HashMap controls) { m_BrowserControls = controls; }
    public void setXSLName(String name) { m_XSLName = name; }
    public void setResourceXML(ResourceXMLDocument doc) { m_ResourceXML = doc; }
    public void setProjectImagePath(String path) { m_ProjectImagePath = path; }
    public String getProjectImagePath() { return m_ProjectImagePath; }
    public void setGlobalImagePath(String path) { m_GlobalImagePath = path; }
    public String getGlobalImagePath() { return m_GlobalImagePath; }
    public void setErrorImageURL(String url) { m_ErrorImageURL = url; }
    public void setErrorClass(String cl) { m_ErrorClass = cl; }
    public void setLogLevel(int level) { m_LogLevel = level; }
    public void setHtmlOutput(int output) { m_HtmlOutput = output; }
    public int getHtmlOutput() { return m_HtmlOutput; }
    public void setShowWindowParameters(String params) { m_ShowWindowParameters = params; }
    public String getShowWindowParameters() { return m_ShowWindowParameters; }
    public void setEditWindowParameters(String params) { m_EditWindowParameters = params; }
    public String getTmpDir() { return m_tmpDir; }

    // state read by the controls

    /** Quotes inside the generated javascript: links are written as they are. */
    public String getJSStringMask() { return ""; }
    public int getCurrentControlCount() { return m_ControlCount; }
    public int getTabIndexOffset() { return 0; }
    /** The respond form shows the controls together with their errors. */
    public boolean isErrorCase() { return m_FormType != null && m_FormType.toLowerCase(Locale.ENGLISH).endsWith("respond"); }
    public boolean isList() { return m_FormType != null && m_FormType.toLowerCase(Locale.ENGLISH).startsWith("list"); }
    public boolean isInListItem() { return false; }
    public boolean isInsideLabelGroup() { return false; }
    public boolean isInsideNobr() { return m_InsideNoBreak; }
    public void setInsideNoBreak(boolean inside) { m_InsideNoBreak = inside; }
    public boolean isAbsolutePositioning() { return m_Form != null && "absolute".equalsIgnoreCase(m_Form.getAttribute(FCATTR_POSITIONING)); }
    public boolean isAddSizes() { return false; }
    public boolean allowsJavaScript() { return true; }
    public String getFormName() { return FORM_NAME; }
    public String getFieldId() { return m_FieldId; }
    public String getItemCountVar() { return ITEM_COUNT_VAR; }
    public String getProjectNameAsURIComponent() { return "encodeURIComponent('" + m_ProjectName + "')"; }
    public void addColumnWidth(String width) { m_ColumnWidths.add(width); }
    public void addUsedXslParameter(String name) { m_UsedXslParameters.add(name); }
    public String getBuildLog() { return m_BuildLog.toString(); }

    /** Notes a build message of the given level (1 = errors .. 3 = details) if the log level asks for it. */
    public void blog(int level, String text)
    {
        if (level <= Math.max(m_LogLevel, 1)) m_BuildLog.append(text).append('\n');
    }

    public IFormControl getFormControlByID(String id)
    {
        return find(m_Form, id);
    }

    private static IFormControl find(IFormControl fc, String id)
    {
        if (fc == null || id == null) return null;
        if (id.equals(fc.getID()) || id.equals(fc.getAttribute(FCATTR_ID))) return fc;
        LinkedList children = fc.getChildren();
        if (children == null) return null;
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            IFormControl found = find((IFormControl) it.next(), id);
            if (found != null) return found;
        }
        return null;
    }

    public String getDataType(String element)
    {
        IElementField f = findField(m_ElementFields, element);
        return f == null ? null : f.getDataType();
    }

    public String getPropertyDataType(String property)
    {
        IElementField f = findField(m_PropertiesFields, property);
        return f == null ? null : f.getDataType();
    }

    private static IElementField findField(LinkedList fields, String name)
    {
        if (fields == null || name == null) return null;
        for (Iterator it = fields.iterator(); it.hasNext();)
        {
            IElementField f = (IElementField) it.next();
            if (name.equals(f.getName())) return f;
            IElementField c = findField(f.getChildren(), name);
            if (c != null) return c;
        }
        return null;
    }

    /** The browser query configured for the action, null if there is none. */
    public QueryString getQueryForAction(String action)
    {
        if (m_BrowserControls == null || action == null) return null;
        Object q = m_BrowserControls.get(action);
        return q instanceof QueryString ? (QueryString) q : null;
    }

    /** The key of the text in the project's resource file. */
    public String getResourceKey(String id)
    {
        String key = m_ResourceXML == null ? null : m_ResourceXML.getResourceKey(id);
        return key == null ? id : key;
    }

    /** The XPath start of a text in the project's resource file; callers append the quoted key and "]". */
    public String getResourcePath()
    {
        return "document('" + m_ProjectName + ".xml')//TEXT[@AKEY=";
    }

    public void addGlobalResourceLink(IXMLNode parent, String key)
    {
        buildXSLNode(parent, XSL_VALUE_OF, getResourcePath() + "'" + getResourceKey(key) + "']");
    }

    public void addTabIndex(IXMLNode node, int tabIndex, int tabIndex508)
    {
        node.addAttribute(HTMLATTR_TABINDEX, String.valueOf(isErrorCase() ? tabIndex508 : tabIndex));
    }

    public void addTabIndex(IXMLNode node, int tabIndex, int tabIndex508, String debugId)
    {
        addTabIndex(node, tabIndex, tabIndex508);
        addDebugId(node, "debugtabindex", debugId);
    }

    /** Adds the control's text of attribute attr (resource key prefix + id) as title attribute of node. */
    public void addTitleAttr(IXMLNode node, IFormControl fc, String attr, String prefix)
    {
        if (fc == null || isEmpty(fc.getAttribute(attr))) return;
        addTitle(buildXSLNode(node, XSL_ATTRIBUTE, HTMLATTR_TITLE), fc, attr, prefix);
    }

    /** Writes the control's text of attribute attr into node. */
    public void addTitle(IXMLNode node, IFormControl fc, String attr, String prefix)
    {
        if (fc == null || isEmpty(fc.getAttribute(attr))) return;
        String key = getResourceKey(prefix + fc.getID());
        IXMLNode choose = buildXSLNode(node, XSL_CHOOSE);
        buildXSLNode(buildXSLNode(choose, XSL_WHEN, getResourcePath() + "'" + key + "']"), XSL_VALUE_OF,
                getResourcePath() + "'" + key + "']");
        buildXSLNode(choose, XSL_OTHERWISE).addChild(3, null, null, escape(fc.getAttribute(attr)));
    }

    /** Writes text with the aliases $projectname, $formtype and $xmlformsurl replaced. */
    public void substAliases(IXMLNode node, String text)
    {
        if (text == null) return;
        String s = text.replace("$projectname", m_ProjectName == null ? "" : m_ProjectName)
                .replace("$formtype", m_FormType == null ? "" : m_FormType)
                .replace("$xmlformsurl", m_XMLFormsURL == null ? "" : m_XMLFormsURL);
        node.addChild(3, null, null, escape(s));
    }

    /**
     * Prepares the node under which the value of the reference is written: values that are
     * repository references are prefixed with the content access path (the runtime parameter
     * contentaccess); a collection check, if
     * given, is put in front as a condition.
     */
    public IXMLNode substAliasesDynamic(IXMLNode node, String ref, boolean contentAccess, String collectionCheck)
    {
        if (contentAccess)
        {
            IXMLNode choose = buildXSLNode(node, XSL_CHOOSE);
            buildXSLNode(buildXSLNode(choose, XSL_WHEN, "starts-with(" + ref + ",'/')"), XSL_VALUE_OF, "$contentaccess");
            buildXSLNode(choose, XSL_OTHERWISE);
        }
        if (collectionCheck != null)
        {
            IXMLNode iff = buildXSLNode(node, XSL_IF, "not(" + collectionCheck + ")");
            return iff;
        }
        return node;
    }

    /** Writes the value of a repository property of the data, through the template "printproperty". */
    public void callPrintPropertyTemplate(IXMLNode parent, String propertyId, String escaping, String displayAs, String mailtoLink,
            int tabIndex, boolean values, boolean noFocus)
    {
        IXMLNode call = buildXSLNode(parent, XSL_CALL_TEMPLATE, "printproperty");
        buildXSLNode(call, XSL_WITH_PARAM, "property", "xf:resourceproperties/xf:property[@id='" + propertyId + "']");
        buildXSLNode(call, XSL_WITH_PARAM, "escape", "'" + escaping + "'");
    }

    // the document

    public IXMLNode buildDocument(IFormControl fc)
    {
        m_Form = fc;
        m_ControlCount = 0;
        IXMLNode root = super.buildDocument();
        String ns = getNameSpaceAlias();
        IXMLNode output = root.addChild(0, ns, "output");
        output.addAttribute("method", "html");
        output.addAttribute("encoding", "UTF-8");

        for (int i = 0; i < RUNTIME_PARAMETERS.length; i++)
        {
            buildXSLNode(root, XSL_PARAM, RUNTIME_PARAMETERS[i][0], RUNTIME_PARAMETERS[i][1]);
        }
        buildXSLNode(root, XSL_VARIABLE, "ucletters", "'ABCDEFGHIJKLMNOPQRSTUVWXYZ'");
        buildXSLNode(root, XSL_VARIABLE, "lcletters", "'abcdefghijklmnopqrstuvwxyz'");
        buildXSLNode(root, XSL_VARIABLE, ITEM_COUNT_VAR, "count(/*[1]/*)");

        IXMLNode main = buildXSLNode(root, XSL_TEMPLATE, "/");
        IXMLNode html = main.addChild(0, null, "html");
        IXMLNode head = html.addChild(0, null, "head");
        String title = !isEmpty(m_ProjectDisplayName) ? m_ProjectDisplayName : m_ProjectName;
        head.addChild(0, null, "title").addChild(3, null, null, escape(title == null ? "" : title));
        IXMLNode script = head.addChild(0, null, "script");
        script.addAttribute("type", "text/javascript");
        script.addChild(3, null, null, "function open_url(u){window.open(u);}"
                + " function open_url_with_params(u,p){window.open(u,'_blank',p);}"
                + " function encodeXmlFormsUri(u){return encodeURI(u);}");
        IXMLNode body = html.addChild(0, null, "body");
        IXMLNode data = buildXSLNode(body, XSL_FOR_EACH, "/*[1]");
        IXMLNode form = data.addChild(0, null, "form");
        form.addAttribute(HTMLATTR_NAME, FORM_NAME);
        form.addAttribute("method", "post");
        if (!isEmpty(fc.getAttribute(FCATTR_CAPTION)))
        {
            form.addChild(0, null, "h3").addChild(3, null, null, escape(fc.getAttribute(FCATTR_CAPTION)));
        }
        IXMLNode table = form.addChild(0, null, "table");
        addChildren(fc, table);

        // the templates the controls call
        IXMLNode out = buildXSLNode(root, XSL_TEMPLATE);
        out.removeAttribute("match");
        out.addAttribute("name", "outputvalue");
        buildXSLNode(out, XSL_PARAM, "value");
        buildXSLNode(out, XSL_VALUE_OF, "$value", "yes");
        IXMLNode print = buildXSLNode(root, XSL_TEMPLATE);
        print.removeAttribute("match");
        print.addAttribute("name", "printproperty");
        buildXSLNode(print, XSL_PARAM, "property");
        buildXSLNode(print, XSL_PARAM, "escape");
        buildXSLNode(buildXSLNode(print, XSL_FOR_EACH, "$property/xf:values/xf:valuedef/xf:value"), XSL_VALUE_OF, ".");
        // the further parameters the browser queries of the controls read
        for (int i = 0; i < RUNTIME_PARAMETERS.length; i++)
        {
            m_UsedXslParameters.remove(RUNTIME_PARAMETERS[i][0]);
        }
        for (Iterator it = m_UsedXslParameters.iterator(); it.hasNext();)
        {
            buildXSLNode(root, XSL_PARAM, (String) it.next(), null, true);
        }
        return root;
    }

    private void addChildren(IFormControl parent, IXMLNode table)
    {
        LinkedList children = parent.getChildren();
        if (children == null) return;
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            addControl((IFormControl) it.next(), table);
        }
    }

    private void addControl(IFormControl fc, IXMLNode table)
    {
        m_ControlCount++;
        IXMLNode row = table.addChild(0, null, "tr");
        IXMLNode cell = row.addChild(0, null, "td");
        String element = element(fc.getAttribute(FCATTR_REF));
        m_FieldId = isEmpty(element) ? fc.getAttribute(FCATTR_NAME) : element;
        switch (fc.getType())
        {
            case IFormControl.TYPE_GROUPBOX:
            {
                IXMLNode set = cell.addChild(0, null, "fieldset");
                if (!isEmpty(fc.getAttribute(FCATTR_CAPTION)))
                    set.addChild(0, null, "legend").addChild(3, null, null, escape(fc.getAttribute(FCATTR_CAPTION)));
                addChildren(fc, set.addChild(0, null, "table"));
                break;
            }
            case IFormControl.TYPE_TEXTBOX:
            {
                IXMLNode input;
                if (!isEmpty(fc.getAttribute(FCATTR_ROWS)) && !"1".equals(fc.getAttribute(FCATTR_ROWS)))
                {
                    input = cell.addChild(0, null, "textarea");
                    input.addAttribute(HTMLATTR_ROWS, fc.getAttribute(FCATTR_ROWS));
                    if (!isEmpty(fc.getAttribute(FCATTR_COLS))) input.addAttribute(HTMLATTR_COLS, fc.getAttribute(FCATTR_COLS));
                    input.addAttribute(HTMLATTR_NAME, m_FieldId);
                    if (!isEmpty(element)) buildXSLNode(input, XSL_VALUE_OF, element);
                }
                else
                {
                    input = cell.addChild(0, null, "input");
                    input.addAttribute(HTMLATTR_TYPE, "text");
                    input.addAttribute(HTMLATTR_NAME, m_FieldId);
                    if (!isEmpty(fc.getAttribute(FCATTR_SIZE))) input.addAttribute(HTMLATTR_SIZE, fc.getAttribute(FCATTR_SIZE));
                    if (!isEmpty(fc.getAttribute(FCATTR_MAXLENGTH))) input.addAttribute(HTMLATTR_MAXLENGTH, fc.getAttribute(FCATTR_MAXLENGTH));
                    if (!isEmpty(element)) buildXSLNode(buildXSLNode(input, XSL_ATTRIBUTE, HTMLATTR_VALUE), XSL_VALUE_OF, element);
                }
                addTabIndex(input, getTabIndexOffset() + m_ControlCount, 2 * m_ControlCount + 1);
                addTitleAttr(input, fc, FCATTR_TITLE, "T_");
                break;
            }
            case IFormControl.TYPE_EXC_SELECT:
            case IFormControl.TYPE_MUL_SELECT:
            {
                IXMLNode select = cell.addChild(0, null, "select");
                select.addAttribute(HTMLATTR_NAME, m_FieldId);
                if (fc.getType() == IFormControl.TYPE_MUL_SELECT) select.addAttribute("multiple", "multiple");
                if (!isEmpty(fc.getAttribute(FCATTR_SIZE))) select.addAttribute(HTMLATTR_SIZE, fc.getAttribute(FCATTR_SIZE));
                addTabIndex(select, getTabIndexOffset() + m_ControlCount, 2 * m_ControlCount + 1);
                LinkedList items = fc.getItemList();
                if (items != null)
                {
                    for (Iterator it = items.iterator(); it.hasNext();)
                    {
                        IValueItem item = (IValueItem) it.next();
                        IXMLNode option = select.addChild(0, null, "option");
                        option.addAttribute(HTMLATTR_VALUE, item.getValue());
                        if (!isEmpty(element))
                        {
                            buildXSLNode(buildXSLNode(option, XSL_IF, element + "='" + item.getValue().replace("'", "") + "'"),
                                    XSL_ATTRIBUTE, "selected", "selected");
                        }
                        String display = item.getDisplayName();
                        option.addChild(3, null, null, escape(isEmpty(display) ? item.getValue() : display));
                    }
                }
                break;
            }
            case IFormControl.TYPE_CHECKBOX:
            {
                IXMLNode box = cell.addChild(0, null, "input");
                box.addAttribute(HTMLATTR_TYPE, "checkbox");
                box.addAttribute(HTMLATTR_NAME, m_FieldId);
                String value = isEmpty(fc.getAttribute(FCATTR_VALUE)) ? "true" : fc.getAttribute(FCATTR_VALUE);
                box.addAttribute(HTMLATTR_VALUE, value);
                if (!isEmpty(element))
                    buildXSLNode(buildXSLNode(box, XSL_IF, element + "='" + value.replace("'", "") + "'"), XSL_ATTRIBUTE, "checked", "checked");
                addTabIndex(box, getTabIndexOffset() + m_ControlCount, 2 * m_ControlCount + 1);
                if (!isEmpty(fc.getAttribute(FCATTR_CAPTION)))
                    cell.addChild(3, null, null, escape(fc.getAttribute(FCATTR_CAPTION)));
                break;
            }
            default:
            {
                IControl control = ControlFactory.getInstance().getControl(fc);
                if (control != null)
                    control.insertDom(this, cell);
                else
                    blog(2, "no XSL for control " + fc.getID() + " of type " + fc.Type2String());
            }
        }
    }

    /** The data element a schemaRef names, relative to the document element ("DataSchema/root/a/b" gives "a/b"). */
    private static String element(String ref)
    {
        if (isEmpty(ref)) return null;
        ref = ref.trim();
        if (ref.startsWith("/DataSchema/")) ref = ref.substring(12);
        else if (ref.startsWith("DataSchema/")) ref = ref.substring(11);
        while (ref.startsWith("/")) ref = ref.substring(1);
        return ref.indexOf('/') > 0 ? ref.substring(ref.indexOf('/') + 1) : ref;
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
