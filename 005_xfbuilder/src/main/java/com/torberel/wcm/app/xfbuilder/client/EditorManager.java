/*
 * Drives the form builder client. The constructor loads client settings, opens the server
 * Connection and checks versions. Only if the checks pass, or ExitOnVersionCheck is false, does it
 * build plugins, managers, model and view, and init must run next. Project operations run on
 * XFWorker subclasses that set a bit in the static activeAction mask, refuse to start on a
 * conflicting bit and clear their own bit in finish. All server requests pass through send, which
 * applies the user timeout, handles failures and answers server questions. Two ChangeSnapShot
 * objects track edits since the last server save and since the last temporary preview save.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.plugin.XFPlugin;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoManager;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.CheckName;
import com.torberel.wcm.app.xfbuilder.client.util.CloseablePane;
import com.torberel.wcm.app.xfbuilder.client.util.FileResourceHandler;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.LocalProjectManager;
import com.torberel.wcm.app.xfbuilder.client.util.OpenProjectDialog;
import com.torberel.wcm.app.xfbuilder.client.util.ShowStringInDialog;
import com.torberel.wcm.app.xfbuilder.client.util.VersionManager;
import com.torberel.wcm.app.xfbuilder.client.util.XFCursors;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.XFWorker;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.CheckWatcher;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyCheckReport;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyChecker;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.Section508Check;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.ConfirmDialog;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.InputDialog;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.project.Project;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectSet;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectTable;
import com.torberel.wcm.app.xfbuilder.client.util.soap.Connection;
import com.torberel.wcm.app.xfbuilder.client.util.soap.ConnectionException;
import com.torberel.wcm.app.xfbuilder.client.util.soap.CouldNotConnectException;
import com.torberel.wcm.app.xfbuilder.client.util.soap.HttpException;
import com.torberel.wcm.app.xfbuilder.client.util.soap.MalformedResponseException;
import com.torberel.wcm.app.xfbuilder.client.util.soap.SoapClient;
import com.torberel.wcm.app.xfbuilder.client.util.soap.TimeoutException;
import com.torberel.wcm.app.xfbuilder.client.util.split.ExpandableSplitPane;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EditorManager is the main hub for the XF Builder.
 * It is responsible for initialization, for synchronizing
 * the different parts, and for keeping track of the client settings.
 *
 */
public class EditorManager implements SoapClient {

    static {
        // Static initializers run in textual order, so this Global object is built before res and
        // every other static field of the class gets its value.
        new Global("Client");
    }

    // server versions supported by this client
    private static final String[] ALLOWED_SERVER_VERSIONS = {
            "6.4.1"
    };
    // a list of formitem versions that are supported by this client
    // a null value always ignores the formitem version
    private static final String[] ALLOWED_FORMITEMS_VERSIONS = null;
    public static final String EXPECTED_FORMITEMS_VERSION = "6.4.0";

    /**
     * Name of the builder parameter consulted by the run and preview URL builders; its value
     * becomes post/path when the project has no posttestpath property and the parameter is
     * non-empty.
     */
    private static final String TESTDATA_LINK_PARAM = "testDataLink";
    /**
     * Last fallback for the post/path query value, used by run and preview only when neither the
     * posttestpath project property nor the testDataLink parameter supplies one.
     */
    private static final String DEFAULT_TESTDATA_PATH = "/documents/xmlforms/xfbuilder/preview";

    // timeout in millisecs
    public static final int DEFAULT_SERVER_TIMEOUT = 40000;

    // reference to main application, needed for callbacks and such
    private XFormsBuilder theBuilder;

    /**
     * Server connection obtained once in the constructor; every send, the codebase lookup, cookie
     * clearing and login go through it, and nothing in this class assigns it again.
     */
    private Connection client;

    /**
     * Set once a could-not-connect or 404 failure has been reported, so later failures within the
     * same operation stay silent; showCouldNotConnect clears it, and every worker's finish calls
     * that.
     */
    private boolean couldNotConnectShown = false;

    protected EditorModel theEditorModel;

    private EditorView theEditorView;

    /**
     * Locale built from the server's GETUSERLOCALE answer, or the JVM default when there is none;
     * it selects the resource bundles, dialog texts and date formats.
     */
    private Locale userLocale;

    private XFClipBoard clipBoard = new XFClipBoard();

    /**
     * Shared logger set by DefaultLog during construction; it is static so the nested worker
     * classes, which have no outer instance, can log through it.
     */
    public static Category theEditorLog = null;

    public int startMode;

    /** the resource handler which accesses the files on the client */
    public PropertyResourceHandler localResourceHandler = new PropertyResourceHandler();

    /** Profile directory resource handler */
    public FileResourceHandler profileResHandler;

    /** a constant for the webstart mode */
    public static final int WebStart = 0;
    /** a constant for the application mode */
    public static final int Application = 1;

    /**
     * Message bundle shared by this class and its static worker classes; initResourceBundle
     * replaces it with the bundle for the user's locale, so strings fetched after construction
     * follow that locale.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res");

    public static int FILE = 0;
    public static int WCM = 1;
    public static int PROPERTY = 2;

    // start mode constants
    public static final int MODE_WEBSTART = 3;
    public static final int MODE_APPLICATION = 4;
    public static final int MODE_APPLET = 5;

    /**
     * URL the client was started from; the constructor uses it as server URL only when the builder
     * has no server parameter.
     */
    public URL codebase = null;

    /* Indicates that the actual Model has been saved */
    public int MODEL_SAVED;
    /* Indicates that the current Model has been made */
    public int MODEL_MADE;
    /* Tree display flags */
    public static final boolean SHOWTREEPROPERTIES = true;
    public static final boolean SHOWTREENAMESPACES = true;
    public static final boolean SHOWTREEPROPERTIES2 = true;

    /**
     * Created only when the server version check passes or is overridden; it stays null otherwise,
     * and init is never expected to run then.
     */
    private VersionManager versionManager;
    private FormItemFactory formItemFactory;
    /**
     * Null when the version checks stop construction or XFUndoManager fails; init tests it first
     * and returns false in that case.
     */
    private XFUndoManager undoManager;
    /**
     * saveProject and saveTempProject reset this before starting a worker, and SaveThread sets it
     * only after a successful server save.
     */
    private boolean saved = false;
    /** This flag is set if the global properties have been successfully read */
    protected boolean globalPropertiesLoaded = false;

    /** Used to store the state of the current chunk */
    public ChangeSnapShot lastChangeSnapShot = new ChangeSnapShot(this, "Work");
    /** Used for storing states in between */
    public ChangeSnapShot tempChangeSnapShot = new ChangeSnapShot(this, "Temp");

    /** Contains all loaded plugins in form of name-plugin objects */
    private Hashtable plugins = new Hashtable();
    /** Contains the currently set user settings for client stuff, such as active panes */
    private ClientUserSettings clientUISettings;

    /**
     * True once SaveTempThread has written a temporary copy; DeleteTmpThread asks the server to
     * remove temp files only while it is set and clears it on a SUCCESS reply.
     */
    private boolean savedTemp = false;

    // action flags for synchronizing server threads
    public static final int ACTION_NONE = 0;
    public static final int ACTION_OPEN = 1;
    public static final int ACTION_SAVE = 2;
    public static final int ACTION_MAKE = 4;
    public static final int ACTION_RUN = 8;
    public static final int ACTION_DELETE = 16;
    /**
     * Each flag is its own bit so several can be active together; ACTION_ANY is -1 with every bit
     * set, so isAction(ACTION_ANY) is true whenever any flag is set, and ACTION_ANY ^ flags means
     * every flag except those.
     */
    public static final int ACTION_ANY = -1;

    // stores all active actions as bit flags
    public static int activeAction = ACTION_NONE;

    /**
     * Becomes true only when both version checks pass or are overridden by ExitOnVersionCheck,
     * which is the same condition under which plugins, model and view get built.
     */
    private boolean versionsChecked = false;
    // Flag for executing consistency checks
    private boolean doConsistencyChecks = true;

    private SecurityManager securityManager;
    /**
     * Same object as this; the nested worker classes read it through their manager reference when
     * they call ChangeSnapShot.newProject.
     */
    EditorManager thisInstance = this;



    /**
     * Order matters: the logger exists before anything logs, client settings load before the log
     * mask and ExitOnVersionCheck are read, and the connection exists before initResourceBundle
     * and the version checks send. When a check fails and ExitOnVersionCheck is not the string
     * false, plugins, undo manager, security manager, model and view are never built and
     * versionsChecked stays false.
     */
    public EditorManager(XFormsBuilder xfb, int mode, URL codebaseUrl) {


        theBuilder = xfb;
        // Enable the debug mode for the ChangeSnapShots
        ChangeSnapShot.initDebug();
        // Create a default logger
        DefaultLog();
        codebase = codebaseUrl;
        // Stored before client settings are loaded, so a ClientSettings.xml element with the same
        // name is applied after this value.
        Global.setProperty("LocalFilePath", "src/java/app/xmlforms/core/com/torberel/wcm/app/xmlforms");
        // mode only selects which start message is logged here; any value other than MODE_WEBSTART
        // or MODE_APPLET is logged as an application start.
        if (mode == MODE_WEBSTART) {
            theEditorLog.info("WebStart detected");
        }
        else if (mode == MODE_APPLET) {
            theEditorLog.info("APPLET start detected");
        }
        else {
            theEditorLog.info("APPLICATION Start detected");
        }
        CloseablePane.init(localResourceHandler);

        // profile directory on the client
        String dir = System.getProperty("user.home") + "/.xfbuilder";
        // A failure leaves profileResHandler null; the local project methods and the UI settings
        // file handling all build on this handler later.
        try {
            profileResHandler = new FileResourceHandler(dir);
        }
        catch (Exception e1) {
            theEditorLog.warn("cannot create ResourceHandler for local directory " + dir);
            profileResHandler = null;
        }
        // Runs before the log mask is set because LogLevel and ExitOnVersionCheck are among the
        // global properties it fills from ClientSettings.xml.
        loadClientSettings();
        // set the log level (this is also done in DefaultLog())
        theEditorLog.setLogMask(Global.getProperty("LogLevel"));

        // init SOAP connection
        String serverURL = null;
        String classURL = null;
        // The builder's server parameter wins over the codebase; with neither, serverURL stays
        // null and Connection.getConnection receives null for it. The servlet parameter is passed
        // only when present.
        if (xfb.serverParam != null) {
            serverURL = xfb.serverParam;
        }
        else if (codebase != null) {
            serverURL = codebase.toString();
        }
        if (xfb.servletParam != null) {
            classURL = xfb.servletParam;
        }
        // Clears the could-not-connect flag so the first failing request below can still report
        // its error once.
        showCouldNotConnect();
        client = Connection.getConnection(serverURL, classURL);

        // get the correct Locale for messages from server and correct resource bundle
        initResourceBundle();

        XFCursors.init(localResourceHandler);
        formItemFactory = FormItemFactory.getInstance();
        // The checks short-circuit: the form item check runs only after the server check passes or
        // is overridden. ExitOnVersionCheck equal to the string false keeps the client going after
        // either failed check.
        if (checkVersions() ||
                "false".equals(Global.getProperty("ExitOnVersionCheck"))) {
            versionManager = new VersionManager(this);
            if (checkFormItemsVersion() ||
                    "false".equals(Global.getProperty("ExitOnVersionCheck"))) {
                versionsChecked = true;
                initPlugins();
                try {
                    // Construction continues without an undo manager when this throws; init later
                    // returns false because undoManager is null.
                    undoManager = new XFUndoManager(this);
                }
                catch (XFResourceException e) {
                    theEditorLog.error("Cannot instantiate UndoManager, Exception was: ", e);
                }
                securityManager = new SecurityManager(this);
                theEditorModel = new EditorModel(this);
                theEditorView = new EditorView(this);
            }
        }

    }

    /**
     * Requests the user locale from the server, and set the resource bundle
     * accordingly. If we are not connected, we remain with the default locale.
     */
    private void initResourceBundle() {
        // request locale from server
        Message m = new Message("GETUSERLOCALE", "empty", "empty");
        // This is the first request the constructor sends. If the server cannot be reached, send
        // reports that once and sets couldNotConnectShown, so the version check that follows
        // receives null and takes its offline branch.
        Message resMessage = send(m);
        if (resMessage != null &&
                resMessage.getBodyFunction().equals("SUCCESS")) {

            String lan = null;
            String country = null;
            String variant = null;

            if (resMessage.getParam("Language") != null) {
                // A reply parameter is an array whose third slot holds the value node, here the
                // text node carrying the language code; the same layout is used by every getParam
                // read in this class.
                Node n = (Node) resMessage.getParam("Language")[2];
                if (n != null) {
                    lan = n.getNodeValue();
                }
            }
            if (resMessage.getParam("Country") != null) {
                Node n = (Node) resMessage.getParam("Country")[2];
                if (n != null) {
                    country = n.getNodeValue();
                }
            }
            if (resMessage.getParam("Variant") != null) {
                Node n = (Node) resMessage.getParam("Variant")[2];
                if (n != null) {
                    variant = n.getNodeValue();
                }
            }
            // Without a language no locale is built. A missing country becomes an empty string, so
            // an answer with language de and no country or variant yields new Locale("de", ""); a
            // variant forces the three-argument form.
            if (lan != null) {
                if (variant != null) {
                    if (country == null) {
                        country = "";
                    }
                    userLocale = new Locale(lan, country, variant);
                }
                else {
                    if (country == null) {
                        country = "";
                    }
                    userLocale = new Locale(lan, country);
                }
            }
        }
        // Covers a null reply, a non-SUCCESS answer and an answer without a Language parameter.
        if (userLocale == null) {
            userLocale = Locale.getDefault();
        }

        // reload resource bundle with new locale
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", userLocale);
        // XFDialog keeps its own resource bundle, so it is switched to the same locale as res.
        XFDialog.initResourceBundle(userLocale);
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    /**
     * Second construction stage that the caller must run after the constructor and before using
     * the editor. It returns false without touching the model when the undo manager is missing,
     * which also covers failed version checks, when the form item definitions cannot be read, or
     * when the factory reports failure.
     */
    public boolean init() {
        boolean success;
        if (undoManager == null) {
            return false;
        }
        try {
            success = formItemFactory.init(userLocale, localResourceHandler);
        } catch (FormItemFactory.FormItemException e) {
            // The resource pattern receives the source of the failing definition as its only
            // argument.
            String msg = res.getString("xmsg_unable_read_formitems");
            msg = MessageFormat.format(msg, new Object[] { e.getSource() });
            XFDialog.showMessageDialog(theBuilder.editorFrame,
                    res.getString("xtit_error"), msg, 0);
            return false;
        }

        if (!success) {
            return false;
        }

        versionManager.init();

        theEditorModel.init();
        theEditorView.init();
        theEditorView.initF6Cycle();
        // The fresh project counts as saved for the real save, while the temp snapshot is marked
        // fully changed and savedTemp cleared so the first preview writes every file.
        setUnchanged();
        tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
        savedTemp = false;
        ChangeSnapShot.newProject(this, true);

        // remember the form item version used by the project
        getEditorModel().setProjectFormItemVersion(versionManager.getCurrentFormItemsVersion());

        getEditorModel().getDataManager().getDataView().expandSchemaNode();
        // Clearing and unlocking the undo manager last keeps the setup steps above out of the undo
        // history.
        undoManager.clear();
        undoManager.setLocked(false);
        getEditorView().ProjectDetail.callActions();
        return true;

    }

    /**
     * Returns true if all necessary checks have been successfully done.
     * <p>
     * This can be used to control whether the application should continue
     * running or not.
     *
     * @return If all checks performed successfully.
     */
    public boolean versionsChecked() {
        return versionsChecked;
    }

    /**
     * Initializes the plugin pool.
     */
    private void initPlugins() {
        // Reads plugins.xml below the XMLPath property through the local resource handler; an
        // unreadable or unparsable file only logs a warning and leaves the plugin pool empty.
        String spec = Global.getProperty("XMLPath") + "/" + "plugins.xml";

        byte[] b = null;
        try {
            b = localResourceHandler.getResource(spec);
        }
        catch (XFormsException e) {
            theEditorLog.warn("Cannot read plugin configuration file: " + e.getMessage());
        }
        if (b != null) {
            Document doc = null;
            try {
                doc = XFDomHelperClient.getInstance().Resource2Document(b);
            }
            catch (XFormsException e) {
                theEditorLog.warn("Cannot parse plugin configuration file.");
            }
            if (doc != null) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // Each plugin element supplies a registry name and a class name; the class needs a
                // public constructor taking one EditorManager. A later element with the same name
                // replaces the earlier plugin in the table.
                NodeList plugins = doc.getDocumentElement().getElementsByTagName("plugin");
                for (int i = 0; i < plugins.getLength(); i++) {
                    Element plugin = (Element) plugins.item(i);
                    String name = plugin.getAttribute("name");
                    String className = plugin.getAttribute("class");
                    try {
                        Class pluginClass = cl.loadClass(className);
                        Constructor constr = pluginClass.getConstructor(new Class[]{ EditorManager.class });
                        XFPlugin cplugin = (XFPlugin) constr.newInstance(new Object[] { this });
                        this.plugins.put(name, cplugin);
                    }
                    catch (InvocationTargetException e) {
                        theEditorLog.error("Exception occured while initializing plugin " + name);
                        e.getTargetException().printStackTrace(Category.defaultOut);
                    }
                    catch (Exception e) {
                        theEditorLog.info("Plugin not found: " + name);
                    }
                }
            }
        }
    }

    /**
     * Returns a plugin with the given name.
     *
     * @param name The name of the plugin to return.
     * @return The plugin object or null if no such plugin exists.
     */
    public XFPlugin getPlugin(String name) {
        // Returns null for unknown names; migrateAutoButtons uses that to detect a missing
        // ButtonWizard plugin.
        return (XFPlugin) plugins.get(name);
    }

    /**
     * Checks the version of the currently active FormItem specification.
     *
     * @return true, if the version check succeeded and this client supports the active
     *          FormItem specification.
     * @see #ALLOWED_FORMITEMS_VERSIONS
     */
    public boolean checkFormItemsVersion() {
        String formItemsVersion = getVersionManager().getCurrentFormItemsVersion();

        // With ALLOWED_FORMITEMS_VERSIONS declared null, as it is here, this block is skipped and
        // every form item spec passes, versioned or not.
        if (ALLOWED_FORMITEMS_VERSIONS != null) {
            if (formItemsVersion == null) {
                theEditorLog.error("unversioned formitem spec not supported");
                showMessageDialog(res.getString("xmsg_unversioned_formitems"),
                        res.getString("xtit_version_check_failed"), 3);
                return false;
            }
            for (int i = 0; i < ALLOWED_FORMITEMS_VERSIONS.length; i++) {
                if (ALLOWED_FORMITEMS_VERSIONS[i].equals(formItemsVersion)) {
                    return true;
                }
                theEditorLog.error("formitem spec version " + formItemsVersion + " not supported");
                showMessageDialog(MessageFormat.format(res.getString("xmsg_unsupported_formitem"), new Object[] { formItemsVersion }),
                        res.getString("xtit_version_check_failed"), 3);
                return false;
            }
        }
        return true;

    }

