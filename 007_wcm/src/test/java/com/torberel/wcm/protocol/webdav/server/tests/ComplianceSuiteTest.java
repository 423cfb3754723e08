package com.torberel.wcm.protocol.webdav.server.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.protocol.webdav.WebdavServer;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.TreeSet;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DAV compliance suite (AllTests.suite) against the shipped WebDAV server: it puts its fixtures
 * into the base, asks the server what it supports, runs the chosen groups, writes the normalized
 * responses it has no reference for into statusPath, and reports as failures what the server
 * answers otherwise than the suite expects.
 */
public class ComplianceSuiteTest
{
    private static WebdavServer server;
    private static File status;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = WebdavServer.start();
        server.seed("/wcm/docs/test");
        status = Files.createTempDirectory("wcm-dav-status").toFile();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        for (int i = 0; i < PROPERTIES.length; i++)
            System.clearProperty(PROPERTIES[i]);
        if (server != null)
            server.stop();
        File[] files = status == null ? null : status.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        if (status != null)
            status.delete();
    }

    private static final String[] PROPERTIES = {"host", "base", "statusPath", "cases"};

    @Test
    public void runsTheAdvertisedGroupsAndReportsWhatTheServerAnswersOtherwise() throws Exception
    {
        System.setProperty("host", server.url());
        System.setProperty("base", "/wcm/docs/test");
        System.setProperty("statusPath", status.getPath());
        System.setProperty("cases", "MKCOL, HEAD, URM, PROPFIND");
        TestSuite suite = AllTests.suite();
        TestResult result = new TestResult();
        suite.run(result);

        assertEquals(0, result.errorCount());
        assertTrue(result.runCount() > 40);
        // the server answers a broken PROPFIND body with a plain 400 page, not with DAV:error/422
        TreeSet failed = new TreeSet();
        for (Enumeration e = result.failures(); e.hasMoreElements();)
            failed.add(((TestFailure) e.nextElement()).failedTest().toString().replaceAll("\\(.*", ""));
        assertEquals("[17 PROPFIND non-wellformed request body, 18 PROPFIND invalid request body]", failed.toString());

        // no reference results ship: the normalized response is written as the new reference
        String reference = WebdavServer.read(new FileInputStream(new File(status, "PROPFIND-000.txt")));
        assertTrue(reference, reference.contains("<href>{base}/ANSI.TXT</href>"));
        assertTrue(reference, reference.contains("<href>{base}/voll/ist%20was%20drin/office.zip</href>"));
        assertTrue(reference, reference.contains("<getlastmodified>(volatile)</getlastmodified>"));
    }

    private static TestSuite suite(String cases) throws Exception
    {
        System.setProperty("host", server.url());
        System.setProperty("base", "/wcm/docs/test");
        System.setProperty("statusPath", status.getPath());
        System.setProperty("cases", cases);
        return AllTests.suite();
    }

    private static int perform(String method, String uri, String body) throws Exception
    {
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url());
        HttpRequest request = new HttpRequest(uri);
        request.setMethod(method);
        if (body != null)
            request.setBody(body);
        return factory.getRequester(null).perform(request).getStatus();
    }

    @Test
    public void setupRemovesAMemberThatHoldsTwoSharedLocks() throws Exception
    {
        suite("HEAD");
        String lock = "<lockinfo xmlns='DAV:'><lockscope><shared/></lockscope><locktype><write/></locktype></lockinfo>";
        assertEquals(200, perform("LOCK", "/wcm/docs/test/ANSI.TXT", lock));
        assertEquals(200, perform("LOCK", "/wcm/docs/test/ANSI.TXT", lock));
        // the next setup unlocks both before it deletes the member and puts it again, unlocked
        suite("HEAD");
        assertEquals(204, perform("PUT", "/wcm/docs/test/ANSI.TXT", "text"));
    }

    @Test
    public void putCleanupRemovesTheFileWithJapaneseCharacters() throws Exception
    {
        suite("PUT").run(new TestResult());
        assertEquals(404, perform("GET", "/wcm/docs/test/2-1_CRM%e3%83%9e%e3%82%b9%e3%82%bf%e2%91%a2%e8%a3%bd%e5%93%81.txt", null));
    }
}
