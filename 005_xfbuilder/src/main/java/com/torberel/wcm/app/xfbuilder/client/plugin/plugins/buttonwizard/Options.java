/*
 * A mutable settings record shared with OptionDialog: integer codes for type, dialog result,
 * layout and size, plus parallel per-function arrays. The state stays CANCEL unless OK is pressed.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard;

class Options {

	/**
	 * Codes repeat across categories, e.g. BUTTONS and OK are both 1, so each code is meaningful
	 * only in its own field.
	 */
	public static final int BUTTONS = 1;
	public static final int LABELS  = 2;
	public static final int OK      = 1;
	public static final int CANCEL  = 2;
	public static final int SINGLE  = 1;
	public static final int GROUP   = 2;
	public static final int SMALL  = 1;
	public static final int MEDIUM  = 2;
	public static final int LARGE  = 3;
	public static final int DYNAMIC = 4;

	int type = BUTTONS;
	int state = CANCEL;
	int layout = GROUP;
	int size = MEDIUM;
	Boolean[] selected;
	String[] functions;
	String[] captions;

	/**
	 * Keeps the array references without copying them, so the dialog's edits reach the caller's
	 * arrays.
	 */
	Options(String[] functions, Boolean[] selected, String[] captions) {
		this.functions = functions;
		this.selected = selected;
		this.captions = captions;
	}
};
