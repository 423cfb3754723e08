package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Navigation Performance test
 * this Test sets up a collection with a number of documents and performs GET on that collection several times.
 * To get representative results you will have to set the number of children in the collection to a number representatively for your
 * end users scenario. if you dont know a good setting try 32.<br/>
 * after setting up the collection this test will initially try to create the collection a new and fills it with a default number
 * of documents. If you dont want this test to delete a collection you might already have (dangerous, even with a 'navbench' collection!)
 * you have to override the 'onDemand' System Property to 'true' (see below).<br/>
 * You can also set the location of the navigation collection used for this test.
 * Note that if you set this property you are responsible to create it by yourself. This test will then only use
 * it and will not clean or delete the collection.<br/>
 *
 * Following System Properties influence the behaviour
 * <table>
 * <tr><th>Property</th><th>Default</th><th>Description</th></tr>
 * <tr><td>onDemand</td><td>false</td><td>If true, an existing collection is reused and not deleted</td></tr>
 * <tr><td>navigation</td><td>undefined</td><td>If set this URL will be used for the navigation collection.</td></tr>
 * <tr><td>children</td><td>32</td><td>The number of documents in the navigation collection.</td></tr>
 * <tr><td>iterations</td><td>50</td><td>The number of GETs on the navigation collection to perform.</td></tr>
 * </table>
 */
public class NavigationTest extends TestMember {

    /**
     * The index into desc is the test number: 0 is setup, 1 is the benchmark, and every higher
     * index takes the cleanup branch. NrOfTests follows the length of this array.
     */
    private static final String[] desc = new String[] {
        "00 NAV setup",
        "01 NAV GET benchmark",
        "   NAV cleanup"
    };

    public static int NrOfTests = desc.length;

    /**
     * nr must be a valid index into desc, or the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    public NavigationTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }


    private final static String UA = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";

    private static String navigationCollection;
    static {
        // When this is set, only the benchmark GET uses it. Setup and cleanup still work on
        // localpart/navbench.
        navigationCollection = System.getProperty("navigation", null);
    }
    private static boolean onDemand;
    static {
        onDemand = "true".equalsIgnoreCase(System.getProperty("onDemand"));
    }
    /**
     * Updated by case 0 from the children property. Case 1 uses it only in its report, so it shows
     * 32 if setup has not run in this JVM.
     */
    private static int children = 32;