    /**
     * Checks if the server is compatible with this client.
     *
     * @return true, if the versions are compatible;
     *         false, if not, or some other error occured.
     */
    public boolean checkVersions() {
        // Passing requires a SUCCESS reply carrying a ServerVersion parameter whose text equals a
        // listed version. The version is stored as the ServerVersion global property before the
        // comparison, so it is recorded even when the check then fails. A non-SUCCESS reply shows
        // the server's own text.
        Message m = new Message("getServerVersion", "empty", "empty");
        Message resMessage = send(m);
        if (resMessage != null) {
            if (!(resMessage.getBodyFunction().equals("SUCCESS"))) {
                theEditorLog.error("Version check failed");
                theEditorLog.error("server refused connection");
                showMessageDialog(resMessage.getTextMessage(),
                        res.getString("xtit_version_check_failed"), 3);
                return false;
            }
            Object[] o = resMessage.getParam("ServerVersion");

            if (o == null) {
                theEditorLog.error("Version check failed");
                theEditorLog.error("client version was " + Global.getProperty("Version"));
                theEditorLog.error("server version was unknown");
                showMessageDialog(res.getString("xmsg_unknown_server_version"),
                        res.getString("xtit_version_check_failed"), 3);
                return false;
            }
            String v = ((Node) o[2]).getNodeValue();
            Global.setProperty("ServerVersion", v);
            for (int i = 0; i < ALLOWED_SERVER_VERSIONS.length; i++) {
                if (ALLOWED_SERVER_VERSIONS[i].equals(v)) {
                    return true;
                }
            }
            theEditorLog.error("Version check failed");
            theEditorLog.error("client version was " + Global.getProperty("Version"));
            theEditorLog.error("server version was " + v);
            showMessageDialog(MessageFormat.format(res.getString("xmsg_old_server_version"), new Object[] { v }),
                    res.getString("xtit_version_check_failed"), 3);
            return false;
        }
        else {
            return true; // server offline => use client anyway
        }
    }

    /**
     * Parents the dialog to the editor frame; the argument order differs from XFDialog's, which
     * takes the title before the message.
     */
    public void showMessageDialog(Object message, String title, int messageType) {
        XFDialog.showMessageDialog(theBuilder.editorFrame, title, message, messageType);
    }

    /**
     * Brings the editor to front and ensures all views are updated accordingly.
     */
    public void showEditor() {
        // Does nothing until the builder has an editor frame.
        if (theBuilder.editorFrame != null) {
            Frame frame = theBuilder.editorFrame;
            frame.setState(Frame.NORMAL);

            //Center the window
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers by halving the free space on each axis: on a 1280 by 1024 screen an 800 by
            // 600 frame goes to 240, 212.
            frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
            frame.validate();
            theEditorModel.getFormManager().hideInfoPane();
            // The info pane is hidden and rebuilt here; initClientUISettings then shows or hides
            // it again according to saved settings.
            theEditorModel.getFormManager().initInfoPane();
            initClientUISettings();
            // Both snapshots are reset so anything changed while the editor was being set up does
            // not count as an unsaved edit.
            ChangeSnapShot.setAllUnchanged(this);
            ChangeSnapShot.newProject(this, true);

        }
    }

    /**
     * Sets up the default logger.
     */
    public void DefaultLog() {
        // The log mask set here is replaced in the constructor by the LogLevel property once the
        // client settings are loaded.
        try {
            theEditorLog = Global.getRootCat();
            theEditorLog.setLogMask(20);
            theEditorLog.info("Console Logging started...");
        }
        catch (Exception e) {
            System.out.print("Error setting up default logger");
        }
    }


    /**
     * Delegates to the work snapshot, which is reset after each successful server save; callers
     * treat a true result as unsaved edits that deserve a prompt.
     */
    public boolean changed() {
        return lastChangeSnapShot.update();
    }

    /**
     * Same question for the temp snapshot, which is reset after each successful temporary save for
     * previews.
     */
    public boolean tempChanged() {
        return tempChangeSnapShot.update();
    }

    public void setUnchanged() {
        lastChangeSnapShot.setUnchanged();
    }

    public void setTempUnchanged() {
        tempChangeSnapShot.setUnchanged();
    }

    public void newProject() {
        // Refused while any worker flag is set, so a running open, save, make, run or delete is
        // never overlapped by a reset.
        if (isAction(EditorManager.ACTION_ANY)) {
            return;
        }
        // prevent undo being called
        undoManager.setLocked(true);
        // The info pane state is captured first and restored at the end, so clearing the form
        // manager does not change the pane layout.
        ExpandableSplitPane.State state = getEditorModel().getFormManager().saveInfoPaneState();
        boolean createNewProject = true;
        if (changed()) {
            // handleQuestion uses the same option type for YES_NO_CANCEL.
            int i = XFDialog.showConfirmDialog(theBuilder.editorFrame,
                    res.getString("xmsg_New_Project"),
                    res.getString("xmsg_Discard_unsaved"),
                    XFDialog.YES_NO_CANCEL_OPTION);
            // Results CLOSED and CANCEL keep the current project; YES saves through saveProjectAndWait and
            // then continues; any other result discards the changes.
            switch (i) {
                case XFDialog.CLOSED :
                case XFDialog.CANCEL :

                    createNewProject = false;
                    break;
                case XFDialog.YES :
                    saveProjectAndWait();
                    break;
            }
        }
        if (createNewProject) {
            getEditorView().ProjectDetail.clearProjectProperties();
            getEditorModel().setProjectName("");
            getEditorView().setTitle(getEditorModel().getProjectTitle(true));
            getEditorModel().getDataManager().setDataModel(null);
            getFormManager().clearAll();
            getFormManager().newProject();
            theEditorModel.getDataManager().resetDataModel();

            // The work snapshot starts clean, while the temp snapshot is marked fully changed and
            // savedTemp cleared so the next preview writes a complete temporary copy.
            setUnchanged();
            tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
            savedTemp = false;
            theEditorView.getProjectBrowser().updateTree();


            getEditorModel().setProjectFormItemVersion(versionManager.getCurrentFormItemsVersion());
            ChangeSnapShot.newProject(this, true);
            undoManager.clear();
            getEditorModel().getFormManager().getInfoPane().newProject();

            // a new project is always writable
            getSecurityManager().setSaveAsEnabled(true);
        }
        // enable undo again
        undoManager.setLocked(false);
        getEditorModel().getFormManager().resetInfoPaneState(state);
    }


    public void loadExistingSchema() {
        // Replaces only the schema of the current project with the schema of another server
        // project; forms and settings stay as they are. Refused while any worker runs.
        if (isAction(EditorManager.ACTION_ANY)) {
            return;
        }

        int i = XFDialog.showConfirmDialog(theBuilder.editorFrame,
                res.getString("xtit_load_schema"),
                res.getString("xmsg_load_existing"),
                XFDialog.YES_NO_OPTION);
        // Only result YES continues; any other answer leaves the current schema.
        if (i == XFDialog.YES) {

            ProjectSet projects = loadServerProjectList();

            String name = OpenProjectDialog.showDialog(getXFormsBuilder().editorFrame, projects,
                    getEditorModel().getProjectName(), getUserLocale());

            if (name != null) {
                // The load request names the chosen project and asks only for its Schema file; the
                // reply carries the schema element as the Schema parameter.
                Message resM = send(new Message("load", "empty",
                        new Object[][]{
                            {"name", "String", name},
                            {"file", "String", "Schema"}
                        }));
                Node schema = null;
                if (resM != null) {
                    if (resM.getBodyFunction().equals("SUCCESS")) {
                        if (resM.getParam("Schema") != null) {
                            if (resM.getParam("Schema")[2] instanceof Element) {
                                // importNode with a deep copy brings the element from the reply's
                                // document into MainDocument, the document the data manager works
                                // on.
                                schema = theEditorModel.MainDocument.importNode((Element) resM.getParam("Schema")[2], true);
                            }
                        }

                        if (schema != null) {
                            getEditorModel().getDataManager().setDataModel(schema);
                            ChangeSnapShot.setAllChanged(this, 2);
                        }
                        else {
                            theEditorLog.error("Schema could not be loaded");
                        }
                    }
                    else {
                        String errorMsg = resM.getTextMessage();
                        XFDialog.showMessageDialog(theBuilder.editorFrame, res.getString("xtit_error"), errorMsg, 0);
                    }
                }
            }
            // Clears the could-not-connect flag after the requests so the next operation can
            // report a connection failure again.
            showCouldNotConnect();
        }
    }


    /**
     * Full run: saves the project, makes it on the server, sends RUN and opens the preview URL in
     * a browser. It holds ACTION_RUN, which the save and make workers it starts both allow, so
     * they can proceed while it waits on them.
     */
    public static class RunThread extends XFWorker {
        protected int action = EditorManager.ACTION_RUN;
        EditorManager theEditorManager = null;

        public RunThread(EditorManager mng) {
            theEditorManager = mng;
        }

