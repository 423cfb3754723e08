package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import javax.swing.JComponent;

/**
 * A FormItemView that offers specific editing support.
 */
public interface FormItemEditView extends FormItemView {
	public JComponent getEditingComponent();

	public void startEditing();

	public void stopEditing();

	public void cancelEditing();
}
