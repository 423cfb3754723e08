/*
 * Crawls a WebDAV tree through WebDAVCrawler, reporting to a SummaryObserver, then GETs every
 * visited resource with several threads and prints seconds per document and throughput. Test 0
 * stores the visited set in the static s_uris and the thread count in the static threads, and test
 * 1 reads both, so test 0 must run first in the same JVM. Getter threads take URIs from one shared
 * list and report bytes read back to getAllParallel, which polls them until each has finished.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.UriReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class CrawlTest extends TestMember {
	private static final Location log = Location.getLocation(CrawlTest.class);
	private static final String[] desc = {
		"00 CRAWL PROPFIND resource tree",
		"01 CRAWL GET in parallel"
	};

	public static int NrOfTests = desc.length;
	private static final boolean debug = true;
    /**
     * Static so that test 1 on a new instance sees what test 0 left; if the threads property fails
     * to parse, threads keeps its earlier value.
     */
    private static Set s_uris;
	private static int threads = 1;

	public CrawlTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest() {
		try {
			clear(super.request);

			switch (super.nr) {
				case 0: {
					String startpath = System.getProperty("crawl", "/web/www.spiegel.de/");
					int depth = Integer.parseInt(System.getProperty("depth", "2"));

					// The crawl start is the factory base, then the local part, then the start
					// path.
					IHierarchicalUri base = super.m_factory.getBase().appendPath(super.localpart);
					IHierarchicalUri start = (HttpUrl) base.appendPath(startpath);

					String tmp = System.getProperty("threads", "1");
					if (tmp != null && tmp.length() > 0) {
						try {
							threads = Integer.parseInt(tmp);
						} catch (NumberFormatException ex) {
						}
					}

					SummaryObserver observer = SummaryObserver.getInstance(start, depth, threads, true);
					WebDAVCrawler crawler = WebDAVCrawler.getInstance(super.m_factory, super.m_context, base);

					observer.start();
					crawler.walk(start, depth, threads, observer);
					observer.finish();

					observer.printSummary(System.out);

					s_uris = observer.getVisited();
				} break;

				case 1: {
					long duration = System.currentTimeMillis();

					// The count is taken before the GETs; sd divides the elapsed seconds by it.
					int count = s_uris.size();
					long bytes = getAllParallel(s_uris);

					duration = System.currentTimeMillis() - duration;
					float seconds = duration / 1000f;
					float sd = seconds / count;
					// Throughput is total kilobytes over elapsed seconds: 2048000 bytes in 10 s
					// gives 200 KB/s.
					float av = (bytes / 1024f) / seconds;

					System.out.println("GET (" + threads + " Threads) " + count + " documents in " + seconds + " seconds (" + sd + " secs/doc, throughput " + av + " KB/s) ");
				} break;
			}

		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * Gives each of the threads Getters its own requester and the same list, then waits on each in
	 * turn by polling isFinished every 200 ms. It fails on the first recorded failure and
	 * otherwise sums the bytes read.
	 */
	private long getAllParallel(Set uris) throws Exception {
		int max = threads;
		// A copy, so the Getters drain it without emptying s_uris.
		List uriPool = new ArrayList(uris);

		// init threads
		List tasks = new ArrayList(max);
		for (int i = 0; i < max; i++) {
			Getter getter = new Getter(m_factory.getRequester(m_context), uriPool);
			getter.start();
			tasks.add(getter);
		}

		// wait for threads and sum up bytes read
		long bytes = 0;
		for (Iterator iter = tasks.iterator(); iter.hasNext(); ) {
			Getter g = (Getter) iter.next();
			while (!g.isFinished()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
			}
			// failure and bytes are written before the volatile finished flag, so they are visible
			// once isFinished returns true. Assert.fail inside a Getter only ends that thread, so
			// the failure must be checked again here.
			if (g.failure != null) {
				Assert.fail(g.failure);
			}
			bytes += g.getBytesRead();
		}
		return bytes;
	}

	/**
	 * Drains the stream in 64 KB reads, counting bytes, and closes it even if a read throws; a
	 * null stream counts as 0.
	 */
	private long readContent(InputStream is) throws IOException {
		if (is != null) {
			// read the input stream
			long bytes = 0;
			// read data
			byte[] buffer = new byte[64 * 1024];
			int read;
			try {
				while ((read = is.read(buffer)) != -1) {
					bytes += read;
				}
			} finally {
				is.close();
			}
			return bytes;
		} else {
			return 0;
		}
	}

	private class Getter extends Thread {
		private IRequester m_requester;
		private List uris;
		private long bytes;
		private volatile boolean finished;
		private String failure;

		public Getter(IRequester requester, List uris) {
			bytes = 0;
			this.m_requester = requester;
			this.uris = uris;
		}

		public void run() {
			try {
				IHierarchicalUri uri;
				HttpRequest request = new HttpRequest();
				while ((uri = next()) != null) {
					request.clear();
					request.setHeader("x-greenbytes", "GET [cT: " + getName() + "] - " + uri);
					request.setHeader("User-Agent", "greenbytes crawler 1.1");
					request.setMethod("GET");
					request.setURI(new UriReference(uri, null));
					request.expectsResponseStream(true);
					IResponse response = m_requester.perform(request);
					// Only unusual statuses are logged; the body is still drained and counted for
					// every status.
					switch (response.getStatus()) {
						case 200:
						case 204:
						case 302:
							break;
						default:
							if (log.beDebug()) {
								log.debugT("GET " + uri + " returned: " + response.getStatus());
							}
							break;
					}
					bytes += readContent(response.getStream());
				}
			} catch (Exception ex) {
				System.out.println("exception exit");
				ex.printStackTrace(System.out);
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				failure = sw.getBuffer().toString();
				Assert.fail(failure);
			} finally {
				finished = true;
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public long getBytesRead() {
			return bytes;
		}

		/**
		 * Takes from the end of the shared list while locking the list itself, so each URI goes to
		 * exactly one Getter; null means the list is empty.
		 */
		private IHierarchicalUri next() {
			IHierarchicalUri rid = null;
			synchronized (uris) {
				if (!uris.isEmpty()) {
					rid = (IHierarchicalUri) uris.remove(uris.size() - 1);
				}
			}
			return rid;
		}
	}

}
