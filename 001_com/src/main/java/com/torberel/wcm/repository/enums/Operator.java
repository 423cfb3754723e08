package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration represents the comparison operators available when specifying a restriction. These are currently the following:<br>
 * <UL> 
 * <LI>EQUAL          =  "=" 
 * <LI>GREATER        =  ">" 
 * <LI>LESS           =  "<" 
 * <LI>LESS_OR_EQUAL  =  "<=" 
 * <LI>GREATER_OR_EQUAL = ">=" 
 * <LI>LIKE           = "like" 
 * <LI>REGEXP         = regular expression match
 * </UL>
 * 
 * 
 */
public final class Operator extends AbstractEnum
{
    /**
     * Codes run 1 to 7 in declaration order. The private constructor keeps these seven the only
     * operators, so a new one needs code 8 or another unused number.
     */
    public static final Operator EQUAL = new Operator( 1 );
	public static final Operator GREATER = new Operator( 2 );
	public static final Operator LESS = new Operator( 3 );
	public static final Operator LESS_OR_EQUAL = new Operator( 4 );
	public static final Operator GREATER_OR_EQUAL = new Operator( 5 );
	public static final Operator LIKE = new Operator( 6 );
	public static final Operator REGEXP = new Operator( 7 );
 
/**
 * Constructor with code number as argument.
 * @param nx   id (code number of constant)
 */
private Operator( int nx )
{
	super( nx );
}
}
