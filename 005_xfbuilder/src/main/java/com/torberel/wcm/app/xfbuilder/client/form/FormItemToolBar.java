/*
 * Shows a Swing toolbar of toggle buttons, one per form item type read from an XML config, plus a
 * separate "functions" toolbar holding a grid toggle. Each item button keeps one prebuilt
 * FormItem; pressing it stores that item in currentItem and starts a background worker that builds
 * the next one. Dragging a button hands currentItem to the drag system, and getTransferData
 * consumes it. The grid button's state follows the form manager's "gridsVisible" property.
 * selectedItemButton, currentItem and selectedClass are shared by selection, drag and the
 * inserted(...) reset.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeEvent;
import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeListener;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.SwingWorker;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.Component;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormItemToolBar extends JToolBar implements ActionListener,MouseListener,DragGestureListener,DragSourceListener,PropertyChangeListener,KeyListener {

  /**
   * Static, so each new toolbar replaces it with a bundle for that editor's user locale.
   */
  static ResourceBundle res;
    private static Category logCat = Global.getLog(
        "com.torberel.wcm.app.xfbuilder.FormItemToolBar"
    );

	private FormManager theFormManager;
	private XFItemButton selectedItemButton = null;
	private Class selectedClass = null;
	private JToggleButton toggleGridButton;
	private JToolBar functions;
	private FormItemToolBar mytb = null;
	private ButtonGroup itemButtons;
	private FormItem currentItem = null;
	public static DataFlavor guiItemFlavor;
	static DataFlavor[] supportedFlavors;
	
	static {
		String className="com.torberel.wcm.app.xfbuilder.client.form.item.FormItem";
		try {
			// If the FormItem class cannot be loaded, the error is logged and guiItemFlavor stays
			// null.
			guiItemFlavor = new DataFlavor(Class.forName(className),"FormItem");
		} catch (Exception ex) {
			logCat.error("unable to find "+className+".class");
		}
		supportedFlavors = new DataFlavor[] {
			guiItemFlavor,
		};
		
	}
	
/**
 * Add a new button to the toolbar.
 *
 */

public void addItemButton(XFItemButton b) {
	// The mouse listener lets mousePressed select the button, and the ButtonGroup keeps at most
	// one item button selected.
	add(b);
	b.setContentAreaFilled(true);
	b.addMouseListener(this);
	itemButtons.add(b);
}

public FormItemToolBar(FormManager m) {
	super();
	theFormManager = m;
	res =  ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",
			m.getEditorManager().getUserLocale());
	setFloatable(false);
	this.setMargin(new Insets(0, 0, 0, 0));
	this.setBorder(null);
	itemButtons = new ButtonGroup();
	toggleGridButton = new XFToggleGridButton();
	toggleGridButton.setName("button_toggle_grid");
	toggleGridButton.setSelected(theFormManager.getGridsVisible());
	toggleGridButton.setToolTipText(res.getString("LBL_TOGGLE"));
	toggleGridButton.setMargin(new Insets(0, 0, 0, 0));

	// get icon (byte array) from the local resource handler
	String tstring = Global.getProperty("IconPath") + "/toolbar/" +
    	"togglegrid.gif";
	Object gifBuffer = null;
	try {
		gifBuffer = theFormManager.getEditorManager().getLocalResourceHandler().getResource(tstring);
	} catch (Exception ex) {
		logCat.debug("unable to load "+tstring+": "+ex.getMessage());
	}
	if (gifBuffer != null) toggleGridButton.setIcon(new ImageIcon((byte[]) gifBuffer));


	// Must be set before any XFItemButton is built, because each button's constructor registers
	// mytb as its drag gesture listener.
	mytb = this;
	String config = Global.getProperty("XMLPath")+"/itemtoolbar.xml";
	byte[] xmldoc = null;
	try {
		xmldoc = theFormManager.getEditorManager().getLocalResourceHandler().getResource(config);
	} catch (XFormsException e) {
		logCat.error("could not load toolbar config file: "+config);
	}
	functions = new JToolBar(HORIZONTAL);
	if (xmldoc != null) {
		try {
			Document doc = XFDomHelperClient.getInstance().Resource2Document(xmldoc);
			Element root = doc.getDocumentElement();
			String resBundle = root.getAttribute("resourceBundle");
			// Tooltip keys are looked up only when the root names a resource bundle; otherwise
			// tooltips are used as written.
			java.util.ResourceBundle bundle = ((resBundle==null || resBundle.length()==0)?null:java.util.ResourceBundle.getBundle(resBundle,m.getEditorManager().getUserLocale()));
			String iconPrefix = root.getAttribute("iconpath");
			if (iconPrefix != null) {
				// Each icon attribute is resolved relative to the root's iconpath plus a slash.
				iconPrefix = iconPrefix + "/";
			} else {
				iconPrefix = "";
			}
			NodeList nl = root.getElementsByTagName("item");
			Element item;
			XFItemButton toSelect = null;
			for (int i=0;i<nl.getLength();i++) {
				item = (Element) nl.item(i);
				String className = item.getAttribute("class");
				String icon = item.getAttribute("icon");
				String tooltip = item.getAttribute("tooltip");
				if (bundle != null && tooltip != null && tooltip.length() > 0) {
					tooltip = bundle.getString(tooltip);
				}
				if (className != null && icon != null) {
					// Items whose class the factory does not return get no button.
					Class cl = theFormManager.getEditorManager().getFormItemFactory().getFormItemClass(className);
					if (cl != null) {
						XFItemButton tButton = new XFItemButton(cl,iconPrefix + icon,tooltip);
						// this should be the item we fabricate as a default
						if (className.toLowerCase(Locale.ENGLISH).indexOf("textfield") >= 0) {
								toSelect = tButton;
						}
						tButton.setName("button_"+className);
						addItemButton(tButton);
					}
				}
			}
			// set next focusable component so we can skip to the tree toggle by <tab>
			XFItemButton lastButton = (XFItemButton) getComponent(getComponentCount()-1);
			lastButton.setNextFocusableComponent(theFormManager.getTreeToggleAction());

			if (toSelect != null) {
				// Only the class is preset; currentItem stays null until a button goes through
				// doSelectButton.
				selectedClass = toSelect.getItemClass();
				toSelect.setSelected(true);
			}
		} catch (XFormsException ex) {
			logCat.error("Error in toolbar specification.");
			if (ex.getInnerException() != null) {
				logCat.error(ex.getInnerException().getClass().getName() + " - " +
						ex.getInnerException().getMessage());
			}

		}
		// Added only when the config was loaded, so it separates the item buttons from whatever
		// follows.
		this.addSeparator();
	}

	
	toggleGridButton.addActionListener(this);

	functions.setFloatable(false);
	functions.setMargin(new Insets(0, 0, 0, 0));
	functions.setBorder(null);
	functions.add(toggleGridButton);
	functions.addKeyListener(this);
	setOrientation(HORIZONTAL);
	// Keeps the grid button in step when the grid visibility changes elsewhere.
	theFormManager.addPropertyChangeListener(this);
	
}

