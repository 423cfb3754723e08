package com.torberel.wcm.repository;

import com.torberel.wcm.WcmObject;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Object that holds data necessary for the description of a property.
 * <p>
 * The attribute object set up in the constructor is never modified.
 * </p>
 *
 * @see     IResource
 */
public class PropertyDef extends WcmObject implements IPropertyDef {

	/**
	 * Caches of shared instances keyed by PropertyType, one per flag combination: single-valued
	 * plain, read-only, hidden, read-only and hidden, and multivalued plain. No map exists for
	 * multivalued read-only or hidden definitions.
	 */
	private static final Map MAP_SV;
	private static final Map MAP_SV_RO;
	private static final Map MAP_SV_HI;
	private static final Map MAP_SV_RO_HI;
	private static final Map MAP_MV;

    /**
     * Built once in the static initializer and returned by the create methods without copying.
     */
    private static PropertyDef PD_SYSTEM_CREATED_BY;
    private static PropertyDef PD_SYSTEM_LASTMODIFIED_BY;
    private static PropertyDef PD_SYSTEM_CREATIONDATE;
    private static PropertyDef PD_SYSTEM_HIDDEN;
    private static PropertyDef PD_SYSTEM_LASTMODIFIED;
    private static PropertyDef PD_SYSTEM_DESCRIPTION;
    private static PropertyDef PD_SYSTEM_DISPLAYNAME;
    private static PropertyDef PD_SYSTEM_READONLY;
    private static PropertyDef PD_SYSTEM_CONTENT_LENGTH;
    private static PropertyDef PD_SYSTEM_CONTENT_TYPE;
    private static PropertyDef PD_SYSTEM_ETAG;
    private static PropertyDef PD_SYSTEM_CONTENT_LANGUAGE;
    private static PropertyDef PD_SYSTEM_RESOURCETYPE;
    
    /**
	 * Returns a shared property definition for the given type, or a new one if none is cached.
	 */
	public static final PropertyDef valueOf(PropertyType type, boolean isMultivalued) {
		// Only the six types filled in by the static initializer are cached; any other type gets a
		// new instance on each call, so callers must compare with equals rather than ==.
		PropertyDef pd = (PropertyDef) (isMultivalued ? MAP_MV.get(type)
						   : MAP_SV.get(type));

		if (pd != null) return pd;

		return new PropertyDef(type, isMultivalued);
	}

	/**
	 * Returns a shared property definition for the given flags, or a new one if none is cached.
	 * Only single-valued definitions are cached.
	 */
	public static final PropertyDef valueOf(PropertyType type, boolean isMultivalued,
											boolean isReadOnly, boolean isHidden) {

		if (!isReadOnly && !isHidden) {
			return valueOf(type, isMultivalued);
		}

		Map map = null;

		// For multivalued definitions map stays null, so read-only or hidden multivalued
		// definitions are always newly created.
		if (!isMultivalued) {
			if (isReadOnly) {
				map = isHidden ? MAP_SV_RO_HI : MAP_SV_RO;
			} else {
				// This branch covers hidden without read-only.
				map = MAP_SV_HI;
			}
		}

		PropertyDef pd = null;

		if (map != null) {
			pd = (PropertyDef) map.get(type);
		}

		if (pd == null) {
			pd = new PropertyDef(type, isMultivalued, isReadOnly, isHidden);
		}

		return pd;
	}
    
    /**
     * Returns the IPropertyDef for system property "createdBy".
     * 
     * @return IPropertyDef implementation for system property "createdBy".
     */
    public static IPropertyDef createCreatedBy()
    {
        return PD_SYSTEM_CREATED_BY;
    }

    /**
     * Returns the IPropertyDef for system property "lastModifiedBy".
     * 
     * @return IPropertyDef implementation for system property "lastModifiedBy".
     */
    public static IPropertyDef createLastModifiedBy()
    {
        return PD_SYSTEM_LASTMODIFIED_BY;
    }

    /**
     * Returns the IPropertyDef for system property "creationDate".
     * 
     * @return IPropertyDef implementation for system property "creationDate".
     */
    public static IPropertyDef createCreationDate()
    {
        return PD_SYSTEM_CREATIONDATE;
    }

