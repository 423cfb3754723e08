package com.torberel.wcm.repository;

import com.sap.tc.logging.Location;

import java.util.List;

/**
 * Used to filter {@link IResource}. <i>See the comments for {@link PropertySelectorItem.pass(IProperty checkProp)}
 * for details.</i><br/>
 * "Not immutable": Please don't store any WcmObject in this class which also implements IMutable (Please prevent the user
 * from changing any parameters of the storage afterwards) e.g. by use of alreadyMutable-Flag
 * 
 */
public final class PropertySelectorItem
{
	private static Location log = Location.getLocation(PropertySelectorItem.class.getName()); 	
	
	/**
	 * true means the filter property's values must match; false means they must not.
	 */
	private boolean include = true; // includes the properties
	private com.torberel.wcm.repository.IProperty property = null;

	/**
	 * @param include filter "include" properties
	 * @param property a property to be compared
	 */
	public PropertySelectorItem(boolean include, com.torberel.wcm.repository.IProperty property)
	{
		// A null property is rejected here, so later code never checks getProperty() for null.
		if (property == null)
		{
			throw new NullPointerException("The parameter <property> must not be null");
		}

		this.include = include;
		this.property = property;
	}

	/**
	 * Should the properties be excluded or be include?
	 * 
	 * @return <i>true</i> : filter the properties included by <i>property</i></br>
	 * <i>false</i> : filter the properties not included by <i>property</i>
	 */
	private boolean getInclude()
	{
		return include;
	}

	private com.torberel.wcm.repository.IProperty getProperty()
	{
		return property;
	}

	/**
	 * @return Delivers the Propertyname of the included Property
	 */
	public com.torberel.wcm.repository.IPropertyName getPropertyName()
	{
		return property.getPropertyName();
	}

	/** 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "PropertySelectorItem with Include-Mode set to <"
			+ getInclude()
			+ ">, Property <"
			+ getProperty().getPropertyName()
			+ "> with value <"
			+ getProperty().toString()
			+ ">";
	}
	
	/**
	 * This is the actual filter for resources based on properties.<br/>
	 * 
	 * @param checkProp the property value to compare to the one in the filter
	 * @return <i>true</i> the resource matching to the filter, else <i>false</i>
	 * @throws com.torberel.wcm.repository.ResourceException if the property values cannot be read
	 */
	public boolean pass(com.torberel.wcm.repository.IProperty checkProp) throws com.torberel.wcm.repository.ResourceException
	{
		// A null-Property means always not included.
		if (checkProp == null)
			return !getInclude();

		// Properties with value-type mismatch are not passable and filtered out		
		if (!checkProp.getType().equals(getProperty().getType()))
		{	
			// A type mismatch fails in both include and exclude mode; it is not treated as "no
			// match".
			if (log.beWarning())
			{
				log.warningT("Mismatch in property types, will filter resource out. Type of resource property is <"
					             + checkProp.getType().toString()
                	         + ">, Type of filter property is <"
							 + getProperty().getType().toString()
							 + ">");
			}
			return false;
		}

		// A multivalued filter checks each of its values. A single-valued filter checks its one
		// value against the resource property.
		if (getProperty().isMultivalued())
		{
			// Property in selector is multivalued, each of its values is checked against the property to be checked
			return passMultiValued(checkProp);
		}
		else
		{
			return checkPropertyValue(getProperty().getValue(), checkProp);
		}
	}
	
	/**
	 * In "include"-mode the resource passes if at least one value of the filter property matches,
	 * in "exclude"-mode it passes only if every value of the filter property passes the check.
	 * @param checkProp 
	 * @return true if the resource matches the filter
	 */
	private boolean passMultiValued(com.torberel.wcm.repository.IProperty checkProp) throws com.torberel.wcm.repository.ResourceException
	{
		// For an empty value list, include mode returns false and exclude mode returns true.
		List sel_props = getProperty().getValues();
		// Walks from the last value to the first; this order does not change the result, only
		// which value ends the loop.
		int sel_prop_count = sel_props.size() -1;
		if (getInclude())
		{
			// one matching value is enough to pass
			for (; sel_prop_count >= 0; sel_prop_count--)
			{
				// Example: filter values [a, b] in include mode and a resource value of b. The
				// check of a fails, b passes, so the result is true.
				if (checkPropertyValue(sel_props.get(sel_prop_count), checkProp))
				{
					return true;
				}	
			}
			return false;
		}
		// one value not passing rejects the property to be checked
		for (; sel_prop_count >= 0; sel_prop_count--)
		{
			// Example: in exclude mode with filter values [a, b], a resource value of b passes for
			// a and fails for b, so the resource is rejected.
			if (!checkPropertyValue(sel_props.get(sel_prop_count), checkProp))
			{
				return false;
			}	
		}
		return true;
	}
	
	/**
	 * Checks a single value of the filter property against the resource property, depending on the inclusion mode.
	 * @param value the value the filter property contains
	 * @param resProp the resource property to be checked against the value
	 * @return true if the filter would pass
	 * @throws com.torberel.wcm.repository.ResourceException
	 */
	private boolean checkPropertyValue(Object value, com.torberel.wcm.repository.IProperty resProp) throws com.torberel.wcm.repository.ResourceException {
		// If only one is false and not the other pass fails (XOR)
		if (resProp.isMultivalued())
		{
			
			// With a multivalued resource property, a match means its value list contains this
			// value.
			if (getInclude() != (resProp.getValues()).contains(value))
			{
				if (log.beDebug())
					log.debugT("property does not match - filter out current resource: " + resProp.getPropertyName() 
							 + " current values: " + resProp.getValues() + ", expected value: " + value 
							 + ", inclusion mode: " + include);
				return false;
			}
		}
		else
		{
			// Fails when the match result differs from the mode. Include needs equality and
			// exclude needs inequality.
			if (getInclude() != (value.equals(resProp.getValue())))
			{	
				if (log.beDebug())
					log.debugT("property does not match - filter out current resource: " + resProp.getPropertyName() 
							 + " current value: " + resProp.getValue() + ", expected value: " + value 
							 + ", inclusion mode: " + include);
				return false;
			}
		}
		return true;
	}
	

}
