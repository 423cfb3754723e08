/*
 * Panel in the focus cycle that hands focus to its first child and returns false when it has none.
 */
package com.torberel.wcm.app.xfbuilder.client.focus;

import javax.swing.JPanel;

public class TraversablePanel extends JPanel implements XFFocusTraversable{

	public boolean requestXFFocus(){
		if(this.getComponentCount() > 0){
			getComponent(0).requestFocus();
			return true;
		}
		return false;
	}

}
