/*
 * Keeps an ordered cycle of focus traversables under one root and moves keyboard focus forward or
 * backward through it, skipping hidden entries. The next, previous and escape actions are exposed
 * through getters so callers can bind them to keys. Each move does four things: it finds the
 * traversable holding the current focus owner, clears all red frames, asks the chosen traversable
 * to take focus and frames that traversable in red. Every registered traversable must also be a
 * JComponent, because its border is set through that cast.
 */
package com.torberel.wcm.app.xfbuilder.client.focus;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class XFFocusManager {
	
	private XFFocusTraversable root;
	/**
	 * Holds the same members as cycle; the set gives quick membership checks while the parent
	 * chain is walked.
	 */
	private HashSet finder;
	/**
	 * The order of registration is the traversal order.
	 */
	private ArrayList cycle;

	
	private Action nextAction;
	private Action prevAction;
	private Action escapeAction;
	
	private static Border mFocusBorder = BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder());
	private static Color mFocusColor = new Color(250,221,221);
	
	public XFFocusManager(XFFocusTraversable root){
		this.root = root; 		
		cycle = new ArrayList();
		finder = new HashSet();
		
		nextAction = new FocusTraverseNextAction();
		prevAction = new FocusTraversePrevAction();
		escapeAction = new FocusEscapeAction();
		
	}
	
	/**
	 * Both collections change together so that they keep the same members.
	 */
	public synchronized void addTraversable(XFFocusTraversable ft){
		cycle.add(ft);
		finder.add(ft);
	
	}
	
	public synchronized void removeTraversable(XFFocusTraversable ft){
		cycle.remove(ft);
		finder.remove(ft);
		
	}
	
	public void clearFocusFrame(){
		for(int i = 0; i < cycle.size(); i++){
			XFFocusTraversable ft = (XFFocusTraversable)cycle.get(i);
			
			((JComponent)ft).setBorder(null);
			if(ft instanceof TraversableTabber){
				TraversableTabber traTab;
				traTab = (TraversableTabber)ft;
				traTab.clearAllInnerFocus();
			}
		}	
	}
	
	private synchronized void next(){
		if(cycle.isEmpty()) {
		return; }
		// When no component owns focus, the key does nothing.
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if(c != null){
			XFFocusTraversable ft = findParentInCycle(c);
			clearFocusFrame();
			int index = cycle.indexOf(ft);
			boolean found = false;
			// advance to the next visible traversable, wrapping around at the end
			while(!found){
				// An index of -1 means the focus owner lies in no registered traversable, so
				// traversal starts at the first entry; with 3 entries, index 2 wraps to 0.
				if(index == cycle.size() - 1 || index == -1) index = 0;
				else index++;
				ft = (XFFocusTraversable)cycle.get(index);
				if(((JComponent)ft).isVisible()) found = true;
			}
				ft.requestXFFocus();
				
				((JComponent)ft).setBorder(BorderFactory.createLineBorder(Color.RED, 2));
		}
	}
	
	private synchronized void prev(){
		if(cycle.isEmpty()) return;
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if(c != null){
			XFFocusTraversable ft = findParentInCycle(c);
			clearFocusFrame();
			int index = cycle.indexOf(ft);
			boolean found = false;
			// step back to the previous visible traversable, wrapping around at the start
			while(!found){
				// Index 0 wraps to the last entry, so with 3 entries 0 becomes 2; an unknown owner
				// (-1) starts at index 0.
				if(index == 0) index = cycle.size()-1;
				else if(index == -1) index = 0;
				else index--;
				ft = (XFFocusTraversable)cycle.get(index);
				if(((JComponent)ft).isVisible()) found = true;
			}
			ft.requestXFFocus();
			
			((JComponent)ft).setBorder(BorderFactory.createLineBorder(Color.RED, 2));
		}	
	}
	
	private XFFocusTraversable findParentInCycle(Component c){
		// Walks up from the focus owner to the first registered ancestor. Reaching the root or
		// passing the top returns the root or null, which indexOf reports as -1 unless the root
		// was itself added.
		while(c != null && c != root){
			if(finder.contains(c)){
				return (XFFocusTraversable)c;
			}
			c = c.getParent();
		}
		return (XFFocusTraversable)c;
	}
	
	private class FocusTraverseNextAction extends AbstractAction{
		public void actionPerformed(ActionEvent e){
			next();
		}
	}
	
	private class FocusTraversePrevAction extends AbstractAction{
		public void actionPerformed(ActionEvent e){
			prev();
		}
	}
	
	private class FocusEscapeAction extends AbstractAction{
		public void actionPerformed(ActionEvent e){
			clearFocusFrame();
		}
	}

	/**
	 * @return Returns the nextAction.
	 */
	public Action getNextAction() {
		return nextAction;
	}

	/**
	 * @return Returns the prevAction.
	 */
	public Action getPrevAction() {
		return prevAction;
	}
	
	/**
	 * @return Returns the escapeAction.
	 */
	public Action getEscapeAction() {
		return escapeAction;
	}
}
