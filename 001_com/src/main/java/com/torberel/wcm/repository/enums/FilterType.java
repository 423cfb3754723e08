package com.torberel.wcm.repository.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * This enumeration contains the possible filter types. A filter type is used to specify the input parameters to be filtered.  <br>
 * 
 * As a considerable amount of a resource manager's methods accept user input,  HTTP requests for example,  
 * some parameters of that methods may be checked against some condition before  allowing the operation to proceed. 
 * The purpose of those conditions is to control the presence or the absence of any specific text  in certain input parameters of the resource's methods.  
 * The filter sysetm needs to know which filters are associated to an input parameter expressed by a given type in order to validate the condition. 
 * 
 * @see com.torberel.wcm.repository.filter.IContentFilterManager 
 * 
 * 
 */ 
public final class FilterType extends AbstractEnum
{
	/**
	 * Tyepe used to indicate that the input parameters to filter is the text content accociated with a new resource.
	 */
	public static final FilterType CONTENT = new FilterType( 1 );

	/**
	 * Tyepe used to indicate that the input parameters to filter are the properties accociated with the modified resource.
	 */
	public static final FilterType PROPERTY = new FilterType( 2 );

	/**
	 * Type used to indicate that the input parameters to filter are the child nodes of a navigable resource. 
	 */	
	public static final FilterType NAMESPACE = new FilterType( 3 );
	
	/**
	 * Type used to indicate that the input parameter to filter is the URI of the resource. 
	 */	
	public static final FilterType URI = new FilterType( 4 );
	
    /**
     * Constructor with code number as argument
     * @param nCode code number of this FilterType
     */
	private FilterType( int nCode )
	{
		// The constructor is private, so CONTENT, PROPERTY, NAMESPACE and URI are the only filter
		// types, with codes 1 to 4. A new type needs a code not used here.
		// AbstractContentFilterManager always reports CONTENT as its type.
		super( nCode );
	}
}
