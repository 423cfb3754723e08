package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represent the possible position for the move order operation. OrderPosition contains  the following possible positions:
 * 
 * <UL>
 * <LI>    FIRST   : The resource is put on first position.
 * <LI>    LAST    : The resource is put on last position.
 * <LI>    BEFORE  : The resource is put before the target resource.
 * <LI>    AFTER   : The resource is put after the target resource.
 * </UL>
 *  
 */
public final class OrderPosition extends AbstractEnum
{
	/**
	 * Codes run 1 to 4. BEFORE and AFTER are relative to a target resource, while FIRST and LAST
	 * are not. The private constructor allows no other positions.
	 */
	public static final OrderPosition FIRST = new OrderPosition( 1 );
	public static final OrderPosition LAST = new OrderPosition( 2 );
    public static final OrderPosition BEFORE = new OrderPosition( 3 );	
    public static final OrderPosition AFTER = new OrderPosition( 4 );	
    
	/**
	 * Constuctor with code number argument
	 * @param ncode code number of this order position
	 */
	private OrderPosition( int ncode )
	{
		super( ncode );
	}
}
