/*
 * Draws a rubber-band rectangle while the mouse is dragged over a registered component and, on
 * release, hands the form items under it to the FormManager as the new selection. The panel is not
 * laid out inside the host; the host must call drawRectangle from its own painting. mousePressed
 * starts each gesture. mouseDragged updates the bounds and repaints the area covered so far.
 * mouseReleased acts only after at least one drag event.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SelectionRectangle extends JPanel implements MouseListener,
		MouseMotionListener {
	
	/**
	 * Shared hidden container that SwingUtilities.paintComponent uses as a temporary parent when
	 * this panel is painted outside any layout.
	 */
	private static final Container INTERMEDIATE = new Container();
	
	private FormManager formManager;

	private boolean visible;

	private int startx, starty;

	/**
	 * Signed drag offsets from the start point, negative when dragging left or up.
	 */
	private int width, height;
	
	/**
	 * Union of every rectangle shown during the gesture; repainting this area lets a shrinking
	 * rectangle leave no trace.
	 */
	private int minX, minY, maxX, maxY;

	private boolean dragging;

	public SelectionRectangle(FormManager formManager) {
		super();

		this.formManager = formManager;
		this.visible = false;

		// Default setup
		setBorder(BorderFactory.createLineBorder(Color.gray));
		setOpaque(false);

		this.dragging = false;
	}

	public void register(Component c) {
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
	}

	public void unregister(Component c) {
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
	}

	public void drawRectangle(Graphics g) {
		if (visible) {
			SwingUtilities.paintComponent(g, this, INTERMEDIATE, getBounds());
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// Remember the start coordinates
		this.startx = e.getX();
		this.starty = e.getY();
		
		this.width = 0;
		this.height = 0;
		
		this.minX = this.startx;
		this.maxX = this.startx;
		this.minY = this.starty;
		this.maxY = this.starty;

		// Place an empty rectangle at the mouse-down coordinates
		setBounds(startx, starty, 0, 0);

		// Finally set visible
		this.visible = true;
	}

	public void mouseReleased(MouseEvent e) {
		// Hide the rectangle and select the items it covers in the source component
		if(this.dragging) {
			this.visible = false;

			// The source is the component that received the press, so the start point, bounds and
			// its children all share one coordinate space.
			JComponent c = (JComponent) (e.getSource());
			c.repaint(this.minX, this.minY, this.maxX - this.minX, this.maxY - this.minY);
			
			List selection = this.calculateSelection(c);
			this.formManager.setSelectedItems(selection);
			
			this.dragging = false;
		}
	}

	public void mouseDragged(MouseEvent e) {
		this.dragging = true;
		
		// Create the selection rectangle
		width = e.getX() - startx;
		height = e.getY() - starty;

		JComponent c = (JComponent) (e.getSource());

		// Normalize negative dimensions
		int x = width >= 0 ? startx : startx + width;
		int y = height >= 0 ? starty : starty + height;
		int w = width >= 0 ? width : -width;
		int h = height >= 0 ? height : -height;

		setBounds(x, y, w, h);
		
		if(x < this.minX) {
			this.minX = x;
		}
		if(y < this.minY) {
			this.minY = y;
		}
		if(x + w > this.maxX) {
			this.maxX = x+w;
		}
		if(y + h > this.maxY) {
			this.maxY = y+h;
		}
		
		c.repaint(this.minX, this.minY, this.maxX - this.minX, this.maxY - this.minY);
	}

	public void mouseMoved(MouseEvent e) {
		// Ignore
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g); // paint background

		if (visible) { // When visible paint rectangle with alpha
			BufferedImage buffImg = new BufferedImage(getWidth(),
					getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D gbi = buffImg.createGraphics();

			// DST_OVER onto a fresh transparent image yields light gray at half opacity; the gray
			// border is painted separately.
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.DST_OVER,
					0.5f);
			gbi.setComposite(ac);
			gbi.setColor(Color.lightGray);
			gbi.fill(new Rectangle(0, 0, getWidth(), getHeight()));

			((Graphics2D) g).drawImage(buffImg, null, 0, 0);
		}
	}
	
	// collects the form items whose views intersect the selection rectangle
	private List calculateSelection(Container parent) {
        Vector ret = new Vector();
		int x = width >= 0 ? startx : startx + width;
		int y = height >= 0 ? starty : starty + height;
		int w = width >= 0 ? width : -width;
		int h = height >= 0 ? height : -height;

		Rectangle bounds = new Rectangle(x, y, w, h);

		// Only direct children of the source are tested. Rectangle.intersects returns false when
		// either rectangle has zero width or height, so a purely horizontal or vertical drag
		// selects nothing, and an empty list is still passed on.
		Component[] c = parent.getComponents();
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof FormItemView
					&& c[i].getBounds().intersects(bounds)) {
				ret.add(((FormItemView)c[i]).getFormItem());
			}
		}
		return ret;
    }
}
