/*
 * Writes XSL that prints a referenced value from either a schema reference or a property
 * reference. A displayAs attribute can name a second value to show instead of the plain one, and a
 * "mailto:" form adds a link address. doInsertDom builds an xsl:choose that shows the displayAs
 * value (wrapped in a mailto anchor when an address is set) when that value is non-empty, and the
 * plain value otherwise. The document's output mode selects escaped or raw output. Schema values
 * are written with value-of or callOutputTemplate and property values with
 * callPrintPropertyTemplate. Both visibility methods OR together the non-empty tests of the plain
 * value and of the displayAs value.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

/**
 * The output element provides formatting features which can include data from the data document. If the do not provide a default value, the element may be
 * empty. Space handling follows XSL rules.
 */

class Output extends TextValue implements ControlConstants {

    /**
     * After the constructor, this holds the reference shown instead of the plain value; null,
     * empty or "value" means the plain value.
     */
    private String displayAs;

    /**
     * The link part of a "mailto:" displayAs, cut off at the first "/" after the first "}"; null
     * for any other displayAs.
     */
    private String mailtoLink = null;

    private final static boolean debug = CreateXSLDocument.debug;

    /**
     * Constructor
     * 
     * @param fc
     *            form control
     */
    Output(final IFormControl fc) {
        super(fc);
        // mailto proccessing
        displayAs = getFormControl().getAttribute("displayAs");
        // Trace "mailto:{a}/b": the rest is "{a}/b", "}" is at 2, "/" is found at 3, so displayAs
        // becomes "b" and mailtoLink "{a}"; with no "/" both fields hold the whole rest.
        if ((displayAs != null) && (displayAs.startsWith("mailto:"))) {
            mailtoLink = (displayAs.substring("mailto:".length()));
            int brIdx = mailtoLink.indexOf("}");
            int slIdx = mailtoLink.indexOf("/", brIdx + 1);
            if (slIdx >= 0) {
                displayAs = mailtoLink.substring(slIdx + 1);
                mailtoLink = mailtoLink.substring(0, slIdx);
            } else {
                displayAs = mailtoLink;
            }
        }
    }

