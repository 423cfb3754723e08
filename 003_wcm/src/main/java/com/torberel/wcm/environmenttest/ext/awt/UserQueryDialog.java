package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.UserQuery;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Modal AWT dialog that builds one labelled input row per user query. Values are written back to
 * the queries only when the dialog is accepted.
 */
class UserQueryDialog extends Dialog {
    
	/**
	 * Constant for the result of the dialog, returned by showDialog.
	 * @see #showDialog
	 */
	public final static int	OK = 1;
	
	/**
	 * Constant for the result of the dialog, returned by showDialog.
	 * @see #showDialog
	 */
	public final static int CANCEL = 0;
	
	/**
	 * Key of the "OK" button in the resource bundle.
	 */
	private final static String RESKEY_BUTTON_OK = "xbut_ok";
	
	/**
	 * Key of the "Cancel" button in the resource bundle.
	 */
	private final static String RESKEY_BUTTON_CANCEL = "xbut_cancel";
	
	/**
	 * Key of the dialog title in the resource bundle.
	 */
	private final static String RESKEY_TITLE_USER_INPUT = "xtit_user_input";
	
	
	/**
	 * Loaded once when the class is initialised. If the bundle is missing, class initialisation
	 * fails and no dialog can be created.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle( "com.torberel.wcm.environmenttest.ext.awt.Res"); //$NON-NLS-1$
	  
    /**
     * If the cancel button was clicked this is CANCEL, if
     * the ok button was clicked this is OK.
     */
    private int result;
    
	
	
	/**
	 * If set to true password queries are shown, in this case
	 * the echo char is set to '*'. Otherwise password queries
	 * are not shown in the dialog.
	 */
	private boolean allowPassword;
	
	/**
	 * If set to true closing the dialog window cancels the
	 * dialog, else closing the dialog is the same as clicking ok
	 */
	private boolean showCancelButton;
    
    /**
     * Map that maps the component in the dialog that queries 
     * information from the user to the UserQuery object.
     */
    private Hashtable queryByComp;
	
	/**
	 * A panel which contains the user input components.
	 */
	private Panel queryPanel;
	
	/**
	 * The button panel.
	 */
	private Panel buttons;
    
