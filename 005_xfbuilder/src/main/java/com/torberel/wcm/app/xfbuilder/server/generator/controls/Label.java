/*
 * Turns a label form control into XSL output: a label element aimed at a linked control, the
 * label's resource text and a mandatory marker when the linked control is mandatory. The
 * constructor keeps the "link" and "linkedControl" attribute ids. doInsertDom resolves the linked
 * control through the document and picks the target id from that control's class and action. When
 * genErrorNode wraps the output, doInsertDom writes the text twice: error-styled into the
 * wrapper's first child, then normally into its second. The visibility methods build an XPath test
 * from the "link" control's references or this control's own href, and finishInsertDom reports a
 * pixel width to the document.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

/**
 * The label provides textual information about other items on the page. <br>
 * 
 * Labels have a reference to text via a resource bundle as well as optional references to data.
 */

class Label extends TextValue {

    /**
     * CSS class set on the error-branch span in doInsertDom and on the span that addLabelSignature
     * wraps around the marker when forced to use styles.
     */
    private static final String CSS_ERROR_STYLE_CLASS = "urTxtNeg";

    /**
     * Id from the "link" attribute, looked up only by the visibility-condition methods; stays null
     * when the attribute is empty.
     */
    private String linkedID;
    /**
     * Id from the "linkedControl" attribute, resolved in doInsertDom to the control the label
     * element points at; stays null when the attribute is empty.
     */
    private String linkedControlID;

    /**
     * Constructor
     * 
     * @param fc
     *            form control
     */
    Label(final IFormControl fc) {
        super(fc);
        // Empty attribute values leave the fields null, and the later code tests for null rather
        // than for empty strings.
        String val = getFormControl().getAttribute("link");
        if (!isEmpty(val)) {
            linkedID = val;
        }
        val = getFormControl().getAttribute("linkedControl");
        if (!isEmpty(val)) {
            linkedControlID = val;
        }
    }

    /**
     * Returns the node that content after this control should go into: the label element when one
     * was added, otherwise the current parent, which is the wrapper's second child when
     * genErrorNode wrapped the output.
     */
    @Override
    protected IXMLNode doInsertDom(final CreateXSLDocument doc, IXMLNode parent) {

        IFormControl linkedControl = null;
        boolean linkedControlIsMandatory = false;
        String textBoxAction = null;
        boolean isUserAction = false;

        // Output mode 0 always escapes, mode 1 follows this control's disableOutputEscaping, mode
        // 2 never escapes, and any other mode escapes.
        boolean disableEscaping;
        switch (doc.getHtmlOutput()) {
        	case 0: {
                disableEscaping = false;
                break;
            }
            case 1: {
                disableEscaping = disableOutputEscaping;
                break;
            }

            case 2: {
                disableEscaping = true;
                break;
            }

            default: {
                disableEscaping = false;
                break;
            }
        }

        // Local copy, so the suffixes added below never change the field between calls.
        String linkedControlID = this.linkedControlID;

        if (linkedControlID != null) {
            // An id that matches no control leaves linkedControl null: the label is still written,
            // but without a label element or a mandatory marker.
            linkedControl = doc.getFormControlByID(linkedControlID);
            if (linkedControl != null) {
                linkedControlIsMandatory = "true".equalsIgnoreCase(linkedControl.getAttribute("mandatory"));

                // A class starting with "ts" retargets the label, e.g. "d1" becomes "d1_date___".
                if (linkedControl.getAttribute("class") != null && linkedControl.getAttribute("class").startsWith("ts"))
                    linkedControlID += "_date___";

                textBoxAction = linkedControl.getAttribute("action");
                // A "user" action (any case) adds "_userdn___" after any date suffix, e.g. "u1"
                // becomes "u1_userdn___", or "u1_date____userdn___" for a "ts" class.
                if ("user".equalsIgnoreCase(textBoxAction)) {
                    isUserAction = true;
                }
            }
        }

        String linkedControlIdForLabel;
        if (!isUserAction)
            linkedControlIdForLabel = linkedControlID;
        else {
        	linkedControlIdForLabel = linkedControlID + "_userdn___";
        }

        // The code takes a returned node other than parent as a wrapper: its first child gets the
        // error-styled copy and its second child the normal output.
        IXMLNode node = genErrorNode(doc, parent, linkedControl);
        if (node != parent) {
            // The error copy goes into a new span in the first child, so the error style applies
            // to the label element, the text and the marker inside it.
            parent = (IXMLNode) node.getChildren().get(0);
            // -- we are within an <error> element
            parent = parent.addChild(IXMLNode.ELEMENT, null, "span");
            CreateXSLDocument.addDebugId(parent, "debugidsIUWNQM_id_"+ getID(),"87fbg9s845ndf_linkedId_"+linkedControl.getID());
            parent.addAttribute("class",CSS_ERROR_STYLE_CLASS);     // use predefined style
            
            // A linked TYPE_CHECKBOX control with a non-empty caption gets no label element; the text
            // is still written.
            if ((linkedControl != null) && !(linkedControl.getType() == IFormControl.TYPE_CHECKBOX && !isEmpty(linkedControl.getAttribute("caption")))) {    
            	// In the error copy the label element nests inside the styled span, and the text
            	// below goes into it.
            	parent = addLabelTag(doc, parent, linkedControl, linkedControlIdForLabel);
            }
            
            addResourceLink(doc, parent, "", getID(), disableEscaping);
            if (linkedControlIsMandatory) {
                // Passing false puts the marker choose directly into the current node, which
                // already carries the error style.
                addLabelSignature(doc, parent, false);
            }
            
            // Switches to the wrapper's second child, so the normal rendering below does not land
            // in the error copy.
            parent = (IXMLNode) node.getChildren().get(1);
        }
        
        // Same rule as in the error copy: no linked control, or a checkbox with a caption, means
        // the text goes straight into parent.
        if ((linkedControl != null) && !(linkedControl.getType() == IFormControl.TYPE_CHECKBOX && !isEmpty(linkedControl.getAttribute("caption")))) {
            parent = addLabelTag(doc, parent, linkedControl, linkedControlIdForLabel);
        }
        
      
        // Empty prefix plus this control's own id selects the label text resource.
        addResourceLink(doc, parent, "", getID(), disableEscaping);
      
        if (linkedControlIsMandatory) {
        	// Passing true wraps the marker in a span with the error style, because here there is
        	// no styled ancestor.
        	addLabelSignature(doc, parent, true);
        }

        // Callers get the label element when one was added, so their later content nests inside
        // it.
        return parent;
    }

