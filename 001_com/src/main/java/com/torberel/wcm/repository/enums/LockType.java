package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the known values for the type of a lock.<br>  
 * Known lock types are:
 * <UL>
 * <LI>READ -   a read lock.    
 * <LI>WRITE -  a write lock.  
 * </UL>
 * 
 */
public  final class LockType extends AbstractEnum
{
	/**
	 * READ and WRITE, with codes 1 and 2, are the only instances because the constructor is
	 * private.
	 */
	public static final LockType READ = new LockType( 1 );
	public static final LockType WRITE =  new LockType( 2 );
 
    /**
     * Constructor with code number argument
     * @param nCode code number of this lock type
     */
	private LockType( int nCode )
	{
		super( nCode );
	}
}