	/** 
	 * Shows the user query dialog. For each user query an input 
	 * field is created, depending on the type. Values for types 
	 * that are not supported are not queried. All queries in the
	 * QueryEnumeration are added. After the dialog is closed the
	 * queries in the enumerator contain the values entered by
	 * the user. If the dialog is canceled, the values of the
	 * queries in the enumeration do not change.
	 * @param owner the parent frame
	 * @param en the enumeration with the queries
	 * @param allowPassword to enable the query of passwords
	 *  use true, passwords are masked in the dialog,
	 *  else password queries are not shown
	 * @param showCancelButton true if closing the dialog window
	 *  cancels the dialog without adjusting the user queries
	 * @return OK if all user queries are read, CANCEL if the dialog
	 *  was canceled.
	 */
	public static int
	  showDialog(Frame owner, QueryEnumeration en, boolean allowPassword, boolean showCancelButton) {
		// The constructor only lays out empty panels. The rows and buttons are added by exec.
		UserQueryDialog dlg = new UserQueryDialog(owner, allowPassword, showCancelButton);
		// The dialog is modal, so exec does not return until finish has disposed it. If there were
		// no queries, nothing is shown and the result is OK.
		dlg.exec(en);
		return dlg.result;
	}
	
	
	/**
	 * Creates the dialog with the parent frame. All user queries
	 * are shown in an input field with the label of the user query.
	 * @param owner the parent frame
	 * @param allowPassword to enable the input of passwords use true
	 * @param showCancelButton whether closing the dialog window
	 *  cancels the dialog - if not, closing sets the user queries
	 */
	private UserQueryDialog(Frame owner, boolean allowPassword, boolean showCancelButton) {
		// The third argument makes the dialog modal, which is what lets showDialog block until a
		// result is set.
		super(owner,  res.getString( RESKEY_TITLE_USER_INPUT), true);
		this.allowPassword = allowPassword;
		this.showCancelButton = showCancelButton;
		init();
	}
	
	
	/**
	 * Inits the dialog. No user query fields are set up yet.
	 */
	private void init() {
		// Each query becomes one GridBag row: the label is placed RELATIVE and the field
		// REMAINDER.
		queryByComp = new Hashtable();
		queryPanel = new Panel();
		queryPanel.setLayout(new GridBagLayout());
		buttons = new Panel();
		
		setLayout( new BorderLayout());
		add(queryPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}
	
	
	/**
	 * Executes the dialog. First a user query field (label and input field)
	 * is created for each user query. If no user queries were found no dialog
	 * is shown. If at least one user query was found the buttons are shown and
	 * after that pack() is called and the dialog is centered on the screen.
	 * @param en the query enumeration from the framework.
	 */
	private void exec(QueryEnumeration en) {
		// add all queries
		boolean hasQueries = false;
		// Every query sets hasQueries, even ones addQuery skips (unknown type, or a password when
		// passwords are not allowed). So the dialog can open with only the buttons.
		while (en.hasMoreElements()) {
			// add query
			UserQuery q = en.nextQuery();
			addQuery( q);
			hasQueries = true;
		}
		if (hasQueries) {
			// add buttons and center on screen
			addButtons();
			addCloseListener();
			pack();
			
			// The width is at least 300 pixels but never wider than the screen. E.g. a packed
			// width of 220 becomes 300, and 1200 on a 1024-wide screen becomes 1024.
			int w = getSize().width > 300 ? getSize().width : 300;
			w = getToolkit().getScreenSize().width < w ? getToolkit().getScreenSize().width : w;

			setSize(w, getSize().height);
			
			// Must come after setSize, so the centring uses the adjusted width rather than the
			// packed one.
			int x = (getToolkit().getScreenSize().width - getSize().width) / 2;
			int y = (getToolkit().getScreenSize().height - getSize().height) / 2;
			setLocation(x, y);
			
			// Blocks here until finish calls dispose, since the dialog is modal.
			show();
		}
		else {
			result = OK;
		}
	}

	
	/**
	 * Adds a window listener that checks the showCancelButton flag
	 * and depending on this either accepts the dialog entries or
	 * does a cancel operation when the window is closed.
	 */
	private void addCloseListener() {
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Closing the window cancels only when showCancelButton is set. Otherwise it
					// runs the same validation as OK, so a non-numeric integer field keeps the
					// window open.
					if (showCancelButton) {
						finish(CANCEL);
					}
					else {
						finish(OK);
					}
				}
			}
		);
	}


	/**
	 * Adds an input field for the query depending on its type and
	 * remembers which component belongs to the query.
	 */
	private void addQuery(UserQuery q) {
		Component c = null;
		// The type codes must match those set by the parser (0 string, 1 integer, 2 boolean) and
		// the cases in finish. 3 is password.
		switch (q.getType()) {
			case UserQuery.TYPE_STRING: // string
				c = addStringQuery(q);
				break;
			case UserQuery.TYPE_INTEGER: // integer
				c = addIntegerQuery(q);
				break;
			case UserQuery.TYPE_BOOLEAN: // boolean
				c = addBooleanQuery(q);
				break;
			case UserQuery.TYPE_PASSWORD: // password
				if (allowPassword) {
					c = addPasswordQuery(q);
				}
				break;
		}
		// Unknown types and disallowed passwords get no component. finish therefore never touches
		// those queries, and their values stay as they were.
		if (c != null) {
			queryByComp.put(c, q);
		}
	}

	
	/**
	 * Adds a normal text field query to the dialog.
	 */
	private Component addStringQuery(UserQuery q) {
		Label lbl = new Label(q.getName());
		TextField tf = new TextField();
		// The cast requires a string query to hold a String or null. Any other value type throws
		// ClassCastException while the dialog is being built.
		String def = (String)q.getValue();
		if (def != null) {
			tf.setText(def);
		}
		// Pressing Enter in the field accepts the whole dialog, the same as the OK button.
		tf.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finish(OK);
				}
			}
		);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.WEST;
		queryPanel.add(lbl, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		queryPanel.add(tf, gbc);
		return tf;
	}
	
	
	/**
	 * Adds a boolean query (creates a check box) to the dialog
	 */
	private Component addBooleanQuery(UserQuery q) {
		Label lbl = new Label(q.getName());
		Checkbox cb = new Checkbox();
		Boolean def = (Boolean)q.getValue();
		if (def != null) {
			cb.setState( def.booleanValue());
		}
		// A Checkbox has no action event for Enter, so a key listener is used to accept the
		// dialog.
		cb.addKeyListener(
			new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						finish(OK);
					}
				}
			}
		);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		queryPanel.add(lbl, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		queryPanel.add(cb, gbc);
		
		return cb;
	}
	
	
	/**
	 * Adds a query for an integer value to the dialog
	 */
	private Component addIntegerQuery(UserQuery q) {
		Label lbl = new Label(q.getName());
		TextField tf = new TextField();
		Integer def = (Integer)q.getValue();
		if (def != null) {
			tf.setText(String.valueOf(def.intValue()));
		}
		else {
			// An absent default shows "0", so an untouched field passes the integer check in
			// finish.
			tf.setText("0"); //$NON-NLS-1$
		}
		tf.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finish(OK);
				}
			}
		);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		queryPanel.add(lbl, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		queryPanel.add(tf, gbc);
		return tf;
	}
	
	
	/**
	 * Adds a query for a password to the dialog. The input field of the query
	 * is the same as for a normal string, but the echo character is set to '*'
	 */
	private Component addPasswordQuery(UserQuery q) {
		Label lbl = new Label(q.getName());
		TextField tf = new TextField();
		// No default value is loaded, so the password field always starts empty.
		tf.setEchoChar('*');
		tf.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finish(OK);
				}
			}
		);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		queryPanel.add(lbl, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		queryPanel.add(tf, gbc);
		return tf;
	}
	
	


	/**
	 * Adds the buttons of the dialog to the button panel
	 */
	private void addButtons() {
		Button ok = new Button( res.getString( RESKEY_BUTTON_OK));
		buttons.add(ok);
		ok.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finish(OK);
				}
			}
		);
		ok.addKeyListener(
			new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Enter on the focused button is handled explicitly, so it accepts the dialog
					// just like a click.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						finish(OK);
					}
				}
			}
		);
		Button cancel = new Button( res.getString( RESKEY_BUTTON_CANCEL));
		buttons.add(cancel);
		cancel.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finish(CANCEL);
				}
			}					
		);
		cancel.addKeyListener(
			new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Enter on the Cancel button cancels the dialog; it does not accept it.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						finish(CANCEL);
					}
				}
			}
		);
	}

	
	/**
	 * If this method is called with OK as the parameter,
	 * the entered values are converted and set in the
	 * correct UserQuery object. If one of the entered values
	 * cannot be converted to the required object, no values are
	 * set yet, and this method returns. If this method is called
	 * with CANCEL the dialog is simply closed and no values 
	 * are set.
	 * @param result the result if the user clicked ok 
	 *        (OK) or cancel (CANCEL)
	 */
	private void finish(int result) {
		// Cancel closes the dialog without touching any UserQuery.
		if (result == CANCEL) {
			this.result = CANCEL;
			dispose();
		}
		else {
			// Two passes. First every integer field is parsed. Values are written only if all of
			// them parse, so one bad entry leaves every query unchanged and the dialog stays open.
			Vector errorComponents = new Vector();
			// do data conversion check and converting first
			Enumeration comps = queryByComp.keys();
			while (comps.hasMoreElements()) {
				Component c = (Component)comps.nextElement();
				UserQuery q = (UserQuery)queryByComp.get(c);
				Object value = null;
				TextField tf;
				switch (q.getType()) {
					case UserQuery.TYPE_INTEGER: // integer
						try {
							tf = (TextField)c;
							// new Integer throws NumberFormatException for empty text, surrounding
							// spaces, or values outside the int range.
							value = new Integer(tf.getText());
						}
						catch (NumberFormatException e) {
							// not a valid integer number
							errorComponents.addElement(c);
							continue;
						}
						break;
					// These types cannot fail conversion, so the check pass skips them.
					case UserQuery.TYPE_STRING: // string
					case UserQuery.TYPE_PASSWORD: // password
					case UserQuery.TYPE_BOOLEAN: // boolean
						continue;
				}
			}
			if (errorComponents.isEmpty()) {
				comps = queryByComp.keys();
				while (comps.hasMoreElements()) {
					Component c = (Component)comps.nextElement();
					UserQuery q = (UserQuery)queryByComp.get(c);
					Object value = null;
					TextField tf;
					switch (q.getType()) {
						case UserQuery.TYPE_INTEGER: // integer
							try {
								tf = (TextField)c;
								value = new Integer(tf.getText());
								q.setValue(value);
							}
							catch (NumberFormatException e) {
								// this should not happen, as the check above
								// should have caught it
								value = new Integer(0);
								q.setValue(value);
							}
							break;
						case UserQuery.TYPE_PASSWORD: // password
							tf = (TextField)c;
							// Password values are stored as a char[], not as a String.
							value = tf.getText().toCharArray();
							q.setValue(value);
							break;
						case UserQuery.TYPE_STRING: // string
							tf = (TextField)c;
							value = tf.getText();
							q.setValue(value);
							break;
						case UserQuery.TYPE_BOOLEAN: // boolean
							Checkbox cb = (Checkbox)c;
							value = new Boolean( cb.getState());
							q.setValue(value);
							break;
					}
				}
				// result becomes OK only here, after every value has been written.
				this.result = OK;
				dispose();
			}
			else {
				comps = errorComponents.elements();
				while (comps.hasMoreElements()) {
					Component c = (Component)comps.nextElement();
				}
			}
		}
	}
	
}
