package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XMLDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects form generation preferences and writes them into an XMLForms document. Validate, rename
 * and create-use-meta default to true, filter and GUID mapping default to false, and all strings
 * default to empty.
 */
public class PrefXMLDocument extends XMLDocument {

    private static final String FORM = "form";

    private boolean m_validate = true;
    private boolean m_rename = true;
    private boolean m_filter = false;
    private boolean m_CreateUseMeta = true;
    private boolean m_useGUIDMapping = false;

    private String m_LangResourceExt = "";
    private String m_TemplatesPath = "";
    private String m_FormName = "";

    private String m_CreateTemplate = "";
    private String m_TestData = "";
    private String m_CreateXSL = "";

    private String m_PropEdit = "";
    private String m_PropXSL = "";

    private String m_PostXSL = "";
    private String m_PostExt = "";
    private String m_PostMimeTyp = "";
    private String m_PostPath = "";
    private String m_ResType = "";
    private String m_PostTestPath = "";

    private String m_ShowXSL = "";
    private String m_ShowForms = "";
    private String m_RespondXSL = "";

    private String m_ListTemplate = "";
    private String m_ListCreateXSL = "";
    private String m_ListShowXSL = "";
    private String m_ListElement = "";
    private String m_ListItemElement = "";

    private String m_DisplayName = "";

    private String m_requiredSchemaValues = "";
    private String m_requiredPropertyValues = "";

    /**
     * Maps a form name to its own map of parameter key to value. Both levels are HashMaps, so the
     * order in which forms and parameters are written out is not defined.
     */
    private Map m_formParameters = new HashMap();

    public PrefXMLDocument() {
        super();
    }

    public void setUseGUIDMapping(boolean value) {
        this.m_useGUIDMapping = value;
    }

    public boolean getUseGUIDMapping() {
        return this.m_useGUIDMapping;
    }

    /**
     * Sets the validate flag.
     *
     * @param     value
     *
     */
    public void setValidate(boolean value) {
        this.m_validate = value;
    }

    /**
     * Retrieve the validate flag.
     *
     * @return    boolean
     *
     */
    public boolean getValidate() {
        return this.m_validate;
    }

    /**
     * Sets the allow element rename flag.
     *
     * @param     value
     *
     */
    public void setAllowRename(boolean value) {
        this.m_rename = value;
    }

    /**
     * Retrieve the allow element rename flag.
     *
     * @return    boolean
     *
     */
    public boolean getAllowRename() {
        return this.m_rename;
    }

    /**
     * Sets the use filter to display flag.
     *
     * @param     value
     *
     */
    public void setUseFilterToDisplay(boolean value) {
        this.m_filter = value;
    }

    /**
     * Retrieve the use filter to display flag.
     *
     * @return    boolean
     *
     */
    public boolean getUseFilterToDisplay() {
        return this.m_filter;
    }

    /**
     * Sets the extension for language resource files.
     *
     * @param     value
     *
     */
    public void setLangResourceExt(String value) {
        this.m_LangResourceExt = value;
    }

    /**
     * Retrieve the extension for language resource files.
     *
     * @return    value
     *
     */
    public String getLangResourceExt() {
        return this.m_LangResourceExt;
    }

    /**
     * Sets the path for the template files.
     *
     * @param     value
     *
     */
    public void setTemplatesPath(String value) {
        this.m_TemplatesPath = value;
    }

    /**
     * Retrieve the path for the template files.
     *
     * @return    value
     *
     */
    public String getTemplatesPath() {
        return this.m_TemplatesPath;
    }

    /**
     * Sets the form name.
     *
     * @param     value
     *
     */
    public void setFormName(String value) {
        this.m_FormName = value;
    }

    /**
     * Retrieve the form name.
     *
     * @return    value
     *
     */
    public String getFormName() {
        return this.m_FormName;
    }

    /**
     * Sets the name of template to use on a create action.
     *
     * @param     value
     *
     */
    public void setCreateTemplate(String value) {
        this.m_CreateTemplate = value;
    }