    private static final String getLabelKey(final CreateXSLDocument doc, final String prefix, final String ID) {
        String resKey = doc.getResourceKey(prefix + ID);
        return isEmpty(doc.getFormType()) ? (doc.getResourcePath() + "'" + ID + "']") : (doc.getResourcePath() + "'" + resKey + "']");
    }

    /**
     * Returns the default visibility condition which is derived from the dependent filed.
     * 
     * @param doc
     *            the xsl document being generated
     * @return the condition text as a string
     */
    @Override
    public String getVisibilityCondition(CreateXSLDocument doc) {
        // Candidate sources in order: the "link" control's schemaRef and propertyRef, then its
        // href, then this control's own href; an element reference wins over a property value.
        String linkedVisElement = null;
        String linkedVisPropertyValue = null;
        
        // find the linked element and link visibility to it
        if (linkedID != null) {
            // A "link" id with no matching control leaves both values null, and the code falls
            // through to this control's href.
            IFormControl linkedFc = doc.getFormControlByID(linkedID);
            if (linkedFc != null) {
                String ref = linkedFc.getAttribute("schemaRef");
                linkedVisElement = getElementFromRef(ref);
                String pref = linkedFc.getAttribute("propertyRef");
                linkedVisPropertyValue = getPropertyValueFromRef(pref);
                // The href is used only when neither ref attribute yields a value; a "/DataSchema"
                // prefix makes it an element and a "/Properties" prefix a property value.
                if (isEmpty(linkedVisElement) && isEmpty(linkedVisPropertyValue)) {
                    String href = linkedFc.getAttribute("href");
                    if (href != null && href.startsWith("/DataSchema")) {
                        linkedVisElement = getElementFromRef(href);
                    } else if (href != null && href.startsWith("/Properties")) {
                        linkedVisPropertyValue = getPropertyValueFromRef(href);
                    }
                }
            }
        }

        // link visibility to this element
        if (isEmpty(linkedVisElement) && isEmpty(linkedVisPropertyValue)) {
            // Any other href, or none, leaves both values empty and the result "true".
            String href = getFormControl().getAttribute("href");
            if (href != null && href.startsWith("/DataSchema")) {
                linkedVisElement = getElementFromRef(href);
            } else if (href != null && href.startsWith("/Properties")) {
                linkedVisPropertyValue = getPropertyValueFromRef(href);
            }
        }
        // Element "a/b" gives "a/b!=''"; property value V gives "(V) and (V!='')", which tests for
        // existence before comparing.
        if (!isEmpty(linkedVisElement)) {
            return linkedVisElement + "!=''";
        } else if (!isEmpty(linkedVisPropertyValue)) {
            return "(" + linkedVisPropertyValue + ") and " + "(" + linkedVisPropertyValue + "!='')";
        }
        return "true";
    }

