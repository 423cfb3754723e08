/*
 * Thrown by DomPath.matchOrDie when the match count falls outside its bounds.
 */
package com.torberel.wcm.protocol.webdav.dompath;

public class DomPathAssertionFailedException extends DomPathException {
	
	public DomPathAssertionFailedException(String message) {
		super(message);
	}
}
