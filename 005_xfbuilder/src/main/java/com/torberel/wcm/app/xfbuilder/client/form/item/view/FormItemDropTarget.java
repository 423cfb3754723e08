/*
 * A Swing drop target that also carries the FormItemView it serves. A listener can reach that view
 * even when the drop lands on one of the view's child components.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

import javax.swing.JComponent;

public class FormItemDropTarget extends DropTarget {
  private FormItemView view;
  public FormItemDropTarget(Component component, DropTargetListener listener,FormItemView view) {
	super(component, listener);
	this.view = view;
  }
  public FormItemView getView() {
  	return view;
  }
  /**
   * Throws ClassCastException if the view is not a JComponent.
   */
  public JComponent getViewAsComponent() {
	return (JComponent)view;
  }
}
