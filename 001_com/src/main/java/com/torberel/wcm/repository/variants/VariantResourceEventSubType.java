/*
 * Defines described enumeration values for variant event sub types, with ids 1 to 3 matching the
 * CREATE, UPDATE_CONTENT and DELETE codes in IVariantResourceEvent.EVENT_SUB_TYPE.
 */
package com.torberel.wcm.repository.variants;

import com.sap.netweaver.bc.rf.util.enums.EnumWithDescription;

public class VariantResourceEventSubType
	extends EnumWithDescription {

	public static final VariantResourceEventSubType CREATE
		= new VariantResourceEventSubType(1, "Create");
	
	public static final VariantResourceEventSubType UPDATE_CONTENT
		= new VariantResourceEventSubType(2, "Update content");
	
	public static final VariantResourceEventSubType DELETE
		= new VariantResourceEventSubType(3, "Delete");
	
	/**
	 * Private, so these three constants are the only instances.
	 */
	private VariantResourceEventSubType(int id, String description) {
		
		super(id, description, false);
	}
	
}