    @Override
    protected IXMLNode doInsertDom(final CreateXSLDocument doc, IXMLNode parent) {

        // The same mode mapping as in Label, written as the "yes"/"no" strings that value-of and
        // the property template take.
        String disableEscaping;
        switch (doc.getHtmlOutput()) {
        	case 0:{
                disableEscaping = "no";
                break;
            }
            case 1: {
                disableEscaping = disableOutputEscaping ? "yes" : "no";
                break;
            }

            case 2: {
                disableEscaping = "yes";
                break;
            }
            
            default: {
                disableEscaping = "no";
                break;
            }
        }
                
        // check for displayAs
        if ((displayAs != null) && (!("".equals(displayAs))) && (!("value".equalsIgnoreCase(displayAs)))) {

            // A displayAs that resolves to no reference skips the choose, and only the plain value
            // is written.
            String ref = getReferencedValue(displayAs);

            if (ref != null) {
                // Schema references test only for non-empty, e.g. "(R!='')"; other references
                // first test that the value exists, e.g. "(R) and (R!='')".
                String test;
                if (hasSchemaRef()) {
                    test = "(";
                } else {
                    test = "(" + ref + ") and (";
                }

            	test = test + ref + "!='')";

                // when displaysAs is set
                parent = doc.buildXSLNode(parent, XSLDocument.XSL_CHOOSE);
                //Non-empty condition start
                IXMLNode node = doc.buildXSLNode(parent, XSLDocument.XSL_WHEN, test);
                // Raw branch: schema values go through callOutputTemplate instead of value-of.
                if ("yes".equalsIgnoreCase(disableEscaping)) {
                    if (hasSchemaRef()) {
                        // raw data
                        if (mailtoLink != null) {
                            IXMLNode mailChoose = node;
                            // The address's own test picks the anchor; the span holding the
                            // display value is then added to that same choose node, and the
                            // display value goes into it.
                            String mailto = mailtoLink != null ? getReferencedValue(mailtoLink) : null;
                            String mailtoTest = mailto + "!=''";
                            mailChoose = doc.buildXSLNode(mailChoose, XSLDocument.XSL_CHOOSE);
                            IXMLNode mailWhen = doc.buildXSLNode(mailChoose, XSLDocument.XSL_WHEN, mailtoTest);
                            mailWhen = mailWhen.addChild(IXMLNode.ELEMENT, null, "a");
                            // Error case: 2 × count + 1, e.g. count 3 gives 7; otherwise offset +
                            // count, e.g. 10 + 3 gives 13, which is also the first tab index
                            // passed.
                            int tabIndex508 = doc.isErrorCase() ? ((2 * doc.getCurrentControlCount()) + 1) : doc.getTabIndexOffset()
                                    + doc.getCurrentControlCount();
                            doc.addTabIndex(mailWhen, doc.getTabIndexOffset() + doc.getCurrentControlCount(), tabIndex508);
                            IXMLNode attr = doc.buildXSLNode(mailWhen, XSLDocument.XSL_ATTRIBUTE, "href");
                            attr.addChild(IXMLNode.SIMPLETEXT, null, null, "mailto:");
                            doc.buildXSLNode(attr, XSLDocument.XSL_VALUE_OF, mailto);
                            callOutputTemplate(doc, mailWhen, ref);

                            node = mailChoose.addChild(IXMLNode.ELEMENT, null, "span");
                            if(debug) { node.addAttribute("debugidsUIker", "s657132fdgh");}
                            doc.addTabIndex(node, doc.getTabIndexOffset() + doc.getCurrentControlCount(), tabIndex508);
                        }

                        callOutputTemplate(doc, node, ref);

                    } else if (hasPropertyRef()) {

                        // raw data
                        int tabIndex = doc.getTabIndexOffset() + doc.getCurrentControlCount();
                        // Property values are handed to the print-property template with displayAs
                        // and mailtoLink, raw mode, and the negated result of
                        // Text.canFucusOnControl.
                        doc.callPrintPropertyTemplate(node, getPropertyId(), "yes", displayAs, mailtoLink, tabIndex, true,
                                !Text.canFucusOnControl(this));
                        CreateXSLDocument.addDebugId(node, "HDUW7X", "fhs93mv");
                    }
                } else {
                    
                    // The escaped branch has the same structure as the raw one but writes schema
                    // values with value-of and the "no"/"yes" flag.
                    if (hasSchemaRef()) {

                    	if (mailtoLink != null) {
                            IXMLNode mailChoose = node;
                            String mailto = mailtoLink != null ? getReferencedValue(mailtoLink) : null;
                            String mailtoTest = mailto + "!=''";
                            mailChoose = doc.buildXSLNode(mailChoose, XSLDocument.XSL_CHOOSE);
                            IXMLNode mailWhen = doc.buildXSLNode(mailChoose, XSLDocument.XSL_WHEN, mailtoTest);
                            mailWhen = mailWhen.addChild(IXMLNode.ELEMENT, null, "a");
                            int tabIndex508 = doc.isErrorCase() ? ((2 * doc.getCurrentControlCount()) + 1) : doc.getTabIndexOffset()
                                    + doc.getCurrentControlCount();
                            doc.addTabIndex(mailWhen, doc.getTabIndexOffset() + doc.getCurrentControlCount(), tabIndex508);
                            IXMLNode attr = doc.buildXSLNode(mailWhen, XSLDocument.XSL_ATTRIBUTE, "href");
                            attr.addChild(IXMLNode.SIMPLETEXT, null, null, "mailto:");
                            doc.buildXSLNode(attr, XSLDocument.XSL_VALUE_OF, mailto);
                            doc.buildXSLNode(mailWhen, XSLDocument.XSL_VALUE_OF, ref, disableEscaping);
                            
                            node = mailChoose.addChild(IXMLNode.ELEMENT, null, "span");
                            if(debug) {node.addAttribute("debugidsKUJM", "248dfg345t");}
                            doc.addTabIndex(node, doc.getTabIndexOffset() + doc.getCurrentControlCount(), tabIndex508);
                    	}

                        doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, ref, disableEscaping);
                        
                        
                    } else {
                        // Any non-schema reference reaches this call, with "no" for escaping.
                        int tabIndex = doc.getTabIndexOffset() + doc.getCurrentControlCount();
                        doc.callPrintPropertyTemplate(node, getPropertyId(), "no", displayAs, mailtoLink, tabIndex, true,
                                !Text.canFucusOnControl(this));
                        CreateXSLDocument.addDebugId(node, "HALW7X", "jqt297h");
                    }
                }
                // Non-empty condition end
                parent = doc.buildXSLNode(parent, XSLDocument.XSL_OTHERWISE);
                // .... output default text when value is not set
            }
        }

