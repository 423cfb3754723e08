/*
 * Base for text-valued controls; reads two display options at construction for subclasses.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;

abstract class TextValue extends Control {

	protected static final int EMPTY_NO_COLUMN = 0;
	protected static final int EMPTY_EMPTY_COLUMN = 1;
	protected int empty;
	protected boolean disableOutputEscaping;

	TextValue(IFormControl fc) {
		super(fc);
		// Only "noColumn" or "no column", in any case, select no column; null or any other value
		// gives an empty column.
		String val = getFormControl().getAttribute("empty");
		if ("noColumn".equalsIgnoreCase(val) || "no column".equalsIgnoreCase(val))
			empty = EMPTY_NO_COLUMN;
		else
			empty = EMPTY_EMPTY_COLUMN;

		val = getFormControl().getAttribute("displayHtml");
		disableOutputEscaping = "true".equalsIgnoreCase(val);
	}
}
