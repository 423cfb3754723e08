/*
 * Returns a filter manager's type, rejecting null with an IllegalArgumentException instead of
 * dereferencing it.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.repository.enums.FilterType;

public class FilterManagerInterpreter
{
	public static final FilterType getType(IFilterManager fm)
	{
		if(fm==null)
		{
			throw new IllegalArgumentException("Parameter IFilterManager must not be null");
		}
		return fm.getType();
	}
}