    /**
     * Returns the default visibility condition which is derived from the dependent filed. Since Table data is not part of the document tree it can't be used
     * directly as test condition xpath.
     * 
     * @param doc
     *            the xsl document being generated
     * @return the condition text as a string
     */
    @Override
    public String getTableCellVisibilityCondition(CreateXSLDocument doc) {
        // empty == EMPTY_EMPTY_COLUMN makes the cell always visible. The rest repeats getVisibilityCondition and
        // must stay in step with it.
        if (empty == EMPTY_EMPTY_COLUMN) return "true";

        String linkedVisElement = null;
        String linkedVisPropertyValue = null;       
        
        // find the linked element and link visibility to it
        if (linkedID != null) {
            IFormControl linkedFc = doc.getFormControlByID(linkedID);
            if (linkedFc != null) {
                String ref = linkedFc.getAttribute("schemaRef");
                linkedVisElement = getElementFromRef(ref);
                String pref = linkedFc.getAttribute("propertyRef");
                linkedVisPropertyValue = getPropertyValueFromRef(pref);
                if (isEmpty(linkedVisElement) && isEmpty(linkedVisPropertyValue)) {
                    String href = linkedFc.getAttribute("href");
                    if (href != null && href.startsWith("/DataSchema")) {
                        linkedVisElement = getElementFromRef(href);
                    } else if (href != null && href.startsWith("/Properties")) {
                        linkedVisPropertyValue = getPropertyValueFromRef(href);
                    }
                }
            }
        }

        // link visibility to this element
        if (isEmpty(linkedVisElement) && isEmpty(linkedVisPropertyValue)) {
            String href = getFormControl().getAttribute("href");
            if (href != null && href.startsWith("/DataSchema")) {
                linkedVisElement = getElementFromRef(href);
            } else if (href != null && href.startsWith("/Properties")) {
                linkedVisPropertyValue = getPropertyValueFromRef(href);
            }
        }
        if (!isEmpty(linkedVisElement)) {
            return linkedVisElement + "!=''";
        } else if (!isEmpty(linkedVisPropertyValue)) {
            return "(" + linkedVisPropertyValue + ") and " + "(" + linkedVisPropertyValue + "!='')";
        }
        return "true";
    }

    
    
    /*
     * Adds a <label> element pointing to the linked control. For an html editor the label points to the editor
     * container or to the field, depending on the $htmleditor variable.
     */

    private IXMLNode addLabelTag(final CreateXSLDocument doc, final IXMLNode parent, final IFormControl linked, String linkedId) {
        
        // If htmlEditor link to htmlEditor Container
        if ("htmleditor".equals(linked.getAttribute("class"))) {
            // Editor id: the schemaRef element plus "htmlbeditor", else "wcmprop." plus the
            // propertyRef name plus "htmlbeditor", else linkedId unchanged; e.g. a property name
            // "title" gives "wcmprop.titlehtmlbeditor".
            String htmlEditId = null;
            if (isEmpty(linked.getAttribute("schemaRef"))) {
                if (isEmpty(linked.getAttribute("propertyRef"))) {
                    htmlEditId = linkedId;
                } else {
                    String prop = getPropertyNameFromRef(linked.getAttribute("propertyRef"));
                    htmlEditId = "wcmprop." + prop + "htmlbeditor";
                }
            } else {
                String elt = getElementFromRef(linked.getAttribute("schemaRef"));
                htmlEditId = elt + "htmlbeditor";
            }
            IXMLNode label;
            label = parent.addChild(IXMLNode.ELEMENT, null, "label");
            // Unlike the static case, this label gets its "ffoorr" and "id" values from
            // xsl:attribute elements that are decided when the stylesheet runs.
            label.addAttribute("onclick", "xf_focusLabel(this);");
            IXMLNode attr = null;
            IXMLNode choose = null;
            IXMLNode choice = null;
            // When $htmleditor is 'true' the "ffoorr" value is the editor id, otherwise "field_"
            // plus linkedId; the quotes in the test and values are preceded by
            // doc.getJSStringMask().
            attr = doc.buildXSLNode(label, XSLDocument.XSL_ATTRIBUTE, "ffoorr");
            choose = doc.buildXSLNode(attr, XSLDocument.XSL_CHOOSE);
            choice = doc.buildXSLNode(choose, XSLDocument.XSL_WHEN, "$htmleditor=" + doc.getJSStringMask() + "'true" + doc.getJSStringMask() + "'");
            doc.buildXSLNode(choice, XSLDocument.XSL_VALUE_OF, doc.getJSStringMask() + "'" + htmlEditId + doc.getJSStringMask() + "'");
            choice = doc.buildXSLNode(choose, XSLDocument.XSL_OTHERWISE);
            doc.buildXSLNode(choice, XSLDocument.XSL_VALUE_OF, doc.getJSStringMask() + "'field_" + linkedId + doc.getJSStringMask() + "'");
            // label/@id = label_htmleditorid/field_linkedid
            attr = doc.buildXSLNode(label, XSLDocument.XSL_ATTRIBUTE, "id");
            // The literal "label_" comes before the same choice, giving e.g. "label_field_x1" when
            // no editor is active.
            attr.addChild(IXMLNode.SIMPLETEXT, null, null, "label_");
            choose = doc.buildXSLNode(attr, XSLDocument.XSL_CHOOSE);
            choice = doc.buildXSLNode(choose, XSLDocument.XSL_WHEN, "$htmleditor=" + doc.getJSStringMask() + "'true" + doc.getJSStringMask() + "'");
            doc.buildXSLNode(choice, XSLDocument.XSL_VALUE_OF, doc.getJSStringMask() + "'" + htmlEditId + doc.getJSStringMask() + "'");
            choice = doc.buildXSLNode(choose, XSLDocument.XSL_OTHERWISE);
            doc.buildXSLNode(choice, XSLDocument.XSL_VALUE_OF, doc.getJSStringMask() + "'field_" + linkedId + doc.getJSStringMask() + "'");
            // Returning the label element makes the caller's resource text and marker its
            // children.
            return label;
        } 
                    
        // Any other class gets a label with fixed attributes pointing at "field_" plus linkedId.
        return addLabelTag(parent, "field_" + linkedId, doc);
    }