        // default value case
        String ref = getReferencedValue(null);
        // The plain value passes no displayAs, no mailto and tab index -1 to the property
        // template.
        if ("yes".equalsIgnoreCase(disableEscaping)) {
            if (hasSchemaRef()) {

                this.callOutputTemplate(doc, parent, ref);

            } else if (hasPropertyRef()) {
                // raw data
                doc.callPrintPropertyTemplate(parent, getPropertyId(), "yes", null, null, -1, true, !Text.canFucusOnControl(this));
                CreateXSLDocument.addDebugId(parent, "I6B3U1", "c923blq");
            }
        } else {
            if (hasSchemaRef()) {
                doc.buildXSLNode(parent, XSLDocument.XSL_VALUE_OF, ref, disableEscaping);
            } else if (hasPropertyRef()) {
                doc.callPrintPropertyTemplate(parent, getPropertyId(), "no", null, null, -1, true, !Text.canFucusOnControl(this));
                CreateXSLDocument.addDebugId(parent, "UQ4NZU", "v98j34lqe");
            }

        }
        // The otherwise node when a choose was built, otherwise the parent that was given.
        return parent;
    }

    /**
     * returns the string that should be used as xsl:choose test value for the <td> node of a table cell.
     * 
     * @param doc
     *            the xsl document being generated
     * @return the condition text as a string
     */
    @Override
    public String getTableCellVisibilityCondition(CreateXSLDocument doc) {
        // empty == EMPTY_EMPTY_COLUMN makes the cell always visible. Otherwise the cell shows when either ref is
        // non-empty, for example "((p) and (p!='')) or ((d) and (d!=''))".
        if (empty == EMPTY_EMPTY_COLUMN) return "true";

        // Schema case with displayAs: "((S!='')) or ((D!=''))"; hasSchemaRef also decides the form
        // of the displayAs part.
        String ref = getReferencedValue(null);
        if (ref != null) {
            String test;
            if (hasSchemaRef()) {
                test = "((";
            } else {
                test = "((" + ref + ") and (";
            }
            test = test + ref + "!=''))";

            if ((displayAs != null) && (!("".equals(displayAs))) && (!("value".equalsIgnoreCase(displayAs)))) {
                ref = getReferencedValue(displayAs);

                if (hasSchemaRef()) {
                    test = test + " or ((";
                } else {
                    test = test + " or ((" + ref + ") and (";
                }

            	test = test + ref + "!=''))";

            }

            return test;
        }
        // With no plain reference the displayAs value is not considered, and the inherited
        // condition is used.
        return super.getTableCellVisibilityCondition(doc);
    }

    
    /**
     * returns the string that should be used as xsl:if test value for standalone outputs.
     * 
     * @param doc
     *            the xsl document being generated
     * @return the condition text as a string
     */
    @Override
    public String getVisibilityCondition(CreateXSLDocument doc) {
        // Builds the same expression as the table-cell condition but has no always-visible
        // shortcut, e.g. "((S!=''))" for a schema reference without displayAs.
        String ref = getReferencedValue(null);
        if (ref != null) {
            String test;
            if (hasSchemaRef()) {
                test = "((";
            } else {
                test = "((" + ref + ") and (";
            }
            test = test + ref + "!=''))";

            if ((displayAs != null) && (!("".equals(displayAs))) && (!("value".equalsIgnoreCase(displayAs)))) {
                ref = getReferencedValue(displayAs);

                if (hasSchemaRef()) {
                    test = test + " or ((";
                } else {
                    test = test + " or ((" + ref + ") and (";
                }
                
            	test = test + ref + "!=''))";
            }

            return test;
        }
        // With no plain reference the inherited condition applies, even if displayAs is set.
        return super.getVisibilityCondition(doc);
    }
    
}
