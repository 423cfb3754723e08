/*
 * Static entry points that read or build property definitions by handing each call straight to
 * PropertyDef. getType rejects a null definition before asking it for its type. The valueOf
 * overloads go through PropertyDef.valueOf, while every newInstance_PropertyDef overload calls a
 * PropertyDef constructor with the same arguments in the same order.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Properties;

/** 
 * Does the type checking, so that nobody else has to do this.
 *
 */
public class PropertyDefInterpreter 
{
	public static PropertyType getType(IPropertyDef instance)
	{
		// A null definition fails here with IllegalArgumentException instead of a
		// NullPointerException from the call below.
		if (instance == null)
		{
			throw new IllegalArgumentException("Parameter IPropertyDef must not be null");
		}
		return instance.getType();
	}
	public static PropertyDef valueOf(PropertyType type, boolean isMultivalued)
	{
		return PropertyDef.valueOf(type, isMultivalued);
	}
	public static PropertyDef valueOf(PropertyType type, boolean isMultivalued, boolean isReadOnly, boolean isHidden)
	{
		return PropertyDef.valueOf(type, isMultivalued, isReadOnly, isHidden);
	}
	public static PropertyDef newInstance_PropertyDef(PropertyType type, boolean isMultivalued)
	{
		return new PropertyDef(type, isMultivalued);
	}

	/**
	 * The two longer overloads declare ResourceException from the PropertyDef constructor; the
	 * two-argument one declares none.
	 */
	public static PropertyDef newInstance_PropertyDef(PropertyType type, boolean isMultivalued, boolean isRequired, boolean isReadonly, boolean isIndexed, boolean isHidden)
		throws ResourceException
	{
		return new PropertyDef(type, isMultivalued, isRequired, isReadonly, isIndexed, isHidden);
	}

	public static PropertyDef newInstance_PropertyDef(PropertyType type, boolean isMultivalued, boolean isRequired, boolean isReadonly, boolean isIndexed, boolean isHidden, Properties attributes)
		throws ResourceException
	{
		return new PropertyDef(type, isMultivalued, isRequired, isReadonly, isIndexed, isHidden, attributes);
	}
}
