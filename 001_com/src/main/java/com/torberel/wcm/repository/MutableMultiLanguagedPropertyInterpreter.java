/*
 * Exposes a multi-languaged property's type through a static accessor that rejects a null instance
 * with IllegalArgumentException before delegating.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

public class MutableMultiLanguagedPropertyInterpreter {
	public static PropertyType getType(MutableMultiLanguagedProperty instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter MutableMultiLanguagedProperty must not be null");
		return instance.getType();
	}
}
