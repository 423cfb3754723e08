/*
 * A group view shown as a titled list box: it starts at 150 by 200 with a localized label, setText
 * turns any title into a gray one-pixel titled border, and each paint resets the background
 * through the form item's color filter before the children are drawn.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.awt.Color;
import java.awt.Graphics;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;

public class XFListView extends XFGroupView
{
  public XFListView(FormItem it)
  {
    super(it);
	setSize(150, 200);
    setText(DefFormItemViewFactory.res.getString("LBL_LIST"));
  }

  public void setText(String s)
  {
    // The text is shown only as the border title, so each call replaces the whole border.
    setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.gray, 1), s));
  }

  public void paint(Graphics g)
  {
    // keep a clean background
    Color col = gridBackGroundColor;
    col = getFormItem().filterColor(col);
    setBackground(col);

    // Call the superclass to draw the children...
    super.paint(g);
  }

  public boolean isManagingFocus()
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * @see javax.accessibility.Accessible#getAccessibleContext()
   */
  public AccessibleContext getAccessibleContext()
  {
    AccessibleContext context = getFormItem().getAccessibleContext();
    if (context == null)
    {
      return super.getAccessibleContext();
    }
    return context;
  }
}
