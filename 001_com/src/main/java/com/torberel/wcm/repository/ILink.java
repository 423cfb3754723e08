package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;

/**
 * The ILink interface describes a general link resource.
 * It is the base interface for internal and external links.
 * <br>
 *
 */

public interface ILink  {


	/**
	* Returns as a string the absolute URL where
    * this link points to.
	*
    * @return	URL	an absolute URL where this link points to
	* @exception  ResourceException     if an error occurs.
	*
	*/
	public String getURL() throws ResourceException;


	/**
	* The method getLinkType returns only these types, that are differ to GENERAL_LINK_TYPE.
	*
    * @return	LinkType	the concrete link-type
	* @exception  ResourceException     if an error occurs.
    *
	*/
	public LinkType getLinkType() throws ResourceException;


}
