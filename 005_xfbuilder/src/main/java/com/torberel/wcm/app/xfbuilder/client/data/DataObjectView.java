package com.torberel.wcm.app.xfbuilder.client.data;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public abstract class DataObjectView extends JPanel implements ActionListener {

	/**
	 * Starts null. The abstract setDataObject receives the object the view shows and is also used
	 * to compute its type.
	 */
	protected AbstractDataObject data = null;
	
	
	
	/**
	 * Set Dataobject displayed in this view
	 *
	 * Also needed to compute type...
	 * @param obj
	 */
	abstract public void setDataObject(AbstractDataObject obj);
	

	/*
	 * Method to make this class a listener to actions
	 * if necessary
	 */
	public void actionPerformed(ActionEvent e) {
	}

} // end class DataObjectView
