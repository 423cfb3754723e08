/*
 * Marks a Field as IExecutable without adding behaviour; both constructors pass every argument
 * unchanged to the matching Field constructor.
 */
package com.torberel.wcm.util.controlstatus;

import java.util.HashMap;
import java.util.Locale;

public class ExecutableField extends Field implements IExecutable{
	
	public ExecutableField(FieldIdentifier ID, String value, HashMap metaInfo, boolean isReadonly, ICondition validator, Locale locale){
		super(ID, value, metaInfo, isReadonly, validator, locale);
	}
	
	public ExecutableField(FieldIdentifier ID, String value, HashMap metaInfo, Locale locale){
		super(ID, value, metaInfo, locale);
	}

}
