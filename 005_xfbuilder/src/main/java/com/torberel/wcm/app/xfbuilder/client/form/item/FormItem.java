/*
 * Models one node of an editable XForms form tree. Each item owns a cloned DOM element and turns
 * that element's non-item child elements and attributes into a keyed map of Property objects.
 * Selected properties are tied to setter methods found by reflection on the item's Swing view or
 * on the item itself, so setProperty stores a value and then pushes it into the view. Child
 * operations keep the children vector, the view component tree and the DOM children in step. The
 * item also handles mouse input for selection, linking and inline editing, acts as a Transferable
 * for copy and paste, and exchanges connection events with the data-tree objects named by
 * schemaRef and propertyRef. init(), which the constructors do not call, builds the menus and
 * view, loads the class's XML template and binds the setters.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.AbstractDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.XTree;
import com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionListener;
import com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionNotifier;
import com.torberel.wcm.app.xfbuilder.client.event.XFObjectConnectionEvent;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.item.accessible.FormItemAccessibleContext;
import com.torberel.wcm.app.xfbuilder.client.form.item.accessible.FormItemAccessibleContextFactory;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.PropertyFactory;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemEditView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemViewFactory;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.soap.SoapClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.LinkedHashMap;
import com.torberel.wcm.app.xfbuilder.util.LinkedHashSet;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FormItem base class of all XForms Items 
 */
