/*
 * Starts and shuts down the XML Forms Builder editor in one of three ways: as a browser applet
 * (init, start, destroy), as a JNLP-launched program, or as a command-line program (main, run).
 * Each path first gathers parameters. createEditor then picks the start mode, sets the look and
 * feel, builds the EditorManager, loads the resource bundle and places the editor view in a
 * container. That container is either a new centered JFrame from createFrame or the applet's own
 * content pane. A static instance holds the one running editor; main and init refuse a second
 * start while it is set, and cleanup clears it when the editor shuts down. Browser work such as
 * closing windows, setting titles, opening the URL browser and testing patterns goes through
 * netscape.javascript.JSObject, which is reached by reflection.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.form.FormDBGView;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLookAndFeel;
import com.torberel.wcm.app.xfbuilder.client.util.XFWorker;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectSet;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Main applet of the XML Forms Builder.
 */
public class XFormsBuilder extends JApplet implements ClipboardOwner {
    // Initialization log category
    protected static Category logCat = Global.getLog(
            "com.torberel.wcm.app.xfbuilder.client.XFormsBuilder");

    /**
     * The running editor: main and init set it, and cleanup resets it to null so a later start is
     * accepted.
     */
    private static XFormsBuilder instance = null;
    private EditorManager theEditorManager;
    private boolean isStandalone = false;
    public boolean appletStart = false;
    public java.net.URL codebase = null;
    public String servletParam = null;
    public String serverParam = null;
    public int startMode;
    /**
     * Editor and MainApplet both point to this object from construction; cleanup clears Editor.
     */
    public XFormsBuilder Editor;
    public XFormsBuilder MainApplet;
    public Frame editorFrame = null;
    public Container editorContentPane = null;
    //for jnlp start
    public Hashtable AppParams = new Hashtable();
    /**
     * Static bundle loaded in createEditor with the user locale from the EditorManager; dialogs
     * and window titles read their texts from it.
     */
    static ResourceBundle res;

    // Construct the applet
    public XFormsBuilder() {
        Editor = this;
        MainApplet = this;
    }

    public static XFormsBuilder getInstance() {
        // Creates an instance lazily when none is registered yet, so callers get the existing
        // editor if main or init already set it.
        if (instance == null) {
            instance = new XFormsBuilder();
        }
        return instance;
    }


    /**
     * Gets a parameter which maye be passed in the applet
     * or in the command line
     * @param key The parameter's name
     * @param def A Default value
     * @return The value of the parameter or <CODE>def</CODE> if no parameter found
     */
    public String getParameter(String key, String def) {
        // Once createFrame has marked the editor standalone, values come from Java system
        // properties; otherwise they come from the applet or command-line parameters, with def
        // used when the value is null.
        return isStandalone ? System.getProperty(key, def) :
                (getParameter(key) != null ? getParameter(key) : def);
    }