    /**
     * Retrieve the name of the test data.
     *
     * @return    value
     */
    public String getTestData() {
        return this.m_TestData;
    }

    /**
     * Sets the name of the test data.
     *
     * @param     value
     *
     */
    public void setTestData(String value) {
        this.m_TestData = value;
    }

    /**
     * Retrieve the name of template to use on a create action.
     *
     * @return    value
     */
    public String getCreateTemplate() {
        return this.m_CreateTemplate;
    }

    /**
     * Sets the name of the XSL filename to use on a create action.
     *
     * @param     value
     *
     */
    public void setCreateXSL(String value) {
        this.m_CreateXSL = value;
    }

    /**
     * Retrieve the name of the XSL filename to use on a create action.
     *
     * @return    value
     */
    public String getCreateXSL() {
        return this.m_CreateXSL;
    }

    /**
     * Sets the use meta type information on create action flag.
     *
     * @param     value
     *
     */
    public void setCreateUseMeta(boolean value) {
        this.m_CreateUseMeta = value;
    }

    /**
     * Retrieve the use meta type information on create action flag.
     *
     * @return    boolean
     *
     */
    public boolean getCreateUseMeta() {
        return this.m_CreateUseMeta;
    }

    /**
     * Sets the PropEdit value.
     *
     * @param     value
     */

    public void setPropEdit(String value) {
        this.m_PropEdit = value;
    }

    /**
     * Retrieve the PropEdit value.
     *
     * @return    value
     */
    public String getPropEdit() {
        return this.m_PropEdit;
    }

    /**
     * Sets the name of the property XSL filename.
     *
     * @param     value
     *
     */
    public void setPropXSL(String value) {
        this.m_PropXSL = value;
    }

    /**
     * Retrieve the name of the property XSL filename.
     *
     * @return    value
     */
    public String getPropXSL() {
        return this.m_PropXSL;
    }

    /**
     * Sets the name of the post XSL filename.
     *
     * @param     value
     *
     */
    public void setPostXSL(String value) {
        this.m_PostXSL = value;
    }

    /**
     * Retrieve the name of the post XSL filename.
     *
     * @return    value
     */
    public String getPostXSL() {
        return this.m_PostXSL;
    }

    /**
     * Sets the post file extension.
     *
     * @param     value
     *
     */
    public void setPostExt(String value) {
        this.m_PostExt = value;
    }

    /**
     * Retrieve the post file extension.
     *
     * @return    value
     */
    public String getPostExt() {
        return this.m_PostExt;
    }

    /**
     * Sets the post mime type.
     *
     * @param     value
     *
     */
    public void setPostMimeTyp(String value) {
        this.m_PostMimeTyp = value;
    }

    /**
     * Retrieve the post mime type.
     *
     * @return    value
     */
    public String getPostMimeTyp() {
        return this.m_PostMimeTyp;
    }

    /**
     * Sets the post path.
     *
     * @param     value
     *
     */
    public void setPostPath(String value) {
        this.m_PostPath = value;
    }

    /**
     * Retrieve the post path.
     *
     * @return    value
     */
    public String getPostPath() {
        return this.m_PostPath;
    }

    /**
     * Sets the resource type.
     *
     * @param     value
     *
     */
    public void setResType(String value) {
        this.m_ResType = value;
    }

    /**
     * Retrieve the resource type.
     *
     * @return    value
     */
    public String getResType() {
        return this.m_ResType;
    }

    /**
     * Sets the post test path.
     *
     * @param     value
     *
     */
    public void setPostTestPath(String value) {
        this.m_PostTestPath = value;
    }

    /**
     * Retrieve the post test path.
     *
     * @return    value
     */
    public String getPostTestPath() {
        return this.m_PostTestPath;
    }

    /**
     * Builds a file name by plain concatenation with no separator. For example, form name "News"
     * and name "Show" give "NewsShow.xsl". None of the stored XSL fields are consulted.
     */
    public String getXSLName(String name) {
        return this.m_FormName + name + ".xsl";
    }