    /**
     * Returns the IPropertyDef for system property "hidden".
     * 
     * @return IPropertyDef implementation for system property "hidden".
     */
    public static IPropertyDef createHidden()
    {
        return PD_SYSTEM_HIDDEN;
    }

    /**
     * Returns the IPropertyDef for system property "lastModifiedDate".
     * 
     * @return IPropertyDef implementation for system property "lastModifiedDate".
     */
    public static IPropertyDef createLastModified()
    {
        return PD_SYSTEM_LASTMODIFIED;
    }

    /**
     * Returns the IPropertyDef for system property "description".
     * 
     * @return IPropertyDef implementation for system property "description".
     */
    public static IPropertyDef createDescription()
    {
        return PD_SYSTEM_DESCRIPTION;
    }

    /**
     * Returns the IPropertyDef for system property "displayname".
     * 
     * @return IPropertyDef implementation for system property "displayname".
     */
    public static IPropertyDef createDisplayname()
    {
        return PD_SYSTEM_DISPLAYNAME;
    }

    /**
     * Returns the IPropertyDef for system property "readOnly".
     * 
     * @return IPropertyDef implementation for system property "readOnly".
     */
    public static IPropertyDef createReadOnly()
    {
        return PD_SYSTEM_READONLY;
    }

    /**
     * Returns the IPropertyDef for system property "contentlength".
     * 
     * @return IPropertyDef implementation for system property "contentlength".
     */
    public static IPropertyDef createContentLength()
    {
        return PD_SYSTEM_CONTENT_LENGTH;
    }

    /**
     * Returns the IPropertyDef for system property "contenttype".
     * 
     * @return IPropertyDef implementation for system property "contenttype".
     */
    public static IPropertyDef createContentType()
    {
        return PD_SYSTEM_CONTENT_TYPE;
    }

    /**
     * Returns the IPropertyDef for system property "etag".
     * 
     * @return IPropertyDef implementation for system property "etag".
     */
    public static IPropertyDef createETag()
    {
        return PD_SYSTEM_ETAG;
    }

    /**
     * Returns the IPropertyDef for system property "contentlanguage".
     * 
     * @return IPropertyDef implementation for system property "contentlanguage".
     */
    public static IPropertyDef createContentLanguage()
    {
        return PD_SYSTEM_CONTENT_LANGUAGE;
    }

    /**
     * Returns the IPropertyDef for system property "resourcetype".
     * 
     * @return IPropertyDef implementation for system property "resourcetype".
     */
    public static IPropertyDef createResourceType()
    {
        return PD_SYSTEM_RESOURCETYPE;
    }

	private final PropertyType type;

	private final boolean isMultivalued;

	private final boolean isRequired;

	private final boolean isReadonly;

	private final boolean isIndexed;

	private final boolean isHidden;

	private final Properties attributes;

	/**
	 * Cached hash code, computed lazily
	 */
	private int hash = 0;

