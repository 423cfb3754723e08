/*
 * Drives the environment test applet end to end through its AWT buttons, hosting it in a Frame
 * with a stub and context that record the document the applet asks to show. The main test points
 * java.io.tmpdir at a temporary folder and waits on the text area for the finished message. It
 * then checks the clipboard text, transforms the shown localized XML with the stylesheet, and
 * calls the zip method by reflection. The second test builds a runner over an environment with one
 * user query and cancels its dialog. tearDown restores the temp dir and disposes every window
 * either test opened.
 */
package com.torberel.wcm.environmenttest.ext.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipFile;

import com.torberel.wcm.environmenttest.base.env.SimpleTestEnvironment;
import com.torberel.wcm.environmenttest.base.test.SystemPropertyTest;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.util.UserQuery;
import com.torberel.wcm.environmenttest.ext.awt.event.RunEvent;
import com.torberel.wcm.environmenttest.ext.awt.event.RunListener;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the environment test applet with the shipped description as a page would host it: Start,
 * the tests (the description asks no user queries), then the results to the clipboard, as XML shown with
 * result.xsl, and as a zip. Needs a display (Xvfb).
 */
public class AwtTestAppletTest {

    /**
     * Resource path prefix of the shipped descriptions; the applet is given these as parameters,
     * not as file paths.
     */
    private static final String ENV = "com/torberel/wcm/environmenttest/env/";
    /**
     * The same bundle the applet's labels and messages come from, so button lookup and message
     * checks follow its localisation.
     */
    private static final ResourceBundle RES = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.ext.awt.Res");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when JUnit builds the instance for a test, which is before that test changes the
     * property.
     */
    private final String oldTmpDir = System.getProperty("java.io.tmpdir");
    private Frame frame;
    /**
     * The URL last passed to Host.showDocument; null until the applet shows a document.
     */
    private URL shown;

