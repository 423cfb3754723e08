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
 * The load test suite (loadtests AllTests, suite "crawl") against the shipped WebDAV server: it
 * crawls the collection named by -Dcrawl below -Dbase to the configured depth, then GETs every
 * crawled resource with parallel threads, printing the timings.
 */
public class LoadTestsTest
{
    private static final String[] PROPERTIES = {"host", "base", "crawl", "threads", "statusPath"};

    private WebdavServer server;

    @Before
    public void setUp() throws Exception
    {
        server = WebdavServer.start();
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url());
        IRequester requester = factory.getRequester(null);
        String[][] steps = {
            {"MKCOL", "/docs", null}, {"MKCOL", "/docs/site", null}, {"PUT", "/docs/site/a.txt", "aaaa"},
            {"MKCOL", "/docs/site/sub", null}, {"PUT", "/docs/site/sub/b.txt", "bb"},
            {"PROPPATCH", "/docs/site", "<propertyupdate xmlns='DAV:'><set><prop><embedded-links xmlns='http://torberel.com/xmlns/cm'>"
                + "<href xmlns='DAV:'>site/a.txt</href><href xmlns='DAV:'>site/sub</href></embedded-links></prop></set></propertyupdate>"},
            {"PROPPATCH", "/docs/site/sub", "<propertyupdate xmlns='DAV:'><set><prop><embedded-links xmlns='http://torberel.com/xmlns/cm'>"
                + "<href xmlns='DAV:'>sub/b.txt</href></embedded-links></prop></set></propertyupdate>"}};
        for (int i = 0; i < steps.length; i++)
        {
            HttpRequest request = new HttpRequest(steps[i][1]);
            request.setMethod(steps[i][0]);
            if (steps[i][2] != null)
                request.setBody(steps[i][2]);
            int status = requester.perform(request).getStatus();
            assertTrue(steps[i][0] + " " + steps[i][1] + ": " + status, status == 201 || status == 207);
        }
    }

    @After
    public void tearDown() throws Exception
    {
        for (int i = 0; i < PROPERTIES.length; i++)
            System.clearProperty(PROPERTIES[i]);
        if (server != null)
            server.stop();
    }

    @Test
    public void crawlsToTheGivenDepthThenGetsTheResourcesInParallel() throws Exception
    {
        System.setProperty("host", server.url());
        System.setProperty("base", "/docs");
        System.setProperty("crawl", "site");
        System.setProperty("threads", "2");
        System.setProperty("statusPath", System.getProperty("java.io.tmpdir"));
        TestSuite suite = AllTests.suite();
        TestResult result = new TestResult();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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

        assertEquals(2, result.runCount());
        assertTrue(printed, result.wasSuccessful());
        // depth 2: the start, its links, not the links of those
        assertTrue(printed, printed.contains("Documents:   3\n"));
        assertTrue(printed, printed.contains("GET (2 Threads) 3 documents in "));
    }
}
