package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the possible filter modes. The filter mode is used to specify for which way to access a given resource's properties the filter shall be active. 
 * 
 * This values are defined as following:
 * 
 * <UL>
 * <LI>   SINGLE_PROPERTY - when a single property is requested.
 * <LI> PROPERTY_LIST - when a list of properties is requested.
 * <LI> ALL_PROPERTIES - when all properties are requested.
 * </UL>
 * 
 *  
 */
public final class PropertyFilterMode extends AbstractEnum
{
	/**
	 * Codes 1 to 3 give one mode per way of reading properties. The private constructor makes
	 * these three the only modes.
	 */
	public static final PropertyFilterMode SINGLE_PROPERTY = new PropertyFilterMode( 1 );
	public static final PropertyFilterMode PROPERTY_LIST = new PropertyFilterMode( 2 );
	public static final PropertyFilterMode ALL_PROPERTIES = new PropertyFilterMode( 3 );
		
    /**
     * Constructor with code number as argument
     * @param nCode code number of this mode
     */

	private PropertyFilterMode( int nCode )
	{
		super( nCode );
	}
}