    public String getParameter(String key) {
        // Keys are lower-cased before lookup, as run does when storing them, so command-line
        // lookups ignore case: "SERVER" finds an argument given as "server=...".
        if (appletStart) return super.getParameter(key);
        return (String) AppParams.get(key.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Shows the given URL in a window.
     *
     * @param showUrl URL to show.
     */
    public static void ShowUrl(String showUrl) {
        // "_blank" is the target window name; only the applet branch of the two-argument form uses
        // it.
        ShowUrl(showUrl, "_blank");
    }

    public static void ShowUrl(String showUrl, String dst) {
        try {
            if ((showUrl.indexOf('\\') > 0) && (showUrl.indexOf(':') > 0)) {
                showUrl = showUrl.replace('\\', '/');
                showUrl = "file://" + showUrl;
            }
            URL url = new URL(showUrl);
            URI uri;
            try {
                uri = url.toURI();
            } catch (URISyntaxException e) {
                // Characters a URI can't hold as they are (e.g. a space in a project id) are
                // escaped when the URI is built from the URL's parts; a URL that is already
                // escaped is taken as it is above, so its escapes are not escaped again.
                uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef());
            }
            // This uses the static instance, and every exception, including a missing service or
            // browser, is only logged.
            if (instance.startMode == EditorManager.MODE_WEBSTART)
                ((BasicService) ServiceManager.lookup("javax.jnlp.BasicService")).showDocument(uri.toURL());
            else if (instance.startMode == EditorManager.MODE_APPLICATION)
                java.awt.Desktop.getDesktop().browse(uri);
            else
                instance.getAppletContext().showDocument(new URL(showUrl), dst);
        } catch (Exception e) {
            logCat.error("Could not show " + showUrl + ": " + e.toString());
        }
    }

    /**
     * Parses the <CODE>key=value</CODE> command line arguments and
     * starts the editor in its own frame.
     * @param args command line arguments
     */
    public void run(String args[]) {
        // Each argument must look like key=value and is split at the first '=': "a=b=c" gives key
        // "a" and value "b=c". An argument without '=' makes substring throw, which is caught and
        // logged, and the loop goes on.
        for (int i = 0; i < args.length; i++) {
            String key = null, value = null;
            try {
                key = args[i].substring(0, args[i].indexOf("="));
                value = args[i].substring(args[i].indexOf("=") + 1, args[i].length());
                AppParams.put(key.toLowerCase(Locale.ENGLISH), value);
            } catch (Exception e) {
                logCat.error("Failed Parsing parameter");
            }
        }

        // appletStart is false here, so these lookups read the parsed command-line arguments.
        servletParam = Editor.getParameter("SERVLET");
        serverParam = Editor.getParameter("SERVER");

        //start with frame and editor model

        createFrame();

        // theEditorManager is created inside createFrame through createEditor, so this check must
        // come after createFrame.
        if (theEditorManager.getEditorModel().getFormManager().dbgenabled) {
            JFrame dframe = new JFrame();
            dframe.setTitle("Debug Window");
            dframe.setSize(1000, 350);
            dframe.setLocation(0, 0);

            FormDBGView dv = new FormDBGView(this);


            dframe.getContentPane().add(dv);
            dframe.setVisible(true);

        }
    }

    // Main method
    public static void main(String args[]) {
        // Only one editor runs per JVM: if an instance is registered, an error dialog is shown and
        // nothing is started.
        if (instance != null)
            XFDialog.showMessageDialog(null, res.getString("xtit_already_running"), res.getString("xmsg_already_running"), JOptionPane.ERROR_MESSAGE);
        else {
            instance = new XFormsBuilder();
            instance.run(args);
        }
    }

    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            logCat.error("Failed finalizing....");
        }
        logCat.debug("Finalizer called");
    }

    /*
      Creates frame where the Editor is located.
      */
    public void createFrame() {
        // ownFrame makes setProjectTitle set the title on this frame, and isStandalone switches
        // the two-argument getParameter to system properties.
        ownFrame = true;
        Editor.isStandalone = true;
        JFrame frame = new javax.swing.JFrame();
        editorFrame = frame;
        // The frame ignores the close button by itself; closing is routed to the listener below so
        // the EditorManager decides whether and how to exit.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Any window listeners already present are removed, so the listener added below is the
        // only one.
        WindowListener wls[] = frame.getListeners(WindowListener.class);
        for (int i = 0; i < wls.length; i++) {
            frame.removeWindowListener(wls[i]);
        }

        frame.addWindowListener(new WindowListener() {
            boolean doExit = false;

            public void windowActivated(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }

            // Clicking the window close button hands over to the EditorManager's exit with flags
            // true and false.
            public void windowClosing(WindowEvent e) {
                theEditorManager.exit(true, false);
            }

            public void windowDeactivated(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowOpened(WindowEvent e) {
            }
        });


        editorContentPane = frame.getContentPane();

        frame.setSize(960, 720);

        // Centers the frame: on a 1920x1080 screen a 960x720 frame is placed at (480, 180).
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);

        // The frame is shown before the editor is built; if building fails it is disposed, and
        // init reads that through isDisplayable.
        frame.setVisible(true);
        if (!createEditor(frame.getContentPane()))
            frame.dispose();
    }

    public boolean createEditor(Container frame) {
        // The start mode is fixed before anything else, since the EditorManager is built with it
        // and with the codebase that checkStart may set.
        startMode = checkStart();
	    String lafClass = getParameter("lafClass");
	    String theme = getParameter("lafTheme");
	    String useSystemLaf = getParameter("useSystemLaf");

	    // The system look and feel is used unless useSystemLaf is exactly "false"; a missing
	    // parameter counts as true. This runs before any editor component is created.
	    XFLookAndFeel.init(!"false".equals(useSystemLaf), lafClass, theme);
	    frame.setLayout(new BorderLayout());
	    theEditorManager = new EditorManager(this, startMode, codebase);

		// get locale specific ressource bundle
		Locale locale = theEditorManager.getUserLocale();
		// The bundle depends on the user locale from the EditorManager, so it can only be loaded
		// after the manager exists.
		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", locale);

		// check minimum java version
        String version = System.getProperty("java.vm.version");
	    logCat.info("CHECK VM VERSION: " + version);
		// The version string is matched by prefix, so "1.3.0_05" triggers the warning while
		// "1.3.1_02" does not. The dialog is only a warning, and startup goes on afterwards.
		if (version.startsWith("1.1") ||
			version.startsWith("1.2") ||
			version.startsWith("1.3.0")||
			version.startsWith("1.3.1_01")) {

			XFDialog.showMessageDialog(frame, res.getString("xtit_error"),
				MessageFormat.format(res.getString("xmsg_jre_warning"), new Object[] { version } ),
				JOptionPane.ERROR_MESSAGE);
		}

        boolean init = true;
        // Returns false when the version check or init fails; the view is added to the container
        // only after init succeeds, and focus is requested only after showEditor.
        if (theEditorManager.versionsChecked()) {
            init = theEditorManager.init();
            if (init) // successfull initialization
            {
                frame.add(theEditorManager.getEditorView(), BorderLayout.CENTER);

                theEditorManager.showEditor();
                theEditorManager.getEditorView().grabFocus();
            } else { // init failed
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Determines the start mode: 3 when started via JNLP, 4 as plain
     * application without JNLP services, 5 as applet.
     */
    public int checkStart() {
        // Outside the applet, the JNLP lookup throws when no JNLP service is available, which
        // selects plain application mode. When the lookup succeeds, the codebase is taken from
        // BasicService.
        if (!appletStart) {
            try {
                BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
                codebase = bs.getCodeBase();
            } catch (Exception ue) {
                return EditorManager.MODE_APPLICATION;
            }
            return EditorManager.MODE_WEBSTART;
        }
        return EditorManager.MODE_APPLET;
    }

    //Initialize the applet
    public void init() {

        // A second applet while an editor is running only shows an error and asks the browser to
        // close its window. Setting clean keeps this applet's later destroy from running cleanup,
        // which would tear down the running editor's static instance.
        if (instance != null) {
            XFDialog.showMessageDialog(this, res.getString("xtit_already_running"),
                    res.getString("xmsg_already_running"), JOptionPane.ERROR_MESSAGE);
            clean = true;
            callJavaScript("self.close();");
        }
	    else if(testEnvironment()) {
            instance = this;
            // appletStart is set before the parameter reads below, so getParameter answers from
            // the applet's own parameters.
            appletStart = true;
            boolean success = true;

            logCat.debug(" + applet-codebase: " + this.getCodeBase().toString());
            logCat.debug("a" + this.getParameter("a") + " " + " SERVER " + this.getParameter("SERVER") +
                    " 2 " + this.getParameter("server"));
            codebase = this.getCodeBase();
            servletParam = Editor.getParameter("SERVLET");
            serverParam = Editor.getParameter("SERVER");
            Editor = this;
            String ownWindow = this.getParameter("OWNFRAME");
            Component component;

            editorContentPane = getContentPane();
            // With OWNFRAME=true the editor opens in a separate frame; otherwise the parent chain
            // is walked up to the enclosing Frame, which may stay null, and the editor fills the
            // applet's content pane.
            if ((ownWindow != null) && ownWindow.equalsIgnoreCase("true")) {
                createFrame();
                success = editorFrame.isDisplayable();
            } else {
                component = this;
                while ((component != null) && !(component instanceof Frame))
                    component = component.getParent();
                editorFrame = (Frame) component;
                success = createEditor(getContentPane());
            }
            if (success)
                setProjectTitle(null);
            else
                cleanup();

            // cleanup sets theEditorManager to null, so this block runs after a successful start.
            if (theEditorManager != null) {
                theEditorManager.showCouldNotConnect();

                // check if there is a local copy for the project
                ProjectSet prj;
                prj = theEditorManager.loadClientProjectList();
                // One local project names itself in the message, using its id when it has no name;
                // several local projects get a general message.
                if (!prj.isEmpty()) {
                    String msg;
                    if (prj.size() == 1) {
                        msg = res.getString("xmsg_local_copy_exists");
                        String name = prj.getFirst().getName() == null
                                ? prj.getFirst().getId() :
                                prj.getFirst().getName();
                        msg = MessageFormat.format(msg,                // message
                                new Object[]{name});//parameters
                    } else {
                        msg = res.getString("xmsg_local_copies_exist");
                    }
                    XFDialog.showMessageDialog(editorFrame, res.getString("xtit_warning"),
                            msg, JOptionPane.ERROR_MESSAGE);
                }
            }

        }
    }

    /**
     * This method is needed to implement the ClipboardOwner interface.
     *
     * @param clipboard  clipboard
     * @param contents   contents of the clipboard
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    //Start the applet
    public void start() {
        // Marks applet mode, so getParameter reads applet parameters instead of the command-line
        // table.
        appletStart = true;
    }

    /**
     * Makes cleanup run at most once; appletWindowClosed also does nothing once it is set.
     */
    private boolean clean = false;

    protected void cleanup() {

        if (clean) return;
        clean = true;
        editorFrame.setVisible(false);
        editorFrame.dispose();

        if (theEditorManager != null) {
            if (theEditorManager.getUndoManager() != null)
                theEditorManager.getUndoManager().clear();
            // Waits for the worker returned by deleteTmp to finish, so the System.exit further
            // down doesn't end it early; a failed join is only logged.
            XFWorker deleter = theEditorManager.deleteTmp();
            try {
                deleter.join();
            } catch (Exception ex) {
                logCat.warn("Error joining deleteTmp Thread");
            }

            theEditorManager.showCouldNotConnect();
        }

        // When started as applet the components are not removed.
        if (startMode != EditorManager.MODE_APPLET) {
            editorFrame.removeAll();
        }
        editorFrame = null;
        Editor = null;
        editorFrame = null;
        editorContentPane = null;

        if (theEditorManager != null) {
            theEditorManager.destroy();
            theEditorManager = null;
        }
        // Clearing the static instance lets main or init start an editor again.
        instance = null;

        // Web Start and application modes end the JVM here; applet mode asks the browser to close
        // its window.
        switch (startMode) {
            case EditorManager.MODE_WEBSTART:
            case EditorManager.MODE_APPLICATION:
                System.exit(0);
                break;
            case EditorManager.MODE_APPLET:
                callJavaScript("window.close()");
        }
    }

    //Stop the applet
    public void stop() {
    }

    //Destroy the applet
    public void destroy() {
        logCat.info("Destroy-method was called!");
        cleanup();
    }

    public void appletWindowClosed() {
        if (clean) return;
        // Runs the EditorManager's exit with flags false and true, the reverse of the frame's
        // close handler, and only before cleanup has run.
        theEditorManager.exit(false, true);
    }

    //Get Applet information
    public String getAppletInfo() {
        return "Applet Information";
    }

    //Get parameter info
    public String[][] getParameterInfo() {
        return null;
    }

    public void buildUI() {
    }

    public EditorManager getEditorManager() {
        return theEditorManager;
    }

	public boolean stringMatchesPattern(String str, String pattern) {
		// Builds a JavaScript regex test from str and pattern. In str, backslashes are doubled
		// before quotes are escaped, so the backslashes added for quotes are not doubled again. In
		// pattern, slashes are escaped so they don't end the regex literal: str "it's" with
		// pattern "a/b" gives /a\/b/.test('it\'s').
		StringBuffer s = new StringBuffer();
		int idx;

		str = str.replace("\\", "\\\\");
		while ( (idx = str.indexOf("'")) >= 0) {
			s.append(str.substring(0, idx));
			s.append("\\'");
			str = str.substring(idx+1);
		}
		s.append(str);
		str = s.toString();

		s = new StringBuffer();

		while ( (idx = pattern.indexOf("/")) >= 0) {
			s.append(pattern.substring(0, idx));
			s.append("\\/");
			pattern = pattern.substring(idx+1);
		}
		s.append(pattern);
		pattern = s.toString();

		String jscmd = "/" + pattern + "/.test('" + str + "')";
		try {

			Method getw = null;
			Method eval = null;

			Object jswin = null;


			// The JSObject class is looked up by name at run time; if it is missing, the exception
			// is caught below.
			Class _JSObject = Class.forName("netscape.javascript.JSObject");
			Method[] method = _JSObject.getMethods();
			for (int i = 0; i < method.length; i++) {
				if (method[i].getName().compareTo("getWindow") == 0)
					getw = method[i];
				else if (method[i].getName().compareTo("eval") == 0)
					eval = method[i];
			}

			Object[] p = new Object[1];

			// For JSObject.getWindow(applet)
			p[0] = this;
			jswin = getw.invoke(_JSObject, p);

			// For JSObject.eval(script)
			p[0] = jscmd;
			Object ret = eval.invoke(jswin, p);
			// A result that is not a Boolean, and any failure below, counts as a match.
			if (!(ret instanceof Boolean)) return true;
			return ((Boolean)ret).booleanValue();

		}
		catch(InvocationTargetException ite) {
			logCat.warn("could not execute JavaScript code: "+ jscmd);
			logCat.warn("Exception: " + ite.getTargetException().getMessage());
			return true;
		}
		catch(Exception e) {
			logCat.warn("could not execute JavaScript code: "+ jscmd);
			logCat.warn("Exception: " + e.getMessage());

			return true;
		}
	}

    public boolean callJavaScript(String jscmd) {

        try {

            Method getw = null;
            Method eval = null;

            Object jswin = null;


            // Same reflective path as stringMatchesPattern: getWindow is static, so the class
            // object passed as its receiver is ignored, and eval then runs on the returned window
            // object.
            Class _JSObject = Class.forName("netscape.javascript.JSObject");
            Method[] method = _JSObject.getMethods();
            for (int i = 0; i < method.length; i++) {
                if (method[i].getName().compareTo("getWindow") == 0)
                    getw = method[i];
                else if (method[i].getName().compareTo("eval") == 0)
                    eval = method[i];
            }

            Object[] p = new Object[1];

            // For JSObject.getWindow(applet)
            p[0] = this;
            jswin = getw.invoke(_JSObject, p);

            // For JSObject.eval(script)
            p[0] = jscmd;
            eval.invoke(jswin, p);
            // Returns true when eval completes and false on any exception, which is logged
            // together with the script.
            return true;

        }
        catch (InvocationTargetException ite) {
            logCat.warn("could not execute JavaScript code: "+ jscmd);
            logCat.warn("Exception: " + ite.getTargetException().getMessage());
            return false;
        }
        catch (Exception e) {
            logCat.warn("could not execute JavaScript code: "+ jscmd);
            logCat.warn("Exception: " + e.getMessage());

            return false;
        }
    }

    void setProjectTitle(String title) {
        // A null or empty title gives the "unnamed" title from the bundle; any other title is
        // inserted into the xtit_xfbuilder_title pattern.
        if ((title == null) || (title.equals(""))) {
            title = res.getString("xtit_xfbuilder_title_unnamed");

        } else {
            String pattern = res.getString("xtit_xfbuilder_title");
            title = MessageFormat.format(pattern, new Object[]{title});
        }
        // An editor in its own frame sets the frame title; an embedded applet sets the page title
        // through JavaScript; any other mode without its own frame leaves the title unchanged.
        if (ownFrame) {
            editorFrame.setTitle(title);
        } else if (startMode == EditorManager.MODE_APPLET) {
            // Backslashes are escaped before quotes so the string stays one JavaScript literal:
            // a'b becomes document.title='a\'b';.
            callJavaScript("document.title='" + title.replace("\\", "\\\\").replace("'", "\\'") + "';");
        }
    }

    /**
     * Set only by createFrame.
     */
    private boolean ownFrame = false;

    /**
     * Folder remembered by updateBrowserProperty; openUrlBrowser tries it first.
     */
    private String lastUrlBrowserStartPath = null;

    /**
     * Opens the Url Browser.
     */
    public void openUrlBrowser() {


        // The start path is the last remembered folder, falling back to the project's imagePath,
        // then to the global xmlformspath, then to "/".
        String startPath = lastUrlBrowserStartPath;

        if ((startPath == null) || (startPath.equals("")))
            startPath = getEditorManager().getEditorModel().getProjectProperty("imagePath");

        if ((startPath == null) || (startPath.equals("")))
            startPath = getEditorManager().getEditorModel().getGlobalProperty("xmlformspath");

        if ((startPath == null) || (startPath.equals("")))
            startPath = "/";


        String imageBrowserParams = Global.getProperty("ImageBrowserParams");
        // Without the ImageBrowserParams property nothing opens. Otherwise the page's
        // openBrowserControl is called with those parameters and the start path as the Uri value,
        // the path escaped for the quoted JavaScript string.
        if (imageBrowserParams != null) {
            callJavaScript("openBrowserControl('" + imageBrowserParams + "&Uri="
                    + startPath.replace("\\", "\\\\").replace("'", "\\'") + "')");
        }
    }

    /**
     * Remembers the folder of the given path and passes the value on to the form manager.
     */
    public void updateBrowserProperty(String val) {

        // Only a slash after position 0 changes the remembered folder:
        // "%contentaccess%/images/a.png" gives "%contentaccess%/images", and stripping the prefix
        // leaves "/images". "/a.png" or a value without a slash leaves the folder unchanged, yet
        // the value is still passed to the form manager.
        int idx = val.lastIndexOf('/');
        if (idx > 0) {
            lastUrlBrowserStartPath = val.substring(0, idx);
            if (lastUrlBrowserStartPath.startsWith("%contentaccess%")) {
                lastUrlBrowserStartPath = lastUrlBrowserStartPath.substring("%contentaccess%".length());
            }
        }

        getEditorManager().getEditorModel().getFormManager().updateBrowserProperty(val);
    }

    public boolean testEnvironment() {
        try {
            // Checks that the DOM interface classes can be loaded.
            Class.forName("org.w3c.dom.Element");
            return true;
        } catch (Exception e) {
            // When the classes are missing, the page title is set and a label is added to the
            // applet's content pane in place of the editor.
            String title = "XML libraries (zalmefen) not found";

            callJavaScript("document.title='" + title + "';");

            JLabel label = new JLabel("XML libraries (e.g. zalmefen) not found.  XML Forms Builder could not be started.");

            getContentPane().add(label);
        }
        return false;
    }

}
