/*
 * A form item that can hold children and is shown through a view from the default
 * FormItemViewFactory. The constructor builds that view, reads the XML spec for the runtime class,
 * binds properties to view methods, restores the id and sets up its context menus: cut, copy,
 * paste, delete and a dock toggle on the item menu, and copy and paste on the root menu.
 * initContextMenu refreshes the dock label and the Paste state from the current state. queryRemove
 * asks the user to confirm a delete. XFGrouping extends this class, inherits the menus and drops
 * the dock entry.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemViewFactory;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class XFGroup extends FormItem {
	public static final boolean CONFIRM_DELETE = true;

  JMenuItem dockedItem;
 
  public XFGroup(EditorManager editorManager, FormItemFactory formItemFactory) {
    super(editorManager, formItemFactory);
    setAllowsChildren(true);    
    theView = FormItemViewFactory.getDefaultFactory().create(this);
    // The id in effect before readXMLSpec is kept here and written back once the view methods are
    // bound. Whatever the spec reading does to the id, the group ends up with the id it had on
    // entry.
    String idTmp = id;
    readXMLSpec(getClass());
    bindViewMethods();    
    if (getJCView() != null)
		  getJCView().addMouseListener(this);
    // The tree node's user object is the view itself, not the form item.
    userObject = theView; 
    setProperty("id",idTmp,true);
   	syncViewWithDOM();
  	// Each offset is half the size property. For example, a width of 200 gives an xoffset of 100.
  	// If the property is missing or not an int, half the current view size is used instead. The
  	// insert offsets start from the same values.
  	try {
		  xoffset = getProperty("width").getIntValue() / 2;
  	} catch (Exception ex){xoffset= getJCView().getWidth()/2;};
	  try {
		  yoffset = getProperty("height").getIntValue() / 2;
	  } catch (Exception ex){yoffset= getJCView().getHeight()/2;};
  	insertxoffset = xoffset;
	  insertyoffset = yoffset;

    // Cut, Copy, Paste and Delete all go to the shared contextMenuListener. The root menu's Copy
    // and Paste reuse the names item_copy and item_paste.
    mi12 = addContextMenuEntry("Cut");    
    mi12.addActionListener(contextMenuListener);
    mi12.setName("item_cut");
   
    mi10 = addContextMenuEntry("Copy");    
    mi10.addActionListener(contextMenuListener);
    mi10.setName("item_copy");

    mi11 = addContextMenuEntry("Paste"); 
    mi11.addActionListener(contextMenuListener);
    mi11.setName("item_paste");

    contextMenu.addSeparator();
    mi1 = addContextMenuEntry(res.getString("LBL_DELETE_ITEM"));    
    mi1.addActionListener(contextMenuListener);
    mi1.setName("item_delete");

    rmi10 = rootContextMenu.add("Copy");
    rmi10.addActionListener(contextMenuListener);
    rmi10.setName("item_copy");
    rmi11 = rootContextMenu.add("Paste");
    rmi11.addActionListener(contextMenuListener);
    rmi11.setName("item_paste");

    // The dock entry has its own listener and only reacts when the event comes from this exact
    // menu item. initContextMenu replaces its label with the dock or undock text.
    dockedItem = addContextMenuEntry(res.getString("LBL_DOCK"));
    dockedItem.setName("item_dock");
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == dockedItem) {
          XFGroup.this.toggleDocked();
        }
      }
    };
    dockedItem.addActionListener(al);

  }

  /**
   * XFGroupControl calls super and then binds onecell as well. class is bound only when the item
   * has it, while the other properties are looked up without a check. schemaRef and propertyRef
   * both go to setRef.
   */
  protected void bindViewMethods() {
    connectMethod(getProperty("caption"), "setText", new Class[] { String.class });  	
    connectMethod(getProperty("x"), "setLocationX", new Class[] { int.class });
    connectMethod(getProperty("y"), "setLocationY", new Class[] { int.class });
    connectMethod(getProperty("width"), "setSizeX",new String[] {"java.lang.String"});
			connectMethod(getProperty("height"), "setSizeY",new String[] {"java.lang.String"});
      connectMethod(getProperty("id"), "mapItem", new String[] { "java.lang.String"});
  	if (hasProperty("class"))
  		connectMethod(getProperty("class"), "classChanged", new String[] { "java.lang.String"});
    connectMethod(getProperty("docked"), "setDocked", new String[] { "java.lang.String"});
			connectMethod(getProperty("schemaRef"), "setRef", new String[] {"java.lang.String"});
			connectMethod(getProperty("propertyRef"), "setRef", new String[] {"java.lang.String"});
  }

	public void setText(String text){
		// caption changes are intentionally ignored
	}
	
  /**
   * Without an editor manager, the Paste entry keeps whatever enabled state it had before.
   */
  public void initContextMenu() {
    if (isDocked()) 
      dockedItem.setText(res.getString("LBL_UNDOCK"));
    else
      dockedItem.setText(res.getString("LBL_DOCK"));
    if (getEditorManager() != null) {	    
	    mi11.setEnabled(getEditorManager().getClipBoard().containsFormItems() 
	    && allowsPaste()); 
  	}	
  	
  }
  

  	/**
  	 * Returns true only for a YES answer; any other result of the dialog returns false. The
  	 * highlight is removed after the dialog closes, whatever the answer.
  	 */
  	public boolean queryRemove(){
  		  boolean doDelete = true;
  			// highlight the group while the confirmation dialog is shown
  			addFilterColor("remove", 255, 255, 128);
  			getJCView().repaint();
  			int i = XFDialog.showConfirmDialog(XFormsBuilder.getInstance().editorFrame,
  											   res.getString("xtit_confirm_delete"),
  											   res.getString("xmsg_confirm_delete"), 
  											   XFDialog.YES_NO_OPTION);
			removeFilterColor("remove");
			getJCView().repaint();
          		  if(i != XFDialog.YES){
	          		  doDelete = false;
          		  }
  	  
		  return doDelete;
	}

	/**
	 * XFGrouping.destroy runs this through super before clearing its own ungroup entry.
	 */
	public void destroy(){
		super.destroy();
		mi1 = null;
		dockedItem = null;
	}
}
