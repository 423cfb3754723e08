package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;

/** <p> Helper Class for the new Resource Framework Interface.</p>
 *  <p>The class <code>ResourceInterpreter</code> offers static methods,
 *  which allows executing of additional methods for a <code>IResource</code> object,
 *  which are not defined in the interface <code>IResource</code> (for the new resource framework interface).</p>
 */

public class ResourceInterpreter {

	/** Get the link type.
	 *
	 * @param instance A <code>IResource</code> object
	 * @return Instance of <code>LinkType</code>
	 * @throws ResourceException
	 */
	public static LinkType getLinkType(IResource instance) throws ResourceException {
		// A null resource raises IllegalArgumentException rather than a NullPointerException;
		// ResourceException from the resource passes through unchanged.
		if (instance != null) {
			return instance.getLinkType();
		} else {
			throw new IllegalArgumentException("Parameter IResource must not be null");
		}
	}

	/** Set the link type.
	 *
	 * @param instance A <code>IResource</code> object
	 * @param linkType Link type
	 * @throws ResourceException
	 * @throws AccessDeniedException
	 */
	public static void setLinkType(IResource instance, LinkType linkType) throws ResourceException, AccessDeniedException {
		// Same null rule as getLinkType; access and resource exceptions from the resource reach
		// the caller unchanged.
		if (instance != null) {
			instance.setLinkType(linkType);
		} else {
			throw new IllegalArgumentException("Parameter IResource must not be null");
		}
	}

}
