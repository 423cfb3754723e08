/*
 * Builds the editor's main Swing panel: a menu bar and toolbar on top, and a split pane with the
 * data view and project browser tabs on the left and the form panel on the right. It also builds
 * the tabbed project options pane, OptionDialog, which the Options menu and toolbar open. Nearly
 * every button, menu item and shortcut forwards to the shared EditorManager, which also supplies
 * the editor model whose project, global and user settings the options pane reads and writes.
 * Calls must run in order: the constructor creates the actions, toolbar and options pane; init
 * then builds the menus and layout and binds the editing shortcuts; initF6Cycle, which needs the
 * components buildUI creates, wires F6 focus cycling last. The options pane builds its fields from
 * three settings XML files, writes each edit straight into the model, and on cancel restores
 * snapshots taken before the dialog opened.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.focus.TraversableMenuBar;
import com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber;
import com.torberel.wcm.app.xfbuilder.client.focus.TraversableToolbar;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusManager;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.client.plugin.ButtonNotSupportedException;
import com.torberel.wcm.app.xfbuilder.client.plugin.MenuEntryNotSupportedException;
import com.torberel.wcm.app.xfbuilder.client.plugin.OptionsDialogNotSupportedException;
import com.torberel.wcm.app.xfbuilder.client.plugin.XFPlugin;
import com.torberel.wcm.app.xfbuilder.client.util.AboutDialogGenerator;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.CheckName;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyCheckReport;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.optionui.StringValCheckBox;
import com.torberel.wcm.app.xfbuilder.client.util.optionui.StringValComboBox;
import com.torberel.wcm.app.xfbuilder.client.util.optionui.StringValComponent;
import com.torberel.wcm.app.xfbuilder.client.util.optionui.StringValNonNegativeIntegerField;
import com.torberel.wcm.app.xfbuilder.client.util.optionui.StringValTextField;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.metal.MetalTheme;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the graphical interface of the client side.
 */
public class EditorView extends JPanel implements XFFocusTraversable
{
	/** In the DocumentHead you can provide an HTML link to a help page, this is the NodeName of that link */
	private static final String HELP_LINK_PARAM = "helpLink";
	
	// ---------------Member variables---------------------------------------------
	// Navigation and menu related
	ResourceBundle res; 
	/**
	 * Central manager that almost every action and listener in this class calls. It is set first
	 * in the constructor because the action constructors and OptionDialog read it while they are
	 * being built.
	 */
	EditorManager theEditorManager; 
	/**
	 * Created in the constructor, added as the second tab of leftTabber in buildUI, and refreshed
	 * by setTitle whenever the project title changes.
	 */
	ProjectBrowser projectBrowser; 
	/**
	 * Holder for the menu bar (NORTH) and the toolbar (CENTER); buildUI fills it and places it at
	 * the top of this panel.
	 */
	JPanel menuBars = new JPanel(); 
	/**
	 * Created only in buildUI, with the data/project tabs on the left and the form panel on the
	 * right; the divider starts at 210 pixels.
	 */
	JSplitPane dataFormSplit; 
	/**
	 * Top-level menus are added to this bar in buildUI; LookAndFeelAction refreshes its UI
	 * delegates after a theme change.
	 */
	TraversableMenuBar menuBar = new TraversableMenuBar();
	String home = " "; 
	String path = "  "; 

	// Navigation
	JFileChooser fchooser = null; 

	// Project Settings detail dialog 
	OptionDialog ProjectDetail = null; 
	/**
	 * Receives the built-in action buttons and plugin buttons in the constructor, then in buildUI
	 * a separator and the form manager's own toolbar as a single component.
	 */
	TraversableToolbar toolbar = new TraversableToolbar();
	TraversableToolbar mInnerLeftBar = new TraversableToolbar();

	/**
	 * Logger for the outer class; OptionDialog declares its own logger field with the same name,
	 * which hides this one inside that class.
	 */
	Category cat = Global.getLog(this); 

	// The Actions of the View. Used to bind both Menu and Button to same action
	OpenAction openAction = null; 
	/**
	 * Each action below is both the button placed on the toolbar and, through ActionListener, the
	 * listener of the matching menu item and shortcut, so all three run the same code.
	 */
	NewAction newAction = null; 
	SaveAllAction saveAction = null; 
	SaveAsAction saveAsAction = null; 
	DeleteAction deleteAction = null; 
	OptionsAction optionsAction = null; 
	MakeAction makeAction = null; 
	PreviewAction previewAction = null; 
	BuildPreviewAction buildPreviewAction = null; 
	/**
	 * Unlike most actions above, ExitAction is only a listener and has no button; it is attached
	 * to the File menu's exit item.
	 */
	ExitAction exitAction = null; 

	/**
	 * Info and About are plain listeners used only by the Help menu items.
	 */
	InfoAction infoAction = null; 
	AboutAction aboutAction = null; 
	/**
	 * Undo and redo buttons wrap the undo manager's shared Action objects, so their enabled state
	 * follows that manager rather than anything set here.
	 */
	UndoAction undoAction = null; 
	RedoAction redoAction = null; 
	/**
	 * Assigned in buildUI and null before it runs; they hold the File menu's save, save-as and
	 * make items.
	 */
	JMenuItem saveMenuItem;
	JMenuItem saveAsMenuItem;
	JMenuItem makeMenuItem;
	
	/**
	 * View-menu check boxes created in buildUI; the setShow…Checked methods near the end of the
	 * class dereference them, so they must not be called before buildUI.
	 */
	private JCheckBoxMenuItem showModelTreeItem;
	private JCheckBoxMenuItem showPropertyPaneItem;
	private JCheckBoxMenuItem showInfoPaneItem;
	private JCheckBoxMenuItem showGridItem;
	/**
	 * Kept in step with the property panel's help-text state by PropertyHelpChangeListener, which
	 * init registers.
	 */
	private JCheckBoxMenuItem prophelptextitem;
	
	/**
	 * Null until buildUI; LookAndFeelAction, initF6Cycle and getLeftTabber all rely on it being
	 * set.
	 */
	private TraversableTabber leftTabber;
	
	// Editorframe focusing
	private XFFocusManager f6focusManager =
			new XFFocusManager(this);

	/**
	 * Pushes the new title to the builder, then refreshes the project browser tree so it shows the
	 * same name.
	 */
	public void setTitle(String prj)
	{
		theEditorManager.getXFormsBuilder().setProjectTitle(prj);
		getProjectBrowser().updateTree();
	}