	static {

		Map map = new HashMap(17);

		// Private constructor argument order is type, multivalued, readonly, hidden; here
		// multivalued is true and the other flags false.
		map.put(PropertyType.BOOLEAN, new PropertyDef(PropertyType.BOOLEAN, true, false, false));
		map.put(PropertyType.INTEGER, new PropertyDef(PropertyType.INTEGER, true, false, false));
		map.put(PropertyType.LONG,    new PropertyDef(PropertyType.LONG,    true, false, false));
		map.put(PropertyType.STRING,  new PropertyDef(PropertyType.STRING,  true, false, false));
		map.put(PropertyType.XML,     new PropertyDef(PropertyType.XML,     true, false, false));
		map.put(PropertyType.DATE,    new PropertyDef(PropertyType.DATE,    true, false, false));

		MAP_MV = map;

		map = new HashMap(17);

		map.put(PropertyType.BOOLEAN, new PropertyDef(PropertyType.BOOLEAN, false, false, false));
		map.put(PropertyType.INTEGER, new PropertyDef(PropertyType.INTEGER, false, false, false));
		map.put(PropertyType.LONG,    new PropertyDef(PropertyType.LONG,    false, false, false));
		map.put(PropertyType.STRING,  new PropertyDef(PropertyType.STRING,  false, false, false));
		map.put(PropertyType.XML,     new PropertyDef(PropertyType.XML,     false, false, false));
		map.put(PropertyType.DATE,    new PropertyDef(PropertyType.DATE,    false, false, false));

		MAP_SV = map;

		map = new HashMap(17);

		// Here readonly is true and hidden is false; the next map sets both.
		map.put(PropertyType.BOOLEAN, new PropertyDef(PropertyType.BOOLEAN, false, true, false));
		map.put(PropertyType.INTEGER, new PropertyDef(PropertyType.INTEGER, false, true, false));
		map.put(PropertyType.LONG,    new PropertyDef(PropertyType.LONG,    false, true, false));
		map.put(PropertyType.STRING,  new PropertyDef(PropertyType.STRING,  false, true, false));
		map.put(PropertyType.XML,     new PropertyDef(PropertyType.XML,     false, true, false));
		map.put(PropertyType.DATE,    new PropertyDef(PropertyType.DATE,    false, true, false));

		MAP_SV_RO = map;

		map = new HashMap(17);

		map.put(PropertyType.BOOLEAN, new PropertyDef(PropertyType.BOOLEAN, false, true, true));
		map.put(PropertyType.INTEGER, new PropertyDef(PropertyType.INTEGER, false, true, true));
		map.put(PropertyType.LONG,    new PropertyDef(PropertyType.LONG,    false, true, true));
		map.put(PropertyType.STRING,  new PropertyDef(PropertyType.STRING,  false, true, true));
		map.put(PropertyType.XML,     new PropertyDef(PropertyType.XML,     false, true, true));
		map.put(PropertyType.DATE,    new PropertyDef(PropertyType.DATE,    false, true, true));

		MAP_SV_RO_HI = map;

		map = new HashMap(17);

		map.put(PropertyType.BOOLEAN, new PropertyDef(PropertyType.BOOLEAN, false, false, true));
		map.put(PropertyType.INTEGER, new PropertyDef(PropertyType.INTEGER, false, false, true));
		map.put(PropertyType.LONG,    new PropertyDef(PropertyType.LONG,    false, false, true));
		map.put(PropertyType.STRING,  new PropertyDef(PropertyType.STRING,  false, false, true));
		map.put(PropertyType.XML,     new PropertyDef(PropertyType.XML,     false, false, true));
		map.put(PropertyType.DATE,    new PropertyDef(PropertyType.DATE,    false, false, true));

		MAP_SV_HI = map;
        
        // The six-argument constructor declares ResourceException, so the catch is needed to
        // compile. Rethrowing it as RuntimeException makes class initialization fail.
        try
        {
            // Argument order is type, multivalued, required, readonly, indexed, hidden. So
            // createdBy, lastModifiedBy, both dates, contentLength, etag and resourceType are
            // read-only; none is required, indexed or hidden.
            PD_SYSTEM_CREATED_BY = new PropertyDef(PropertyType.STRING,  false, false, true,  false, false);
            PD_SYSTEM_LASTMODIFIED_BY = new PropertyDef(PropertyType.STRING, false, false, true,  false, false);
            PD_SYSTEM_CREATIONDATE = new PropertyDef(PropertyType.DATE,    false, false, true,  false, false);
            PD_SYSTEM_HIDDEN = new PropertyDef(PropertyType.BOOLEAN, false, false, false, false, false);
            PD_SYSTEM_LASTMODIFIED = new PropertyDef(PropertyType.DATE,    false, false, true,  false, false);
            PD_SYSTEM_DESCRIPTION = new PropertyDef(PropertyType.STRING, false, false, false, false, false);
            PD_SYSTEM_DISPLAYNAME = new PropertyDef(PropertyType.STRING, false, false, false, false, false);
            PD_SYSTEM_READONLY = new PropertyDef(PropertyType.BOOLEAN, false, false, false, false, false);
            PD_SYSTEM_CONTENT_LENGTH = new PropertyDef(PropertyType.LONG,    false, false, true,  false, false);
            PD_SYSTEM_CONTENT_TYPE = new PropertyDef(PropertyType.STRING, false, false, false, false, false);
            PD_SYSTEM_ETAG = new PropertyDef(PropertyType.STRING, false, false, true,  false, false);
            PD_SYSTEM_CONTENT_LANGUAGE = new PropertyDef(PropertyType.STRING, false, false, false, false, false);
            PD_SYSTEM_RESOURCETYPE = new PropertyDef(PropertyType.STRING, false, false, true,  false, false);
        }
        catch (ResourceException ex)
        {
            throw new RuntimeException("failed to initialize system property definitions: " + ex.getMessage());
        }
        
	}

