/*
 * Callback that receives a FormItemSelectionEvent whenever a form item's selection changes.
 */
package com.torberel.wcm.app.xfbuilder.client.event;

import java.util.EventListener;

public interface FormItemSelectionListener extends EventListener {
	public void selectionChanged(FormItemSelectionEvent comp);
}
