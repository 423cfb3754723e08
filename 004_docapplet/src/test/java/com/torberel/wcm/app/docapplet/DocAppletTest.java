/*
 * Starts a WebDAV server once per class through a shell script on a free local port, and gives
 * each test a fresh home and temp folder. setUp writes a recorder script and registers it as the
 * application for ".txt" files and for one content type, so a launch shows up as the path the
 * script writes into launched.txt. Each test creates documents with raw HTTP requests, runs a new
 * applet instance with url, action and extra parameters, and compares the status string it reports
 * and the URL it shows. The class is skipped when the server binary is absent.
 */
package com.torberel.wcm.app.docapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DocApplet against the shipped WebDAV server (apache2 with mod_dav, started by webdav.sh on
 * 127.0.0.1): open, upload with a lock token, delete the local copy, launch only. The applet is
 * hosted as a page would host it, and its status is read through getStatusString as the page's
 * JavaScript does. Needs a display (Xvfb).
 */
public class DocAppletTest {

    /**
     * %1 is replaced by the status string; the first test expects the applet to show this URL with
     * its status in place of %1.
     */
    private static final String STATUS_URL = "http://127.0.0.1/status?code=%1";

    private static File script;
    private static File serverDir;
    /**
     * Picked free in startServer and used for every request and for the page URL.
     */
    private static int port;

    /**
     * launched is the file the recorder script writes the launched path into.
     */
    private File home, work, launched;
    private String oldHome, oldTmp;
    private URL shown;

    @BeforeClass
    public static void startServer() throws Exception {
        // Assume skips the whole class instead of failing it on machines without the server.
        Assume.assumeTrue(new File("/usr/sbin/apache2").canExecute());
        File root = new File(System.getProperty("root", System.getProperty("user.dir")));
        script = new File(root, "007_wcm/src/main/webdav/webdav.sh");
        // Holds the server's files; stopServer looks for run/httpd.pid below it.
        serverDir = Files.createTempDirectory("docapplet-dav").toFile();
        // the server's user must reach the served folder below it
        serverDir.setExecutable(true, false);
        serverDir.setReadable(true, false);
        // Binding port 0 lets the system choose a free port; the socket is closed so the server
        // can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        exec("start", String.valueOf(port), serverDir.getPath());
        // The /docs/ collection all documents are put into; 201 means it was created.
        assertTrue(http("MKCOL /docs/", null, null).startsWith("HTTP/1.1 201"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops only a server that wrote its pid file, so a failed start does not also fail
        // cleanup.
        if (serverDir != null && new File(serverDir, "run/httpd.pid").exists())
            exec("stop", serverDir.getPath());
        delete(serverDir);
    }

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("docapplet-home").toFile();
        work = Files.createTempDirectory("docapplet-work").toFile();
        launched = new File(home, "launched.txt");
        File recorder = new File(home, "recorder.sh");
        // The recorder writes its first argument, the path it is asked to open, into launched.txt.
        Files.write(recorder.toPath(), ("#!/bin/sh\necho \"$1\" > " + launched + "\n").getBytes(StandardCharsets.UTF_8));
        recorder.setExecutable(true);
        new File(home, ".docservice").mkdirs();
        // Maps the extension txt to the recorder; con.properties below maps one content type the
        // same way.
        Files.write(new File(home, ".docservice/ext.properties").toPath(), ("txt=" + recorder + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, ".docservice/con.properties").toPath(), ("application/x-report=" + recorder + "\n").getBytes(StandardCharsets.UTF_8));
        oldHome = System.getProperty("user.home");
        oldTmp = System.getProperty("java.io.tmpdir");
        // The applet reads .docservice below user.home and keeps local copies below java.io.tmpdir
        // under docservice/<host>/<server path>, as the expected files show.
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.io.tmpdir", work.getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", oldHome);
        System.setProperty("java.io.tmpdir", oldTmp);
        delete(home);
        delete(work);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing one, so such files are deleted
        // directly; null input does nothing.
        File[] children = f == null ? null : f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        if (f != null)
            f.delete();
    }