	public PropertyDef(PropertyType type, boolean isMultivalued,
					   boolean isRequired, boolean isReadonly,
					   boolean isIndexed, boolean isHidden)
					   throws ResourceException {

		// A null type gives IllegalArgumentException here, ResourceException in the seven-argument
		// constructor and NullPointerException in the others.
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}

		this.type          = type;
		this.isMultivalued = isMultivalued;
		this.isRequired    = isRequired;
		this.isReadonly    = isReadonly;
		this.isIndexed     = isIndexed;
		this.isHidden      = isHidden;
		this.attributes    = null;
	}

	public PropertyDef(PropertyType type, boolean isMultivalued,
					   boolean isRequired, boolean isReadonly,
					   boolean isIndexed, boolean isHidden,
					   Properties attributes)
					   throws ResourceException {

		if (type == null) {
			throw new ResourceException("type is null");
		}

		this.type          = type;
		this.isMultivalued = isMultivalued;
		this.isRequired    = isRequired;
		this.isReadonly    = isReadonly;
		this.isIndexed     = isIndexed;
		this.isHidden      = isHidden;
		// The Properties object is kept as passed, so later changes the caller makes to it show
		// through getAttribute.
		this.attributes    = attributes;
	}

	/**
	 * Copy constructor
	 */
	public PropertyDef(PropertyDef def) {

		if (def == null) {
			throw new NullPointerException();
		}

		type          = def.type;
		isMultivalued = def.isMultivalued;
		isRequired    = def.isRequired;
		isReadonly    = def.isReadonly;
		isIndexed     = def.isIndexed;
		isHidden      = def.isHidden;
		// Shares the same attributes object. hash is not copied and is recomputed on first use.
		attributes    = def.attributes;
	}
    
    public PropertyDef(PropertyType type, boolean isMultivalued)
    {
        if(type == null)
        {
            throw new NullPointerException("type is null");
        }
        this.type = type;
        this.isMultivalued = isMultivalued;
        this.isRequired = false;
        this.isReadonly = false;
        this.isIndexed = false;
        this.isHidden = false;
        this.attributes = null;
    }
    
	private PropertyDef(PropertyType type, boolean isMultivalued, boolean isReadonly, boolean isHidden) {

		if (type == null) {
			throw new NullPointerException("type is null");
		}

		this.type          = type;
		this.isMultivalued = isMultivalued;
		this.isRequired    = false;
		this.isReadonly    = isReadonly;
		this.isIndexed     = false;
		this.isHidden      = isHidden;
		this.attributes    = null;
	}

	/**
	 * Copy constructor
	 *
	 *
	 * @param def a <tt>IPropertyDef</tt> object to create the new
	 *         PropertyDef from.
	 *
	 */
	protected PropertyDef(IPropertyDef def) {
		if (def == null) {
			throw new NullPointerException();
		}

		type          = def.getType();
		isMultivalued = def.isMultivalued();
		isRequired    = def.isRequired();
		isReadonly    = def.isReadonly();
		isIndexed     = def.isIndexed();
		isHidden      = def.isHidden();
		// Takes whatever def.getAttributes() returns; for a PropertyDef source that is a clone.
		attributes    = def.getAttributes();
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyDef#hashCode()
	 */
	public int hashCode() {
		if (hash == 0) {
            // Type code in bits 16 and up, flags in bits 4 to 8. For example, multivalued STRING
            // with no other flags gives (1 << 16) | (1 << 8) = 65536 + 256 = 65792. Attributes are
            // not included, which matches equals.
            hash = (hashCode(type) << 16) |
                (valueOf(isMultivalued, 8) | valueOf(isHidden, 7) |
                 valueOf(isIndexed, 6)     | valueOf(isReadonly, 5) |
                 valueOf(isRequired, 4));
        }
        return hash;
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyDef#equals(java.lang.Object)
	 */
	public boolean equals(Object propDef) {

		// Also rejects null. Any IPropertyDef implementation can compare equal; attributes are
		// ignored.
		if (!(propDef instanceof IPropertyDef)) {
            return false;
        }

        IPropertyDef other = (IPropertyDef) propDef;

        return (type.equals(other.getType()) &&
                (isMultivalued == other.isMultivalued()) &&
                (isHidden      == other.isHidden()) &&
                (isIndexed     == other.isIndexed()) &&
                (isReadonly    == other.isReadonly()) &&
				(isRequired    == other.isRequired()));
	}


	/**
	 * @see com.torberel.wcm.repository.IPropertyDef#toString()
	 */
	public String toString() {
    	// valueOf with shift 0 yields 1 or 0, so each flag prints as 1 or 0.
    	return "(PT " + toString(type) +
				" multi:" + valueOf(isMultivalued, 0) +
				" hidden: " + valueOf(isHidden, 0) +
				" indexed: " + valueOf(isIndexed, 0) +
				" readonly: " + valueOf(isReadonly, 0) +
				" required: " + valueOf(isRequired, 0) + ")";
    }

    
    public boolean isMultivalued() {
        return isMultivalued;
    }

	/**
	 * @see com.torberel.wcm.repository.IPropertyDef#isRequired()
	 */
	public boolean isRequired() {
		return isRequired;
	}

    /**
     * Gets the general type of the value assigned for this
     * specific <tt>PropertyDef<tt> object.
     * The interpretation of this istrument is dependend on the
     * the value from isMultivalued().
     *
     * @return type the parameter which is passed in the constructor
     *
     * @see com.torberel.wcm.repository.PropertyDef#isMultivalued()
     */
    public PropertyType getType() {
        return type;
    }

	/**
     * Determines if the property is treated as read-only
     *
     * @return Boolean that indicates, if the property is set as
     * 		read-only or read-write
     */
    public boolean isReadonly() {
        return isReadonly;
    }

    /**
     * Determines if the property is indexed or not
     *
     * @return Boolean that indicates, if the property is indexed
     * 		depending to the value that was set in the constructor to.
     */
    public boolean isIndexed() {
        return isIndexed;
    }

    /**
     * Determines if the property is treated as hidden
     *
     * @return Booleanthat indicates, if the property is set as
     * 		hidden or not
     */
    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Returns the named attribute, or null if there are no attributes.
     */
    public String getAttribute(String name) {

		// Also returns null when the name is absent from the attributes.
		if (attributes == null) {
			return null;
		}

		return attributes.getProperty(name);
	}

    /**
     * Returns a copy of the attributes default properties, or null
     * @return  Returns a copy of default properties, or null if there are no default value.
     */
    public Properties getAttributes() {

		if (attributes == null) {
			return null;
		}

		// Returns a clone so callers cannot change the stored attributes.
		return (Properties) attributes.clone();
    }

	/**
	 * Maps the known property types to small fixed codes.
	 */
	private static final int hashCode(PropertyType type) {

		// Fixed codes 1 to 6 keep hash values the same across runs for the known types. These
		// codes must stay distinct, or equal flags would collide.
		if (PropertyType.STRING.equals(type)) {
			return 1;
		}

		if (PropertyType.DATE.equals(type)) {
			return 2;
		}

		if (PropertyType.INTEGER.equals(type)) {
			return 3;
		}

		if (PropertyType.XML.equals(type)) {
			return 4;
		}

		if (PropertyType.BOOLEAN.equals(type)) {
			return 5;
		}

		if (PropertyType.LONG.equals(type)) {
			return 6;
		}

		// Unknown types use their own hashCode; after the shift in hashCode() their upper 16 bits
		// are lost.
		return type.hashCode();
	}

	/**
	 * Returns the bit at the given shift if value is true, otherwise 0.
	 */
	private static final int valueOf(boolean value, int shift) {
		// With shift 0 this yields 1 or 0, which toString() prints.
		return value ? (1 << shift) : 0;
	}

	private static final String toString(PropertyType type) {

		if (PropertyType.STRING.equals(type)) {
			return "String";
		}

		if (PropertyType.DATE.equals(type)) {
			return "Date";
		}

		if (PropertyType.INTEGER.equals(type)) {
			return "Integer";
		}

		if (PropertyType.XML.equals(type)) {
			return "Xml"; 
		}

		if (PropertyType.BOOLEAN.equals(type)) {
			return "Boolean";
		}

		if (PropertyType.LONG.equals(type)) {
			return "Long";
		}

		return "Unknown";
	}
}
