/*
 * Each test starts its own WebDAV server, builds a small tree over HTTP, sets its embedded links
 * with `server.links`, and then runs the crawl command in a child JVM on the same classpath. The
 * test checks the exit code, the printed summary and the per-URL log. The file `/c.txt` sits
 * beside `/site`, so the expected count of 4 shows that the crawl stays below its start URL.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.protocol.webdav.WebdavServer;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The crawler command (Main crawl) against the shipped WebDAV server: it walks the links each
 * resource reports in its embedded-links property (a collection's members, set by webdav.sh links
 * after the tree is made), stays below the start URL, and prints a summary and a per-URL log.
 */
public class CrawlerTest
{
    /**
     * A new server is made for each test and stopped in `tearDown`, so no links or files carry
     * over from one test to the next.
     */
    private WebdavServer server;
    private IRequester requester;

    @Before
    public void setUp() throws Exception
    {
        server = WebdavServer.start();
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url());
        requester = factory.getRequester(null);
        // Collections are made before their members, because a PUT or MKCOL into a missing parent
        // would not return the 201 that `send` requires.
        send("MKCOL", "/site", null);
        send("MKCOL", "/site/sub", null);
        send("PUT", "/site/a.txt", "a");
        send("PUT", "/site/sub/b.txt", "b");
        send("PUT", "/c.txt", "c");
        // Linking from the root also gives `/site` its links to `a.txt` and `sub/`; without this
        // step the crawl would report one document.
        server.links("/");
    }

    @After
    public void tearDown() throws Exception
    {
        // Stays null when `WebdavServer.start` threw, and then there is nothing to stop.
        if (server != null)
            server.stop();
    }

    @Test
    public void crawlsTheTreeBelowTheStartUrl() throws Exception
    {
        File log = File.createTempFile("crawl", ".log");
        // Merging stderr into stdout puts a child's stack trace into the assertion message.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName(), "crawl",
            "--workers=2", "--logfile=" + log, server.url() + "/site").redirectErrorStream(true).start();
        // The output is read before `waitFor`, so a child that writes a lot cannot block on a full
        // pipe.
        String out = WebdavServer.read(p.getInputStream());
        assertEquals(out, 0, p.waitFor());

        assertTrue(out, out.contains("Crawled:     " + server.url() + "/site\n"));
        assertTrue(out, out.contains("Documents:   4\n"));
        // A sorted set makes the comparison independent of the order in which the 2 workers
        // finish.
        TreeSet crawled = new TreeSet();
        String[] lines = WebdavServer.read(new FileInputStream(log)).split("\n");
        for (int i = 0; i < lines.length; i++)
            crawled.add(lines[i].replaceAll(" \\(\\d+ ms\\)$", ""));
        log.delete();
        String u = server.url();
        assertEquals(new TreeSet(Arrays.asList(new String[] {u + "/site 207 Multi-Status", u + "/site/a.txt 207 Multi-Status",
            u + "/site/sub/ 207 Multi-Status", u + "/site/sub/b.txt 207 Multi-Status"})), crawled);
    }

    @Test
    public void passesOverAMailLink() throws Exception
    {
        // Replaces the links of `/site` with a mail link and two paths. `b.txt` still counts only
        // if the crawler skips the mail link and goes on through `sub/`.
        send("PROPPATCH", "/site", "<D:propertyupdate xmlns:D='DAV:'><D:set><D:prop><embedded-links xmlns='http://torberel.com/xmlns/cm'>"
            + "<D:href>mailto:webmaster@example.com</D:href><D:href>/site/a.txt</D:href><D:href>/site/sub/</D:href>"
            + "</embedded-links></D:prop></D:set></D:propertyupdate>");
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName(), "crawl",
            "--workers=1", server.url() + "/site").redirectErrorStream(true).start();
        String out = WebdavServer.read(p.getInputStream());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Documents:   4\n"));
    }

    /**
     * Accepts 201 for the MKCOL and PUT requests, and 207 for the multistatus answer to PROPPATCH.
     */
    private void send(String method, String path, String body) throws Exception
    {
        HttpRequest request = new HttpRequest(path);
        request.setMethod(method);
        if (body != null)
            request.setBody(body);
        int status = requester.perform(request).getStatus();
        assertTrue(method + " " + path + ": " + status, status == 201 || status == 207);
    }
}
