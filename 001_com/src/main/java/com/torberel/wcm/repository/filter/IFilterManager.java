package com.torberel.wcm.repository.filter;

import com.torberel.wcm.repository.enums.FilterType;

/**
 * This interface is implemented by all filter manager, 
 * independent of their sub types. 
 */
public interface IFilterManager
{
	
	/**
	 * Used by AbstractFilterManager.getProperties and FilterManagerInterpreter.
	 */
	public FilterType getType();
}
