/*
 * Holds one named repository property whose value is a string, integer, long, boolean, date or XML
 * markup. The value can be single or a list, and the property can carry an optional table of
 * string attributes. Every constructor first fixes the name, type, multivalued flag and
 * definition, either from a given IPropertyDef or through PropertyDef.valueOf, and then stores the
 * value. A single value is kept as its object and usually also as a string, while a date is kept
 * in its own Date field and turned into text only when asked. Static helpers build the fixed
 * system properties, test a name against the system names, and rebuild a property from its type
 * plus a string through the nested converter and date parser.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.WcmObject;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TimeZone;

public class Property extends WcmObject implements IProperty, Serializable {
    
    /**
     * Identity of the property: equals and hashCode look only at this name, never at the value.
     */
    private final IPropertyName m_name;
    private final boolean m_isMultivalued;
    private final PropertyType m_type;
    /**
     * Never null once a constructor finishes: the def-based constructors reject a null def, and
     * all the others build one from the type and multivalued flag.
     */
    private final IPropertyDef m_def;
    
    // default value representation
    protected String m_value = null;
    // java object representation of value
    protected Object m_value_object = null;
    // value representation if type=date
    protected Date m_dateValue = null;
    // value representation if multivalued
    protected List m_values = null;
    // attributes as strings
    protected Properties m_attributes = null;
    
    /**
     * Filled lazily on the first isSystemProperty call, under the class lock of that synchronized
     * method.
     */
    private static IPropertyName[] g_systemNames = null;
    
    /**
     * Sets both the array size and the scan bound in isSystemProperty, so adding a system name
     * needs this count raised and a new slot filled.
     */
    private static final int FIXED_COUNT = 17;

    /**
     * Chains to the type constructor, which rejects a null name, and then keeps the same string as
     * both text and object; a null value is stored as is.
     */
    public Property (IPropertyName name, String value ) throws ResourceException {
        this(name,PropertyType.STRING,false);
        m_value=value;
        m_value_object=(Object)value;
    }

    /**
     * Only m_dateValue is set and m_value stays null, so getValueAsString formats the date afresh
     * on each call.
     */
    public Property (IPropertyName name, Date value ) throws ResourceException {
       this(name,PropertyType.DATE,false);
       m_dateValue = value;
       m_value_object=(Object)value;
    }

    /**
     * A null Boolean fails with a NullPointerException at toString; the Integer, Long and
     * XMLMarkup forms below behave the same way.
     */
    public Property (IPropertyName name, Boolean value ) throws ResourceException {
       this(name,PropertyType.BOOLEAN,false);
       m_value = value.toString();    
       m_value_object=(Object)value;
     }

    public Property (IPropertyName name, Integer value ) throws ResourceException {
       this(name,PropertyType.INTEGER,false);
       m_value = value.toString(); 
       m_value_object=(Object)value;
    }

    public Property (IPropertyName name, Long value ) throws ResourceException {
        this(name,PropertyType.LONG,false);
        m_value = value.toString(); 
        m_value_object=(Object)value;
    }

    public Property (IPropertyName name, XMLMarkup value ) throws ResourceException {
        this(name,PropertyType.XML,false);
        m_value = value.toString(); 
        m_value_object=(Object)value;
    }

    /**
     * Builds a multivalued property whose elements must all match the given type.
     */
    public Property (IPropertyName name, PropertyType type, List values ) throws ResourceException {
        this(name,type,true);
       if ( values != null ) {
          // Each element is checked against getType, walking from the last element to the first;
          // the first mismatch throws and no property is built.
          for ( int count = values.size()-1; count >= 0; --count )
             validateType(values.get(count) );
          // Copies the list before wrapping it, so later changes to the caller's list do not show
          // here; a null list leaves m_values null, and getValues then returns an empty list.
          m_values = Collections.unmodifiableList(new ArrayList(values));
       }
    }

    /**
     * Infers the type from the value's runtime class in the order below. A value of any other
     * class, including null, reaches the final branch, where building the message calls getClass
     * on it, so null ends in a NullPointerException.
     */
    public Property (IPropertyName name, Object value ) throws ResourceException {
       if ( name == null )
          throw new NullPointerException();
       m_name = name;
       m_isMultivalued=false;
       
       // find type by the value object
       if ( value instanceof String )
          m_type = PropertyType.STRING;
       else if ( value instanceof Integer )
          m_type = PropertyType.INTEGER;
       else if ( value instanceof Long )
          m_type = PropertyType.LONG;
       else if ( value instanceof Boolean )
          m_type = PropertyType.BOOLEAN;
       else if ( value instanceof Date ){
          m_type = PropertyType.DATE;
          // The date also goes to m_dateValue, so string output for this property comes from the
          // date formatter and not from m_value.
          m_dateValue = (Date)value;
       }else if ( value instanceof XMLMarkup )
           m_type = PropertyType.XML;
       else
          throw new ResourceException("Illegal property value instance: " + value.getClass().getName());
       
       // The definition can only be derived after the type branch has chosen m_type.
       m_def = PropertyDef.valueOf(m_type,m_isMultivalued);
       m_value = value.toString();
       m_value_object=value;
    }

    // constructor for single valued properties by type
    public Property (IPropertyName name, IPropertyDef def, String value ) throws ResourceException {
       // The chained constructor rejects a null name or def and takes type and multivalued from
       // the def before the type check below runs.
       this(name,def);
       if ( !def.getType().equals(PropertyType.STRING ) )
          throw new ResourceException("PropertyType in PropertyDef is not STRING");
       // Unlike the three-argument variant with attributes that takes no def, this one accepts a
       // null string.
       m_value = value;
       m_value_object=(Object)value;
    }

    public Property (IPropertyName name, IPropertyDef def, Date value ) throws ResourceException {
       // A null date is accepted here and leaves m_dateValue null, so getDateValue falls back to
       // parsing m_value, which is null, and returns null.
       this(name,def);
       if ( !def.getType().equals(PropertyType.DATE ) )
          throw new ResourceException("PropertyType in PropertyDef is not DATE");
       m_dateValue = value;
       m_value_object=(Object)value;

    }

    public Property (IPropertyName name, IPropertyDef def, Boolean value ) throws ResourceException {
       this(name,def);
       if ( !def.getType().equals(PropertyType.BOOLEAN ) )
          throw new ResourceException("PropertyType in PropertyDef is not BOOLEAN");
       m_value = value.toString();    
       m_value_object=(Object)value;
    }

    public Property (IPropertyName name, IPropertyDef def, Integer value ) throws ResourceException {
       this(name,def);
       // The null check comes before the type check, so a null Integer gives a
       // NullPointerException even when the def has another type.
       if(value == null)
              throw new NullPointerException();
       if ( !def.getType().equals(PropertyType.INTEGER ) )
          throw new ResourceException("PropertyType in PropertyDef is not INTEGER");
       m_value = value.toString(); 
       m_value_object=(Object)value;

    }

    public Property (IPropertyName name, IPropertyDef def, Long value ) throws ResourceException {
        this(name,def);
        if ( !def.getType().equals(PropertyType.LONG ) )
           throw new ResourceException("PropertyType in PropertyDef is not LONG");
        m_value = value.toString();
        m_value_object=(Object)value;

     }

    public Property (IPropertyName name, IPropertyDef def, XMLMarkup value ) throws ResourceException {
        this(name,def);
        if(value == null)
           throw new NullPointerException();
        if ( !def.getType().equals(PropertyType.XML ) )
           throw new ResourceException("PropertyType in PropertyDef is not XML");
        m_value = value.toString(); 
        m_value_object=(Object)value;

     }

    /**
     * Generic form: when both def and value are present, the value's class must match the def's
     * type. A null value skips the checks and is stored as null with m_value left null.
     */
    public Property (IPropertyName name, IPropertyDef def, Object value ) throws ResourceException {
       this(name,def);
       if (( def != null ) && ( value != null )){
           if ((def.getType().equals(PropertyType.STRING)) && ( !(value instanceof String) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.INTEGER) && ( !(value instanceof Integer) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.LONG) && ( !(value instanceof Long) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.BOOLEAN) && ( !(value instanceof Boolean ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.DATE) && ( !(value instanceof Date ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.XML) && ( !(value instanceof XMLMarkup ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
       }
       if ( value != null )
           m_value = value.toString();
       
       m_value_object=value;
       // The cast cannot fail here, since a DATE def already forced the value to be a Date or
       // null.
       if ( (def!=null) && (def.getType().equals(PropertyType.DATE ) ) )
           m_dateValue = (Date)value;
    }

    /**
     * The def must be multivalued; each element is then validated against the def's type and the
     * list copied as in the typed list constructor.
     */
    public Property (IPropertyName name, IPropertyDef def, List values ) throws ResourceException {
       this(name,def);
       if ( !def.isMultivalued() )
          throw new ResourceException("PropertyDef is not multi-valued");
       if ( values != null ) {
          for ( int count = values.size()-1; count >= 0; --count )
             validateType(values.get(count) );
          m_values = Collections.unmodifiableList(new ArrayList(values));
       }
    }

    /**
     * Same as the string constructor, but rejects a null value and stores the attribute table by
     * reference, so changes the caller makes later to that table are seen by getAttribute.
     */
    public Property (IPropertyName name, String value, Properties attributes ) throws ResourceException {
        this(name,PropertyType.STRING,false);
        if ( value == null )
           throw new NullPointerException();
        m_value = value;
        m_value_object=(Object)value;
        m_attributes = attributes;
    }

    public Property (IPropertyName name, Date value, Properties attributes ) throws ResourceException {
       this(name,PropertyType.DATE,false);
       if ( value == null )
          throw new NullPointerException();
       m_dateValue = value;
       m_value_object=(Object)value;
       m_attributes = attributes;

    }

    public Property (IPropertyName name, Boolean value, Properties attributes ) throws ResourceException {
       this(name,PropertyType.BOOLEAN,false);
       m_value = value.toString();    
       m_value_object=(Object)value;
       m_attributes = attributes;
     }

    public Property (IPropertyName name, Integer value, Properties attributes ) throws ResourceException {
       this(name,PropertyType.INTEGER,false);
       m_value = value.toString(); 
       m_value_object=(Object)value;
       m_attributes = attributes;

    }

    public Property (IPropertyName name, Long value, Properties attributes ) throws ResourceException {
        this(name,PropertyType.LONG,false);
        m_value = value.toString(); 
        m_value_object=(Object)value;
        m_attributes = attributes;

    }

    public Property (IPropertyName name, XMLMarkup value, Properties attributes ) throws ResourceException {
        this(name,PropertyType.XML,false);
        if(value == null)
           throw new NullPointerException();
        m_value = value.toString(); 
        m_value_object=(Object)value;
       m_attributes = attributes;

     }

    /**
     * Same type inference as the two-argument Object constructor. The multivalued flag and def are
     * assigned after the value here; this is allowed because each final field is still assigned
     * exactly once.
     */
    public Property (IPropertyName name, Object value, Properties attributes ) throws ResourceException {
       if ( name == null )
          throw new NullPointerException();
       m_name = name;

       // find type by the value object
       if ( value instanceof String )
          m_type = PropertyType.STRING;
       else if ( value instanceof Integer )
          m_type = PropertyType.INTEGER;
       else if ( value instanceof Long )
          m_type = PropertyType.LONG;
       else if ( value instanceof Boolean )
          m_type = PropertyType.BOOLEAN;
       else if ( value instanceof Date ){
          m_type = PropertyType.DATE;
          m_dateValue = (Date)value;
       }else if ( value instanceof XMLMarkup )
       m_type = PropertyType.XML;
       else
          throw new ResourceException("Illegal property value instance: " + value.getClass().getName());

       m_value = value.toString();
       m_value_object=value;
    
       m_isMultivalued=false;
       m_def = PropertyDef.valueOf(m_type,m_isMultivalued);
       m_attributes = attributes;
    }

    
    /**
     * The attributes are stored before list validation, but a failed validation still throws, so
     * no property is returned.
     */
    public Property (IPropertyName name, PropertyType type, List values, Properties attributes ) throws ResourceException {
        this(name,type,true);
        m_attributes = attributes;
       if ( values != null ) {
          for ( int count = values.size()-1; count >= 0; --count )
             validateType(values.get(count) );
          m_values = Collections.unmodifiableList(new ArrayList(values));
       }
    }

    
    // constructor for single valued properties by type
    public Property (IPropertyName name, IPropertyDef def, String value, Properties attributes ) throws ResourceException {
       // Checks only the def's type, so a null string is stored as a null value.
       this(name,def);
       if ( !def.getType().equals(PropertyType.STRING ) )
          throw new ResourceException("PropertyType in PropertyDef is not STRING");
       m_value = value;
       m_value_object=(Object)value;
       m_attributes = attributes;
    }

    public Property (IPropertyName name, IPropertyDef def, Date value, Properties attributes ) throws ResourceException {
       this(name,def);
       // A null date is rejected here, unlike the form without attributes.
       if(value == null)
              throw new NullPointerException();
       if ( !def.getType().equals(PropertyType.DATE ) )
          throw new ResourceException("PropertyType in PropertyDef is not DATE");
       m_dateValue = value;
       m_value_object=(Object)value;
       m_attributes = attributes;

    }

    public Property (IPropertyName name, IPropertyDef def, Boolean value, Properties attributes ) throws ResourceException {
       this(name,def);
       if ( !def.getType().equals(PropertyType.BOOLEAN ) )
          throw new ResourceException("PropertyType in PropertyDef is not BOOLEAN");
       m_value = value.toString();    
       m_value_object=(Object)value;
       m_attributes = attributes;

    }

    public Property (IPropertyName name, IPropertyDef def, Integer value, Properties attributes ) throws ResourceException {
       this(name,def);
       if(value == null)
              throw new NullPointerException();
       if ( !def.getType().equals(PropertyType.INTEGER ) )
          throw new ResourceException("PropertyType in PropertyDef is not INTEGER");
       m_value = value.toString(); 
       m_value_object=(Object)value;
       m_attributes = attributes;

    }

    public Property (IPropertyName name, IPropertyDef def, Long value, Properties attributes ) throws ResourceException {
        this(name,def);
        if ( !def.getType().equals(PropertyType.LONG ) )
           throw new ResourceException("PropertyType in PropertyDef is not LONG");
        m_value = value.toString(); 
        m_value_object=(Object)value;
        m_attributes = attributes;

     }

    public Property (IPropertyName name, IPropertyDef def, XMLMarkup value, Properties attributes ) throws ResourceException {
        this(name,def);
        if ( !def.getType().equals(PropertyType.XML ) )
           throw new ResourceException("PropertyType in PropertyDef is not XML");
        m_value = value.toString(); 
        m_value_object=(Object)value;
        m_attributes = attributes;

     }

    public Property (IPropertyName name, IPropertyDef def, Object value, Properties attributes ) throws ResourceException {
       // Matches the generic def constructor above, with the attribute table stored last by
       // reference.
       this(name,def);
       if (( def != null ) && ( value != null )){
           if ((def.getType().equals(PropertyType.STRING)) && ( !(value instanceof String) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.INTEGER) && ( !(value instanceof Integer) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.LONG) && ( !(value instanceof Long) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.BOOLEAN) && ( !(value instanceof Boolean ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.DATE) && ( !(value instanceof Date ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
           if (def.getType().equals(PropertyType.XML) && ( !(value instanceof XMLMarkup ) )) 
               throw new ResourceException("Property value instance does not match type: " + value.getClass().getName());
       }
       if ( value != null )
           m_value = value.toString();
       
       m_value_object=value;
       if ( (def!=null) && (def.getType().equals(PropertyType.DATE ) ) )
           m_dateValue = (Date)value;
       m_attributes = attributes;
    }

    // constructor for multivalued properties.
    public Property (IPropertyName name, IPropertyDef def, List values, Properties attributes ) throws ResourceException {
       // Multivalued form with attributes: the def must be multivalued before attributes or values
       // are stored.
       this(name,def);
       if ( !def.isMultivalued() )
          throw new ResourceException("PropertyDef is not multi-valued");
       m_attributes = attributes;

       if ( values != null ) {
          for ( int count = values.size()-1; count >= 0; --count )
             validateType(values.get(count) );
          m_values = Collections.unmodifiableList(new ArrayList(values));
       }
    }
    
    /**
     * Shares every reference with the source, including the unmodifiable value list, the Date and
     * the attribute table, rather than copying them.
     */
    protected Property(Property other) {
       m_name = other.m_name;
       m_def = other.m_def;
       m_type = other.m_type;
       m_isMultivalued = other.m_isMultivalued;
       
       // copy value references (shallow copy)
       m_value = other.m_value;
       m_value_object = other.m_value_object;
       m_values = other.m_values;
       m_dateValue = other.m_dateValue;
       m_attributes = other.m_attributes;

    }
    
    /**
     * Base for all def-based constructors: both arguments must be non-null, and the type and
     * multivalued flag are read from the def.
     */
    protected Property (IPropertyName propName, IPropertyDef def ) throws ResourceException {
       if ( propName == null )
          throw new NullPointerException();
       m_name = propName;
       if ( def == null )
          throw new NullPointerException();
       m_def = def;
       m_type = m_def.getType();
       m_isMultivalued = def.isMultivalued();
    }
    
    /**
     * Base for all typed constructors: only the name is null-checked, and the type goes straight
     * to PropertyDef.valueOf.
     */
    protected Property ( IPropertyName name, PropertyType type, boolean isMultivalued ) throws ResourceException {
       if ( name == null )
          throw new NullPointerException();
       m_name = name;
       m_type = type;
       m_isMultivalued=isMultivalued;
       m_def = PropertyDef.valueOf(m_type,m_isMultivalued);
    }
    
    // IProperty methods

    public IPropertyName getPropertyName() {
       return m_name;
    }
    
    public PropertyType getType() {
       // m_type is null only if the type constructor received a null type; the def is then asked
       // instead.
       if ( m_type == null )
          return m_def.getType();
       else
          return m_type;
    }
    
    public boolean isMultivalued() {
       return m_isMultivalued;
    }
    
    public IPropertyDef getPropertyDef() {
       return m_def;
    }
    
    /**
     * One formatter for all instances, using the long date and time style of the default locale;
     * DateFormat keeps mutable state, so callers lock on it.
     */
    private static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    /**
     * A date is formatted on every call, so the text follows the JVM's default locale and time
     * zone. Any other property returns its stored string, and a multivalued property, which has no
     * m_value, returns null.
     */
    public String getValueAsString() {
       if(m_dateValue != null) {
           synchronized (df) {
               return df.format(m_dateValue);
           }
       }
       if (m_value != null )
           return m_value;
       return null;
    }

    public boolean getBooleanValue(){
        // Boolean(String) is true only for the text true in any letter case, so a null value or
        // any other text gives false.
        return (new Boolean(m_value)).booleanValue();    
    }
    
    public int getIntValue(){
        // Integer(String) throws a NumberFormatException for null or non-numeric text, for example
        // on a date property, whose m_value is null.
        return (new Integer(m_value)).intValue(); 
     }

    public long getLongIntValue(){
        return (new Long(m_value)).longValue(); 
     }

    /**
     * Unlike getDateValue, returns the stored Date itself without cloning, and falls back to
     * parsing only when no Date is stored.
     */
    protected Date getDateValueRaw() {
       if ( m_dateValue != null )
          return m_dateValue;
       else
          return getDateValue();
    }

    public Date getDateValue()
    {
        // The clone keeps callers from changing this property's stored date through the returned
        // object.
        if ( m_dateValue != null ) {  
           // clone to keep Property immutable
           return (Date)m_dateValue.clone();
        }else{
           try{
              // A new formatter is built here, so the shared df lock is not needed. Any parse
              // failure, including a null m_value, is caught and yields null.
              return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).parse(m_value);
           }catch (Exception ex){
              return null;
           }
        }
    }

    public String getStringValue()
    {
        return getValueAsString();
    }

    /**
     * A single-valued property gives null and a multivalued one without values gives an empty
     * list. Otherwise the result is a fresh modifiable copy, so changes to it do not reach this
     * property.
     */
    public List getValues() throws ResourceException {
        if ( !m_isMultivalued )
           return null;
        if ( m_values == null )
           return new ArrayList();
        return new ArrayList(m_values);
    }

    /**
     * Returns the stored object itself. For a date it is the same Date held in m_dateValue,
     * without the clone that getDateValue makes.
     */
    public Object getValue() throws ResourceException
    {
        if ( m_isMultivalued )
           return null;
    
        return m_value_object;
    }
  
    public IMutableProperty getMutable() {
       return new MutableProperty(this);
    }
    
    public String getAttribute(String key) throws ResourceException
    {
        // No attribute table means every key reads as null.
        if ( m_attributes == null )
            return null;
        return m_attributes.getProperty(key);
    }

    public Properties getAttributes() throws ResourceException {
        if ( m_attributes == null )
            return null;
        // The clone lets callers change the returned table without touching this property's own
        // table.
        return (Properties)m_attributes.clone();
    }
    
    /**
     * Transient, so it is not written when the property is serialized; readObject restores it from
     * the static bundle.
     */
    protected  transient ResourceBundles m_res = res;
    private static ResourceBundles res;
    
    static {
    	// Loaded once when the class initializes, before any instance exists, so the field
    	// initializer above never sees an unset static.
    	res = ResourceBundles.getBundle("com.torberel.wcm.repository.PropertyRes");
    }

    /**
     * Default deserialization does not run this class's field initializers, so m_res would stay
     * null without this reassignment.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        m_res = res;
    }
    
    /**
     * Looks the property's name up as a key in the bundle and returns its text; if the bundle
     * lacks that key, the name itself is the description. A MissingResourceException is wrapped in
     * a WcmException.
     */
    public String getDescription() throws WcmException {
    	 String description = null;
        try {
            if ((res != null) && (m_res.exists(m_name.getName())) ) {
                 description = m_res.getString(m_name.getName());
            } else {
                description = m_name.getName();
            }
            return description;

        } catch (java.util.MissingResourceException ex) {
            throw new WcmException(ex);
        }

    }
    
    /**
     * Same lookup as above, but reads the bundle text for the locale supplied by the context.
     */
    public String getDescription(IResourceContext context)  throws WcmException{
    	 String description = null;
        try {
            if ((res != null) && (m_res.exists(m_name.getName())) ) {
                description = m_res.getString(m_name.getName(), context.getLocale());
            } else {
                description = m_name.getName();
            }
            return description;

        } catch (java.util.MissingResourceException ex) {
            throw new WcmException(ex);
        }

    }

    public String toString() {
       // A multivalued property prints its element list; any other property prints the same text
       // as getValueAsString.
       if ( m_values != null )
          return m_values.toString();
       return getValueAsString();
    }
    
    /**
     * Two properties with the same name are equal whatever their values, types or attributes, and
     * this includes instances of any subclass of Property.
     */
    public boolean equals(Object prop){
        if ( this == prop ) return true;
        if ( prop == null ) return false;
        if ( !(prop instanceof Property) ) return false;
        return m_name.equals(((Property)prop).getPropertyName());
    }
    
    public int hashCode() {
       // Kept consistent with equals by hashing the name alone.
       return m_name.hashCode();
    }
    
    /**
     * Uses getType, so it works both under typed constructors and under def-based ones. A type
     * outside the six branches passes every value unchecked.
     */
    protected void validateType( Object v ) throws ResourceException {
       PropertyType type = getType();
       
      if ( type.equals(PropertyType.BOOLEAN) ) {
            if ( ! (v instanceof Boolean) )
               throw new ResourceException("Wrong instance, expected Boolean");
        }else if ( type.equals(PropertyType.DATE) ){
           if ( ! (v instanceof Date) )
               throw new ResourceException("Wrong instance, expected Date");
        }else if ( type.equals(PropertyType.INTEGER) ){
           if ( ! (v instanceof Integer) )
               throw new ResourceException("Wrong instance, expected Integer");
        }else if ( type.equals(PropertyType.LONG) ){
            if ( ! (v instanceof Long) )
                throw new ResourceException("Wrong instance, expected Long");
         }else if ( type.equals(PropertyType.STRING) ){
           if ( ! (v instanceof String) )
               throw new ResourceException("Wrong instance, expected String");
        }else if ( type.equals(PropertyType.XML) ){
            if ( ! (v instanceof XMLMarkup) )
                throw new ResourceException("Wrong instance, expected String");
         }
    }
    
    /**
     * Builds the system-name table on its first call and then scans it. Because the method is
     * static and synchronized, the lazy fill cannot run twice at once.
     */
    public static synchronized boolean isSystemProperty( IPropertyName propName ) 
    throws ResourceException{
       if ( g_systemNames == null ) {
          g_systemNames = new IPropertyName[FIXED_COUNT];
          g_systemNames[0] = PropertyName.createHidden();
          g_systemNames[1] = PropertyName.createReadOnly();
          g_systemNames[2] = PropertyName.createCreationDate();
          g_systemNames[3] = PropertyName.createLastModified();
          g_systemNames[4] = PropertyName.createDescription();
          g_systemNames[5] = PropertyName.createDisplayname();
          g_systemNames[6] = PropertyName.createCreatedBy() ;
          g_systemNames[7] = PropertyName.createLastModifiedBy();
          g_systemNames[8] = PropertyName.createContentType();
          g_systemNames[9] = PropertyName.createContentLength();
          g_systemNames[10] = PropertyName.createETag();
          g_systemNames[11] = PropertyName.createVersioned();
          g_systemNames[12] = PropertyName.createEnhancedCollection();
          g_systemNames[13] = PropertyName.createContentLanguage();
          g_systemNames[14] = PropertyName.createResourceType();
          g_systemNames[15] = PropertyName.createLinkType();
          g_systemNames[16] = PropertyName.createCollection();
       }
       boolean isSystem = false;
       for ( int l = 0; l < FIXED_COUNT; ++l ) {
          // Calls equals on the stored system name with the argument as parameter, so the result
          // depends on that name's equals implementation.
          if ( g_systemNames[l].equals(propName) ) {
             isSystem = true;
             break;
          }
       }
       
       return isSystem;
    }
    
    // helpers for fix properties
    
    public static IProperty createCreatedByProp(String value) throws ResourceException {
       // Each helper below builds a single-valued property under a fixed system name through the
       // matching typed constructor.
       return new Property(PropertyName.createCreatedBy(),value);
    }
    
    public static IProperty createLastModifiedByProp(String value) throws ResourceException {
        return new Property(PropertyName.createLastModifiedBy(),value);
    }
    
    public static IProperty createCreationDateProp(Date date) throws ResourceException {
        return new Property(PropertyName.createCreationDate(),date);
    }
    
    public static IProperty createHiddenProp(boolean value) throws ResourceException {
        // The primitive is boxed first so that the Boolean constructor, rather than the Object
        // one, is chosen.
        return new Property(PropertyName.createHidden(),new Boolean(value));
    }

    public static IProperty createLastModifiedProp(Date date) throws ResourceException {
        return new Property(PropertyName.createLastModified(),date);
    }

    public static IProperty createDescriptionProp(String value) throws ResourceException {
        return new Property(PropertyName.createDescription(),value);
    }

    public static IProperty createDisplaynameProp(String value) throws ResourceException {
        return new Property(PropertyName.createDisplayname(),value);
    }

    public static IProperty createReadOnlyProp(boolean value) throws ResourceException {
        return new Property(PropertyName.createReadOnly(),new Boolean(value));
    }

    public static IProperty createContentLengthProp(long length) throws ResourceException {
        // Boxing to Long selects the LONG-typed constructor, so the length is stored as both a
        // Long and its decimal text.
        return new Property(PropertyName.createContentLength(),new Long(length));
    }

    public static IProperty createContentTypeProp(String value) throws ResourceException {
        return new Property(PropertyName.createContentType(),value);
    }

    public static IProperty createETagProp(String value) throws ResourceException {
        return new Property(PropertyName.createETag(),value);
    }

    public static IProperty createContentLanguageProp(String value) throws ResourceException {
        return new Property(PropertyName.createContentLanguage(),value);
    }

    public static IProperty createResourceTypeProp(String value) throws ResourceException {
        return new Property(PropertyName.createResourceType(),value);
    }

    // Creates a single valued property of the given type out of its string representation.
    public static IProperty createPropertyFromStringValue(IPropertyName name, PropertyType type, String svalue)
    throws ResourceException {
        // All three arguments are required; if any is null, the method throws a
        // NullPointerException whose message shows all three.
        if ( name != null && type != null && svalue != null ) {
            // Parses the text into the object for the type, for example INTEGER with "42" gives
            // Integer 42. A date must use the ICE form read by DateTimeFormat.
            Object o = TypeConverter.convertValue(type, svalue);
            // A fresh single-valued def is used, so the property never becomes multivalued through
            // this path.
            PropertyDef def = new PropertyDef(type, false);
            // The generic def constructor checks once more that the converted object matches the
            // type.
            return new Property(name, def, o);
        }
        throw new NullPointerException("The parameters name <" + name + ">, type <" + type + "> and svalue <" + svalue
                + "> must not be <null>");
    }

	/**
	 * Maps each property type to a short code string and back, and turns a value's text into the
	 * object for its type.
	 */
	private static class TypeConverter
	{
		/**
		 * The codes are compared with equals, so the separate String instances do not affect
		 * matching.
		 */
		private static final String STRING = new String("1");
		private static final String INTEGER = new String("2");
		private static final String LONG = new String("3");
		private static final String DATE = new String("4");
		private static final String BOOLEAN = new String("5");
		private static final String XML = new String("6");

		/**
		 * This converts the String representation of the given type back into
		 * the real property type.
		 * @param type this must always be STRING, INTEGER, ...
		 * @return the property type of the given string.
		 */
		public static PropertyType getType(String type)
		{
			// Reverses convertType. An unknown code throws an IllegalArgumentException, and a null
			// code fails at the first equals call.
			if  ( type.equals(BOOLEAN) ) 
			{
				return PropertyType.BOOLEAN;
			} else if( type.equals(DATE) ) 
			{
				return PropertyType.DATE;
			} else if( type.equals(INTEGER) ) 
			{
				return PropertyType.INTEGER;
			} else if( type.equals(STRING) ) 
			{
				return PropertyType.STRING;
			} else if( type.equals(LONG) ) 
			{
				return PropertyType.LONG;
			} else if( type.equals(XML) ) 
			{
				return PropertyType.XML;
			} else
			{
				throw new IllegalArgumentException("Property Type <" + type + "> is unknown");
			}
		}
		
		/**
		 * This converts the given type into its string representation.
		 * @param type must be one of the supported property types.
		 * @return the given string for the type
		 */
		public static String convertType(PropertyType type)
		{
			// Each supported type has its own code here, and any other type throws an
			// IllegalArgumentException.
			if  ( type.equals(PropertyType.BOOLEAN) ) 
			{
				return BOOLEAN;
			} else if( type.equals(PropertyType.DATE) ) 
			{
				return DATE;
			} else if( type.equals(PropertyType.INTEGER) ) 
			{
				return INTEGER;
			} else if( type.equals(PropertyType.STRING) ) 
			{
				return STRING;
			} else if( type.equals(PropertyType.LONG) ) 
			{
				return LONG;
			} else if( type.equals(PropertyType.XML) ) 
			{
				return XML;
			} else
			{
				throw new IllegalArgumentException("Property Type <" + type + "> is unknown");
			}
		}
		
		/**
		 * This converts the string representation of a value into an object of the given type.
		 * @param type the property type of the value
		 * @param string the string representation of the value
		 * @return the value object for the type
		 */
		public static Object convertValue(PropertyType type, String string) throws ResourceException
		{
			if  ( type.equals(PropertyType.BOOLEAN) ) 
			{
				// Any text other than true, in any letter case, becomes false, so this branch
				// never fails.
				return new Boolean(string);
			} else if( type.equals(PropertyType.DATE) ) 
			{
				try{
					// A ParseException from the ICE parser becomes a ResourceException that
					// carries the rejected text.
					return DateTimeFormat.parse(string);
				}catch(java.text.ParseException pe)
				{
					throw new ResourceException("Cannot parse the given string <" + string + "> into a date");
				}
			} else if( type.equals(PropertyType.INTEGER) ) 
			{
				// Non-numeric text throws an unchecked NumberFormatException, which passes
				// straight through to the caller; LONG below behaves the same.
				return new Integer(string);
			} else if( type.equals(PropertyType.STRING) ) 
			{
				return string;
			} else if( type.equals(PropertyType.LONG) ) 
			{
				return new Long(string);
			} else if( type.equals(PropertyType.XML) ) 
			{
				return new XMLMarkup(string);
			} else
			{
				throw new IllegalArgumentException("Property Type <" + type + "> is unknown");
			}
			
		}

	}
	  
	// Format methods needed to parse ICE Date Time string representations back into
	// dates and date strings according to ICE.
	private static  class DateTimeFormat {

		/**
		 * The ISO error message.
		 */
		private final static String ERR_INVALID_FORMAT =
		    "Invalid ICE Date and Time Format";


		/**
		 * Formats a Date into a ICE date/time string.
		 *
		 * The string representation is "yyyy-MM-ddTHH:mm:ss,SSS", with the
		 * exception that the fractional parts are omitted if they are 0.
		 *
		 * @param date	the time value to be formatted into a time string.
		 * @return the formatted time string.
		 */
		public static String format(Date date) 
		{
			// Works in GMT, the same zone parse uses, so format and parse agree whatever the JVM's
			// default zone is.
			Calendar cal = GregorianCalendar.getInstance( TimeZone.getTimeZone("GMT") );
			cal.setTime( date );

			int year  = cal.get( Calendar.YEAR );
			// Calendar counts months from zero, so one is added to get the usual month number.
			int month = cal.get( Calendar.MONTH ) + 1;
			int day   = cal.get( Calendar.DAY_OF_MONTH );

			int hour   = cal.get( Calendar.HOUR_OF_DAY );
			int minute = cal.get( Calendar.MINUTE );
			int second = cal.get( Calendar.SECOND );
			int milli  = cal.get( Calendar.MILLISECOND );

			// 23 is the longest usual result: 19 characters for date and time plus a comma and
			// three millisecond digits.
			StringBuffer buf = new StringBuffer( 23 );

			// Pads the year to four digits, for example 7 becomes 0007 and 42 becomes 0042; a year
			// above 9999 is written in full.
			if (year < 10)
			{
		    	buf.append("000");
			}else if (year <100){
		   	buf.append("00"); 
			}else if (year<1000) {
		   	buf.append('0');
			}
			buf.append( String.valueOf( year  ) );
			buf.append( '-' );

			// Month, day, hour, minute and second each get one leading zero below 10, so each
			// field is two digits wide.
			if (month < 10) {
		    	buf.append('0');
			}
			buf.append( String.valueOf( month ) );
			buf.append( '-' );

			if (day < 10) {
		    	buf.append('0');
			}
			buf.append( String.valueOf( day ) );
			buf.append( 'T' );

			if (hour < 10) {
		    	buf.append('0');
			}
			buf.append( String.valueOf( hour   ) );
			buf.append( ':' );

			if (minute < 10) {
		    	buf.append('0');
			}
			buf.append( String.valueOf( minute   ) );
			buf.append( ':' );

			if (second < 10) {
		    	buf.append('0');
			}
			buf.append( String.valueOf( second   ) );

			// Zero milliseconds are left out entirely. Otherwise the value is padded to three
			// digits, for example 5 becomes ,005 and 50 becomes ,050.
			if (milli != 0) 
			{
				buf.append( ',' );
				if (milli < 10) {
				    buf.append("00");
				} else if (milli < 100) {
			    	buf.append('0');
				}
				buf.append( String.valueOf( milli  ) );
			}

			return buf.toString();
		}


		/**
		 * Method to parse a String into a Date.
		 *  The string representation is "yyyy-MM-ddTHH:mm:ss,SSS",
		 * with the exception that the fractional parts are
		 * omitted if they are 0.
		 *
		 * @param value	the string value to be parsed.
		 * @return a Date object.
		 *
		 * @exception ParseException	if the string cannot be
		 * parsed.
		 */
		public static Date parse(String value) throws ParseException {

		    // Criteria to verify:
		    // - ISO TimeStamp is at least 19 characters long
		    // - ISO character locations for "-", "T" and ":"
		    //   must be present in the correct places
		    if ((value.length() >= 19) &&
			(value.charAt( 4) == '-') &&
			(value.charAt( 7) == '-') &&
			(value.charAt(10) == 'T') &&
			(value.charAt(13) == ':') &&
			(value.charAt(16) == ':') )
		    {
				// The shape check before this block guarantees that the fixed substrings below
				// exist; only their digits can still fail.
				try {
			 		// GMT matches format, so the string is not shifted by the local zone.
			 		Calendar cal = GregorianCalendar.getInstance( TimeZone.getTimeZone("GMT") );

					// The month text is one-based, so one is subtracted for Calendar. The default
					// lenient calendar rolls out-of-range fields over, for example minute 61
					// becomes the next hour, instead of failing.
					cal.set(
					    Integer.parseInt( value.substring( 0,  4)),
					    Integer.parseInt( value.substring( 5,  7)) - 1,
					    Integer.parseInt( value.substring( 8, 10)),
					    Integer.parseInt( value.substring(11, 13)),
					    Integer.parseInt( value.substring(14, 16)),
					    Integer.parseInt( value.substring(17, 19)));

					// getInstance starts from the current time, so the milliseconds must be
					// cleared, or they would leak into a date written without a fraction.
					cal.set(Calendar.MILLISECOND, 0);
					// Optional part for the milliseconds
					if (value.length() > 20) {
					    // Everything from index 20 on is read as a plain millisecond count, so a
					    // fraction written as 5 gives 5 ms, not 500. The character at index 19 is
					    // never checked.
					    cal.set(Calendar.MILLISECOND,
						Integer.parseInt(value.substring(20)));
					}

					return cal.getTime();
				}
				catch (NumberFormatException  ex)
				{
					// Non-numeric digits are reported as a ParseException at offset zero, the same
					// way as a wrong shape.
					throw new ParseException(ERR_INVALID_FORMAT, 0);
				}
		    }

		    // Reached when the text is shorter than 19 characters or a dash, T or colon is not in
		    // its fixed position.
		    throw new ParseException(ERR_INVALID_FORMAT, 0);
		}
	}

}
