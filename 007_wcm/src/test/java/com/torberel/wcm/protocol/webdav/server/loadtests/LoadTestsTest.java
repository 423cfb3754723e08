/*
 * Each test seeds `/docs` with `site`, `site/a.txt`, `site/sub`, `site/sub/b.txt` and an empty
 * `copies` target, and sets links only below `/docs/site`. One test runs the suites in this JVM,
 * choosing each suite through system properties and capturing `System.out`. The others first
 * change links with PROPPATCH, then run one suite in a child JVM and check its output.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.protocol.webdav.WebdavServer;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The load test suites that crawl (loadtests AllTests, suites "crawl", "batchreport" and
 * "crawlcopy") against the shipped WebDAV server, with the embedded-links that webdav.sh links
 * sets: each crawls the collection named by -Dcrawl below -Dbase to -Ddepth, then GETs or copies
 * every crawled resource with parallel threads, printing the timings.
 */
public class LoadTestsTest
{
    /**
     * Every property that the in-process test sets; `tearDown` clears them all so that no later
     * test sees a stale host or suite.
     */
    private static final String[] PROPERTIES = {"host", "base", "suite", "crawl", "depth", "dest", "threads", "statusPath"};

    private WebdavServer server;

    @Before
    public void setUp() throws Exception
    {
        server = WebdavServer.start();
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url());
        IRequester requester = factory.getRequester(null);
        // Each row holds a method, a path and an optional body, in the order needed: parents
        // first, and `copies` as the COPY target.
        String[][] steps = {
            {"MKCOL", "/docs", null}, {"MKCOL", "/docs/site", null}, {"PUT", "/docs/site/a.txt", "aaaa"},
            {"MKCOL", "/docs/site/sub", null}, {"PUT", "/docs/site/sub/b.txt", "bb"}, {"MKCOL", "/docs/copies", null}};
        for (int i = 0; i < steps.length; i++)
        {
            HttpRequest request = new HttpRequest(steps[i][1]);
            request.setMethod(steps[i][0]);
            if (steps[i][2] != null)
                request.setBody(steps[i][2]);
            int status = requester.perform(request).getStatus();
            assertTrue(steps[i][0] + " " + steps[i][1] + ": " + status, status == 201);
        }
        // Links are set below `/docs/site` only, so `/docs` itself and `copies` take no part in
        // the crawl.
        server.links("/docs/site");
    }

    @After
    public void tearDown() throws Exception
    {
        // Clearing happens before the server stops and runs even for tests that never set the
        // properties.
        for (int i = 0; i < PROPERTIES.length; i++)
            System.clearProperty(PROPERTIES[i]);
        if (server != null)
            server.stop();
    }

    @Test
    public void crawlTheWholeTreeThenGetOrCopyTheResourcesInParallel() throws Exception
    {
        System.setProperty("host", server.url());
        System.setProperty("base", "/docs");
        System.setProperty("crawl", "/site");
        System.setProperty("depth", "3");
        System.setProperty("dest", "/copies");
        System.setProperty("threads", "2");
        System.setProperty("statusPath", System.getProperty("java.io.tmpdir"));
        // Each row gives a suite name, its expected run count and two strings its output must
        // contain. For example, `crawl` runs 2 tests and prints both "Documents:   4" and a GET
        // timing with 2 threads.
        String[][] suites = {{"crawl", "2", "Documents:   4\n", "GET (2 Threads) 4 documents in "},
            {"batchreport", "1", "[4 docs]", "[4 docs]"}, {"crawlcopy", "2", "PROPFIND (2 Threads) 4 documents in ", "COPY: 4 documents in "}};
        for (int i = 0; i < suites.length; i++)
        {
            // The property is set before `AllTests.suite()` so that the suite built is the one
            // named in this row.
            System.setProperty("suite", suites[i][0]);
            TestSuite suite = AllTests.suite();
            TestResult result = new TestResult();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is captured so it can be checked; the `finally` block restores the real
            // stream even when the run throws.
            PrintStream stdout = System.out;
            System.setOut(new PrintStream(out, true, "UTF-8"));
            try
            {
                suite.run(result);
            }
            finally
            {
                System.setOut(stdout);
            }
            String printed = out.toString("UTF-8");

            // The captured output serves as the failure message, so a wrong count shows what the
            // suite printed.
            assertEquals(printed, Integer.parseInt(suites[i][1]), result.runCount());
            assertTrue(printed, result.wasSuccessful());
            assertTrue(printed, printed.contains(suites[i][2]));
            assertTrue(printed, printed.contains(suites[i][3]));
        }
    }

    @Test
    public void sequentialCrawlFollowsTheLinksOfAPageReachedAgainHigherUp() throws Exception
    {
        // site links a.txt and sub, a.txt links sub: sub is first reached one level further down
        setLinks("/docs/site", "<xs:string>/site/a.txt</xs:string><xs:string>/site/sub</xs:string>");
        // The link from `a.txt` to `sub` lets the expected count of 4 also cover the case where
        // `sub` is reached a second time through `a.txt`.
        setLinks("/docs/site/a.txt", "<xs:string>/site/sub</xs:string>");
        String printed = run("crawlcopy");
        assertTrue(printed, printed.contains("PROPFIND (1 Threads) 4 documents in "));
    }

    @Test
    public void batchCrawlPassesOverAMailLink() throws Exception
    {
        // Unlike the `xs:string` form, these hrefs carry the `/docs` prefix and end `sub` with a
        // slash. The mail link must be passed over for the count of 4 to hold.
        setLinks("/docs/site", "<D:href>mailto:webmaster@example.com</D:href><D:href>/docs/site/a.txt</D:href><D:href>/docs/site/sub/</D:href>");
        String printed = run("batchreport");
        assertTrue(printed, printed.contains("[4 docs]"));
    }

    /**
     * Wraps the given elements in an `embedded-links` property that also declares the `xs` prefix,
     * so both link forms parse, and requires the 207 answer to PROPPATCH.
     */
    private void setLinks(String path, String links) throws Exception
    {
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url());
        HttpRequest request = new HttpRequest(path);
        request.setMethod("PROPPATCH");
        request.setHeader("Content-Type", "text/xml");
        request.setBody("<D:propertyupdate xmlns:D='DAV:'><D:set><D:prop><embedded-links xmlns='http://torberel.com/xmlns/cm' "
            + "xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + links + "</embedded-links></D:prop></D:set></D:propertyupdate>");
        assertEquals(207, factory.getRequester(null).perform(request).getStatus());
    }

    /**
     * Runs the suite crawling /site below /docs to depth 3 with one thread, in a JVM of its
     * own (the suites read the host once); returns what it printed, once it passed.
     */
    private String run(String suite) throws Exception
    {
        // Settings go on the child's command line as `-D` options because the child cannot see
        // this JVM's system properties.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dhost=" + server.url(), "-Dbase=/docs",
            "-Dcrawl=/site", "-Ddepth=3", "-Ddest=/copies", "-Dthreads=1", "-Dsuite=" + suite,
            "-DstatusPath=" + System.getProperty("java.io.tmpdir"), "junit.textui.TestRunner", AllTests.class.getName())
            .redirectErrorStream(true).start();
        String printed = WebdavServer.read(p.getInputStream());
        // A nonzero exit means a suite failed; the printed output becomes the assertion message.
        assertEquals(printed, 0, p.waitFor());
        return printed;
    }
}
