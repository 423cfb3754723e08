package com.torberel.wcm.app.xfbuilder.client.util.dialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * <p>Diese Klasse stellt einige spezialisierte Dialoge zur Verfügung, deren Dialogelemente über ein eigenes
 * Resourcenbundle übersetzt werden.<br>
 * Das Resourcenbundle "Res" liegt im Paket com.torberel.wcm.app.xfbuilder.client.util.dialog.
 * <br>Die verwendeten Schlüssel beginnen alle mit dem Präfix "xbut_"
 * </p>
 * <p>This class provides some specialiced dialogs using an own resource bundle for its text elements.</p>
 *
 * <p>The used resource bundle "Res" lies in the package com.torberel.wcm.app.xfbuilder.client.util.dialog.
 * Its locale can be changed using {@link #initResourceBundle}.</p>
 */
public class XFDialog
{
    /** A closed dialog returns this value after it was shown */
    public static final int CLOSED = 0;
    /** ID for the OK-button */
    public static final int OK = 1;
    /** ID for the cancel-button */
    public static final int CANCEL = 2;
    /** ID for the yes-button */
    public static final int YES = 3;
    /** ID for the no-button */
    public static final int NO = 4;

    /** Message type of a plain message */
    public static final int PLAIN_MESSAGE = 0;
    /** Message type of a question */
    public static final int QUESTION_MESSAGE = 1;
    /** Message type of a warning */
    public static final int WARNING_MESSAGE = 2;
    /** Message type of an error */
    public static final int ERROR_MESSAGE = 3;
    
    /** A dialog shows a yes- and a no-button */
    public static final int YES_NO_OPTION = 1;
    /** A dialog shows a yes-, a no- and a cancel-button */
    public static final int YES_NO_CANCEL_OPTION = 2;
    /** A dialog shows a ok- and a cancel-button */
    public static final int OK_CANCEL_OPTION = 3;

    // resource keys
    private static final String RESKEY_BUT_OK = "xbut_ok";
    private static final String RESKEY_BUT_CANCEL = "xbut_cancel";
    private static final String RESKEY_BUT_YES = "xbut_yes";
    private static final String RESKEY_BUT_NO = "xbut_no";

    // the current resource bundle
    private static ResourceBundle resBundle = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.dialog.Res");

    /** Init the resource bundles by another locale */
    public static void initResourceBundle(Locale loc)
    {
        // The bundle is shared by every dialog. Captions resolved after this call use the new
        // locale; the OK/Cancel captions of a ConfirmDialog are fixed when it is constructed.
        resBundle = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.dialog.Res", loc);
    }

    /**
    * Creates an input dialog with the specified title
    * @param parentComponent is the parent component
    * @param title is the dialog title
    */
	public static InputDialog createInputDialog(Component parentComponent, String title)
    {
        return new InputDialog(parentComponent, title);
    }

    /**
    * Shows an input dialog with the specified title, query and default val
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param label is the query
    * @param defaultVal is the default value, may be null
    * @return the entered text, may be null if the user cancelled the dialog
    */
    public static String showInputDialog(Component parentComponent, String title, String label, String defaultVal)
    {
        InputDialog dlg = createInputDialog(parentComponent, title);
        // The single field uses the fixed key "x", which is read back below.
        dlg.addInputField("x", label, defaultVal);
        dlg.show();
        // Both Cancel and closing the dialog give null. OK with an empty field gives "".
        if (dlg.getResult() != OK)
            return null;
        return dlg.getInputValue("x");
    }

    /**
    * Shows a message dialog with the specified title and message
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param message is the message to show
    * @param messageType is one of {@link #PLAIN_MESSAGE}, {@link #QUESTION_MESSAGE}, {@link #WARNING_MESSAGE} or {@link #ERROR_MESSAGE}
    */
	public static void showMessageDialog(Component parentComponent, String title, Object message, int messageType)
    {
        MessageDialog dlg = new MessageDialog(parentComponent, title, message);
        dlg.show();
    }

    /**
    * Creates a confirm dialog with the specified title 
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param message is the question
    * @param optionType is one of {@link #YES_NO_OPTION}, {@link #YES_NO_CANCEL_OPTION} or {@link #OK_CANCEL_OPTION}
    */
    public static ConfirmDialog createConfirmDialog(Component parentComponent, String title, Object message, int optionType)
    {
        return new ConfirmDialog(parentComponent, title, message, optionType);
    }

    /**
    * Shows a confirm dialog with the specified title 
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param message is the question
    * @param optionType is one of {@link #YES_NO_OPTION}, {@link #YES_NO_CANCEL_OPTION} or {@link #OK_CANCEL_OPTION}
    * @return one of {@link #YES}, {@link #NO}, {@link #CANCEL} or {@link #CLOSED}
    */
	public static int showConfirmDialog(Component parentComponent, String title, Object message, int optionType)
    {
        // Confirm dialogs are not resizable by default.
        return showConfirmDialog(parentComponent, title, message, optionType, false);
    }

    /**
    * Shows a confirm dialog with the specified title 
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param message is the question
    * @param optionType is one of {@link #YES_NO_OPTION}, {@link #YES_NO_CANCEL_OPTION} or {@link #OK_CANCEL_OPTION}
    * @param resizable specifies if the dialog may be resized by the user
    * @return one of {@link #YES}, {@link #NO}, {@link #CANCEL} or {@link #CLOSED}
    */
    public static int showConfirmDialog(Component parentComponent, String title, Object message, int optionType, boolean resizable)
    {
        ConfirmDialog dlg = createConfirmDialog(parentComponent, title, message, optionType);
        dlg.setResizable(resizable);
        dlg.show();
        // With OK_CANCEL_OPTION the buttons report YES and NO, never OK or CANCEL.
        return dlg.getResult();
    }

    /** Returns the default layout of the button panel at the bottom */
    public static LayoutManager getButtonLayout()
    {
        // A new instance per call; the buttons are left-aligned.
        return new FlowLayout(FlowLayout.LEFT);
    }
    
    /** Returns the localized string for the ok-button */
    static String getOkString()
    {
        // getString throws MissingResourceException when the key is missing from the bundle.
        return resBundle.getString(RESKEY_BUT_OK);
    }

    /** Returns the localized string for the cancel-button */
    static String getCancelString()
    {
        return resBundle.getString(RESKEY_BUT_CANCEL);
    }

    /** Returns the localized string for the yes-button */
    static String getYesString()
    {
        return resBundle.getString(RESKEY_BUT_YES);
    }

    /** Returns the localized string for the no-button */
    static String getNoString()
    {
        return resBundle.getString(RESKEY_BUT_NO);
    }

	/**
	 * Returns null for a null component or one not placed in any window; the dialogs then have no
	 * owner and are centered on the screen.
	 */
	static java.awt.Window findOwnerWindow(Component c)
	{
		if (c == null)
			return null;
		else if (c instanceof java.awt.Window)
			return (java.awt.Window)c;
		else
			return SwingUtilities.getWindowAncestor(c);
	}
}
