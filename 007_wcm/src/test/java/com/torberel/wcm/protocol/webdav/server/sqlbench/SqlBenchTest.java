package com.torberel.wcm.protocol.webdav.server.sqlbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.protocol.webdav.WebdavServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL bench command (sqlbench AllTests main) against the shipped WebDAV server: it sends its
 * DAV:basicsearch queries at depth 1 and infinity below -Dbase and prints the results and times.
 */
public class SqlBenchTest
{
    private WebdavServer server;

    @Before
    public void setUp() throws Exception
    {
        server = WebdavServer.start();
        server.seed("/wcm/docs/test");
    }

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
            server.stop();
    }

    @Test
    public void runsTheQueriesAndPrintsTheirTimes() throws Exception
    {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dhost=" + server.url(),
            "-Dbase=/wcm/docs/test", AllTests.class.getName()).redirectErrorStream(true).start();
        String out = WebdavServer.read(p.getInputStream());
        assertEquals(out, 0, p.waitFor());

        assertTrue(out, out.contains("OK (2 tests)"));
        assertTrue(out, out.matches("(?s).*00 QUERY DEPTH 1 took \\d+msec.*"));
        assertTrue(out, out.matches("(?s).*01 QUERY DEPTH infinity took \\d+msec.*"));
    }
}