    @Test
    public void opensTheDocumentInTheRegisteredApplication() throws Exception {
        // The path is percent-encoded: %25 is '%', %20 a space and %C3%AF the UTF-8 bytes of 'ï';
        // the local copy carries the decoded name.
        put("/docs/100%25%20na%C3%AFve.txt", "first draft");
        File local = new File(work, "docservice/127.0.0.1/docs/100% na\u00efve.txt");

        // The status is a code and the local path separated by a colon; 10 is what an open that
        // launched the copy reports.
        assertEquals("10:" + local.getPath(), run("/docs/100%25%20na%C3%AFve.txt", null, null));
        assertEquals(new URL(STATUS_URL.replace("%1", "10:" + local.getPath())), shown);
        assertEquals("first draft", read(local));
        assertEquals(local.getPath(), waitForLaunch());

        // no application for the extension: the one for the content type
        put("/docs/summary.rpt", "report");
        // Removes the record of the first launch so waitForLaunch waits for the new one.
        launched.delete();
        Map<String, String> p = new HashMap<String, String>();
        p.put("contentType", "application/x-report");
        // No mapping exists for .rpt, so the contentType parameter selects the recorder through
        // con.properties.
        assertEquals("10:" + new File(work, "docservice/127.0.0.1/docs/summary.rpt"), run("/docs/summary.rpt", null, p));
        assertEquals(new File(work, "docservice/127.0.0.1/docs/summary.rpt").getPath(), waitForLaunch());
    }

