/*
 * Runs two timed WebDAV load tests, picked by the test number: test 0 sends a Depth 0 PROPFIND to
 * each numbered child of a start collection, and test 1 sends a GET to every resource test 0
 * recorded. Each test prints a count, the elapsed time and either the slowest PROPFIND or the
 * throughput. When more than one thread is configured, test 0 feeds Walker threads from a
 * ResourceQueue, and test 1 has Getter threads drain a shared list. The static s_uris and threads
 * carry results from test 0 to test 1, so test 1 needs test 0 to have run first in the same class.
 * The worker threads share maxPropfind, maxUri and failure.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URICodec;
import com.torberel.wcm.util.uri.UriFactory;
import com.torberel.wcm.util.uri.UriReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Testcase for load testing of WebDAV protocol.
 *
 * Walk the tree
 */
public class CopyReport extends TestMember {



  /** Description of all tests */
  private static final String[] desc =
    {
        "00 CPREPORT PROPFIND copied resources",
        "01 CPREPORT GET copied resources",
        };



  /** Number of tests */
  public static int NrOfTests = desc.length;

  /**
   * Selects the first response href of a multistatus body; DP_uris is evaluated relative to that
   * href node, so it climbs to the sibling propstat.
   */
  private static final DomPath DP_href;
  private static final DomPath DP_uris;

  /**
   * Set by test 0 and read by test 1; until test 0 completes it is null, and test 1 then throws
   * inside the try block and fails through Assert.fail.
   */
  private static Set s_uris;
  private long maxPropfind;
  private RID maxUri;
  private long duration;
  /**
   * Written by any worker thread that throws; the coordinating thread checks it after all workers
   * end and fails the test with the stack trace it holds.
   */
  private volatile String failure;
  /**
   * Stays 1 from the static block unless test 0 parses a value; test 1 reuses whatever test 0
   * left.
   */
  private static int threads;

  static {
    // The default bindings are copied into a new map, so the extra prefix does not change the
    // shared defaults.
    Map nsmap = new HashMap(DomPath.DEFAULT_NAMESPACE_BINDINGS);    
    nsmap.put("sap", "http://torberel.com/xmlns/cm");
    DP_href = new DomPath("/D:multistatus/D:response/D:href", nsmap);
    DP_uris = new DomPath("../D:propstat/D:prop/sap:embedded-links/xs:string", nsmap);
    threads = 1;    
  }




  /**
   * A resource to visit plus its depth in the walk; the walk seeds the start resource at depth 0
   * and the numbered children at depth 1.
   */
  private static class Resource {

    private final RID uri;
    private int depth;

    public Resource(RID uri) {
      this.uri = uri;
      depth = 0;
    }

    public Resource(RID uri, int depth) {
      this.uri = uri;
      this.depth = depth;
    }

    public RID getRID() {
      return uri;
    }

    public int getDepth() {
      return depth;
    }

    public void setDepth(int depth) {
      this.depth = depth;
    }
  }

  /** Constructor
     */
    public CopyReport(Integer nr) {
       super(nr, desc[nr.intValue()] );
    }

