package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * Thrown from <code>IResource</code> (or derived) interfaces to indicate, that a
 * operation method is not allowed to execute for a link.
 */

public class ResourceIsLinkException extends ResourceException {

	/**
	 * NONE is only the initial value; every constructor overwrites it with the argument, even when
	 * that argument is null.
	 */
	private LinkType m_linkType = LinkType.NONE;
	/**
	 * Stays null for the constructors without a target.
	 */
	private String m_targetURL = null;
	
	public ResourceIsLinkException(URI resourceID, LinkType linkType) {
		// Created with logging switched off; the link case is reported to the caller through the
		// exception itself rather than logged.
		super(resourceID, false);
		m_linkType = linkType;
	}
	
	public ResourceIsLinkException(URI resourceID, LinkType linkType, String targetURL) {
		super(resourceID, false);
		m_linkType = linkType;
		m_targetURL = targetURL;
	}
	
	public ResourceIsLinkException(RID resourceID, LinkType linkType) {
		super(resourceID, false);
		m_linkType = linkType;
	}
	
	public ResourceIsLinkException(RID resourceID, LinkType linkType, String targetURL) {
		super(resourceID, false);
		m_linkType = linkType;
		m_targetURL = targetURL;
	}
	
	/** Returns LinkType a enum object
	 * 
	 * @return Link type
	 */
	public LinkType getLinkType() {
		return m_linkType;
	}
	
	/** Returns the link target URL, if one was given.
	 * 
	 * @return  The link target URL, or null
	 */
	public String getTargetURL() {
		return m_targetURL;
	}
}
