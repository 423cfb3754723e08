package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the possible property types. The property type is used to specify the type of a specific property. 
 * Currently the following types are available.
 * 
 * <UL>
 * <LI> STRING  - string values.
 * <LI> INTEGER -  integer values. 
 * <LI> LONG    - long values.
 * <LI> DATE    - timestamp values.
 * <LI> BOOLEAN - boolean values.
 * <LI> XML     - XML values.
 * </UL>
 * 
 * 
 */
public final class PropertyType extends AbstractEnum
{
	public static final PropertyType STRING  = new PropertyType( 1 );
	public static final PropertyType INTEGER = new PropertyType( 2 );
	public static final PropertyType LONG = new PropertyType( 3 );
	public static final PropertyType DATE    = new PropertyType( 4 );
	public static final PropertyType BOOLEAN = new PropertyType( 5 );
	public static final PropertyType XML = new PropertyType( 6 );
/**
 * Constructor with code number as argument.
 * @param nx code number of this property type
 */
private PropertyType( int nx )
{
	super(nx);
}
    /**
	 * Return a hash code for this object.
	 * 
	 * @return a hash code
	 */
	public int hashCode()
	{
		// The code is the hash, e.g. STRING hashes to 1 and XML to 6. This agrees with equals
		// below, which also compares codes.
		return super.m_code;
	}

	/**
	 * Indicates whether this object is equal to the passed object.
	 * 
	 * @param anObject
	 *            the reference object with which to compare
	 * @return true or false
	 */
	public boolean equals( Object anObject )
	{
		// Null and objects of any other class are never equal. Two PropertyType objects are equal
		// exactly when their codes match.
		if (anObject instanceof PropertyType)
			return (super.m_code == ((PropertyType)anObject).m_code);
		return false;	
	}
}