    /**
     * Run the test
     */
    protected void runTest() {

      // Any exception from either test is turned into a JUnit failure that carries the full stack
      // trace.
      try {
      clear(request);

        switch (nr) {

          case 0: {

            // test 00 walk with propfind


            Set visited = Collections.synchronizedSet(new HashSet(101));
            int max = Integer.parseInt(System.getProperty("max", "2000"));
            duration = System.currentTimeMillis();
            // Children are named "0", "1", … up to max-1 below this start RID.
            RID start = RID.getRID(System.getProperty("crawl", "/cm/sei-docs"));


            String tmp =  System.getProperty("threads", "1");
            // An empty or non-numeric value keeps the previous thread count instead of failing the
            // test.
            if (tmp != null && tmp.length() > 0) {
              try {
                threads = Integer.parseInt(tmp);
              } catch (NumberFormatException e) {
              }
            }
            if (threads <= 1)
              walk(start, max, request, visited, start);
            else
              walkParallel(start, max, visited, threads);

            duration = System.currentTimeMillis() - duration;
            int count = visited.size();
            float seconds = duration / 1000f;
            // For example, 5000 ms over 2000 documents gives 5.0 seconds and 0.0025 secs/doc; with
            // no documents the float division yields Infinity or NaN rather than throwing.
            float sd = seconds / count;
            float av = maxPropfind / 1000f;
            System.out.println("PROPFIND (" + threads + " Threads) " + count + " documents in " + seconds + " seconds (" + sd + " secs/doc, max " + av +" secs on " + maxUri + ") ");
            // The same synchronized set the walk filled becomes the input for test 1.
            s_uris = visited;
          }
          break;

          case 1: {

            duration = System.currentTimeMillis();

            int count = s_uris.size();
            long bytes = 0;
            // The branch follows the thread count that test 0 set.
            if (threads > 1)
              bytes = getAllParallel(s_uris);
            else
              bytes = getAll(s_uris);
            duration = System.currentTimeMillis() - duration;
            float seconds = duration / 1000f;
            float sd = seconds / count;
            // Bytes are converted to KB and divided by seconds, e.g. 1048576 bytes in 2.0 seconds
            // gives 1024 / 2 = 512 KB/s.
            float av = (bytes / (float) 1024)/ (seconds) ;
            System.out.println("GET (" + threads + " Threads) " + count + " documents in " + seconds + " seconds (" + sd + " secs/doc, throughput " + av + " KB/s) ");

          }
          break;
        }
      }
      catch (Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        Assert.fail(sw.getBuffer().toString());
      }
    }



    /**
     * Sequential walk over children "0" to max-1 using the test's own request and requester; each
     * RID is added to visited only after its PROPFIND returns, so an exception stops the walk
     * without recording that RID.
     */
    private void walk(RID start, int max, HttpRequest request, Set visited, RID base) throws WcmException {
      RID rid;

      for (int i = 0 ; i < max ;i++) {
        rid = start.add(String.valueOf(i));
        find(rid, requester, request, base);
        visited.add(rid);
      }


    }

    /**
     * Sends one PROPFIND for the embedded-links property and returns the linked resources it
     * finds, or the redirect target of a 302 if it lies under baseRID; in every other case the
     * list comes back empty.
     */
    private List find(RID rid, IRequester requester, HttpRequest request, RID baseRID) throws WcmException {
      clear(request);

      request.setMethod("PROPFIND");
      request.setURI(URICodec.Encode(localpart + rid.toString()));
      request.setHeader("Depth", "0");
      request.setHeader("Content-Type", "text/xml");
      request.setBody("<propfind xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><prop><sap:embedded-links/></prop></propfind>");

      request.expectsResponseDocument(true);

    // Only perform is timed; the comparison with the slowest time so far is synchronized on the
    // test object because several Walker threads update maxPropfind and maxUri.
    long duration = System.currentTimeMillis();
    IResponse response = requester.perform(request);
    duration = System.currentTimeMillis() - duration;
    synchronized (this) {
      if (duration > maxPropfind) {
        maxPropfind = duration;
        maxUri = rid;
      }
    }

      Document doc = response.getDocument();

      // A 207 must carry a parsed document; any other status may come without one.
      Assert.assertTrue("profind result doc is null for " + rid, response.getStatus() != 207 || doc != null);

      List result = new ArrayList();

      if (doc != null) {
        // 207 Multistatus mit XML Response
        Node href = DP_href.matchFirst(doc);
        // Without an href the code falls through and returns the empty list.
        if (href != null) {
          Node[] nuris = DP_uris.matchNodes(href);
          for (int i =0; i < nuris.length;i++) {
            RID ruri = RID.getRID(DomElement.getText(nuris[i]));
            result.add(new Resource(ruri));
          }
          return result;
        }
      }
      else {
        // Only a 302 with a Location header is followed; the location is mapped to a RID against
        // the factory's base URL.
        if (response.getStatus() == 302) {
          // redirects
          String location = response.getHeader("Location");
          if (location != null) {
            try {
              IHierarchicalUri href = UriFactory.parseHierarchicalUri(location);
              HttpUrl base = m_factory.getBase();
              RID ref = base.mapToResourceID(new UriReference(href, null));
              // Targets outside the walk's base are dropped, and parse or mapping errors are
              // swallowed, leaving the list empty.
              if (ref != null && baseRID.isAncestorOf(ref))  {
                  result.add(new Resource(ref));
              }
            } catch (Exception e) {
            }
          }
        }
      }



      return result;
    }

