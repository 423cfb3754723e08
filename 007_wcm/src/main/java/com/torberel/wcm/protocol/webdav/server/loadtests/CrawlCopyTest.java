/*
 * Crawls a WebDAV resource tree by sending Depth-0 PROPFIND requests for the embedded-links
 * property and following the returned links that lie under the start resource, then copies every
 * crawled resource to numbered targets under a destination collection. Test 0 does the crawl,
 * either recursively on the test's own request or with Walker threads sharing one ResourceQueue,
 * and stores the visited set in the static s_uris. Test 1 copies that set, so it relies on test 0
 * having run before it in the same JVM. Both tests read their settings from system properties and
 * print timing figures.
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

public class CrawlCopyTest extends TestMember {
	private static final String[] desc = {
		"00 CRAWL PROPFIND resource tree",
		"01 CRAWL COPY"
	};

    public static int NrOfTests = desc.length;

    /**
     * DP_href selects the response hrefs of a multistatus body; DP_uris is evaluated relative to
     * such an href node, going up to its response and down to the string values of the
     * embedded-links property.
     */
    private static final DomPath DP_href;
    private static final DomPath DP_uris;

    static {
		// The bindings are copied into a new map, so adding the sap prefix leaves
		// DomPath.DEFAULT_NAMESPACE_BINDINGS unchanged.
		Map nsmap = new HashMap(DomPath.DEFAULT_NAMESPACE_BINDINGS);
		nsmap.put("sap", "http://torberel.com/xmlns/cm");

		DP_href = new DomPath("/D:multistatus/D:response/D:href", nsmap);
		DP_uris = new DomPath("../D:propstat/D:prop/sap:embedded-links/xs:string", nsmap);
    }

    /**
     * These are static so that the set crawled by test 0 is still there when a new instance runs
     * test 1; if the threads property fails to parse, threads keeps its earlier value.
     */
    private static Set s_uris;
	private static int threads = 1;

    /**
     * These hold the longest single PROPFIND in milliseconds and its uri; find writes them under
     * this object's lock because Walker threads call find concurrently.
     */
    private long maxPropfind;
    private RID maxUri;
	private long duration;
	/**
	 * Holds the depth each uri was last walked with, for the sequential walk only; the parallel
	 * walk removes duplicates in ResourceQueue instead.
	 */
	private final Map walkDepths = new HashMap();
	/**
	 * Set by any Walker whose run fails and checked by walkParallel after all joins; if several
	 * walkers fail, only the last write is kept.
	 */
	private volatile Throwable walkerFailure;


	private static class Resource {
		private final RID uri;
		private int depth;

		public Resource(RID uri) {
			this.uri = uri;
			this.depth = 0;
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

	public CrawlCopyTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }

	protected void runTest() {
        try {
            clear(super.request);

            switch (super.nr) {
                case 0: {
                    // Walker threads add to this set through ResourceQueue.next, while the main
                    // thread reads its size afterwards.
                    Set visited = Collections.synchronizedSet(new HashSet(101));

                    String startpath = System.getProperty("crawl", "/web/www.spiegel.de/");
                    int depth = Integer.parseInt(System.getProperty("depth", "2"));

                    this.duration = System.currentTimeMillis();

                    RID start = RID.getRID(startpath);

					String tmp = System.getProperty("threads", "1");
					if (tmp != null && tmp.length() > 0) {
						try { threads = Integer.parseInt(tmp); } catch (NumberFormatException ex) { }
					}
					// Zero, negative and one all select the single-threaded recursive walk.
					if (threads <= 1) {
					    walk(start, super.request, visited, depth, start);
					} else {
						walkParallel(start, depth, visited, threads);
					}

                    this.duration = System.currentTimeMillis() - this.duration;
                    int count = visited.size();
                    float seconds = this.duration / 1000f;
                    // Average seconds per visited document; the max figure is the slowest PROPFIND
                    // that find recorded.
                    float sd = seconds / count;
					float av = this.maxPropfind / 1000f;
					System.out.println("PROPFIND (" + threads + " Threads) " + count + " documents in " + seconds + " seconds (" + sd + " secs/doc, max " + av + " secs on " + this.maxUri + ") ");

                    s_uris = visited;
                } break;
                case 1: {
					this.duration = System.currentTimeMillis();

					RID destination = RID.getRID(System.getProperty("dest", "/cm/sei"));

					// Each copy goes to the destination plus a counter, for example /cm/sei/0,
					// /cm/sei/1 and so on.
					int copiedDocs = copyAll(s_uris, destination);

					this.duration = System.currentTimeMillis() - this.duration;
		            float seconds = this.duration / 1000f;
		            float sd = seconds / copiedDocs;
		            System.out.println("COPY: " + copiedDocs + " documents in " + seconds + " seconds (" + sd + " secs/doc)");
                } break;
            }
        } catch (Exception ex) {
			// Any exception becomes a test failure carrying the full stack trace.
			StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Depth counts down: with depth 2 the start and its direct links are fetched, and links found
     * on those pages are not. A uri's depth is noted before its children are walked, so link
     * cycles are not followed again; a uri reached again with more depth left is walked again.
     */
    private void walk(RID uri, HttpRequest request, Set visited, int depth, RID base) throws WcmException, IOException {
        if (depth-- <= 0) {
			return;
		}
		// Links are fetched before the uri is recorded, so an exception from find leaves the uri
		// out of visited.
		List resources = find(uri, super.requester, request, base);
        visited.add(uri);
        // Stores the depth this call was given, while children are compared with the decremented
        // value: a page walked with 2 stores 2 and offers its links 1, so a link already stored
        // with 1 or 2 is skipped.
        walkDepths.put(uri, new Integer(depth + 1));

		for (Iterator iter = resources.iterator(); iter.hasNext(); ) {
			Resource r = (Resource) iter.next();
			Integer walked = (Integer) walkDepths.get(r.getRID());
			if ((walked == null || walked.intValue() < depth) && base.isAncestorOf(r.getRID())) {
				walk(r.getRID(), request, visited, depth, base);
			}
		}
    }

	/**
	 * Returns the links of one uri as depth-0 Resources without filtering them, since both walks
	 * check base.isAncestorOf themselves; on a 302 without a body it returns the redirect target
	 * instead, and other cases give an empty list.
	 */
	private List find(RID uri, IRequester requester, HttpRequest request, RID baseRID) throws WcmException {
        clear(request);
        request.setMethod("PROPFIND");
        request.setURI(URICodec.Encode(super.localpart + uri.toString()));
        request.setHeader("Depth", "0");
        request.setHeader("Content-Type", "text/xml");
        request.setBody("<propfind xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><prop><sap:embedded-links/></prop></propfind>");
        request.expectsResponseDocument(true);
		long duration = System.currentTimeMillis();
		IResponse response = requester.perform(request);
		duration = System.currentTimeMillis() - duration;

		synchronized (this) {
			if (duration > this.maxPropfind) {
				this.maxPropfind = duration;
				this.maxUri = uri;
			}
		}

		Document doc = response.getDocument();
		// Only a 207 status requires a parsed body; other statuses may come back without one.
		Assert.assertTrue("profind result doc is null for " + uri, response.getStatus() != 207 || doc != null);

        List result = new ArrayList();
		if (doc != null) {
			// A Depth-0 PROPFIND describes only the resource itself, so only the first href is
			// read and its links are gathered relative to it.
			Node href = DP_href.matchFirst(doc);
	        if (href != null) {
				Node[] nuris = DP_uris.matchNodes(href);
	            for (int i = 0; i < nuris.length; i++) {
					RID ruri = RID.getRID(DomElement.getText(nuris[i]));
					result.add(new Resource(ruri));
	            }
				return result;
	        }
		} else if (response.getStatus() == 302) {
			String location = response.getHeader("Location");
			if (location != null) {
				try {
					IHierarchicalUri href = UriFactory.parseHierarchicalUri(location);
					HttpUrl base = super.m_factory.getBase();
					// The Location is resolved against the factory's base URL; a null result or a
					// target outside baseRID is dropped, and any parse or mapping exception just
					// leaves the list empty.
					RID ref = base.mapToResourceID(new UriReference(href, null));
					if (ref != null && baseRID.isAncestorOf(ref)) {
						result.add(new Resource(ref));
					}
				} catch (Exception ex) {
				    // ignore
				}
			}
		}
        return result;
    }

    /**
     * Copies each uri in the set's iteration order with Overwrite: T and returns how many got 200,
     * 201 or 204. The index advances only on success, so after a failed copy, whose status is
     * printed, the next resource reuses that index.
     */
    private int copyAll(Set uris, RID destDir) throws Exception {
        int i = 0;
        int copies = 0;
        for (Iterator iter = uris.iterator(); iter.hasNext(); ) {
			RID rid = (RID) iter.next();
            clear(super.request);
            super.request.setMethod("COPY");
            super.request.setURI(URICodec.Encode(super.localpart + rid.toString()));
            super.request.setHeader("Destination", URICodec.Encode(super.localpart + destDir.add(String.valueOf(i))));
            super.request.setHeader("Overwrite", "T");
            super.request.setHeader("Translate", "F");
            IResponse response = super.requester.perform(super.request);
            switch (response.getStatus()) {
				case 200:
				case 201:
				case 204:
					i++;
					copies++;
					break;
				default:
					System.out.println("COPY of " + rid + " returned: " + response.getStatus());
					break;
            }
        }
		return copies;
    }

	/**
	 * Starts one Walker per thread, each with its own requester but all sharing one queue seeded
	 * with start. It then joins them all and fails the test with the stack trace of a recorded
	 * walker failure.
	 */
	private void walkParallel(RID start, int maxDepth, Set visited, int threads) throws Exception {
		List tasks = new ArrayList(threads);

		ResourceQueue queue = new ResourceQueue(start, threads, visited);
		for (int i = 0; i < threads; i++) {
			Walker walker = new Walker(super.m_factory.getRequester(super.m_context), queue, start, maxDepth);
			walker.start();
			tasks.add(walker);
		}

		for (Iterator iter = tasks.iterator(); iter.hasNext(); ) {
			Walker w = (Walker) iter.next();
			w.join();
		}
		if (walkerFailure != null) {
			StringWriter sw = new StringWriter();
			walkerFailure.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * Non-static, so it calls the outer find and writes the outer walkerFailure and maxPropfind.
	 */
	private class Walker extends Thread {
		private RID base;
		private IRequester requester;
		private ResourceQueue queue;
		private int maxDepth;

		public Walker(IRequester requester, ResourceQueue queue, RID base, int maxDepth) {
			this.base = base;
			this.requester = requester;
			this.queue = queue;
			this.maxDepth = maxDepth;
		}

		/**
		 * Assert.fail throws only in this walker thread, which is why the failure is also stored
		 * for walkParallel; the finally call lets the queue end the crawl even when a walker dies.
		 */
		public void run() {
			try {
				for (Resource r = queue.next(); r != null; r = queue.next()) {
					walk(r.getRID(), r.getDepth(), base);
				}
			} catch (Throwable ex) {
				walkerFailure = ex;
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Assert.fail(sw.getBuffer().toString());
			} finally {
				queue.workerTerminated();
			}
		}

		private void walk(RID uri, int depth, RID base) throws WcmException, IOException {
	        // Depth counts up here: with maxDepth 2, the start (0) is fetched and its links are
	        // queued at 1; those are fetched, but since depth is then 2, their links are not
	        // queued, matching the reach of the sequential walk.
	        if (depth++ >= this.maxDepth) {
				return;
			}
			// A fresh request per page keeps walkers from sharing the test's request object.
			HttpRequest request = new HttpRequest();
			List resources = find(uri, requester, request, base);
            if (depth < this.maxDepth) {
    			for (Iterator iter = resources.iterator(); iter.hasNext(); ) {
    				Resource r = (Resource) iter.next();
    				if (this.base.isAncestorOf(r.getRID())) {
    					r.setDepth(depth);
    					queue.add(r);
    				}
    			}
            }
		}
	}

	/**
	 * Work list shared by the walkers: seen filters every RID passed to add, visited receives each
	 * RID as it is handed out, and waiting counts workers blocked in next.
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
			this.seen = new HashSet(1023);
			this.resources = new ArrayList(1023);
			this.resources.add(new Resource(start));
			this.waiting = 0;
			this.eof = false;
		}

		public synchronized Resource next() {
			if (eof) {
				return null;
			}
			// With two workers, A waits (waiting 1); B finds no new links and calls next, so
			// waiting becomes 2 with the list empty, eof is set and both get null.
			waiting++;
			// the crawl is over once all workers wait on an empty queue
			if (waiting >= workers && resources.isEmpty()) {
				eof = true;
				notifyAll();
			}
			while (resources.isEmpty() && !eof) {
				try { wait(); } catch (InterruptedException ex) { }
			}
			waiting--;
			if (eof) {
			    return null;
			}
			// Taking from the front hands out resources in the order they were added.
			Resource r = (Resource) resources.remove(0);
			visited.add(r.getRID());
			return r;
		}

		public synchronized void add(Resource r) {
			if (!seen.contains(r.getRID())) {
				seen.add(r.getRID());
				resources.add(r);
			}
			// Notifies even for a duplicate; waiters recheck the list in their loop.
			notifyAll();
		}

		/**
		 * Counts out a finished or failed worker; if all remaining workers are already waiting,
		 * none can add work, so the crawl ends instead of leaving them blocked.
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
