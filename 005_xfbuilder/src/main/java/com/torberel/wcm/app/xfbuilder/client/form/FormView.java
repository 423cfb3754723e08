/*
 * Hosts a form's root panel inside a RulerPane and keeps the rulers in step with the root group's
 * absWidth, absHeight and rulersetting properties. The constructor builds the pane, its corner
 * controls, the focus hand-off and the key bindings. setRootItem later swaps in a root item's view
 * and re-applies the ruler mode and sizes from that item's properties. Size changes go through
 * setRulerSizeX/Y, which snap to the grid, write the size back and choose tick spacing. The
 * model's recordMarginChanged flag is shared state that each size update sets for its duration and
 * then restores to true.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.focus.TraversablePanel;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class FormView  extends TraversablePanel  {

	protected Category logCat = Global.getLog(this);

	private FormModel myFormModel = null;
	/**
	 * Scroll pane with rulers around the root panel; its style (0, 1 or 2) drives both the tick
	 * choice in setRulerSizeX/Y and the corner button text.
	 */
	private RulerPane sp = null;
	private JButton percentButton;
	/**
	 * Initial size of the view; the minimum size set in the constructor is a quarter of it.
	 */
	public static final Dimension defDim = new Dimension(460,500);
	/**
	 * Kept in a field so destroy can remove the same listener instance that the constructor added.
	 */
	private FocusManager focusManager;

	public FormView(final FormModel gm) {
		this.myFormModel = gm;
		setLayout(new GridLayout(1,1));	

		// The arrow keys are removed from the pane's own input maps here; its viewport and scroll
		// bars are handled at the end of the constructor by unregisterScrollKeys.
		sp = new RulerPane(gm.getRootPanel());
		removeKeyStrokes(sp);
		sp.setRulersEnabled(3);
		// Starting at style 1 matches the "%" text the button is created with, which is the text
		// setRulerMode uses for style 1.
		sp.setStyle(1);

		percentButton = new JButton("%");
		percentButton.setMargin(new Insets(0,0,0,0));
		sp.setCorner("UPPER_LEFT_CORNER", percentButton);

	    // A click does not change the pane directly; it writes a rulersetting name through a
	    // transaction. Style 0 writes "percent", 1 writes "absolute" and 2 writes "default", which
	    // setRootItem maps to styles 1, 2 and 0, so once the setting is applied each click
	    // advances 0→1→2→0. Any other style writes nothing.
	    percentButton.addActionListener(new ActionListener(){
	    	public void actionPerformed(ActionEvent e){
	    		int s = sp.getStyle();
	    		String val = null;
	    		switch (s) {
	    		case 0 :
	    			val = "percent";
	    			break;
	    		case 1 :
	    			val = "absolute";
	    			break;
	    		case 2 :
	    			val = "default";
	    			break;
	    		}
	    		if (val != null)
	    			getFormModel().getFormManager().setPropertyWithTransaction(
	    					getFormModel().getRootGroup(), "rulersetting", val);
	    	}
	    });

	    sp.setCorner("UPPER_RIGHT_CORNER", new JPanel());
		sp.setCorner("LOWER_LEFT_CORNER", new JPanel());
		sp.setCorner("LOWER_RIGHT_CORNER", new JPanel());

		// The rulers start from the root group's stored absolute size; both calls pass
		// record=false and run before the model is registered as margin listener on the next step.
		int absW = gm.getRootGroup().getProperty("absWidth").getIntValue();
	    int absH = gm.getRootGroup().getProperty("absHeight").getIntValue();
		setRulerSizeX(absW);
		setRulerSizeY(absH);
		sp.addMarginListener(gm);

		add(sp);
		sp.setAutoscrolls(true);

		// A quarter of defDim: 460/4 = 115 wide, 500/4 = 125 high.
		Dimension dim = new Dimension(new Dimension(defDim.width/4,defDim.height/4));
		setMinimumSize(dim);
		setSize(defDim);
		setVisible(true);

		this.focusManager = new FocusManager();
		this.addFocusListener(this.focusManager);

		// Shift+F10 and the context-menu key both map to the name "contextmenu", bound to the form
		// manager's action; the ancestor condition makes them fire while focus is anywhere inside
		// this view, for example on the root panel that the focus hand-off targets.
		Action lis = getFormModel().getFormManager().getContextMenuAction();
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK);
		KeyStroke keyContext = KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0);
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "contextmenu");
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyContext, "contextmenu");
		this.getActionMap().put("contextmenu", lis);

		// free the arrow keys from the scrolling behavior of the ruler pane
		unregisterScrollKeys();
	}
	
	// binds the arrow keys to "null" on the ruler pane, its viewport and its scroll bars
	private void unregisterScrollKeys() {
		// left
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
		// A local entry takes precedence over the look-and-feel's parent input map, so the key now
		// resolves to the name "null" instead of a scroll action. Covering all three conditions
		// keeps the shadowing in place whether the component is focused, contains the focus or
		// only shares the window.
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		// The viewport and both scroll bars carry their own input maps, so each of them gets the
		// same three entries for the same eight keys: the four arrows and their keypad forms.
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// keypad left
		key = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// right
		key = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// keypad right
		key = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// up
		key = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// keypad up
		key = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// down
		key = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		// keypad down
		key = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0);
		sp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getViewport().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getViewport().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
		//
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_FOCUSED).put(key, "null");
		sp.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "null");
	}
	
	/**
	 * The button shows " " for style 0, "%" for 1 and "." for 2; any other value leaves the text
	 * as it is but is still passed to setStyle.
	 */
	public void setRulerMode(int style){
		switch (style) {
			case 0 : percentButton.setText(" ");
										  break;
			case 1 : percentButton.setText("%");
										  break;
			case 2 : percentButton.setText(".");
										  break;
		}
		sp.setStyle(style);
		// Tick choice depends on the style, so the ticks are recomputed for the current maximum
		// values, without recording.
		setRulerSizeX(sp.getMaxX(), false);
		setRulerSizeY(sp.getMaxY(), false);
	}


	/**
	 * After this call getFormModel returns null, so setRulerSizeX/Y and the percent button's
	 * action would throw. Removing the focus listener keeps focusGained from dereferencing the
	 * cleared model.
	 */
	public void destroy() {
		this.myFormModel = null;
		this.remove(this.sp);
		this.sp = null;
		this.logCat = null;
		if (this.getParent() != null) {
			this.getParent().remove(this);
		}
		removeFocusListener(this.focusManager);
		this.focusManager = null;
	}

	public FormModel getFormModel() {
		return myFormModel;
	}


	// this is a simple FocusListener which gives the focus back to the root panel
	private class FocusManager extends FocusAdapter {

		public FocusManager() {
			super();
		}

		/**
		 * Whenever this panel itself receives focus, the focus moves on to the model's root panel,
		 * so the view is only a pass-through for focus.
		 */
		public void focusGained(FocusEvent e) {
			getFormModel().getRootPanel().grabFocus();
		}
	}
	
	public void setRulerSizeX(int w) {
		// Applies a width without recording the margin change.
		setRulerSizeX(w, false);
	}
	
	public void setRulerSizeX(int w, boolean record) {	
		// The flag holds `record` while the size is written and setMaxX runs, and the model,
		// registered as margin listener, can see it then. It is set back to true at the end, even
		// when record was false.
		myFormModel.recordMarginChanged = record;
		// snap the width to the grid
		if (myFormModel.getFormManager().getAttachToGrid()) {
			int step = myFormModel.getFormManager().getGridStep();
			// Snaps the width down to a multiple of the grid step: with step 10, w = 457 gives mod
			// 7, so the width becomes 450.
			int mod = w % step;
			if (mod != 0)		
				w = w - mod;
		}
		if (myFormModel.getRootGroup().hasProperty("absWidth"))
			myFormModel.getRootGroup().setProperty("absWidth", new Integer(w), true);
		// setMaxX is skipped when the ruler already has this maximum.
		if (w != sp.getMaxX())
			sp.setMaxX(w);
		// Style 2 uses fixed 10/20/40 ticks; every other style derives them from the width, for
		// example 450 gives minor 5, major 10 and count 20.
		if (sp.getStyle() != 2) {
			int[] ticks = findRelativeTicks(w);
			sp.setMinorTicksX(ticks[0]);
			sp.setMajorTicksX(ticks[1]);
			sp.setNumTicksX(ticks[2]);
			sp.repaintX();
		}
		else {
			sp.setMinorTicksX(10);
			sp.setMajorTicksX(20);
			sp.setNumTicksX(40);
			sp.repaintX();
		}
		myFormModel.recordMarginChanged = true;
	}

	public void setRulerSizeY(int h) {
		setRulerSizeY(h, false);
	}
	
	public void setRulerSizeY(int h, boolean record) {
		// Mirrors setRulerSizeX for the vertical ruler: with step 10, h = 505 snaps to 500, which
		// gives ticks of 0, 1 and 5 outside style 2.
		myFormModel.recordMarginChanged = record;
		// snap the height to the grid
		if (myFormModel.getFormManager().getAttachToGrid()) {
			int step = myFormModel.getFormManager().getGridStep();
			int mod = h % step;
			if (mod != 0)		
				h = h - mod;
		}
		if (myFormModel.getRootGroup().hasProperty("absHeight"))
			myFormModel.getRootGroup().setProperty("absHeight", new Integer(h), true);
		if (h != sp.getMaxY())
			sp.setMaxY(h);
		if (sp.getStyle() != 2) {
			int[] ticks = findRelativeTicks(h);
			sp.setMinorTicksY(ticks[0]);
			sp.setMajorTicksY(ticks[1]);
			sp.setNumTicksY(ticks[2]);
			sp.repaintY();
		}
		else {
			sp.setMinorTicksY(10);
			sp.setMajorTicksY(20);
			sp.setNumTicksY(40);
			sp.repaintY();
		}
		myFormModel.recordMarginChanged = true;
	}

	// returns minor ticks, major ticks and number of ticks for the given size
	private int[] findRelativeTicks(int max){
		// Thresholds are tested from largest down and the first match wins: at least 2000 gives
		// {0,0,1}, 500–1999 gives {0,1,5}, 100–499 gives {5,10,20} and 40–99 gives {10,20,50}.
		// Anything below 40, including zero and negatives, gives {20,50,0}.
		int[] ret = new int[3];
		if (max >= 2000){
			ret[0] = 0;
			ret[1] = 0;
			ret[2] = 1;
		}
		else if (max >= 500){
			ret[0] = 0;
			ret[1] = 1;
			ret[2] = 5;
		}
		else if (max >= 100){
			ret[0] = 5;
			ret[1] = 10;
			ret[2] = 20;
		}
		else if (max >= 40){
			ret[0] = 10;
			ret[1] = 20;
			ret[2] = 50;
		}
		else{
			ret[0] = 20;
			ret[1] = 50;
			ret[2] = 0;
		}
		return ret;
	}

	public RulerPane getRulerPane() {
		return sp;
	}

	/**
	 * In this view's traversal order the model tree comes next and the form item tabs come before
	 * it.
	 */
	public XFFocusTraversable nextFocusTraversable() {
		return getFormModel().getFormManager().getModelTree();
	}

	public XFFocusTraversable previousFocusTraversable() {
		return getFormModel().getFormManager().getFormItemTabs();
	}

	public boolean requestXFFocus() {
		// Focus is requested on the root panel, and success is reported whether or not
		// requestFocus grants it.
		this.getFormModel().getRootPanel().requestFocus();
		return true;
	}
	
	/**
	 * Shadows the same eight arrow keys in all three input maps of one component; the constructor
	 * applies it to the ruler pane, which unregisterScrollKeys later covers again together with
	 * its viewport and scroll bars.
	 */
	private void removeKeyStrokes(JComponent c) {
		
		// up
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// down
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// left
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// right
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// keypad up
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// keypad down
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// keypad left
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
		// keypad right
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
		c.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
	}

	public void setComponentOrientation(ComponentOrientation o) {
		super.setComponentOrientation(o);
		// The orientation is forwarded to the ruler pane as well; sp is null after destroy, so
		// this line would then throw.
		this.sp.setComponentOrientation(o);
	}

	public void setRootItem(FormItem root) {
		// The item's view replaces the viewport content, then the ruler is rebuilt from the item's
		// own properties rather than from the previous root group.
		this.sp.setViewportView(root.getJCView());
		String pos = root.getProperty("rulersetting").getStringValue();
		int absW = root.getProperty("absWidth").getIntValue();
	    int absH = root.getProperty("absHeight").getIntValue();
	    // "default" maps to style 0, "percent" to 1, and anything else, including "absolute", to
	    // 2. The mode is set before the sizes so setRulerSizeX/Y see the new style: setRulerMode
	    // first refreshes the ticks for the old maximums, then the two calls below apply the
	    // item's size.
	    if ("default".equals(pos))
	    	setRulerMode(0);
	    else if ("percent".equals(pos))
	    	setRulerMode(1);
	    else
	    	setRulerMode(2);
	    setRulerSizeX(absW);
	    setRulerSizeY(absH);
	}
}
