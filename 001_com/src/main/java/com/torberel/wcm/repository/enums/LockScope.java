package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represent the known values for the scope of a lock.<br>
 * Known lock scopes are:<br>
 * <UL>
 * <LI>SHARED - shared, non-exclusive locks. This permits to have more than just a single non-exclusive lock on a single resource.   
 * <LI>EXCLUSIVE -  exclusive locks. This permits to have just a single exclusive lock on a single resource.  
 * </UL>   
 *  
 */
public final class LockScope extends AbstractEnum
{
	/**
	 * SHARED has code 1 and EXCLUSIVE code 2. Since the constructor is private, no other scopes
	 * can be created outside this class.
	 */
	public static final LockScope SHARED = new LockScope( 1 );
	public static final LockScope EXCLUSIVE =  new LockScope( 2 );
/**
 * Constructor with code number as argument
 * @param nCode code number of this lock scope
 */
private LockScope(int nCode) 
{
  super( nCode );
}
}
