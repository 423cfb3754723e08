package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
  * The panel that shows test names and results.
  */
class ResultList extends Panel {

    private static final int INDENT = 20;

    private ITestEnvironment env;
    private SelectionListener selectionListener;
    private Vector selectionListeners;
    private Insets insets;

   /**
    * Constructs a new <CODE>ResultList</CODE>.
    * @param env Environment whose objects are to be shown.
    **/
    public ResultList(ITestEnvironment env) {
        setLayout(new ResultListLayout(2));
        this.env = env;
        selectionListener = new SelectionListener();
        selectionListeners = new Vector();
        // The list is built once from the root tests. Changes to the test tree afterwards are not
        // reflected.
        addTests(env.getRootTests(), 0);
     }

	/* @see java.awt.Container#getInsets() */
	public Insets getInsets() {
		if(insets != null) return insets;
		return super.getInsets();
	}
	
	/**
	 * Removes the selection.
	 */
	public void clearSelection() {
	    selectionListener.setSelected(null);
	}
	
	/** 
	 * Sets the panel insets.
	 * @param insets New panel insets.
	 */
	public void setInsets(Insets insets) {
		this.insets = insets;
	}
	
	/**
	 * Depth-first and pre-order: each suite appears directly before its children, which sit one
	 * level deeper.
	 */
	private void addTests(TestEnumeration en, int depth) {
		while(en.hasMoreElements()) {
			ITest t = en.nextTest();
			addTest(t, depth);
			if(t instanceof ITestSuite) {
				addTests(((ITestSuite)t).getTests(),depth+1);
			}
		}
	}
	
	private void addTest(ITest t, int depth) {
		Result r = new Result(t);
		r.registerSelectionListener(selectionListener);
		// The constraint is the left indent in pixels. Depth 2 gives 2 * 20 = 40.
		add(r,new Integer(depth*INDENT));
	}

    /**
     * Updates the results.
     */
     public void update() {
     	// Only Result components are refreshed. Any other component is left as it is.
     	for (int i = 0; i < getComponentCount(); i++) { 
	       if(getComponent(i) instanceof Result) {
	       	((Result)getComponent(i)).update(env);
	       }
    	}
        // The layout is redone because updated names may change the row widths.
        doLayout();
        repaint();
     }

     /** 
      * Add a selection listener to notify about selections.
      * @param l The listener.
      */
     public void addSelectionListener(ResultListSelectionListener l) {
        selectionListeners.addElement(l);
     }

     /** 
      * Remove a selection listener used for selection notifications.
      * @param l The listener.
      */
     public void removeSelectionListener(ResultListSelectionListener l) {
        selectionListeners.removeElement(l);
     }
     
     /**
      * Fires a selection changed to event to be sent to all listeners
      * that need to know about selection.
      */
     protected void fireSelectionChanged() {
         Enumeration en = selectionListeners.elements();
  		 SelectionChangeEvent  e = null;
  		 while(en.hasMoreElements()) {
  		    // The event is created only when at least one listener exists, and every listener
  		    // shares it.
  		    if(e == null) e = new SelectionChangeEvent(this, selectionListener.selected);
	   		ResultListSelectionListener l = (ResultListSelectionListener)en.nextElement(); 		
			l.selectionChanged(e);				
		 }	     	 	    
     }
          

	private class SelectionListener extends MouseAdapter {
		
		private Result selected = null; 
		
		public SelectionListener() {	
		}
		
		public void mouseClicked(MouseEvent e) {	
		    synchronized(this) {
				// Every component registered through Result.registerSelectionListener must
				// implement Selectable, or this cast fails.
				Selectable s = (Selectable)e.getSource();
				Result r = s.getResult();
				setSelected(r);
		    }
		}

		public void setSelected(Result r) {
	       // Clicking the current selection again, or clearing an empty selection, fires no event.
	       if(r != selected) {
         		if(selected != null) selected.setSelected(false);
				if(r != null) r.setSelected(true);
				selected = r;
				// Fired after the new selection is stored, so the event carries the new Result, or
				// null.
				fireSelectionChanged();
			}
		}

	}
	
	interface Selectable {		
		Result getResult();
	}
}
