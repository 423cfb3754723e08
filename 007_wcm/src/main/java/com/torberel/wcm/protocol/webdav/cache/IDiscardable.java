/*
 * Declares one discard operation that cache maps may optionally implement.
 */
package com.torberel.wcm.protocol.webdav.cache;

public interface IDiscardable {
	void discard();
}