public FormItem getSelectedItem(boolean inserted) {
	
	// Read before the reset, so the caller still gets the item even when inserted(true) clears
	// currentItem.
	FormItem ret =currentItem;
	inserted(inserted);
	return ret;
}

public void inserted(boolean b) {
	// Clears the selection only when a button is selected, the caller reports an insertion and the
	// button is not locked; selectedClass is left as it was.
	if ((selectedItemButton != null) && b && (!selectedItemButton.isLocked())) {
			selectedItemButton = null;
			currentItem = null;
	}
	
}


public void dragGestureRecognized(DragGestureEvent de) {
	// mousePressed runs before the drag gesture, so currentItem already holds the pressed button's
	// fresh item.
	theFormManager.setSelectedItem(currentItem);
	// Passes false so the selection survives the drag start; the current FormItem itself is the
	// transferable.
	de.getDragSource().startDrag(de, DragSource.DefaultMoveDrop, getSelectedItem(false), this);

}

public void dragDropEnd(DragSourceDropEvent dsde) {}

public void dragEnter(DragSourceDragEvent dsde) {}

public void dragExit(DragSourceEvent dse) {}

public void dragOver(DragSourceDragEvent dsde) {}

public void dropActionChanged(DragSourceDragEvent dsde) {}

public void mouseClicked(MouseEvent me) {}

public void mouseEntered(MouseEvent me) {}

public void mouseExited(MouseEvent me) {}

class XFItemButton extends JToggleButton implements Transferable,KeyListener {

	private Class itemClass = null;
	/**
	 * Volatile because the background worker writes it while the event thread reads it.
	 */
	private volatile FormItem myItem = null;
	private boolean locked = false; 
	
	public boolean isLocked() {
		return locked;
	}
	
	public Class getItemClass() {
		return itemClass;
	}
	
	FormItem getItemInternal() {
		return myItem;
	}	

