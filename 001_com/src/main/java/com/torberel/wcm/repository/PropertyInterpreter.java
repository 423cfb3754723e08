/*
 * Builds Property objects and reads property types. getType checks its argument for null before
 * delegating, and both factories pass their arguments unchanged to Property.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

import java.util.List;

/** 
 * Does the type checking, so that nobody else has to do this.
 *
 */
public class PropertyInterpreter 
{
	/**
	 * Unlike the two factories, this is an instance method, so it needs a PropertyInterpreter
	 * object.
	 */
	public PropertyType getType(IProperty instance)
	{
		if (instance == null)
		{
			throw new IllegalArgumentException("Parameter IPropertyFilter must not be null");
		}
		return instance.getType();
	}
	public static  Property newInstance_Property(IPropertyName name, PropertyType type, List values)
		throws ResourceException
	{
		return new Property(name, type, values);
	}

	public static IProperty createPropertyFromStringValue(IPropertyName name, PropertyType type, String svalue)
		throws com.torberel.wcm.repository.ResourceException
	{
		return Property.createPropertyFromStringValue(name, type, svalue);
	}
}
