/*
 * Declares the fixed set of options a resource can report support for, each a constant built once
 * through the private constructor with an integer code passed to AbstractEnum. No code outside
 * this class can create further instances, so callers work only with these constants. The codes
 * are unique but neither contiguous nor in declaration order, so a new constant must be given a
 * code checked against the whole list.
 */
package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * <p>
 * This enumeration represents the options a resource can support.
 * </p>
 * 
 */
public final class SupportedOption extends AbstractEnum
{
	/**
	 * Codes 1 to 9 follow declaration order and cover content, resource creation, deletion,
	 * properties, renaming and linking.
	 */
	public static final SupportedOption GET_CONTENT = new SupportedOption( 1 );
	public static final SupportedOption UPDATE_CONTENT = new SupportedOption( 2 );
	public static final SupportedOption CREATE_RESOURCE = new SupportedOption( 3 );
	public static final SupportedOption DELETE = new SupportedOption( 4 );
	public static final SupportedOption DELETE_DEEP = new SupportedOption( 5 );
	public static final SupportedOption GET_PROPERTIES = new SupportedOption( 6 );
	public static final SupportedOption SET_PROPERTIES = new SupportedOption( 7 );
	public static final SupportedOption RENAME = new SupportedOption( 8 );
	public static final SupportedOption LINKING = new SupportedOption( 9 );

	/**
	 * Locking variants take codes 10 to 16, and versioning and ordered collections continue from
	 * 17 to 23.
	 */
	public static final SupportedOption LOCKING = new SupportedOption( 10 );
	public static final SupportedOption LOCKING_READ = new SupportedOption( 11 );
	public static final SupportedOption LOCKING_WRITE = new SupportedOption( 12 );
	public static final SupportedOption LOCKING_SHARED = new SupportedOption( 13 );
	public static final SupportedOption LOCKING_EXCLUSIVE = new SupportedOption( 14 );
	public static final SupportedOption LOCKING_DEEP = new SupportedOption( 15 );
	public static final SupportedOption LOCKING_SHALLOW = new SupportedOption( 16 );
	public static final SupportedOption VERSIONING = new SupportedOption( 17 );
	public static final SupportedOption VERSIONED_COLLECTIONS = new SupportedOption( 18 );
	public static final SupportedOption VERSIONED_PROPERTIES = new SupportedOption( 19 );
	public static final SupportedOption VERSIONED_LINKS = new SupportedOption( 20 );
	public static final SupportedOption EXPECTED_VERSION_URI = new SupportedOption( 21 );
	public static final SupportedOption AUTOVERSIONING = new SupportedOption( 22 );
	public static final SupportedOption ORDERED_COLLECTIONS = new SupportedOption( 23 );
	public static final SupportedOption INTERNAL_COPY = new SupportedOption( 24 );
	public static final SupportedOption INTERNAL_COPY_DEEP = new SupportedOption( 25 );
	/**
	 * COPY_MOVE_EXTERNAL is declared between the copy and move options but carries code 44, one
	 * above NONHIERARCHICAL_NAMESPACE (43), not 25 or 26; anything keyed on code numbers sees it
	 * after every option declared below it.
	 */
	public static final SupportedOption COPY_MOVE_EXTERNAL = new SupportedOption( 44 );
	public static final SupportedOption INTERNAL_MOVE = new SupportedOption( 26 );
	public static final SupportedOption PROPERTY_ATTRIBUTES = new SupportedOption( 27 );
	public static final SupportedOption PROPERTY_MULTIVALUED = new SupportedOption( 28 );
	public static final SupportedOption CREATE_COLLECTION = new SupportedOption( 29 );
	public static final SupportedOption RESOLVES_LINKS = new SupportedOption( 30 );
	public static final SupportedOption VERSION_HISTORY_RESOURCES = new SupportedOption( 31 );
	public static final SupportedOption AUTOVERSIONING_CHECKOUT_CHECKIN = new SupportedOption( 32 );
	public static final SupportedOption AUTOVERSIONING_CHECKOUT_UNLOCKED_CHECKIN = new SupportedOption( 33 );
	public static final SupportedOption AUTOVERSIONING_CHECKOUT = new SupportedOption( 34 );
	public static final SupportedOption AUTOVERSIONING_LOCKED_CHECKOUT = new SupportedOption( 35 );
	public static final SupportedOption VERSION_LABELS = new SupportedOption( 36 );
	public static final SupportedOption WORKING_RESOURCE = new SupportedOption( 37 );
	public static final SupportedOption UPDATE_FROM_VERSION = new SupportedOption( 38 );
	public static final SupportedOption INTERNAL_DYNAMIC_LINKS = new SupportedOption( 39 );
	public static final SupportedOption WORKSPACES = new SupportedOption( 40 );
	public static final SupportedOption VERSION_CONTROL = new SupportedOption( 41 );
	public static final SupportedOption CREATE_WORKSPACE = new SupportedOption( 42 );
	public static final SupportedOption NONHIERARCHICAL_NAMESPACE = new SupportedOption( 43 );

	/**
	 * The codes jump from 44 to 60, 61 and 62, and then to 80; no constant here uses the numbers
	 * in between.
	 */
	public static final SupportedOption VARIANT_RESOURCE_CONTENT_AND_PROPERTIES = new SupportedOption( 60 );
	public static final SupportedOption VARIANT_COLLECTION_AND_LINK_PROPERTIES = new SupportedOption( 61 );
	public static final SupportedOption DB_TRANSACTIONS = new SupportedOption( 62 );
	public static final SupportedOption TUCC = new SupportedOption( 80 );
	
   /**
     * Constructor with code number as argument
     * @param nCode code number of this option
     */
	private SupportedOption( int nCode )
	{
		// Runs once per constant while the class initializes, in declaration order.
		super( nCode );
	}
}
