package com.torberel.wcm.app.xfbuilder.client.util.split;

import java.util.EventObject;

/**
 * An event occurring if an <code>ExpandableSplitPane</code>
 * state has been changed, i.e. if it was expanded or collapsed.
 */
public class ExpandEvent extends EventObject {
	/**
	 * Represents the case where the state of an <code>ExpandableSplitPane</code> is changed. 
	 *
	 */
	public static final int EXPAND = 0;
	public static final int COLLAPSE = 1;
	public static final int LEFT = 0;
	public static final int TOP = 0;
	public static final int RIGHT = 1;
	public static final int BOTTOM = 1;
	public ExpandEvent (Object source, int stateChange, int direction) {
		super(source);
		this.stateChange = stateChange;
		this.direction = direction;
	}
	
	/**
	 * Returns the state change of the source, that either
	 * <code>ExpandEvent.EXPAND</code> or <code>ExpandEvent.COLLAPSE</code>.
	 * @return	The state change
	 */
	public int getStateChange(){
		return this.stateChange;
	}
	/**
	 * Returns whether this event occurs in the left, right, top or bottom
	 * component.
	 * @return	The direction of the state change, that can be <code>LEFT,RIGHT,TOP or BOTTOM</code>
	 */
	public int getDirection(){
		return this.direction;
	}
	private int stateChange;
	private int direction;
}
