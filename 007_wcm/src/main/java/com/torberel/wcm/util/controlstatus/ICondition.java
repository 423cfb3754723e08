/*
 * Validates a value, either as a plain yes/no answer or as StatusInformation describing the
 * result.
 */
package com.torberel.wcm.util.controlstatus;

public interface ICondition {
	public boolean isValid(Object value);
	
	public StatusInformation getValidity(Object value);
}
