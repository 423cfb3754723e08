/*
 * Refuses every external entity: resolveEntity always throws a SAXException, so a parser using
 * this resolver fails instead of loading the entity.
 */
package com.torberel.wcm.util.xml;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NoEntityResolver implements EntityResolver {
	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException {
		
		throw new SAXException("resolution of external entities not supported");
	}
}
