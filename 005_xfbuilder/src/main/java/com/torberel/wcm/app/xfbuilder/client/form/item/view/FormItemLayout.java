package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * A LayoutManager that places each child at the bounds reported by
 * its <code>IFormModelLayoutComponent</code> item, mirroring them
 * for right-to-left orientation. It tracks nothing else.
 */
public class FormItemLayout implements LayoutManager {
	
	public void addLayoutComponent(String name,Component comp) {
	}
	
	/**
	 * Every visible child must implement IFormModelLayoutComponent and return non-null item
	 * bounds. Invisible children are skipped and keep their old bounds.
	 */
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			boolean ltr = parent.getComponentOrientation().isLeftToRight();
			Component c[] = parent.getComponents();

			int maxx = parent.getWidth();
			for (int i=0;i<c.length;i++) {
				if (c[i].isVisible()) {
					IFormModelLayoutComponent comp = (IFormModelLayoutComponent)c[i];
					Rectangle b = comp.getItemBounds();
					if (ltr) {
						comp.setBounds(b.x,b.y,b.width,b.height);
					}
					else {
						comp.setBounds(maxx - b.x - b.width,b.y,b.width,b.height);
					}
				}
			}
		}
	}
	/**
	 * Measured from the origin using the unmirrored item bounds, so orientation does not change
	 * the size. With no visible children the result is 0 x 0.
	 */
	public Dimension minimumLayoutSize(Container parent) {
	// The bounding rect of all visible children.
		Dimension min = new Dimension();
		synchronized (parent.getTreeLock()) {
			Component c[] = parent.getComponents();
			for (int i=0;i<c.length;i++) {
				if (c[i].isVisible()) {
					IFormModelLayoutComponent comp = (IFormModelLayoutComponent)c[i];	
					Rectangle b = comp.getItemBounds();
					if (b.x + b.width > min.width) {
						min.width = b.x + b.width;
					}
					if (b.y + b.height > min.height) {
						min.height = b.y + b.height;
					}
				}
			}
		}
		return min;
	}
	public Dimension preferredLayoutSize(Container parent) {
	// The minimum layout size is used as the preferred layout size.
		return minimumLayoutSize(parent);
	}

	public void removeLayoutComponent(Component comp) {
	}
}
