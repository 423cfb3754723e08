/*
 * Adds a readable and settable long generation time to the simple map contract.
 */
package com.torberel.wcm.protocol.webdav.cache;

import com.torberel.wcm.protocol.webdav.ISimpleMap;

public interface IGenerationCache extends ISimpleMap {
	long getGenerationTime();

	void setGenerationTime(long generationTime);

}