	/**
	 * Hands out the prebuilt item and refills it asynchronously; a second call before the worker
	 * finishes returns null and logs an error.
	 */
	public FormItem getItem() {
		FormItem ret  = myItem;
		if (ret==null) logCat.error("No item instance available for "+this.itemClass);
		myItem = null;
		// fabricate a new instance of the item in the background
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				FormItem newItem= null;
				newItem =theFormManager.getEditorManager().getFormItemFactory().createFormItem(theFormManager.getEditorManager(), itemClass);
				// myItem is set only after the default children exist, so readers never see a
				// half-built item.
				newItem.createDefaultChildren();
				myItem = newItem;
				return newItem;
			}
		};
		worker.start();
		return ret;
	}


	public XFItemButton(Class c,String icon,String tooltip) {
		itemClass = c;
		// preinit current item ...
		myItem = theFormManager.getEditorManager().getFormItemFactory().createFormItem(theFormManager.getEditorManager(), itemClass);
		myItem.createDefaultChildren();
		DragSource dragSource = new DragSource();
    	dragSource.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,mytb);
    	String tstring = c.getName();
    	// Falls back to the simple class name, e.g. "a.b.TextField" gives "TextField".
    	tstring = tstring.substring(tstring.lastIndexOf(".")+1,tstring.length());
		setToolTipText(tooltip!=null?tooltip:tstring);
		setMargin(new Insets(0, 0, 0, 0));
		this.addKeyListener(this);
		Object gifBuffer = null;
    	try {
			gifBuffer = theFormManager.getEditorManager().getLocalResourceHandler().getResource(icon);
    	} catch (Exception ex) {
			logCat.debug("unable to load "+tstring+": "+ex.getMessage());
		}
		if (gifBuffer != null) setIcon(new ImageIcon((byte[]) gifBuffer));    
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		if (flavor.match(guiItemFlavor)) {
			// Returns the toolbar's currentItem rather than this button's myItem and resets the
			// selection, since a drop means the item was inserted.
			return getSelectedItem(true);
		}
		return null;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return supportedFlavors;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean found = false;
		for (int i=0;i<supportedFlavors.length;i++) {
			// Stops matching once a flavor matches but still walks the whole array.
			if (!found) found = supportedFlavors[i].match(flavor);
		}
		return found;
	}

public void keyPressed(KeyEvent e) {}

public void keyReleased(KeyEvent e) {}

public void keyTyped(KeyEvent e) {
	// Enter selects the focused button, the same as a left mouse press.
	if ((e.getKeyChar()=='\n') ) {
		doSelectButton(this);
	}
}

}

public Class getSelectedClass() {

	// Read before inserted(true) runs.
	Class ret = selectedClass;
	inserted(true);
	return ret;
}

public void mousePressed(MouseEvent me) {
	MouseEvent lme = me;
	// Only the left button selects; other buttons leave the selection unchanged.
	if (SwingUtilities.isLeftMouseButton(lme)) {
		if (selectedItemButton!=null) {
			selectedItemButton = null;
		}
		if (lme.getSource() instanceof XFItemButton) {
			// Clears the form manager's selection before a new item becomes current.
			theFormManager.setSelectedItem(null);
			doSelectButton((XFItemButton) lme.getSource());
		}
	}
}

public void actionPerformed(ActionEvent e) {
	if (e.getSource() == toggleGridButton) {
		// Toggles, then pushes the resulting value back through setGridsVisible.
		theFormManager.toggleGridsVisible();
		theFormManager.setGridsVisible(theFormManager.getGridsVisible());
	}
}

public void doSelectButton(XFItemButton button) {
	selectedItemButton = button;
	button.setSelected(true);
	// Consumes the button's prebuilt item, so each press yields a new FormItem instance and starts
	// a refill.
	currentItem = button.getItem();
	selectedClass = button.getItemClass();
	
}

public void mouseReleased(MouseEvent me) {
	
}

public void propertyChanged(PropertyChangeEvent e) {
	if ("gridsVisible".equals(e.getKey())) {
		// Any value other than "true", ignoring case, deselects the button.
		toggleGridButton.setSelected("true".equalsIgnoreCase(e.getValue()));
	}
}

private class XFToggleGridButton extends JToggleButton implements KeyListener {

	public XFToggleGridButton() {
		super();
		this.addKeyListener(this);
	}

public void keyPressed(KeyEvent e) {}

public void keyReleased(KeyEvent e) {}

public void keyTyped(KeyEvent e) {
	if ((e.getKeyChar()=='\n') ) {
		// Enter acts like a click on the grid button.
		theFormManager.toggleGridsVisible();
		theFormManager.setGridsVisible(theFormManager.getGridsVisible());
	}
}
	
}

public void keyPressed(KeyEvent e) {}

public void keyReleased(KeyEvent e) {}

public void keyTyped(KeyEvent e) {
	// Reacts only to Enter typed while the functions toolbar itself has focus.
	if ((e.getKeyChar()=='\n') && (e.getSource() == functions)) {
		theFormManager.toggleGridsVisible();
		theFormManager.setGridsVisible(theFormManager.getGridsVisible());
	}
}

public void addIdsToMap(Map m) {
	Component[] ch = getComponents();
	for (int i=0;i<ch.length;i++) {
		if (ch[i] instanceof XFItemButton) {
			XFItemButton but = (XFItemButton)ch[i];
			// Uses the internal getter so that reading ids neither consumes the item nor starts a
			// refill; a button whose item is still being rebuilt is skipped.
			FormItem it = but.getItemInternal();
			if ((it != null) && it.hasProperty("id")) {
				String id = it.getProperty("id").getStringValue();
				// If two items share an id, the later button's item replaces the earlier one.
				m.put(id,it);
			}
		}
	}
}

public JToolBar getToolBar() {
	// The constructor never adds this toolbar to this component, so whoever shows the grid toggle
	// must place it.
	return functions;
}

}
