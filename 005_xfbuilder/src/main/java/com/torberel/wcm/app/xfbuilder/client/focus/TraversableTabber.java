/*
 * Tabbed pane in the focus cycle that lets Enter, Tab or space move keyboard focus into the
 * selected tab. The pane listens to its own keys. On those keys it checks the selected tab's
 * component: it advances a consistency error pane, selects the first row of a scrolled list, or
 * focuses an enabled component. Form tabber panels also get a red frame, which clearAllInnerFocus
 * later removes.
 */
package com.torberel.wcm.app.xfbuilder.client.focus;

import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyErrorPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TraversableTabber extends JTabbedPane implements XFFocusTraversable, KeyListener{
	
	private boolean mControlOn = false;
	
	public TraversableTabber() {
		super();
		init();
	}

	/**
	 * @param tabPlacement
	 */
	public TraversableTabber(int tabPlacement) {
		super(tabPlacement);
		init();
	}
	
	private void init(){
		addKeyListener(this);
		// Otherwise Tab would be consumed as a focus traversal key and would never reach keyTyped.
		setFocusTraversalKeysEnabled(false);
	}

	public boolean requestXFFocus(){
		// With no tabs there is nothing to select, so the caller is told that focus was not taken.
		if(this.getComponentCount() > 0){
			requestFocus();
			setSelectedIndex(0);			
			return true;
		}
		return false;
	}


	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e){
		if(e.getKeyChar() == '\n' || e.getKeyChar() == '\t' || e.getKeyChar() == ' '){
			Object o = e.getSource();
			TraversableTabber traTab = null;
			// Only key events whose source is a tabber are handled.
			if(!( o instanceof TraversableTabber)) return;
			traTab = (TraversableTabber)o;
			setInnerFocus(traTab);
		}
	}
	
	private void cycleFocus(TraversableTabber c){	
		int foundIndex = c.getSelectedIndex();		
		// Wraps around: with 3 tabs, selected index 2 goes back to 0, and any lower index moves up
		// by one.
		if(foundIndex == c.countComponents() -1) {
			foundIndex = 0;
		}
		else {
			foundIndex++ ;
		}
		setSelectedIndex(foundIndex);
		if(this instanceof FormManager.FormTabber){
			if(c.getComponent(foundIndex) instanceof JPanel){
				JPanel innerPane = (JPanel)c.getComponent(foundIndex);
				innerPane.setBorder(null);
			}
		}
	}
	
	public void clearAllInnerFocus(){
		if(this instanceof FormManager.FormTabber){
			for(int i = 0; i < this.getComponentCount(); i++){
				((JPanel)getComponent(i)).setBorder(null);
			}
		}
	}
	
	private void setInnerFocus(TraversableTabber c){
		int foundIndex = c.getSelectedIndex();	
		// getSelectedIndex returns -1 when no tab is selected, and then nothing happens.
		if(foundIndex >= 0){
			if(c.getComponent(foundIndex) instanceof ConsistencyErrorPane){
				ConsistencyErrorPane errorPane = (ConsistencyErrorPane)c.getComponent(foundIndex);
			
				errorPane.selectNext();
			}
			else if(c.getComponent(foundIndex) instanceof JScrollPane){
				JScrollPane innerPane = (JScrollPane)c.getComponent(foundIndex);
				Component innerInner = innerPane.getViewport().getView();
				if(innerInner instanceof JList){
					JList jList = (JList)innerInner;
					if(jList.getComponentCount() > 0) {
						jList.setSelectedIndex(0);
					}
											
				}
			}
			else if(!c.getComponent(foundIndex).isEnabled()){
				// disabled tabs are not focused
			}
			else{
				// The red frame marks which inner panel holds focus; cycleFocus and
				// clearAllInnerFocus remove it again by setting the border to null.
				if(this instanceof FormManager.FormTabber){
					if(c.getComponent(foundIndex) instanceof JPanel){
						JPanel innerPane = (JPanel)c.getComponent(foundIndex);
						innerPane.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
					}
				}
				c.getComponent(foundIndex).requestFocus();
			}
		}
	}

}
