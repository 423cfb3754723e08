package com.torberel.wcm;

public class WcmObject {

	// constants defining how to order resources in a collection
	public static final int ORDER_TYPE_NONE = 0;
	/**
	 * An int left at its default 0 equals ORDER_TYPE_NONE.
	 */
	public static final int ORDER_TYPE_MANUAL = 1;

}
