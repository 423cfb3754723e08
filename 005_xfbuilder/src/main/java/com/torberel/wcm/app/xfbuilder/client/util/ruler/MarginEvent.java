/*
 * Carries one margin change from its source to margin listeners. It holds the orientation
 * (HORIZONTAL or VERTICAL, not checked), the previous margin and the new one.
 */
package com.torberel.wcm.app.xfbuilder.client.util.ruler;

public class MarginEvent extends java.util.EventObject {

	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;

	private int orientation;
	private int margin; // the new margin
	private int oldMargin;

	/**
	 * The old margin comes before the new one in the argument list.
	 */
	public MarginEvent(Object source, int orientation, int oldMargin, int newMargin) {
		super(source);
		this.orientation = orientation;
		margin = newMargin;
		this.oldMargin = oldMargin;
	}

	public int getOrientation() {
		return orientation;
	}
	
	public int getMargin() {
		return margin;
	}

	public int getOldMargin() {
		return oldMargin;
	}

}