    /**
     * Sets the name of the XSL filename to use on a show action.
     *
     * @param     value
     *
     */
    public void setShowXSL(String value) {
        this.m_ShowXSL = value;
    }

    /**
     * Retrieve the name of the XSL filename to use on a show action.
     *
     * @return    value
     */
    public String getShowXSL() {
        return this.m_ShowXSL;
    }

    /**
     * Sets the name of the XSL filename to use on a respond action.
     *
     * @param     value
     *
     */
    public void setRespondXSL(String value) {
        this.m_RespondXSL = value;
    }

    /**
     * Retrieve the name of the XSL filename to use on a respond action.
     *
     * @return    value
     */
    public String getRespondXSL() {
        return this.m_RespondXSL;
    }

    public void setListTemplate(String value) {
        this.m_ListTemplate = value;
    }

    public String getListTemplate() {
        return this.m_ListTemplate;
    }

    public void setListCreateXSL(String value) {
        this.m_ListCreateXSL = value;
    }

    public String getListCreateXSL() {
        return this.m_ListCreateXSL;
    }

    public void setListShowXSL(String value) {
        this.m_ListShowXSL = value;
    }

    public String getListShowXSL() {
        return this.m_ListShowXSL;
    }

    public void setListElement(String value) {
        this.m_ListElement = value;
    }

    public String getListElement() {
        return this.m_ListElement;
    }

    public void setListItemElement(String value) {
        this.m_ListItemElement = value;
    }

    public String getListItemElement() {
        return this.m_ListItemElement;
    }

    public String getDisplayName() {
        return this.m_DisplayName;
    }

    public void setDisplayName(String value) {
        this.m_DisplayName = value;
    }


    /**
     * Sets the name of the XSL filename to use on a form select action.
     *
     * @param     value
     *
     */
    public void setShowForms(String value) {
        // There is no getter for this value; it is read only when the showforms section is built.
        this.m_ShowForms = value;
    }

    public void setRequiredSchemaValues(String value) {
        // Read only by genRequiredValues, where it is written as the schema child of
        // requiredValues.
        this.m_requiredSchemaValues = value;
    }

    public void setRequiredPropertyValues(String value) {
        // Read only by genRequiredValues, where it is written as the properties child of
        // requiredValues.
        this.m_requiredPropertyValues = value;
    }

    /**
     * The calls below fix the order of sections in the output: main prefs, create, show, respond,
     * list, post, showforms, and then requiredValues.
     */
    public IXMLNode buildDocument() {
        IXMLNode xmlRoot = super.buildDocument("XMLForms");

        IXMLNode nd = xmlRoot.addChild(null, FORM);
        nd.addAttribute("name", this.m_FormName);

        genMainPrefs(nd);

        genCreateSection(nd);
        genShowSection(nd);
        genRespondSection(nd);
        genListSection(nd);
        genPostSection(nd);
        genShowFormsSection(nd);

        genRequiredValues(nd);

        // This section is added to the root, not to the form element, so formparameters becomes a
        // sibling of form.
        genFormParameters(xmlRoot);

        return xmlRoot;
    }

    private void genMainPrefs(IXMLNode parent) {
        // Boolean flags are written as the literal strings "true" and "false".
        parent.addChild(super.getNameSpaceAlias(),"validate", bool2string(this.m_validate));
        parent.addChild(super.getNameSpaceAlias(),"rename", bool2string(this.m_rename));
        parent.addChild(super.getNameSpaceAlias(),"usefiltertodisplay", bool2string(this.m_filter));
        parent.addChild(super.getNameSpaceAlias(),"templates", this.m_TemplatesPath);
        parent.addChild(super.getNameSpaceAlias(),"langresourceext", this.m_LangResourceExt);

        parent.addChild(super.getNameSpaceAlias(),"useguids", bool2string(this.m_useGUIDMapping));
    }

