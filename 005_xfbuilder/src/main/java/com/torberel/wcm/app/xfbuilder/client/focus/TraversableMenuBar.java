package com.torberel.wcm.app.xfbuilder.client.focus;

import javax.swing.JMenuBar;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public class TraversableMenuBar extends JMenuBar implements XFFocusTraversable{

	public TraversableMenuBar() {
		super();
		// Lets the menu bar itself hold keyboard focus.
		setFocusable(true);
	}

	/**
	 * Selects the first menu, as the menu key does; returns false when the bar has no menu.
	 */
	public boolean requestXFFocus(){
		if(this.getMenuCount() > 0 && getMenu(0) != null){
			requestFocus();
			MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { this, getMenu(0) });
			return true;
		}
		return false;
	}

}