	// ---------------------EditorView Constructor---------------------
	/** The constructor of the EditorView.
	 *  Sets the Actions to the Menu-Items and Toolbar-Buttons and
	 *  creates the UI-Components. ! Note: The UI-Components won't be shown.
	 *  You can show them with buildUI();
	 * @see buildUI();
	 */
	public EditorView(EditorManager m)
	{
		// Stored before anything else because the action constructors, ProjectBrowser and
		// OptionDialog below all read theEditorManager and res.
		theEditorManager = m; 

		// Locatisation
		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", m.getUserLocale()); 

		// The browser is built now but only placed on screen when buildUI adds it to leftTabber.
		projectBrowser = new ProjectBrowser(theEditorManager); 

		// UI stuff
		Vector actions = new Vector();

		// Each action constructor loads an icon through the local resource handler. An
		// XFResourceException from any of them skips the rest of this block, including the
		// shortcut bindings, and is only logged.
		try
		{
			// Toolbar actions are created in one place so that the toolbar loop, the shortcuts and
			// buildUI's menu items all share the same instances.
			openAction = new OpenAction();
			newAction = new NewAction();
			saveAction = new SaveAllAction();
			saveAsAction = new SaveAsAction();
			optionsAction = new OptionsAction();
			makeAction = new MakeAction();
			previewAction = new PreviewAction();
			buildPreviewAction = new BuildPreviewAction(); 
			deleteAction = new DeleteAction();
			exitAction = new ExitAction();
			infoAction = new InfoAction();
			aboutAction = new AboutAction();
			undoAction = new UndoAction();
			redoAction = new RedoAction(); 

			// Set component names of the buttons
			openAction.setName("button_open_project");
			// Component names give each button a fixed identifier that does not depend on the
			// localized tooltip text.
			newAction.setName("button_new_project");
			saveAction.setName("button_save_project");
			saveAsAction.setName("button_save_project_as");
			optionsAction.setName("button_show_options");
			makeAction.setName("button_make_project");
			previewAction.setName("button_preview_project");
			buildPreviewAction.setName("button_rebuild_preview");
			undoAction.setName("button_undo");
			redoAction.setName("button_redo");

			// Set Buttons to Toolbar or Menu
			actions.add(newAction);
			// The order of additions here is the left-to-right order of the toolbar buttons.
			actions.add(openAction);
			actions.add(saveAction);
			actions.add(optionsAction);
			actions.add(makeAction);
			actions.add(previewAction);
			actions.add(buildPreviewAction); 
			// A null entry is turned into a toolbar separator by the loop at the end of the
			// constructor.
			actions.add(null); // add Separator
			actions.add(undoAction);
			actions.add(redoAction); 

			// Set Shortcut Keys
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), "openPrj");
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+O work while focus is anywhere inside
			// this panel. The string key links the input map entry to the action map entry, so
			// both must use the same name.
			getActionMap().put("openPrj", openAction);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "savePrj");
			getActionMap().put("savePrj", saveAction);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK), "newPrj");
			getActionMap().put("newPrj", newAction);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK), "makePrj");
			getActionMap().put("makePrj", makeAction);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), "previewPrj");
			getActionMap().put("previewPrj", previewAction);
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK), "rebuildPreviewPrj");
			// Ctrl+T triggers BuildPreviewAction, which previews with the flag false, unlike
			// Ctrl+P.
			getActionMap().put("rebuildPreviewPrj", buildPreviewAction);
		}
		catch (XFResourceException e)
		{
			// Nothing is rethrown, so construction continues with whatever actions were created
			// before the failure.
			cat.error("Error creating icons: "+e.getMessage());
		}

		// Plugin buttons
		XFPlugin plar[] = theEditorManager.getPlugins();
		// Plugin buttons are appended after the built-in entries, so they appear at the right end
		// of the toolbar, after undo and redo.
		for (int i=0; i<plar.length; i++)
		{
			if (plar[i].buttonSupported())
			{
				try
				{
					// getButton may still throw ButtonNotSupportedException even though
					// buttonSupported returned true; that plugin is logged and skipped and the
					// loop goes on.
					actions.add(plar[i].getButton());
				}
				catch (ButtonNotSupportedException bex)
				{
					cat.error("Corrupted plugin: " + plar[i].toString());
				}
			}
		}

		// Add all to Toolbar
		for (int i=0; i<actions.size(); i++)
		{
			// Every entry must be a JButton or null. With the built-in entries this yields seven
			// buttons (new to rebuild preview), one separator, then undo and redo, followed by any
			// plugin buttons.
			if (actions.get(i)==null) toolbar.addSeparator();
			else toolbar.add((JButton)actions.get(i));
		} 

		// Projectdetail dialog
		ProjectDetail = new OptionDialog(); 
	}

	// ----------------UI Components------------------	
	
	/**
	 *  Builds the UI and registers the listeners and keys
	 */
	public void init()
	{
		// buildUI reads ProjectDetail to list the option groups, so it relies on the constructor
		// having created the options pane.
		buildUI(); 

		// The listener selects prophelptextitem, which buildUI creates, so this registration has
		// to come after buildUI.
		theEditorManager.getEditorModel().getFormManager().getPropertyPanel().addPropertyChangeListener("helpTextProperty", new PropertyHelpChangeListener());
		
		// Binds Ctrl+C, X, V, Z, Y and A to form manager and undo manager actions in the same
		// input map as the constructor's shortcuts.
		registerKeys();
	}

	/** Shows the Project properties in a window.
	 *  Has to be called after a project was created !
	 */
	public int showProjectDetail()
	{
		// Opens the options pane on the "general" tab and returns the dialog's result code, so
		// callers can tell OK from cancel.
		return ProjectDetail.showDialog();
	}

	/**
	 *   Resets the project properties to their default values
	 */
	public void clearProjectProperties()
	{
		// Writes the default of every project-pane field back into the model's project properties;
		// global and client fields are not touched.
		ProjectDetail.clearProjectProperties();
	}

	/**
	 * @return the project browser
	 */
	public ProjectBrowser getProjectBrowser()
	{
		return projectBrowser;
	}

	// ---------------------Buttons (Actions)---------------------------------------------
	/**
	 *  Open lets the user chose an existing project.
	 *  The ActionListener and the Button are merged to reuse the ActionListener.
	 */
	class OpenAction extends JButton implements Action, KeyListener
	{
		/**
		 * Backing store for Action values. Properties is a Hashtable, so a null key or value
		 * passed to putValue throws NullPointerException.
		 */
		private Properties props = new Properties(); 
			
		/** The Constructor of the Open Action Button.
		 *  The Constructor sets the Icons, Tooltips and other properties. 
		 */
		public OpenAction() throws XFResourceException
		{
			// The icon comes from the local resource handler; a failure propagates as
			// XFResourceException to the EditorView constructor.
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/open.gif")));
			// Icon and accelerator are kept only in this button's own map; the Ctrl+O key itself
			// is bound through the input map in the EditorView constructor.
			putValue(Action.SMALL_ICON, getIcon());
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
			setMargin(new Insets(0, 0, 0, 0));
			putValue(Action.SHORT_DESCRIPTION, res.getString("xtol_Open_"));
			setToolTipText(res.getString("xtol_Open_"));
			// The button is its own ActionListener, so a click, the File menu item and the Ctrl+O
			// binding all end up in actionPerformed below.
			addActionListener(this);
			addKeyListener(this);
		}

		// ----------------getValue/putValue from Action interface---------------
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
			
		// -----------------KeyListener Interface for Enter Key--------------------
		public void keyPressed(KeyEvent e)
		{
		}

		public void keyReleased(KeyEvent e)
		{
		}

		public void keyTyped(KeyEvent e)
		{
			// Enter typed while this button has focus opens a project directly, without doClick,
			// which XFEnterButton subclasses use instead.
			if (e.getKeyChar()=='\n') theEditorManager.openProject();
		}
			
		// ----------------------ActionListener Interface (needed also by menuitem)------------------
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			// Runs for the toolbar button, the Ctrl+O shortcut and the File menu item alike.
			theEditorManager.openProject();
		}
	}

	/* New Project Action (button of menu item)
	 */
	class NewAction extends XFEnterButton implements Action, KeyListener
	{
		/**
		 * Action values live in this map only; nothing here forwards them to the button itself.
		 */
		private Properties props = new Properties(); 
			
		/** The constructor.
		 */
		public NewAction() throws XFResourceException
		{
			// Enter on this button is handled by XFEnterButton.keyTyped, which calls doClick and
			// so reaches actionPerformed.
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/new.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_New_"));
			addActionListener(this);
			addKeyListener(this);
		}

		// ----------------------ActionListener Interface  ------------------
		public void actionPerformed(ActionEvent e)
		{
			// Shared by the toolbar button, Ctrl+N and the File menu's new-project item.
			theEditorManager.newProject();
		}

		// ----------------getValue/putValue from Action interface---------------
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}

	// Options Action
	class OptionsAction extends XFEnterButton implements ActionListener, KeyListener
	{
		/** The constructor.
		 */
		public OptionsAction() throws XFResourceException
		{
			// Only the toolbar button uses this class; the Options menu items use
			// DetailedOptionsAction instead.
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/toolbar/optionssm.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Options_"));
			addActionListener(this);
			addKeyListener(this);
		}

		/**
		 * Opens the options pane on its default "general" tab unless an open operation is in
		 * progress.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// While isAction(ACTION_OPEN) reports true, the options dialog is not opened.
			if (theEditorManager.isAction(EditorManager.ACTION_OPEN))
			{
				// Returns silently: no dialog and no message while isAction(ACTION_OPEN) is true.
				return;
			}
			ProjectDetail.showDialog();
		}
	}

	/**
	 *  Detailed options menu items
	 */
	class DetailedOptionsAction implements ActionListener
	{
		/**
		 * Tab selector handed to showDialog: a project group name, "user" for the client tab, or a
		 * plugin's option menu string.
		 */
		private String selection;

		/** the constructor.
		 */
		public DetailedOptionsAction(String selection)
		{
			// One instance is created per Options menu item, each with its own fixed selection.
			this.selection = selection; 
		}

		public void actionPerformed(ActionEvent e)
		{
			// This uses the same guard as OptionsAction, so no menu entry can open the dialog
			// while isAction(ACTION_OPEN) is true.
			if (theEditorManager.isAction(EditorManager.ACTION_OPEN))
			{
				return; 
			}
			// showDialog switches to the matching tab only when the selection is "user", a project
			// group or a plugin pane header; otherwise the current tab stays.
			ProjectDetail.showDialog(selection);
		}
	}
	
	class SaveAction extends XFEnterButton implements Action, KeyListener
	{
		private Properties props = new Properties(); 
		
		public SaveAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/save.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Save_"));
			addActionListener(this);
			addKeyListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{			
			// The three boolean flags distinguish the save variants: this class passes (false,
			// false, false), SaveAsAction (true, false, false) and SaveAllAction (false, true,
			// false); their meaning is defined in EditorManager.
			theEditorManager.saveProject(false, false, false);
		}
		
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}
	
	/**
	 * undo action
	 */
	class UndoAction extends XFEnterButton implements KeyListener
	{
		/**
		 * constructor
		 */
		public UndoAction() throws XFResourceException
		{
			// The button is built from the undo manager's Action, so Swing takes the icon, text
			// and enabled state from that Action and routes clicks to it; no listener is added
			// here.
			super(theEditorManager.getUndoManager().getUndoAction());
			setMargin(new Insets(0, 0, 0, 0));
			// Enter on this button goes through XFEnterButton.keyTyped, whose doClick fires the
			// wrapped undo Action.
			addKeyListener(this);
		}
	}
	
	/**
	 * redo action
	 */
	class RedoAction extends XFEnterButton implements KeyListener
	{
		/**
		 * the constructor
		 */
		public RedoAction() throws XFResourceException
		{
			// Same construction as UndoAction but with the redo Action, so the button greys out
			// whenever the undo manager disables redo.
			super(theEditorManager.getUndoManager().getRedoAction());
			setMargin(new Insets(0, 0, 0, 0));
			addKeyListener(this);
		}
	}
	
	class SaveAsAction extends XFEnterButton implements Action, KeyListener
	{
		private Properties props = new Properties(); 
		
		public SaveAsAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/save.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Save_"));
			addActionListener(this);
			addKeyListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{			
			// The first flag set to true is what separates save-as from the plain save variants.
			theEditorManager.saveProject(true, false, false);
		}
		
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}
	
	class SaveAllAction extends XFEnterButton implements Action, KeyListener
	{
		private Properties props = new Properties(); 
		
		/**
		 * This is the class instantiated for saveAction, which the toolbar, Ctrl+S and the File
		 * menu's save item all use.
		 */
		public SaveAllAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/save.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Save_"));
			addActionListener(this);
			addKeyListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{			
			// The second flag set to true is what separates this variant from the others.
			theEditorManager.saveProject(false, true, false);
		}
		
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}

	/**  Exit the XFBuilder, display close dialog
	 */
	class ExitAction implements ActionListener
	{		
		public void actionPerformed(ActionEvent e)
		{
			// The arguments (true, false) are passed unchanged to EditorManager.exit, which
			// decides what the close dialog does.
			theEditorManager.exit(true, false);
		}
	}

	class InfoAction implements java.awt.event.ActionListener
	{

		/**
		 * Brings the form manager's log view forward; no new content is created here.
		 */
		public void actionPerformed(ActionEvent e)
		{
			//highlight err_log Tab (if there is already):
			theEditorManager.getEditorModel().getFormManager().showLogView(); 
		}
	}

	/**
	 * Switches the look and feel or theme and updates the UI
	 */
	class LookAndFeelAction implements ActionListener
	{
		/**
		 * Name chosen by the Look and Feel menu item that owns this listener; it is either a theme
		 * name, "Default", or a look-and-feel class name.
		 */
		private String mLafStr = null;
		
		public LookAndFeelAction(String lafStr)
		{
			mLafStr = lafStr;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Three names select a high-contrast MetalTheme through XFLafHighContrast.valueOf;
			// "Default" restores the default theme; any other string is passed to setLaF as a
			// look-and-feel class name, as the menu does with the Windows class.
			if (mLafStr.equals("Low Vision") || mLafStr.equals("Aqua")
					|| mLafStr.equals("Low Vision Inverted"))
			{
				MetalTheme metalTheme = XFLafHighContrast.valueOf( mLafStr );
				XFLafHighContrast.setTheme( metalTheme );
			}
			else
				if( mLafStr.equals("Default") )
				{
					XFLafHighContrast.setDefaultTheme();
				}
				else
				XFLafHighContrast.setLaF(mLafStr);
			
			// Components that already exist keep their old UI delegates until
			// updateComponentTreeUI runs on them, so every major area is refreshed here.
			// leftTabber must already exist, so this action only works after buildUI.
			SwingUtilities.updateComponentTreeUI(menuBar);
			SwingUtilities.updateComponentTreeUI(toolbar);
			SwingUtilities.updateComponentTreeUI(leftTabber);
			SwingUtilities.updateComponentTreeUI(theEditorManager.getEditorModel().getFormManager().getFormItemTabs());
			SwingUtilities.updateComponentTreeUI(theEditorManager.getEditorModel().getFormManager().getModelTree());
			SwingUtilities.updateComponentTreeUI(theEditorManager.getEditorModel().getFormManager().getPropertyPanel());
			SwingUtilities.updateComponentTreeUI(theEditorManager.getEditorModel().getFormManager().getInfoPane());
			}
	}

	class AboutAction implements java.awt.event.ActionListener
	{

		public void actionPerformed(ActionEvent e)
		{
			// The about dialog is produced entirely by AboutDialogGenerator from the editor
			// manager.
			AboutDialogGenerator.showAbout(theEditorManager);
		}
	}

	/**
	 * deletes the project
	 */
	class DeleteAction extends JButton implements ActionListener
	{
		/**
		 * constructor
		 */
		public DeleteAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/save.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Delete_"));
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{			
			// Removal is delegated to the editor manager; this class neither asks for confirmation
			// nor changes any UI state.
			theEditorManager.deleteProject(); 
		}
	}

	
	
	// --------------Projectdetail dialog-------------------------------------------------------------
	public class OptionDialog extends JTabbedPane implements ActionListener, FocusListener, ItemListener
	{
		/**
		 * Group names in the order listed in the groups attribute of ProjectSettings.xml; buildUI
		 * creates one Options menu item per name.
		 */
		private Vector projectOptionGroups = new Vector();
		/**
		 * Maps a group name to its tab panel; actionPerformed and clearProjectProperties use these
		 * panels to tell project fields from global and client ones.
		 */
		private HashMap projectPanes = new HashMap();
		/**
		 * Maps a plugin's options header to its panel so that showDialog can select that tab.
		 */
		private HashMap pluginPanes = new HashMap();
		/**
		 * GeneralPane holds the global settings fields and the Server field; UserPane holds the
		 * client settings fields and the reload button.
		 */
		private JPanel GeneralPane = new JPanel(); // Detail Content
		/**
		 * Edits on fields inside UserPane go to the model's ClientUserSettings instead of a DOM
		 * element.
		 */
		private JPanel UserPane = new JPanel(); // User settings
		//---------------------------------------------------------------------------------

		// Detailed Options purpose components
		private Hashtable NameToUI = new Hashtable(); 
		/**
		 * Hides the outer class's cat inside this class.
		 */
		private Category cat = Global.getLog(this);
		
		// Server
		public StringValComponent codeBase;

		// User pane button
		JButton loadUserSettings = new JButton(res.getString("xbut_reload")); 

		// Project Name
		private StringValTextField nameComp;
		
		JComboBox modeSelector = null; 
		


		//---------------------------------------------------------------------------------

		private GridBagConstraints pgbc; // extra layout constraints

		// for disabling all callbacks while setting the new information
		private boolean clearing = false; 
		
		// These are temporary fields for different Items in dialogs
		private final Font defaultFont = UIManager.getFont ("Label.font");
		/**
		 * A new Color is built from the label foreground's RGB value and applied to the reload
		 * button below, together with defaultFont.
		 */
		private final Color defaultColor = new Color( UIManager.getColor ("Label.foreground").getRGB());
		/**
		 * Combo boxes created for the "editforms" and "showforms" property types;
		 * updateFormOptions and formRenamed refresh their lists of form names.
		 */
		private Set editFormComboBoxes;
		private Set showFormComboBoxes;
		
		
		/**
		 *  Reset all project property values to default.
		 */
		public void clearProjectProperties()
		{
			// Only fields whose parent is a project pane are reset; each default is shown in the
			// field and written into the project properties element so the reset persists.
			Element targetProperties = (Element) theEditorManager.getEditorModel().getProjectProperties();
			
			// Clear all properties of the project panes
			Enumeration enu = NameToUI.elements();
			while (enu.hasMoreElements())
			{
				StringValComponent c = (StringValComponent) enu.nextElement();
				// Global, client and Server fields fail this test and are left as they are.
				if (projectPanes.containsValue(c.getParent())) {
					String def = c.getDefault();
					// A field without a default is cleared to an empty string, both on screen and
					// in the DOM.
					if (def == null) {
						def = ""; 
					}
					c.setStringValue(def); 
						
					// Make change persistent
					String key = c.getKey(); 
					// Three cases keep exactly one child element per key. With no element, a new
					// <key>def</key> is appended. An element with no child, such as <key/>, is
					// replaced by a new one holding the text. Otherwise the existing first child
					// gets the new value.
					if ( targetProperties.getElementsByTagName(key).getLength() == 0 )
					{
						Element newEl = theEditorManager.getEditorModel().MainDocument.createElement(key);
						newEl.appendChild(theEditorManager.getEditorModel().MainDocument.createTextNode(def));
						targetProperties.appendChild(newEl);
					}
					else if (targetProperties.getElementsByTagName(key).item(0).getFirstChild()==null)
					{
						Node textNode = theEditorManager.getEditorModel().MainDocument.createTextNode(def);
						Element elNode = theEditorManager.getEditorModel().MainDocument.createElement(key);
						elNode.appendChild(textNode);
						targetProperties.replaceChild(elNode, targetProperties.getElementsByTagName(key).item(0));
					}
					else
					{
						targetProperties.getElementsByTagName(key).item(0).getFirstChild().setNodeValue(def);
					}
				}
			}
		}
		
		/**
		 * read and process the settings files and prepare the Panes
		 */
		public void ReadProperties()
		{
			// The three settings documents are read from the directory given by the XMLPath
			// property and cleaned into MainDocument. A document that fails to load stays null and
			// only a warning is logged.
			Element projectSettings = null;
			Element globalSettings = null;
			Element userSettings = null;
			
			// fetch the project properties file
			try
			{
				// ProjectSettings.xml defines the project option groups and fields, which appear
				// as one tab per group.
				projectSettings = (Element)XFDomHelperClient.getInstance().cleanDom(XFDomHelperClient.getInstance().Resource2Node(
						theEditorManager.localResourceHandler.getResource(Global.getProperty("XMLPath")+"/"+"ProjectSettings.xml"),
						theEditorManager.getEditorModel().MainDocument));
			}
			catch (XFResourceException e)
			{
				cat.warn("Could not load ProjectSettings: " + e.getLocalizedMessage(theEditorManager.getUserLocale()));
			}
			catch (XFormsException e)
			{
				cat.warn("Could not load ProjectSettings", e);
			}
			
			// fetch the global properties file
			try
			{
				// GlobalSettings.xml fields all go into GeneralPane, with no grouping.
				globalSettings = (Element)XFDomHelperClient.getInstance().cleanDom(XFDomHelperClient.getInstance().Resource2Node(
						theEditorManager.localResourceHandler.getResource(Global.getProperty("XMLPath")+"/"+"GlobalSettings.xml"),
						theEditorManager.getEditorModel().MainDocument));
			}
			catch (XFResourceException e)
			{
				cat.warn("Could not load GlobalSettings: " + e.getLocalizedMessage(theEditorManager.getUserLocale()));
			}
			catch (XFormsException e)
			{
				cat.warn("Could not load GlobalSettings", e);
			}
			
			// Fetch the user settings... 
			try
			{
				// ClientUserSettings.xml fields all go into UserPane; their values are stored in
				// ClientUserSettings instead of the DOM.
				userSettings = (Element)XFDomHelperClient.getInstance().cleanDom(XFDomHelperClient.getInstance().Resource2Node(
						theEditorManager.localResourceHandler.getResource(Global.getProperty("XMLPath")+"/"+"ClientUserSettings.xml"),
						theEditorManager.getEditorModel().MainDocument));
			}
			catch (XFResourceException e)
			{
				cat.warn("Could not load ProjectSettings: " + e.getLocalizedMessage(theEditorManager.getUserLocale()));
			}
			catch (XFormsException e)
			{
				cat.warn("Could not load ProjectSettings", e);
			}			
			
			// read project properties from file
			if ( projectSettings.getChildNodes().getLength()!=0 )
			{
				// Load the labels from the configured resource bundle
				ResourceBundle settingsRes = null;
				// Labels come from the resource bundle named in the resourceBundle attribute. When
				// that bundle is missing, settingsRes stays null and each field falls back to its
				// caption attribute.
				if ( projectSettings.hasAttribute("resourceBundle") ) {
					try {
						settingsRes = ResourceBundle.getBundle( projectSettings.getAttribute("resourceBundle"),theEditorManager.getUserLocale());
					}
					catch (MissingResourceException e) {
						settingsRes = null;
					}
				}
				
				
				// The default group is "general" unless a groups attribute exists, in which case
				// the first listed group becomes the default.
				String defaultGroup = "general";
				if ( projectSettings.hasAttribute("groups") ) {
					// Groups are separated by commas and trimmed. For groups="general, layout" two
					// tabs are created and "general" is the default group.
					StringTokenizer groups = new StringTokenizer( projectSettings.getAttribute("groups"), ",");
					int i = 0;
					while (groups.hasMoreTokens()) {
						String group = groups.nextToken().trim();
						projectOptionGroups.add( group );
						if ( i == 0 ) {
							defaultGroup = group;
						}
						String title;
						if (settingsRes != null ) {
							try {
								String key = "xtbs_group_" +  group;
								// The resource key is cut to 32 characters. "xtbs_group_" takes 11
								// of them, so only the first 21 characters of a longer group name
								// end up in the key.
								if (key.length() > 32) {
									key = key.substring(0, 32);
								}
								title = settingsRes.getString( key);
							}
							catch (MissingResourceException e) {
								// A group without a label in the bundle is titled with its raw
								// name.
								title = group;
							}
						}
						else {
							title = group;
						}
						// Each group gets its own GridBagLayout panel, added as a tab, named
						// "panel_<group>" and registered in projectPanes under the group name.
						JPanel panel = new JPanel( new GridBagLayout() );
						initProjectPane( panel );
						add( title, panel);
						panel.setName("panel_"+group);
						projectPanes.put(group, panel);
						i++;
					}
				}
				// additional hidden fields
				if ("true".equals( System.getProperty("showHiddenProperties") ) )
				{
					// The hidden group is built only when the system property showHiddenProperties
					// is exactly "true". It is registered under "secret" and takes its title from
					// the key xtbs_group_hidden in settingsRes.
					JPanel panel = new JPanel( new GridBagLayout() );
					initProjectPane( panel );
					String title = settingsRes.getString( "xtbs_group_hidden" );
					add( title, panel);
					panel.setName( "panel_secret" );
					projectPanes.put("secret", panel);
				}
				

				// The Name field is always the first row of the default group's pane and is stored
				// in NameToUI under "Name", where setData, showDialog and actionPerformed look it
				// up. projectPanes must already hold a panel for defaultGroup.
				nameComp = addStringInputField( (JPanel)projectPanes.get( defaultGroup ), "Name", res.getString("xfld_name"), "", true, null);
				NameToUI.put( "Name", nameComp);
				nameComp.setName( "name" );
				

				NodeList props = projectSettings.getElementsByTagName("property");
				for (int i=0; i<props.getLength(); i++) {
					Element prop = (Element)props.item(i);
					// A property without a group attribute goes to the default group. A property
					// whose group has no pane gets panel == null and is skipped without a message.
					String group = prop.hasAttribute("group") ? prop.getAttribute("group") : defaultGroup;
					
					JPanel panel = (JPanel)projectPanes.get( group );
					if (panel != null ) {				
						addProperty( panel, prop, settingsRes );
					}
				}
				
				// add glue space to all groups
				Iterator it = projectPanes.values().iterator();
				// A transparent filler with weighty 1.0 is added as the last row of each group
				// pane, so that it takes the spare height and keeps the fields at the top.
				while (it.hasNext()) {
					JPanel panel = (JPanel)it.next();
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.fill = gbc.BOTH;
					gbc.weightx = 1.0;
					gbc.weighty = 1.0;
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					JPanel fill = new JPanel();
					fill.setOpaque( false );
					panel.add(fill, gbc);
				}
			}
			
			// read global properties from file
			if ( globalSettings.getChildNodes().getLength()!=0 )
			{
				// Load the labels from the configured resource bundle
				ResourceBundle settingsRes = null;
				// The global file may name its own resource bundle, which is looked up
				// independently of the project file's bundle.
				if ( globalSettings.hasAttribute("resourceBundle") ) {
					try {
						settingsRes = ResourceBundle.getBundle( globalSettings.getAttribute("resourceBundle"), theEditorManager.getUserLocale());
					}
					catch (MissingResourceException e) {
						settingsRes = null;
					}
				}
				
				// Every property goes to GeneralPane; any group attribute here is ignored.
				NodeList props = globalSettings.getElementsByTagName("property");
				for (int i=0; i<props.getLength(); i++) {
					Element prop = (Element)props.item(i);	
					addProperty( GeneralPane, prop, settingsRes );
				} 
			}
			
					
			
			// read user settings from file 
			if ( userSettings.getChildNodes().getLength()!=0 )
			{
				// Load the labels from the configured resource bundle
				ResourceBundle settingsRes = null;
				// The client file's bundle is resolved the same way, with a missing bundle leaving
				// settingsRes null.
				if ( userSettings.hasAttribute("resourceBundle") ) {
					try {
						settingsRes = ResourceBundle.getBundle( userSettings.getAttribute("resourceBundle"), theEditorManager.getUserLocale());
					}
					catch (MissingResourceException e) {
						settingsRes = null;
					}
				}
			
				// Every property is placed in UserPane, so actionPerformed later sends its edits
				// to ClientUserSettings.
				NodeList props = userSettings.getElementsByTagName("property");
				for (int i=0; i<props.getLength(); i++) {
					Element prop = (Element)props.item(i);	
					addProperty( UserPane, prop, settingsRes );
				}
			} 
						
		}
				
		
		/**
		 * prepare the Pane
		 */
		private void initProjectPane(JPanel panel) {
			// Gives each group pane the same 10-pixel empty border that GeneralPane and UserPane
			// get in the constructor.
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setLayout(new GridBagLayout());			
		}
		
		/**
		 * @return all project option groups
		 */
		public String[] getProjectOptionGroups() {
			// Returns the group names in file order; the array is empty when the groups attribute
			// is missing.
			return (String[])projectOptionGroups.toArray( new String[ projectOptionGroups.size() ] );
		}
		
		/** The constructor creates the dialog, but does not show it.
		 */
		public OptionDialog()
		{			
			// The component name gives this tabbed pane a fixed identifier.
			setName("tab_options");
			
			// These sets must exist before ReadProperties runs, because the editforms and
			// showforms property types add their combo boxes to them.
			editFormComboBoxes = new HashSet();
			showFormComboBoxes = new HashSet();
			
			// Create Gridbag Constraints 
			pgbc = new GridBagConstraints();
			// Stored in pgbc; none of the add methods in this class reads it, since each builds
			// its own constraints.
			pgbc.fill = GridBagConstraints.HORIZONTAL;
			pgbc.anchor = GridBagConstraints.NORTHWEST;
			pgbc.insets = new Insets(2, 2, 2, 2);
			pgbc.weightx = 0.1;

			// Create Panels and Layout
			GeneralPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			UserPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			// Both panes need their GridBagLayout before ReadProperties below adds label and field
			// rows to them.
			GeneralPane.setLayout(new GridBagLayout());
			UserPane.setLayout(new GridBagLayout());

			// Read in the settings definition files
			ReadProperties();
			
			
			// Generate nonstandard interface elements	

			// Server address
			codeBase = addStringInputField(
					GeneralPane, 
					"Server", 
					res.getString("xfld_Server"), 
					theEditorManager.getCodeBase(), 
					false,
					null);
			((Component)codeBase).setName("server");


			// --------------------Begin last general stuff ------------------------		
			GridBagConstraints gbc = new GridBagConstraints();
			// The glue rows are added only now, after the global properties and the Server field,
			// so they stay last in each pane; weighty 1.0 makes them take the spare height.
			gbc.gridx = 0;
				
			gbc.fill = gbc.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			JPanel fill = new JPanel();
			fill.setOpaque( false );
			GeneralPane.add(fill, gbc);
			fill = new JPanel();
			fill.setOpaque( false );
			UserPane.add(fill, gbc);
			
			
			// user reload button
			gbc = new GridBagConstraints();
			// The reload button uses the captured label font and colour rather than the button
			// defaults.
			loadUserSettings.setFont( defaultFont ); 
			loadUserSettings.setForeground( defaultColor ); 
			gbc.gridx = 0;
			// gridheight 0 is GridBagConstraints.REMAINDER, so the button fills the remaining rows
			// of its column below the glue row.
			gbc.gridheight = 0;
			UserPane.add(loadUserSettings, gbc);
			// Clicks reach OptionDialog.actionPerformed, whose first branch reloads the client
			// settings.
			loadUserSettings.addActionListener(this);

			// Show the client tab
			add(UserPane, res.getString("xtbs_client_options"));
			// The client tab is added after all project group tabs. GeneralPane is not added as a
			// tab here; it is reachable through getGeneralPane.
			UserPane.setName("panel_client");
			
			// ----------------------Property Tabs for external plugins ----------------------------- 
			XFPlugin plar[] = theEditorManager.getPlugins();
			for (int i=0; i<plar.length; i++)
			{
				// Each plugin's option panel becomes a tab titled with its header and is
				// registered in pluginPanes under that header. The Options menu passes
				// getOptionMenuString as the selection, so the tab is selected only when that
				// string equals the header.
				if (plar[i].optionsPanelSupported())
				{
					try
					{
						plar[i].getOptionsDialog().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
						add(plar[i].getOptionsDialog(), plar[i].getOptionsDialogHeader());
						pluginPanes.put( plar[i].getOptionsDialogHeader(), plar[i].getOptionsDialog() );
					}					
					catch (OptionsDialogNotSupportedException bex)
					{
						cat.error("Corrupted plugin: " + plar[i].toString()); 
					}
				}
			}

			
			// ------------------Additional Stuff ----------------------

			// Load the global settings before setting the data
			theEditorManager.loadGlobalSettings();
			// loadGlobalSettings runs first so that setData can copy filled global properties into
			// the fields.
			setData();

			
		}
		
		/**return the generalPane
		 */
		public JPanel getGeneralPane()
		{
			return GeneralPane;
		}



		
		/**
		 * Resets all fields to default values.
		 */
		public void clearAll()
		{
			// While clearing is true, actionPerformed ignores events, so fields that fire action
			// or item events when set from code do not write their defaults back into the model.
			clearing = true; 
			try {
				Enumeration enu = NameToUI.elements();
				while (enu.hasMoreElements())
				{
					StringValComponent c = (StringValComponent)enu.nextElement();
					// A missing default shows as an empty field.
					String val = c.getDefault();
					if (val == null) {
						val = "";
					}
					c.setStringValue( val );
				}
			} finally {
				// The finally block resets the flag even if a setStringValue call throws, so later
				// edits are not silently dropped.
				clearing = false;
			}
		}

		/**
		 * Shortcut for adding a property from property-structure
		 * @param parent The target UI, either Project, Global or Client Pane
		 * @param property The node containing one parameter
		 * @param settingsRes The resourcebundle for retrieving the labels
		 * @return the StringValComponent created
		 */
		private StringValComponent addProperty(JPanel parent, Element property, ResourceBundle settingsRes)
		{
			// Under DOM rules getAttribute returns an empty string, not null, when the attribute
			// is absent, so each value below is a string.
			String key = property.getAttribute( "key" );
			String resourceKey = property.getAttribute( "resourceKey" );
			String type = property.getAttribute( "type" );
			String defaultVal = property.getAttribute( "default" );
			String editable = property.getAttribute( "editable" );
			String visible = property.getAttribute( "visible" );
			String actionStr = property.getAttribute( "action" );
			
			// hidden property
			if ( "false".equalsIgnoreCase( visible ) ) {
				return null;
			}
			
			OptionActions.SetPropertyAction action = null;
			if ( actionStr != null && ! "".equals( actionStr ) )
			{
				// The action attribute names a nested class of OptionActions; for action="X" the
				// loaded class is OptionActions$X.
				actionStr = "com.torberel.wcm.app.xfbuilder.client.OptionActions$" + actionStr;
				ClassLoader cl = this.getClass().getClassLoader();
				Class c = null;
				try {
					c = cl.loadClass( actionStr );
				}
				catch (ClassNotFoundException e) {
					cat.error("could not load class " + actionStr + " for property " + key);
				}
				
				if ( c != null ) {
					Constructor constr = null;
					
					try {
						// The constructor taking (OptionActions, String) is looked up. For an
						// inner, non-static class the Java compiler adds the enclosing instance as
						// the first constructor parameter, which the model's OptionActions object
						// fills.
						constr = c.getConstructor( new Class[] {OptionActions.class, String.class} );
					}
					catch (SecurityException e) {
						cat.error("could not access constructor for class " + actionStr + " for property " + key);
					}
					catch (NoSuchMethodException e) {
						cat.error("could not get valid constructor for class " + actionStr + " for property " + key);
					}
				
					if ( constr != null ) {
						try {
							// Every failure in this chain is only logged; action then stays null
							// and the field is built without an after-edit action.
							action = (OptionActions.SetPropertyAction)constr.newInstance( new Object[] {theEditorManager.getEditorModel().getOptionActions(), key });
						}
						catch (IllegalArgumentException e) {
							cat.error("illegal arguments for constructor " + actionStr + " for property " + key);
						}
						catch (InstantiationException e) {
							cat.error("could not instantiate class " + actionStr + " for property " + key);
						}
						catch (IllegalAccessException e) {
							cat.error("could not access constructor for class " + actionStr + " for property " + key);
						}
						catch (InvocationTargetException e) {
							cat.error("Exception while creating instance of " + actionStr + " for property " + key);
						}
					}
				}
				
			}
			
			String caption;
			// The caption comes from the bundle when resourceKey is found there, otherwise from
			// the caption attribute.
			if ( resourceKey != null && settingsRes != null ) {
				try {
					caption = settingsRes.getString( resourceKey );
				}
				catch (MissingResourceException e) {
					caption = property.getAttribute( "caption" );
				}
			}
			else {
				caption = property.getAttribute( "caption" );
			}
	
			StringValComponent c = null;
			if ( "constant".equals( type ) ) {
				// A "constant" property is only stored in the model under its key; no field is
				// shown and the method returns null.
				theEditorManager.getEditorModel().setConstantProperty(key, defaultVal);
				c = null;
			}
			else if ( "string".equals( type ) ) {
				c = addStringInputField(
						parent,
						key,
						caption,
						defaultVal,
						! "false".equals( editable ),
						action
						);
			}
			else if ( "nonnegint".equals( type ) ) {
				String minStr = property.getAttribute( "min" );
				String maxStr = property.getAttribute( "max" );
				// A value of -1 means no bound. An unparsable min or max is logged and left at -1,
				// so that bound is dropped.
				int min = -1;
				int max = -1;
				if ( minStr != null && ! "".equals( minStr ) ) {
					try {
						min = Integer.parseInt( minStr );
					}
					catch (NumberFormatException e) {
						cat.error("Invalid min value for property " + key + ": " + minStr );
					}
				}
				if ( maxStr != null && ! "".equals( maxStr ) ) {
					try {
						max = Integer.parseInt( maxStr );
					}
					catch (NumberFormatException e) {
						cat.error("Invalid max value for property " + key + ": " + maxStr );
					}
				}
				c = addNonnegativeIntegerInputField(
						parent, 
						key, 
						caption,
						defaultVal,
						min,
						max,
						! "false".equals( editable ),
						action
						);
			}
			else if ( "boolean".equals( type ) ) {
				c = addBooleanInputField(
						parent, 
						key, 
						caption,
						defaultVal,
						! "false".equals( editable ),
						action
						);
			}
			else if ( "options".equals( type ) ) {
				// Each option element becomes an Option whose shown label comes from its
				// resourceKey in the bundle or, failing that, from its display attribute, and
				// whose stored value is its value attribute.
				NodeList opts = property.getElementsByTagName("option");
				Vector v = new Vector();
				for (int i=0; i<opts.getLength(); i++) {
					Element opt = (Element)opts.item(i);
					String resKey = opt.getAttribute("resourceKey");
					String val = opt.getAttribute("value");
					String display;
					if (resKey!=null && settingsRes!=null){
						try {
							display = settingsRes.getString(resKey);
						}
						catch(MissingResourceException e){
							display = opt.getAttribute("display");
						}
					}
					else display = opt.getAttribute("display");
					StringValComboBox.Option o = new StringValComboBox.Option(display, val);
					v.add(o);
				}
				c = addOptionInputField(
						parent, 
						key, 
						caption,
						defaultVal,
						v,
						! "false".equals( editable ),
						action
				);
			}
			else if ( "editforms".equals( type ) ) {
				// The editforms and showforms types list the current form names instead of options
				// written in the file.
				c = addEditFormOptions(
						parent,
						key,
						caption,
						defaultVal,
						! "false".equals( editable ),
						action
				);
			}
			else if ( "showforms".equals( type ) ) {
				c = addShowFormOptions(
						parent,
						key,
						caption,
						defaultVal,
						! "false".equals( editable ),
						action
				);
			}
			
			// An unrecognised type leaves c null, so nothing is shown or registered. When two
			// properties share a key, the later field replaces the earlier one in NameToUI while
			// both stay visible.
			if ( c != null ) {
				if ( c instanceof Component ) {
					((Component)c).setName( key );
				}
				NameToUI.put( key, c);
			}
			return c;
		}
		
		/**
		 *  Shortcut for adding a standard string input field
		 * @param parent the parent panel
		 * @param key the property-key
		 * @param caption the caption label
		 * @param defaultVal the default value
		 * @param editable true, if option can be set. False makes it a label
		 * @param action the Action to execute after edit, can be null
		 * @return the textfield created
		 */
		private StringValTextField addStringInputField(JPanel parent, String key, String caption, String defaultVal, boolean editable, OptionActions.SetPropertyAction action)
		{

			// create stuff
			GridBagConstraints gbc = new GridBagConstraints();
			// Each call adds exactly one row: the label in column 0 and the field in column 1.
			JLabel label = new JLabel(caption);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			
			// replace the user placeholder with the user name from the server
			if ( defaultVal.indexOf("%sap_user%")>=0 )
			{
				String user="";
				Message m = new Message("GETUSER","empty","empty");
				// This local res is the server reply and hides the outer ResourceBundle res inside
				// this block.
				Message res = theEditorManager.send(m);
				if (res!=null && res.getBodyFunction().equals("SUCCESS") && res.getParam("user")!=null) user = ((org.w3c.dom.Node) res.getParam("user")[2]).getNodeValue();
				
				int idx = defaultVal.indexOf("%sap_user%");
				// Every occurrence is replaced, one at a time. With user "u1", the default
				// "%sap_user%/drafts" becomes "u1/drafts".
				while( idx>=0 )
				{
					defaultVal = defaultVal.substring(0, idx) + user +
							defaultVal.substring(idx+"%sap_user%".length());
					idx = defaultVal.indexOf("%sap_user%");
				}
			}
			
			StringValTextField tf = new StringValTextField( key, defaultVal, action );
			// canEdit(false) turns the field into read-only display.
			tf.canEdit(editable);

			// Layout label
			gbc.gridx = 0;
			// The label gets weight 0.01 and the field 0.99, so nearly all extra width goes to the
			// field. RELATIVE followed by REMAINDER closes the row.
			gbc.weightx = 0.01;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			parent.add(label, gbc);

			// Layout
			gbc.gridx = 1;
			gbc.weightx = 0.99;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(1, 5, 1, 0);
			parent.add(tf, gbc);
			label.setLabelFor(tf);

			// Add listeners
			tf.addActionListener(this);
			// The focus listener makes leaving the field commit its value through focusLost, the
			// same path as pressing Enter.
			tf.addFocusListener(this);

			// done
			return tf; 
		}
		

		/**
		 *  Shortcut for adding a standard positive or zero integer input field
		 * @param parent the parent panel
		 * @param key the property-key
		 * @param caption the caption label
		 * @param defaultVal the default value
		 * @param min the minimum value (skipped if num < 0)
		 * @param max the maximum value (skipped if num < 0)
		 * @param editable true, if option can be set. False makes it a label
		 * @param action the Action to execute after edit, can be null
		 * @return the textfield created
		 */
		private StringValNonNegativeIntegerField addNonnegativeIntegerInputField(JPanel parent, String key, String caption, String defaultVal, int min, int max, boolean editable, OptionActions.SetPropertyAction action)
		{

			// create stuff
			GridBagConstraints gbc = new GridBagConstraints();
			JLabel label = new JLabel(caption);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			
			// replace the user placeholder with the user name from the server
			if ( defaultVal.indexOf("%sap_user%")>=0 )
			{
				String user="";
				Message m = new Message("GETUSER","empty","empty");
				Message res = theEditorManager.send(m);
				if (res!=null && res.getBodyFunction().equals("SUCCESS") && res.getParam("user")!=null) user = ((org.w3c.dom.Node) res.getParam("user")[2]).getNodeValue();
				
				int idx = defaultVal.indexOf("%sap_user%");
				while( idx>=0 )
				{
					defaultVal = defaultVal.substring(0, idx) + user +
							defaultVal.substring(idx+"%sap_user%".length());
					idx = defaultVal.indexOf("%sap_user%");
				}
			}
			
			// min and max are passed through as given; -1 leaves that side of the range open.
			StringValNonNegativeIntegerField tf = new StringValNonNegativeIntegerField( key, defaultVal, min, max, action );
			tf.canEdit(editable);

			// Layout label
			gbc.gridx = 0;
			gbc.weightx = 0.01;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			parent.add(label, gbc);

			// Layout
			gbc.gridx = 1;
			gbc.weightx = 0.99;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(1, 5, 1, 0);
			parent.add(tf, gbc);
			label.setLabelFor(tf);

			// Add listeners
			tf.addActionListener(this);
			tf.addFocusListener(this);

			// done
			return tf; 
		}
		
		
		
		/**
		 *  Shortcut for adding a standard boolean input
		 * @param parent the parent panel
		 * @param key the property-key
		 * @param caption the caption label
		 * @param defaultVal the default value
		 * @param editable true, if option can be set. False makes it a label
		 * @param action the Action to execute after edit, can be null
		 * @return the checkbox created
		 */
		private StringValCheckBox addBooleanInputField(JPanel parent, String key, String caption, String defaultVal, boolean editable, OptionActions.SetPropertyAction action)
		{

			// create stuff
			GridBagConstraints gbc = new GridBagConstraints();
			JLabel label = new JLabel(caption);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			

			// The default string is handed to the check box, which interprets it.
			StringValCheckBox cb = new StringValCheckBox( key, defaultVal, action );
			cb.canEdit(editable);

			// Layout label
			gbc.gridx = 0;
			gbc.weightx = 0.01;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			parent.add(label, gbc);

			// Layout
			gbc.gridx = 1;
			// weightx 0.0 keeps the check box at its preferred width instead of stretching it
			// across the row.
			gbc.weightx =  0.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(1, 5, 1, 0);
			parent.add(cb, gbc);
			label.setLabelFor(cb);

			// Add listeners
			cb.addItemListener(this);

			// done
			return cb; 
		}
		
		
		
		/**
		 *  Shortcut for adding a combobox input, static content
		 * @param parent the parent panel
		 * @param key the property-key
		 * @param caption the caption label
		 * @param defaultVal the default value
		 * @param options a Vector of StringValComboBox.Option values
		 * @param editable true, if option can be set. False makes it a label
		 * @param action the Action to execute after edit, can be null
		 * @return the combobox created
		 */
		private StringValComboBox addOptionInputField(JPanel parent, String key, String caption, String defaultVal, Vector options, boolean editable, OptionActions.SetPropertyAction action)
		{

			// create stuff
			GridBagConstraints gbc = new GridBagConstraints();
			JLabel label = new JLabel(caption);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			

			// The option vector is passed directly to the combo box; editforms and showforms later
			// get a fresh model from updateFormOptions.
			StringValComboBox cb = new StringValComboBox( key, options, defaultVal, action );
			
			cb.canEdit(editable);

			// Layout label
			gbc.gridx = 0;
			gbc.weightx = 0.01;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			parent.add(label, gbc);

			// Layout
			gbc.gridx = 1;
			// The combo box takes weight 1.0, so it stretches over the extra width of its row.
			gbc.weightx =  1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(1, 5, 1, 0);
			parent.add(cb, gbc);
			label.setLabelFor(cb);

			// Add listeners
			cb.addItemListener(this);

			// done
			return cb; 
		}
		
		
		private StringValComboBox addEditFormOptions(JPanel parent, String key, String caption, String defaultVal, boolean editable, OptionActions.SetPropertyAction action)
		{
			// collect the names of all edit forms
			Vector options = new Vector();
			// Collects the caption of each form whose root group has class "form"; the caption
			// serves as both the shown label and the stored value.
			Iterator it = theEditorManager.getEditorModel().getFormManager().getFormModelVector().iterator();
			while ( it.hasNext() )
			{
				FormModel fm = (FormModel)it.next();
				FormItem root = fm.getRootGroup();
				String name = root.getProperty("caption").getStringValue();
				String cl = root.getProperty("class").getStringValue();
				if ( "form".equals( cl ) )
				{
					StringValComboBox.Option o = new StringValComboBox.Option(name, name);
					options.add(o);
				}
			}
			StringValComboBox cb = addOptionInputField( parent, key, caption, defaultVal, options, editable, action);
			// Registered so that updateFormOptions and formRenamed can refresh this box when forms
			// change.
			editFormComboBoxes.add(cb);
			return cb;
		}

		private StringValComboBox addShowFormOptions(JPanel parent, String key, String caption, String defaultVal, boolean editable, OptionActions.SetPropertyAction action)
		{
			// collect the names of all show forms
			Vector options = new Vector();
			Iterator it = theEditorManager.getEditorModel().getFormManager().getFormModelVector().iterator();
			while ( it.hasNext() )
			{
				FormModel fm = (FormModel)it.next();
				FormItem root = fm.getRootGroup();
				String name = root.getProperty("caption").getStringValue();
				String cl = root.getProperty("class").getStringValue();
				// Only root groups with class "showform" are listed; all others are skipped.
				if ( "showform".equals( cl ) )
				{
					StringValComboBox.Option o = new StringValComboBox.Option(name, name);
					options.add(o);
				}
			}
			StringValComboBox cb = addOptionInputField( parent, key, caption, defaultVal, options, editable, action);
			
			// remember it
			showFormComboBoxes.add(cb);
			
			return cb;
		}
		
		
		/**
		 * refreshes the form combo boxes with the current form names
		 */
		private void updateFormOptions()
		{
			// get all form and showForm names
			Vector editForms = new Vector();
			Vector showForms = new Vector();
			// Rebuilds the lists of form and showform names in one pass over the form models, then
			// replaces the model of every registered combo box.
			Iterator it = theEditorManager.getEditorModel().getFormManager().getFormModelVector().iterator();
			while ( it.hasNext() )
			{
				FormModel fm = (FormModel)it.next();
				FormItem root = fm.getRootGroup();
				String name = root.getProperty("caption").getStringValue();
				String cl = root.getProperty("class").getStringValue();
				if ( "form".equals( cl ) )
				{
					StringValComboBox.Option o = new StringValComboBox.Option(name, name);
					editForms.add(o);
				}
				else if ( "showform".equals( cl ) )
				{
					StringValComboBox.Option o = new StringValComboBox.Option(name, name);
					showForms.add(o);
				}
			}
			
			// update all fields
			Iterator it1 = editFormComboBoxes.iterator();
			while ( it1.hasNext() )
			{
				StringValComboBox cb = (StringValComboBox)it1.next();
				String value = cb.getStringValue();
				
				// DefaultComboBoxModel keeps the Vector it is given, so each box gets its own
				// clone; without it all boxes would share one list. The value chosen before is
				// then selected again, or the default when there was none.
				cb.setModel(new DefaultComboBoxModel((Vector)editForms.clone()));
				if (value == null) {
					value = cb.getDefault();
				}
				cb.setStringValue( value );
			}
			
			it1 = showFormComboBoxes.iterator();
			while ( it1.hasNext() )
			{
				StringValComboBox cb = (StringValComboBox)it1.next();
				String value = cb.getStringValue();
				cb.setModel(new DefaultComboBoxModel((Vector)showForms.clone()));
				if (value == null) {
					value = cb.getDefault();
				}
				cb.setStringValue( value );
			}
		}
		

		
		/**
		 * updates the form combo boxes after a form was renamed
		 */
		public void formRenamed( String oldName, String newName )
		{
			// update all fields
			if (oldName != null) {
				// Only boxes whose current value equals oldName change: the selected option is
				// removed, a new option is added at the end of the list, and that option is
				// selected. A null oldName changes nothing.
				Iterator it1 = editFormComboBoxes.iterator();
				while ( it1.hasNext() )
				{
					StringValComboBox cb = (StringValComboBox)it1.next();
					String value = cb.getStringValue();
					if ( oldName.equals( value ) ) {
						// The cast needs a DefaultComboBoxModel, which the boxes hold after their
						// creation in addOptionInputField and after updateFormOptions.
						StringValComboBox.Option opt = (StringValComboBox.Option)cb.getModel().getSelectedItem();
						StringValComboBox.Option newOpt = new StringValComboBox.Option(newName, newName);
						((DefaultComboBoxModel)cb.getModel()).removeElement(opt);
						((DefaultComboBoxModel)cb.getModel()).addElement(newOpt);
						cb.setSelectedItem( newOpt );
					}
				}
				
				it1 = showFormComboBoxes.iterator();
				while ( it1.hasNext() )
				{
					StringValComboBox cb = (StringValComboBox)it1.next();
					String value = cb.getStringValue();
					if ( oldName.equals( value ) ) {
						StringValComboBox.Option opt = (StringValComboBox.Option)cb.getModel().getSelectedItem();
						StringValComboBox.Option newOpt = new StringValComboBox.Option(newName, newName);
						((DefaultComboBoxModel)cb.getModel()).removeElement(opt);
						((DefaultComboBoxModel)cb.getModel()).addElement(newOpt);
						cb.setSelectedItem( newOpt );					
					}
				}
			}
		}
		
		
		/**
		 *  Setting the data after a new Project was created, opened
		 */
		public void setData()
		{
			// Reset the String values to its default value
			clearAll();
			// clearAll resets clearing to false in its finally block, so the flag is set again
			// here to cover the copy from the model below.
			clearing = true;
			try {

			// Loop through all project properties and set the strings
			NodeList props = theEditorManager.getEditorModel().getProjectProperties().getChildNodes();
			// Each child with a child node whose name matches a NameToUI key gets that child's
			// text. Empty elements keep their default and unknown names are ignored.
			for (int i=0; i<props.getLength(); i++)
			{
				if (props.item(i).getFirstChild()!=null)
				{
					StringValComponent c = (StringValComponent)NameToUI.get(props.item(i).getNodeName());
					if (c != null ) {
						c.setStringValue(props.item(i).getFirstChild().getNodeValue());
					}
				}
			
			} // end loop properties
			
			// Global Settings
			props = theEditorManager.getEditorModel().getGlobalProperties().getChildNodes();
			// Global values are copied the same way; a key used by both a project and a global
			// field gets the global value last.
			for (int i=0; i<props.getLength(); i++)
			{
				if (props.item(i).getFirstChild()!=null)
				{
					StringValComponent c = (StringValComponent)NameToUI.get(props.item(i).getNodeName());
					if (c != null ) {
						c.setStringValue(props.item(i).getFirstChild().getNodeValue());
					}					
				}
			
			} // end loop properties
			

			
			// --------------Server Options----------------------
			codeBase.setStringValue(theEditorManager.getCodeBase());
			
			// ------------User Options--------------------------
			Enumeration en = theEditorManager.getEditorModel().getUserSettings().getKeys();
			// Client settings are copied by key; keys without a field are ignored.
			while (en.hasMoreElements())
			{
				String key = (String)en.nextElement();
				StringValComponent c = (StringValComponent)NameToUI.get(key);
				if (c != null) c.setStringValue(theEditorManager.getEditorModel().getUserSettings().getProperty(key));
			}
			} finally {
				// Resets the flag so that user edits after setData are stored again.
				clearing = false;
			}
		
		}
		
		
		/**************************************************************************
		 * 
		 * 
		 *       Event Methods
		 * 
		 * 
		 **************************************************************************/
		public void focusGained(FocusEvent e)
		{
		}

		public void focusLost(FocusEvent e)
		{
			// Builds an ActionEvent with id 0 so that leaving a field commits its value through
			// the same code as pressing Enter.
			actionPerformed(new ActionEvent(e.getSource(), 0, null));
		}

		public void itemStateChanged(ItemEvent e)
		{
			// Item changes from check boxes and combo boxes are committed the same way as text
			// edits.
			actionPerformed(new ActionEvent(e.getSource(), 0, null));
		}
		
		/**
		 * Enables or disables the project name field
		 * possible values:
		 * true to enable a name changeable;
		 * false to prevent the edit the name
		 */
		public void setNameReadOnly(boolean b)
		{			
			// Passing true enables the project name field, false disables it.
			nameComp.setEnabled(b);
		}

		/**
		 * call the set methods of the actions
		 */
		public void callActions()
		{
			// Passes each field's current value to its SetPropertyAction; fields without an action
			// are skipped, and Hashtable iteration gives no fixed order.
			Iterator it = NameToUI.values().iterator();
			while ( it.hasNext() )
			{
				StringValComponent c = (StringValComponent)it.next();
				if ( c.getSetPropertyAction() != null ) {
					c.getSetPropertyAction().setValue( c.getStringValue() );
				}
			}
		}
		
		
		/**
		 * adds or removes the possibility to edit an option
		 */
		public void setOptionEditable(String key, boolean b)
		{
			// An unknown key is ignored.
			StringValComponent c = (StringValComponent)NameToUI.get(key);
			if (null!=c) c.canEdit(b);
		}

		
		/**
		 *  Show OK / Cancel dialog with Strings predefined
		 * 
		 * @param selection what tab should be shown
		 * @return the return code of the dialog
		 * @see XFDialog.showConfirmDialog
		 */
		public int showDialog(String selection)
		{
			//save the original status
			setData();
			// Snapshots are taken after setData: deep clones of the project and global properties,
			// the client settings state, the code base and the Name field text. Cancel restores
			// them all.
			Node pp = theEditorManager.getEditorModel().getProjectProperties().cloneNode(true);
			Node gp = theEditorManager.getEditorModel().getGlobalProperties().cloneNode(true);
			ClientUserSettings.State userState = theEditorManager.getEditorModel().getUserSettings().getState();
			String cb = theEditorManager.getCodeBase();
			String pName = ((StringValComponent)NameToUI.get("Name")).getStringValue();
			
		    XFPlugin plar[] = theEditorManager.getPlugins();
		    Object pluginOptions[] = new Object[plar.length];
		    // Each plugin's options are cloned into an array aligned by index with plar, so
		    // restore can hand each clone back to its own plugin.
		    for (int i=0; i<plar.length; i++) pluginOptions[i] = plar[i].cloneOptions();
		    
		    // "user" selects the client tab, a group name selects that project tab and a plugin
		    // header selects its panel; any other value keeps the current tab.
		    if ("user".equals( selection ) ) {
		    	setSelectedComponent( UserPane );
		    }
		    else if (projectPanes.containsKey( selection )) {
		    	JComponent pane = (JComponent)projectPanes.get( selection );
		    	setSelectedComponent( pane );
		    }
		    else if (pluginPanes.containsKey( selection )) {
		    	JComponent pane = (JComponent)pluginPanes.get( selection );
		    	setSelectedComponent( pane );
		    }
		    
		    // Refreshes the form combo boxes so that forms added or renamed since the last opening
		    // show up.
		    updateFormOptions();
			
			// A return code of YES is the only outcome treated as confirmation. Any other value,
			// including closing the window, undoes the edits.
			int i = XFDialog.showConfirmDialog(
				XFormsBuilder.getInstance().editorFrame, 
				res.getString("xtit_Project_Options"), 
				this, 
				XFDialog.OK_CANCEL_OPTION,
				true); 
			
			// restore the saved status
			if (i != XFDialog.YES)
			{
				// Edits were already written to the model when each field was committed, so only
				// these restores undo them; a plain window close counts as cancel.
				theEditorManager.getEditorModel().setProjectProperties(pp);
				theEditorManager.getEditorModel().setGlobalProperties(gp);
				theEditorManager.getEditorModel().getUserSettings().setState(userState); 
				for (int j=0; j<plar.length; j++) plar[j].setOptions(pluginOptions[j]);
				theEditorManager.getEditorModel().setProjectName(pName);
				// Reconnects to the saved code base, undoing any server change made while the
				// dialog was open.
				theEditorManager.setServerConnection(cb);
			}
			else
			{
			    // On YES every field's after-edit action runs once with its current value.
			    callActions();
			}
			// The title is refreshed in both cases, so a restored project name shows up as well.
			setTitle(theEditorManager.getEditorModel().getProjectTitle(true));
			
			return i;
		}

		public int showDialog()
		{
			// Selects the "general" tab only when a project group has that name.
			return showDialog("general");
		}
		
		/**
		 * Make the changes immediately available
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Ignore events while the fields are being reset
			if (clearing) return; 
			
			// Special Event
			if (e.getSource()==loadUserSettings)
			{
				// The reload button rereads client settings into the model, copies them into the
				// fields, and runs the field actions so the reloaded values take effect.
				theEditorManager.getEditorModel().loadUserSettings(); 
				setData();
				callActions(); 
			}
			// Server Event
			else if (e.getSource()==codeBase)
			{
				// The Server field only reconnects; it is not stored in any properties element.
				theEditorManager.setServerConnection(codeBase.getStringValue());
			}
			else
			{
				// Renaming rules: a name equal to the old one ignoring case, or empty while no
				// name is set, does nothing. Renaming "Orders" to "orders" is therefore ignored. A
				// name CheckName accepts is applied, the title is updated and an undo snapshot is
				// taken.
				if (e.getSource() == NameToUI.get("Name")) {
					String projectname = ((StringValComponent)NameToUI.get("Name")).getStringValue();
					String oldName = theEditorManager.getEditorModel().getProjectName();
					if (projectname.equalsIgnoreCase(oldName) || (oldName == null && projectname.equals("")))
					{
						// Do nothing
					}
					else
						if (CheckName.checkName(projectname))
					{
						theEditorManager.getEditorModel().setProjectName(projectname);
						setTitle(theEditorManager.getEditorModel().getProjectTitle(true));

						// implement undo support
						ChangeSnapShot.newProject( theEditorManager, true);
					}
					else
					{
						((StringValComponent)NameToUI.get("Name")).setStringValue(oldName);
						// After an invalid name, the field already shows the old name again, so
						// the value stored below is the old one.
						XFDialog.showMessageDialog(
							XFormsBuilder.getInstance().editorFrame, 
							res.getString("xtit_error"), 
							MessageFormat.format(res.getString("xmsg_invalid_project_name"), new Object[] {
							projectname}), 
							0);
					}
				}

				// Name edits also fall through to here and are stored under key "Name". Every
				// event source reaching this line must be a StringValComponent; the reload button
				// and Server field were handled above.
				StringValComponent source = (StringValComponent)e.getSource();
				String key = source.getKey(); 
				Element targetProperties = null;
				ClientUserSettings targetSettings = null; 
				
				// Only components with a key are stored
				if (key==null || key.equals("")) {
					// Fields without a key change the screen only.
					return;
				}
				// The target is chosen by the field's direct parent pane, which works because
				// every add method places the field directly in the pane passed to it. Global
				// edits mark undo state with 1 and project edits with 0.
				if (source.getParent()==GeneralPane) {
					targetProperties = (Element) theEditorManager.getEditorModel().getGlobalProperties();

					// implement undo support, general option
					ChangeSnapShot.setAllChanged( theEditorManager, 1);

				}
				else if (source.getParent()==UserPane) {
					// Client settings are stored as key/value pairs, not in a DOM.
					targetSettings = theEditorManager.getEditorModel().getUserSettings();
				}
				else if (projectPanes.containsValue( source.getParent() )) {
					targetProperties = (Element) theEditorManager.getEditorModel().getProjectProperties();

					// implement undo support, project option
					ChangeSnapShot.setAllChanged(theEditorManager, 0);

				}
				else {
					cat.warn("UNKNOWN Event!"); 
				}
				
				// Store the value
			    if (targetSettings!=null) targetSettings.setProperty(source.getKey(), source.getStringValue());
			    else
			    {
					// Same three cases as in clearProjectProperties: append a new element, replace
					// an empty element, or overwrite the first child's text.
					if (targetProperties.getElementsByTagName(key).getLength()==0)
					{
						Element newEl = theEditorManager.getEditorModel().MainDocument.createElement(key);
						newEl.appendChild(theEditorManager.getEditorModel().MainDocument.createTextNode(source.getStringValue()));
						targetProperties.appendChild(newEl);
					}
					else if (targetProperties.getElementsByTagName(key).item(0).getFirstChild()==null)
					{
						Node textNode = theEditorManager.getEditorModel().MainDocument.createTextNode(source.getStringValue());
						Element elNode = theEditorManager.getEditorModel().MainDocument.createElement(key);
						elNode.appendChild(textNode);
						targetProperties.replaceChild(elNode, targetProperties.getElementsByTagName(key).item(0));
					}
					else
					{
						targetProperties.getElementsByTagName(key).item(0).getFirstChild().setNodeValue(source.getStringValue());
					}
					// Global values are kept on the server, not with the project.
					if (source.getParent()==GeneralPane) new EditorManager.SaveGlobalSettingsThread(theEditorManager).start();
			    }
			}
		}

	}

	// -------------------------------------------------------------------------------------------------	

	/** MakeAction: makes the project.
	 */
	class MakeAction extends XFEnterButton implements Action, KeyListener
	{
		/**
		 * Backing store for the Action values of this button.
		 */
		private Properties props = new Properties();
			
		/** The constructor.
		 */
		public MakeAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/make.gif")));
			// The accelerator stored here is only kept in props; the actual Ctrl+M binding is made
			// in the EditorView constructor.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Make_"));
			addActionListener(this);
			addKeyListener(this);
		}

		// ----------------------ActionListener Interface  ------------------
		public void actionPerformed(ActionEvent e)
		{
			// Shared by the toolbar button, Ctrl+M and the File menu's make item.
			theEditorManager.makeProject();
		}

		// ----------------getValue/putValue from Action interface---------------
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}

	/** PreviewAction: previews the project.
	 */
	class PreviewAction extends XFEnterButton implements Action, KeyListener
	{
		private Properties props = new Properties();
			
		/** The constructor.
		 */
		public PreviewAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/run.gif")));
			setMargin(new Insets(0, 0, 0, 0));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
			setToolTipText(res.getString("xtol_Preview_"));
			addActionListener(this);
			addKeyListener(this);
		}

		// ----------------------ActionListener Interface  ------------------
		public void actionPerformed(ActionEvent e)
		{
			// previewProject(true) here and previewProject(false) in BuildPreviewAction are the
			// only difference between preview and rebuild preview in this class.
			theEditorManager.previewProject(true);
		}

		// ----------------getValue/putValue from Action interface---------------
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}

	/** BuildPreviewAction: rebuilds the preview of the project.
	 */
	class BuildPreviewAction extends XFEnterButton implements Action, KeyListener
	{
		private Properties props = new Properties();
			
		/** The constructor.
		 */
		public BuildPreviewAction() throws XFResourceException
		{
			super(new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/BuildRun.gif")));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
			setMargin(new Insets(0, 0, 0, 0));
			setToolTipText(res.getString("xtol_Build_Preview_"));
			addActionListener(this);
			addKeyListener(this);
		}

		// ----------------------ActionListener Interface  ------------------
		public void actionPerformed(ActionEvent e)
		{
			// Reached by the toolbar button, Ctrl+T and the File menu's rebuild item.
			theEditorManager.previewProject(false);
		}

		// ----------------getValue/putValue from Action interface---------------
		public Object getValue(String key)
		{
			return props.get(key);
		}

		public void putValue(String key, Object value)
		{
			props.put(key, value);
		}
	}
	
	/**
	 * Base for most toolbar buttons: Enter typed while the button has focus triggers it like a
	 * mouse click.
	 */
	private abstract class XFEnterButton extends JButton implements KeyListener
	{
		public XFEnterButton(ImageIcon ic)
		{
			super(ic);
		}
		public XFEnterButton(Action ac)
		{
			// Used by undo and redo so that the button is driven by an existing Action.
			super(ac);
		}

		public void keyPressed(KeyEvent e)
		{
		}

		public void keyReleased(KeyEvent e)
		{
		}

		public void keyTyped(KeyEvent e)
		{
			// doClick fires the button's action listeners, or its Action, exactly as a mouse click
			// would.
			if (e.getKeyChar()=='\n') doClick();
		}
	}
	
	private class CheckConsistencyAction extends AbstractAction implements Runnable
	{
		CheckConsistencyAction()
		{
			// "Name" is the value of Action.NAME, so this sets the menu item's text.
			super.putValue("Name", res.getString("xmit_check_project"));
		}
		
		public void actionPerformed( ActionEvent e )
		{
			// The check runs on its own thread, so the menu event returns at once while the report
			// is built.
			Thread p = new Thread ( this );
			p.start();
		}
		
		public void run()
		{
			ConsistencyCheckReport report;
			try
			{
				report = theEditorManager.checkConsistency();
			}
			finally
			{
				// showCouldNotConnect runs whether checkConsistency returned or threw; after an
				// exception the thread ends without showing a report.
				theEditorManager.showCouldNotConnect();
			}
			// The report is always handed to the form manager. A report that is ok with no infos
			// only produces a confirmation dialog; anything else opens the project check view.
			theEditorManager.getEditorModel().getFormManager().updateProjectCheck( report );
			
			if ( report.ok() && ! report.infosFound() ) {
				XFDialog.showMessageDialog(
						theEditorManager.getXFormsBuilder().editorFrame,
						res.getString("xtit_consistency_check"),
						res.getString("xmsg_consistency_check_ok"),
						0				
				);
			}
			else {
				theEditorManager.getEditorModel().getFormManager().showProjectCheck();
			}
		}
	}
	
	private class Section508CheckAction extends AbstractAction implements Runnable
	{
		Section508CheckAction()
		{
			super.putValue("Name", res.getString("xmit_check_section_508"));
		}
		
		public void actionPerformed( ActionEvent e )
		{
			Thread p = new Thread ( this );
			p.start();
		}
		
		public void run()
		{
			// Same flow as the consistency check, with the accessibility check report and its own
			// view.
			ConsistencyCheckReport report = theEditorManager.check508Compliance();
			theEditorManager.getEditorModel().getFormManager().update508Check( report );
			
			if ( report.ok() && ! report.infosFound() ) {
				XFDialog.showMessageDialog(
						theEditorManager.getXFormsBuilder().editorFrame,
						res.getString("xtit_508_check"),
						res.getString("xmsg_508_check_ok"),
						0				
				);
			}
			else {
				theEditorManager.getEditorModel().getFormManager().show508Check();
			}
		}
	}

	
	/**************************************************************************
	 * This following section does all the Swing related stuff.
	 **************************************************************************/
	//-------------------------------------------------------------------------
	// UI Creation Method
	public void buildUI()
	{
		// ---------------------------menu buildUI------------------------
		MnemonicFinder mnemTopMenu = new MnemonicFinder();
		// mnemTopMenu is shared by all top-level menus so that each menu title gets a different
		// letter; each menu also gets its own finder for its items.
		JMenu menu = new JMenu(res.getString("xmen_File"));
		menu.setName("menu_file");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_File")) );
		
		MnemonicFinder mnemFile = new MnemonicFinder();
		// getMenuItem chooses the first free letter of the full label, including the shortcut
		// hint; the hint itself comes from the resource text and is not a binding.
		JMenuItem menuitem = getMenuItem(mnemFile, res.getString("xmit_New_Project")+"  (Ctrl+N)");
		menuitem.addActionListener(newAction);
		menuitem.setName("item_new_project");
		menu.add(menuitem);
		menu.addSeparator();
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Open_Project")+"  (Ctrl+O)");
		// Menu items use the same action objects as the toolbar buttons as their listeners.
		menuitem.addActionListener(openAction);
		menuitem.setName("item_open_project");
		menu.add(menuitem);
		

		// Load local schema (NOTE: action is NOT dependent on another)
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Load_Schema") );
		// This item has no matching button or shortcut; it calls the manager directly.
		menuitem.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				theEditorManager.loadExistingSchema();
			}
		});
		menuitem.setName("item_load_schema");
		menu.add(menuitem);
		menu.addSeparator();
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Save_Project") + "  (Ctrl+S)");
		// The File menu items for save, save as and make are kept in fields.
		saveMenuItem = menuitem;
		menuitem.addActionListener(saveAction);
		menuitem.setName("item_save_project");
		menu.add(menuitem);
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Save_Project_As") );
		saveAsMenuItem = menuitem;
		menuitem.addActionListener(saveAsAction);
		menuitem.setName("item_save_project_as");
		menu.add(menuitem);
		menu.addSeparator();
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Make_Project"));
		makeMenuItem = menuitem;
		menuitem.addActionListener(makeAction);
		menuitem.setName("item_make_project");
		menu.add(menuitem);
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Preview_Project"));
		menuitem.addActionListener(previewAction);
		menuitem.setName("item_preview_project");
		menu.add(menuitem);
		menuitem = getMenuItem(mnemFile, res.getString("xmit_Rebuild_Preview"));
		menuitem.addActionListener(buildPreviewAction);
		menuitem.setName("item_rebuild_preview");
		menu.add(menuitem);
		menu.addSeparator();
		// Built without getMenuItem; the mnemonic is set afterwards from the same finder.
		menuitem = new JMenuItem(res.getString("xmit_Exit_XFBuilder"));
		menuitem.addActionListener(exitAction);
		menuitem.setName("item_exit");
		menuitem.setMnemonic(mnemFile.findMnemonicCode(res.getString("xmit_Exit_XFBuilder")));
		menu.add(menuitem); 
		menuBar.add(menu);
			
		// Edit Menu
		MnemonicFinder mnemEdit = new MnemonicFinder();
		menu = new JMenu(res.getString("xmen_Edit"));
		menu.setName("menu_edit");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_Edit")) );
		// This one is for Undo
		menuitem = new JMenuItem(theEditorManager.getUndoManager().getUndoAction());
		menuitem.setText(res.getString("xmit_undo") + "  (Ctrl+Z)");
		menuitem.setIcon(null);
		menuitem.setName("item_undo");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_undo")));
		menu.add(menuitem);
		menuitem = new JMenuItem(theEditorManager.getUndoManager().getRedoAction());
		menuitem.setText(res.getString("xmit_redo") + "  (Ctrl+Y)");
		menuitem.setIcon(null);
		menuitem.setName("item_redo");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_redo")));
		menu.add(menuitem);
		menu.addSeparator();
		menuitem = new JMenuItem(theEditorManager.getEditorModel().getFormManager().getCutAction());
		menuitem.setText(res.getString("xmit_cut") + "  (Ctrl+X)");
		menuitem.setIcon(null);
		menuitem.setName("item_cut");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_cut")));
		menu.add(menuitem);
		menuitem = new JMenuItem(theEditorManager.getEditorModel().getFormManager().getCopyAction());
		menuitem.setText(res.getString("xmit_copy") + "  (Ctrl+C)");
		menuitem.setIcon(null);
		menuitem.setName("item_copy");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_copy")));
		menu.add(menuitem);
		menuitem = new JMenuItem(theEditorManager.getEditorModel().getFormManager().getPasteAction());
		menuitem.setText(res.getString("xmit_paste") + "  (Ctrl+V)");
		menuitem.setIcon(null);
		menuitem.setName("item_paste");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_paste")));
		menu.add(menuitem);
		menu.addSeparator();
		// Delete and reset form keep the text their Action supplies; the mnemonic is still
		// computed from the resource labels.
		menuitem = new JMenuItem(theEditorManager.getEditorModel().getFormManager().getDeleteAction());
		menuitem.setName("item_delete");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_delete")));
		menu.add(menuitem);
		menuitem = new JMenuItem(theEditorManager.getEditorModel().getFormManager().getResetFormAction());
		menuitem.setName("item_reset_form");
		menuitem.setMnemonic(mnemEdit.findMnemonicCode(res.getString("xmit_reset_form")));
		menu.add(menuitem); 
		menuBar.add(menu);

		//viewmenu
		MnemonicFinder mnemView = new MnemonicFinder();
		menu = new JMenu(res.getString("xmen_View"));
		menu.setName("menu_view");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_View")) );
		// Starts checked. Toggling it goes to the form manager's listener, and
		// PropertyHelpChangeListener updates it when the property panel changes the setting.
		prophelptextitem = new JCheckBoxMenuItem(res.getString("xmit_show_prop_helptext"), true);
		prophelptextitem.addItemListener(theEditorManager.theEditorModel.getFormManager().getTogglePropertyHelpTextsListener());
		prophelptextitem.setName("item_show_property_help");
		prophelptextitem.setMnemonic( mnemView.findMnemonicCode(res.getString("xmit_show_prop_helptext")) );
		menu.add(prophelptextitem); 
		// Bound to the form manager's tree toggle Action; the check is set after construction
		// because the Action does not set it.
		showModelTreeItem = new JCheckBoxMenuItem(theEditorManager.getEditorModel().getFormManager().getTreeToggleAction());
		showModelTreeItem.setText(res.getString("xmit_show_model_tree"));
		showModelTreeItem.setSelected(true);
		showModelTreeItem.setName("item_show_model_tree");
		showModelTreeItem.setMnemonic( mnemView.findMnemonicCode(res.getString("xmit_show_model_tree")) );
		menu.add(showModelTreeItem); 
		
		showPropertyPaneItem = new JCheckBoxMenuItem(theEditorManager.getEditorModel().getFormManager().getPropertyViewToggleAction());
		showPropertyPaneItem.setText(res.getString("xmit_show_property_pane"));
		showPropertyPaneItem.setSelected(true);
		showPropertyPaneItem.setMnemonic( mnemView.findMnemonicCode(res.getString("xmit_show_property_pane")) );
		menu.add(showPropertyPaneItem); 
		showInfoPaneItem = new JCheckBoxMenuItem(theEditorManager.getEditorModel().getFormManager().getToggleInfoPaneAction());
		showInfoPaneItem.setText(res.getString("xmit_show_info_pane"));
		showInfoPaneItem.setName("item_show_info_area");
		showInfoPaneItem.setMnemonic( mnemView.findMnemonicCode(res.getString("xmit_show_info_pane")) );
		menu.add(showInfoPaneItem); 
		
		// Starts checked; every click calls toggleGridsVisible regardless of the box state, and
		// setShowGridChecked lets callers sync the box with the grid.
		showGridItem = new JCheckBoxMenuItem();
		showGridItem.setText(res.getString("xmit_show_grid"));
		showGridItem.setName("item_show_grid");
		showGridItem.setSelected(true);
		showGridItem.setMnemonic( mnemView.findMnemonicCode(res.getString("xmit_show_grid")) );
		showGridItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				theEditorManager.getEditorModel().getFormManager().toggleGridsVisible();
			}
		});
		menu.add(showGridItem); 		
		menuBar.add(menu); 

		// The OPTIONS menu (a.k.a. Project Properties)
		MnemonicFinder mnemOptions = new MnemonicFinder();
		menu = new JMenu(res.getString("xmen_Options"));
		menu.setName("menu_options");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_Options")) );

		// loop the defined menu groups
		String[] groups = ProjectDetail.getProjectOptionGroups();
		// One item per project option group, with text from the key xmit_Show_<group>_Options; a
		// missing key is logged and that group gets no menu item.
		for (int i = 0; i < groups.length; i++) {
			try {
				String text = res.getString("xmit_Show_" + groups[i] + "_Options");
				menuitem = getMenuItem(mnemOptions, text );
				menuitem.addActionListener(new DetailedOptionsAction(groups[i]));
				menuitem.setName("item_show_"+groups[i]+"_options");
				menu.add(menuitem);
			}
			catch ( MissingResourceException e ) {
				cat.error("Cannot find resource for key xmit_Show_" + groups[i] + "_Options");
			}
		}
		// "user" makes showDialog select the client tab.
		menuitem = getMenuItem(mnemOptions, res.getString("xmit_Show_Client_Options") );
		menuitem.addActionListener(new DetailedOptionsAction("user"));
		menuitem.setName("item_show_client_options");
		menu.add(menuitem);

		// Plugin Options
		XFPlugin plar[] = theEditorManager.getPlugins();
		for (int i=0; i<plar.length; i++)
		{
			// Plugins that support an options panel get a menu item whose selection string is
			// their option menu string.
			if (plar[i].optionsPanelSupported())
			{
				try
				{
					menuitem = getMenuItem(mnemOptions, plar[i].getOptionMenuString() );
					menuitem.addActionListener( new DetailedOptionsAction( plar[i].getOptionMenuString() ) ); 
					menu.add(menuitem);
				}
				catch (OptionsDialogNotSupportedException bex)
				{
					cat.error("Corrupted plugin: " + plar[i].toString()); 
				}
			}
		}

		menuBar.add(menu); 
		
		// plug-ins stuff followed by
		menu = new JMenu(res.getString("xmen_Extras"));
		// To get notice when Extras menu is entered
		menu.addMenuListener( new MenuListener() {
			public void menuCanceled(MenuEvent e) {}
			public void menuDeselected(MenuEvent e) {}
			// Each time the Extras menu opens, every plugin is asked to update the enabled state
			// of its menu entry.
			public void menuSelected(MenuEvent e) {
				checkPluginItemsEnabled();
			}						
		});
		
		MnemonicFinder mnemExtras = new MnemonicFinder();
		menu.setName("menu_extras");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_Extras")) );
		// Both checks run on their own threads when chosen, as their actionPerformed methods show.
		menuitem = new JMenuItem(new CheckConsistencyAction());
		menuitem.setName("item_check_project");
		menuitem.setMnemonic( mnemExtras.findMnemonicCode(res.getString("xmit_check_project")) );
		menu.add( menuitem );
		menuitem = new JMenuItem(new Section508CheckAction());
		menuitem.setName("item_check_accessibility");
		menuitem.setMnemonic( mnemExtras.findMnemonicCode(res.getString("xmit_check_section_508")) );
		menu.add( menuitem );
		// Plugin menu entries come after the two built-in checks; a plugin that throws is logged
		// and skipped.
		plar = theEditorManager.getPlugins();
		for (int i=0; i<plar.length; i++)
		{
			if (plar[i].menuEntrySupported())
			{
				try
				{
					menu.add(plar[i].getMenuEntry());
				}
				catch (MenuEntryNotSupportedException bex)
				{
					cat.error("Corrupted plugin: " + plar[i].toString()); 
				}
			}
		}
		menuBar.add(menu);	
		// ------------Look and Feel Menu------------
		MnemonicFinder mnemLaF = new MnemonicFinder();
		// The Look and Feel menu title also takes its mnemonic from mnemTopMenu, so it does not
		// clash with the other top-level menus.
		menu = new JMenu( res.getString( "xmit_LookAndFeel") );
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmit_LookAndFeel")) );
		menuitem = new JMenuItem(res.getString("xmit_Default"));
		menuitem.addActionListener(new LookAndFeelAction("Default"));
		menuitem.setMnemonic( mnemLaF.findMnemonicCode(res.getString("xmit_Default")) );
		menu.add( menuitem );
		menuitem = new JMenuItem(res.getString("xmit_LowVision"));
		menuitem.addActionListener(new LookAndFeelAction("Low Vision"));
		menuitem.setMnemonic( mnemLaF.findMnemonicCode(res.getString("xmit_LowVision")) );
		menu.add( menuitem );
		menuitem = new JMenuItem(res.getString("xmit_LowVisionIverted"));
		menuitem.addActionListener(new LookAndFeelAction("Low Vision Inverted"));
		menuitem.setMnemonic( mnemLaF.findMnemonicCode(res.getString("xmit_LowVisionIverted")) );
		menu.add( menuitem );
		menuitem = new JMenuItem(res.getString("xmit_Windows"));
		menuitem.addActionListener(new LookAndFeelAction("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"));
		menuitem.setMnemonic( mnemLaF.findMnemonicCode(res.getString("xmit_Windows")) );
		menu.add(menuitem);
		menuBar.add(menu); 

		MnemonicFinder mnemHelp = new MnemonicFinder();
		menu = new JMenu(res.getString("xmen_Help"));
		menu.setName("menu_help");
		menu.setMnemonic( mnemTopMenu.findMnemonicCode(res.getString("xmen_Help")) );
		
		// open help link if configured
		String helpLink = theEditorManager.getXFormsBuilder().getParameter( HELP_LINK_PARAM );
		// The help item is disabled when the helpLink parameter is missing or empty.
		menuitem = new JMenuItem( new OpenHelpAction(helpLink));
		menuitem.setName("item_xfbuilder_help");
		menuitem.setMnemonic( mnemHelp.findMnemonicCode(res.getString("xmit_xfbuilder_help_link")) );
		menu.add( menuitem );
		
		menu.addSeparator();
		menuitem = new JMenuItem(res.getString("xmit_about"));
		menuitem.addActionListener(aboutAction);
		menuitem.setName("item_about");
		menuitem.setMnemonic( mnemHelp.findMnemonicCode(res.getString("xmit_about")) );
		menu.add(menuitem);
		menuitem = new JMenuItem(res.getString("xmit_info"));
		menuitem.addActionListener(infoAction);
		menuitem.setName("item_info");
		menuitem.setMnemonic( mnemHelp.findMnemonicCode(res.getString("xmit_info")) );
		menu.add(menuitem);

		menuBar.add(menu);

		// -------------------Toolbar buildUI------------------------
		
		menuBars.setLayout(new BorderLayout());
		// The separator sits between the action buttons added in the constructor and the form
		// manager's toolbar appended next.
		toolbar.setFloatable(false);
		toolbar.setMargin(new Insets(0, 5, 5, 0));
		toolbar.addSeparator();
		
		// FormManager: Move icons to the master-toolbar
		toolbar.add(theEditorManager.getEditorModel().getFormManager().getToolBar());
		
		// Finally add toolbar and menu bar
		menuBars.add(toolbar, BorderLayout.CENTER);

		// Menu bar at NORTH and toolbar at CENTER within menuBars, which is itself placed at NORTH
		// of this panel.
		menuBars.add(menuBar, BorderLayout.NORTH);

		// ---------------------------FormPage----------------------------
		leftTabber = new TraversableTabber();
		leftTabber.setName("tab_data_browser");
		// The tab labels use the tabber's current font, derived at 11 points.
		leftTabber.setFont(leftTabber.getFont().deriveFont(11.0f));
		leftTabber.add(theEditorManager.getEditorModel().getDataManager().getDataView(),res.getString("xgrp_data_model"));
		leftTabber.add(projectBrowser, res.getString("LBL_PROJECT_BROWSER"));
		theEditorManager.getEditorModel().getDataManager().getDataView().setName("panel_data_model");
		projectBrowser.setName("panel_project_browser");		

		// The boolean true turns on continuous layout, so both sides are redrawn while the divider
		// is dragged.
		dataFormSplit= new JSplitPane(
		JSplitPane.HORIZONTAL_SPLIT,
		true,
		leftTabber,theEditorManager.getEditorModel().getFormManager().getFormPanel());
			
		// The left tabs start 210 pixels wide.
		dataFormSplit.setDividerLocation(210);

		// Add Split pane and menu to frame
		setLayout(new BorderLayout());
		add(menuBars, BorderLayout.NORTH);
		add(dataFormSplit, BorderLayout.CENTER);	

	} // end buildUI
	
	/**
	 * register a keystroke to all view components
	 */
	private void registerKeys()
	{
		// Uses the same input map as the constructor's shortcuts; a later entry for the same
		// keystroke would replace these.
		Action lis = theEditorManager.getEditorModel().getFormManager().getCopyAction();
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "copy");
		getActionMap().put("copy", lis);
		lis = theEditorManager.getEditorModel().getFormManager().getCutAction();
		key = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "cut");
		getActionMap().put("cut", lis);
		lis = theEditorManager.getEditorModel().getFormManager().getPasteAction();
		key = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "paste");
		getActionMap().put("paste", lis);
		lis = theEditorManager.getUndoManager().getUndoAction();
		key = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "undo");
		getActionMap().put("undo", lis);
		lis = theEditorManager.getUndoManager().getRedoAction();
		key = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "redo");
		getActionMap().put("redo", lis);
		lis = theEditorManager.getEditorModel().getFormManager().getSelectAllAction();
		key = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "selectall");
		getActionMap().put("selectall", lis);
	}

	
	
	/**
	 * action to open the help link (if configured)
	 */
	private class OpenHelpAction extends AbstractAction
	{
		/**
		 * Help URL from the helpLink builder parameter; may be null or empty.
		 */
		private String url;
		
		/**
		 * constructor to set the url
		 * @param url the Help url
		 */
		OpenHelpAction( String url )
		{
			// The disabled state keeps the menu item from firing when no link is configured.
			this.url = url;
			super.putValue("Name", res.getString("xmit_xfbuilder_help_link"));
			setEnabled( url != null && ! "".equals( url ) );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			if ( url != null && ! "".equals( url ) )
			{
				// escape the url for the JavaScript string literal
				String jsUrl = url.replace("\\", "\\\\").replace("'", "\\'");
				String cmd = "window.open('" + jsUrl + "', '_xfbuilder_help', 'resizable=yes,scrollbars=yes,status=yes,toolbar=no').focus();";
				// If the JavaScript call reports failure, the URL is opened through
				// XFormsBuilder.ShowUrl with the same window name.
				boolean successjs = theEditorManager.getXFormsBuilder().callJavaScript( cmd );
				if ( ! successjs ) {
					XFormsBuilder.ShowUrl(url, "_xfbuilder_help");
				}
			}
		}
	}
	
	/**
	 * init the F6 focus cycle
	 */
	public void initF6Cycle()
	{
		// Needs leftTabber and the form manager's components, so it must run after buildUI.
		KeyStroke f6key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
		KeyStroke shiftf6key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK);
		KeyStroke escapekey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke shiftf10key = KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);

		// F6 and Shift+F6 move through the areas in the order they are added here.
		f6focusManager.addTraversable(leftTabber);
		f6focusManager.addTraversable(theEditorManager.getEditorModel().getFormManager()
				.getFormItemTabs());
		f6focusManager.addTraversable(theEditorManager.getEditorModel()
				.getFormManager().getModelTree());
		f6focusManager.addTraversable(theEditorManager.getEditorModel()
				.getFormManager().getPropertyPanel());
		f6focusManager.addTraversable(theEditorManager.getEditorModel()
				.getFormManager().getInfoPane());

		Action lis = f6focusManager.getNextAction();
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(f6key, "nextf6");
		getActionMap().put("nextf6", lis);
		lis = f6focusManager.getPrevAction();
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(shiftf6key, "prevf6");
		getActionMap().put("prevf6", lis);
		// Escape and Shift+F10 are both bound to the same action name, so they run the same escape
		// action.
		Action escAction = f6focusManager.getEscapeAction();
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapekey,
				"escapeAction");
		getActionMap().put("escapeAction", escAction);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(shiftf10key,
				"escapeAction");

		// Any mouse press clears the F6 focus frame. The listener goes only to components present
		// now; components added later do not get it.
		MouseAdapter mouseAdapter = new MouseAdapter()
		{
			public void mousePressed( MouseEvent e )
			{
				f6focusManager.clearFocusFrame();
			}
		};
		addListenersToAll( this, mouseAdapter );
	}

	private void addListenersToAll( Container cont, MouseListener ml )
	{
		// Walks the tree depth-first and casts each child to Container to look for grandchildren.
		Component[] c = cont.getComponents();
		for ( int j = 0; j < c.length; j++ )
		{
			c[ j ].addMouseListener( ml );
			if ( ( (Container) c[ j ] ).getComponentCount() > 0 )
				addListenersToAll( (Container) c[ j ], ml );
		}
	}

	/**
	 * does nothing
	 */
	public void addF6Traversable( XFFocusTraversable t )
	{
	}

	/**
	 * does nothing
	 */
	public void removeF6Traversable( XFFocusTraversable t )
	{
	}

	/**
	 * @return the left tabber
	 */
	public TraversableTabber getLeftTabber()
	{
		return leftTabber;
	}

	/**
	 * always false
	 */
	public boolean requestXFFocus()
	{
		return false;
	}
	
	/**
	 * @return the projectDetail
	 */
	public OptionDialog getProjectDetail() {
		return ProjectDetail;
	}
	
	/**
	 * These setters only update the check mark and need buildUI to have created the items.
	 */
	public void setShowModelTreeChecked( boolean b )
	{
		showModelTreeItem.setSelected( b );
	}

	public void setShowPropertyPaneChecked( boolean b )
	{
		showPropertyPaneItem.setSelected( b );
	}

	public void setShowInfoPaneChecked( boolean b )
	{
		showInfoPaneItem.setSelected( b );
	}
	
	public void setShowGridChecked( boolean b )
	{
		showGridItem.setSelected( b );
	}	
	
	private void checkPluginItemsEnabled()
	{
		XFPlugin[] p = theEditorManager.getPlugins();
		// A null plugin array is tolerated here and just skips the loop.
		if ( p != null ) {
			for (int i = 0; i < p.length; i++) {
				p[ i ].checkMenuEntryEnabled();
			}
		}
	}
	
	private class PropertyHelpChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// Only helpTextProperty events change the check box; its new value is expected to be a
			// Boolean.
			if ( "helpTextProperty".equals( e.getPropertyName() ) ) {
				prophelptextitem.setSelected( (Boolean)e.getNewValue() );
			}
		}
	}
	
	private JMenuItem getMenuItem( MnemonicFinder mnemFinder, String label ) {
		// A code of -1 means the finder found no usable character, and the item is created without
		// a mnemonic.
		int keyCode = mnemFinder.findMnemonicCode(label);
		if ( keyCode == -1 ) {
			return new JMenuItem( label );
		}
		else {
			return new JMenuItem( label, keyCode);
		}
	}
	
	/**
	 * Class to find the first usable mnemonic char for a label
	 */
	private class MnemonicFinder
	{
		/**
		 * Characters already taken within this finder; one finder per menu keeps item mnemonics
		 * distinct.
		 */
		Set mUsedChars;
		
		public MnemonicFinder()
		{
			mUsedChars = new HashSet();
		}
		
		/**
		 * Returns the uppercase character as an int, which for letters and digits equals the
		 * KeyEvent VK code. Example: with "Save" then "Save As", the first gets 'S' (83) and the
		 * second 'a', returned as 'A' (65).
		 */
		public int findMnemonicCode( String label )
		{
			Character ch = findChar( label );
			if ( ch == null ) {
				return -1;
			}
			return Character.toUpperCase( ch.charValue() );
		}
		
		private Character findChar( String label )
		{
			for ( int i = 0; i < label.length(); i++)
			{
				// Characters are compared case-sensitively, so 's' stays free after 'S' is taken
				// even though both map to the same key code.
				Character ch = new Character( label.charAt( i ) );
				if ( ! mUsedChars.contains( ch ) &&
						! Character.isWhitespace( ch.charValue() ) )
				{
					// The character is marked as used as soon as it is returned, whether or not
					// the caller applies it.
					mUsedChars.add( ch );
					return ch;
				}
			}
			// Returns null for an empty label or when every character is whitespace or already
			// used.
			return null;
		}
		
	}
}
