package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Dimension;
import java.awt.Rectangle;

public interface IFormModelLayoutComponent {
  public Rectangle getItemBounds();
  /**
   * Has the same signature as Component.setBounds, so a Component subclass satisfies it without
   * extra code.
   */
  public void setBounds(int x,int y,int width,int height);
  public void moveItemBy(int dx,int dy);
  public void resizeItemBy(int dw,int dh);
  /**
   * Moves the origin and changes the size in one step, e.g. dx -5 with dw +5 keeps the right edge
   * fixed.
   */
  public void resizeItemBy(int dx,int dy,int dw,int dh);
  /**
   * Returns the smallest allowed size for the item 
   * this view represents.
   * @return The smallest allowed size for the item 
   * this view represents.
   */
  public Dimension getMinItemSize();
  /**
   * Commits any changes performed on the item and returns the change to perform it
   * in the documents undo history. For drag operations, this method should be
   * called AFTER the change has been committed via the call to moveItemBy(),
   * resizeItemBy() or resizeItemBy().
   * @returns The new undo procedure.
   */
  public XFUndoableEdit finishTransaction();

  /**
   * XFBrowserView and XFButtonView answer this from their FormItem.
   */
  public boolean isDocked();
}