    /*
     * Adds a <label> element for the control with the given id
     */
    private IXMLNode addLabelTag(final IXMLNode parent, final String dstId, final CreateXSLDocument doc) {
        // A null dstId adds nothing, and parent is returned as the insertion node.
        IXMLNode label = parent;
        if (dstId != null) {
            label = parent.addChild(IXMLNode.ELEMENT, null, "label");
            label.addAttribute("id", "label_" + dstId);
            // "ffoorr" holds the target id itself, while "id" adds the "label_" prefix, e.g.
            // "field_x1" and "label_field_x1".
            label.addAttribute("ffoorr", dstId);
            label.addAttribute("onclick", "xf_focusLabel(this);");
        }
        return label;
    }

    @Override
    public void finishInsertDom(CreateXSLDocument doc) {
        // The superclass step runs first, then the width is recorded.
        super.finishInsertDom(doc);
        if (!doc.isAddSizes()) // true, if appropriate sizes should be used, if sizes were not set in the Table tab.
        {
            // The width is trimmed and passed on only when it is non-empty and not a percentage,
            // e.g. " 120 " gives "120", while "50%" and a missing width add nothing.
            String wPix = getFormControl().getAttribute("width");
            if (wPix != null) {
                wPix = wPix.trim();
                if (!("".equals(wPix)) && !wPix.endsWith("%")) {
                    doc.addColumnWidth(wPix);
                }
            }
        }
    }

    /**
     * Writes an xsl:choose on $accessibilitymode whose two branches both print " *";
     * forceUsingStyles puts the choose inside a span with the error class, otherwise it goes
     * directly into parent.
     */
    private static void addLabelSignature(CreateXSLDocument doc, IXMLNode parent, boolean forceUsingStyles) {
        IXMLNode span = null;
        IXMLNode choose = null;
        IXMLNode when = null;
        IXMLNode otherwise = null;
        if (forceUsingStyles) {
            //For labels rendered by text
            span = parent.addChild(IXMLNode.ELEMENT, null, "span");
            if(CreateXSLDocument.debug) {
            	// In debug mode the debug attribute is set on parent, not on the new span.
            	parent.addAttribute("debugidsUIWNKH", "34509dfg4e5");
            }
            span.addAttribute("class", CSS_ERROR_STYLE_CLASS);            
            choose = doc.buildXSLNode(span, XSLDocument.XSL_CHOOSE);
        } else {
            //For labels rendered by html tag
            choose = doc.buildXSLNode(parent, XSLDocument.XSL_CHOOSE);
        }
        when = doc.buildXSLNode(choose, XSLDocument.XSL_WHEN, "$accessibilitymode=" + doc.getJSStringMask() + "'true" + doc.getJSStringMask() + "'");
        when.addChild(IXMLNode.SIMPLETEXT, null, null, " *");
        otherwise = doc.buildXSLNode(choose, XSLDocument.XSL_OTHERWISE);
        otherwise.addChild(IXMLNode.SIMPLETEXT, null, null, " *");
    }
}
