package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.TestResult;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.MouseListener;

/**
 * The result of an ITest.
 */
class Result extends Panel implements ResultList.Selectable {

	private ImageLabel img;
	private TestLabel name;
	private ITest test;
	private boolean selected;

	/**
	 * Constructs a new <CODE>Result</CODE>.
	 * @param test The test whose result is to be displayed.
	 **/
	Result(ITest test) {
		// Items are left-aligned with a 5-pixel horizontal gap and no vertical gap, so rows stay
		// tight.
		setLayout (new FlowLayout(FlowLayout.LEFT,5,0));
		this.test = test;
		selected = false;
		img = new ImageLabel();
		name = new TestLabel();
		add(img);
		add(name);
		init ();
	}

	private void init () {
		name.setText(test.getLocalizedName());
		img.setImage(IconHandler.getResultIcon(TestResult.NOT_STARTED));
	}

	/**
	 * Updates the result.
	 */
	public void update (ITestEnvironment env) {
		name.setText(test.getLocalizedName());
		img.setImage(IconHandler.getResultIcon(env.getResult(test)));
	}

	/**
	 * Registers a mouse listener on this panel and its labels
	 * to notify about selections.
	 * @param l The selection mouse listener.
	 */
	void registerSelectionListener(MouseListener l) {
		// The listener is also registered on both labels, because clicks on a child component are
		// not delivered to this panel.
		addMouseListener(l);
		name.addMouseListener(l);
		img.addMouseListener(l);
	}

	/**
	 * Shows or hides the selection highlight.
	 * @param b True to select, false to deselect.
	 */
	void setSelected(boolean b) {
		// Does nothing when the state is unchanged, which avoids needless repaints.
		if(b != selected) {
			selected = b;
			if(selected) {
				setBackground(Color.blue);
				name.setBackground(Color.blue);
				name.setForeground(Color.white);
				img.setBackground(Color.blue);
			} else {
				setBackground(null);
				name.setBackground(null);
				// Restores the label's default foreground, since null would not undo the white
				// text.
				name.setDefaultForeground();
				img.setBackground(null);
			}
			name.repaint();
			img.repaint();
			repaint();
		}
	}

	/* @see com.torberel.wcm.environmenttest.ext.awt.ResultList.Selectable#getResult() */
	public Result getResult() {
		// The panel is its own selectable item, so the selection listener can resolve the panel
		// and its labels the same way.
		return this;
	}



	ITest getTest() {
		return test;
	}
}
