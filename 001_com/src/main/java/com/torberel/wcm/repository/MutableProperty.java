package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A concrete (==mutable) implementation of IMutableProperty.
 */
public class MutableProperty extends Property implements IMutableProperty, Serializable {

    /**
     * Creates a mutable property from the given property.
     */
    protected MutableProperty(Property p) {
        super(p);
    }

    /**
     * Creates a property of simple type <code>String</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>String</code>.
     **/
    public MutableProperty(IPropertyName propertyName, String value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a property of simple type <code>Date</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>Date</code>.
     **/
    public MutableProperty(IPropertyName propertyName, Date value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a property of simple type <code>Boolean</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>Boolean</code>.
     **/
    public MutableProperty(IPropertyName propertyName, Boolean value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a property of simple type <code>Integer</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>Integer</code>.
     **/
    public MutableProperty(IPropertyName propertyName, Integer value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a property of simple type <code>Long</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>Long</code>.
     **/
    public MutableProperty(IPropertyName propertyName, Long value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a property of simple type <code>XMLMarkup</code> with the given name
     * and the given <i>value</i>. This constructor can be used only if the property type is
     * single-valued and <code>XMLMarkup</code>.
     **/
    public MutableProperty(IPropertyName propertyName, XMLMarkup value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a multi-valued property of the given type, with the given name
     * and the given values.
     **/
    public MutableProperty(IPropertyName propertyName, PropertyType propertyType, List values) throws ResourceException {
        super(propertyName, propertyType, values);
    }

    /**
     * <i>value</i> should be of one of the property types defined in PropertyType
     */
    public MutableProperty(IPropertyName propertyName, Object value) throws ResourceException {
        super(propertyName, value);
    }

    /**
     * Creates a simple type <code>String</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>String</code>.
     */

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, String value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a simple type <code>Date</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>Date</code>.
     */
    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Date value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a simple type <code>Boolean</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>Boolean</code>.
     */

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Boolean value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a simple type <code>Integer</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>Integer</code>.
     */
    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Integer value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a simple type <code>Long</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>Long</code>.
     */
    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Long value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a simple type <code>XMLMarkup</code> property of the given definition, with the given name
     * and the given <i>value</i>. This constructor can be used only if the property definition is
     * single-valued and <code>XMLMarkup</code>.
     */

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, XMLMarkup value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a property of the given definition, with the given name
     * and the given <i>value</i>.
     */
    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Object value) throws ResourceException {
        super(propertyName, def, value);
    }

    /**
     * Creates a multi-valued property of the given definition, with the given name
     * and the given <i>values</i> (as <code>List</code>)
     */
    public MutableProperty(IPropertyName propertyName, IPropertyDef def, List values) throws ResourceException {
        super(propertyName, def, values);
    }

    /**
     * The constructors from here on match the ones above without attributes, but also pass the
     * given attributes to Property.
     */
    public MutableProperty(IPropertyName propertyName, String value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, Date value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, Boolean value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, Integer value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, Long value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, XMLMarkup value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, Object value, Properties attributes) throws ResourceException {
        super(propertyName, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, PropertyType propertyType, List values, Properties attributes) throws ResourceException {
        super(propertyName, propertyType, values, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, String value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Date value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Boolean value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Integer value, Properties attributes) throws ResourceException {
        super(propertyName, def, value,  attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Long value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, XMLMarkup value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, Object value, Properties attributes) throws ResourceException {
        super(propertyName, def, value, attributes);
    }

    public MutableProperty(IPropertyName propertyName, IPropertyDef def, List values, Properties attributes) throws ResourceException {
        super(propertyName, def, values, attributes);
    }

    /**
     * Sets the value of the property to be valid for <code>INTEGER</code>
     * type
     */
    public void setIntValue(int value) throws ResourceException {
        // The type is checked before any field changes, so a mismatched call leaves the property
        // as it was. The typed and string forms are set together so they stay in step: 42 becomes
        // Integer 42 and "42".
        if (!getType().equals(PropertyType.INTEGER)) {
            throw new ResourceException("Property type is not INTEGER");
        }
        m_value_object = new Integer(value);
        m_value = String.valueOf(value);
    }

    /**
     * Sets the value of the property to be valid for <code>DATE</code>
     * type
     */
    public void setDateValue(Date value) throws ResourceException {
        // m_dateValue gets its own copy of the time, while m_value_object keeps the caller's Date
        // instance. A null value throws NullPointerException at getTime().
        if (!getType().equals(PropertyType.DATE)) {
            throw new ResourceException("Property type is not DATE");
        }

        m_value_object = value;
        m_dateValue = new Date(value.getTime());
        // The string form is Date.toString(), so its text depends on the JVM default time zone.
        m_value = value.toString();
    }

    /**
     * value is in milliseconds since the epoch. Unlike setDateValue, m_dateValue and
     * m_value_object here refer to the same new Date.
     */
    public void setDateValueFromLong(long value) throws ResourceException {
        if (!getType().equals(PropertyType.DATE)) {
            throw new ResourceException("Property type is not DATE");
        }
        m_dateValue = new Date(value);
        m_value_object = m_dateValue;
        m_value = m_dateValue.toString();
    }

    /**
     * Sets the value of the property to be valid for <code>STRING</code>
     * type
     */
    public void setStringValue(String value) throws ResourceException {
        if (!getType().equals(PropertyType.STRING)) {
            throw new ResourceException("Property type is not STRING");
        }
        // Both fields refer to the same String. No null check is made.
        m_value = value;
        m_value_object = value;
    }

    /**
     * Sets the value of the property to be valid for <code>LONG</code>
     */
    public void setLongIntValue(long value) throws ResourceException {
        if (!getType().equals(PropertyType.LONG)) {
            throw new ResourceException("Property type is not LONG");
        }
        // For example, 5000000000L becomes Long 5000000000 and "5000000000".
        m_value_object = new Long(value);
        m_value = String.valueOf(value);
    }

    /**
     * Sets the value of the property to be valid for <code>BOOLEAN</code>
     * type
     */
    public void setBooleanValue(boolean value) throws ResourceException {
        if (!getType().equals(PropertyType.BOOLEAN)) {
            throw new ResourceException("Property type is not BOOLEAN");
        }
        // The string form is always "true" or "false".
        m_value_object = new Boolean(value);
        m_value = m_value_object.toString();
    }

    /**
     * Sets the value of the property to be valid for multivalued types
     */
    public void setValues(List values) throws ResourceException {
        // Every element is validated before the list is replaced. One bad element throws and
        // leaves the old values untouched. A null list throws NullPointerException, and an empty
        // list clears the values.
        if (!isMultivalued()) {
            throw new ResourceException("Property type is not multi-valued");
        }

        Iterator it = values.iterator();
        while (it.hasNext()) {
            validateType(it.next());
        }
        // The values are copied into a new list, so later changes to the caller's list do not
        // reach this property.
        m_values = new ArrayList(values);
    }

    /**
     * Adds the given value as the last value of the multi-valued property
     */
    public void addValue(Object value) throws ResourceException {
        if (!isMultivalued()) {
            throw new ResourceException("Property type is not multi-valued");
        }

        validateType(value);

        // m_values may still be null for a property that has not had values yet.
        if (m_values == null)
            m_values = new ArrayList();

        m_values.add(value);
    }

    /**
     * Sets the <code>index</code>-th value of the multi-valued property
     * as the given value
     */
    public void setValue(int index, Object value) throws ResourceException {
        if (!isMultivalued()) {
            throw new ResourceException("Property type is not multi-valued");
        }

        // Validation happens before the list is touched, so a rejected value changes nothing.
        validateType(value);

        // index must be between 0 and size-1, because set() replaces an element and never appends.
        // A null m_values ends in NullPointerException, which the generic catch wraps in a
        // ResourceException.
        try {
            m_values.set(index, value);
        }
        catch (IndexOutOfBoundsException ex) {
            throw new ResourceException("Index out of bounds");
        }
        catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }

    /**
     * Removes the <code>index</code>-th value of the multi-valued property
     */
    public void removeValue(int index) throws ResourceException {
        if (!isMultivalued()) {
            throw new ResourceException("Property type is not multi-valued");
        }

        // Later values shift down by one index. Bounds and null handling are the same as in
        // setValue.
        try {
            m_values.remove(index);
        }
        catch (IndexOutOfBoundsException ex) {
            throw new ResourceException("Index out of bounds");
        }
        catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }

    /**
     * Returns this object, not a copy, so changes made through the result apply here.
     */
    @Override
    public IMutableProperty getMutable() {
        return this;
    }

    /**
     * The attribute set is created on first use. Properties.setProperty rejects a null name or
     * value with NullPointerException.
     */
    public void setAttribute(String name, String value) throws ResourceException {
        if (m_attributes == null) {
            m_attributes = new Properties();
        }
        m_attributes.setProperty(name, value);
    }

    /**
     * Stores the caller's Properties object itself. null is accepted, and a later setAttribute
     * then starts a new set.
     */
    public void setAttributes(Properties attributes) throws ResourceException {
        m_attributes = attributes;
    }

    /**
     * Does nothing when no attributes exist.
     */
    public void removeAttribute(String name) throws ResourceException {
        if (m_attributes == null) {
            return;
        }
        m_attributes.remove(name);
    }
}
