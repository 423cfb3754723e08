/*
 * Event that signals a form item's selection has changed; it carries only its source.
 */
package com.torberel.wcm.app.xfbuilder.client.event;

import java.util.EventObject;

public class FormItemSelectionEvent extends EventObject {

	public FormItemSelectionEvent(Object source) {
		super(source);
	}
}
