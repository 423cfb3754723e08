package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the possible types for ordering a collection. OrderType contains  the following possible ordering types:
 * 
 * <UL>
 * <LI>    NONE   : The resources are not ordered in this collection.
 * <LI>    MANUAL : The resources in this collection are explicitly ordered by the resource manager. 
 * </UL>
 *  
 *  
 */
public final class OrderType extends AbstractEnum
{
	/**
	 * OrderType.NONE is a different object from LinkType.NONE, although both carry code 1.
	 */
	public static final OrderType NONE = new OrderType( 1 );
	public static final OrderType MANUAL = new OrderType( 2 );
		
	/**
	 * Constuctor with code number argument
	 * @param ncode code number of this order type
	 */
	private OrderType( int ncode )
	{
		super( ncode );
	}
}
