package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

/**
 * Wraps a sub-control and emits the p, span and nobr wrappers around text. doInsertDom returns the
 * innermost wrapper so the sub-control's output lands inside all of them.
 */
class Text extends Control implements ControlConstants {

	private final static int ALIGN_LEFT = 0;
	private final static int ALIGN_CENTER = 1;
	private final static int ALIGN_RIGHT = 2;

	private boolean breaks;

	/**
	 * in the case of style=plaintext the caption attribute holds the text.
	 */
	private String style;

	/**
	 * -1 means no align attribute is written.
	 */
	private int align = -1;
	private String href;

	private boolean canFocus;
	private boolean docInsideNoBreak;

	Text(Control sub) {
		super(sub);
		String val = getFormControl().getAttribute("breaks");
		// Breaks stay allowed unless the attribute is set to something other than "allowed" or
		// "true". A missing attribute keeps them allowed.
		breaks = true;
		if (val != null) {
			if (!("allowed".equalsIgnoreCase(val)) && !("true".equalsIgnoreCase(val)))
				breaks = false;
		}

		val = getFormControl().getAttribute("style");
		// A missing style attribute also passes this test, but then style is just set to null
		// again.
		if (!"".equals(val)) {
			if ("plaintext".equals(val)) {
				// In plaintext style the caption is the whole content, so the sub-control is
				// dropped.
				setSubControl(null);
			}
			style = val;
		}

		val = getFormControl().getAttribute("align");
		if ("left".equalsIgnoreCase(val))
			align = ALIGN_LEFT;
		else if ("center".equalsIgnoreCase(val))
			align = ALIGN_CENTER;
		else if ("right".equalsIgnoreCase(val))
			align = ALIGN_RIGHT;

		val = getFormControl().getAttribute("href");
		if (!isEmpty(val))
			href = val;

		// Runs after href is read, but it checks the form control's attributes itself, not the
		// href field.
		canFocus = canFucusOnControl(this);
	}

	/**
	 * checks this form control is focus able (can be focused as a link or form
	 * field)
	 * 
	 * @param x
	 *                   Control object representing the form control
	 * @return true if focus can be set on the control
	 */
	public static boolean canFucusOnControl(Control x) {
		IFormControl formControl = x.getFormControl();

		// focusable if neither linkedControl nor href is set, or for show and
		// list class forms
		boolean canFocus = (isEmpty(formControl.getAttribute("linkedControl")) && isEmpty(formControl
				.getAttribute("href")))
				|| IFormControl.Util.isShowClassForm(formControl)
				|| IFormControl.Util.isListClassForm(formControl);

		// always return false for a mailto display
		if (canFocus && formControl.getAttribute("displayAs") != null
				&& formControl.getAttribute("displayAs").startsWith("mailto:")) {
			canFocus = false;
		}

		// return false if no schemaRef or propertyRef and caption do not
		// contain anything except for spaces or nbsps
		if (canFocus
				&& isEmpty(formControl.getAttribute("schemaRef"))
				&& isEmpty(formControl.getAttribute("propertyRef")))

			canFocus = !containsOnlySpaces(formControl.getAttribute("caption"));
		return canFocus;
	}

	/**
	 * Null counts as blank. Leading spaces and the 10-character entities are removed one at a
	 * time, so " &amp;nbsp; " yields true and " x" yields false.
	 */
	private static boolean containsOnlySpaces(String caption) {
		if (caption == null)
			return true;
		while (!"".equals(caption)) {
			if (caption.startsWith(" ")) {
				caption = caption.substring(1);
			} else if (caption.startsWith("&amp;nbsp;")) {
				caption = caption.substring(10);
			} else if (caption.startsWith("&amp;#160;")) {
				caption = caption.substring(10);
			} else
				break;
		}
		return ("".equals(caption));
	}

