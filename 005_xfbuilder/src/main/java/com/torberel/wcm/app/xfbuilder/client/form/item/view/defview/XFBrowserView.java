/*
 * Shows a browser-style form item as a text field with a button strip on its right. Each paint
 * re-filters the background from a stored base color and picks the button part from the item's
 * class property. It then sets both children's bounds and only then paints, drawing the marked
 * overlay last. The child components hand accessibility requests and drops back to this view, and
 * geometry changes go through ViewUtils to the item.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class XFBrowserView extends JComponent implements FormItemView, Accessible {
    private FormItem theItem = null;
    private JPanel bPanel;
    private TextView bText;
    private TextView tfText;
    /**
     * The widest the button strip gets; a view narrower than this gives its whole width to the
     * strip.
     */
    int buttonWidth = 16;
    private Color unfilteredBG;
    private Rectangle bounds;

    public XFBrowserView(FormItem it) {
        theItem = it;
        this.setSize(80, 20);

        // The anonymous subclasses route accessibility to the outer view, which asks the item
        // first.
        tfText = new TextView() {
            public AccessibleContext getAccessibleContext() {
                return XFBrowserView.this.getAccessibleContext();
            }
        };
        add(tfText);

        bText = new TextView() {
            public AccessibleContext getAccessibleContext() {
                return XFBrowserView.this.getAccessibleContext();
            }
        };
        bText.setTextAlignment(TextView.CENTER);
        add(bText);

        // Not added here; paint swaps it in for bText when the item's class is not browser.
        bPanel = new JPanel() {
            public AccessibleContext getAccessibleContext() {
                return XFBrowserView.this.getAccessibleContext();
            }
        };

        this.setBackground(Color.white);
        // Kept as the base for filterColor, so repeated paints filter white again rather than an
        // already filtered color.
        unfilteredBG = getBackground();
    }

    public FormItem getFormItem() {
        return theItem;
    }

    public void destroy() {
        theItem = null;
        if (this.getParent() != null)
            this.getParent().remove(this);
    }

    public void paint(Graphics g) {

        this.setBackground(getFormItem().filterColor(unfilteredBG));
        JComponent buttonComp;

        // A "browser" item shows a text button, any other a plain panel.
        if ("browser".equals(this.getFormItem().getProperty("class").getStringValue())) {
            buttonComp = bText;
            if (!this.isAncestorOf(bText)) {
                this.remove(bPanel);
                this.add(bText);
            }
        }
        else {
            buttonComp = bPanel;
            if (!this.isAncestorOf(bPanel)) {
                this.remove(bText);
                this.add(bPanel);
            }
        }
        tfText.setBackground(getBackground());
        buttonComp.setBackground(Color.gray);

        // Example: width 80 gives a 64-pixel field and a button at x 64 of width 16; width 10
        // gives a 10-pixel button and an empty field.
        int bWidth = buttonWidth < this.getWidth() ? buttonWidth : this.getWidth();
        int tfWidth = this.getWidth() - bWidth;

        tfText.setBounds(0, 0, tfWidth, this.getHeight());
        buttonComp.setBounds(tfWidth, 0, bWidth, this.getHeight());

        // Children are painted here, after their bounds are set, and the marked overlay goes on
        // top of them.
        super.paint(g);
        if (getFormItem().isMarked()) {
            theItem.paintMarked(g);
        }
    }

    public void setFormItem(FormItem it) {
        theItem = it;
    }

    public void setText(String s) {
        bText.setText(s);
        repaint();
    }

    public void setValue(String s) {
        tfText.setText(s);
        repaint();
    }

    public void setButtonWidth(int width) {
        buttonWidth = width;
    }

    public boolean isManagingFocus() {
        return true;
    }

    /**
     * One target per child, since a drop on a child would not reach the view's own target; each
     * target reports this view. bPanel gets one even while it is not shown.
     */
    public void registerDropTargetListener(DropTargetListener listener) {
        new FormItemDropTarget(this, listener, this);
        new FormItemDropTarget(tfText, listener, this);
        new FormItemDropTarget(bText, listener, this);
        new FormItemDropTarget(bPanel, listener, this);
    }

    public AccessibleContext getAccessibleContext() {
        AccessibleContext context = getFormItem().getAccessibleContext();
        if (context == null) {
            return super.getAccessibleContext();
        }
        return context;
    }
    public Rectangle getItemBounds() {
        // Reuses the cached Rectangle, so callers keep seeing the current bounds through one
        // object.
        bounds = ViewUtils.getItemBounds(this, bounds);
        return bounds;
    }
    public void moveItemBy(int dx, int dy) {
        ViewUtils.moveItemBy(this, dx, dy);
    }
    public void resizeItemBy(int dw, int dh) {
        ViewUtils.resizeItemBy(this, dw, dh);
    }
    public void resizeItemBy(int dx,int dy,int dw, int dh) {
        ViewUtils.resizeItemBy(this, dx,dy,dw, dh);
    }
    public Dimension getMinItemSize() {
        return new Dimension(1, 1);
    }

    public boolean isDropTarget() {
        return false;
    }

    public boolean isDocked() {
        return getFormItem().isDocked();
    }
    public XFUndoableEdit finishTransaction() {
        return ViewUtils.finishTransaction(this);
    }

  public boolean allowsChildMovement() {
    return true;
  }
}
