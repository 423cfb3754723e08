/*
 * Collects a form's name, description and submit, cancel and reset labels, each starting as an
 * empty string, and writes them into an XML tree when buildDocument is called. The setters only
 * store values and nothing is written until buildDocument reads them, so they must be called
 * first. The tree is a base-class root named XMLForms holding one form element named by the form
 * name, with the four texts as its children.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XMLDocument;

public class PrefLangXMLDocument extends XMLDocument {

    private static final String FORM = "form";

    private String m_FormName = "";
    private String m_Description = "";

    private String m_SubmitLabel = "";
    private String m_CancelLabel = "";
    private String m_ResetLabel = "";


    public PrefLangXMLDocument() {
        super();
    }

    public void setFormName(String value) {
        this.m_FormName = value;
    }

    public String getFormName() {
        return this.m_FormName;
    }

    public void setDescription(String value) {
        this.m_Description = value;
    }

    public String getDescription() {
        return this.m_Description;
    }

    public void setSubmitLabel(String value) {
        this.m_SubmitLabel = value;
    }

    public String getSubmitLabel() {
        return this.m_SubmitLabel;
    }

    public void setCancelLabel(String value) {
        this.m_CancelLabel = value;
    }

    public String getCancelLabel() {
        return this.m_CancelLabel;
    }

    public void setResetLabel(String value) {
        this.m_ResetLabel = value;
    }

    public String getResetLabel() {
        return this.m_ResetLabel;
    }

    public IXMLNode buildDocument() {
        IXMLNode xmlRoot = super.buildDocument("XMLForms");
        // The form element gets no namespace alias, but its four children use the base class's
        // alias; they are added in the order they are called below.
        IXMLNode nd = xmlRoot.addChild(null,FORM);
        nd.addAttribute("name",this.m_FormName);
        nd.addChild(super.getNameSpaceAlias(),"description",this.m_Description);

        nd.addChild(super.getNameSpaceAlias(),"submitlabel",this.m_SubmitLabel);
        nd.addChild(super.getNameSpaceAlias(),"cancellabel",this.m_CancelLabel);
        nd.addChild(super.getNameSpaceAlias(),"resetlabel",this.m_ResetLabel);

        return xmlRoot;
    }
}