	protected IXMLNode doInsertDom(CreateXSLDocument doc, IXMLNode parent) {
		if ("plaintext".equals(style)) {
			String escapedText = simpleEscape(getFormControl().getAttribute("caption"));
			// The returned node becomes the parent. Plaintext therefore gets none of the p, span
			// or nobr wrappers below.
			return parent.addChild(IXMLNode.SIMPLETEXT, null, null, escapedText);
		}
		// Each wrapper added here and below becomes the new parent. The nesting order is p, styled
		// span, focus span, nobr.
		if (!doc.isInsideLabelGroup() && !doc.isAbsolutePositioning()) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "p");
			if (doc.debug) {
				parent.addAttribute("debugidsIQNMQHHE", "fg8t4tkjhgr");
			}
			String alignStr = null;
			switch (align) {
			case ALIGN_LEFT:
				alignStr = "left";
				break;
			case ALIGN_CENTER:
				alignStr = "center";
				break;
			case ALIGN_RIGHT:
				alignStr = "right";
				break;
			}
			if (alignStr != null)
				parent.addAttribute("align", alignStr);
		}

		if (style != null && href == null) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "span");
			if (doc.debug) {
				parent.addAttribute("debugidsIUQUYOIENQM", "67gh54gbety671");
			}
			parent.addAttribute("class", style);
		}

		if (canFocus) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "span");
			if (doc.debug) {
				parent.addAttribute("debugidsUIMNB", "09843f34985");
			}
			// set the tab index for span only for a non hyperlink
			if (isEmpty(getFormControl().getAttribute("href"))) {
				// Only non-hyperlink text gets a tab index here.
				doc.addTabIndex(parent, -1, doc.getTabIndexOffset() + doc.getCurrentControlCount());
			}
		}

		// Saved so that finishInsertDom can restore the outer state. A nested non-breaking text
		// then sees isInsideNobr and adds no second nobr.
		docInsideNoBreak = doc.isInsideNobr();
		if (!breaks && !doc.isInsideNobr()) {
			parent = parent.addChild(IXMLNode.ELEMENT, null, "nobr");
			if (doc.debug) {
				if (parent.getNamespace() == null || parent.getNamespace().length() == 0) {
					parent.addAttribute("debugidsIEPEUF", "uge734kbfg");
				}
			}
			doc.setInsideNoBreak(true);
		}
		return parent;
	}

	public void finishInsertDom(CreateXSLDocument doc) {
		doc.setInsideNoBreak(docInsideNoBreak);
	}

	// replaces the entities &lt; &gt; &amp; &quot; by the characters they stand for
	private String simpleEscape(String toEscape) {
		int currentIndex;
		int foundIndex;
		StringBuffer retBuf = new StringBuffer();

		foundIndex = toEscape.indexOf("&lt;");
		currentIndex = 0;
		while (foundIndex >= 0) {
			retBuf.append(toEscape.substring(currentIndex, foundIndex));
			retBuf.append("<");
			currentIndex = foundIndex + 4;
			foundIndex = toEscape.indexOf("&lt;", currentIndex);
		}
		retBuf.append(toEscape.substring(currentIndex));
		toEscape = retBuf.toString();
		retBuf = new StringBuffer();

		foundIndex = toEscape.indexOf("&gt;");
		currentIndex = 0;
		while (foundIndex >= 0) {
			retBuf.append(toEscape.substring(currentIndex, foundIndex));
			retBuf.append(">");
			currentIndex = foundIndex + 4;
			foundIndex = toEscape.indexOf("&gt;", currentIndex);
		}
		retBuf.append(toEscape.substring(currentIndex));
		toEscape = retBuf.toString();
		retBuf = new StringBuffer();

		// &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes "&lt;", not "<". &quot; is
		// decoded after it, so "&amp;quot;" ends up as a quote character. The caption must be
		// non-null.
		foundIndex = toEscape.indexOf("&amp;");
		currentIndex = 0;
		while (foundIndex >= 0) {
			retBuf.append(toEscape.substring(currentIndex, foundIndex));
			retBuf.append("&");
			currentIndex = foundIndex + 5;
			foundIndex = toEscape.indexOf("&amp;", currentIndex);
		}
		retBuf.append(toEscape.substring(currentIndex));
		toEscape = retBuf.toString();
		retBuf = new StringBuffer();

		foundIndex = toEscape.indexOf("&quot;");
		currentIndex = 0;
		while (foundIndex >= 0) {
			retBuf.append(toEscape.substring(currentIndex, foundIndex));
			retBuf.append("\"");
			currentIndex = foundIndex + 6;
			foundIndex = toEscape.indexOf("&quot;", currentIndex);
		}
		retBuf.append(toEscape.substring(currentIndex));
		return retBuf.toString();
	}
}
