package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the possible filter modes. The filter mode is used to specify for which method a given method filter shall be active. <br>
 * The mode values are defined as following:
 * <UL>
 * <LI>GET_CHILDREN  - when the children of a resource are retrieved
 * <LI>GET_RESOURCE  - when a resource is retrieved
 * <LI>GET_VERSIONHISTORY - when the version history of a resource is retrieved
 * <LI>SEARCH - when a search is performed
 * </UL>
 * 
 * 
 */
public final class NamespaceFilterMode extends AbstractEnum
{
	/**
	 * Each mode has a fixed code from 1 to 4. The private constructor means a filter mode can only
	 * be one of these four constants, so a new mode needs code 5 or another unused number.
	 */
	public static final NamespaceFilterMode GET_CHILDREN = new NamespaceFilterMode( 1 );
	public static final NamespaceFilterMode GET_RESOURCE = new NamespaceFilterMode( 2 );
	public static final NamespaceFilterMode GET_VERSIONHISTORY = new NamespaceFilterMode( 3 );
	public static final NamespaceFilterMode SEARCH = new NamespaceFilterMode( 4 );
	
   /**
     * Constructor with code number as argument
     * @param nCode code number of this mode
     */
	private NamespaceFilterMode( int nCode )
	{
		super( nCode );
	}
}
