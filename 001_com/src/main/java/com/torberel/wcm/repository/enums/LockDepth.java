package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the known values for the lock depth.
 * The lock depth informs how deep the lock is to be applied to the tree of a collection. <br>
 * Known depths are:
 * <UL>
 * <LI>SHALLOW -  a shallow lock
 * <LI>DEEP    -  the lock is applied to the collection and all its descendants.  
 * </UL>
 * 
 */
public final class LockDepth extends AbstractEnum
{
	/**
	 * The private constructor makes SHALLOW (code 1) and DEEP (code 2) the only lock depths. A new
	 * depth needs an unused code.
	 */
	public static final LockDepth SHALLOW = new LockDepth( 1 );
	public static final LockDepth DEEP =  new LockDepth( 2 );
 
    /**
     * Constructor with code number as argument
     * @param nCode code number of this lock depth
     */
	private LockDepth( int nCode )
	{
		super( nCode );
	}
}