    private void genPostSection(IXMLNode parent) {

        // ".post".substring(1) yields "post". Each section name in this class is written with a
        // leading dot that substring(1) strips.
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".post".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_PostXSL);
        nd.addChild(super.getNameSpaceAlias(),"ext", this.m_PostExt);
        nd.addChild(super.getNameSpaceAlias(),"mimetyp", this.m_PostMimeTyp);
        nd.addChild(super.getNameSpaceAlias(),"path", this.m_PostPath);
        nd.addChild(super.getNameSpaceAlias(),"testpath", this.m_PostTestPath);
    }

    private void genListSection(IXMLNode parent) {

        // Both create XSL and show XSL for lists sit inside list, as children named xsl and show.
        // They are separate from the top-level create and show sections.
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".list".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"template", this.m_ListTemplate);
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_ListCreateXSL);
        // This is a child named show inside list; the top-level show section is built separately.
        nd.addChild(super.getNameSpaceAlias(),".show".substring(1), this.m_ListShowXSL);
        nd.addChild(super.getNameSpaceAlias(),"element", this.m_ListElement);
        nd.addChild(super.getNameSpaceAlias(),"itemelement", this.m_ListItemElement);
    }

    private void genCreateSection(IXMLNode parent) {

        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".create".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"template", this.m_CreateTemplate);
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_CreateXSL);
        // The create-use-meta flag is written under the name usemetaxmlformat, not under its field
        // name.
        nd.addChild(super.getNameSpaceAlias(),"usemetaxmlformat", bool2string(this.m_CreateUseMeta));
    }

    private void genShowSection(IXMLNode parent) {
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".show".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_ShowXSL);
    }

    private void genShowFormsSection(IXMLNode parent) {
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".showforms".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_ShowForms);
    }


    private void genRespondSection(IXMLNode parent) {
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".respond".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"xsl", this.m_RespondXSL);
    }

    /**
     * Produces the same lowercase spelling as String.valueOf(boolean).
     */
    private String bool2string(boolean value) {
        return (value ? "true" : "false");
    }

    private void genRequiredValues(IXMLNode parent) {
        IXMLNode nd = parent.addChild(super.getNameSpaceAlias(),".requiredValues".substring(1));
        nd.addChild(super.getNameSpaceAlias(),"schema", this.m_requiredSchemaValues);
        nd.addChild(super.getNameSpaceAlias(),"properties", this.m_requiredPropertyValues);
    }

    /**
     * Each form becomes a form element with a name attribute and one child per parameter. The
     * parameter key is used directly as the element name, so a key that is not a valid XML name
     * yields an invalid element name.
     */
    private void genFormParameters(IXMLNode parent) {
        IXMLNode node = parent.addChild(super.getNameSpaceAlias(),"formparameters");
        Iterator it = this.m_formParameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            // Process a form parameter
            IXMLNode n = node.addChild(super.getNameSpaceAlias(),"form");
            n.addAttribute("name",(String)e.getKey());
            Map params = (Map)e.getValue();
            Iterator pit = params.entrySet().iterator();
            while (pit.hasNext()) {
                Map.Entry pe = (Map.Entry)pit.next();
                // A null parameter value is written as an empty string. setFormParameter is the
                // only writer and takes String arguments, so these casts hold.
                n.addChild(super.getNameSpaceAlias(),(String)pe.getKey(),pe.getValue() != null ? (String)pe.getValue() : "");
            }
        }
    }

    /**
     * The inner map for a form is created the first time that form is seen. Setting an existing
     * key overwrites its value, and a null value is stored as is.
     */
    public void setFormParameter(String form, String key, String value) {
        Map m = null;
        if (this.m_formParameters.containsKey(form)) {
            m = (Map)this.m_formParameters.get(form);
        } else {
            m = new HashMap();
            this.m_formParameters.put(form,m);
        }
        m.put(key,value);
    }

    /**
     * Returns null in three cases: the form is unknown, the key is absent, or the key was set to
     * null.
     */
    public String getFormParameter(String form, String key) {
        Map m = (Map)this.m_formParameters.get(form);
        if (m == null) return null;
        return (String)m.get(key);
    }

}
