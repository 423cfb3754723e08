package com.torberel.wcm.repository.enums;

import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;

/**
 * Reads and writes enumeration-typed properties, such as the link type, of a resource.
 **/
public class EnumInterpreter
{
	/**
	 * Constructor  = generate the interpreter
	 */
	public EnumInterpreter()
	{
	}

	/**
	 * Get the given LinkType of this resource
	 * 
	 * @param r the resource, must not be null
	 * @return LinkType for this resource.
	 */
	public LinkType getLinkType( IResource r )
			throws ResourceException
	{
		// A null resource is rejected here with IllegalArgumentException instead of failing on the
		// call below.
		if( r == null )
			throw new IllegalArgumentException( "Parameter IResource must not be null" );
			
		return  r.getLinkType() ;
	}
	
	/**
	 * Set the given LinkType of this resource
	 * 
	 * @param r the resource, must not be null
	 * @param type LinkType for this resource.
	 */
	public void setLinkType( IResource r, LinkType type )
			throws ResourceException, AccessDeniedException
	{
		if( r == null )
			throw new IllegalArgumentException( "Parameter IResource must not be null" );
		// The type is passed on unchecked, so a null type reaches the resource as is.
		r.setLinkType(type ) ;
	}

	
	
	
}