        /**
         * Clears only this worker's bit: with RUN and MAKE active (12) and action RUN (8) the mask
         * becomes 4. When run refused to start, action is ACTION_NONE, ~0 has every bit set and
         * the mask stays unchanged.
         */
        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            // If any action is already running the worker gives up; setting action to ACTION_NONE
            // keeps finish from clearing the bit of the worker that is running.
            if (theEditorManager.isAction(EditorManager.ACTION_ANY)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;

            String projectName = theEditorManager.getEditorModel().getProjectName();

            // saveAll true writes every project file; force false keeps the save subject to its
            // own busy check, which lets RUN through.
            XFWorker p = theEditorManager.saveProject(false, true, false);
            try {
                p.join();
                theEditorLog.info("Save Thread finished");
            } catch (Exception e) {
                theEditorLog.warn("Save Thread interrupted", e);
            }
            // Read again because the save may have asked the user for a new name.
            projectName = theEditorManager.getEditorModel().getProjectName();
            // Unless the save worker reports success, the run stops before make and before the
            // browser opens.
            if (!p.success) {
                return;
            }

            if ((projectName != null) && !projectName.equals("")) {
                XFWorker r = theEditorManager.makeProject();
                try {
                    r.join();
                    theEditorLog.info("Make Thread finished");
                } catch (Exception e) {
                    theEditorLog.warn("Make Thread interrupted", e);
                }

                // RUN is sent after the make worker has finished; its reply is not examined.
                Message Message2send = new Message("RUN", "empty", new Object[][]{{"name", "String", projectName}});
                theEditorManager.send(Message2send);

                try {
                    boolean valid = true;
                    String notValidMsg = "";
                    String server = theEditorManager.getCodeBase();
                    // Without a codebase the preview server root defaults to port 8080 on the
                    // local host, and a warning is logged.
                    if (server == null || server.equals("")) {
                        server = "http://localhost:8080";
                        theEditorLog.warn("preview server set to default: " + server);
                    }
                    // Keeps only the part before /servlet and drops a trailing slash, so a
                    // codebase of root/servlet/x/ becomes root, to which the servlet path is
                    // appended.
                    if (server.indexOf("/servlet") > 0) {
                        server = server.substring(0, server.indexOf("/servlet"));
                    }
                    if (server.endsWith("/")) {
                        server = server.substring(0, server.length() - 1);
                    }
                    String servlet = null;
                    String lprev = null;
                    String formParam = null;
                    // The root group's class property picks the preview kind: list forms use
                    // ListXSL with the listpreview global setting, all others FormXSL with
                    // preview; an empty setting falls back to the built-in proxy path.
                    lprev = theEditorManager.getFormManager().getFormModel().getRootGroup().getProperty("class").getStringValue();
                    if (lprev.equalsIgnoreCase("list")) {
                        formParam = "&ListXSL=";
                        servlet = theEditorManager.getEditorModel().getGlobalProperty("listpreview");
                        if (servlet == null || servlet.equals("")) {
                            servlet = "/servlet/com.torberel.wcm.app.generic.proxy.ListServletProxy?XMLFormID=$projectname";
                            theEditorLog.warn("list preview servlet set to default: " + servlet);
                        }
                    }
                    else {
                        formParam = "&FormXSL=";
                        servlet = theEditorManager.getEditorModel().getGlobalProperty("preview");
                        if (servlet == null || servlet.equals("")) {
                            servlet = "/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=$projectname";
                            theEditorLog.warn("preview servlet set to default: " + servlet);
                        }
                    }
                    // Adds a leading slash unless the path already starts with a slash or a
                    // backslash, so server root and path join cleanly.
                    if ((servlet.indexOf("/") != 0) && (servlet.indexOf("\\") != 0)) {
                        servlet = "/" + servlet;
                    }
                    if (servlet.indexOf("$projectname") >= 0) {
                        // Replaces only the first $projectname; 12 is that placeholder's length,
                        // so ?XMLFormID=$projectname with project demo becomes ?XMLFormID=demo.
                        servlet = servlet.substring(0, servlet.indexOf("$projectname")) + theEditorManager.getEditorModel().getProjectName() + servlet.substring(servlet.indexOf("$projectname") + 12);
                    }
                    // post/path comes from the project's posttestpath, else the builder's
                    // testDataLink parameter, else DEFAULT_TESTDATA_PATH; the value is appended as
                    // it is, without URL encoding.
                    String posttestpath = theEditorManager.getEditorModel().getProjectProperty("posttestpath");
                    System.out.println("Postpath >>>> " + servlet);
                    if (posttestpath != null && posttestpath.trim().length() > 0) {
                        servlet = servlet + "&post/path=" + posttestpath;
                    }
                    else {
                        // lookup if builder was called with test data link param
                        String testDataLink = theEditorManager.getXFormsBuilder().getParameter(TESTDATA_LINK_PARAM);
                        if (testDataLink != null && testDataLink.length() > 0) {
                            servlet = servlet + "&post/path=" + testDataLink;
                        }
                        else {
                            servlet = servlet + "&post/path=" + DEFAULT_TESTDATA_PATH;
                        }
                    }
                    System.out.println("Servlet >>>> " + servlet);
                    // For showform forms the test data name is the testdata project property, or
                    // the project name when that is blank; it replaces the first $testdata, nine
                    // characters long, or is appended as show/test.
                    if (lprev.trim().equalsIgnoreCase("showform")) {
                        String testdata = theEditorManager.getEditorModel().getProjectProperty("testdata");
                        if (testdata == null || testdata.trim().length() <= 0) {
                            testdata = theEditorManager.getEditorModel().getProjectName();
                        }
                        valid = true;
                        System.out.println("testdata >>>> " + testdata);
                        if (servlet.indexOf("$testdata") >= 0) {
                            servlet = servlet.substring(0, servlet.indexOf("$testdata")) + testdata + servlet.substring(servlet.indexOf("$testdata") + 9);
                        }
                        else {
                            servlet = servlet + "&show/test=" + testdata;
                        }
                    }
                    else {
                        // Other classes strip the placeholder instead: the 19-character
                        // show/test=$testdata when present, otherwise a bare $testdata.
                        if (servlet.indexOf("show/test=$testdata") >= 0) {
                            servlet = servlet.substring(0, servlet.indexOf("show/test=$testdata")) + servlet.substring(servlet.indexOf("show/test=$testdata") + 19);
                        }
                        else {
                            if (servlet.indexOf("$testdata") >= 0) {
                                servlet = servlet.substring(0, servlet.indexOf("$testdata")) + servlet.substring(servlet.indexOf("$testdata") + 9);
                            }
                        }
                    }
                    // The stylesheet name is project name plus root caption plus .xsl, so project
                    // demo with caption Main yields &FormXSL=demoMain.xsl.
                    formParam += theEditorManager.getEditorModel().getProjectName() + theEditorManager.getFormManager().getFormModel().getRootGroup().getProperty("caption").getStringValue() + ".xsl";
                    // The final URL is server root, servlet path with its query, then the
                    // stylesheet parameter.
                    String cmdURL = server + servlet + formParam;
                    theEditorLog.info("preview call with url: " + cmdURL);
                    if (valid) {
                        XFormsBuilder.ShowUrl(cmdURL);
                    }
                    else {
                        theEditorManager.showMessageDialog(notValidMsg, res.getString("xmsg_Unable_show_preview"), 3);
                    }
                }
                catch (Exception ex) {
                    // Any exception while building or opening the URL, such as a missing class or
                    // caption property, is only logged.
                    theEditorLog.error("Preview Error: " + ex);
                }
            }
            else {
                XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                        res.getString("xtit_warning"),
                        res.getString("xmsg_no_active_project_"),
                        0);
            }
        }
    }

    /**
     * Deletes the server project whose id is in toDelete, which deleteProject sets before start;
     * it holds ACTION_DELETE and refuses to start while any other action runs.
     */
    public static class DeleteThread extends XFWorker {
        protected int action = EditorManager.ACTION_DELETE;
        public String toDelete = null;
        EditorManager theEditorManager = null;

        public DeleteThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            if (theEditorManager.isAction(EditorManager.ACTION_ANY)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            // A single progress step: the result message advances the state view from 0 to 1.
            theEditorManager.theEditorModel.getFormManager().getStateView().setMax(1);
            theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Deleting_Project"), 0);
            Message Message2send = new Message("DELETEPROJECT", "empty", new Object[][]{{"name", "String", toDelete}});
            Message response = theEditorManager.send(Message2send);
            // A null reply means send already reported the failure or stayed silent, so only the
            // state line changes here.
            if (response != null) {
                if (response.getBodyFunction().equals("SUCCESS")) {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_project_deleted"));
                }
                else {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Project_not_deleted_suc"));
                    XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame, res.getString("xtit_error"),
                            MessageFormat.format(res.getString("xmsg_Server_Response"), new Object[] { response.getTextMessage() }),
                            0);
                }
            }
            else {
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Project_not_deleted_suc"));
            }
        }
    }

    /**
     * Asks the server to remove the project's temporary preview files, but only when savedTemp
     * shows that a temporary save happened.
     */
    public static class DeleteTmpThread extends XFWorker {
        protected int action = EditorManager.ACTION_DELETE;
        EditorManager theEditorManager = null;

        public DeleteTmpThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
        }

        public void run() {
            // Every action except ACTION_OPEN and ACTION_SAVE blocks this thread. OpenProjectThread
            // and a save-as in SaveThread start it and wait for it while their own OPEN or SAVE bit
            // is set, so neither must count as busy here.
            if (theEditorManager.isAction(EditorManager.ACTION_ANY ^ (EditorManager.ACTION_OPEN | EditorManager.ACTION_SAVE))) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;

            // savedTemp stays set when the server refuses, so a later call tries again; with no
            // reply nothing is shown.
            if (theEditorManager.savedTemp) {
                String projectName = theEditorManager.getEditorModel().getProjectName();
                Message
                        message2send = new Message("DELETETMP", "empty",
                        new Object[][]{
                            {"name", "String", projectName}
                        });
                Message response = theEditorManager.send(message2send);
                if (response != null) {
                    if (response.getBodyFunction().equals("SUCCESS")) {
                        theEditorManager.savedTemp = false;
                    }
                    else {
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame, res.getString("xtit_warning"), response.getTextMessage(), 0);
                    }
                }

            }
        }
    }

    /**
     * Makes the current project on the server, saving it first when it is new, changed or
     * read-only, and reports SUCCESS, WARNING or failure in the state view.
     */
    public static class MakeThread extends XFWorker {
        protected int action = EditorManager.ACTION_MAKE;
        EditorManager theEditorManager = null;

        public MakeThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            // ACTION_ANY ^ ACTION_RUN is -1 ^ 8, every bit except 8, so make can run inside
            // RunThread but not beside an open, save or delete.
            if (theEditorManager.isAction(EditorManager.ACTION_ANY ^ EditorManager.ACTION_RUN)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            String projectName = theEditorManager.getEditorModel().getProjectName();
            // save first if the project is read-only or has changed
            boolean readOnly = false;
            // A new project has no server ACL yet, so it is never treated as read-only.
            if (!theEditorManager.lastChangeSnapShot.isNewProject()) {
                String acl = theEditorManager.getAclString();
                // Read-only means the ACL lacks a w: an ACL of r is read-only, rw is not, and a
                // missing ACL counts as writable.
                readOnly = (acl != null && acl.indexOf('w') < 0);
            }
            if (readOnly
                    || theEditorManager.lastChangeSnapShot.changed()
                    || theEditorManager.lastChangeSnapShot.isNewProject()) {
                // A read-only project is saved with saveAs true, which asks for a new name; the
                // name is read again below because it may have changed.
                XFWorker p = theEditorManager.saveProject(readOnly, true, false);
                try {
                    p.join();
                    theEditorLog.info("Save Thread finished");
                } catch (Exception e) {
                    theEditorLog.warn("Save Thread interrupted", e);
                }
                // Stops before make unless the save worker reports success.
                if (!p.success) {
                    return;
                }
                projectName = theEditorManager.getEditorModel().getProjectName();
            }

            if ((projectName != null) && !projectName.equals("")) {
                // Two progress steps: the start message and the result message both advance the
                // state view.
                theEditorManager.theEditorModel.getFormManager().getStateView().setMax(2);

                theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Making_Project"), 0);
                // updateResFiles carries the project's updatelangdepres property as it is,
                // possibly null.
                Message Message2send = new Message("MAKE", "empty", new Object[][]{{"name", "String", projectName},{"updateResFiles","String",theEditorManager.getEditorModel().getProjectProperty("updatelangdepres")}});
                theEditorLog.info("Start Make...");
                Message response = theEditorManager.send(Message2send);
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Making_Project"));
                if (response != null) {
                    if (response.getBodyFunction().equals("SUCCESS")) {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Finished_Make_without"));
                    }
                    else if (response.getBodyFunction().equals("WARNING")) {
                        // WARNING and any other non-SUCCESS reply are shown the same way, with the
                        // server's text in the message.
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Error_while_making"));
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame, res.getString("xtit_error"), MessageFormat.format(res.getString("xmsg_Server_Response"), new Object[] { response.getTextMessage() }), 0);
                    }
                    else {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Error_while_making"));
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame, res.getString("xtit_error"), MessageFormat.format(res.getString("xmsg_Server_Response"), new Object[] { response.getTextMessage() }), 0);
                    }
                }
                else {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Error_while_making"));
                }

            }
            else {
                XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                        res.getString("xtit_warning"),
                        res.getString("xmsg_no_active_project_"),
                        0);
            }
        }
    }

    /**
     * Makes the temporary copy in subdir, which makeTempProject sets to tmp/ plus the project
     * name, for a preview. It sets success only on a SUCCESS reply, and PreviewThread checks that.
     */
    public static class MakeTempThread extends XFWorker {
        protected int action = EditorManager.ACTION_MAKE;
        String subdir;
        EditorManager theEditorManager = null;


        public MakeTempThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {

            // Only ACTION_RUN may be active alongside, since PreviewThread holds that bit while it
            // waits for this worker.
            if (theEditorManager.isAction(EditorManager.ACTION_ANY ^ EditorManager.ACTION_RUN)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            // nothing to make for an unchanged new project
            if (theEditorManager.tempChangeSnapShot.isNewProject() && !theEditorManager.tempChangeSnapShot.update()) {
                return;
            }
            String projectName = theEditorManager.getEditorModel().getProjectName();
            if ((projectName != null) && !projectName.equals("")) {
                theEditorManager.theEditorModel.getFormManager().getStateView().setMax(2);
                theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Making_Project"), 0);
                Message Message2send = new Message("MAKETEMP", "empty", new Object[][]{{"name", "String", projectName},{"subdir","String",subdir}});
                theEditorLog.info("Start Make...");
                Message response = theEditorManager.send(Message2send);
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Making_Project"));
                if (response != null) {
                    if (response.getBodyFunction().equals("SUCCESS")) {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Finished_Make_without"));
                        // The only place this worker sets success, so PreviewThread stops unless
                        // the temporary make succeeded.
                        success = true;
                    }
                    else {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Error_while_making"));
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame, res.getString("xtit_error"), MessageFormat.format(res.getString("xmsg_Server_Response"), new Object[] { response.getTextMessage() }), 0);
                    }
                }
                else {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Error_while_making"));
                }
            }
            else {
                XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                        res.getString("xtit_warning"),
                        res.getString("xmsg_no_active_project_"),
                        0);
            }
        }
    }

    /**
     * Preview: saves a temporary copy when the temp snapshot shows changes, makes it, sends RUN
     * and, when openBrowser is set, opens the preview through JavaScript with a browser fallback.
     * Unlike RunThread it never writes the real project files.
     */
    public static class PreviewThread extends XFWorker {
        protected int action = EditorManager.ACTION_RUN;
        boolean openBrowser = true;
        EditorManager theEditorManager = null;

        public PreviewThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            if (theEditorManager.isAction(EditorManager.ACTION_ANY)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;

            String projectName = null;
            // An untouched new project has nothing to preview, so the worker stops without a
            // message.
            if (theEditorManager.tempChangeSnapShot.isNewProject() && !theEditorManager.tempChangeSnapShot.update()) {
                return;
            }
            projectName = theEditorManager.getEditorModel().getProjectName();
            // SaveTempThread appends the project name to this prefix, so temporary files land
            // under project/tmp/project.
            String subdir = "tmp/";
            // Saves only when the temp snapshot reports changes; otherwise the previous temporary
            // copy is reused for the make.
            if (theEditorManager.tempChangeSnapShot.changed()) {

                XFWorker p = theEditorManager.saveTempProject(subdir);
                try {
                    p.join();
                    theEditorLog.info("Save Thread finished");
                } catch (Exception e) {
                    theEditorLog.warn("Save Thread interrupted", e);
                }

                if (!p.success) {
                    return;
                }

            }
            projectName = theEditorManager.getEditorModel().getProjectName();

            if ((projectName != null) && !projectName.equals("")) {
                // tmp/ plus the name, e.g. tmp/demo, is the directory the temporary save wrote and
                // the one the temp make works on.
                subdir += projectName;
                XFWorker r = theEditorManager.makeTempProject(subdir);
                try {
                    r.join();
                    theEditorLog.info("Make Thread finished");
                } catch (Exception e) {
                    theEditorLog.warn("Make Thread interrupted", e);
                }
                // A failed temporary make stops before RUN is sent and before any window opens.
                if (!r.success) {
                    return;
                }

                Message Message2send = new Message("RUN", "empty", new Object[][]{{"name", "String", projectName}});
                theEditorManager.send(Message2send);

                // With openBrowser false the preview is saved, made and run, but no window opens.
                if (openBrowser) {
                    try {
                        boolean valid = true;
                        String notValidMsg = "";
                        String server = theEditorManager.getCodeBase();
                        if (server == null || server.equals("")) {
                            server = "http://localhost:8080";
                            theEditorLog.warn("preview server set to default: " + server);
                        }
                        if (server.indexOf("/servlet") > 0) {
                            server = server.substring(0, server.indexOf("/servlet"));
                        }
                        if (server.endsWith("/")) {
                            server = server.substring(0, server.length() - 1);
                        }
                        String servlet = null;
                        String lprev = null;
                        String formParam = null;
                        // Three kinds: list forms use ListXSL and listpreview; form uses FormXSL
                        // with the editservlet setting plus createmode=true; anything else uses
                        // ShowXSL with preview. Empty settings fall back to the built-in proxy
                        // paths.
                        lprev = theEditorManager.getFormManager().getFormModel().getRootGroup().getProperty("class").getStringValue();
                        if (lprev.equalsIgnoreCase("list")) {
                            formParam = "&ListXSL=";
                            servlet = theEditorManager.getEditorModel().getGlobalProperty("listpreview");
                            if (servlet == null || servlet.equals("")) {
                                servlet = "/servlet/com.torberel.wcm.app.generic.proxy.ListServletProxy?XMLFormID=$projectname";
                                theEditorLog.warn("list preview servlet set to default: " + servlet);
                            }
                        }
                        else if (lprev.equalsIgnoreCase("form")) {
                            formParam = "&FormXSL=";
                            servlet = theEditorManager.getEditorModel().getGlobalProperty("editservlet");
                            if (servlet == null || servlet.equals("")) {
                                servlet = "/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=$projectname";
                                theEditorLog.warn("preview servlet set to default: " + servlet);
                            }
                            servlet += "&createmode=true";

                        }
                        else {
                            formParam = "&ShowXSL=";
                            servlet = theEditorManager.getEditorModel().getGlobalProperty("preview");
                            if (servlet == null || servlet.equals("")) {
                                servlet = "/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=$projectname";
                                theEditorLog.warn("preview servlet set to default: " + servlet);
                            }
                        }
                        if ((servlet.indexOf("/") != 0) && (servlet.indexOf("\\") != 0)) {
                            servlet = "/" + servlet;
                        }
                        if (servlet.indexOf("$projectname") >= 0) {
                            servlet = servlet.substring(0, servlet.indexOf("$projectname")) + theEditorManager.getEditorModel().getProjectName() + servlet.substring(servlet.indexOf("$projectname") + 12);
                        }

                        String posttestpath = theEditorManager.getEditorModel().getProjectProperty("posttestpath");
                        if (posttestpath != null && posttestpath.trim().length() > 0) {
                            servlet += "&post/path=" + posttestpath;
                        }
                        else {
                            // lookup if builder was called with test data link param
                            String testDataLink = theEditorManager.getXFormsBuilder().getParameter(TESTDATA_LINK_PARAM);
                            if (testDataLink != null && testDataLink.length() > 0) {
                                servlet += "&post/path=" + testDataLink;
                            }
                            else {
                                servlet += "&post/path=" + DEFAULT_TESTDATA_PATH;
                            }
                        }

                        // Unlike RunThread, test data is always attached here: the testdata
                        // property, or the project name when blank, replaces $testdata or is
                        // appended as show/test.
                        String testdata = theEditorManager.getEditorModel().getProjectProperty("testdata");
                        if (testdata == null || testdata.trim().length() <= 0) {
                            testdata = theEditorManager.getEditorModel().getProjectName();
                        }
                        valid = true;
                        if (servlet.indexOf("$testdata") >= 0) {
                            servlet = servlet.substring(0, servlet.indexOf("$testdata")) + testdata + servlet.substring(servlet.indexOf("$testdata") + 9);
                        }
                        else {
                            servlet += "&show/test=" + testdata;
                        }
                        formParam += theEditorManager.getEditorModel().getProjectName() + theEditorManager.getFormManager().getFormModel().getRootGroup().getProperty("caption").getStringValue() + ".xsl";


                        // tmpdir names the temporary subdirectory on the server, e.g.
                        // &tmpdir=tmp/demo.
                        String tmpdirParam = "&tmpdir=" + subdir;
                        String cmdURL = server + servlet + formParam + tmpdirParam;
                        theEditorLog.info("preview call with url: " + cmdURL);
                        if (valid) {

                            String params = getWindowParams(theEditorManager.getFormManager().getFormModel().getRootGroup());
                            // escape the URL for use inside a JavaScript string literal
                            String jsUrl = cmdURL.replace("\\", "\\\\").replace("'", "\\'");
                            // Backslashes are doubled before quotes are escaped; the other order
                            // would double the backslash just added, so a'b correctly becomes
                            // a\'b. The window is named xformspreview so repeated previews target
                            // one window, and the feature string is passed only when the form sets
                            // one.
                            String command = "var win = window.open('" + jsUrl + "', 'xformspreview', "
                                    + (params != null ? "'" + params + "'" : "")  + "); win.focus();";
                            // When the JavaScript call reports failure, the URL opens through
                            // XFormsBuilder.ShowUrl under the same window name.
                            boolean successjs = theEditorManager.getXFormsBuilder().callJavaScript(command);
                            if (!successjs)
                                XFormsBuilder.ShowUrl(cmdURL, "xformspreview");
                        }
                        else {
                            theEditorManager.showMessageDialog(notValidMsg, res.getString("xmsg_Unable_show_preview"), 3);
                        }
                    }
                    catch (Exception ex) {
                        theEditorLog.error("Preview Error: " + ex);
                    }
                }
            }
            else {
                XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                        res.getString("xtit_warning"),
                        res.getString("xmsg_no_active_project_"),
                        0);
            }
        }

        // builds the window.open feature string from the form's window properties, or null if none are set
        private String getWindowParams(FormItem form) {
            // Each of the five properties, when present, adds name=yes for a value of true in any
            // case and name=no otherwise, joined by comma and space; statusbar is written as
            // status. Toolbar true and resizable false give toolbar=yes, resizable=no.
            StringBuffer params = new StringBuffer();
            boolean found = false;
            if (form.hasProperty("toolbar")) {
                String val = "true".equalsIgnoreCase(form.getProperty("toolbar").getStringValue())?"yes":"no";
                if (found)
                    params.append(", ");
                params.append("toolbar=" + val);
                found = true;
            }
            if (form.hasProperty("statusbar")) {
                String val = "true".equalsIgnoreCase(form.getProperty("statusbar").getStringValue())?"yes":"no";
                if (found)
                    params.append(", ");
                params.append("status=" + val);
                found = true;
            }
            if (form.hasProperty("menubar")) {
                String val = "true".equalsIgnoreCase(form.getProperty("menubar").getStringValue())?"yes":"no";
                if (found)
                    params.append(", ");
                params.append("menubar=" + val);
                found = true;
            }
            if (form.hasProperty("resizable")) {
                String val = "true".equalsIgnoreCase(form.getProperty("resizable").getStringValue())?"yes":"no";
                if (found)
                    params.append(", ");
                params.append("resizable=" + val);
                found = true;
            }
            if (form.hasProperty("scrollbars")) {
                String val = "true".equalsIgnoreCase(form.getProperty("scrollbars").getStringValue())?"yes":"no";
                if (found)
                    params.append(", ");
                params.append("scrollbars=" + val);
                found = true;
            }
            if (found)
                return params.toString();
            else
                return null;
        }
    }

    /**
     * Writes the project files into a subdirectory for previews with the same write, copy and
     * delete steps as SaveThread, but without ACL, existence checks, user stamps or a client-side
     * fallback. Success clears the temp snapshot and sets savedTemp.
     */
    public static class SaveTempThread extends XFWorker {
        protected int action = EditorManager.ACTION_SAVE;
        String resMessage = "";
        String projectName = "";
        int savedFiles = 0;
        public String subdir = null;
        public boolean saveAll = false;
        EditorManager theEditorManager = null;


        public SaveTempThread(EditorManager mng) {
            theEditorManager = mng;
            // The name is captured when the worker is created, before run starts.
            projectName = theEditorManager.getEditorModel().getProjectName();
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        /**
         * Writes names[i] with data[i] for each index, advancing the state view with messages[i];
         * string data is parsed into a document first. It stops at the first failure and returns
         * errorMsg[i] formatted with the cause; savedFiles counts the successes so a rollback
         * removes exactly those files.
         */
        private String saveFiles(String project, String subdir, String[] names, Object[] data, String[] messages, String[] errorMsg, String ext) {
            for (int i = 0; i < names.length; i++) {
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(messages[i]);
                Node nData = null;

                if (data[i] instanceof Node) {
                    nData = (Node) data[i];
                }
                else {
                    Document doc = null;
                    try {
                        doc = XFDomHelperClient.getInstance().UnicodeResource2Document((String) data[i]);
                    }
                    catch (XFormsException e) {
                        String error = errorMsg[i];
                        error = MessageFormat.format(error, new Object[] { e.getMessage() });
                        return error;
                    }
                    nData = doc.getDocumentElement();
                }
                // ext travels as the save request's ext parameter; copyAndRemoveExtension later
                // addresses the file as its name plus that suffix.
                String result = theEditorManager.saveDocument(project, names[i], ext, nData, subdir);
                if (result != null) {
                    String error = errorMsg[i];
                    error = MessageFormat.format(error, new Object[] { result });
                    return error;
                }
                savedFiles++;
            }
            return null;
        }

        /**
         * Copies each suffixed file onto its final name. For example, with project demo, subdir
         * tmp/demo and document -Schema, demo/tmp/demo/demo-Schema.xml.xfb___save_file is copied
         * to demo/tmp/demo/demo-Schema.xml. Stops at the first failed copy and returns the
         * server's text, or the not-available message when there is no response.
         */
        private String copyAndRemoveExtension(String project, String subdir, String[] docs, String ext) {
            for (int i = 0; i < docs.length; i++) {
                String dst = project + '/' + (subdir != null ? subdir + '/' : "") + project + docs[i] + ".xml";
                String src = dst + ext;
                Message msg = new Message("COPY", "empty",
                        new Object[][]{
                            {"src", "String", src},
                            {"dst", "String", dst}
                        });
                Message response = theEditorManager.send(msg);
                if (response == null) {
                    return res.getString("xmsg_server_not_avail");
                }
                if (!"SUCCESS".equals(response.getBodyFunction())) {
                    return response.getTextMessage();
                }
            }
            return null;
        }

        /**
         * Deletes the first len suffixed files and keeps going past failures; each failure's
         * server text, or the not-available message, is joined with newlines and returned, null
         * when all succeed. Callers pass savedFiles so only files that were written are targeted.
         */
        private String removeFiles(String project, String subdir, String[] docs, String ext, int len) {
            String ret = null;
            for (int i = 0; i < len; i++) {
                String fname = project + '/' + (subdir != null ? subdir + '/' : "") + project + docs[i] + ".xml" + ext;
                Message msg = new Message("DELETE", "empty", new Object[][]{{"file", "String", fname}});
                Message response = theEditorManager.send(msg);
                if (response == null || !"SUCCESS".equals(response.getBodyFunction())) {
                    String text = response != null ? response.getTextMessage() : res.getString("xmsg_server_not_avail");
                    if (ret == null) {
                        ret = text;
                    }
                    else {
                        ret += '\n' + text;
                    }
                }
            }
            return ret;
        }


        public void run() {
            // Any flag except MAKE and RUN blocks, since PreviewThread starts this worker while
            // holding RUN.
            if (theEditorManager.isAction(EditorManager.ACTION_ANY ^ (EditorManager.ACTION_MAKE | EditorManager.ACTION_RUN))) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            boolean cancel = false;
            boolean validName = false;
            if (theEditorManager.tempChangeSnapShot.isNewProject() && !theEditorManager.tempChangeSnapShot.update()) {
                return;
            }
            // checkOnSave must be exactly true here. Failed checks only show the report and a
            // message; nothing in this worker sets cancel, so the temporary save continues.
            String autoCheck = theEditorManager.getEditorModel().getProjectProperty("checkOnSave");
            if ("true".equals(autoCheck)) {
                ConsistencyCheckReport report = theEditorManager.checkConsistency();
                theEditorManager.getEditorModel().getFormManager().updateProjectCheck(report);
                if (!report.ok() || report.infosFound()) {
                    theEditorManager.getEditorModel().getFormManager().showProjectCheck();
                }
                if (!report.ok()) {
                    XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                                               res.getString("xtit_consistency_check_failed"),
                                               res.getString("xmsg_consistency_check_failed2"),
                                               0);
                }
            }
            if (!cancel) {
                autoCheck = theEditorManager.getEditorModel().getProjectProperty("check508OnSave");
                if ("true".equals(autoCheck)) {
                    ConsistencyCheckReport report = theEditorManager.check508Compliance();
                    theEditorManager.getEditorModel().getFormManager().update508Check(report);
                    if (!report.ok()) {
                        theEditorManager.getEditorModel().getFormManager().show508Check();
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                                               res.getString("xtit_508_check_failed"),
                                               res.getString("xmsg_508_check_failed2"),
                                               0);
                    }
                }
            }

            String displayName = null;

            // Loops until a name passes CheckName or the user cancels; an invalid name is blanked
            // so the dialog appears again.
            while (!validName && !cancel) {


                if (projectName == null || projectName == "") {
                    displayName = theEditorManager.getEditorModel().getProjectTitle(false);
                    InputDialog dlg = XFDialog.createInputDialog(theEditorManager.theBuilder.editorFrame,
                                             res.getString("xtit_Save_Project"));
                    dlg.addInputField("id", res.getString("xfld_Project_id"), projectName);
                    dlg.addInputField("name", res.getString("xfld_Project_Name"), displayName);
                    dlg.show();
                    if (dlg.getResult() != XFDialog.OK) {
                        projectName = null;
                        displayName = null;
                    }
                    else {
                        projectName = dlg.getInputValue("id");
                        displayName = dlg.getInputValue("name");
                    }
                }
                if (projectName == null) {
                    cancel = true;
                    continue;
                }
                else if (!CheckName.checkName(projectName)) {
                    XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                            res.getString("xtit_Save_Project"),
                            MessageFormat.format(res.getString("xmsg_invalid_project_name"), new Object[] { projectName }),
                            0);
                    projectName = "";
                    continue;
                }
                else {
                    validName = true;
                }

            }
            if (!cancel) {
                if (displayName != null) {
                    theEditorManager.getEditorModel().setProjectTitle(displayName);
                }
                // subdir becomes the caller's prefix plus the project name, e.g. tmp/ plus demo
                // gives tmp/demo.
                subdir += projectName;
                theEditorManager.getEditorModel().setProjectName(projectName);
                theEditorManager.theEditorView.setTitle(theEditorManager.getEditorModel().getProjectTitle(true));
                String opResult = "";


                // A tag file is written first without a suffix; savedTag records whether that
                // worked so the tag can be deleted after a successful save.
                opResult = theEditorManager.saveDocument(projectName, "-tag", null, theEditorManager.getEditorModel().MainDocument.createElement("tag"), subdir);
                boolean savedTag = opResult == null;

                theEditorManager.tempChangeSnapShot.update();

                Vector<String> files = new Vector<String>();
                Vector<String> errorMsg = new Vector<String>();
                Vector<String> statusMsg = new Vector<String>();
                Vector<Object> data = new Vector<Object>();
                savedFiles = 0;
                // saveTempProject sets saveAll, so on that path every file below is listed
                // whatever the work snapshot says.
                if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.SCHEMA_CHANGED)
                        || theEditorManager.lastChangeSnapShot.isNewProject()
                        || saveAll) {
                    files.add("-Schema");
                    data.add(XFDomHelperClient.getInstance().cloneNode(theEditorManager.getEditorModel().getDataManager().getDataModel()));
                    statusMsg.add(res.getString("xmsg_Saving_Schema"));
                    errorMsg.add(res.getString("ymsg_error_save_schema"));
                }
                // Each form is written as -GUIModel plus its name; idx numbers the forms for the
                // status text and counts every form, saved or not.
                Iterator it = theEditorManager.getFormManager().getFormModelVector().iterator();
                int idx = 1;
                while (it.hasNext()) {
                    FormModel fm = (FormModel) it.next();
                    if (theEditorManager.lastChangeSnapShot.formModelChanged(fm)
                            || theEditorManager.lastChangeSnapShot.isNewProject()
                            || saveAll) {
                        String guiString = fm.getRootPanel().getFormModelwithLayout(false, false);
                        files.add("-GUIModel" + fm.getName());
                        data.add(guiString);
                        statusMsg.add(MessageFormat.format(res.getString("xmsg_Saving_GUIModel_"), new Object[] { String.valueOf(idx) }));
                        // The literal {0} is passed as the second argument so the formatted text
                        // keeps a placeholder, which saveFiles fills later with the failure cause.
                        errorMsg.add(MessageFormat.format(res.getString("ymsg_error_save_formmodel_name"), new Object[] { fm.getName(), "{0}" }));
                    }
                    ++idx;
                }
                if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.FORMMODELS_CHANGED)
                        || theEditorManager.lastChangeSnapShot.isNewProject()
                        || saveAll) {
                    files.add("-GUIModel-internal");
                    data.add(theEditorManager.getFormManager().getInternalFormModel());
                    statusMsg.add(res.getString("xmsg_Save_GUIInt"));
                    errorMsg.add(res.getString("ymsg_error_save_formmodel"));
                }
                if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.SCHEMA_CHANGED)
                        || theEditorManager.lastChangeSnapShot.isNewProject()
                        || saveAll) {
                    files.add("-Properties");
                    data.add(theEditorManager.getEditorModel().getDataManager().getProperties());
                    statusMsg.add(res.getString("xmsg_Saving_Properties"));
                    errorMsg.add(res.getString("ymsg_error_save_properties"));
                }
                if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.PROJECT_SETTINGS_CHANGED)
                        || theEditorManager.lastChangeSnapShot.isNewProject()
                        || saveAll) {
                    files.add("-ProjectSettings");
                    data.add(theEditorManager.getEditorModel().getProjectProperties());
                    statusMsg.add(res.getString("xmsg_Saving_prj_setting"));
                    errorMsg.add(res.getString("ymsg_error_save_prj_settings"));
                }

                savedFiles = 0;

                String[] arrFiles = files.toArray(new String[0]);
                Object[] arrData = data.toArray();
                String[] arrStatusMsg = statusMsg.toArray(new String[0]);
                String[] arrErrorMsg = errorMsg.toArray(new String[0]);
                // One step per file plus three for the copy or skip, delete or leave, and finished
                // messages, so four files give seven steps.
                int steps = arrFiles.length + 3;
                theEditorManager.theEditorModel.getFormManager().getStateView().setMax(steps);
                theEditorManager.theEditorModel.getFormManager().getStateView().set("", 0);


                // Files are written with the .xfb___save_file suffix first, so a failure part way
                // leaves the existing final files untouched.
                String result = saveFiles(projectName, subdir, arrFiles, arrData, arrStatusMsg, arrErrorMsg, ".xfb___save_file");

                if (result != null) {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_skip_copy_tmp"));
                    XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                            res.getString("xtit_error"),
                            result, 0);
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
                    // Rolls back only the savedFiles files written before the failure.
                    result = removeFiles(projectName, subdir, arrFiles, ".xfb___save_file", savedFiles);
                    if (result != null) {
                        String warning = res.getString("ymsg_error_delete_tmp");
                        warning = MessageFormat.format(warning, new Object[] { result });
                        XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                res.getString("xtit_warning"),
                                warning,
                                0);
                    }

                    success = false;
                }
                else {
                    theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_copy_tmp_files"));
                    // When copying fails, the suffixed files are left on the server and the user
                    // is warned; success stays false.
                    result = copyAndRemoveExtension(projectName, subdir, arrFiles, ".xfb___save_file");
                    if (result != null) {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_leaving_tmp_files"));
                        String warning = res.getString("ymsg_error_copy_tmp");
                        warning = MessageFormat.format(warning, new Object[] { result });
                        XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                res.getString("xtit_warning"),
                                warning,
                                0);
                        success = false;
                    }
                    else {
                        theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
                        result = removeFiles(projectName, subdir, arrFiles, ".xfb___save_file", savedFiles);
                        if (result != null) {
                            String warning = res.getString("ymsg_error_delete_tmp");
                            warning = MessageFormat.format(warning, new Object[] { result });
                            XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                    res.getString("xtit_warning"),
                                    warning,
                                    0);
                        }
                        success = true;
                    }
                }
                if (success) {
                    if (savedTag) {
                        // Same path the tag was saved under: project/subdir/project-tag.xml. The
                        // delete reply is not examined.
                        String name = projectName + '/' + subdir + '/' + projectName + "-tag.xml";
                        Message m = new Message("DELETE", "empty", new Object[][]{{"file", "String", name}});
                        theEditorManager.send(m);
                    }
                    // Each change category is cleared on the temp snapshot, so the next preview
                    // saves again only after further edits.
                    theEditorManager.tempChangeSnapShot.setUnchanged(ChangeSnapShot.SCHEMA_CHANGED);
                    theEditorManager.tempChangeSnapShot.setUnchanged(ChangeSnapShot.GLOBAL_SETTINGS_CHANGED);
                    theEditorManager.tempChangeSnapShot.setUnchanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                    theEditorManager.tempChangeSnapShot.setUnchanged(ChangeSnapShot.FORMMODELS_CHANGED);
                    theEditorManager.tempChangeSnapShot.setNewProject(false);
                    theEditorManager.savedTemp = true;
                    success = true;
                }
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(
                        MessageFormat.format(res.getString("xmsg_Saving_finished"), new Object[] { String.valueOf(savedFiles) }));
            }
            else {
                theEditorManager.theEditorModel.getFormManager().getStateView().setText(res.getString("xmsg_operation_aborted"));
            }
        }

    }


    /**
     * Writes the global properties to the server; the null project makes saveDocument use
     * ConfigDir/Global-Settings plus .xml as the whole name. It holds ACTION_SAVE and allows only
     * MAKE and RUN alongside.
     */
    public static class SaveGlobalSettingsThread extends XFWorker {
        protected int action = EditorManager.ACTION_SAVE;
        private EditorManager theEditorManager;

        public SaveGlobalSettingsThread(EditorManager em) {
            theEditorManager = em;
        }

        /**
         * Clears this worker's bit and allows the next could-not-connect report.
         */
        public void finish() {
            activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            if (theEditorManager.isAction(EditorManager.ACTION_ANY ^ (EditorManager.ACTION_MAKE | EditorManager.ACTION_RUN))) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            theEditorManager.theEditorModel.getFormManager().getStateView().setMax(2);
            theEditorManager.theEditorModel.getFormManager().getStateView().set("", 0);
            theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_Saving_Global"));
            String opResult = theEditorManager.saveDocument(null, Global.getProperty("ConfigDir") + "/Global-Settings", null, theEditorManager.getEditorModel().getGlobalProperties());

            if (opResult != null) {
                String resMessage = MessageFormat.format(res.getString("ymsg_error_save_global_settings"), new Object[] { opResult });
                theEditorManager.theEditorModel.getFormManager().getStateView().setText(res.getString("xmsg_operation_aborted"));
                if (!resMessage.equals("")) {
                    XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                            res.getString("xtit_error"),
                            resMessage,
                            0);
                }
            }
            else {
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(
                        MessageFormat.format(res.getString("xmsg_Saving_finished"), new Object[] { String.valueOf(1) }));
            }
        }
    }

    /**
     * Saves the project to the server: optional checks, name prompt, existence check, user and
     * date stamp, staged write of changed files, then removal of forms gone from the project and
     * of the local client copy. When writing fails it offers to save on the client instead.
     */
    public static class SaveThread extends XFWorker {
        protected int action = EditorManager.ACTION_SAVE;
        private String projectName = "";
        private int savedFiles = 0;
        public boolean saveAs = false;
        public boolean saveAll = false;
        public boolean checkProject = true;
        private boolean cancel = false;
        public boolean checkExisting = true;
        /**
         * Set by saveProject; when true the busy check is skipped, which saveProjectAndWait needs
         * because its callers may already hold ACTION_OPEN.
         */
        private boolean force = false;
        EditorManager theEditorManager = null;


        public SaveThread(EditorManager mng) {
            theEditorManager = mng;
            // Captured at construction; saveProjectAndWait sets the model's name before calling
            // saveProject so the new name is seen here.
            projectName = theEditorManager.getEditorModel().getProjectName();
        }

        public synchronized void finish() {
            // remove action from activeActions
            activeAction = activeAction &= ~action;
            theEditorManager.showCouldNotConnect();
        }

        private String saveFiles(String project, String subdir, String[] names, Object[] data, String[] messages, String[] errorMsg, String ext) {
            for (int i = 0; i < names.length; i++) {
                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(messages[i]);
                Node nData = null;

                if (data[i] instanceof Node) {
                    nData = (Node) data[i];
                }
                else {
                    Document doc = null;
                    try {
                        doc = XFDomHelperClient.getInstance().UnicodeResource2Document((String) data[i]);
                    }
                    catch (XFormsException e) {
                        String error = errorMsg[i];
                        error = MessageFormat.format(error, new Object[] { e.getMessage() });
                        return error;
                    }
                    nData = doc.getDocumentElement();
                }
                String result = theEditorManager.saveDocument(project, names[i], ext, nData, subdir);
                if (result != null) {
                    String error = errorMsg[i];
                    error = MessageFormat.format(error, new Object[] { result });
                    return error;
                }
                savedFiles++;
            }
            return null;
        }

        private String copyAndRemoveExtension(String project, String subdir, String[] docs, String ext) {
            for (int i = 0; i < docs.length; i++) {
                String dst = project + '/' + (subdir != null ? subdir + '/' : "") + project + docs[i] + ".xml";
                String src = dst + ext;
                Message msg = new Message("COPY", "empty",
                        new Object[][]{
                            {"src", "String", src},
                            {"dst", "String", dst}
                        });
                Message response = theEditorManager.send(msg);
                if (response == null) {
                    return res.getString("xmsg_server_not_avail");
                }
                if (!"SUCCESS".equals(response.getBodyFunction())) {
                    return response.getTextMessage();
                }
            }
            return null;
        }

        private String removeFiles(String project, String subdir, String[] docs, String ext, int len) {
            String ret = null;
            for (int i = 0; i < len; i++) {
                String fname = project + '/' + (subdir != null ? subdir + '/' : "") + project + docs[i] + ".xml" + ext;
                Message msg = new Message("DELETE", "empty", new Object[][]{{"file", "String", fname}});
                Message response = theEditorManager.send(msg);
                if (response == null || !"SUCCESS".equals(response.getBodyFunction())) {
                    String text = response != null ? response.getTextMessage() : res.getString("xmsg_server_not_avail");
                    if (ret == null) {
                        ret = text;
                    }
                    else {
                        ret += '\n' + text;
                    }
                }
            }
            return ret;
        }


        public void run() {
            // Without force, any flag but MAKE or RUN blocks, so MakeThread and RunThread can save
            // while holding their own bits.
            if (!force && theEditorManager.isAction(EditorManager.ACTION_ANY ^ (EditorManager.ACTION_MAKE | EditorManager.ACTION_RUN))) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            activeAction |= action;
            theEditorManager.theEditorModel.getFormManager().getStateView().clear();
            boolean validName = false;

            // a read-only project can only be saved under a new name
            if (!saveAs && !theEditorManager.lastChangeSnapShot.isNewProject()) {
                String acl = theEditorManager.getAclString();
                if (acl != null && acl.indexOf('w') < 0) {
                    saveAs = true;
                }
            }

            // UI settings are copied from the live panes before saving; they are written to the
            // profile after the server attempt.
            theEditorManager.updateUISettings();  // update client UI Settings
            // Without changes, saveAs or saveAll nothing is written, though the project browser is
            // still refreshed at the end.
            if (theEditorManager.lastChangeSnapShot.update() || saveAs || saveAll) {
                String autoCheck = theEditorManager.getEditorModel().getProjectProperty("checkOnSave");
                // Checks run unless checkProject is false or checkOnSave is exactly "false". A
                // failed report lets the user cancel: any dialog result but YES stops the save.
                if (checkProject && !"false".equals(autoCheck)) {
                    ConsistencyCheckReport report = theEditorManager.checkConsistency();
                    theEditorManager.getEditorModel().getFormManager().updateProjectCheck(report);
                    if (!report.ok() || report.infosFound()) {
                        theEditorManager.getEditorModel().getFormManager().showProjectCheck();
                    }
                    if (!report.ok()) {
                        int i = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                                           res.getString("xtit_consistency_check_failed"),
                                                           res.getString("xmsg_consistency_check_failed"),
                                                           XFDialog.YES_NO_OPTION);
                        if (i != XFDialog.YES) {
                            cancel = true;
                        }
                    }
                }
                if (!cancel) {
                    autoCheck = theEditorManager.getEditorModel().getProjectProperty("check508OnSave");
                    if (checkProject && !"false".equals(autoCheck)) {
                        ConsistencyCheckReport report = theEditorManager.check508Compliance();
                        theEditorManager.getEditorModel().getFormManager().update508Check(report);
                        if (!report.ok()) {
                            theEditorManager.getEditorModel().getFormManager().show508Check();
                            int i = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                                               res.getString("xtit_508_check_failed"),
                                                               res.getString("xmsg_508_check_failed"),
                                                               XFDialog.YES_NO_OPTION);
                            if (i != XFDialog.YES) {
                                cancel = true;
                            }
                        }
                    }
                }

                // Existence is checked only for a new project or a save-as; saving an existing
                // project under its own name never asks.
                checkExisting = checkExisting &&
                        (theEditorManager.lastChangeSnapShot.isNewProject() || saveAs);
                String displayName = theEditorManager.getEditorModel().getProjectTitle(false);
                while (!validName && !cancel) {

                    // Prompts when there is no name or on save-as; a cancelled dialog nulls the
                    // name, which ends the loop with cancel set.
                    if (projectName == null || projectName == "" || saveAs) {
                        InputDialog dlg = XFDialog.createInputDialog(theEditorManager.theBuilder.editorFrame,
                         res.getString("xtit_Save_Project"));
                        dlg.addInputField("id", res.getString("xfld_Project_id"), projectName);
                        dlg.addInputField("name", res.getString("xfld_Project_Name"), displayName);
                        dlg.show();
                        if (dlg.getResult() != XFDialog.OK) {
                            projectName = null;
                            displayName = null;
                        }
                        else {
                            projectName = dlg.getInputValue("id");
                            displayName = dlg.getInputValue("name");
                        }
                    }
                    if (projectName == null) {
                        cancel = true;
                        continue;
                    }
                    else if (!CheckName.checkName(projectName)) {
                        XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                                res.getString("xtit_Save_Project"),
                                MessageFormat.format(res.getString("xmsg_invalid_project_name"), new Object[] { projectName }),
                                0);
                        projectName = "";
                        continue;
                    }
                    else {
                        validName = true;
                    }

                }
                // check if project exists
                if (!cancel && checkExisting) {
                    // An exact id match and a match differing only in case each need confirmation;
                    // without a project list from the server the check is skipped.
                    ProjectSet projects = theEditorManager.loadServerProjectList();
                    if (projects != null) {
                        boolean found = false;
                        found = projects.containsId(projectName);
                        if (found) {
                            int i = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                                           res.getString("xtit_Save_Project"),
                                                           res.getString("xmsg_project_exists"),
                                                           XFDialog.YES_NO_OPTION);
                            if (i != XFDialog.YES) {
                                cancel = true;
                            }
                        }
                        else {
                            found = projects.containsIdIgnoreCase(projectName);
                            if (found) {
                                int i = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                                                   res.getString("xtit_Save_Project"),
                                                                   res.getString("xmsg_project_exists_ign_case"),
                                                                   XFDialog.YES_NO_OPTION);
                                if (i != XFDialog.YES) {
                                  cancel = true;
                                }
                            }
                        }
                    }
                }

                if (!cancel) {
                    theEditorManager.getEditorModel().setProjectTitle(displayName != null ? displayName : "");
                    if (saveAs || saveAll) {
                        ChangeSnapShot.newProject(theEditorManager.thisInstance, true);
                    }
                    // After save-as, temp files are removed first, which DeleteTmpThread allows
                    // while SAVE is set, and the temp snapshot is marked fully changed so the next
                    // preview writes a fresh copy.
                    if (saveAs) {
                        // remove temp files
                        XFWorker p = theEditorManager.deleteTmp();
                        try {
                            p.join();
                        }
                        catch (Exception ex) {
                            theEditorLog.warn("could not join deleteTmp thread");
                        }
                        theEditorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
                    }
                    theEditorManager.getEditorModel().setProjectName(projectName);

                    theEditorManager.theEditorView.setTitle(theEditorManager.getEditorModel().getProjectTitle(true));

                    // the form item version has changed, so the project settings need to be saved again
                    String currentFormItemsVersion = theEditorManager.getVersionManager().getCurrentFormItemsVersion();
                    // A null version is stored as an empty string; a differing recorded version
                    // marks project settings changed on both snapshots so -ProjectSettings is
                    // written below.
                    if (currentFormItemsVersion == null) {
                        currentFormItemsVersion = "";
                    }
                    if (!currentFormItemsVersion.equals(theEditorManager.getEditorModel().getProjectFormItemVersion())) {
                        theEditorManager.getEditorModel().setProjectFormItemVersion(currentFormItemsVersion);
                        theEditorManager.lastChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                        theEditorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                    }
                    // Checked again because the steps above may have added changes; a new project
                    // always continues.
                    if (theEditorManager.lastChangeSnapShot.update() || theEditorManager.lastChangeSnapShot.isNewProject()) {

                        String user = "";
                        Locale userLocale = null;
                        // GETUSER supplies the user stamped as modifier; an empty string is used
                        // when the request fails or the parameter is missing.
                        Message m = new Message("GETUSER", "empty", "empty");
                        Message resM = theEditorManager.send(m);
                        if (resM != null && resM.getBodyFunction().equals("SUCCESS")) {
                            if (resM.getParam("user") != null) {
                                Object user0 = resM.getParam("user")[2];
                                user = ((org.w3c.dom.Node) user0).getNodeValue();
                            }
                        }

                        // The locale is requested again with the same rules as initResourceBundle,
                        // only to format the modification date.
                        m = new Message("GETUSERLOCALE", "empty", "empty");
                        resM = theEditorManager.send(m);
                        if (resM != null && resM.getBodyFunction().equals("SUCCESS")) {

                            String lan = null;
                            String country = null;
                            String variant = null;

                            if (resM.getParam("Language") != null) {
                                Node n = (Node) resM.getParam("Language")[2];
                                if (n != null) {
                                    lan = n.getNodeValue();
                                }
                            }
                            if (resM.getParam("Country") != null) {
                                Node n = (Node) resM.getParam("Country")[2];
                                if (n != null) {
                                    country = n.getNodeValue();
                                }
                            }
                            if (resM.getParam("Variant") != null) {
                                Node n = (Node) resM.getParam("Variant")[2];
                                if (n != null) {
                                    variant = n.getNodeValue();
                                }
                            }
                            if (lan != null) {
                                if (variant != null) {
                                    if (country == null) {
                                        country = "";
                                    }
                                    userLocale = new Locale(lan, country, variant);
                                }
                                else {
                                    if (country == null) {
                                        country = "";
                                    }
                                    userLocale = new Locale(lan, country);
                                }
                            }
                        }
                        String date;
                        if (userLocale != null) {

                            // SHORT date and time in the server-reported locale, or in the JVM
                            // default when no locale came back.
                            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, userLocale);
                            date = format.format(Calendar.getInstance(userLocale).getTime());
                        }
                        else {

                            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                            date = format.format(Calendar.getInstance().getTime());

                        }

                        theEditorManager.getEditorModel().setModified(user, date);
                        Vector<String> files = new Vector<String>();
                        Vector<String> errorMsg = new Vector<String>();
                        Vector<String> statusMsg = new Vector<String>();
                        Vector<Object> data = new Vector<Object>();
                        savedFiles = 0;
                        if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.SCHEMA_CHANGED)
                                || theEditorManager.lastChangeSnapShot.isNewProject()
                                || saveAs
                                || saveAll) {
                            files.add("-Schema");
                            data.add(XFDomHelperClient.getInstance().cloneNode(theEditorManager.getEditorModel().getDataManager().getDataModel()));
                            statusMsg.add(res.getString("xmsg_Saving_Schema"));
                            errorMsg.add(res.getString("ymsg_error_save_schema"));
                        }
                        Iterator it = theEditorManager.getFormManager().getFormModelVector().iterator();
                        int idx = 1;
                        while (it.hasNext()) {
                            FormModel fm = (FormModel) it.next();
                            // Each form tree is reorganized before its layout is serialized,
                            // whether the form is saved or not.
                            fm.reorganizeTree();

                            if (theEditorManager.lastChangeSnapShot.formModelChanged(fm)
                                    || theEditorManager.lastChangeSnapShot.isNewProject()
                                    || saveAs
                                    || saveAll) {
                                String guiString = fm.getRootPanel().getFormModelwithLayout(false, false);
                                files.add("-GUIModel" + fm.getName());
                                data.add(guiString);
                                statusMsg.add(MessageFormat.format(res.getString("xmsg_Saving_GUIModel_"), new Object[] { String.valueOf(idx) }));
                                errorMsg.add(MessageFormat.format(res.getString("ymsg_error_save_formmodel_name"), new Object[] { fm.getName(), "{0}" }));
                            }
                            ++idx;
                        }
                        if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.FORMMODELS_CHANGED)
                                || theEditorManager.lastChangeSnapShot.isNewProject()
                                || saveAs
                                || saveAll) {
                            files.add("-GUIModel-internal");
                            data.add(theEditorManager.getFormManager().getInternalFormModel());
                            statusMsg.add(res.getString("xmsg_Save_GUIInt"));
                            errorMsg.add(res.getString("ymsg_error_save_formmodel"));
                        }
                        if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.SCHEMA_CHANGED)
                                || theEditorManager.lastChangeSnapShot.isNewProject()
                                || saveAs
                                || saveAll) {
                            files.add("-Properties");
                            data.add(theEditorManager.getEditorModel().getDataManager().getProperties());
                            statusMsg.add(res.getString("xmsg_Saving_Properties"));
                            errorMsg.add(res.getString("ymsg_error_save_properties"));
                        }
                        if (theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.PROJECT_SETTINGS_CHANGED)
                                || theEditorManager.lastChangeSnapShot.isNewProject()
                                || saveAs
                                || saveAll) {
                            files.add("-ProjectSettings");
                            data.add(theEditorManager.getEditorModel().getProjectProperties());
                            statusMsg.add(res.getString("xmsg_Saving_prj_setting"));
                            errorMsg.add(res.getString("ymsg_error_save_prj_settings"));
                        }

                        String[] arrFiles = files.toArray(new String[0]);
                        Object[] arrData = data.toArray();
                        String[] arrStatusMsg = statusMsg.toArray(new String[0]);
                        String[] arrErrorMsg = errorMsg.toArray(new String[0]);
                        int steps = arrFiles.length + 3;
                        theEditorManager.theEditorModel.getFormManager().getStateView().setMax(steps);
                        theEditorManager.theEditorModel.getFormManager().getStateView().set("", 0);

                        boolean askForLocal = false;
                        // The real save uses no subdirectory, so files land at
                        // project/project-Schema.xml and so on.
                        String result = saveFiles(projectName, null, arrFiles, arrData, arrStatusMsg, arrErrorMsg, ".xfb___save_file");

                        if (result != null) {
                            theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_skip_copy_tmp"));
                            XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                    res.getString("xtit_error"),
                                    result, 0);
                            theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
                            result = removeFiles(projectName, null, arrFiles, ".xfb___save_file", savedFiles);
                            if (result != null) {
                                String warning = res.getString("ymsg_error_delete_tmp");
                                warning = MessageFormat.format(warning, new Object[] { result });
                                XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                        res.getString("xtit_warning"),
                                        warning,
                                        0);
                            }
                            // cannot save on server, offer saving on client
                            askForLocal = true;
                            success = false;
                        }
                        else {
                            theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_copy_tmp_files"));
                            result = copyAndRemoveExtension(projectName, null, arrFiles, ".xfb___save_file");
                            if (result != null) {
                                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_leaving_tmp_files"));
                                String warning = res.getString("ymsg_error_copy_tmp");
                                warning = MessageFormat.format(warning, new Object[] { result });
                                XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                        res.getString("xtit_warning"),
                                        warning,
                                        0);
                                success = false;
                            }
                            else {
                                theEditorManager.theEditorModel.getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
                                result = removeFiles(projectName, null, arrFiles, ".xfb___save_file", savedFiles);
                                if (result != null) {
                                    String warning = res.getString("ymsg_error_delete_tmp");
                                    warning = MessageFormat.format(warning, new Object[] { result });
                                    XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                            res.getString("xtit_warning"),
                                            warning,
                                            0);
                                }
                                success = true;
                            }
                        }

                        // UI settings and user settings are saved whether or not the server save
                        // succeeded.
                        theEditorManager.saveClientUISettings();  // save client UI settings on client
                        theEditorManager.getEditorModel().saveUserSettings();
                        if (success) {
                            theEditorManager.setUnchanged();
                            theEditorManager.lastChangeSnapShot.setNewProject(false);
                            theEditorManager.saved = true;
                            // After success the server's file list is compared with the open
                            // forms: an entry such as demo-GUIModelOrder.xml is cut between
                            // GUIModel and the last dot to Order, and a form not in the project is
                            // deleted from the server. The -internal model is skipped.
                            String[] details = theEditorManager.loadProjectDetails();
                            Vector<String> names = new Vector<String>();
                            it = theEditorManager.getEditorModel().getFormManager().getFormModelVector().iterator();
                            while (it.hasNext()) {
                                names.add(((FormModel) it.next()).getName());
                            }

                            // remove forms from the server that no longer exist in the project
                            if (details != null) {
                                for (int i = 0; i < details.length; i++) {
                                    // idx, the form counter above, is reused here as the position
                                    // of GUIModel within the entry.
                                    if ((idx = details[i].indexOf("GUIModel")) >= 0
                                        && (details[i].indexOf("-internal") < 0)) {
                                        int idx2 = details[i].lastIndexOf('.');
                                        String formName = details[i].substring(idx + "GUIModel".length(), idx2);
                                        if (!names.contains(formName)) {
                                            theEditorManager.deleteFormFromServer(formName);
                                        }
                                    }
                                }
                            }
                            theEditorManager.theEditorModel.getFormManager().getStateView().setNext(MessageFormat.format(res.getString("xmsg_Saving_finished"), new Object[]{String.valueOf(savedFiles)}));

                            // The local client copy is removed once the server holds the project.
                            theEditorManager.deleteCurrentProjectFromClient();

                            theEditorManager.getSecurityManager().setSaveAsEnabled(true);

                            success = true;
                        }
                        else {
                            theEditorManager.theEditorModel.getFormManager().getStateView().setText(res.getString("xmsg_operation_aborted"));
                            // Only a failed write offers the client-side save; a failed copy does
                            // not.
                            if (askForLocal) {
                                int i = XFDialog.showConfirmDialog(theEditorManager.getXFormsBuilder().editorFrame,
                                        res.getString("xtit_warning"),
                                        res.getString("xmsg_save_on_client"),
                                        XFDialog.YES_NO_OPTION);
                                if (i == XFDialog.YES) {
                                    XFWorker worker = theEditorManager.saveCurrentProjectToClient();
                                    try {
                                        worker.join();
                                    }
                                    catch (InterruptedException e) {
                                        theEditorLog.warn("Save Thread was interrupted.");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs on every path, including cancelled and no-change saves.
            theEditorManager.theEditorView.getProjectBrowser().updateTree();
        }
    }

    /**
     * Starts a SaveThread that also checks for existing names and runs the consistency checks.
     */
    public XFWorker saveProject(boolean saveAs, boolean saveAll, boolean force) {
        return saveProject(saveAs, saveAll, true, true, force);
    }

    public XFWorker saveProject(boolean saveAs, boolean saveAll, boolean checkExisting, boolean force) {
        return saveProject(saveAs, saveAll, checkExisting, true, force);
    }

    /**
     * Resets saved, configures and starts the worker, and returns it so callers can join it and
     * read success.
     */
    public XFWorker saveProject(boolean saveAs, boolean saveAll, boolean checkExisting, boolean checkProject, boolean force) {
        saved = false;

        SaveThread p = new SaveThread(this);
        p.saveAs = saveAs;
        p.saveAll = saveAll;
        p.checkExisting = checkExisting;
        p.checkProject = checkProject;
        p.force = force;
        p.start();
        return p;
    }

    /**
     * Loads the ACL for this project from the server.
     *
     * @return The ACL string or <code>null</code> if it could not be acquired
     *          for some reason.
     */
    private String getAclString() {
        // send all form names with the request
        StringBuffer forms = new StringBuffer();
        // Form names are joined with commas, e.g. Main,Order, and sent with the project name.
        List l = theEditorModel.getFormManager().getFormModelVector();
        if (l != null) {
          boolean first = true;
          for (Iterator it = l.iterator(); it.hasNext(); ) {
            if (!first) {
              forms.append(',');
            }
            first = false;
            FormModel fm = (FormModel) it.next();
            forms.append(fm.getName());
          }
        }

        Message msg = new Message("GETPROJECTACL", "", new Object[][] {
            { "name", "String", theEditorModel.getProjectName() },
            { "forms", "String", forms.toString() }});

        // The local res hides the static bundle within this method. Returns the acl parameter's
        // text, or null when there is no reply or no acl.
        Message res = send(msg);
        if (res != null) {
           Object[] o = res.getParam("acl");
            if (o != null) {
                Node n = (Node) o[2];
                if (n != null) {
                    return n.getNodeValue();
                }
            }
        }

        return null;
    }

    /**
     * Always saves everything, into subdir plus the project name; PreviewThread passes tmp/.
     */
    public XFWorker saveTempProject(String subdir) {
        saved = false;

        SaveTempThread p = new SaveTempThread(this);
        p.saveAll = true;
        p.subdir = subdir;
        p.start();
        return p;
    }


    public String saveDocument(String project, String ext, String fileext, Object node) {
        return saveDocument(project, ext, fileext, node, null);
    }

    /**
     * Builds a save request named project/subdir/project+ext.xml, or ext.xml alone when project is
     * null, e.g. demo/tmp/demo/demo-Schema.xml. fileext, when given, goes as the ext parameter.
     * Returns null on SUCCESS, the server text plus a newline on failure, or the not-available
     * message without a reply.
     */
    public String saveDocument(String project, String ext, String fileext, Object node, String subdir) {
        Message tmsg = null;
        // subdir gains its trailing slash here; null becomes an empty string.
        subdir = (subdir != null ? subdir + "/" : "");
        Object[][] params;
        if (node instanceof Node) {
            if (project != null) {
                if (fileext != null) {
                    params = new Object[][]{
                        {"name", "String", project + '/' + subdir + project + ext + ".xml"},
                        {"DATA", "XML", (Node) node},
                        {"ext", "String", fileext},
                    };
                }
                else {
                    params = new Object[][]{
                        {"name", "String", project + '/' + subdir + project + ext + ".xml"},
                        {"DATA", "XML", (Node) node}
                    };
                }
            }
            else {
                if (fileext != null) {
                    params = new Object[][]{
                        {"name", "String", ext + ".xml"},
                        {"DATA", "XML", (Node) node},
                        {"ext", "String", fileext},
                    };
                }
                else {
                    params = new Object[][]{
                        {"name", "String", ext + ".xml"},
                        {"DATA", "XML", (Node) node},
                    };
                }
            }
        }
        else {
            // A value that is not a DOM Node, null included, takes the project path form whatever
            // project holds.
            if (fileext != null) {
                params = new Object[][]{
                    {"name", "String", project + '/' + subdir + project + ext + ".xml"},
                    {"DATA", "XML", (Node) node},
                    {"ext", "String", fileext},
                };
            }
            else {
                params = new Object[][]{
                    {"name", "String", project + '/' + subdir + project + ext + ".xml"},
                    {"DATA", "XML", (Node) node}
                };
            }
        }
        tmsg = new Message("save", "empty", params);
        Message resM = send(tmsg);
        if (resM != null) {
            if (resM.getBodyFunction().equals("SUCCESS")) {
                return null;
            }
            return resM.getTextMessage() + '\n';
        }
        else {
            return res.getString("xmsg_server_not_avail");
        }
    }

    public XFWorker makeProject() {
        XFWorker p = new MakeThread(this);
        p.start();
        return p;
    }

    /**
     * subdir is set before start so run sees it.
     */
    public XFWorker makeTempProject(String subdir) {
        XFWorker p = new MakeTempThread(this);
        ((MakeTempThread) p).subdir = subdir;
        p.start();
        return p;
    }


    /**
     * Lets the user pick a server project; returns null and starts nothing when the dialog returns
     * no project.
     */
    public XFWorker deleteProject() {
        Project prj = ProjectTable.showTableDialog(theBuilder.editorFrame,
                getUserLocale(),
                res.getString("xtit_delete_project"),
                loadServerProjectList());
        if (prj != null) {
            XFWorker p = new DeleteThread(this);
            ((DeleteThread) p).toDelete = prj.getId();
            p.start();
            return p;
        }
        return null;
    }

    public XFWorker runProject() {
        XFWorker p = new RunThread(this);
        p.start();
        return p;
    }

    public XFWorker previewProject(boolean openBrowser) {
        PreviewThread p = new PreviewThread(this);
        p.openBrowser = openBrowser;
        p.start();
        return (XFWorker) p;
    }


    /**
     * Returns whether the application may exit. Without askForSave or unsaved edits ret stays NO
     * and exit proceeds; YES saves and falls through to NO; CANCEL and CLOSED reach the empty
     * default and keep the editor open.
     */
    public boolean finish(boolean askForSave) {
        boolean doExit = false;
        int ret = XFDialog.NO;
        if (askForSave && changed()) {
          ret = XFDialog.showConfirmDialog(theBuilder.editorFrame,
                    res.getString("xtit_Exit_XFBuilder"),
                    res.getString("xmsg_Discard_unsaved_exit"),
                    XFDialog.YES_NO_CANCEL_OPTION);
        }

        switch (ret) {
            case XFDialog.YES :
              saveProjectAndWait();
            case XFDialog.NO :
              doExit = true;
              break;
            default :
        }
        return doExit;
    }

    /**
     * Saves the current project, asking the user for new project name.
     */
    public void saveProjectAndWait() {
        // Loops until a save is started or the user cancels the name dialog. An invalid name
        // prompts again; a name equal to the current one skips the existence check, while an
        // existing other project must be confirmed, and NO asks for a name again.
        boolean saveok = false;
        while (saveok == false) {
            String projectName = getEditorModel().getProjectName();
            String displayName = getEditorModel().getProjectTitle(false);
            InputDialog dlg = XFDialog.createInputDialog(theBuilder.editorFrame, res.getString("xtit_Save_Project"));
            dlg.addInputField("id", res.getString("xfld_Project_id"), projectName);
            dlg.addInputField("name", res.getString("xfld_Project_Name"), displayName);
            dlg.show();
            if (dlg.getResult() != XFDialog.OK) {
                projectName = null;
                displayName = null;
            }
            else {
                projectName = dlg.getInputValue("id");
                displayName = dlg.getInputValue("name");
            }

            if (projectName == null) {
                break;
            }
            else if (CheckName.checkName(projectName)) {
                // check if the project exists
                int doSave = XFDialog.YES;
                if (!projectName.equals(getEditorModel().getProjectName())) {
                    ProjectSet prjs = loadServerProjectList();
                    if (prjs != null) {
                        boolean found = false;
                        found = prjs.containsId(projectName);
                        if (found) {
                            doSave = XFDialog.showConfirmDialog(theBuilder.editorFrame, res.getString("xtit_Save_Project"), res.getString("xmsg_project_exists"), XFDialog.YES_NO_OPTION);
                        }
                        else {
                            found = prjs.containsIdIgnoreCase(projectName);
                            if (found) {
                                doSave = XFDialog.showConfirmDialog(theBuilder.editorFrame, res.getString("xtit_Save_Project"), res.getString("xmsg_project_exists_ign_case"), XFDialog.YES_NO_OPTION);
                            }
                        }
                    }
                }
                if (doSave == XFDialog.YES) {
                    saveok = true;
                    getEditorModel().setProjectName(projectName);
                    // checkExisting is false because it was checked above; force is true so the
                    // save starts even while the caller holds ACTION_OPEN, as OpenProjectThread
                    // does. The join blocks until the save worker ends.
                    XFWorker p = saveProject(false, true, false ,true);
                    try {
                        p.join();
                    }
                    catch (InterruptedException e) {
                        theEditorLog.error("Exception joining Save Thread: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs on its own thread so waiting and dialogs do not block the caller. Open or run actions
     * do not delay exit; an active delete, make or save either ends the attempt when waitForExit
     * is false or is polled every 100 ms until it finishes.
     */
    public void exit(boolean askForSave, final boolean waitForExit) {
        Thread p = new Thread() {
            public void run() {
                if (isAction(EditorManager.ACTION_DELETE)
                        || isAction(EditorManager.ACTION_MAKE)
                        || isAction(EditorManager.ACTION_SAVE)) {
                    if (!waitForExit) {
                        return;
                    }

                    // wait for current action to finish
                    synchronized(this) {
                        while (isAction(EditorManager.ACTION_DELETE)
                               || isAction(EditorManager.ACTION_MAKE)
                               || isAction(EditorManager.ACTION_SAVE)) {
                            try {
                                // Inside run, this and currentThread() are the same thread object,
                                // so the monitor held by the synchronized block is the one wait
                                // needs.
                                currentThread().wait(100);
                            }
                            catch (InterruptedException e) {
                                theEditorLog.warn("Thread was interrupted while waiting for another action to finish.");
                            }
                        }
                    }
                }
                // cleanup runs only when finish allows exiting.
                if (finish(askForSave)) {
                    theBuilder.cleanup();
                }
            }
        };
        p.start();
    }


    public void destroy() {
        if (theEditorModel != null
                && theEditorModel.getFormManager() != null) {
            theEditorModel.getFormManager().destroy();
        }
    }

    /**
     * Loads global settings from the current server and local sources.
     * @return 1 if the global settings were processed, 0 if processing was aborted
     */
    public int loadGlobalSettings() {
        // Precedence for each key: a builder parameter of the same name, else the server value,
        // else the local default. The local GlobalSettings.xml is required; the server part is
        // optional.
        theEditorLog.info("Loading global settings");
        Element globalSettings;
        try {
            globalSettings = (Element) XFDomHelperClient.getInstance().cleanDom(
                               XFDomHelperClient.getInstance().Resource2Node(
                                 localResourceHandler.getResource(
                                         Global.getProperty("XMLPath") + "/" + "GlobalSettings.xml"),
                                getEditorModel().MainDocument)
                               );
        } catch (XFResourceException e) {
            // Error dialogs have no parent until the editor frame exists.
            if (theBuilder.editorFrame == null) {
              XFDialog.showMessageDialog(null, res.getString("xtit_error"), e.getLocalizedMessage(getUserLocale()), 0);
            } else {
              XFDialog.showMessageDialog(theBuilder.editorFrame, res.getString("xtit_error"), e.getLocalizedMessage(getUserLocale()), 0);
            }
            return 0;
        } catch (XFormsException e) {
            if (theBuilder.editorFrame == null) {
              XFDialog.showMessageDialog(null, res.getString("xtit_error"), e.getMessage(), 0);
            } else {
              XFDialog.showMessageDialog(theBuilder.editorFrame, res.getString("xtit_error"), e.getMessage(), 0);
            }
            return 0;
        }

        NodeList nl = globalSettings.getElementsByTagName("property");
        for (int i = 0; i < nl.getLength(); ++i) {
            Element prop = (Element) nl.item(i);
            String key = prop.getAttribute("key");
            String defVal;
            // if parameters have been passed, get the parameter value
            if (theBuilder.getParameter(key) != null) {
                // A builder parameter overrides the default from the file.
                defVal = theBuilder.getParameter(key);
            } else {
                defVal = prop.getAttribute("default");
            }
            getEditorModel().setGlobalProperty(key, defVal);
        }

        Message resM = send(new Message("LOADGLOBALSETTINGS", "empty", "empty"));
        if (resM != null) {
            if (resM.getBodyFunction().equals("SUCCESS")) {
                if (resM.getParam("GLOBALSETTINGS") != null) {
                    Node serverGlobalSettings =
                            theEditorModel.MainDocument.importNode((Element) resM.getParam("GLOBALSETTINGS")[2], true);
                    NodeList props = serverGlobalSettings.getChildNodes();
                    for (int i = 0; i < props.getLength(); ++i) {

                        // Only child elements with content are applied; empty ones keep the local
                        // value.
                        if (props.item(i).getFirstChild() != null) {
                            String paramname = props.item(i).getNodeName();
                            String value = props.item(i).getFirstChild().getNodeValue();
                            // If parameters have been passed, use parameter value
                            if (theBuilder.getParameter(paramname) != null) {
                                value = theBuilder.getParameter(paramname);
                            }

                            getEditorModel().setGlobalProperty(paramname, value);
                        }
                    }
                }
            }
            // Any reply, even a non-SUCCESS one, marks the settings loaded and clears the
            // global-settings change flag; without a reply both stay as they were.
            globalPropertiesLoaded = true;
            lastChangeSnapShot.setUnchanged(ChangeSnapShot.GLOBAL_SETTINGS_CHANGED);
        }
        // Returns 1 even when the server part fails; only a local read or parse failure gives 0.
        return 1;
    }



    /**
     * Loads the client settings from the local configuration file into the global properties.
     */
    public void loadClientSettings() {
        // Every child of the root of ClientSettings.xml becomes a global property named after the
        // element, with its trimmed text or an empty string when it has no content. Read or parse
        // failures are logged and leave the properties as they were.
        try {
            Object settingsData = null;
            try {
                settingsData = getLocalResourceHandler().getResource(Global.getProperty("XMLPath") + "/" + "ClientSettings.xml");
            }
            catch (XFormsException ex1) {
                theEditorLog.error(ex1.getMessage());
            }
            Document settings = XFDomHelperClient.getInstance().Resource2Document((byte[]) settingsData);
            if (settings != null) {
                Node settingN = XFDomHelperClient.getInstance().cleanDom(settings.getDocumentElement());
                NodeList setlist = settingN.getChildNodes();

                for (int i = 0; i < setlist.getLength(); i++) {
                    String value = "";
                    if (setlist.item(i).hasChildNodes()) {
                        value = setlist.item(i).getFirstChild().getNodeValue().trim();
                    }
                    Global.setProperty(setlist.item(i).getNodeName(), value);

                }
            }
            else {
                theEditorLog.warn("Could not load local client-settings");
            }

        }
        catch (Exception e) {
            theEditorLog.warn("Could not load local client-settings", e);
        }
    }

    public XFWorker openProject(String name) {
        OpenProjectThread ot = new OpenProjectThread(this);
        ot.setTarget(name);
        ot.start();
        return ot;
    }

    public XFWorker openProject() {
        OpenProjectThread ot = new OpenProjectThread(this);
        ot.start();
        return ot;
    }

    /**
     * Opens a project from the merged local and server lists, letting the user choose the local
     * copy when both exist. Saving and HTML editing are disabled while loading; finish re-enables
     * them, undo and checks on every path and restores the info pane.
     */
    public static class OpenProjectThread extends XFWorker {
        protected int action = EditorManager.ACTION_OPEN;
        String name = null;
        EditorManager theEditorManager = null;
        private ExpandableSplitPane.State state;

        public OpenProjectThread(EditorManager mng) {
            theEditorManager = mng;
        }

        public void setTarget(String target) {
            name = target;
        }

        public synchronized void finish() {
            // reset default settings
            activeAction = activeAction &= ~action;
            theEditorManager.getEditorModel().getFormManager().resetInfoPaneState(state);
            theEditorManager.getSecurityManager().setHtmlOutputEditable(true);
            theEditorManager.getSecurityManager().setSaveEnabled(true);
            theEditorManager.getUndoManager().setLocked(false);
            theEditorManager.setConsistencyChecksEnabled(true);
            theEditorManager.showCouldNotConnect();
        }

        public void run() {
            // remember infoPane state;
            state = theEditorManager.getEditorModel().getFormManager().saveInfoPaneState();
            if (theEditorManager.isAction(EditorManager.ACTION_ANY)) {
                action = EditorManager.ACTION_NONE;
                return;
            }
            // Sets the OPEN bit; the temp delete and forced saves started below both allow it.
            activeAction = activeAction |= action;

            // disable html editor
            theEditorManager.getSecurityManager().setHtmlOutputEditable(false);
            // disable saving as long as opening is not finished successfully
            theEditorManager.getSecurityManager().setSaveEnabled(false);

            theEditorManager.theEditorModel.getFormManager().getStateView().clear();

            // YES saves through saveProjectAndWait first; CANCEL or closing the dialog abandons
            // the open.
            boolean doLoad = true;
            if (theEditorManager.changed()) {
                int i = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                        res.getString("xtit_Load_Project"),
                        res.getString("xmsg_Discard_unsaved1"),
                        XFDialog.YES_NO_CANCEL_OPTION);

                switch (i) {
                    case XFDialog.CLOSED :
                    case XFDialog.CANCEL :
                        doLoad = false;
                        break;
                    case XFDialog.YES :
                        theEditorManager.saveProjectAndWait();
                        break;
                }
            }

            if (!doLoad) {
                return;
            }

            boolean settingsChanged = false;
            boolean propertiesChanged = false;

            // disable undo action
            theEditorManager.getUndoManager().setLocked(true);

            // remove temp files
            XFWorker delThread = theEditorManager.deleteTmp();
            try {
                delThread.join();
            } catch (InterruptedException e1) {
                theEditorLog.warn("could not join deleteTmp thread");
            }

            // testConnection suppresses connection error dialogs for its own probe, so the list
            // requests after it are the ones that can report.
            boolean connection = theEditorManager.testConnection();   // is the server online?
            ProjectSet localPrj = theEditorManager.loadClientProjectList();       // get the information about all local projects
            ProjectSet projects = theEditorManager.loadProjectList();

            // With no projects, the user gets a warning when the server is up, otherwise only a
            // state line.
            if (projects.isEmpty()){
                if (connection) {
                     XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                             res.getString("xtit_warning"),
                             res.getString("xmsg_no_projects"),
                             0);
                 }
                 else {
                    theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Error_while_loading5"), 1);
                 }
            }
            else {
                // A name given through setTarget skips the selection dialog.
                if (name == null){
                    name = OpenProjectDialog.showDialog(theEditorManager.getXFormsBuilder().editorFrame,
                        projects,
                        theEditorManager.getEditorModel().getProjectName(),
                        theEditorManager.getUserLocale());
                }

                if (name != null && !name.trim().equals("")) {

                    if (projects == null){
                        XFDialog.showMessageDialog(theEditorManager.getXFormsBuilder().editorFrame,
                            res.getString("xtit_error"),
                            res.getString("xmsg_error_load_prj_list_open"),
                            0);
                        return ;
                    }

                    // Names not in the merged list are reported and nothing is loaded.
                    boolean found = projects.containsId(name);
                    if (!found) {
                          String message =
                            MessageFormat.format(res.getString("xmsg_could_not_open_project"), new String[] { name });
                          XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                              res.getString("xtit_ErrorLoadingProject"),
                              message,
                              0);
                    }
                    else {
                        // the project is known

                        if (localPrj.containsId(name)) {
                            // that project is also local

                            if (connection) {
                                // active server connection
                                LocalProjectManager mng = new LocalProjectManager(theEditorManager.profileResHandler);
                                // The creator and creation date of the local copy appear in the
                                // question when known; otherwise the project name does.
                                LocalProjectManager.ProjectDetails det = mng.getDetails(name);
                                String message;
                                if (det != null) {
                                    message = res.getString("xmsg_local_copy_choice_det");
                                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, theEditorManager.getUserLocale());
                                    String dateStr = df.format(det.getCreated());
                                    message = MessageFormat.format(message, new String[] {
                                                                   det.getCreator(), dateStr });
                                }
                                else {
                                    message = res.getString("xmsg_local_copy_choice");
                                    message = MessageFormat.format(message, new String[] { name });
                                }
                                // ask whether to open the local copy or the server version
                                ConfirmDialog dlg = XFDialog.createConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                      res.getString("xtit_open_project"),
                                      message,
                                      XFDialog.YES_NO_CANCEL_OPTION);
                                // The Yes and No buttons are relabeled local and server.
                                dlg.setYesButtonCaption(res.getString("xbut_local"));
                                dlg.setNoButtonCaption(res.getString("xbut_server"));
                                dlg.show();
                                int r = dlg.getResult();
                                // Result YES opens the local copy and ends the thread; NO falls
                                // through to the server load below; any other result ends the
                                // open.
                                switch (r) {
                                    case XFDialog.YES:
                                        XFWorker w = theEditorManager.openProjectFromClient(name);
                                        try {
                                            w.join();
                                        }
                                        catch (InterruptedException e) {
                                            theEditorLog.error("interrupted while loading");
                                        }
                                    return;

                                    case XFDialog.NO:
                                    break;

                                    default:
                                    return;
                                }

                            }

                            else {
                                // server down, only local version
                                LocalProjectManager mng = new LocalProjectManager(theEditorManager.profileResHandler);
                                LocalProjectManager.ProjectDetails det = mng.getDetails(name);
                                String message;
                                if (det != null) {
                                message = res.getString("xmsg_local_copy_exists_details");
                                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, theEditorManager.getUserLocale());
                                String dateStr = df.format(det.getCreated());
                                message = MessageFormat.format(message, new String[] {
                                                                   det.getCreator(), dateStr });
                                }
                                else {
                                message = res.getString("xmsg_local_copy_open");
                                message = MessageFormat.format(message, new String[] { name });
                                }

                                // With the server down, the local copy is the only choice; any
                                // result other than YES ends the open.
                                int r = XFDialog.showConfirmDialog(theEditorManager.theBuilder.editorFrame,
                                res.getString("xtit_open_project"),
                                message,
                                XFDialog.YES_NO_OPTION);


                                if (r != XFDialog.YES) {
                                    return;
                                }
                                XFWorker w = theEditorManager.openProjectFromClient(name);
                                try {
                                    w.join();
                                }
                                catch (InterruptedException e) {
                                    theEditorLog.error("interrupted while loading");
                                }
                                return;
                            }
                        }



                        // Progress starts at two steps and grows by the number of form models in
                        // the reply, so three forms give five.
                        int statesteps = 2;

                        theEditorManager.theEditorModel.getFormManager().getStateView().setMax(statesteps);

                        theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Loading_Project"), 0);

                        // part all asks for schema, project settings, properties and form models
                        // in one reply.
                        Message response = theEditorManager.send(new Message("LOADPROJECT", "empty",
                                         new Object[][]{
                                         {"name", "String", name},
                                         {"part", "String", "all"}
                                         }));
                        if (response != null) {
                            if (response.getBodyFunction().equals("SUCCESS")) {
                                Node schema = null;
                                Node guimodel = null;
                                Node projectSettings = null;
                                Node properties = null;

                                // The data model is reset before the new parts are applied.
                                theEditorManager.theEditorModel.getDataManager().resetDataModel();
                                // update progess bar to match number of forms

                                NodeList nl = ((Element) response.getParam("FORMMODEL")[2]).getChildNodes();
                                if (nl != null && nl.getLength() > 0) {
                                    statesteps += nl.getLength();
                                    theEditorManager.theEditorModel.getFormManager().getStateView().setMax(statesteps);
                                }

                                // Each part is imported into MainDocument in its own try block, so
                                // a bad schema, settings or properties part is logged and the rest
                                // still loads.
                                try {
                                    schema = theEditorManager.getEditorModel().MainDocument.importNode((Element) response.getParam("SCHEMA")[2], true);
                                    if (schema != null) {
                                        theEditorManager.getEditorModel().getDataManager().setDataModel(schema);
                                    }
                                    else {
                                        throw new Exception("Schema loading error");
                                    }
                                }
                                catch (Exception e) {
                                    theEditorLog.error("Error while loading DataModel", e);
                                }
                                theEditorManager.theEditorModel.getFormManager().getStateView().setNext("Schema loaded");

                                try {
                                    projectSettings = theEditorManager.theEditorModel.MainDocument.importNode((Element) response.getParam("PROJECTSETTINGS")[2], true);
                                    if (projectSettings != null) {
                                        theEditorManager.getEditorModel().setProjectProperties(projectSettings);
                                        theEditorManager.getEditorView().setTitle(theEditorManager.getEditorModel().getProjectTitle(true));
                                    }
                                    else {
                                        throw new Exception("Project-Settings could not be loaded");
                                    }
                                }
                                catch (Exception e) {
                                    theEditorLog.error("Error while loading Project-Settings", e);
                                }
                                theEditorManager.theEditorModel.getFormManager().getStateView().setNext("Project settings loaded");

                                try {
                                    properties = theEditorManager.getEditorModel().MainDocument.importNode((Element) response.getParam("PROPERTIES")[2], true);
                                    if (properties != null) {
                                        // setProperties returning true marks the schema changed
                                        // below, since -Properties is written under the schema
                                        // flag.
                                        if (theEditorManager.getEditorModel().getDataManager().setProperties(properties)) {
                                            propertiesChanged = true;
                                        }
                                    }
                                    else {
                                        throw new Exception("Properties could not be loaded");
                                    }
                                }
                                catch (Exception e) {
                                    theEditorLog.error("Error while loading Properties", e);
                                }

                                theEditorManager.theEditorModel.getFormManager().getStateView().setNext("Properties loaded");

                                guimodel = theEditorManager.getEditorModel().MainDocument.importNode((Element) response.getParam("FORMMODEL")[2], true);
                                if (guimodel != null) {
                                    // ensure that setting properties does not trigger
                                    // consistency checks
                                    theEditorManager.setConsistencyChecksEnabled(false);
                                    theEditorManager.getFormManager().load(guimodel);
                                    theEditorManager.setConsistencyChecksEnabled(true);
                                }
                                // Any result text other than ok still loads the project but shows
                                // the server's message.
                                Node resultNode = (Node) response.getParam("RESULTMESSAGE")[2];
                                String resultmessage = resultNode != null ? resultNode.getNodeValue() : "";
                                if (resultmessage.equals("ok")) {
                                    theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Project_loaded"), statesteps);
                                }
                                else {
                                    theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Project_loaded_with"), statesteps);
                                    XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                                            res.getString("xtit_error"),
                                            MessageFormat.format(res.getString("xmsg_Server_Response"), new Object[] { resultmessage }), 0);
                                }
                                theEditorManager.getEditorModel().getDataManager().getDataView().expandSchemaNode();
                                theEditorManager.theEditorView.getProjectBrowser().updateTree();
                                theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Project_loaded"), statesteps);

                                theEditorManager.getEditorView().ProjectDetail.setData();
                                theEditorManager.getEditorView().ProjectDetail.callActions();

                                theEditorManager.getUndoManager().clear();

                                theEditorManager.getEditorModel().getFormManager().getInfoPane().newProject();

                                // Snapshots are reset after loading so loaded content is not
                                // counted as edits; the temp snapshot is marked fully changed and
                                // savedTemp cleared so the first preview saves this project.
                                theEditorManager.setUnchanged();
                                theEditorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
                                if (settingsChanged) {
                                    theEditorManager.lastChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                                }
                                if (propertiesChanged) {
                                    theEditorManager.lastChangeSnapShot.setChanged(ChangeSnapShot.SCHEMA_CHANGED);
                                }
                                theEditorManager.savedTemp = false;
                                ChangeSnapShot.newProject(theEditorManager.thisInstance, false);
                                // Offers to turn autobuttons forms into ButtonWizard calls once
                                // everything is loaded.
                                theEditorManager.migrateAutoButtons();
                                theEditorManager.getSecurityManager().setSaveAsEnabled(true);

                            }
                            else {
                                // The error text falls back to the RESULTMESSAGE parameter when
                                // the reply has no text message.
                                String msg = response.getTextMessage();
                                if (msg == null) {
                                    Object[] obj = response.getParam("RESULTMESSAGE");
                                    if (obj != null) {
                                        Node n = (Node) obj[2];
                                        if (n != null) {
                                            msg = n.getNodeValue();
                                        }
                                    }
                                }
                                XFDialog.showMessageDialog(theEditorManager.theBuilder.editorFrame,
                                        res.getString("xtit_error"), msg, 0);
                                theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Error_while_loading5"), 1);
                            }
                        }
                        else {
                            theEditorManager.theEditorModel.getFormManager().getStateView().set(res.getString("xmsg_Error_while_loading5"), 1);
                        }
                    }
                }
            }
        }
    }

    public ProjectSet loadServerProjectList() {
        // Each child element of PROJECTLIST is a project whose first child holds the id, with
        // optional displayName and acl attributes. Returns null without a reply or on a
        // non-SUCCESS reply, which is also shown.
        Message resM = this.send(new Message("LOADPROJECTLIST", "empty", (String) null));

        if (resM != null) {
            if (resM.getBodyFunction().equals("SUCCESS")) {
                Node projects = theEditorModel.MainDocument.importNode((Element) resM.getParam("PROJECTLIST")[2], true);
                NodeList children = projects.getChildNodes();
                ProjectSet ret = new ProjectSet();
                for (int i = 0; i < children.getLength(); i++) {

                    Element project = (Element) children.item(i);
                    String displayName = null;
                    if (project.hasAttribute("displayName")) {
                        displayName = project.getAttribute("displayName");
                    }
                    Node nameNode = project.getFirstChild();
                    String acl = null;
                    if (project.hasAttribute("acl")) {
                        acl = project.getAttribute("acl");
                    }
                    Project p = new Project(nameNode.getNodeValue(), displayName, acl);
                    ret.add(p);
                }
                return ret;
            }
            else {
                XFDialog.showMessageDialog(theBuilder.editorFrame,
                        res.getString("xtit_error"),
                        resM.getTextMessage(),
                        0);
            }
        }
        return null;
    }

    public void deleteFormFromServer(String fname) {
        // Does nothing without a current project name; the reply is not examined.
        if (theEditorModel != null && theEditorModel.getProjectName() != null && !theEditorModel.getProjectName().trim().equals("")) {
            Message toSend = new Message("DELETEFORM", "empty",
                    new Object[][]{
                        {"projectName", "String", theEditorModel.getProjectName()},
                        {"formName", "String", fname},
                    });
            this.send(toSend);
        }
    }

    public String[] loadProjectDetails() {
        // Returns the text of each child of PROJECTDETAILS, the strings SaveThread scans for
        // GUIModel entries, or null when there is no project, reply or parameter. A non-SUCCESS
        // reply is also shown.
        if (theEditorModel != null && theEditorModel.getProjectName() != null && !theEditorModel.getProjectName().trim().equals("")) {
            Message toSend = new Message("LOADPROJECTDETAILS", "empty",
                                         new Object[][]{
                                         {"name", "String", theEditorModel.getProjectName()}
                                         });
            Message resM = this.send(toSend);
            if (resM != null) {
                if (resM.getBodyFunction().equals("SUCCESS")) {
                    Object[] check = resM.getParam("PROJECTDETAILS");
                    if (check != null) {
                        Node details = theEditorModel.MainDocument.importNode((Element) resM.getParam("PROJECTDETAILS")[2], true);
                        NodeList children = details.getChildNodes();
                        String[] detailsArray = new String[children.getLength()];
                        for (int i = 0; i < children.getLength(); ++i) {
                            Node detail = children.item(i);
                            Node valueNode = detail.getFirstChild();
                            detailsArray[i] = valueNode.getNodeValue();
                        }
                        return detailsArray;
                    }
                    else
                        return null;
                }
                else {
                    XFDialog.showMessageDialog(theBuilder.editorFrame, res.getString("xtit_error"), resM.getTextMessage(), 0);
                    return null;
                }
            }
        }
        return null;
    }

    public XFWorker deleteTmp() {
        XFWorker p = new DeleteTmpThread(this);
        p.start();
        return p;
    }


    public EditorModel getEditorModel() {
        return theEditorModel;
    }

    public EditorView getEditorView() {
        return theEditorView;
    }

    /**
     * Returns all plugins as an array.
     *
     * @return An {@link XFPlugin XFPlugin[]} containing all currently loaded plugins.
     */
    public XFPlugin[] getPlugins() {
        // Copies into a new array; the order follows the Hashtable, not the configuration file.
        Object[] oar = this.plugins.values().toArray();
        XFPlugin[] ret = new XFPlugin[oar.length];
        for (int i = 0; i < oar.length; i++) {
            ret[i] = (XFPlugin) oar[i];
        }
        return ret;
    }

    public static Category getEditorLog() {
        return theEditorLog;
    }

    public PropertyResourceHandler getLocalResourceHandler() {
        return localResourceHandler;
    }

    public boolean isAction(int a) {
        // True when any bit of a is active. With SAVE and RUN active (10), isAction(ACTION_ANY ^
        // (MAKE | RUN)) gives 10 & ~12 = 2, so true; with only RUN active it gives 0.
        return ((activeAction & a) != 0);
    }

    public VersionManager getVersionManager() {
        return versionManager;
    }
    private FormManager getFormManager() {
        return theEditorModel.getFormManager();
    }
    public XFClipBoard getClipBoard() {
        return clipBoard;
    }
    public FormItemFactory getFormItemFactory() {
        return formItemFactory;
    }
    /**
     * Returns the XFormsBuilder main class.
     *
     * @return A {@link XFormsBuilder XFormsBuilder} object.
     */
    public XFormsBuilder getXFormsBuilder() {
        return theBuilder;
    }

    public XFUndoManager getUndoManager() {
        return undoManager;
    }
    public Object[] getClientLog() {
        return Category.buffer2Array();
    }

    /**
     * Sets whether consistency checking should be executed.
     * <p>
     * This can for example be used to prevent checks while setting
     * new properties, such as when loading the GUIModel from
     * the server.
     *
     * @param b If consistency checks should be done.
     */
    public void setConsistencyChecksEnabled(boolean b) {
      doConsistencyChecks = b;
    }

    /**
     * Checks if consistency checks should be done.
     * @return True if consistency checks are enabled.
     */
    public boolean isConsistencyChecking() {
      return doConsistencyChecks;
    }

    protected void fireUndoableEditEvent(UndoableEditEvent e) {
        getUndoManager().undoableEditHappened(e);
    }

    public ConsistencyCheckReport checkConsistency() {
        // The watcher reports progress to the state view and is removed once the check returns.
        ConsistencyChecker checker = new ConsistencyChecker(this);
        CheckWatcher w = new CheckWatcher(theEditorModel.getFormManager().getStateView(), getUserLocale());
        checker.addWatcher(w);
        ConsistencyCheckReport report = checker.check();
        checker.removeWatcher(w);
        return report;
    }

    public ConsistencyCheckReport check508Compliance() {
        // Checks the current form models only, reporting progress the same way.
        Section508Check checker = new Section508Check(getUserLocale(), theEditorModel.getFormManager().getFormModelVector());
        CheckWatcher w = new CheckWatcher(theEditorModel.getFormManager().getStateView(), getUserLocale());
        checker.addWatcher(w);
        ConsistencyCheckReport report = checker.check();
        checker.removeWatcher(w);
        return report;
    }


    public Message send(Message msg) {
        // Allows three retries for login-related HTTP failures.
        return send(msg, 3);
    }

    private Message send(Message msg, int tries) {
        // when no EditorModel available use default timeout
        long to = DEFAULT_SERVER_TIMEOUT;

        // The ServerTimeout user setting is in seconds: 30 becomes 30000 ms. A missing, empty or
        // unparsable value keeps the 40000 ms default.
        if (theEditorModel != null) {
            // if timeout was properly set return correct value in MILLIS
            String sto = theEditorModel.getUserSettings().getProperty("ServerTimeout");
            if (sto != null && !sto.equals("")) {
                try {
                    to = Integer.parseInt(sto) * 1000;
                }
                catch (NumberFormatException ex) {
                    theEditorLog.warn("Invalid server timeout specified, setting to default: " + DEFAULT_SERVER_TIMEOUT + " ms");
                }
            }
        }
        try {
            Message ret = client.send(msg, to);

            // check for question part
            handleQuestion(ret);

            return ret;
        }
        catch (CouldNotConnectException e) {
            // Only the first connection failure after a reset gets a synthesized ERROR message
            // naming the host; later ones return null until showCouldNotConnect clears the flag.
            if (!couldNotConnectShown) {
                couldNotConnectShown = true;
                String text = MessageFormat.format(res.getString("xmsg_could_not_connect_server"), new Object[] { e.getHost() });
                Message ret = new Message("ERROR", null, text);
                // The error message is rebuilt from its own XML, giving the same form as a parsed
                // server reply.
                return new Message(ret.getXMLMessage());
            }
            else {
                return null;
            }
        }
        catch (HttpException e) {
            String text = MessageFormat.format(res.getString("xmsg_http_response"), new Object[] {
                                               String.valueOf(e.getCode()), e.getMessage()
            });
            // 404 is shown once like a connection failure; 401 shows the error, clears cookies,
            // asks for a login when session management is allowed, and retries; 405 clears cookies
            // and retries. Each retry lowers tries, so these failures give up after four attempts.
            if (e.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                if (!couldNotConnectShown) {
                    couldNotConnectShown = true;
                    XFDialog.showMessageDialog(theBuilder.editorFrame,
                            res.getString("xtit_error"),
                            text,
                            0);
                }
                else {
                    // don't show dialog, server is already down
                }
            }
            else if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                XFDialog.showMessageDialog(theBuilder.editorFrame,
                                           res.getString("xtit_error"),
                                           text,
                                           0);
                // repeat request
                if (tries > 0) {
                    client.deleteCookies();
                    if (client.isSessionManagementAllowed()) {
                        checkLogin(client);
                    }
                    return send(msg, tries - 1);
                }
            }
            else if (e.getCode() == HttpURLConnection.HTTP_BAD_METHOD) {
                XFDialog.showMessageDialog(theBuilder.editorFrame,
                                           res.getString("xtit_error"),
                                           text,
                                           0);

                // repeat request
                if (tries > 0) {
                    client.deleteCookies();
                    return send(msg, tries - 1);
                }
            }
            else {
                XFDialog.showMessageDialog(theBuilder.editorFrame,
                                           res.getString("xtit_error"),
                                           text,
                                           0);
            }
            return null;

        }
        catch (TimeoutException e) {
            // Retry sends again with the same tries, so timeouts can be retried as often as the
            // user chooses; abort returns null.
            ConfirmDialog dlg = XFDialog.createConfirmDialog(theBuilder.editorFrame,
                                      res.getString("xtit_timeout"),
                                      res.getString("xmsg_timeout"),
                                      XFDialog.YES_NO_OPTION);
            dlg.setYesButtonCaption(res.getString("xbut_retry"));
            dlg.setNoButtonCaption(res.getString("xbut_abort"));
            dlg.show();
            int choice = dlg.getResult();

            if (choice == XFDialog.YES) {
                return send(msg, tries);
            }
            return null;
        }
        catch (ConnectionException e) {
            String text = MessageFormat.format(res.getString("xmsg_connection_error"), new Object[]{e.getMessage()});
            XFDialog.showMessageDialog(theBuilder.editorFrame,
                                       res.getString("xtit_connection_error"),
                                       text,
                                       0);

            return null;
        }
        catch (MalformedResponseException e) {
            String text = MessageFormat.format(res.getString("xmsg_connection_error"), new Object[]{e.getMessage()});
            // The buttons open the full response as plain text or the response body with its
            // content type; both are also logged.
            String fullCaption = res != null ?  res.getString("xbut_show_full_server_response")
                                             : "Show Full Response";
            String contCaption = res != null ? res.getString("xbut_show_server_response_conte")
                                             : "Show Response Content";

            JButton openFull = new JButton(fullCaption);
            JButton openContent = new JButton(contCaption);
            final ShowStringInDialog dialogFull
              = new ShowStringInDialog(theBuilder.editorFrame,
                            res.getString("xtit_full_server_response"),
                            getUserLocale(),
                            e.getFullResponse(), "text/plain");
            final ShowStringInDialog dialogCont
              = new ShowStringInDialog(theBuilder.editorFrame,
                            res.getString("xtit_server_response_content"),
                            getUserLocale(),
                            e.getResponse(), e.getContentType());

            ActionListener alFull = new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    dialogFull.show();
                  }
            };

            ActionListener alCont = new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    dialogCont.show();
                  }
            };

            openFull.addActionListener(alFull);
            openContent.addActionListener(alCont);

            JPanel message = new JPanel(new BorderLayout());
            message.add(new JLabel(text), BorderLayout.NORTH);
            message.add(openFull, BorderLayout.WEST);
            message.add(openContent, BorderLayout.EAST);

            theEditorLog.error("Malformed Response:\n"
                                + e.getResponse() + "\n\n"
                                + e.getFullResponse());

            XFDialog.showMessageDialog(theBuilder.editorFrame,
                                       "Malformed Exception",
                                       message,
                                       0);
            return null;
        }
    }

    /**
     * This method is called after each Message received by the server. If
     * the received message contains a Question node, this node is displayed
     * and evaluated.
     * @param m The result message to handle.
     */
    private void handleQuestion(Message m) {
        // The question's type attribute picks the option set, title and msg give the texts, and
        // each child of functions, named yes, no, cancel or anything else, holds a function and
        // parameter elements. Each child becomes a request with string parameters; children with
        // other names share the fourth slot, later ones replacing earlier.
        Object[] param = m.getParam("QUESTION");

        if (param != null) {
            Element elt = (Element) param[2];

            final int T_YES = 0;
            final int T_NO = 1;
            final int T_CANCEL = 2;
            final int T_UNDEF = 3;
            // Slots are indexed T_YES to T_UNDEF; unfilled slots stay null and send nothing.
            Message[] soapfunctions = new Message[4];

            // get dialog option type
            String typeStr = elt.getAttribute("type");
            int type;
            String msg = "";
            String title = "";

            // The server's type text becomes the confirm dialog's option type. Anything else,
            // including a missing attribute, gives YES_NO_OPTION.
            if ("OK_CANCEL".equals(typeStr)) {
                type = XFDialog.OK_CANCEL_OPTION;
            } else if ("YES_NO_CANCEL".equals(typeStr)) {
                type = XFDialog.YES_NO_CANCEL_OPTION;
            } else {
                type = XFDialog.YES_NO_OPTION;
            }

            // lookup title
            NodeList nl = elt.getElementsByTagName("title");
            if (nl != null && nl.getLength() > 0) {

                Element titleElt = (Element) nl.item(0);
                if (titleElt.hasChildNodes()) {
                    title = titleElt.getFirstChild().getNodeValue();
                    if (title == null) {
                        title = "";
                    }
                }
            }

            // lookup message
            nl = elt.getElementsByTagName("msg");
            if (nl != null && nl.getLength() > 0) {

                Element msgElt = (Element) nl.item(0);
                if (msgElt.hasChildNodes()) {
                    msg = msgElt.getFirstChild().getNodeValue();
                    if (msg == null) {
                        msg = "";
                    }
                }
            }

            // look up result messages
            nl = elt.getElementsByTagName("functions");
            if (nl != null && nl.getLength() > 0) {

                Element fElt = (Element) nl.item(0);
                NodeList functions = fElt.getChildNodes();
                for (int i = 0; i < functions.getLength(); i++) {
                    Element f = (Element) functions.item(i);

                    int idx;
                    if ("yes".equals(f.getNodeName())) {
                        idx = T_YES;
                    } else if ("no".equals(f.getNodeName())) {
                        idx = T_NO;
                    } else if ("cancel".equals(f.getNodeName())) {
                        idx = T_CANCEL;
                    } else {
                        idx = T_UNDEF;
                    }

                    // The text of the first function element becomes the request's body function.
                    String bodyFunction = f.getElementsByTagName("function")
                                           .item(0).getFirstChild().getNodeValue();
                    NodeList params = f.getElementsByTagName("parameter");
                    Vector soapParams = new Vector();
                    for (int j = 0; j < params.getLength(); j++) {
                        Element paramElt = (Element) params.item(j);
                        // A parameter without content is sent as an empty string.
                        String paramvalue =
                            paramElt.hasChildNodes()?paramElt.getFirstChild().getNodeValue():"";
                        Object[] obj =
                            new Object[] {paramElt.getAttribute("name"), "String", paramvalue};
                        soapParams.add(obj);
                    }

                    Message soapMessage = new Message(bodyFunction,
                                                    "empty",
                                                    (Object[][]) soapParams.toArray(new Object[0][]));
                    soapfunctions[idx] = soapMessage;
                }

            }

            int result = XFDialog.showConfirmDialog(getXFormsBuilder().editorFrame,
                                        title,
                                        msg,
                                        type);

            // Dialog results map to the stored replies: YES, NO and CANCEL to their own, and CLOSED
            // to the fourth slot. A reply goes through send(), so it can carry a question of its own.
            switch (result) {
                case XFDialog.YES:
                    if (soapfunctions[T_YES] != null) {
                        send(soapfunctions[T_YES]);
                    }
                    break;

                case XFDialog.NO:
                    if (soapfunctions[T_NO] != null) {
                        send(soapfunctions[T_NO]);
                    }
                    break;

                case XFDialog.CANCEL:
                    if (soapfunctions[T_CANCEL] != null) {
                        send(soapfunctions[T_CANCEL]);
                    }
                    break;

                case XFDialog.CLOSED:
                    if (soapfunctions[T_UNDEF] != null) {
                        send(soapfunctions[T_UNDEF]);
                    }
                    break;

            }
        }
    }





    /**
     * Holds a string and returns it from toString, so anything that displays objects through
     * toString shows the raw string.
     */
    static class CBStringItem {
        private String str;

        CBStringItem(String str) {
            this.str = str;
        }
        public String toString() {
            return str;
        }
    }

    /**
     * RunThread and PreviewThread derive the preview server root from this.
     */
    public String getCodeBase() {
        return client.getCodeBase();
    }
    public boolean isServerConnected() {
        return client.isConnected();
    }
    public void setServerConnection(String conn) {
        client.setServerConnection(conn);
    }


    /**
     * Modal login dialog: OK or Enter closes it keeping the typed values; Cancel or Escape clear
     * both fields first, so the connection then gets empty credentials. Because the dialog is
     * modal, show blocks and setLogin runs after it closes.
     */
    private void checkLogin(Connection client) {
        String xfld_user_name = res.getString("xfld_user_name");
        String xfld_password  = res.getString("xfld_password");
        String xtit_login     = res.getString("xtit_login");
        String BT_OK          = res.getString("BT_OK");
        String BT_CANCEL      = res.getString("BT_CANCEL");

        final JDialog pwdPanel = new JDialog(theBuilder.editorFrame, xtit_login, true);
        pwdPanel.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill       = GridBagConstraints.HORIZONTAL;
        gbc.anchor     = GridBagConstraints.NORTHWEST;
        gbc.insets     = new Insets(15, 5, 5, 5);
        gbc.weighty    = 0.1;
        gbc.weightx    = 0.1;
        gbc.gridx      = GridBagConstraints.RELATIVE;
        gbc.gridy      = 0;

        pwdPanel.getContentPane().setLayout(new GridBagLayout());

        JLabel luser = new JLabel(xfld_user_name);
        final JTextField tuser = new JTextField(16);
        pwdPanel.getContentPane().add(luser, gbc);
        pwdPanel.getContentPane().add(tuser, gbc);

        gbc.gridy  = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        JLabel lpwd = new JLabel(xfld_password);
        final JPasswordField tpwd = new JPasswordField(16);
        pwdPanel.getContentPane().add(lpwd, gbc);
        pwdPanel.getContentPane().add(tpwd, gbc);

        JButton btOk = new JButton(BT_OK);
        btOk.addActionListener(new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                                 pwdPanel.dispose();
                             }
                         }
                        );
        KeyListener keylist = new KeyListener (){
              public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                  pwdPanel.dispose();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                  tuser.setText("");
                  tpwd.setText("");
                  pwdPanel.dispose();
                }
              }
              public void keyReleased(KeyEvent e) {}
              public void keyTyped(KeyEvent e) {}
            };
        btOk.setDefaultCapable(true);
        JButton btCancel = new JButton(BT_CANCEL);
        btCancel.setActionCommand("a");
        btCancel.addActionListener(new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     tuser.setText("");
                                     tpwd.setText("");

                                     pwdPanel.dispose();
                                 }
                             }
                             );
        pwdPanel.addKeyListener(keylist);
        tuser.addKeyListener(keylist);
        tpwd.addKeyListener(keylist);
        btOk.addKeyListener(keylist);
        btCancel.addKeyListener(keylist);
        gbc.gridwidth = 2;
        gbc.gridy     = 2;
        JPanel btgroup = new JPanel();
        btgroup.add(btOk, BorderLayout.CENTER);
        btgroup.add(btCancel, BorderLayout.CENTER);
        pwdPanel.getContentPane().add(btgroup,gbc);
        pwdPanel.pack();
        pwdPanel.setResizable(false);
        tuser.grabFocus();
        pwdPanel.setLocation(XFormsBuilder.getInstance().editorFrame.getLocation());
        pwdPanel.show();
        client.setLogin(tuser.getText(), new String(tpwd.getPassword()));
    }

    public void showCouldNotConnect() {
        // Called at the end of each worker and after some requests so the next connection failure
        // is reported again.
        couldNotConnectShown = false;
    }
    /**
     * Replaces all auto button properties in all forms with
     * ButtonWizard plugin calls.
     */
    public void migrateAutoButtons() {
        // For each form whose root has autobuttons true: without the plugin it only warns;
        // otherwise it activates the form, asks, and on YES runs the plugin and sets autobuttons
        // to false so the form is not offered again.
        XFPlugin plugin = getPlugin("ButtonWizard");

        Vector v = theEditorModel.getFormManager().getFormModelVector();
        for (Iterator it = v.iterator(); it.hasNext(); ) {
            FormModel fm = (FormModel) it.next();
            FormItem root = fm.getRootGroup();
            if (root.hasProperty("autobuttons")) {
                String ab = root.getProperty("autobuttons").getStringValue();
                if ("true".equals(ab)) {
                    if (plugin == null) {
                        theEditorLog.warn("autobuttons is true for form \""
                                          + fm.getName()
                                          + "\", but ButtonWizard plugin was not found.");
                        continue;
                    }
                    theEditorModel.getFormManager().setActiveForm(fm.getFormView());
                    String msg = res.getString("ymsg_generate_autobuttons");
                    msg = MessageFormat.format(msg, new Object[] { fm.getName() });
                    int r = XFDialog.showConfirmDialog(theBuilder.editorFrame,
                                                       res.getString("xtit_generate_autobuttons"),
                                                       msg,
                                                       XFDialog.YES_NO_OPTION);
                    if (r == XFDialog.YES) {
                        plugin.run(null);
                        root.setProperty("autobuttons", "false", true);
                    }
                }
            }
        }
    }

    public void setSavedTemp(boolean b) {
        savedTemp = b;
    }

    /**
     * Saves the current project on client.
     * <p>
     *  This method starts a {@link XFWorker worker} thread. When the thread's
     *  {@link Thread#join join} method returns, the {@link XFWorker#success success} flag
     *  tells if the save operation was successful.
     * </p>
     * @return The worker thread that is saving the project.
     */
    public XFWorker saveCurrentProjectToClient() {
        // LocalProjectManager works in the profile directory; a new manager is made on each call.
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        XFWorker worker = mng.getSaveProjectThread(this);
        worker.start();
        return worker;
    }

    /**
     * Opens the given project from client.
     * <p>
     *  This method starts a {@link XFWorker worker} thread. When the thread's
     *  {@link Thread#join join} method returns, the {@link XFWorker#success success} flag
     *  tells if the open operation was successful.
     * </p>
     * @param prjName The name of the project to open.
     * @return The worker thread that is opening the project, or <code>null</code>
     *          if the project does not exist locally.
     */
    public XFWorker openProjectFromClient(String prjName) {
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        if (mng.existsProject(prjName)) {
            XFWorker worker = mng.getOpenProjectThread(this, prjName);
            worker.start();
            return worker;
        }
        return null;
    }

    /**
     * Removes current project from local client.
     * <p>
     *  This method starts a {@link XFWorker worker} thread. When the thread's
     *  {@link Thread#join join} method returns, the {@link XFWorker#success success} flag
     *  tells if the delete operation was successful.
     * </p>
     * @return the worker thread or <code>null</code>, if there is no current project
     *                  or it does not exist on the client.
     */
    public XFWorker deleteCurrentProjectFromClient() {
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        String prjName = theEditorModel.getProjectName();
        if (prjName == null || "".equals(prjName))
            return null;
        if (mng.existsProject(prjName)) {
            XFWorker worker = mng.getDeleteProjectThread(this, prjName);
            worker.start();
            return worker;
        }
        return null;
    }

    /**
     * Checks if the given project exists locally on client.
     * @param name the project to check locally
     * @return true if the project exists locally, otherwise false.
     */
    public boolean existsProjectLocally(String name) {
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        return mng.existsProject(name);
    }

    public LocalProjectManager.ProjectDetails getLocalDetails(String prjName) {
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        return mng.getDetails(prjName);
    }

    private boolean testConnection() {
        Message msg = new Message("TESTCONNECTION", null, "empty");
        // Setting the flag first makes a connection failure return null silently and suppresses
        // the 404 dialog; the flag is cleared again afterwards, whatever the result.
        couldNotConnectShown = true;
        Message resMsg = send(msg);
        showCouldNotConnect();
        if (resMsg != null && resMsg.getBodyFunction().equals("SUCCESS")) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Loads the local project list.
     * @return A set of projects that are stored in local profile directory.
     */
    public ProjectSet loadClientProjectList() {
        LocalProjectManager mng = new LocalProjectManager(profileResHandler);
        return mng.getProjectList();
    }

    /**
     * Loads the server and local project lists and merges them.
     * If no server connection is available, only the local projects
     * are returned.
     * @return A set of projects that are available
     *          on client and - if connected to server - on server.
     */
    public ProjectSet loadProjectList() {
        ProjectSet ret = loadClientProjectList();

        // request server projects
        ProjectSet server = loadServerProjectList();
        if (server != null) {
            ret.addSet(server);
        }
        return ret;
    }

    /**
     * Initializes client UI Settings using a default configuration file.
     * After that, the client UI settings are loaded from profile directory.
     */
    private void initClientUISettings() {
        try {
            // Defaults come from config/clientUIDefault.properties; if they cannot be read,
            // clientUISettings is null and no profile settings are loaded or applied.
            clientUISettings = new ClientUserSettings(localResourceHandler, "config/clientUIDefault.properties");
        } catch (XFResourceException e) {
            theEditorLog.warn("could not load default UI settings: " + e.getMessage());
            clientUISettings = null;
        } catch (XFormsException e) {
            theEditorLog.warn("could not load default UI settings: " + e.getMessage());
            clientUISettings = null;
        } catch (IOException e) {
            theEditorLog.warn("could not load default UI settings: " + e.getMessage());
            clientUISettings = null;
        }

        loadClientUISettings();
    }

    /**
     * Loads client UI Settings from profile directory.
     */
    private void loadClientUISettings() {
        // Values in the profile's uisettings.properties override the defaults; a missing file
        // leaves the defaults, which are applied anyway.
        if (clientUISettings != null) {
            InputStream in;
            try {
                in = profileResHandler.getResource(null, "uisettings.properties");
            } catch (XFResourceException e){
                theEditorLog.warn("could not load UI settings: " + e.getMessage());
                in = null;
            }
            if (in != null) {
                try {
                    clientUISettings.load(in);
                } catch (IOException e) {
                    theEditorLog.warn("could not load UI settings: " + e.getMessage());
                }
                try {
                    in.close();
                } catch (IOException e) { }
            }
            applyClientUISettings();
        }
    }

    /**
     * Apply client UI Settings to the UI.
     */
    private void applyClientUISettings() {
        if (clientUISettings != null) {
            // Four boolean settings drive the info pane, model tree, property pane and help text.
            boolean isInfopaneVisible = clientUISettings.getPropertyAsBool("infopane_visible");
            boolean isModeltreeVisible = clientUISettings.getPropertyAsBool("modeltree_visible");
            boolean isPropertyPaneVisible = clientUISettings.getPropertyAsBool("propertypane_visible");
            boolean isHelptextEnabled = clientUISettings.getPropertyAsBool("propertyhelp_visible");

            if (isInfopaneVisible) {
                getEditorModel().getFormManager().showInfoPane();
            } else {
                getEditorModel().getFormManager().hideInfoPane();
            }
            // The tree and property splitter is reset to an even split before its top part is
            // expanded or collapsed.
            getEditorModel().getFormManager().getTreePropertySplitter().setDividerLocation(0.5);
            getEditorModel().getFormManager().getTreePropertySplitter().setResizeWeight(0.5);
            getEditorModel().getFormManager().getTreePropertySplitter().setTopComponentExpanded(isModeltreeVisible);
            getEditorModel().getFormManager().setPropertyPaneVisible(isPropertyPaneVisible);
            getEditorView().setShowModelTreeChecked(isModeltreeVisible);
            getEditorModel().getFormManager().getPropertyPanel().setHelpTextEnabled(isHelptextEnabled);
        }
    }

    /**
     * Saves client UI Settings to profile directory.
     */
    private void saveClientUISettings() {
        if (clientUISettings == null) {
            return;
        }
        OutputStream out;
        try {
            // Written to uisettings.properties in the profile directory, the file
            // loadClientUISettings reads.
            out = profileResHandler.getOutputStream(null, "uisettings.properties");
        } catch (XFResourceException e) {
            theEditorLog.warn("Could not save UI settings on client: " + e.getMessage());
            out = null;
        }
        if (out != null) {
            try {
                clientUISettings.store(out, "XML Forms Builder Client UI Settings");
            } catch (IOException e) {
                theEditorLog.warn("Could not save UI settings on client: ", e);
            }
            try { out.close(); } catch (IOException e) { }
        }
    }

    /**
     * Updates user UI Settings to reflect current UI state.
     */
    private void updateUISettings () {
        if (clientUISettings == null) {
            return;
        }
        // The property pane flag is taken from whether the splitter's bottom part is expanded.
        clientUISettings.setProperty("infopane_visible", getEditorModel().getFormManager().isInfoPaneVisible());
        clientUISettings.setProperty("modeltree_visible",
                getEditorModel().getFormManager().getTreePropertySplitter().isTopComponentExpanded());
        clientUISettings.setProperty("propertypane_visible",
                getEditorModel().getFormManager().getTreePropertySplitter().isBottomComponentExpanded());
        clientUISettings.setProperty("propertyhelp_visible",
                getEditorModel().getFormManager().getPropertyPanel().getHelpTextEnabled());
    }

    /**
     * Returns the SecurityManager
     * @return the SecurityManager
     */
    public SecurityManager getSecurityManager() {
        return securityManager;
    }
}
