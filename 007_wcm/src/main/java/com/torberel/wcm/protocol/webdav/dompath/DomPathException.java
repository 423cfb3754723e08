/*
 * Checked base exception for path errors that carries only a message.
 */
package com.torberel.wcm.protocol.webdav.dompath;

public class DomPathException extends Exception {
	public DomPathException(String message) {
		super(message);
	}
}