public class FormItem extends MouseInputAdapter
		implements MutableTreeNode, Transferable, IXFObjectConnectionListener, IXFObjectConnectionNotifier, Accessible {
	/**
	 * Created lazily by getAccessibleContext on first request.
	 */
	private FormItemAccessibleContext accessibleContext;

	/**
	 * init creates a view only while this is true; a subclass must clear it before init runs to
	 * get a view-less item.
	 */
	protected boolean hasView = true;

	/**
	 * Shared by all items and set only by initResourceBundle; init, the dialogs and the
	 * display-name lookup read labels from it, so it must be loaded before any item is
	 * initialised.
	 */
	static ResourceBundle res;

	/**
	 * Handed out by getRegisterLock so that callers can synchronise on the registered flag of this
	 * item.
	 */
	private Object registerLock = new Object();

	private boolean registered = false;

	private EditorManager theEditorManager;

	private FormItemFactory theFactory;

	/**
	 * Copy-on-write list: add and remove build a modified clone and swap it in, so a fire loop
	 * that already holds the old vector is unaffected by listeners changing the list during
	 * notification.
	 */
	private Vector xfObjectConnectionListeners = new Vector();

	/**
	 * Data object currently connected through the propertyRef property; setPropertyRef removes the
	 * old one as listener before replacing it.
	 */
	private GenericDataObject propRef = null;

	/**
	 * Data object currently connected through the schemaRef property; managed by setSchemaRef the
	 * same way propRef is.
	 */
	private GenericDataObject schemaRef = null;

	/**
	 * True while a fire method is looping; the incoming callbacks (connected, disconnected,
	 * selected, deSelected, deleted) check it and ignore events that arrive during this item's own
	 * notification, which stops an endless echo between two items that are registered with each
	 * other.
	 */
	private boolean firing = false;

	protected Category logCat = Global.getLog(this);

	/**
	 * Self reference used by the delete entry of the context-menu listener; destroy sets it to
	 * null.
	 */
	protected FormItem that = this;

	/**
	 * Properties keyed by DOM node name, kept in insertion order by the LinkedHashMap; destroy
	 * sets it to null, which is why the getters check for null.
	 */
	private Map properties;

	private Hashtable setPropsMethods = new Hashtable();

	/**
	 * Seeded once per class load with the current time in milliseconds and incremented for every
	 * new item, so ids are unique within one run; a seed of 1000 gives the first item id "1000"
	 * and the next "1001".
	 */
	private static long UIDCounter = Calendar.getInstance().getTime().getTime();

	/**
	 * Row and column spans read by the form view layout; this class only initialises them.
	 */
	public int rowSpan = 0; // rowSpan in FormView

	public int colSpan = 1; // colSpan in FormView

	/**
	 * Public scratch value for the form view; this class only initialises it to -1.
	 */
	public int lastHitRow = -1;

	// offsets for drag'n'drop (offset between cls point and top-left)
	public int xoffset = -1;

	/**
	 * xoffset and yoffset are the grab point inside the item, relative to its top-left corner:
	 * init sets them to half the width and height, mousePressed overwrites them with the press
	 * location.
	 */
	public int yoffset = -1;

	// offsets if object is inserted (between top-left point and cls point)
	public int insertxoffset = -1;

	/**
	 * insertxoffset and insertyoffset start equal to xoffset and yoffset as set in init and are
	 * not changed here afterwards.
	 */
	public int insertyoffset = -1;

	private int lotIdx;

	/**
	 * Set on right-button release by mouseReleased, with x mirrored for right-to-left views;
	 * returned live by getContextMenuLocation.
	 */
	private Point contextMenuLocation = new Point();

	/**
	 * Inclusive range that setFontSize clamps a requested size into.
	 */
	public static final int minFontSize = 2;

	public static final int maxFontSize = 128;

	/**
	 * Created on the first addFilterColor call; filterColor multiplies every colour it returns by
	 * each entry in this map.
	 */
	private HashMap colorFilters = null;

	/**
	 * These type-name constants are compared by reference (==) in connectMethod, so only these
	 * constants or equal string literals, which Java interns, hit the primitive, Color or Font
	 * cases; a string built at runtime goes to Class.forName instead.
	 */
	public static final String STRING = "java.lang.String";

	public static final String COLOR = "java.awt.Color";

	public static final String FONT = "java.awt.Font";

	public static final String BOOLEAN = "boolean";

	public static final String CHAR = "char";

	public static final String BYTE = "byte";

	public static final String SHORT = "short";

	public static final String INT = "int";

	public static final String LONG = "long";

	public static final String DOUBLE = "double";

	public static final String VOID = "void";

	/**
	 * Read when the item paints its marked state; setMarked only changes it while the form manager
	 * propagates updates.
	 */
	protected boolean marked = false;

	/**
	 * Starts as a counter value from the constructor and is replaced when the id property is set,
	 * through the mapItem setter; destroy sets it to null.
	 */
	protected String id;

	/**
	 * Returned by getBounds; getDOMRepAsAttribString writes its x and y as offsetX and offsetY
	 * when it is set.
	 */
	protected Rectangle internalBounds = null;

	/** The default contextmenu */
	protected JPopupMenu contextMenu = new FormItem.ItemContextMenu();

	/**
	 * mi1, mi10, mi11, mi12, rmi10 and rmi11 are filled in by init, and ContextMenuActionListener
	 * tells the actions apart by comparing the event source with these references, so the fields
	 * must keep pointing at the items that were put into the menus.
	 */
	JMenuItem mi1;

	JMenuItem mi10;

	JMenuItem mi11;

	JMenuItem mi12;

	JMenuItem rmi10;

	JMenuItem rmi11;

	/**
	 * Stays null unless init finds width with minwidth or maxwidth, or height with minheight or
	 * maxheight; initContextMenu and the listener both check for null.
	 */
	JMenuItem miAutoResize = null;

	/**
	 * One listener instance serves every entry of both context menus.
	 */
	protected FormItem.ContextMenuActionListener contextMenuListener = new FormItem.ContextMenuActionListener();

	/**
	 * Shown by getContextMenu instead of contextMenu while this item has no parent.
	 */
	protected JPopupMenu rootContextMenu = new FormItem.RootItemContextMenu();

	/** the view of this item */
	protected FormItemView theView = null;

	/** the DOM representation of the XForms item */
	protected Element domrep = null;

	/** is this FormItem a leaf in the tree ? */
	protected boolean isLeaf = true;

	/**
	 * Maintained by setParent: true whenever the parent is null, so a new or detached item counts
	 * as a root until it is inserted somewhere.
	 */
	protected boolean isRoot = false;

	/**
	 * init sets this to the view, so tree renderers that read the user object get the Swing
	 * component.
	 */
	protected Object userObject = null;

	/** the parent item (needed for TreeNode functions) */
	private MutableTreeNode parent = null;

	/** the children (needed for TreeNode functions) */
	protected Vector children = new Vector();

	/** does this node allow children (needed for TreeNodes) */
	protected boolean childrenAllowed = false;

	/**
	 * Keys of properties that other properties' visibility depends on; setProperty refreshes the
	 * property panel when the changed key is in this set.
	 */
	protected Set visProperties;

	/**
	 * Properties that report needsUpdate; setProperty calls update() on each of them after every
	 * change, and the dataType branch of changed does the same.
	 */
	protected Set propertiesNeedUpdate;

	/**
	 * Resource key prefix built from the simple class name, for example "xtnt_Button" for a class
	 * named Button; getDisplayName uses it with and without a class suffix.
	 */
	private String displayNameKey;

	/**
	 * Null means any child class is accepted as long as children are allowed; an empty set accepts
	 * none.
	 */
	private Set allowedChildClasses = null;

	/**
	 * Static, so every constructor replaces it with a new flavor for the same class;
	 * DataFlavor.match compares MIME type and representation class, so older instances still match
	 * the newer flavor.
	 */
	public static DataFlavor formItemFlavor;

	/**
	 * The item flavor comes first, then plain text, and getTransferData returns the item itself or
	 * its toString text accordingly.
	 */
	DataFlavor[] supportedFlavors;

	/**
	 * Called from XFormsBuilder to init resource bundles
	 * 
	 * @param loc -
	 *            the Locale to be used
	 */
	public static void initResourceBundle(Locale loc) {
		// The bundle base name is fixed; a locale without its own file falls back through the
		// usual ResourceBundle lookup chain.
		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.form.item.Res", loc);
		// Property labels are loaded for the same locale so both bundles stay in step.
		Property.initResourceBundle(loc);
	}

	/**
	 * standard-constructor for special cases
	 * 
	 */
	public FormItem(EditorManager editorManager, FormItemFactory factory) {
		super();
		String className = "com.torberel.wcm.app.xfbuilder.client.form.item.FormItem";
		try {
			// Class.forName resolves this class's own name; a failure is only logged and leaves
			// formItemFlavor at its previous value.
			formItemFlavor = new DataFlavor(Class.forName(className), "FormItem");
		} catch (Exception ex) {
			logCat.error("unable to find " + className + ".class");
		}
		supportedFlavors = new DataFlavor[] { formItemFlavor, DataFlavor.stringFlavor };
		theEditorManager = editorManager;
		theFactory = factory;
		properties = new LinkedHashMap();
		visProperties = new HashSet();
		propertiesNeedUpdate = new HashSet();
		// The simple class name is cut from the fully qualified one, so "a.b.Button" becomes
		// "Button" and the key "xtnt_Button"; the idx > 0 check keeps a name without a package
		// unchanged.
		String cl = this.getClass().getName();
		int idx = cl.lastIndexOf('.');
		if (idx > 0) {
			cl = cl.substring(idx + 1);
		}
		displayNameKey = "xtnt_" + cl;
		// Post-increment: this item takes the current counter value and the next item gets the
		// following one.
		id = Long.toString(UIDCounter++);
	}
	
	/*
	 * helper function: gets position of an item from DOM
	 */
	public Point getLocationFromDOM() {
		// Returns null when either the x or the y property is missing or not an integer, because
		// the exception is caught and only logged at debug level.
		Point ret = null;
		try {
			int ix = getProperty("x").getIntValue();
			int iy = getProperty("y").getIntValue();
			ret = new Point(ix, iy);
		} catch (Exception ex) {
			logCat.debug("unable to get position of item " + this.toString() + " form DOM");
		}
		return ret;
	}

	/*
	 * helper function: gets dimension of an item from DOM
	 */
	public Dimension getDimensionFromDOM() {
		// Like getLocationFromDOM, null is returned whenever width or height cannot be read.
		Dimension ret = null;
		try {
			int iwidth = getProperty("width").getIntValue();
			int iheight = getProperty("height").getIntValue();
			ret = new Dimension(iwidth, iheight);
		} catch (Exception ex) {
			logCat.debug("unable to calculate dimension of item " + this.toString());
		}
		return ret;
	}

	/**
	 * Reads the XForms XML specification for this FormItem and calls setDOMRep()
	 */
	protected void readXMLSpec(Class cls) {
		// The factory's template is looked up by the simple class name, so a subclass gets the
		// template registered under its own name; when none exists the DOM representation is left
		// as it was.
		String tstring = cls.getName();
		tstring = tstring.substring(tstring.lastIndexOf(".") + 1, tstring.length());
		Element node = getFormItemFactory().getDomRep(tstring);
		if (node != null) {
			setDOMRep(node);
		}
	}

	/**
	 * constructor without graphical part, but with given DOM representation
	 * 
	 * @param n -
	 *            the DOM Node
	 */

	public FormItem(EditorManager editorManager, FormItemFactory factory, Node n) {
		// The DOM node is applied right away, but init is not run, so no menus or view are created
		// here.
		this(editorManager, factory);
		setDOMRep(n);
	}

	/**
	 * constructs a hashtable of properties from a DOM element node
	 *
	 * @param el -
	 *            the element node
	 * @return HashMap containing the properties
	 */
	private HashMap createProperties(Element el) {
		// Two passes build the map: non-item child elements first, then attributes. Because put
		// replaces, an attribute with the same name as a child element overwrites that element's
		// property. Each property also adds its visibility dependencies and, if it needs updates,
		// itself to the shared sets, which are only added to here.
		HashMap ret = new LinkedHashMap();
		// first search for nodes
		Node celem = el.getFirstChild();
		while (celem != null) {
			// Nested form items are skipped here; setDOMRep turns them into child items instead of
			// properties.
			if (celem.getNodeType() == Node.ELEMENT_NODE && !getFormItemFactory().isItem(celem)) {
				Property p = PropertyFactory.getInstance(getClient()).getProperty(this, celem);
				visProperties.addAll(p.visibilityDependsOn());
				if (p.needsUpdate()) {
					propertiesNeedUpdate.add(p);
				}
				ret.put(celem.getNodeName(), p);
			}
			celem = celem.getNextSibling();
		}

		// then search for attributes
		NamedNodeMap attribs = el.getAttributes();

		for (int i = 0; i < attribs.getLength(); i++) {
			Property p = PropertyFactory.getInstance(getClient()).getProperty(this, attribs.item(i));
			ret.put(attribs.item(i).getNodeName(), p);
			visProperties.addAll(p.visibilityDependsOn());
			if (p.needsUpdate()) {
				propertiesNeedUpdate.add(p);
			}
		}
		return ret;
	}

	/** 
	 * Returns copy of Form to be pasted into Xmap Form 
	 */
	public FormItem copyForm() {
		// Registers the copy and keeps XFForm instances as they are, unlike copy().
		return copy(true, false);
	}

	/**
	 * Returns a copy of the FormItem Should be subclassed, if properties must be copied
	 */
	public FormItem copy() {
		// Does not register the copy but converts XFForm instances into lists.
		return copy(false, true);
	}

	/**
	 * Returns a copy of the FormItem Should be subclassed, if properties must be copied
	 */
	public FormItem copy(boolean registerCopy, boolean convertForm) {
		// Only an object whose class is exactly XFForm is converted, not a subclass; such an item
		// is rebuilt as an XFList and later gets a fixed 400 by 100 size and class "list".
		boolean isForm = convertForm ? this.getClass().equals(XFForm.class) : false;
		Class cl = isForm ? XFList.class : this.getClass();
		FormItem ret = getFormItemFactory().createFormItem(getEditorManager(), cl);
		Iterator it = getProperties().iterator();
		while (it.hasNext()) {
			Property prop = (Property) it.next();
			// skip the following properties
			if ("id".equals(prop.getKey()) || ("link").equals(prop.getKey()) || ("linkedControl").equals(prop.getKey())) {
				continue;
			}
			// registerCopy is also used as the propagate flag, so view setters run only for
			// registered copies.
			ret.setProperty(prop.getKey(), prop.getValue(), registerCopy);
		}
		// Children are copied recursively with the same flags, so nested forms are converted too
		// and the whole subtree is registered or not registered alike.
		Iterator it1 = childIterator(0);
		while (it1.hasNext()) {
			FormItem ch = (FormItem) it1.next();
			FormItem chcopy = ch.copy(registerCopy, convertForm);
			ret.add(chcopy, registerCopy);
		}
		if (isForm) {
			ret.setProperty("width", new Integer(400), false);
			ret.setProperty("height", new Integer(100), false);
			ret.setProperty("class", "list", false);
		}

		return ret;
	}

	/**
	 * Clears schemaRef or propertyRef when it names a path the data manager can no longer resolve,
	 * for example after pasting into a form whose data tree lacks that node; an empty reference is
	 * left alone. Only the item it is called on is checked, not its children.
	 */
	private void checkReferences() {
		if (this.hasProperty("schemaRef")) {
			String ref = this.getProperty("schemaRef").getStringValue();
			if (!"".equals(ref) && getDataManager().getSchemaNode(ref) == null) {
				// node does not exist - delete this reference
				this.setProperty("schemaRef", "", false);
			}
		}

		if (this.hasProperty("propertyRef")) {
			String ref = this.getProperty("propertyRef").getStringValue();
			if (!"".equals(ref) && getDataManager().getPropertyNode(ref) == null) {
				// node does not exist - delete this reference
				this.setProperty("propertyRef", "", false);
			}
		}
	}

	/** Returns copy of source pasted into this FormItem 
	 */
	public FormItem paste(FormItem source) {
		// The source is copied with registration and form conversion, checked for dangling
		// references, added under this item, and then the model's level-order traversal is rebuilt
		// so that the new subtree takes part in it.
		FormItem ccopy = source.copy(true, true);
		ccopy.checkReferences();
		this.add(ccopy);
		getFormManager().getFormModel().updateLevelOrderTraversal();
		return ccopy;
	}

	/**
	 * sets the DOM representation of the XF item
	 *
	 * @param node -
	 *            the DOM Node to be represented
	 */
	public void setDOMRep(Node node) {
		setDOMRep(node, false);
	}

	/**
	 * sets the DOM representation of the XF item
	 *
	 * @param node -
	 *            the DOM Node to be represented
	 * @param migrateNode -
	 *            if true, differences only will be migrated 
	 */
	public void setDOMRep(Node node, boolean migrateNode) {
		// Turns off update propagation while the item is rebuilt, so the bound setters
		// (setLocationX, setSizeX and others) skip snapping and relayout; it is turned back on at
		// the end of the method.
		if (getEditorManager() != null) {
			getEditorManager().getEditorModel().getFormManager().setPropagateUpdates(false);
		}
		if (!migrateNode) {
			// The node is cloned into the form model's document, so its element can later be
			// appended under other elements of that document.
			domrep = (Element) XFDomHelperClient.getInstance().cloneNode(node, getDocument());
			properties.clear();
			// Properties are rebuilt from the clone, then corrected by updateProperties, and only
			// then bound to setters, so bindViewMethods sees the new property objects.
			properties = createProperties(domrep);
			updateProperties();
			bindViewMethods();
		}
		// In migrate mode the existing domrep and properties are kept: the version manager
		// processes the incoming node and migrateProps merges its values into the current
		// properties.
		if (migrateNode && getEditorManager() != null) {
			getEditorManager().getVersionManager().update(this, node);
			migrateProps(node);
		}

		// Child items are collected first and added after the loop, because the loop removes their
		// elements from the DOM while walking it; nextnode is read before removal since a removed
		// node no longer has a sibling.
		Vector nchildren = new Vector();

		Node tnode = null;
		Node nextnode;
		if (migrateNode) {
			tnode = node.getFirstChild();
		} else {
			tnode = domrep.getFirstChild();
		}
		while (tnode != null) {
			nextnode = tnode.getNextSibling();
			if (getFormItemFactory().isItem(tnode)) {
				// is this element an XForms element ?
				Node addNode = null;
				if (migrateNode) {
					// In migrate mode the item elements are taken out of the caller's node, so
					// that node is changed by this call.
					addNode = node.removeChild(tnode);
				} else {
					addNode = domrep.removeChild(tnode);
				}
				// The factory may return null for an element it recognises as an item but cannot
				// build; such elements are dropped.
				FormItem child = getFormItemFactory().createFormItem(getEditorManager(), addNode);
				if (child != null) {
					nchildren.add(child);
				}
			}
			tnode = nextnode;
		}
		for (int i = 0; i < nchildren.size(); i++) {
			// add appends each child's own element back under domrep, so item elements end up
			// re-attached in document order; when this item does not allow children, add ignores
			// them and their elements stay removed.
			this.add((FormItem) nchildren.get(i));
		}
		syncViewWithDOM();
		if (getEditorManager() != null) {
			getEditorManager().getEditorModel().getFormManager().setPropagateUpdates(true);
		}
	}

	/**
	 * pushes all current property values to the view
	 */
	protected void syncViewWithDOM() {
		// Passes each current value as both old and new value, so two-argument setters see no
		// change between them.
		if (theView != null) {
			Iterator it = properties.values().iterator();
			Property cprop = null;
			while (it.hasNext()) {
				cprop = (Property) it.next();
				setViewProperty(cprop, cprop.getValue(), cprop.getValue());
			}
		}
	}

	/**
	 * binds a datatree property to the dom property propertyRef
	 *
	 * @param path -
	 *            the datatree path property
	 */
	public void setPropertyRef(String path) {
		// Editing controls get a read-only warning, and those that are not dynamic also a
		// value-list warning, before the binding changes; a mandatory property is then aligned
		// with the data node. Any exception while rebinding is printed and not passed on.
		GenericDataObject dataObj = null;
		
		if (isEditingControl()){
			checkReadOnlyProperty(path);
			if (!isDynamicControl()){
				checkValueListProperty(path);			
			}
		}
		if (this.hasProperty("mandatory")) {
			checkMandatoryProperty(path);	
		}

		try {
			// Removing the old listener also sends it a disconnected event.
			if (propRef != null) {
				this.removeXFObjectConnectionListener(propRef);
			}
			// A null or empty path, or a missing data manager, leaves dataObj null, which unbinds
			// the item.
			if (path != null && !path.equalsIgnoreCase("") && getDataManager() != null) {
				dataObj = (GenericDataObject) getDataManager().getPropertyNode(path);
			}
			if (dataObj != null) {
				// Adding the listener fires connected to every listener, including the new data
				// object.
				this.addXFObjectConnectionListener(dataObj);
			}
			propRef = dataObj;
			if (getFormManager() != null && getFormManager().getFormModel() != null) {
				getFormManager().getFormModel().setChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * binds a datatree property to the dom property schemaRef 
	 *
	 * @param path -
	 *            the datatree path property
	 */
	public void setSchemaRef(String path) {
		// Unlike setPropertyRef, the target is found by walking the rows of the data view's tree,
		// not through the data manager.
		GenericDataObject dataObj = null;
		try {
			if (schemaRef != null) {
				this.removeXFObjectConnectionListener(schemaRef);
			}
			if (path != null && !path.equalsIgnoreCase("") && getDataManager() != null) {
				XTree tree = getDataManager().getDataView().getTree();
				// With an empty tree getPath throws; the catch below prints it and the assignment
				// to schemaRef is skipped.
				TreePath tpath = getPath(tree, path, 0);
				if (tpath != null) {
					Object tobj = tpath.getLastPathComponent();
					dataObj = (GenericDataObject) tobj;
				}
				if (dataObj != null) {
					this.addXFObjectConnectionListener(dataObj);
				}
			}
			schemaRef = dataObj;
			if (getFormManager() != null && getFormManager().getFormModel() != null) {
				getFormManager().getFormModel().setChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Scans rows from startingRow and expands each one, so rows appear during the loop and the
	 * condition re-reads getRowCount; as a side effect the visible tree gets expanded. Each row's
	 * path is joined from its components after the root, so components [root, "DataSchema",
	 * "name"] give "/DataSchema/name".
	 */
	private TreePath getPath(JTree tree, String spath, int startingRow) {
		int max = tree.getRowCount();
		if (spath == null) {
			throw new IllegalArgumentException();
		}
		if (startingRow < 0 || startingRow >= max) {
			throw new IllegalArgumentException();
		}
		for (int row = startingRow; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
			TreePath path = tree.getPathForRow(row);
			String tester = "";
			for (int i = 1; i < path.getPathCount(); i++) {
				tester += "/" + path.getPathComponent(i).toString();
			}
			if (tester.equals(spath)) {
				return path;
			}
		}
		return null;
	}

	/**
	 * This method sets a property in the view (if not null) This method is
	 * called from setProperty and syncViewWithDOM
	 */
	private void setViewProperty(Property prop, Object oldValue, Object value) {
		// Resize mode is switched off before any view setter runs.
		if (getFormManager() != null) {
			getFormManager().setResizeMode(false);
		}
		// No bound method means the value is stored without touching the view.
		Method met = prop.getMethod();
		if (met != null) {
			// Two-argument setters receive (old, new). A PropertyOption is unwrapped to its value,
			// and if the setter parameter is String but the value is not, toString() is used, so
			// an Integer 80 arrives as "80".
			if (met.getParameterTypes().length == 2) {
				Object[] params = new Object[2];
				if (oldValue instanceof Property.PropertyOption) {
					params[0] = ((Property.PropertyOption) oldValue).getValue();
					if (met.getParameterTypes()[0] == String.class && !(params[0] instanceof String)) {
						params[0] = params[0].toString();
					}
				} else {
					params[0] = oldValue;
				}
				if (value instanceof Property.PropertyOption) {
					params[1] = ((Property.PropertyOption) value).getValue();
					if (met.getParameterTypes()[1] == String.class && !(params[1] instanceof String)) {
						params[1] = params[1].toString();
					}
				} else {
					params[1] = value;
				}
				try {
					// The setter is tried on the view first. Any exception, including the null
					// target of a view-less item or a method declared on this class rather than
					// the view, falls back to invoking it on this item. A failure inside the
					// setter is logged at debug level; other failures are ignored.
					met.invoke(this.getJCView(), params);
				} catch (Exception ex) {
					try {
						met.invoke(this, params);
					} catch (InvocationTargetException ex1) {
						logCat.debug("Exception occured while executing method " + met + " on " + this + ":");
						logCat.debug(ex1.getTargetException().toString() + ": " + ex1.getTargetException().getMessage());
					} catch (Exception ex2) {
						// everything is allright - only the method is not defined
					}
				}
			} else {
				// One-argument setters receive only the new value, unwrapped and converted the
				// same way.
				Object[] params = new Object[1];
				if (value instanceof Property.PropertyOption) {
					params[0] = ((Property.PropertyOption) value).getValue();
					if (met.getParameterTypes()[0] == String.class && !(params[0] instanceof String)) {
						params[0] = params[0].toString();
					}
				} else {
					params[0] = value;
				}
				try {
					met.invoke(this.getJCView(), params);
				} catch (Exception ex) {
					try {
						met.invoke(this, params);
					} catch (InvocationTargetException ex1) {
						logCat.debug("Exception occured while executing method " + met + " on " + this + ":");
						logCat.debug(ex1.getTargetException().toString() + ": " + ex1.getTargetException().getMessage());
					} catch (Exception ex2) {
						// everything is allright - only the method is not defined
					}
				}
			}
		}
	}

	/**
	 * Returns null for an unknown key and after destroy.
	 */
	public Property getProperty(String key) {
		if (properties == null) {
			return null;
		}
		return (Property) properties.get(key);
	}

	public Collection getProperties() {
		return getProperties(false);
	}

	/**
	 * The sorted result is a new TreeSet ordered by key through PropComparator; the unsorted
	 * result is the live values view of the map, which reflects later changes.
	 */
	public Collection getProperties(boolean sorted) {
		Collection ret = null;
		if (properties == null) {
			return Collections.EMPTY_SET;
		}
		if (sorted) {
			ret = new TreeSet(new FormItem.PropComparator());
			ret.addAll(properties.values());
		} else {
			ret = properties.values();
		}
		return ret;
	}
	
	public Collection getVisibleProperties() {
		return getVisibleProperties(false);
	}
	
	/**
	 * The visible attribute is "true", "false" or a "|"-separated list of conditions, each
	 * "key=value" or a bare value meaning class=value; any match makes the property visible.
	 * Invisible uses the same grammar and hides on any match. For example
	 * visible="class=list|docked=true" shows the property when class is "list". A condition naming
	 * a property this item lacks throws NullPointerException.
	 */
	public boolean isPropertyVisible(String key) {
		if (!this.hasProperty(key)){
			return false;
		}
		String vis = this.getProperty(key).getVisible();
		if ("false".equals(vis)) {
			return false;
		}
		boolean visible = vis.equals("true");
		StringTokenizer tokens = new StringTokenizer(vis, "|");
		while (!visible && tokens.hasMoreTokens()) {
			String tok = tokens.nextToken().trim();
			int eqIdx = tok.indexOf('=');
			// Without '=' eqIdx is -1, so substring(0) below yields the whole token as the value
			// compared with the class property.
			String pkey = eqIdx >= 0 ? tok.substring(0, eqIdx) : "class";
			String value = tok.substring(eqIdx + 1);
			String v = this.getProperty(pkey).getStringValue();
			if (v.equals(value)) {
				visible = true;
			}
		}
		String invis = this.getProperty(key).getInvisible();
		if (visible && invis != null) {
			tokens = new StringTokenizer(invis, "|");
			while (visible && tokens.hasMoreTokens()) {
				String tok = tokens.nextToken().trim();
				int eqIdx = tok.indexOf('=');
				String pkey = eqIdx >= 0 ? tok.substring(0, eqIdx) : "class";
				String value = tok.substring(eqIdx + 1);
				String v = this.getProperty(pkey).getStringValue();
				if (v.equals(value)) {
					visible = false;
				}
			}
		}
		return visible;
	}	

	/**
	 * Applies the same visible and invisible rules as isPropertyVisible to every property; the
	 * unsorted result keeps the map's insertion order.
	 */
	public Collection getVisibleProperties(boolean sorted) {
		Collection ret = null;
		if (properties == null) {
			return Collections.EMPTY_SET;
		}
		if (sorted) {
			ret = new TreeSet(new FormItem.PropComparator());
		} else {
			ret = new LinkedHashSet();
		}
		Iterator it = properties.values().iterator();
		while (it.hasNext()) {
			Property prop = (Property) it.next();
			String vis = prop.getVisible();
			if (vis.equals("false")) {
				continue;
			}
			boolean visible = vis.equals("true");
			StringTokenizer tokens = new StringTokenizer(vis, "|");
			while (!visible && tokens.hasMoreTokens()) {
				String tok = tokens.nextToken().trim();
				int eqIdx = tok.indexOf('=');
				String key = eqIdx >= 0 ? tok.substring(0, eqIdx) : "class";
				String value = tok.substring(eqIdx + 1);
				String v = this.getProperty(key).getStringValue();
				if (v.equals(value)) {
					visible = true;
				}
			}
			String invis = prop.getInvisible();
			if (visible && invis != null) {
				tokens = new StringTokenizer(invis, "|");
				while (visible && tokens.hasMoreTokens()) {
					String tok = tokens.nextToken().trim();
					int eqIdx = tok.indexOf('=');
					String key = eqIdx >= 0 ? tok.substring(0, eqIdx) : "class";
					String value = tok.substring(eqIdx + 1);
					String v = this.getProperty(key).getStringValue();
					if (v.equals(value)) {
						visible = false;
					}
				}
			}
			if (visible) {
				ret.add(prop);
			}
		}
		return ret;
	}	

	public boolean hasProperty(String key) {
		if (properties != null) {
			return properties.containsKey(key);
		} else {
			return false;
		}
	}

	/**
	 * a template-function that can be
	 * implemented for subclasses, that have views
	 */
	protected void init() {
		// Menu entries are created first; the view comes next, then the XML template is applied,
		// because the auto-resize entry below depends on properties that come from the template.
		mi12 = addContextMenuEntry(res.getString("xmit_Cut"));
		mi12.addActionListener(contextMenuListener);
		mi12.setName("item_cut");

		mi10 = addContextMenuEntry(res.getString("xmit_Copy"));
		mi10.addActionListener(contextMenuListener);
		mi10.setName("item_copy");

		mi11 = addContextMenuEntry(res.getString("xmit_Paste"));
		mi11.addActionListener(contextMenuListener);
		mi11.setName("item_paste");

		contextMenu.addSeparator();
		mi1 = addContextMenuEntry(res.getString("LBL_DELETE_ITEM"));
		mi1.addActionListener(contextMenuListener);
		mi1.setName("item_delete");

		rmi10 = rootContextMenu.add(res.getString("xmit_Copy"));
		rmi10.addActionListener(contextMenuListener);
		rmi10.setName("item_copy");

		rmi11 = rootContextMenu.add(res.getString("xmit_Paste"));
		rmi11.addActionListener(contextMenuListener);
		rmi11.setName("item_paste");

		if (hasView) {
			// The view is created before readXMLSpec, so the setDOMRep it triggers can bind
			// setters on the view.
			theView = FormItemViewFactory.getDefaultFactory().create(this);
		}
		// The counter id is kept because applying the template replaces every property, including
		// id, with the template's values.
		String idTmp = id;
		this.readXMLSpec(this.getClass());
		// sets allowedChildClasses

		if (hasProperty("width") && (hasProperty("minwidth") || hasProperty("maxwidth"))
				|| hasProperty("height") && (hasProperty("minheight") || hasProperty("maxheight"))) {
			contextMenu.addSeparator();
			miAutoResize = addContextMenuEntry(res.getString("xmit_autoresize"));
			miAutoResize.addActionListener(contextMenuListener);
			miAutoResize.setName("item_auto_resize");
		}

		// When no template was found, setDOMRep did not run, so this is the only binding.
		bindViewMethods();
		// Setting id with propagation runs the bound mapItem setter, which registers the item
		// under this id with the form manager.
		setProperty("id", idTmp, true);

		if (theView != null) {
			this.userObject = theView;
			if (getFormManager() != null) {
				theView.registerDropTargetListener(getFormManager());
			}
			// The item is the mouse listener of its own view, which routes presses and releases to
			// mousePressed and mouseReleased.
			this.getJCView().addMouseListener(this);
			syncViewWithDOM();
		}
		try {
			// Default grab point is the centre: width 80 and height 21 give offsets 40 and 10; a
			// missing or unreadable size falls back to 10.
			xoffset = this.getProperty("width").getIntValue() / 2;
		} catch (Exception ex) {
			xoffset = 10;
		}
		try {
			yoffset = this.getProperty("height").getIntValue() / 2;
		} catch (Exception ex) {
			yoffset = 10;
		}
		insertxoffset = xoffset;
		insertyoffset = yoffset;
	}

	/**
	 * returns the context menu for this item
	 *
	 * @return the context menu
	 */
	public JPopupMenu getContextMenu() {
		// A root item always shows the root menu. In multi-selection mode the form manager's
		// shared menu is used, after its group entry has been enabled or disabled for the current
		// selection.
		if (isRoot) {
			return this.rootContextMenu;
		} else if (this.getFormManager() != null && getFormManager().getSelectionMode()) {
			this.initMultiSelectContextMenu();
			return getFormManager().getMultiSelectContextMenu();
		} else {
			return this.contextMenu;
		}
	}

	public void setLeaf(boolean leaf) {
		isLeaf = leaf;
	}

	/**
	 * The argument is not read: the x property already holds the new value, and this only snaps
	 * the item to the grid, lays out the parent view and lets an auto-expanding form grow; nothing
	 * happens while propagation is off.
	 */
	public void setLocationX(int x) {
		if (this.getFormManager() != null && this.getFormManager().isPropagatingUpdates()) {
			if (getJCView() != null && !this.isRoot()) {
				this.getFormManager().snapToGrid(Collections.singletonList(this), false);
				if (this.getParent() != null) {
					((FormItem) this.getParent()).getJCView().doLayout();
				}
			}
			this.autoResizeParent();
		}
	}

	/**
	 * Same steps as setLocationX for the y coordinate.
	 */
	public void setLocationY(int y) {
		if (this.getFormManager() != null && this.getFormManager().isPropagatingUpdates()) {
			if (getJCView() != null && !this.isRoot()) {
				this.getFormManager().snapToGrid(Collections.singletonList(this), false);
				if (this.getParent() != null) {
					((FormItem) this.getParent()).getJCView().doLayout();
				}
			}
			this.autoResizeParent();
		}
	}

	/**
	 * An empty string gives black; otherwise Color.decode parses forms such as "#FF0000" or
	 * "0xFF0000". On a parse error the color property's current value is used, and if that is not
	 * a Color the error is logged and the view stays unchanged.
	 */
	public void setColor(String colorText) {
		Color color = null;
		if ("".equals(colorText)) {
			color = Color.black;
		} else {
			try {
				color = Color.decode(colorText);
			} catch (Exception ex) {
				try {
					logCat.debug("invalid color format: " + colorText);
					color = (Color) this.getProperty("color").getValue();
				} catch (Exception dex) {
					logCat.debug("Color corrupted in FormItem " + this + " , Property: " + getProperty("color"));
				}
			}
		}
		setColor(color);
	}

	/**
	 * This overload is the one bindViewMethods connects, because COLOR maps to Object.class in
	 * connectMethod; any value that is not a Color shows as black.
	 */
	public void setColor(Object value) {
		if (value instanceof Color) {
			this.setColor((Color) value);
		} else {
			this.setColor(Color.black); // should not occur, just for bug-propagation
		}
	}

	/**
	 * A null color leaves the foreground unchanged.
	 */
	public void setColor(Color color) {
		if (color != null) {
			getJCView().setForeground(color);
		}
	}

	/**
	 * Only the font family actually takes effect: mySetFont(Font) keeps the view's current size
	 * and style, so "Serif-PLAIN-10" on a 14 pt bold view gives Serif bold 14.
	 */
	public void mySetFont(String fontText) {
		Font font = getJCView().getFont();
		try {
			font = Font.decode(fontText);
		} catch (Exception ex) {
			try {
				logCat.debug("invalid font format: " + fontText);
				font = (Font) this.getProperty("font").getValue();
			} catch (Exception dex) {
				logCat.debug("Font corrupted in FormItem " + this + " , Property: " + getProperty("font"));
			}
		}
		mySetFont(font);
	}

	/**
	 * The overload bound to the font property, since FONT maps to Object.class; any value that is
	 * not a Font falls back to the default label font, whose size and style are again replaced by
	 * the view's current ones.
	 */
	public void mySetFont(Object value) {
		if (value instanceof Font) {
			this.mySetFont((Font) value);
		} else {
			Font f = (new JLabel()).getFont();
			f = f.deriveFont(Font.PLAIN, 12f);
			this.mySetFont(f);
		}
	}

	/**
	 * Size and style are kept from the current font; setFontSize and setDecoration are the only
	 * places here that change those.
	 */
	public void mySetFont(Font font) {
		float oldsize = this.getJCView().getFont().getSize();
		int oldstyle = this.getJCView().getFont().getStyle();
		font = font.deriveFont(oldstyle, oldsize);
		getJCView().setFont(font);
	}

	/**
	 * Unparsable text means 12, and the size is clamped to 2 to 128. A clamped value is not
	 * applied here but written back to the size property with propagation, so it reaches the view
	 * only through whatever setter is bound to size; for example "200" is stored as "128" and
	 * shown again in the property panel.
	 */
	public void setFontSize(String sizeText) {
		int size = 12;
		try {
			size = Integer.parseInt(sizeText);
		} catch (NumberFormatException e) {
			size = 12;
		}
		boolean corrected = false;
		Font f = getJCView().getFont();
		if (size < minFontSize) {
			size = minFontSize;
			corrected = true;
		}
		if (size > maxFontSize) {
			size = maxFontSize;
			corrected = true;
		}
		if (corrected) {
			this.setProperty("size", String.valueOf(size), true);
			if (this.getFormManager() != null) {
				this.getFormManager().updateAndShowProperty(this, "size", this.getProperty("size").getValue(), false);
			}
		} else {
			f = f.deriveFont((float) size);
			getJCView().setFont(f);
		}
	}

	/**
	 * A font with an empty name is replaced by "Dialog" at the same size before the style is
	 * applied. Any decoration other than bold or italic, for example "underline", gives plain.
	 */
	public void setDecoration(String decoration) {
		Font f = this.getJCView().getFont();
		if (f.getName().trim().equalsIgnoreCase("")) // true in most XMAP-forms...
		{
			float size = f.getSize2D();
			f = Font.decode("Dialog");
			f = f.deriveFont(size);
		}

		if (decoration.equalsIgnoreCase("bold")) {
			f = f.deriveFont(Font.BOLD);
		} else if (decoration.equalsIgnoreCase("italic")) {
			f = f.deriveFont(Font.ITALIC);
		} else {
			f = f.deriveFont(Font.PLAIN);
		}
		this.getJCView().setFont(f);
	}

	/**
	 * 
	 * will be called if width or height of a control changes 
	 * 
	 * @return null, or autoexpand action
	 */
	public XFUndoableEdit autoResizeParent() {
		// Needs a form manager, since there is no null check. Only a direct XFForm parent is
		// expanded, and the returned edit lets the caller record the expansion for undo.
		if (getFormManager().getAutoExpandForm() && this.getParent() instanceof XFForm) {
			return ((XFForm) this.getParent()).autoExpand(this);
		}
		return null;
	}

	/**
	 * Unparsable input is ignored. The width is clamped to at least 1 and at most the parent
	 * view's width, so "0" becomes 1 and "500" in a 300-wide parent becomes 300. A clamped value
	 * is written back to the width property, which calls this setter again with a valid value;
	 * only an unclamped value snaps and relays out. Without a parent view nothing happens.
	 */
	public void setSizeX(String wString) {
		if (this.getFormManager() != null && this.getFormManager().isPropagatingUpdates()) {
			int width;
			try {
				width = Integer.parseInt(wString);
			} catch (NumberFormatException e) {
				// user has entered invalid data
				return;
			}
			boolean corrected = false;

			if (width < 1) {
				width = 1;
				corrected = true;
			}
			Container jcParent = this.getParent() != null ? ((FormItem) this.getParent()).getJCView() : null;
			if (jcParent != null) {
				int maxwidth = jcParent.getWidth();
				if (width > maxwidth) {
					width = maxwidth;
					corrected = true;
				}
				if (corrected) {
					this.setProperty("width", new Integer(width), true);
				} else {
					if (theView != null && !this.isRoot) {
						this.getFormManager().snapToGrid(Collections.singletonList(this), false);
						jcParent.doLayout();
					}
					this.autoResizeParent();
				}
			}
		}
	}

	/**
	 * Same rules as setSizeX, applied to the height and the parent view's height.
	 */
	public void setSizeY(String hString) {
		if (this.getFormManager() != null && this.getFormManager().isPropagatingUpdates()) {
			int height;
			try {
				height = Integer.parseInt(hString);
			} catch (NumberFormatException e) {
				// user has entered invalid data
				return;
			}
			boolean corrected = false;

			if (height < 1) {
				height = 1;
				corrected = true;
			}
			Container jcParent = this.getParent() != null ? ((FormItem) this.getParent()).getJCView() : null;
			if (jcParent != null) {
				int maxheight = jcParent.getHeight();
				if (height > maxheight) {
					height = maxheight;
					corrected = true;
				}
				if (corrected) {
					this.setProperty("height", new Integer(height), true);
				} else {
					if (theView != null && !this.isRoot) {
						this.getFormManager().snapToGrid(Collections.singletonList(this), false);
						jcParent.doLayout();
					}
					this.autoResizeParent();
				}
			}
		}
	}

	public FormItemView getView() {
		return theView;
	}

	/**
	 * The view must be a JComponent; returns null for an item without a view.
	 */
	public JComponent getJCView() {
		return (JComponent) theView;
	}

	public void setView(FormItemView view) {
		this.theView = view;
	}

	/**
	 * DOM getAttribute returns an empty string, not null, when hrname is absent.
	 */
	public String getHRName() {
		return domrep.getAttribute("hrname");
	}

	/**
	 * Needs a form manager; while propagation is off the call is ignored and the flag keeps its
	 * old value.
	 */
	public void setMarked(boolean value) {
		if (this.getFormManager().isPropagatingUpdates()) {
			marked = value;
			if (theView != null) {
				this.getJCView().repaint();
			}
		}
	}

	public boolean isMarked() {
		return marked;
	}

	/**
	 * getElementsByTagName searches all descendants in document order, and child item elements are
	 * appended under domrep, so an item whose own element has no caption can return a child's
	 * caption.
	 */
	public String getCaption() {
		String ret = "";
		NodeList cap = domrep.getElementsByTagName("caption");
		if (cap.getLength() > 0) {
			ret = getTextOf(cap.item(0));
		}
		return ret;
	}

	/**
	 * Joins only the direct text and CDATA children, so text inside nested elements is left out.
	 */
	private static String getTextOf(Node n) {
		StringBuffer sb = new StringBuffer();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(c.getNodeValue());
			}
		}
		return sb.toString();
	}

	////////////////////////////////////////////////////////////////////////////////
	// TreeNode implementations
	////////////////////////////////////////////////////////////////////////////////

	public void add(FormItem child, boolean register) {
		// Ignored when children are not allowed or the child is already under this item; otherwise
		// the child is appended at the end and the form manager's tree is refreshed.
		if (childrenAllowed && child.getParent() != this) {
			insert(child, children.size(), register);
			setLeaf(false);
			if (getFormManager() != null) {
				getFormManager().updateTree();
			}
		}
	}

	public void add(FormItem child) {
		add(child, true);
	}

	/**
	 * template function for beginning of a property-transaction 
	 */
	public void beginPropTransaction() {
	}

	/**
	 * connect the set-method to change the view-property
	 * 
	 */
	protected void bindViewMethods() {
		// Each binding is skipped when the item lacks that property. x and y are bound with
		// int.class, so their setters must take an int, while the others take a String or, for
		// color and font, an Object.
		this.connectMethod(this.getProperty("caption"), "setText", new String[] { STRING });
		this.connectMethod(this.getProperty("x"), "setLocationX", new Class[] { int.class });
		this.connectMethod(this.getProperty("y"), "setLocationY", new Class[] { int.class });
		this.connectMethod(this.getProperty("width"), "setSizeX", new String[] { STRING });
		this.connectMethod(this.getProperty("height"), "setSizeY", new String[] { STRING });
		this.connectMethod(this.getProperty("color"), "setColor", new String[] { COLOR });
		this.connectMethod(this.getProperty("font"), "mySetFont", new String[] { FONT });
		this.connectMethod(this.getProperty("decoration"), "setDecoration", new String[] { STRING });
		this.connectMethod(this.getProperty("align"), "setAlign", new String[] { STRING });
		// xformsBuilder bindings
		this.connectMethod(this.getProperty("schemaRef"), "setSchemaRef", new String[] { STRING });
		this.connectMethod(this.getProperty("propertyRef"), "setPropertyRef", new String[] { STRING });
		this.connectMethod(this.getProperty("id"), "mapItem", new String[] { STRING });
		this.connectMethod(this.getProperty("class"), "classChanged", new String[] { STRING });
		this.connectMethod(this.getProperty("allowedChildren"), "setAllowedChildClasses", new String[] { STRING });
	}

	public void insert(MutableTreeNode child, int index) {
		insert(child, index, true);
	}

	/**
	 * Re-inserting a present child shifts the index to allow for its removal: with children [a, b,
	 * c], inserting a at 3 becomes index 2, giving [b, c, a] instead of an out-of-range insert.
	 */
	public void insert(MutableTreeNode child, int index, boolean register) {
		if (childrenAllowed && child != null) {
			if (this.contains((FormItem) child)) {
				if (index > this.getIndex(child)) {
					index--;
				}
				logCat.warn("trying to add child, which is already present");
			}
			// Detaching from the old parent also removes the child's view and DOM element there.
			child.removeFromParent();
			children.insertElementAt(child, index);
			child.setParent(this);

			JComponent c = this.getJCView();
			FormItem childit = ((FormItem) child);
			JComponent cchild = childit.getJCView();
			if (c != null && cchild != null) {
				// The child view takes this view's orientation and is added at index 0, which
				// Swing paints on top of later siblings; it is hidden while being added.
				// Registration with the form manager happens only when both views exist.
				cchild.setComponentOrientation(c.getComponentOrientation());
				cchild.setVisible(false);
				c.add(cchild, 0);
				cchild.setVisible(true);
				if (register) {
					getFormManager().registerItem(childit);
				}
			}
			// The DOM element is always appended at the end, whatever index was given.
			domrep.appendChild(((FormItem) child).getDOMRep());
		}
	}

	/**
	 * Same bookkeeping as insert for the children list, parent and DOM, but no view handling, no
	 * registration, no tree refresh and no leaf update.
	 */
	public void addWithoutView(FormItem child) {
		if (childrenAllowed && child != null) {
			if (this.contains(child)) {
				logCat.warn("trying to add child, which is already present");
			}
			child.removeFromParent();
			children.add(child);
			child.setParent(this);
			domrep.appendChild(child.getDOMRep());
		}
	}

	public boolean queryRemove() {
		return true;
	}

	/**
	 * TreeNode function: Removes the child at the specified index 
	 * @param index
	 */
	public void remove(int index) {
		// Delegates to remove(MutableTreeNode) so the view and DOM are detached too.
		if (children != null) {
			remove((FormItem) children.get(index));
		}
	}

	/**
	 * Destroys depth first; the array is a snapshot because each destroy calls removeFromParent,
	 * which changes the children vector.
	 */
	public void destroyAllChildren() {
		if (children != null) {
			Object[] ch = children.toArray();
			for (int i = 0; i < ch.length; i++) {
				((FormItem) ch[i]).destroyAllChildren();
				((FormItem) ch[i]).destroy();
			}
			children.clear();
		}
	}

	/**
	 * Removes from the last child to the first through remove(MutableTreeNode), so views and DOM
	 * elements are detached but the children are not destroyed.
	 */
	public void removeAllChildren() {
		if (children != null) {
			while (this.getChildCount() > 0) {
				remove(this.getChildCount() - 1);
			}
			children.clear();
		}
	}

	/**
	 * The child's view is removed and its old area repainted; setParent(null) makes the child a
	 * root. domrep.removeChild throws a DOMException if the child's element is not a direct child
	 * of domrep.
	 */
	public void remove(MutableTreeNode node) {
		JComponent c = this.getJCView();
		FormItem child = (FormItem) node;
		JComponent cchild = child.getJCView();
		if (c != null && cchild != null) {
			c.remove(cchild);
			c.repaint(cchild.getBounds());
		}

		node.setParent(null);
		if (children != null) {
			children.remove(node);
		}
		// set leaf, if no more children are there
		if (getChildCount() == 0) {
			setLeaf(true);
		}
		Node cnode = ((FormItem) node).getDOMRep();
		if (domrep != null) {
			domrep.removeChild(cnode);
		}
		if (getFormManager() != null) {
			getFormManager().getFormModel().setChanged();
		}
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.remove(this);
		}
	}

	/**
	 * Every parent change also updates isRoot, which getContextMenu, next, previous and getRoot
	 * depend on.
	 */
	public void setParent(MutableTreeNode newParent) {
		this.parent = newParent;
		if (newParent == null) {
			isRoot = true;
		} else {
			isRoot = false;
		}
	}

	/**
	 * sets a property in the domrep of the FormItem and calls changeProperty in
	 * FormItemView if necessary
	 * 
	 * @param key -
	 *            the property to be set
	 * @param value -
	 *            the properties' value (differs for each property-type) for valid
	 *            values see Property-subclasses
	 */
	public void setProperty(String key, Object value, boolean propagate) {
		// Unknown keys and fixed properties are ignored. The view setter runs only if propagate is
		// set and the property accepted the value. Then the panel is refreshed, dependent
		// properties are updated, visibility is refreshed when needed, and the editor is marked
		// changed unless the form is loading.
		Property prop = null;
		prop = getProperty(key);
		if (prop != null) {
			if (prop.isFixed()) { // set initial values only
				return;
			}
			Object oldVal = prop.getValue();
			boolean ok = prop.setValue(value);
			if (propagate && ok) {
				this.setViewProperty(prop, oldVal, prop.getValue());
			}
			if (getFormManager() != null) {
				getFormManager().updatePropertyPanel();
			}
			Iterator it;
			boolean changed = false;

			it = propertiesNeedUpdate.iterator();
			while (it.hasNext()) {
				Property p = (Property) it.next();
				if (p.update()) {
					changed = true;
				}
			}
			// Visibility is recomputed when a dependent property changed or when this key is one
			// that other properties' visibility depends on.
			if (changed || visProperties.contains(prop.getKey()) ) {
				this.updateVisibleProperties();
			}
			if (getEditorManager() != null && getFormManager() != null && !getFormManager().isLoading()) {
				ChangeSnapShot.setAllChanged(getEditorManager(), 5);
			}
		}
	}

	public void setUserObject(Object object) {
		this.userObject = object;
	}

	public Object getUserObject() {
		return this.userObject;
	}

	/**
	 * Paste is enabled only if the clipboard holds form items and this item accepts pastes.
	 * Auto-resize is enabled when a size lies outside its limits after each limit is rounded up to
	 * a grid multiple: with grid 10 and minwidth 25 the limit becomes 30, so width 28 enables it.
	 * The grid step must not be 0.
	 */
	protected void initContextMenu() {
		if (this.getEditorManager() != null) {
			mi10.setEnabled(this.getView() == null ? false : true);
			mi12.setEnabled(this.getView() == null ? false : true);

			// set this item enabled only if there are Components to paste
			mi11.setEnabled(this.getEditorManager().getClipBoard().containsFormItems() && this.allowsPaste());
			if (miAutoResize != null) {
				boolean enabled = false;
				int grid = getFormManager().getGridStep();
				if (this.hasProperty("width")) {
					int w = this.getProperty("width").getIntValue();
					if (this.hasProperty("minwidth")) {
						int min = this.getProperty("minwidth").getIntValue();
						int mod = min % grid;
						if (mod != 0) {
							// min -= mod - grid equals min + (grid - mod), which rounds up: 25
							// with grid 10 becomes 30.
							min -= mod - grid;
						}
						if (w < min) {
							enabled = true;
						}
					}
					if (!enabled && this.hasProperty("maxwidth")) {
						int max = this.getProperty("maxwidth").getIntValue();
						int mod = max % grid;
						if (mod != 0) {
							// Rounds the maximum up the same way: 25 with grid 10 becomes 30, so
							// only widths above 30 count as too large.
							max += grid - mod;
						}
						if (w > max) {
							enabled = true;
						}
					}
				}
				if (!enabled && this.hasProperty("height")) {
					int h = this.getProperty("height").getIntValue();
					if (this.hasProperty("minheight")) {
						int min = this.getProperty("minheight").getIntValue();
						int mod = min % grid;
						if (mod != 0) {
							min -= mod - grid;
						}
						if (h < min) {
							enabled = true;
						}
					}
					if (!enabled && this.hasProperty("maxheight")) {
						int max = this.getProperty("maxheight").getIntValue();
						// align the limit to the next multiple of the grid
						int mod = max % grid;
						if (mod != 0) {
							max += grid - mod;
						}
						if (h > max) {
							enabled = true;
						}
					}
				}
				miAutoResize.setEnabled(enabled);
			}

		}
	}

	/**
	 * Subclasses can narrow this; by default any item that allows children accepts a paste.
	 */
	public boolean allowsPaste() {
		return childrenAllowed;
	}

	protected void initRootContextMenu() {
		if (this.getEditorManager() != null) {
			rmi11.setEnabled(this.getEditorManager().getClipBoard().containsFormItems() && childrenAllowed);
		}
	}

	/**
	 * Needs at least one selected item. Grouping is allowed only when every selected item shares
	 * the first one's parent, that parent is not an XFGrouping, and no selected item is an XFGroup
	 * that is not also an XFGrouping.
	 */
	private void initMultiSelectContextMenu() {
		List v = getFormManager().getSelectedItems();
		TreeNode parent = ((FormItem) v.get(0)).getParent();
		boolean groupAllowed = !(parent instanceof XFGrouping);
		Iterator it = v.iterator();
		while (groupAllowed && it.hasNext()) {
			Object o = it.next();
			if ((o instanceof XFGroup && !(o instanceof XFGrouping)) || (((FormItem) o).getParent() != parent)) {
				groupAllowed = false;
			}
		}
		getFormManager().groupItem.setEnabled(groupAllowed);
	}

	/**
	 * The enumeration reads the live children vector by index.
	 */
	public Enumeration children() {
		return new TreeChildEnumeration();
	}

	public ListIterator childIterator(int idx) {
		if (children == null) {
			return Collections.EMPTY_LIST.listIterator();
		}
		return children.listIterator(idx);
	}

	public boolean getAllowsChildren() {
		return childrenAllowed;
	}

	public void setAllowsChildren(boolean allows) {
		childrenAllowed = allows;
	}

	/*
	 * aligns a text horizontally and vertically
	 */
	public void setAlign(String align) {
		// Only JLabel views are affected, and each call sets one axis: left, right and center are
		// horizontal, top, bottom and vcenter are vertical; any other value is ignored.
		if (this.getJCView() instanceof JLabel) {
			JLabel l = (JLabel) this.getJCView();
			if (align.equalsIgnoreCase("left")) {
				l.setHorizontalAlignment(SwingConstants.LEFT);
			} else if (align.equalsIgnoreCase("right")) {
				l.setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (align.equalsIgnoreCase("top")) {
				l.setVerticalAlignment(SwingConstants.TOP);
			} else if (align.equalsIgnoreCase("bottom")) {
				l.setVerticalAlignment(SwingConstants.BOTTOM);
			} else if (align.equalsIgnoreCase("center")) {
				l.setHorizontalAlignment(SwingConstants.CENTER);
			} else if (align.equalsIgnoreCase("vcenter")) {
				l.setVerticalAlignment(SwingConstants.CENTER);
			}
		}
	}

	/**
	 * elementAt throws for an index out of range; null is returned only after destroy has cleared
	 * children.
	 */
	public TreeNode getChildAt(int childIndex) {
		if (children != null) {
			return (FormItem) children.elementAt(childIndex);
		} else {
			return null;
		}
	}

	public int getChildCount() {
		int ret = 0;
		if (children != null) {
			ret = children.size();
		}
		return ret;
	}

	public int getIndex(TreeNode node) {
		if (children != null) {
			return children.indexOf(node);
		} else {
			return -1;
		}
	}

	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Recomputes the flag from the children on every call, so whatever setLeaf stored is replaced
	 * here.
	 */
	public boolean isLeaf() {
		if (children != null && !children.isEmpty()) {
			setLeaf(false);
		} else {
			setLeaf(true);
		}
		return isLeaf;
	}

	public boolean isRoot() {
		return isRoot;
	}

	/**
	 * Returns the DOM node representation of this element
	 * 
	 * @return the DOM Node
	 */
	public Element getDOMRep() {
		return domrep;
	}

	/**
	 * Returns the tagName of the represented DOM node
	 * 
	 * @return String, representing the tagname
	 */
	public String getTagName() {
		return domrep.getNodeName();
	}

	/**
	 * Returns a default node-string representation
	 * 
	 * @return String, representing this node
	 */
	public String toString() {
		// Produces the display name followed by the caption suffix, such as "<name>:(OK)";
		// Object.toString is used after destroy or when both parts are empty.
		StringBuffer ret = new StringBuffer();
		if (properties != null) {
			ret.append(getDisplayName());
			ret.append(getDisplayProperty());
			if (ret.length() == 0) {
				ret.append(super.toString());
			}
		} else {
			ret.append(super.toString());
		}
		return ret.toString();
	}

	/**
	 * Returns the property that is displayed as node name for this item type
	 */
	public String getDisplayProperty() {
		Property cprop = getProperty("caption");
		if (cprop != null) {
			return ":(" + cprop.getStringValue() + ")";
		} else {
			return "";
		}
	}

	/**
	 * Returns a string representation of the represented DOM node in the format
	 * attribute=value
	 * 
	 * @return String, representing the DOM node
	 */
	public String getDOMRepAsAttribString() {
		// Builds pseudo-XML text in which each property contributes its attribute form, bounds add
		// offsetX and offsetY, and children are nested recursively, each on a new tab-indented
		// line.
		StringBuffer ret = new StringBuffer("<").append(domrep.getNodeName()).append(" ");
		Object[] props = properties.values().toArray();
		for (int i = 0; i < props.length; i++) {
			ret.append(((Property) props[i]).toAttribString());
		}

		if (this.getBounds() != null) {
			ret.append(" offsetX=\"").append(this.getBounds().x).append("\" offsetY=\"").append(this.getBounds().y).append("\"");
		}

		if (domrep.getNodeValue() != null) {
			ret.append(XFDomHelperClient.getInstance().normalize(domrep.getNodeValue()));
		}
		ret.append(">");

		for (int i = 0; i < children.size(); i++) {
			ret.append("\n\t").append(((FormItem) children.get(i)).getDOMRepAsAttribString());
		}

		ret.append("</").append(domrep.getNodeName()).append(">\n");

		return ret.toString();
	}

	/**
	 * Returns a string representation of the represented DOM node
	 * 
	 * @return String, representing the DOM node
	 */
	public String getDOMRepAsString() {
		// Like getDOMRepAsAttribString, but each property writes its element form and no bounds
		// are added.
		StringBuffer ret = new StringBuffer("<").append(domrep.getNodeName()).append(">");
		Property[] props = (Property[]) properties.values().toArray(new Property[] {});
		for (int i = 0; i < props.length; i++) {
			ret.append(props[i].getDOMRepAsString());
		}

		if (domrep.getNodeValue() != null) {
			ret.append(XFDomHelperClient.getInstance().normalize(domrep.getNodeValue()));
		}

		for (int i = 0; i < children.size(); i++) {
			ret.append("\n\t").append(((FormItem) children.get(i)).getDOMRepAsString());
		}

		ret.append("\n</").append(domrep.getNodeName()).append(">\n");

		return ret.toString();
	}

	//////////////////////////////////////////////////////////////////////
	// Transferable Interface Implementations
	//////////////////////////////////////////////////////////////////////

	/**
	 * Implements the Transferable interface Returns a FormItem-object or its String
	 * representation depending on the flavor
	 *
	 * @param flavor the flavor to get data from
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// The item flavor returns this item itself, not a copy; the string flavor returns
		// toString().
		if (!this.isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		if (flavor.match(formItemFlavor)) {
			return this;
		} else {
			return toString();
		}
	}

	/**
	 * Implements the Transferable interface Returns an array of DataFlavors
	 * representing the flavors this FormItem supports
	 *
	 * @return array of DataFlavor
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return supportedFlavors;
	}

	/**
	 * Walks up the parent chain recursively; an item is not its own ancestor, and a null argument
	 * gives false.
	 */
	public boolean isAncestorOf(FormItem xchild) {
		boolean ret = false;
		if (xchild != null) {
			if (xchild.getParent() == this) {
				ret = true;
			} else {
				ret = this.isAncestorOf((FormItem) xchild.getParent());
			}
		}
		return ret;
	}

	/**
	 * Implements the Transferable interface Returns wether the specified
	 * DataFlavor is supported by this FormItem
	 *
	 * @param flavor the DataFlavor to check
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// DataFlavor.match compares MIME type and representation class, so any flavor for FormItem
		// or for plain strings is accepted.
		boolean found = false;
		for (int i = 0; i < supportedFlavors.length; i++) {
			if (!found && supportedFlavors[i].match(flavor)) {
				found = true;
			}
		}
		return found;
	}

	//////////////////////////////////////////////////////////////////////
	// Link Interface Implementations
	//////////////////////////////////////////////////////////////////////

	/**
	 * Links to the source if supported by the item and returns wheter it was linked
	 * successful
	 *
	 * @param source Item to be linked
	 * @return wheter this item can link to source
	 */
	public boolean link(FormItem source) {
		// Default for items that cannot be linked; mousePressed calls this on the link destination
		// with the clicked item.
		return false;
	}

	/**
	 * Links to the source control if supported by the item and returns wheter it
	 * was linked successful
	 *
	 * @param source Item to be linked
	 * @return wheter this item can link to source
	 */
	public boolean linkControl(FormItem source) {
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// MouseInputAdapter Implementations
	//////////////////////////////////////////////////////////////////////
	public void mousePressed(MouseEvent me) {
		// Branches are checked in order: link mode, link-control mode, double-click inline
		// editing, click on an item inside a selected grouping, Ctrl-click, press on an item that
		// is part of a multi-selection, non-left button, and finally plain selection. Each of the
		// first two modes ends after one left click.
		if (this.getFormManager().isLinkModeEnabled() && this.getFormManager().getLinkDestination() != null) {
			if (SwingUtilities.isLeftMouseButton(me)) {
				this.getFormManager().getLinkDestination().link(this);
				this.getFormManager().setLinkModeEnabled(false);
				this.getFormManager().setLinkDestination(null);
			}
		} else if (this.getFormManager().isLinkControlModeEnabled() && this.getFormManager().getLinkDestination() != null) {
			if (SwingUtilities.isLeftMouseButton(me)) {
				// Only editing controls can be the target of a control link, but the mode ends
				// whatever was clicked.
				if (this.isEditingControl()) {
					this.getFormManager().getLinkDestination().linkControl(this);
				}
				this.getFormManager().setLinkControlModeEnabled(false);
				this.getFormManager().setLinkDestination(null);
			}
		} else if (me.getClickCount() > 1 && (this.getView() instanceof FormItemEditView) && SwingUtilities.isLeftMouseButton(me)) {
			xoffset = me.getX();
			yoffset = me.getY();
			this.getFormManager().setSelectedItem(this);
			this.getFormManager().setResizeMode(false);
			((FormItemEditView) this.getView()).getEditingComponent().addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					e.getComponent().removeFocusListener(this);
					((FormItemEditView) FormItem.this.getView()).stopEditing();
				}
			}
			);
			((FormItemEditView) this.getView()).startEditing();
		} else if (this.getFormManager().getSelectedItems().contains(this) && this.getParent() != null && this.getParent() instanceof XFGrouping) {
			if (SwingUtilities.isLeftMouseButton(me)) {
				FormItem parent = (FormItem) this.getParent();
				// The press point is converted into the grouping's coordinates and stored as its
				// grab offsets, so dragging moves the whole grouping from the spot that was
				// clicked.
				Point p = SwingUtilities.convertPoint(this.getJCView(), me.getX(), me.getY(), parent.getJCView());
				parent.xoffset = p.x;
				parent.yoffset = p.y;
				this.getFormManager().setSelectedItem(parent);
			}
		} else if (me.isControlDown()) {
			// Ctrl-click selects when nothing is selected, takes an item out of the selection,
			// adds a sibling of the primary selection, or otherwise starts a new selection with
			// this item.
			if (this.getFormManager().getSelectedItem() == null) {
				this.getFormManager().setSelectedItem(this);
			} else {
				if (this.getFormManager().getSelectedItems().contains(this)) {
					this.getFormManager().removeFromSelection(this);
				} else if (this.getFormManager().getSelectedItem().getParent() == this.getParent()) {
					this.getFormManager().addToSelection(this);
					xoffset = me.getX();
					yoffset = me.getY();
				} else {
					xoffset = me.getX();
					yoffset = me.getY();
					this.getFormManager().setSelectedItem(this);
				}
			}
		} else if (this.getFormManager().getSelectionMode() && this.getFormManager().getSelectedItems().contains(this)) {
			// Only the grab offsets change, so a drag moves the existing multi-selection instead
			// of replacing it.
			xoffset = me.getX();
			yoffset = me.getY();
		} else if (!SwingUtilities.isLeftMouseButton(me)) {
			if (this.getParent() instanceof XFGrouping && this.getFormManager().getSelectedItems().contains(this.getParent())) {
				// the selected grouping keeps the selection
			} else {
				xoffset = me.getX();
				yoffset = me.getY();
				this.getFormManager().setSelectedItem(this);
			}
		} else {
			xoffset = me.getX();
			yoffset = me.getY();
			this.getFormManager().setSelectedItem(this);
		}
	}

	public void mouseClicked(MouseEvent me) {
	}

	/**
	 * A right-button release shows the selected item's menu, which need not be this item, at the
	 * event point on this view; for a right-to-left selected view x is mirrored, so x 30 on a
	 * 200-wide view is stored as 170. In either link mode a right click cancels the mode instead.
	 */
	public void mouseReleased(MouseEvent me) {
		if (SwingUtilities.isRightMouseButton(me)) {
			if (!this.getFormManager().isLinkModeEnabled() && !this.getFormManager().isLinkControlModeEnabled()) {
				Point p = me.getPoint();
				if (this.getFormManager().getSelectedItem() != null) {
					int x = me.getX();
					if (this.getFormManager().getSelectedItem().getJCView() != null && !this.getFormManager().getSelectedItem().getJCView().getComponentOrientation().isLeftToRight()) {
						x = this.getFormManager().getSelectedItem().getJCView().getWidth() - x;
					}
					this.getFormManager().getSelectedItem().setContextMenuLocation(x, me.getY());
					this.getFormManager().getSelectedItem().getContextMenu().show(this.getJCView(), p.x, p.y);
				}
			} else {
				this.getFormManager().setLinkModeEnabled(false);
				this.getFormManager().setLinkControlModeEnabled(false);
				this.getFormManager().setLinkDestination(null);
			}
		}
	}

	/**
	 * Can be overwritten. Here called, to show item is marked
	 * 
	 * @param g - the Graphics context
	 */
	public void paintMarked(Graphics g) {
		// Lays a 50 percent transparent gray over the whole view through an ARGB buffer drawn at
		// the origin.
		JComponent c = getJCView();
		BufferedImage buffImg = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gbi = buffImg.createGraphics();
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		gbi.setComposite(ac);
		gbi.setColor(Color.gray);
		gbi.fill(new Rectangle(0, 0, c.getWidth(), c.getHeight()));
		((Graphics2D) g).drawImage(buffImg, null, 0, 0);

	}

	/**
	 * adds a color-filter-entry
	 * 
	 * @param key - the color-filter key
	 * @param color - the color that filters the outputted color (subractive)
	 */
	public void addFilterColor(String key, Color color) {
		if (colorFilters == null) {
			colorFilters = new HashMap();
		}
		colorFilters.put(key, color);
	}

	public void addFilterColor(String key, int r, int g, int b) {
		this.addFilterColor(key, new Color(r, g, b));
	}

	public void removeFilterColor(String key) {
		if (colorFilters != null) {
			colorFilters.remove(key);
		}
	}

	public void removeAllFilterColors() {
		if (colorFilters != null) {
			colorFilters.clear();
		}
	}

	/* returns the filtered color */
	public Color filterColor(Color color) {
		// Each RGB component is multiplied by the matching component of every filter, and the
		// alpha channel is dropped. White with a (180, 255, 180) filter gives about (180, 255,
		// 180); adding a (255, 200, 200) filter gives about (180, 200, 141). Multiplication
		// commutes, so the map's order does not matter.
		if (colorFilters != null) {
			float[] comp = color.getRGBColorComponents(null);
			Iterator it = colorFilters.values().iterator();
			while (it.hasNext()) {
				Color filter = (Color) it.next();
				float[] filtercomp = filter.getColorComponents(null);

				comp[0] *= filtercomp[0];
				comp[1] *= filtercomp[1];
				comp[2] *= filtercomp[2];
			}
			color = new Color(comp[0], comp[1], comp[2]);
		}
		return color;
	}

	public boolean contains(FormItem it) {
		if (children != null) {
			return children.contains(it);
		}
		return false;
	}

	/**
	 * Prepares for destroy this item (gc cycles etc.) 
	 */
	public void destroy() {
		// Order: detach from the parent, send deleted to listeners, drop data references, clear
		// any link-control pointing here, unmap the id, release view and menus, destroy the
		// children, then the properties. Most fields are null afterwards, so the item must not be
		// used again.
		this.removeFromParent();
		this.fireDeleted(new XFObjectConnectionEvent(this));
		propRef = null;
		schemaRef = null;
		xfObjectConnectionListeners.clear();
		that = null;
		if (this.getFormManager() != null) {
			// The reverse map gives the id of the item whose linkedControl points here; that
			// property is cleared and both map entries are removed.
			String lid = (String) getFormManager().revLinkControlMap.get(id);
			if (lid != null) {
				FormItem linkedByControl = getFormManager().getItemById(lid);
				if (linkedByControl != null) {
					getFormManager().linkControlMap.remove(lid);
					if (linkedByControl.hasProperty("linkedControl")) {
						linkedByControl.setProperty("linkedControl", "", true);
					}
					getFormManager().revLinkControlMap.remove(id);
				}
			}
		}
		if (colorFilters != null) {
			colorFilters.clear();
			colorFilters = null;
		}
		if (this.getFormManager() != null) {
			this.getFormManager().unmapItem(id);
		}
		if (theView != null) {
			this.getJCView().removeMouseListener(this);
			theView.destroy();
		}
		mi1 = null;
		this.destroyContextMenu();
		this.destroyRootContextMenu();
		contextMenuListener = null;
		theView = null;
		this.destroyAllChildren();
		if (children != null) {
			children.clear();
			children = null;
		}
		if (properties != null) {
			Object[] par = this.getProperties().toArray();
			for (int i = 0; i < par.length; i++) {
				((Property) par[i]).destroy();
			}
			par = null;
			properties.clear();
			properties = null;
		}
		if (setPropsMethods != null) {
			setPropsMethods.clear();
			setPropsMethods = null;
		}
		if (visProperties != null) {
			visProperties.clear();
			visProperties = null;
		}
        if (propertiesNeedUpdate != null) {
            propertiesNeedUpdate.clear();
            propertiesNeedUpdate = null;
        }
		theView = null;
		domrep = null;
		userObject = null;
		logCat = null;
		id = null;
		supportedFlavors = null;
	}

	/////////////////////////////////////////////////
	// DataObjectConnection implementation
	/////////////////////////////////////////////////

	public synchronized void addXFObjectConnectionListener(IXFObjectConnectionListener l) {
		// Duplicates are ignored. Adding fires connected to every listener, and a FormItem
		// receiving it registers the source back; the source's firing flag makes it ignore the
		// echoed event, so the mutual registration stops after one round.
		Vector v = xfObjectConnectionListeners == null ? new Vector(2) : (Vector) xfObjectConnectionListeners.clone();
		if (!v.contains(l)) {
			v.add(l);
			xfObjectConnectionListeners = v;
			this.fireConnected(new XFObjectConnectionEvent(this));
		}
	}

	/**
	 * The removed listener is told directly through disconnected and must therefore be a
	 * GenericDataObject, or the cast throws ClassCastException.
	 */
	public synchronized void removeXFObjectConnectionListener(IXFObjectConnectionListener l) {
		if ((xfObjectConnectionListeners != null) && (xfObjectConnectionListeners.contains(l))) {
			Vector v = (Vector) xfObjectConnectionListeners.clone();
			v.remove(l);
			xfObjectConnectionListeners = v;
			((GenericDataObject) l).disconnected(new XFObjectConnectionEvent(this));
		}
	}

	/**
	 * Loops over the vector reference taken at the start; because add and remove swap in new
	 * vectors, changes made by listeners during the loop do not affect it.
	 */
	protected void fireConnected(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).connected(e);
			}
			firing = false;
		}
	}

	protected void fireDisConnected(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).disconnected(e);
			}
			firing = false;
		}
	}

	protected void fireSelected(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).selected(e);
			}
			firing = false;
		}
	}

	protected void fireDeSelected(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).deSelected(e);
			}
			firing = false;
		}
	}

	protected void fireDeleted(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).deleted(e);
			}
			firing = false;
		}
	}

	protected void fireChanged(XFObjectConnectionEvent e) {
		if (xfObjectConnectionListeners != null) {
			Vector listeners = xfObjectConnectionListeners;
			int count = listeners.size();
			firing = true;
			for (int i = 0; i < count; i++) {
				((IXFObjectConnectionListener) listeners.get(i)).changed(e);
			}
			firing = false;
		}
	}

	/**
	 * Ignored while this item is firing; otherwise the item is marked and registers the source as
	 * a listener in return.
	 */
	public void connected(XFObjectConnectionEvent e) {
		if (!firing) {
			setMarked(true);
			if (e.getSource() instanceof IXFObjectConnectionListener) {
				this.addXFObjectConnectionListener((IXFObjectConnectionListener) e.getSource());
			}
		}
	}

	/**
	 * Ignored while firing; otherwise the mark is cleared and the source is removed, which in turn
	 * sends disconnected to it.
	 */
	public void disconnected(XFObjectConnectionEvent e) {
		if (!firing) {
			setMarked(false);
			if (e.getSource() instanceof IXFObjectConnectionListener) {
				this.removeXFObjectConnectionListener((IXFObjectConnectionListener) e.getSource());
			}
		}
	}

	/**
	 * Root items are never marked.
	 */
	public void selected(XFObjectConnectionEvent e) {
		if (!firing && !this.isRoot) {
			setMarked(true);
		}
	}

	public void deSelected(XFObjectConnectionEvent e) {
		if (!firing && !this.isRoot) {
			setMarked(false);
		}
	}

	/**
	 * change event from Data 
	 */
	public void changed(XFObjectConnectionEvent e) {
		// Only data-object events are handled. A rename rewrites the stored path without
		// propagation, into schemaRef for paths under "/DataSchema" and into propertyRef
		// otherwise. The mandatory, readonly and dataType cases keep the item in line with the
		// data node or warn the user.
		if (e.getSource() instanceof GenericDataObject) {
			GenericDataObject obj = (GenericDataObject) e.getSource();
			if ("name".equals(e.getPropertyName()) || "namespacePrefix".equals(e.getPropertyName())) {
				String path = obj.getTreePath();
				if (path.startsWith("/DataSchema")) {
					if (this.hasProperty("schemaRef")) {
						this.setProperty("schemaRef", path, false);
					}
				} else {
					if (this.hasProperty("propertyRef")) {
						this.setProperty("propertyRef", path, false);
					}
				}
			} else if ("mandatory".equals(e.getPropertyName())){
				// With consistency checking on, a mandatory data node forces mandatory through a
				// transaction; when the node stops being mandatory a visible setting is kept with
				// a warning and a hidden one is cleared silently.
				if (this.getFormManager().isConsistencyChecking() && this.hasProperty("mandatory")) {
					if (obj.isMandatory()){
						this.getFormManager().setPropertyWithTransaction(this, "mandatory", "true", true);
					} else {
						boolean oldval = this.getProperty("mandatory").getStringValue().equalsIgnoreCase("true");
						if (oldval){
							if (this.isPropertyVisible("mandatory")){
								XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, 
										res.getString("xtit_mandatory_warning"), 
										res.getString("xmsg_field_remains_mandatory"), 
										0);

							} else {
								this.setProperty("mandatory", "false", false);
							}
						}
					}
				}				
			} else if ("readonly".equals(e.getPropertyName())){	
				if (obj.isReadOnly() && this.isEditingControl()){
					XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, 
							res.getString("xtit_readonly_warning"), 
							res.getString("xmsg_readonly_warning2"), 
							0);
					
				}
            } else if ("dataType".equals(e.getPropertyName())){
                // must update DataType property
                boolean update = false;
                for (Iterator iter = propertiesNeedUpdate.iterator(); iter.hasNext();) {
                    Property p = (Property) iter.next();
                    p.update();
                    update = true;
                }
                if (update) {
                    this.getFormManager().updatePropertyPanel();
                }
            }
		}
	}

	/**
	 * Clears the matching reference with propagation, so the bound setter removes the connection;
	 * a PROPERTY node affects propertyRef and any other node type affects schemaRef.
	 */
	public void deleted(com.torberel.wcm.app.xfbuilder.client.event.XFObjectConnectionEvent e) {
		if (e.getSource() instanceof GenericDataObject) {
			GenericDataObject obj = (GenericDataObject) e.getSource();
			// A PROPERTY node clears propertyRef; every other type clears schemaRef.
			if (obj.getNodeType() == AbstractDataObject.PROPERTY) {
				this.setProperty("propertyRef", "", true);
			} else {
				this.setProperty("schemaRef", "", true);
			}
		}
		if (!firing) {
			disconnected(e);
			setMarked(false);
		}
	}

	/**
	 * Ignored while firing. Roots are not marked, but the selection event still goes out to every
	 * listener.
	 */
	public void notifySelected(boolean selected) {
		if (!firing) {
			if (!this.isRoot) {
				setMarked(selected);
			}
			if (selected) {
				this.fireSelected(new XFObjectConnectionEvent(this));
			} else {
				this.fireDeSelected(new XFObjectConnectionEvent(this));
			}
		}
	}

	/////////////////////////////////////////////////////
	// internal helper methods
	/////////////////////////////////////////////////////

	/**
	 * Resolves the parameter type names to classes and binds the method
	 */
	protected void connectMethod(Property prop, String jMethod, String[] jParams) {
		// Type names become classes: the primitive names map to their primitive classes, COLOR and
		// FONT map to Object.class so the Object overloads are found, and any other name goes
		// through Class.forName, with a null entry and an error log if it cannot be loaded.
		if (prop != null) {
			Class[] params = null;
			if (jParams != null) {
				params = new Class[jParams.length];
				for (int i = 0; i < jParams.length; i++) {
					if (jParams[i] == BOOLEAN) {
						params[i] = boolean.class;
					} else if (jParams[i] == CHAR) {
						params[i] = char.class;
					} else if (jParams[i] == BYTE) {
						params[i] = byte.class;
					} else if (jParams[i] == SHORT) {
						params[i] = short.class;
					} else if (jParams[i] == INT) {
						params[i] = int.class;
					} else if (jParams[i] == LONG) {
						params[i] = long.class;
					} else if (jParams[i] == DOUBLE) {
						params[i] = double.class;
					} else if (jParams[i] == VOID) {
						params[i] = void.class;
					} else if (jParams[i] == COLOR) {
						params[i] = Object.class;
					} else if (jParams[i] == FONT) {
						params[i] = Object.class;
					} else {
						try {
							params[i] = Class.forName(jParams[i]);
						} catch (Exception ex) {
							params[i] = null;
							logCat.error("unable to load class " + jParams[i]);
						}
					}
				}
			}
			connectMethod(prop, jMethod, params);
		}
	}

	/**
	 * Binds a graphical property of the UI-View to the property-hashtable
	 * 
	 * @param prop -
	 *            the property (of hashtable) to be bound
	 * @param jMethod -
	 *            the UI-Method that gets the read-value
	 * @param jParams -
	 *            the parameters used in jMethod, if implemented in subclasses
	 */
	protected void connectMethod(Property prop, String jMethod, Class[] jParams) {
		// getMethod finds public methods only, looking on the view's class first and then on this
		// item's class. When neither has the method a warning is logged and the property keeps any
		// method it had before.
		if (prop != null) {
			Method tmethod = null;
			if (theView != null) {
				try {
					tmethod = theView.getClass().getMethod(jMethod, jParams);
				} catch (NoSuchMethodException ex) {
					// try this class
					try {
						tmethod = this.getClass().getMethod(jMethod, jParams);
					} catch (NoSuchMethodException ex1) {
						logCat.warn("no such method: " + jMethod);
					}
				}
			} else {
				try {
					tmethod = this.getClass().getMethod(jMethod, jParams);
				} catch (NoSuchMethodException ex1) {
					logCat.warn("no such method: " + jMethod);
				}
			}
			if (tmethod != null) {
				prop.setMethod(tmethod);
			}
		}
	}

	/**
	 * Called by setDomRep if differences between domrep and incoming Node shall be
	 * migrated
	 *  
	 * @param n - the new Node
	 */
	public void migrateProps(Node n) {
		// Properties are built from the incoming node. An existing property that is not fixed
		// takes a clone of the incoming value option, while a fixed one keeps its own value.
		// Afterwards every property is updated.
		Object[] props = createProperties((Element) n).values().toArray();
		Property cprop = null;
		for (int i = 0; i < props.length; i++) {
			cprop = (Property) props[i];
			Property oldProp = getProperty(cprop.getKey());
			if (oldProp != null && !oldProp.isFixed()) { // if property already exists
				Property.PropertyOption opt = (Property.PropertyOption) cprop.getValueOption().clone();
				oldProp.setDomValues(opt);
			} else if (oldProp == null) {
				// if there's a new property, set this propertys value
				setProperty(cprop.getKey(), cprop.getValueOption().clone(), false);
			}
		}
		this.updateProperties();
	}

	/**
	 * Bound to the id property; a null or empty id leaves the current id and mapping unchanged.
	 */
	public void mapItem(String id) {
		if (id != null && !id.equals("")) {		
			this.id = id;
			if (getFormManager() != null) {
				getFormManager().mapItem(id, this);
			}
		}
	}

	/**
	 * Tints the item named by this item's link property with a light green filter under the key
	 * "link" and repaints it.
	 */
	public void highlightLinked() {
		if (this.hasProperty("link")) {
			String linkedId = this.getProperty("link").getStringValue();
			FormItem linked = getFormManager().getItemById(linkedId);
			if (linked != null) {
				linked.addFilterColor("link", 180, 255, 180);
				linked.getJCView().repaint();
			}
		}
	}

	/**
	 * Tints the item named by linkedControl with a light red filter under its own key, so both
	 * highlights can be active on one item.
	 */
	public void highlightLinkedControl() {
		if (this.hasProperty("linkedControl")) {
			String linkedId = this.getProperty("linkedControl").getStringValue();
			FormItem linked = getFormManager().getItemById(linkedId);
			if (linked != null) {
				linked.addFilterColor("linkedControl", 255, 200, 200);
				linked.getJCView().repaint();
			}
		}
	}

	/**
	 * Clears the "link" tint both on the item this one links to and on the item the form manager's
	 * linkMap records for this id.
	 */
	public void unhighlightLinked() {
		if (this.hasProperty("link")) {
			String linkedId = this.getProperty("link").getStringValue();
			FormItem linked = getFormManager().getItemById(linkedId);
			if (linked != null) {
				linked.removeFilterColor("link");
				linked.getJCView().repaint();
			}
		}
		String lid = (String) getFormManager().linkMap.get(id);
		if (lid != null) {
			FormItem linked = getFormManager().getItemById(lid);
			if (linked != null) {
				linked.removeFilterColor("link");
				linked.getJCView().repaint();
			}
		}
	}

	public void unhighlightLinkedControl() {
		if (this.hasProperty("linkedControl")) {
			String linkedId = this.getProperty("linkedControl").getStringValue();
			FormItem linked = getFormManager().getItemById(linkedId);
			if (linked != null) {
				linked.removeFilterColor("linkedControl");
				linked.getJCView().repaint();
			}
		}
	}

	public Rectangle getBounds() {
		return internalBounds;
	}

	public void setBounds(Rectangle r) {
		internalBounds = r;
	}

	protected JMenuItem addContextMenuEntry(String s) {
		return addContextMenuEntry(s, -1);
	}

	/**
	 * adds an entry (or a separator, if s is null) to the context menu
	 * 
	 * @param s - the menu item title
	 * @param idx - the insert position, or a negative value to append
	 * @return the JMenuItem, that was added (or null if separator was ordered) 
	 */
	protected JMenuItem addContextMenuEntry(String s, int idx) {
		// A null title inserts a separator and returns null; a negative index appends, any other
		// index inserts at that position.
		JMenuItem item = null;
		if (contextMenu == null) {
			contextMenu = new FormItem.ItemContextMenu();
		}
		if (idx >= 0) {
			if (s != null) {
				item = new JMenuItem(s);
				contextMenu.insert(item, idx);
			} else {
				JPopupMenu.Separator sep = new JPopupMenu.Separator();
				contextMenu.insert(sep, idx);
			}
		} else {
			if (s != null) {
				item = contextMenu.add(s);
			} else {
				contextMenu.addSeparator();
			}
		}
		return item;
	}

	/**
	 * Only an item placed directly in this menu is removed, after its action listeners have been
	 * detached.
	 */
	protected void removeContextMenuEntry(JMenuItem item) {
		if (contextMenu != null) {
			if (item.getParent() == contextMenu) {
				ActionListener[] als = item.getListeners(ActionListener.class);
				for (int j = 0; j < als.length; j++) {
					item.removeActionListener(als[j]);
				}
				contextMenu.remove(item);
			}
		}
	}

	/**
	 * Detaches the action listeners from every menu item before dropping the menu.
	 */
	private void destroyContextMenu() {
		if (contextMenu != null) {
			Component[] components = contextMenu.getComponents();
			JMenuItem item;
			for (int i = 0; i < components.length; i++) {
				if (components[i] instanceof JMenuItem) {
					item = (JMenuItem) components[i];
					ActionListener[] als = item.getListeners(ActionListener.class);
					for (int j = 0; j < als.length; j++) {
						item.removeActionListener(als[j]);
					}
				}
			}
		}
		contextMenu = null;
	}

	private void destroyRootContextMenu() {
		if (rootContextMenu != null) {
			Component[] components = rootContextMenu.getComponents();
			JMenuItem item;
			for (int i = 0; i < components.length; i++) {
				if (components[i] instanceof JMenuItem) {
					item = (JMenuItem) components[i];
					ActionListener[] als = item.getListeners(ActionListener.class);
					for (int j = 0; j < als.length; j++) {
						item.removeActionListener(als[j]);
					}
				}
			}
		}
		rootContextMenu = null;
	}

	public boolean isDocked() {
		if (this.hasProperty("docked")) {
			return this.getProperty("docked").getStringValue().equals("true");
		} else {
			return false;
		}
	}

	public void setDocked(boolean value) {
		if (this.hasProperty("docked")) {
			String val = value ? "true" : "false";
			this.setProperty("docked", val, true);
		}
	}
	
	/**
	 * Flips docked through the form manager's transaction and returns the new state, or null when
	 * the item has no docked property.
	 */
	public Boolean toggleDocked() {
		if (this.hasProperty("docked")) {
			if (this.isDocked()) {
				this.getFormManager().setPropertyWithTransaction(this, "docked", "false");
				return new Boolean(false);
			} else {
				this.getFormManager().setPropertyWithTransaction(this, "docked", "true");
				return new Boolean(true);
			}
		} else {
			return null;
		}
	}

	/**
	 * Only warns when the data node is read-only; the binding is not changed.
	 */
	public void checkReadOnlyProperty(String property) {
		if (getDataManager() != null) {
			AbstractDataObject obj = getDataManager().getPropertyNode(property);
			if (obj != null && obj.isReadOnly()){
				XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, 
						res.getString("xtit_readonly_warning" ), 
						res.getString("xmsg_readonly_warning" ), 
						0);
			}
		}	
	}
	
	/**
	 * Only warns when the data node has a value list; the binding is not changed.
	 */
	public void checkValueListProperty(String property){
		if (getDataManager() != null) {
			AbstractDataObject obj = getDataManager().getPropertyNode(property);
			if (obj != null && obj.hasValueList()){
				XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, 
						res.getString("xtit_valuelist_warning" ), 
						res.getString("xmsg_valuelist_warning" ), 
						0);				
			}
		}
	}
	
	/**
	 * Default false; setPropertyRef, mousePressed and changed use this to decide on warnings and
	 * control links.
	 */
	public boolean isEditingControl(){
		return false;
	}
	
	public boolean isDynamicControl(){
		return false;
	}
	
	public void classChanged(String cl){
	}	
	
	public void updateVisibleProperties(){
		if (this.getFormManager() != null){
			getFormManager().updatePropertyPanel();
		}
	}
	
	/**
	 * A mandatory data node forces mandatory to true. A node that is not mandatory, or a missing
	 * node, clears the property only while it is hidden, so a setting the user can see is left as
	 * it is.
	 */
	public void checkMandatoryProperty(String property){
		if (getDataManager() != null) {
			AbstractDataObject obj = getDataManager().getPropertyNode(property);
			if (obj != null){
				if (this.hasProperty("mandatory")){						
					if (obj.isMandatory()){
						this.setProperty("mandatory", "true", true);
						this.getFormManager().updatePropertyPanel();
					} else {
						if (!isPropertyVisible("mandatory")){
							this.setProperty("mandatory", "false", false);
						}
					}				
				}
			} else {
				if (!isPropertyVisible("mandatory")){
					this.setProperty("mandatory", "false", false);
				}
			}
		}
	}

	/////////////////////////////////////////////////////
	// public getters and setters
	/////////////////////////////////////////////////////
	public EditorManager getEditorManager(){
		return theEditorManager;
	}

	/**
	 * Looked up through the editor model on every call; null only when the item has no editor
	 * manager.
	 */
	public FormManager getFormManager() {
		if (theEditorManager == null) {
			return null;
		}
		return theEditorManager.getEditorModel().getFormManager();
	}

	protected DataManager getDataManager() {
		if (theEditorManager == null) {
			return null;
		}
		return theEditorManager.getEditorModel().getDataManager();
	}

	public FormItemFactory getFormItemFactory(){
		return theFactory;
	}
	
	/**
	 * convenience method: gets document from formmodel
	 * 
	 * @return - the Document (FormModel) or null
	 */

	public Document getDocument() {
		// The form model's shared static document, which setDOMRep clones nodes into.
		return FormModel.getDocument();
	}

	/**
	 * The editor manager itself serves as the SOAP client passed to PropertyFactory.
	 */
	public SoapClient getClient() {
		if (theEditorManager == null) {
			return null;
		}
		return theEditorManager;
	}

	//////////////////////////////////////////////////////////////////////
	// internal classes
	//////////////////////////////////////////////////////////////////////
	/*
	 *  enumerates all tree-children 
	 */ 
	private class TreeChildEnumeration implements Enumeration {
		/**
		 * Reads the live children vector by index; past the end it returns null rather than
		 * throwing.
		 */
		private int currentIndex = 0;

		public boolean hasMoreElements() {
			boolean ret = false;
			if (children != null) {
				if (currentIndex < children.size()) {
					ret = true;
				} else {
					ret = false;
				}
			}
			return ret;
		}

		public Object nextElement() {
			if (hasMoreElements()) {
				return children.get(currentIndex++);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the next FormItem in search order
	 */
	public FormItem next() {
		return next(false);
	}

	/**
	 * Pre-order step that wraps around. A leaf, or a call with ignoreChildren, goes to its next
	 * sibling or climbs; an inner node goes to its first child. Past the root's last child it
	 * returns the root's first child. With root R, children [A, B] and A having child A1: A goes
	 * to A1, A1 to B, B back to A.
	 */
	public FormItem next(boolean ignoreChildren) {
		if (ignoreChildren || isLeaf()) {
			FormItem parent = (FormItem) getParent();
			if (parent == null) {
				return this;
			}
			int idx = parent.getIndex(this);
			idx++;
			if (idx < parent.getChildCount()) {
				return (FormItem) parent.getChildAt(idx);
			} else {
				if (!parent.isRoot) {
					return parent.next(true);
				} else {
					return (FormItem) parent.getChildAt(0);
				}
			}
		} else {
			return (FormItem) getChildAt(0);
		}
	}

	/**
	 * Follows last children downwards until it reaches a leaf.
	 */
	private FormItem findLastDescendant(FormItem item) {
		FormItem ret = item;
		while (!ret.isLeaf()) {
			ret = (FormItem) ret.getChildAt(ret.getChildCount() - 1);
		}
		return ret;
	}

	/**
	 * Returns the previous FormItem in search order
	 */
	public FormItem previous() {
		// Reverse of next: the previous sibling's last descendant, otherwise the parent, and from
		// the root's first child the root's last descendant. In the tree R with [A, B] and A1
		// under A: B goes to A1, A1 to A, A to B.
		FormItem parent = (FormItem) getParent();
		if (parent == null) {
			return this;
		}
		int idx = parent.getIndex(this);
		idx--;
		if (idx >= 0) {
			return findLastDescendant((FormItem) parent.getChildAt(idx));
		} else {
			if (!parent.isRoot) {
				return parent;
			} else {
				return findLastDescendant(parent);
			}
		}
	}

	/*
	 * deletes contents of the Form, that cannot be placed inside another form
	 * this is used for XFGrouping (input- and output-parts of a toolItem) 
	 */
	public void prepareForGroup() {
		// remove all properties that are no group properties
		Vector toremove = new Vector();
		// Keys are collected first and removed afterwards, so the map is not changed while it is
		// being iterated.
		Iterator it = properties.values().iterator();
		Property p;
		while (it.hasNext()) {
			p = (Property) it.next();
			if (!p.isInsideGroup()) {
				toremove.add(p.getKey());
			}
		}
		it = toremove.iterator();
		while (it.hasNext()) {
			properties.remove(it.next());
		}
		toremove.clear();
		toremove = null;

		// detach and drop the view
		if (theView != null) {
			if (this.getJCView().getParent() != null) {
				this.getJCView().getParent().remove(this.getJCView());
			}
			theView = null;
		}
	}

	/**
	 * Replaces any property with the same key, but does not bind a setter or record visibility and
	 * update dependencies.
	 */
	public void addProperty(Property p) {
		properties.put(p.getKey(), p);
	}

	public Set getAllowedChildClasses() {
		return allowedChildClasses;
	}

	/**
	 * Compares simple class names; a null set accepts any class only when children are allowed at
	 * all.
	 */
	public boolean isChildClassAllowed(String cl) {
		if (!childrenAllowed) {
			return false;
		}
		if (allowedChildClasses == null) {
			return true;
		}
		return allowedChildClasses.contains(cl);
	}

	public boolean isChildAllowed(FormItem item) {
		String cl = item.getClass().getName();
		// compare the simple class name only
		int idx = cl.lastIndexOf('.');
		cl = cl.substring(idx + 1);
		return this.isChildClassAllowed(cl);
	}

	/**
	 * Splits on commas and trims each entry, so " A, B " gives {"A", "B"}; an empty string yields
	 * an empty set, which rejects every child class.
	 */
	public void setAllowedChildClasses(String classNames) {
		allowedChildClasses = new LinkedHashSet();
		classNames = classNames.trim();
		StringTokenizer tokens = new StringTokenizer(classNames, ",");
		while (tokens.hasMoreTokens()) {
			String cl = tokens.nextToken().trim();
			allowedChildClasses.add(cl);
		}
	}

	/**
	 * Inserts an "add_item"-menu in the context menu
	 * 
	 * @param menu - the menu, where the add-item shall be inserted
	 * @param insertIdx - the index of the menu where "add_item" shall be inserted
	 */
	protected void insertAddItemToContextMenu(JPopupMenu menu, int insertIdx) {
		// The entries come from the form manager's add actions for this item and are named after
		// each action's xfComponentName value.
		Action[] actions = getFormManager().getAddItemActions(this);
		JMenu mit = new JMenu(res.getString("xmit_add_subcontrol"));
		mit.setName("menu_add_control");
		for (int i = 0; i < actions.length; i++) {
			JMenuItem item = new JMenuItem(actions[i]);
			item.setName((String) actions[i].getValue("xfComponentName"));
			mit.add(item);
		}
		menu.insert(mit, insertIdx);
	}

	private void createAccessibleContext() {
		accessibleContext = FormItemAccessibleContextFactory.createContext(this);
	}

	public AccessibleContext getAccessibleContext() {
		if (accessibleContext == null) {
			createAccessibleContext();
		}
		return accessibleContext;
	}

	public int getLotIdx() {
		return lotIdx;
	}

	public void setLotIdx(int index) {
		this.lotIdx = index;
	}
	
	/**
	 * Calls update() on every property so stored values are corrected; the panel is refreshed
	 * whenever the item has at least one property.
	 */
	private void updateProperties() {
// update properties, so that incorrectly set properties are corrected...
		Iterator iter = properties.values().iterator();
		boolean update = false;
		while (iter.hasNext()) {
			Property p = (Property) iter.next();
			p.update();
			update = true;
		}
		if (update && this.getFormManager() != null) {
			getFormManager().updatePropertyPanel();
		}
	}	

	/**
	 * Sorts only the children vector, top to bottom and then left to right, recursing into each
	 * child; view and DOM order stay as they were.
	 */
	public void sortSubTree() {
		if (children != null) {
			synchronized (children) {
				Collections.sort(children, new FormItem.FormItemComparator());
			}
			for (int i= 0; i < children.size(); i++) {
				FormItem ch = (FormItem)children.get(i);
				ch.sortSubTree();
			}
		}
	}

	/**
	 * does this item allow chiildren ?
	 * @return boolean 
	 */
	public boolean allowsChildren(){
		return childrenAllowed;
	}
	
	/**
	 * Resource keys are tried in order: prefix plus "_" plus class value, then the prefix alone.
	 * If neither exists, the class value is used and, when that is empty, the DOM tag name.
	 */
	public String getDisplayName(){
		if (this.hasProperty("class")) {
			String cl = this.getProperty("class").getStringValue();		
			if (! "".equals(cl)) {
				String key = displayNameKey + "_" + cl;
				try	{
					return res.getString(key);
				}
				catch (MissingResourceException e){
				}
			}
		}
		try	{
			return res.getString(displayNameKey);
		}
		catch (MissingResourceException e2){
			if (this.hasProperty("class")) {
				String cl = this.getProperty("class").getStringValue();		
				if (! "".equals(cl)) {
					return cl;
				}
			}
			return domrep.getNodeName();
		}
	}	

	/**
	 * Climbs until isRoot, which holds for any item without a parent, so the loop ends at the top
	 * of the tree.
	 */
	public FormItem getRoot(){
		FormItem ret = this;
		while (!ret.isRoot())	{
			ret = (FormItem) ret.getParent();
		}	
		return ret;
	}
	
	/*
	 * Returns the Point, that must be added to x and y positions, if coordinates, 
	 * that are relative to "this" must be translated to coordinates relative to
	 * "ancestor".
	 */
	public Point getTranslationFrom(FormItem ancestor){
		// Adds up x and y of this item and each ancestor below the given one. An item at (10, 5)
		// inside a group at (40, 30) gives (50, 35) relative to the group's parent. Returns null
		// when the ancestor is not on the chain or an item on the way lacks x or y.
		Vector v = new Vector();
		FormItem item = this;
		while (item != ancestor ){
			if (item == null){
				return null;
			}
			v.add(item);
			item = (FormItem)item.getParent();
		}		
		Point p = new Point();
		Iterator it = v.iterator();
		FormItem fi;
		while (it.hasNext()){
			fi = (FormItem) it.next();
			if (!fi.hasProperty("x") ||
				!fi.hasProperty("y")){
				return null;
			}
			p.x += fi.getProperty("x").getIntValue();
			p.y += fi.getProperty("y").getIntValue();
		}
		return p;
	}	

	public Object getRegisterLock() {
		return registerLock;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean value) {
		registered = value;
	}
	
	/**
	 * Copies this view's orientation to each child view recursively; the recursion stops at
	 * children without a view.
	 */
	public void propagateViewOrientation(){
		if (getJCView() != null) {
			ComponentOrientation o = getJCView().getComponentOrientation();
			Iterator it = childIterator(0);
			while (it.hasNext()) {
				FormItem ch = (FormItem) it.next();
				if (ch.getJCView() != null) {
					ch.getJCView().setComponentOrientation(o);
					ch.propagateViewOrientation();
				}
			}
		}
	}

	public void setContextMenuLocation(int x, int y) {
		contextMenuLocation.x = x;
		contextMenuLocation.y = y;
	}
	
	public Point getContextMenuLocation() {
		return this.contextMenuLocation;
	}

	/**
	 * checks, if children should be created when a FormItem ois created 
	 * 
	 */
	public void createDefaultChildren() {
		// do nothing ... 	
	}

	/**
	 * Default: inserting items needs no class change, so no undo action is created.
	 */
	public FormItem.ChangeFormClassAction checkInsert(FormItem[] item) {
		return null;
	}
	
	/**
	 * Used to create a change class action for possible undo/redo 
	 */
	static public class ChangeFormClassAction extends XFUndoableEdit {
		private FormItem item;

		private String newClass;

		private String oldClass;

		/**
		 * The old class is read at construction, so the action must be created before the class
		 * property is changed.
		 */
		protected ChangeFormClassAction(FormItem item, String newClass) {
			this.item = item;
			this.newClass = newClass;
			this.oldClass = item.getProperty("class").getStringValue();
		}

		/**
		 * Sets class with propagation, so the bound classChanged setter runs for the restored
		 * value.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			item.setProperty("class", oldClass, true);
		}

		public void redo() throws CannotRedoException {
			super.redo();
			item.setProperty("class", newClass, true);
		}
	}

	private static class FormItemComparator implements java.util.Comparator {
		/**
		 * Orders by y and then x, placing items with neither coordinate last; items with only one
		 * of x or y are not handled separately, so each item is expected to have both or neither.
		 */
		public int compare(java.lang.Object o1, java.lang.Object o2) {
			FormItem item1 = (FormItem)o1;
			FormItem item2 = (FormItem)o2;

			Property x1 = item1.getProperty("x");
			Property x2 = item2.getProperty("x");
			Property y1 = item1.getProperty("y");
			Property y2 = item2.getProperty("y");
			
			if (x1 == null && y1 == null) {
				if (x2 == null && y2 == null) {
					return 0;
				} else {
					return 1; // always sort nodes without x and y to the end of order
				}
			} else {
				if (x2 == null && y2 == null) {
					return -1; // always sort nodes without x and y to the end of order
				} else {
					if (y1.getIntValue() < y2.getIntValue()) return -1;
					if (y1.getIntValue() > y2.getIntValue()) return 1;
					if (x1.getIntValue() < x2.getIntValue()) return -1;
					if (x1.getIntValue() > x2.getIntValue()) return 1;
					return 0;
				}
			}
		}
	}
	
	/**
	 * doit clamps each size to its maximum first and then its minimum, so the minimum wins when
	 * the two conflict: width 40 with max 30 and min 50 ends at 50. It records the old and new
	 * sizes that undo and redo replay.
	 */
	static class AutoResizeAction extends XFUndoableEdit {
		private FormItem item;
	
		private int width;
	
		private int height;
	
		private int oldWidth;
	
		private int oldHeight;
	
		AutoResizeAction(FormItem item) {
			this.item = item;
		}
	
		/**
		 * Undo restores the recorded sizes without snapping to the grid, then reselects the item.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			item.getFormManager().clearSelectedItems();
			if (item.hasProperty("width")) {
				item.setProperty("width", new Integer(oldWidth), true);
			}
			if (item.hasProperty("height")) {
				item.setProperty("height", new Integer(oldHeight), true);
			}
			item.getFormManager().setSelectedItem(item);
		}
	
		public void redo() throws CannotRedoException {
			super.redo();
			boolean changed = false;
			item.getFormManager().clearSelectedItems();
			if (item.hasProperty("width")) {
				item.setProperty("width", new Integer(width), true);
				changed = true;
			}
			if (item.hasProperty("height")) {
				item.setProperty("height", new Integer(height), true);
				changed = true;
			}
			if (changed) {
				item.getFormManager().snapToGrid(Collections.singletonList(item), false);
			} 
			item.getFormManager().setSelectedItem(item);
		}
	
		/**
		 * Must run before undo or redo, since it fills in the old and new sizes they use; snapping
		 * happens only when a size was actually clamped.
		 */
		public void doit() {
			boolean changed = false;
			item.getFormManager().clearSelectedItems();
			if (item.hasProperty("width")) {
				boolean corrected = false;
				int w = item.getProperty("width").getIntValue();
				oldWidth = w;
				if (item.hasProperty("maxwidth")) {
					int max = item.getProperty("maxwidth").getIntValue();
					if (w > max) {
						w = max;
						corrected = true;
						changed = true;
					}
				}
				if (item.hasProperty("minwidth")) {
					int min = item.getProperty("minwidth").getIntValue();
					if (w < min) {
						w = min;
						corrected = true;
						changed = true;
					}
				}
				if (corrected) {
					item.setProperty("width", new Integer(w), true);
				}
				width = w;
			}
			if (item.hasProperty("height")) {
				boolean corrected = false;
				int h = item.getProperty("height").getIntValue();
				oldHeight = h;
				if (item.hasProperty("maxheight")) {
					int max = item.getProperty("maxheight").getIntValue();
					if (h > max) {
						h = max;
						corrected = true;
						changed = true;
					}
				}
				if (item.hasProperty("minheight")) {
					int min = item.getProperty("minheight").getIntValue();
					if (h < min) {
						h = min;
						corrected = true;
						changed = true;
					}
				}
				if (corrected) {
					item.setProperty("height", new Integer(h), true);
				}
				height = h;
			}
			if (changed) {
				item.getFormManager().snapToGrid(Collections.singletonList(item), false);
			} 
			item.getFormManager().setSelectedItem(item);
		}
	
		/**
		 * @see javax.swing.undo.UndoableEdit#die()
		 */
		public void die() {
			super.die();
			item = null;
		}
		/**
		 * @see javax.swing.undo.UndoableEdit#getPresentationName()
		 */
		public String getPresentationName() {
			return res.getString("xtol_autoresize");
		}
	}

	/**
	 * Refreshes the enabled state of its entries on every show, so they reflect the clipboard and
	 * size limits at that moment.
	 */
	class ItemContextMenu extends JPopupMenu {
		public void show(Component invoker, int x, int y) {
			initContextMenu();
			super.show(invoker, x, y);
		}
	}

	/**
	 * Refreshes the paste entry's enabled state on every show.
	 */
	class RootItemContextMenu extends JPopupMenu {
		public void show(Component invoker, int x, int y) {
			initRootContextMenu();
			super.show(invoker, x, y);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// ActionListener
	//////////////////////////////////////////////////////////////////////

	class ContextMenuActionListener implements ActionListener {
		/**
		 * Every entry acts on the form manager's selected item, except delete, which removes this
		 * item once a selection exists. Copy puts a copy on the clipboard with the grid step, or 0
		 * when grid snapping is off; cut copies and then removes. Auto-resize runs the action and
		 * reports it to the undo listeners.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == mi1) {
				if (getFormManager().getSelectedItem() != null) {
					getFormManager().remove(getFormManager().getFormModel(), Collections.singletonList(that), false, true, true);
				}
			}
			if (e.getSource() == mi10 || e.getSource() == rmi10) {
				if (getFormManager().getSelectedItem() != null) {
					FormItem orig = getFormManager().getSelectedItem();
					Vector copies = new Vector();
					FormItem clone = orig.copy();
					copies.add(clone);
					getEditorManager().getClipBoard().setContents(copies, getFormManager().getAttachToGrid() ? getFormManager().getGridStep() : 0);
				}
			}
			if (e.getSource() == mi11 || e.getSource() == rmi11) {
				if (getFormManager().getSelectedItem() != null) {
					getFormManager().pasteClipboardToSelected();
				}
			}
			if (e.getSource() == mi12) {
				if (getFormManager().getSelectedItem() != null) {
					FormItem orig = getFormManager().getSelectedItem();
					Vector copies = new Vector();
					FormItem clone = orig.copy();
					copies.add(clone);
					getEditorManager().getClipBoard().setContents(copies, getFormManager().getAttachToGrid() ? getFormManager().getGridStep() : 0);
					getFormManager().remove(getFormManager().getFormModel(), Collections.singletonList(orig), false, true, true);
				}
			}
			if (e.getSource() == miAutoResize) {
				if (getFormManager().getSelectedItem() != null) {
					AutoResizeAction action = new AutoResizeAction(getFormManager().getSelectedItem());
					action.doit();
					getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), action));
				}
			}
		}
	}

	/**
	 * Nulls sort first and both nulls compare equal; otherwise keys compare with String.compareTo,
	 * which puts uppercase letters before lowercase.
	 */
	class PropComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			int ret = -1;
			boolean ready = false;
			if (o1 == null) {
				if (o2 == null) {
					ret = 0;
				}
				ready = true;
			} else if (o2 == null) {
				ret = 1;
				ready = true;
			}

			if (!ready) {
				Property p1 = (Property) o1;
				Property p2 = (Property) o2;
				String s1 = p1.getKey();
				String s2 = p2.getKey();
				ret = s1.compareTo(s2);
			}
			return ret;
		}
	}
}
