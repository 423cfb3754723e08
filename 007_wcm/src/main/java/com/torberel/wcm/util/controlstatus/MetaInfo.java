/*
 * Fixed set of four meta-information kinds, each built with its own integer code from 1 to 4; the
 * private constructor keeps these the only instances, and they serve as keys in MetaInfoMap.
 */
package com.torberel.wcm.util.controlstatus;

import com.torberel.wcm.util.enums.AbstractEnum;

public final class MetaInfo extends AbstractEnum {
	
	public static final MetaInfo LABEL = new MetaInfo(1);
	public static final MetaInfo TOOLTIP = new MetaInfo(2);
	public static final MetaInfo IMAGE = new MetaInfo(3);
	public static final MetaInfo ERRORMESSAGE = new MetaInfo(4);
	
	private MetaInfo(int fromJsp) {
		super(fromJsp);
	}
	
}
