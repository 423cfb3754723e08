package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.util.uri.RID;

/** <p> Helper Class for the new Resource Framework Interface.</p>
 *  <p>The class <code>ResourceIsLinkExceptionInterpreter</code> offers static methods,
 *  which allows executing of additional methods for a <code>ResourceIsLinkException</code> object.</p>
 */

public class ResourceIsLinkExceptionInterpreter {

	/**
	 * Plain factory wrappers around the constructors; neither performs any checks.
	 */
	public static ResourceIsLinkException newInstance_ResourceIsLinkException(RID resourceID, LinkType linkType) {
		return new ResourceIsLinkException(resourceID, linkType);
	}
	
	public static ResourceIsLinkException newInstance_ResourceIsLinkException(RID resourceID, LinkType linkType, String targetURL) {
		return new ResourceIsLinkException(resourceID, linkType, targetURL);
	}
	
	/**
	 * A null exception throws NullPointerException.
	 */
	public static LinkType getLinkType(ResourceIsLinkException re) {
		return re.getLinkType();
	}
}
