package com.torberel.wcm.environmenttest.ext.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A component showing one image, e.g. the status icon of a Result. The image may be null, the
 * label then shows nothing. getResult assumes the label sits inside a Result.
 */
class ImageLabel extends Canvas implements ResultList.Selectable {

	private Image image;

	public ImageLabel() {
		setBackground(null);
	}

	/**
	 * Sets the image to show.
	 * @param img The image, or null for none.
	 */
	public void setImage(Image img) {
		image = img;
		invalidate();
		repaint();
	}

	public Dimension getPreferredSize() {
		int w = -1, h = -1;
		if (image != null) {
			w = image.getWidth(this);
			h = image.getHeight(this);
		}
		// While the image is missing or still loading, the size of the small status icons is used.
		return new Dimension(w > 0 ? w : 16, h > 0 ? h : 16);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}

	public Result getResult() {
		return (Result) getParent();
	}
}