    @After
    public void tearDown() throws Exception {
        // Restored even when the test failed midway, so later code in the JVM does not write into
        // the deleted folder.
        System.setProperty("java.io.tmpdir", oldTmpDir);
        // Disposes all windows, query dialogs left open included, so the next test's
        // Window.getWindows scan starts clean.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void runsTheTestsAndOutputsTheResults() throws Exception {
        File codebase = tmp.newFolder("codebase");
        // The "root" system property names the checkout root; without it the working directory is
        // used, and the stylesheet path is resolved below it.
        File root = new File(System.getProperty("root", System.getProperty("user.dir")));
        // The applet works with result.xsl from its codebase, so the copy must be there before
        // Display result is pressed.
        Files.copy(new File(root, "003_wcm/src/main/jnlp/result.xsl").toPath(), new File(codebase, "result.xsl").toPath());
        File tmpDir = tmp.newFolder("tmp");
        // Redirected so the result files the applet writes land in tmpDir, where the later
        // assertions look for them.
        System.setProperty("java.io.tmpdir", tmpDir.getPath());

        Map<String, String> params = new HashMap<String, String>();
        params.put("environment_description", ENV + "environment.properties");
        params.put("constants_file", ENV + "constants.properties");
        final AwtTestApplet applet = new AwtTestApplet();
        // Stub and context are one object; the map answers getParameter for the two description
        // keys.
        applet.setStub(new Host(applet, codebase.toURI().toURL(), params));
        frame = new Frame();
        // Adding, initialising and showing the applet happen on the event dispatch thread, as AWT
        // components expect.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame.add(applet);
                applet.init();
                frame.pack();
                frame.setVisible(true);
            }
        });

        // the description has no user queries: Start runs the tests at once
        press(find(frame, Button.class, RES.getString("xbut_start")));

        // without a browser the JavaScript test fails, so the run ends with errors
        TextArea view = find(frame, TextArea.class, null);
        // Polls every 100 ms for up to 20 s; the assertion after the loop reports the last text if
        // the run did not finish in time.
        long end = System.currentTimeMillis() + 20000;
        while (!RES.getString("xmsg_finished_errors").equals(view.getText()) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(RES.getString("xmsg_finished_errors"), view.getText());

        press(find(frame, Button.class, RES.getString("xbut_copy_to_clipboard")));
        // Copy to clipboard puts plain text on the system clipboard; stringFlavor returns it as a
        // String.
        String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The expected version is taken from the JVM running the test.
        assertTrue(text, text.indexOf("Java Runtime Version is " + System.getProperty("java.version")) >= 0);
        // Holds only on a platform whose path separator is ':'.
        assertTrue(text, text.indexOf("Value of system property path.separator is \":\"") >= 0);
        assertTrue(text, text.indexOf("A RuntimeException occured") >= 0);

        press(find(frame, Button.class, RES.getString("xbut_display_result")));
        // Display result reaches the test through Host.showDocument, which stores the URL here.
        assertNotNull(shown);
        File localized = new File(shown.getPath());
        // The shown URL must be the localized result file written into the redirected temp folder.
        assertEquals(new File(tmpDir, "__result_localized.xml"), localized);
        StringWriter html = new StringWriter();
        // The stylesheet is read from tmpDir, so the applet is expected to put a copy beside the
        // localized file.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new File(tmpDir, "result.xsl")))
            .transform(new StreamSource(localized), new StreamResult(html));
        // Whitespace between tags is dropped so the row checks below do not depend on the
        // transformer's indentation.
        String page = html.toString().replaceAll(">\\s+<", "><");
        assertTrue(page, page.indexOf("<td>Java runtime version</td><td><font color=\"green\">OK</font></td>") >= 0);
        assertTrue(page, page.indexOf("<td>Page served by the server</td><td><font color=\"red\">Test failed</font></td>") >= 0);

        // the Save button asks for the file in a FileDialog, then writes the zip
        File zip = new File(tmpDir, "saved.zip");
        // The Save button would block in a FileDialog, so the private method behind it is called
        // directly with the target file; it returns the absolute path it wrote.
        Method zipResults = AwtTestApplet.class.getDeclaredMethod("zipResults", File.class);
        zipResults.setAccessible(true);
        assertEquals(zip.getAbsolutePath(), zipResults.invoke(applet, zip));
        ZipFile z = new ZipFile(zip);
        assertNotNull(z.getEntry("result.xml"));
        assertNotNull(z.getEntry("result_localized.xml"));
        // The stylesheet in the zip must be the whole file: its uncompressed size equals the
        // codebase copy's length.
        assertEquals(new File(codebase, "result.xsl").length(), z.getEntry("result.xsl").getSize());
        z.close();

        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // destroy runs on the event thread like init; afterwards the localized file it
                // showed is expected to be gone.
                applet.destroy();
            }
        });
        assertTrue(!localized.exists());
    }

    @Test
    public void cancellingTheQueriesKeepsTheOldRun() throws Exception {
        // One string query makes Start open a query dialog instead of running at once.
        SimpleTestEnvironment env = new SimpleTestEnvironment();
        env.addUserQuery(new UserQuery("host", "Host", "", UserQuery.TYPE_STRING));
        SystemPropertyTest test = new SystemPropertyTest("t");
        // Set before the run; if the cancelled start cleared or reran the tests this would no
        // longer be OK.
        env.setResult(test, TestResult.OK);
        AwtTestRunner runner = new AwtTestRunner(env);
        runner.setOwnerFrame(frame = new Frame());
        // Net count of started minus finished runs, held in an array so the anonymous listener can
        // change it.
        final int[] running = {0};
        runner.addRunListener(new RunListener() {
            public void runStarted(RunEvent e) { running[0]++; }
            public void runFinished(RunEvent e) { running[0]--; }
        });
        // Start opens the modal query dialog; press still returns because the dialog pumps the
        // event queue while it is shown.
        press(find(runner.getRootPanel(), Button.class, RES.getString("xbut_start")));
        // Presses Cancel in each showing dialog, which here is the query dialog.
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing())
                press(find(w, Button.class, RES.getString("xbut_cancel")));
        // Zero means the cancel left no run started.
        assertEquals(0, running[0]);
        assertEquals(TestResult.OK, env.getResult(test));
    }

    /**
     * Sends an ActionEvent with the button's label as command, the event a click would give its
     * listeners.
     */
    private static void press(final Button b) throws Exception {
        // invokeLater, so a listener that blocks in a modal dialog does not block the calling
        // thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
            }
        });
        // let the button's listener run (a modal dialog keeps it running)
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Depth-first in component order; returns the first component of the type, and with the given
     * label when one is passed, or null if none matches. A non-null label may only be passed with
     * Button as type, since the label check casts to Button.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel())))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, label);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The page's applet host: parameters, codebase, showDocument. */
    private class Host implements AppletStub, AppletContext {
        private final Applet applet;
        private final URL codebase;
        private final Map<String, String> params;

        Host(Applet applet, URL codebase, Map<String, String> params) {
            this.applet = applet;
            this.codebase = codebase;
            this.params = params;
        }

        public boolean isActive() { return true; }
        /**
         * Page and codebase are the same folder here.
         */
        public URL getDocumentBase() { return codebase; }
        public URL getCodeBase() { return codebase; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String name) { return null; }
        /**
         * The page holds only this applet.
         */
        public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
        /**
         * Both showDocument forms record the URL and ignore the target frame; nothing is opened.
         */
        public void showDocument(URL url) { shown = url; }
        public void showDocument(URL url, String target) { shown = url; }
        public void showStatus(String status) { }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
    }
}
