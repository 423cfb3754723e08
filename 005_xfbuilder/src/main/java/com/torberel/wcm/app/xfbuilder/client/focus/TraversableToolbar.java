/*
 * Toolbar that joins the focus cycle by handing focus to its first child component. Each
 * constructor makes it focusable, and requestXFFocus returns false when there are no children.
 */
package com.torberel.wcm.app.xfbuilder.client.focus;

import javax.swing.JToolBar;

public class TraversableToolbar extends JToolBar implements XFFocusTraversable{
	
    public TraversableToolbar() {
		super();
		init();
	}

	public TraversableToolbar(int orientation) {
		super(orientation);
		init();
	}

	public TraversableToolbar(String name) {
		super(name);
		init();
	}

	public TraversableToolbar(String name, int orientation) {
		super(name, orientation);
		init();
	}
	
	public boolean requestXFFocus(){
		if(this.getComponentCount() > 0){
			getComponent(0).requestFocus();
			
			return true;
		}
		return false;
	}
	
	private void init(){
		setFocusable(true);
	}

}