    @Test
    public void uploadsWithTheLockTokenOfTheServer() throws Exception {
        put("/docs/plan.txt", "version 1");
        File local = new File(work, "docservice/127.0.0.1/docs/plan.txt");
        assertEquals("10:" + local.getPath(), run("/docs/plan.txt", null, null));
        // The copy is changed so the upload can be checked by what the server returns.
        Files.write(local.toPath(), "version 2".getBytes(StandardCharsets.UTF_8));

        // Takes an exclusive write lock for 600 seconds; the answer carries the token in a
        // Lock-Token header.
        String lock = http("LOCK /docs/plan.txt", "Timeout: Second-600\r\nContent-Type: text/xml\r\n",
            "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
            + "<D:locktype><D:write/></D:locktype><D:owner>test</D:owner></D:lockinfo>");
        // Captures the token without its opaquelocktoken: scheme, the form the applet is given it
        // in.
        Matcher m = Pattern.compile("Lock-Token: <opaquelocktoken:([^>]+)>").matcher(lock);
        assertTrue(lock, m.find());

        // without the token the locked document is refused (423) and the copy stays
        assertEquals("21:null", run("/docs/plan.txt", "UPLOAD", null));
        assertTrue(local.exists());

        Map<String, String> p = new HashMap<String, String>();
        p.put("locktoken", m.group(1));
        // With the token the upload reports 20 and the local copy is removed.
        assertEquals("20:" + local.getPath(), run("/docs/plan.txt", "UPLOAD", p));
        assertFalse(local.exists());
        // The answer ends with the body after the blank line, so this checks the server now holds
        // the changed text.
        assertTrue(http("GET /docs/plan.txt", null, null).endsWith("\r\n\r\nversion 2"));

        // a folder missing on the server: 409 Conflict
        File orphan = new File(work, "docservice/127.0.0.1/gone/note.txt");
        orphan.getParentFile().mkdirs();
        Files.write(orphan.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertEquals("25:null", run("/gone/note.txt", "UPLOAD", null));
        assertTrue(orphan.exists());
    }

    @Test
    public void deletesAndLaunchesTheLocalCopy() throws Exception {
        put("/docs/memo.txt", "memo");
        File local = new File(work, "docservice/127.0.0.1/docs/memo.txt");
        // Launch only without a local copy reports 51 and starts nothing.
        assertEquals("51:" + local.getPath(), run("/docs/memo.txt", "LAUNCHONLY", null));
        assertFalse(launched.exists());

        assertEquals("10:" + local.getPath(), run("/docs/memo.txt", null, null));
        launched.delete();
        // Once a copy exists, launch only reports 50 and starts the recorder.
        assertEquals("50:" + local.getPath(), run("/docs/memo.txt", "LAUNCHONLY", null));
        assertEquals(local.getPath(), waitForLaunch());

        assertEquals("40:" + local.getPath(), run("/docs/memo.txt", "DELETE", null));
        assertFalse(local.exists());

        // a copy that cannot be deleted
        new File(local, "inside").mkdirs();
        // The path is now a non-empty folder, so the delete fails and 41 is reported.
        assertEquals("41:" + local.getPath(), run("/docs/memo.txt", "DELETE", null));
    }

    @Test
    public void launchesNoExecutableNamedInUpperCase() throws Exception {
        // Overwrites the setUp mapping so only the upper-case extension EXE points at the
        // recorder.
        Files.write(new File(home, ".docservice/ext.properties").toPath(), ("EXE=" + new File(home, "recorder.sh") + "\n").getBytes(StandardCharsets.UTF_8));
        put("/docs/setup.EXE", "MZ");
        assertEquals("10:" + new File(work, "docservice/127.0.0.1/docs/setup.EXE"), run("/docs/setup.EXE", null, null));
        // A fixed wait, since no launch is expected and there is nothing to poll for.
        Thread.sleep(1000);
        assertFalse(launched.exists());
    }

    /** Runs one applet instance like the page does and polls its status. */
    private String run(String url, String action, Map<String, String> more) throws Exception {
        // Every run gets url and statusurl; action and extra parameters only when given.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        params.put("statusurl", STATUS_URL);
        if (action != null)
            params.put("action", action);
        if (more != null)
            params.putAll(more);
        // Cleared so a status URL from an earlier run cannot pass the caller's check.
        shown = null;
        final DocApplet applet = new DocApplet();
        // Document base and codebase are both this page URL on the test server.
        final URL base = new URL("http://127.0.0.1:" + port + "/docs/page.html");
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            // Each call makes a new context, but all of them write the same shown field.
            public AppletContext getAppletContext() { return new Context(applet); }
            public void appletResize(int width, int height) { }
        });
        // init alone starts the work; no start call is made.
        applet.init();
        // Waits up to 15 s while the status stays empty; the last value is returned even after a
        // timeout.
        long end = System.currentTimeMillis() + 15000;
        while ("".equals(applet.getStatusString()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return applet.getStatusString();
    }

    private String waitForLaunch() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for a non-empty file; the extra 100 ms gives the script time to finish
        // writing.
        while (!(launched.exists() && launched.length() > 0) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Thread.sleep(100);
        // trim drops the newline echo adds.
        return read(launched).trim();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void put(String path, String content) throws Exception {
        // A PUT answers 201 for a new document and 204 for a replaced one; (?s) lets .* match the
        // headers and body after the status line.
        assertTrue(http("PUT " + path, null, content).matches("HTTP/1.1 20[14] (?s).*"));
    }

    /** One request on its own connection; returns the whole answer. */
    private static String http(String requestLine, String headers, String body) throws Exception {
        // The body is sent as UTF-8 and Content-Length is its byte count, 0 without a body.
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        Socket s = new Socket("127.0.0.1", port);
        try {
            OutputStream out = s.getOutputStream();
            // Connection: close makes the server end the connection after the answer, which ends
            // the read loop; extra headers must each end with CRLF.
            out.write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n"
                + (headers == null ? "" : headers) + "Content-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) >= 0)
                answer.write(buf, 0, r);
            // The whole answer, status line and headers included, decoded as UTF-8.
            return answer.toString("UTF-8");
        } finally {
            s.close();
        }
    }

    private static void exec(String... args) throws Exception {
        // The script is run through sh, so it needs no execute bit; a non-zero exit fails the
        // caller.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "sh";
        cmd[1] = script.getPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        // inheritIO puts the script's output into the test log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /**
     * Records showDocument URLs into shown and offers nothing else.
     */
    private class Context implements AppletContext {
        private final Applet applet;
        Context(Applet applet) { this.applet = applet; }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
        public void showDocument(URL url) { shown = url; }
        public void showDocument(URL url, String target) { shown = url; }
        public void showStatus(String status) { }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
    }
}