    /**
     * Reuses the single test request for every URI, clearing it before each GET.
     */
    private long getAll(Set uris) throws Exception {
      long bytes = 0;
      for (Iterator iter = uris.iterator(); iter.hasNext();) {
        RID uri = (RID) iter.next();
        clear(request);

      request.setMethod("GET");
      request.setURI(URICodec.Encode(localpart + uri.toString()));
      request.setHeader("Translate", "F");
      request.expectsResponseStream(true);


      IResponse response = requester.perform(request);
      // 302 is accepted here, and any body it carries is still counted in bytes. The body is read
      // and closed before the status is checked, so a wrong status leaves no stream open.
      long read = readContent(response.getStream());
      checkResponseCode(response, 200, 204, 302);

      bytes += read;
      }
      return bytes;
    }

    /**
     * Copies the set into a list that all Getters pull from, and gives each Getter its own
     * requester.
     */
    private long getAllParallel(Set uris) throws Exception {
      int max = threads;
      List uriPool = new ArrayList(uris);

      List tasks = new ArrayList(max);

      for (int i =0; i < max;i++) {
        Getter getter = new Getter(m_factory.getRequester(m_context), uriPool);
        getter.start();
        tasks.add(getter);
      }
      long bytes = 0;
      Iterator iter = tasks.iterator();
      Getter g;
      while (iter.hasNext()) {
        g = (Getter) iter.next();
        // Polls every 200 ms; finished is volatile and set after the last byte count update, so
        // the count read next is complete.
        while (!g.isFinished()) {
          try {
            Thread.sleep(200); // wait until finished
          } catch (InterruptedException e) {

          }
        }
        bytes += g.getBytesRead();
      }
      if (failure != null)
        Assert.fail(failure);

      return bytes;

    }
    /**
     * Worker for the parallel GET test; it keeps taking URIs until the shared list is empty or an
     * exception ends it.
     */
    private class Getter extends Thread {
      private IRequester m_requester;
      private List uris;
      private long m_bytes;
      private volatile boolean finished;
      public Getter(IRequester requester, List uris) {
        m_bytes = 0;
        m_requester = requester;
        this.uris = uris;
      }
      public void run() {
        try {
          HttpRequest request = new HttpRequest();
          RID rid;

          while ((rid = next()) != null) {
            request.clear();
            // A tracing header naming this thread and the resource.
            request.setHeader("x-greenbytes", "GET [cT: " + this.getName() + "] - " + rid);
            request.setMethod("GET");
            request.setURI(URICodec.Encode(localpart + rid.toString()));
            request.expectsResponseStream(true);

            IResponse response = m_requester.perform(request);
            // An unexpected status is only printed; the body is still read and counted.
            switch (response.getStatus()) {
              case 200:
              case 204:
              case 302:
                break;
              default: {
                System.out.println("GET " + rid + " returned: " + response.getStatus());
              }
            }
            m_bytes += readContent(response.getStream());
          }
        }
        catch (Exception ex) {
          System.out.println("exception exit");
          ex.printStackTrace(System.out);
          StringWriter sw = new StringWriter();
          ex.printStackTrace(new PrintWriter(sw));
          // Recorded for getAllParallel, since a failed assertion in this thread does not reach
          // the test runner by itself.
          failure = sw.getBuffer().toString();
          Assert.fail(sw.getBuffer().toString());
        }
        finally {
          // Set even after an exception, so the polling loop in getAllParallel always ends.
          finished = true;
        }
      }
      public boolean isFinished() {
        return finished;
      }

      public long getBytesRead() {
        return m_bytes;
      }

      /**
       * Takes from the end of the shared list under its lock, so no elements shift and each URI
       * goes to exactly one Getter.
       */
      private RID next() {
        RID rid = null;
        synchronized (uris) {
          if (!uris.isEmpty())
            rid = (RID) uris.remove(uris.size()-1);
        }
        return rid;
      }
    }

    /**
     * Drains and closes the stream, returning the byte count; a null stream counts as 0.
     */
    private long readContent(InputStream is) throws IOException {
      if (is == null)
        return 0;
      long bytes = 0;
      final byte[] buffer = new byte[0x10000]; // 64k
      int read;
      try {
        while ((read = is.read(buffer)) != -1) {
          bytes += read;
        }
      } finally {
        // Closing in finally releases the connection even when a read fails.
        is.close();
      }
      return bytes;
    }