    protected void runTest() {
        try {
            // 600000 ms is ten minutes, long enough for large collections.
            super.requester.setSoTimeout(600000);
            IResponse resp;

            switch(nr) {
                case 0: {
                    long start = System.currentTimeMillis();
                    String tmp = System.getProperty("children", "32");
                    // A value that is not a number throws NumberFormatException, which the catch
                    // below turns into a test failure.
                    children = Integer.parseInt( tmp );

                    if(!onDemand) {
                        // cleanup
                        clear(super.request);
                        super.request.setMethod("DELETE");
                        super.request.setURI(super.localpart + "/" + "navbench");
                        resp = super.requester.perform(super.request);
                        // 404 is accepted because the collection may not exist yet.
                        checkResponseCode(resp, 204, 404);
                    }

                    // setup
                    clear(super.request);
                    super.request.setMethod("MKCOL");
                    super.request.setURI(super.localpart + "/" + "navbench");
                    resp = super.requester.perform(super.request);
                    // 503 and 405 are let through here so that onDemand can reuse an existing
                    // collection. Without onDemand, the assertion below still requires 201.
                    checkResponseCode(resp, 201, 503, 405);
                    Assert.assertTrue("could not create collection navbench", onDemand || 
                            resp.getStatus() == 201);

                    // Only a freshly created collection is seeded, with documents named
                    // 0..children-1. An existing one is used as it is.
                    if(resp.getStatus() == 201) {
                        // seed collection with documents
                        for(int i = 0; i < children; i++) {
                            clear(super.request);
                            super.request.setMethod("PUT");
                            super.request.setURI(super.localpart + "/" + "navbench" + "/" + i);
                            resp = super.requester.perform(super.request);
                            checkResponseCode(resp, 201);
                        }
                        
                        System.out.println("setup took " + (System.currentTimeMillis() - start) + " ms");
                    } else {
                        System.out.println("using existing collection");
                    }
                    
                    break;
                }
                case 1: {
                    long start = System.currentTimeMillis();
                    long navDuration = 0;
                    long succeeded = 0;
                    long total = 0;
                    boolean imagesCached = false;
                    String lastmod = null;

String tmp = System.getProperty("iterations", "50");
int iterations = Integer.parseInt( tmp );

                    // With zero iterations, total stays 0 and the floating division below yields
                    // NaN.
                    for(int i = 0; i < iterations; i++) {
                        System.out.println("Starting iteration " + i + "...");
                        System.out.flush();

                        //GET the collecition
                        clear(super.request);
                        super.request.setMethod("GET");
                        super.request.setURI((navigationCollection == null ? super.localpart : navigationCollection) + "/" + "navbench");
                        super.request.setHeader("user-agent", UA);
                        super.request.expectsResponseStream(true);
                        long navStart = System.currentTimeMillis();
                        resp = super.requester.perform(super.request);
                        // Draining and closing the body makes the timing cover the full download.
                        getContent(resp.getStream());
                        // navDuration covers only the collection GET, not the image GETs.
                        navDuration += System.currentTimeMillis() - navStart;
                        total++;
                        if(resp.getStatus() < 300)
                            succeeded++;
                        else {
                            System.out.println("GET on " + (navigationCollection == null ? super.localpart : navigationCollection) + "/" + "navbench" + "returned: " + resp.getStatus());
                        }
                        System.out.println("done.\n");
                        System.out.flush();
                        //simulate browser GETs
                        if(!imagesCached) {
                            System.out.println("Starting iteration " + i + "...");
                            System.out.flush();
                            //Images
                            clear(super.request);
                            super.request.setMethod("GET");
                            super.request.setURI(super.localpart + "/../../etc/public/mimes/images/plaintext.gif");
                            super.request.setHeader("user-agent", UA);
                            if(lastmod != null)
                                super.request.setHeader("if-modified-since", lastmod);
                            super.request.expectsResponseStream(true);
                            resp = super.requester.perform(super.request);
                            getContent(resp.getStream());
                            // Only the plaintext.gif response updates lastmod and imagesCached.
                            if(resp.getStatus() < 300) {
                                if(resp.getHeader("last-modified") != null)
                                    lastmod = resp.getHeader("last-modified");
                                if(resp.getHeader("expires") != null) {
                                    imagesCached = true;
                                    System.out.println("images cached");
                                }
                            }
                            
                            clear(super.request);
                            super.request.setMethod("GET");
                            super.request.setURI(super.localpart + "/../../etc/public/mimes/images/standard_folder.gif");
                            super.request.setHeader("user-agent", UA);
                            if(lastmod != null)
                                super.request.setHeader("if-modified-since", lastmod);
                            super.request.expectsResponseStream(true);
                            resp = super.requester.perform(super.request);
                            getContent(resp.getStream());
                            
                            clear(super.request);
                            super.request.setMethod("GET");
                            super.request.setURI(super.localpart + "/../../etc/public/mimes/images/pop_up.gif");
                            super.request.setHeader("user-agent", "foobar");
                            if(lastmod != null)
                                super.request.setHeader("if-modified-since", lastmod);
                            super.request.expectsResponseStream(true);
                            resp = super.requester.perform(super.request);
                            getContent(resp.getStream());
                        }
                    }
                    System.out.println("GETs (" + succeeded + "/" + total + ", " + children + " children) took " + (System.currentTimeMillis() - start) + " ms");
                    // For example, 50 GETs totalling 5000 ms give 100.0 ms.
                    double navAverage = navDuration/(double)total;
                    System.out.println("GET on navigation control average: " + navAverage + " ms");
                    break;
                }
                default: {
                    // With onDemand the collection is left in place. Otherwise the DELETE must
                    // return 204.
                    if(!onDemand) {
                        // cleanup
                        clear(super.request);
                        super.request.setMethod("DELETE");
                        super.request.setURI(super.localpart + "/" + "navbench");
                        super.request.setHeader("x-greenbytes-memory-footprint", "true");
                        resp = super.requester.perform(super.request);
                        checkResponseCode(resp, 204);
                    }
                }
            }
        } catch(Exception e) {
            // Any exception becomes a JUnit failure whose message is the full stack trace.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }


    /**
     * Reads the stream to its end in 64 KiB chunks and discards the data. Returns null when there
     * is no stream; otherwise returns an empty string, since the content is not kept.
     */
    private String getContent(InputStream is) throws IOException {
        if(is == null)
            return null;
        byte[] buffer = new byte[0x10000];
        while(is.read(buffer) != -1);
        is.close();
        return "";
    }
}
