package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents various kinds of links. This enumeration should represent various link types which may be encountered in a resource-tree. <br>
 * The following kinds of links are known:<br>
 * <UL>
 * <LI>    none:      this is not a link
 * <LI>    internal: references a resource in the repository
 * <LI>    external: references an external target
 *</UL>
 * @see com.torberel.wcm.repository.IResource#getLinkType()
 * 
 */
public final class LinkType extends AbstractEnum
{
	/**
	 * Codes 1 to 3 identify the kinds, and the private constructor keeps these three the only
	 * instances.
	 */
	public static final LinkType NONE = new LinkType( 1 );
	public static final LinkType INTERNAL = new LinkType( 2 );
	public static final LinkType EXTERNAL = new LinkType( 3 );
	
	/**
	 * Constructor with code number as argument.
	 * 
	 * @param nCode number of enumeration to be initialized
	 */
	private LinkType( int nCode )
	{
		super( nCode );
	}
	
	/**
	 * Convert a LinkType to a String. So behaves like a toString for Enums
	 * 
	 */
	public static String linkType2String( LinkType lt )
	{
		if( NONE.equals(lt) )
			return "none";
		if( EXTERNAL.equals(lt) )
			return "external";
		if( INTERNAL.equals(lt) )
			return "internal";

		// Any value other than the three constants yields "undefined", which linkTypeFromString
		// does not map back.
		return "undefined";
	}

	/**
	 * Create LinkType from String
	 * @param lts 
	 * @return null if not applicable
	 */
	public static LinkType linkTypeFromString( String lts )
	{
		// Matching is exact and case-sensitive, so "None" returns null. A null argument throws
		// NullPointerException.
		if( lts.equals("none"))
			return NONE;
		if( lts.equals("external"))	
			return EXTERNAL;
		if( lts.equals("internal"))	
			return INTERNAL;
		return null;
	}
	
	/**
	 * To String method behaves like a toString for Enums
	 */
	public String toString()
	{
		// Printing a constant gives its lowercase name, e.g. "internal".
		return linkType2String( this );
	}

}