    /**
     * The queue starts with child "0" at depth 0 and then receives children 1 to max-1, so it
     * holds max entries; with max of 0 or less, child "0" is still walked.
     */
    private void walkParallel(final RID base, int max, Set visited, int threads) throws Exception {
      List tasks = new ArrayList(threads);
      ResourceQueue queue = new ResourceQueue(base.add("0"), threads, visited);

      int i, maxi;
      maxi = max;
      for (i=1; i < maxi;i++) {
        queue.add(new Resource(base.add(String.valueOf(i)), 1));
      }

      for (i =0; i < threads;i++) {
        Walker walker = new Walker(m_factory.getRequester(m_context), queue, base);
        walker.start();
        tasks.add(walker);
      }

      Walker w;
      Iterator iter = tasks.iterator();
      while (iter.hasNext()) {
        w = (Walker) iter.next();
        // join waits for every Walker before the shared failure is checked.
        w.join();
      }
      if (failure != null)
        Assert.fail(failure);
    }

    /**
     * Worker for the parallel PROPFIND walk; each resource it takes from the queue is sent as a
     * PROPFIND with a fresh request.
     */
    private class Walker extends Thread {
      private RID base;
      private IRequester requester;
      private ResourceQueue queue;
      public Walker(IRequester requester, ResourceQueue queue, RID base) {
        this.base = base;
        this.requester = requester;
        this.queue = queue;
      }
      public void run() {
        try {
          Resource r;
          while ((r = queue.next()) != null) {
            walk(r.getRID(), r.getDepth(), base);
          }
        }
        catch (Throwable ex) {
          StringWriter sw = new StringWriter();
          ex.printStackTrace(new PrintWriter(sw));
          failure = sw.getBuffer().toString();
          Assert.fail(sw.getBuffer().toString());
        }
        finally {
          // Always reported, so the remaining workers are not left waiting for one that has ended.
          queue.workerTerminated();
        }
      }
      private void walk(RID uri, int depth, RID base) throws WcmException, IOException {
        HttpRequest request = new HttpRequest();
        find(uri, requester, request, base);
      }

    }

    /**
     * A blocking work queue that ends the walk once every live worker is waiting and nothing is
     * queued; the seen set drops RIDs added twice.
     */
    private static class ResourceQueue {
      private int workers;
      private Set visited;
      private Set seen;
      private List resources;
      private int waiting;
      private boolean eof;

      public ResourceQueue(RID start, int workers, Set visited) {
        this.workers = workers;
        this.visited = visited;
        seen = new HashSet(1023);
        resources = new ArrayList(1023);
        resources.add(new Resource(start));
        waiting = 0;
        eof = false;
      }

      /**
       * Returns the next resource, or null once the walk is over. For example, with 2 workers and
       * an empty queue, the first caller raises waiting to 1 and blocks; the second raises it to
       * 2, sets eof and wakes the first, and both return null.
       */
      public synchronized Resource next() {
        if (eof) {
          return null;
        }
        waiting++;
        if (waiting >= workers && resources.isEmpty()) {
          // signal eof

          eof = true;
          notifyAll();
        }
        while (resources.isEmpty() && !eof) {
          try {
            wait();
          } catch (InterruptedException e) {
          }
        }
        waiting--;
        if (eof)
          return null;
        Resource r = (Resource) resources.remove(0);
        // A resource counts as visited when it is handed out, before its PROPFIND runs.
        visited.add(r.getRID());
        return r;
      }

      /**
       * Wakes the waiting workers even when a duplicate is dropped.
       */
      public synchronized void add(Resource r) {
        if (!seen.contains(r.getRID())) {
          seen.add(r.getRID());
          resources.add(r);
        }
        notifyAll();
      }

      /**
       * If the workers still alive are all waiting, nothing can add more work, so eof is set; e.g.
       * 3 workers with 2 waiting, and one ends: workers becomes 2, waiting is 2, and the walk
       * stops.
       */
      public synchronized void workerTerminated() {
        workers--;
        if (waiting >= workers) {
          eof = true;
          notifyAll();
        }
      }


    }

  }
