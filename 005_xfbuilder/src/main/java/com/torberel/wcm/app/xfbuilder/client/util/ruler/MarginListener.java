/*
 * Objects implement this to be notified with a MarginEvent whenever a margin changes.
 */
package com.torberel.wcm.app.xfbuilder.client.util.ruler;

public interface MarginListener extends java.util.EventListener {

	public void marginChanged(MarginEvent e);

}
