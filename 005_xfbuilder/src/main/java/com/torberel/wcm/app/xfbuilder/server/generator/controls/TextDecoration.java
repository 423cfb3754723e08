/*
 * Reads the color, font, size and decoration attributes of a form control once at construction,
 * then in doInsertDom wraps the output in a span carrying an inline CSS style and a chain of
 * nested formatting elements. The innermost node created is returned, so content the caller adds
 * lands inside every wrapper; with no attribute set, the parent is returned unchanged.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

import java.util.Locale;

class TextDecoration extends Control {

	/**
	 * Bit flags combined into decoration; each flag maps to one HTML element in doInsertDom.
	 */
	private final static int DECO_NONE = 0;
	private final static int DECO_BOLD = 1;
	private final static int DECO_ITALIC = 2;
	private final static int DECO_UNDERLINE = 4;
	private final static int DECO_EMPH = 8;
	private final static int DECO_STRONG = 16;
	private final static int DECO_STRIKE = 32;
	private final static int DECO_SUPER = 64;
	private final static int DECO_SUB = 128;
	private final static int DECO_BLINK = 256;
	private final static int DECO_TT = 512;

	private String color;
	private String font;
	private int decoration;
	private String size;

	TextDecoration(Control sub) {
		super(sub);
		// Null and empty attributes both leave the field null, which doInsertDom treats as not
		// set.
		String val = getFormControl().getAttribute("color");
		if (val != null) {
			if (!"".equals(val)) {
				color = val;
			}
		}
		val = getFormControl().getAttribute("font");
		if (val != null) {
			if (!"".equals(val)) {
				font = val;
			}
		}
		val = getFormControl().getAttribute("size");
		if (val != null) {
			if (!"".equals(val)) {
				size = val;
			}
		}
		val = getFormControl().getAttribute("decoration");
		decoration = DECO_NONE;
		// Matching is by lowercased substring, so several keywords in one value combine: "Bold
		// Italic" gives 1|2 = 3.
		if (val != null)
			if (val != null) {
				val = val.toLowerCase(Locale.ENGLISH);
				if (val.indexOf("bold") >= 0)
					decoration |= DECO_BOLD;
				if (val.indexOf("ital") >= 0)
					decoration |= DECO_ITALIC;
				if (val.indexOf("under") >= 0)
					decoration |= DECO_UNDERLINE;
				if (val.indexOf("emph") >= 0)
					decoration |= DECO_EMPH;
				if (val.indexOf("strong") >= 0)
					decoration |= DECO_STRONG;
				if (val.indexOf("strike") >= 0)
					decoration |= DECO_STRIKE;
				if (val.indexOf("sup") >= 0)
					decoration |= DECO_SUPER;
				if (val.indexOf("sub") >= 0)
					decoration |= DECO_SUB;
				if (val.indexOf("blink") >= 0)
					decoration |= DECO_BLINK;
				if (val.indexOf("tt") >= 0)
					decoration |= DECO_TT;
			}
	}

	protected IXMLNode doInsertDom(CreateXSLDocument doc, IXMLNode parent) {

		// size must hold an integer, since Integer.parseInt throws on anything else; 1 to 7 map to
		// CSS keywords, below 1 clamps to xx-small and above 7 to xx-large, e.g. 9 gives xx-large.
		String strSize = null;
		if (size != null) {
			int iSize = Integer.parseInt(size);
			switch (iSize) {
			case 1:
				strSize = "xx-small";
				break;
			case 2:
				strSize = "x-small";
				break;
			case 3:
				strSize = "small";
				break;
			case 4:
				strSize = "medium";
				break;
			case 5:
				strSize = "large";
				break;
			case 6:
				strSize = "x-large";
				break;
			case 7:
				strSize = "xx-large";
				break;
			default:
				strSize = iSize < 1 ? "xx-small" : "xx-large";
			}
		}

		if (color != null || font != null || strSize != null || decoration != DECO_NONE) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "span");

			if (font != null || color != null || strSize != null) {
				// Properties are written in a fixed order, e.g. font Arial, color red and size 3
				// give "font-family:Arial;color:red;font-size:small;".
				StringBuffer fontStyle = new StringBuffer();
				if (font != null)
					fontStyle.append("font-family:").append(font).append(";");
				if (color != null)
					fontStyle.append("color:").append(color).append(";");
				if (strSize != null)
					fontStyle.append("font-size:").append(strSize).append(";");
				parent.addAttribute("style", fontStyle.toString());
			}

			// Each set flag nests a new element inside the previous one in bit order, so
			// "underline bold" yields span > b > u and u is returned.
			if (decoration != DECO_NONE) {
				if ((decoration & DECO_BOLD) == DECO_BOLD)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "b");
				if ((decoration & DECO_ITALIC) == DECO_ITALIC)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "i");
				if ((decoration & DECO_UNDERLINE) == DECO_UNDERLINE)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "u");
				if ((decoration & DECO_EMPH) == DECO_EMPH)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "em");
				if ((decoration & DECO_STRONG) == DECO_STRONG)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "strong");
				if ((decoration & DECO_STRIKE) == DECO_STRIKE)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "s");
				if ((decoration & DECO_SUPER) == DECO_SUPER)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "sup");
				if ((decoration & DECO_SUB) == DECO_SUB)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "sub");
				if ((decoration & DECO_BLINK) == DECO_BLINK)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "blink");
				if ((decoration & DECO_TT) == DECO_TT)
					parent = parent.addChild(IXMLNode.ELEMENT, null, "tt");
			}
		}
		// Returning the innermost node is what lets the caller's content inherit every style and
		// decoration.
		return parent;
	}
}
