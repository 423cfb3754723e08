/*
 * Renders a line control as a one-sided CSS border. The constructor reads color, orientation,
 * thickness, alignment, line style and the pixel size, with a default for each missing or
 * unparsable value. doInsertDom adds a one-cell table (absolute positioning) or a non-breaking
 * space (flow layout), builds a style string that draws the border on the chosen side, and returns
 * the parent it was given, so later siblings go into that same parent.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

/**
 * This class represents a line within the form. It can be either horizontal or vertical.
 */
public class Line extends Control {

    /**
     * LEFT equals TOP and RIGHT equals BOTTOM; the orientation decides which pair a given align
     * value means.
     */
    private static final int LEFT = -1;

    private static final int RIGHT = 1;

    private static final int TOP = -1;

    private static final int BOTTOM = 1;

    /** True for horizontal lines */
    private boolean horizontal;

    /** the line position */
    private int align;

    /** line thickness */
    private int thickness;

    /** line color */
    private String color;

    /** line style */
    private String linestyle;

    /** the width in pixels */
    private int pixWidth;

    /** the height in pixels */
    private int pixHeight;


    /**
     * Constructor
     * 
     * @param fc
     *            form control
     */
	Line(final IFormControl fc) {
        super(fc);

        String val = getFormControl().getAttribute("color");

        if (!isEmpty(val)) {
            color = val;
        } else {
            color = "#000000";
        }

        val = getFormControl().getAttribute("orientation");

        // Any value other than exactly "vertical", including a missing one, gives a horizontal
        // line.
        if ("vertical".equals(val)) {
            horizontal = false;
        } else {
            horizontal = true;
        }

        // Thickness comes from the dimension across the line: height for horizontal and width for
        // vertical; Integer.parseInt throws NumberFormatException on null or non-numeric text, so
        // the default is 1.
        if (horizontal) {
            val = getFormControl().getAttribute("height");
        } else {
            val = getFormControl().getAttribute("width");
        }

        try {
            thickness = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            thickness = 1;
        }

        if (horizontal) {
            // Alignment is top or left only for those exact values; anything else gives bottom or
            // right.
            val = getFormControl().getAttribute("valignincell");
            if ("top".equals(val)) {
                align = TOP;
            } else {
                align = BOTTOM;
            }
        } else {
            val = getFormControl().getAttribute("halignincell");
            if ("left".equals(val)) {
                align = LEFT;
            } else {
                align = RIGHT;
            }
        }

        val = getFormControl().getAttribute("linestyle");

        if (!isEmpty(val)) {
            linestyle = val;
        } else {
            linestyle = "solid";
        }

        // Width and height are parsed again in full for the table size in absolute positioning,
        // each defaulting to 1.
        val = getFormControl().getAttribute("width");
        try {
            pixWidth = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            pixWidth = 1;
        }

        val = getFormControl().getAttribute("height");
        try {
            pixHeight = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            pixHeight = 1;
        }
    }

    /**
     * Joins declarations with ";" and no trailing separator, e.g. "margin:0px" then
     * "font-size:1px" gives "margin:0px;font-size:1px".
     */
    private void appendStyle(StringBuffer buffer, String style) {
        if (buffer.length() > 0) {
            buffer.append(";");
        }
        buffer.append(style);
    }

    @Override
    protected IXMLNode doInsertDom(final CreateXSLDocument doc, IXMLNode parent) {

        // The original parent is kept for the return value, because parent is reassigned to the
        // table below.
        final IXMLNode ret = parent;

        StringBuffer style = new StringBuffer();

        if (doc.isAbsolutePositioning()) {
            // From here parent is the table, so the style is set on the table, while the td is
            // left empty.
            parent = parent.addChild(IXMLNode.ELEMENT, null, "table");

            parent.addAttribute("width", String.valueOf(pixWidth));
            parent.addAttribute("height", String.valueOf(pixHeight));
            parent.addAttribute("cellspacing", "0");
            parent.addAttribute("cellpadding", "0");

            final IXMLNode tr = parent.addChild(IXMLNode.ELEMENT, null, "tr");
            tr.addChild(IXMLNode.ELEMENT, null, "td");
        } else {
            // In flow layout the non-breaking space goes into the given parent, which also gets
            // the style, with padding cleared first.
            parent.addChild(IXMLNode.SIMPLETEXT, null, null, "&#160;");
            appendStyle(style, "padding:0px");
        }

        appendStyle(style, "margin:0px");

        String borderAlign = null;
        if (horizontal) {
            switch (align) {
                case TOP:
                    borderAlign = "top";
                    break;
                case BOTTOM:
                    borderAlign = "bottom";
                    break;
            }
        } else {
            switch (align) {
                case LEFT:
                    borderAlign = "left";
                    break;
                case RIGHT:
                    borderAlign = "right";
                    break;
            }
        }

        // Horizontal, bottom, "#000000", thickness 2, solid in absolute mode gives
        // "margin:0px;border-bottom-color:#000000;border-bottom-width:2px;border-bottom-style:solid;font-size:1px".
        if (borderAlign != null) {
            appendStyle(style, "border-" + borderAlign + "-color:" + color);
            appendStyle(style, "border-" + borderAlign + "-width:" + String.valueOf(thickness) + "px");
            appendStyle(style, "border-" + borderAlign + "-style:" + linestyle);
        }
        appendStyle(style, "font-size:1px");

        parent.addAttribute("style", style.toString());

        return ret;
    }

}
