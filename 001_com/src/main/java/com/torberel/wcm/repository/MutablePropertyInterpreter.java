/*
 * Static factories that build a new MutableProperty from a name, a property type and a list of
 * values, with or without attributes. The instance argument is only checked for null and is
 * otherwise ignored, so the result is always a fresh object and never the one passed in.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

import java.util.List;
import java.util.Properties;

public class MutablePropertyInterpreter {


    public static MutableProperty newInstance_MutableProperty(MutableProperty instance,
                                                              IPropertyName propertyName,
                                                              PropertyType propertyType,
                                                              List values) throws ResourceException {
        // A null instance is rejected with an IllegalArgumentException before any property is
        // built, even though nothing is read from it.
        if (instance == null)
            throw new IllegalArgumentException("Parameter MutableProperty must not be null");

        return new MutableProperty(propertyName,
				                   propertyType,
                                   values);
    }

	/**
	 * Same as the three-argument form, but also hands the attributes to the new property's
	 * constructor.
	 */
	public static MutableProperty newInstance_MutableProperty(MutableProperty instance,
                                                              IPropertyName propertyName,
                                                              PropertyType propertyType,
                                                              List values,
                                                              Properties attributes) throws ResourceException {
        if (instance == null)
            throw new IllegalArgumentException("Parameter MutableProperty must not be null");

        return new MutableProperty(propertyName,
				                   propertyType,
                                   values,
								   attributes
								  );
    }

}
