package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.util.Vector;

/**
 * This is a simple clip board class.
 *
 */
public class XFClipBoard {

  public Vector objects = new Vector();
  private int insertCounter = 0;
  private int gridStep;

  public XFClipBoard() {
    super();
  }
  /**
   * Keeps a shallow copy of the list and restarts the paste count. The elements themselves are
   * shared.
   */
  public void setContents(Vector contents, int gridStep) {
    insertCounter = 0 ;
    this.gridStep = gridStep;	
    objects.clear();
    objects = (Vector)contents.clone();
  }

  public Vector getContents(){
	// Each read counts as one insert since the last setContents. Callers get their own list, but
	// the elements are shared.
	insertCounter ++ ;
    return (Vector)objects.clone();
  }
  
  public int getGridStep() {
  	return gridStep;
  }
  
  /**
   * checks if the clipboard content is form items
   * @return
   */
  public boolean containsFormItems() {
  	boolean found = false;
  	for (int i = 0; objects.size() > i && !found; i++) {
  		if (objects.get(i) instanceof FormItem) {
  			found = true;
  		}
  	}
  	return found;
  }
  
  /**
   * getter for the insertCounter
   * @return
   */
  public int getInsertCounter() {
  	return insertCounter;
  }

}
