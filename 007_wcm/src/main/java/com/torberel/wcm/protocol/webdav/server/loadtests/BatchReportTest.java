/*
 * Crawls a WebDAV resource tree using batched REPORT requests spread over parallel worker threads,
 * as the single test with index 0. runTest reads the start path, depth, thread count and chunk
 * size from system properties, then walkParallel starts Walker threads that share one
 * ResourceQueue. Each Walker takes a chunk of resources and sends one REPORT restricted to their
 * hrefs that asks for embedded links. The links come back as new resources one level deeper and go
 * back into the queue. The queue drops repeated URIs, records every dequeued URI in the visited
 * set, and ends the crawl once all live workers wait on an empty queue.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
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
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BatchReportTest extends TestMember
{
	static Class batchReportTestClass;
	/**
	 * Logging location for this class; the Class is looked up by name through the cached field.
	 */
	private static final Location log = Location.getLocation(batchReportTestClass == null ? batchReportTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.BatchReportTest") : batchReportTestClass);

	public BatchReportTest(Integer nr)
	{
		// nr indexes desc, so any value other than 0 throws ArrayIndexOutOfBoundsException.
		super(nr, desc[nr.intValue()]);
	}

	private static final String[] desc;

	static
	{
		desc = new String[] { "00 CRAWL REPORT resource tree" };
	}

	public static int NrOfTests = desc.length;

	protected void runTest()
	{
		try
		{
			clear(request);
			switch (nr)
			{
			case 0:
				{
					// Shared with the queue, which adds each URI it hands out; its final size is
					// the document count.
					Set visited = Collections.synchronizedSet(new HashSet(101));
					// The path to start crawling in
					String startpath = System.getProperty("crawl", "/web/www.spiegel.de/");
					// The crawl depth
					int depth = Integer.parseInt(System.getProperty("depth", "2"));
					duration = System.currentTimeMillis();
					HttpUrl base = m_factory.getBase();
					// The crawl root is base, then localpart, then startpath; workers discard
					// links that fall outside it.
					HttpUrl start = (HttpUrl) base.appendPath(localpart).appendPath(startpath);
					// Optional workers
					String tmp = System.getProperty("threads", "1");
					// The property has a default, so tmp is null only if that changes; an
					// unparsable value keeps whatever threads already held, which is static and
					// may come from an earlier run.
					if (tmp != null && tmp.length() > 0)
					{
						try
						{
							threads = Integer.parseInt(tmp);
						}
						catch (NumberFormatException e)
						{
						}
					}
					tmp = System.getProperty("chunks", "10");
					if (tmp != null && tmp.length() > 0)
					{
						try
						{
							// Static field read by each Walker when it asks the queue for its next
							// chunk.
							chunkSize = Integer.parseInt(tmp);
						}
						catch (NumberFormatException e)
						{
						}
					}
					// Blocks until every worker has ended and fails the test if any worker
					// recorded a failure.
					walkParallel(start, depth, visited, threads);
					duration = System.currentTimeMillis() - duration;
					int count = visited.size();
					float seconds = (float) duration / 1000;
					// Average seconds per document, for example 12 documents in 3.0 seconds give
					// 0.25.
					float sd = seconds / count;
					// Debug level gets the full timing line; otherwise only the count is printed,
					// such as "[12 docs]".
					if (((LogController) log).beDebug())
						log.debugT("REPORT (" + threads + " Threads) " + count + " documents in " + seconds + " seconds (" + sd + " secs/doc)");
					else
						System.out.print("[" + count + " docs]");
					// Keeps the visited URI set in a static field after the run.
					s_uris = visited;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			// Any exception fails the test, with the full stack trace as the message.
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * Static, so a value parsed in one run remains for later runs unless a new parse succeeds.
	 */
	private static int threads = 1;
	private static int chunkSize = 10;
	private long duration;

	/**
	 * Starts one Walker per thread, each with its own requester from m_factory. All walkers are
	 * joined before any failure is reported, and when several fail only the first in start order
	 * is reported.
	 */
	private void walkParallel(IHierarchicalUri start, int maxDepth, Set visited, int threads) throws Exception
	{
		List tasks = new ArrayList(threads);
		ResourceQueue queue = new ResourceQueue(start, threads, visited);
		for (int i = 0; i < threads; i++)
		{
			Walker walker = new Walker(this, m_factory.getRequester(m_context), queue, start, maxDepth);
			walker.start();
			tasks.add(walker);
		}
		String failure = null;
		for (Iterator iter = tasks.iterator(); iter.hasNext();)
		{
			Walker w = (Walker) iter.next();
			w.join();
			if (failure == null)
				failure = w.failure;
		}
		if (failure != null)
			Assert.fail(failure);
	}

	/**
	 * Worker thread that repeatedly takes a chunk of resources, asks the server for their links,
	 * and queues the results.
	 */
	private static class Walker extends Thread
	{
		public Walker(BatchReportTest batchReportTest, IRequester requester, ResourceQueue queue, IHierarchicalUri base, int maxDepth)
		{
			this.batchReportTest = batchReportTest;
			this.base = base;
			this.requester = requester;
			this.queue = queue;
			this.maxDepth = maxDepth;
		}

		/**
		 * Loops until the queue returns an empty chunk. Any Throwable is stored as a stack-trace
		 * string instead of being thrown. The finally call lowers the queue's live worker count,
		 * so the other walkers can still reach end of input after this one dies.
		 */
		public void run()
		{
			try
			{
				List r = queue.next(chunkSize);
				while (r != null && !r.isEmpty())
				{
					walk(r, base);
					r = queue.next(chunkSize);
				}
			}
			catch (Throwable ex)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				failure = sw.getBuffer().toString();
			}
			finally
			{
				queue.workerTerminated();
			}
		}

		/**
		 * First drops dequeued resources already at maxDepth. These still count as visited but get
		 * no REPORT. Then it drops found links outside the crawl root or at maxDepth. With
		 * maxDepth 2, the start (depth 0) yields depth-1 links, those are expanded, and their
		 * depth-2 links are discarded.
		 */
		private void walk(List rs, IHierarchicalUri base) throws WcmException, IOException
		{
			for (ListIterator i = rs.listIterator(); i.hasNext();)
			{
				Resource r = (Resource) i.next();
				if (r.getDepth() >= maxDepth)
					i.remove();
			}
			HttpRequest request = new HttpRequest();
			List resources = find(rs, requester, request, base);
			for (ListIterator i = resources.listIterator(); i.hasNext();)
			{
				Resource r = (Resource) i.next();
				if (!this.base.isAncestorOf(r.getURI()) || r.getDepth() >= maxDepth)
					i.remove();
			}
			queue.add(resources);
		}

		/**
		 * Sends one REPORT to baseURI with Depth infinity and a restrict-to list of the chunk's
		 * URIs. It asks for the embedded-links property and returns the linked resources found in
		 * the multistatus response.
		 */
		private List find(List rs, IRequester requester, HttpRequest request, IHierarchicalUri baseURI) throws WcmException
		{
			batchReportTest.clear(request);
			request.setMethod("REPORT");

			// the url
			IUriReference baseref = new UriReference(baseURI, null);
			request.setURI(baseref);
			request.setHeader("Depth", "infinity");
			request.setHeader("Content-Type", "text/xml");

			// the body
			Map depths = new HashMap(rs.size());
			StringBuffer sb = new StringBuffer(1024);
			sb.append("<wd:expand-property xmlns='DAV:' xmlns:wd='http://torberel.com/xmlns/cm/webdav' xmlns:sap='http://torberel.com/xmlns/cm'>");
			sb.append("<wd:restrict-to>");
			for (int i = 0, n = rs.size(); i < n; i++)
			{
				Resource r = (Resource) rs.get(i);
				sb.append("<href>");
				IHierarchicalUri uri = r.getURI();
				Integer d = new Integer(r.getDepth());
				String path = uri.getPath();
				depths.put(path, d);
				if (path.endsWith("/"))
					depths.put(path.substring(0, path.length() - 1), d);
				sb.append(uri);
				sb.append("</href>");
			}
			sb.append("</wd:restrict-to>");
			sb.append("<property name='embedded-links' namespace='http://torberel.com/xmlns/cm'/>");
			sb.append("</wd:expand-property>");
			request.setBody(sb.toString());

			request.expectsResponseDocument(true);
			IResponse response = requester.perform(request);
			Document doc = response.getDocument();
			// Fails only when the status is 207 and no document was parsed; other statuses without
			// a body give an empty result.
			Assert.assertTrue("profind result doc is null for " + rs, response.getStatus() != 207 || doc != null);
			List result = new ArrayList();
			HttpStatus stat = new HttpStatus();
			if (doc != null)
			{
				Node[] hrefs = DP_href.matchNodes(doc);
				for (int i = 0; i < hrefs.length; i++)
				{
					Node href = hrefs[i];
					String uriref = DomElement.getText(href);
					// An href not in depths gets maxDepth, so walk discards every link found under
					// it.
					int depth = maxDepth; // end-of-search
					Integer n = (Integer) depths.get(uriref);
					if (n != null)
					{
						depth = n.intValue() + 1;
					}
					// A response with no D:status sibling is treated as 200.
					int status = 200;
					Node nstat = DP_hrefstatus.matchFirst(href);
					if (nstat != null)
					{
						stat.parse(DomElement.getText(nstat));
						status = stat.getCode();
					}
					switch (status)
					{
					// Each embedded link is resolved against baseURI, and references that fail to
					// resolve are skipped. A 200 href found as "/a/b/" at depth 1 yields links at
					// depth 2.
					case 200:
						{
							IHierarchicalUri ruri;
							Node[] nuris = DP_uris.matchNodes(href);
							for (int j = 0; j < nuris.length; j++)
							{
								ruri = batchReportTest.resolveUri(DomElement.getText(nuris[j]), baseURI);
								if (ruri != null)
									result.add(new Resource(ruri, depth));
							}
							break;
						}
					// For a redirect, the location is kept only if it resolves under baseURI;
					// parse errors are ignored, and statuses other than 200 and 302 add nothing.
					case 302:
						{
							Node nlhref = DP_locationhref.matchFirst(href);
							if (nlhref != null)
							{
								String location = DomElement.getText(nlhref);
								try
								{
									IHierarchicalUri ruri = batchReportTest.resolveUri(location, baseURI);
									if (ruri != null && baseURI.isAncestorOf(ruri))
										result.add(new Resource(ruri, depth));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
				return result;
			}
			else
			{
				// Response no document
				return result;
			}
		}

		private String failure;
		private BatchReportTest batchReportTest;
		private IHierarchicalUri base;
		private IRequester requester;
		private ResourceQueue queue;
		private int maxDepth;
	}

	/**
	 * Parses the reference and resolves it against base. It returns null when the result is not
	 * hierarchical, or after logging when parsing or resolving throws.
	 */
	private IHierarchicalUri resolveUri(String uriref, IHierarchicalUri base)
	{
		try
		{
			IUriReference href = UriFactory.parseUriReference(uriref);
			IUri uri = ((IUri) base).resolve(href);
			if (uri instanceof IHierarchicalUri)
			{
				return (IHierarchicalUri) uri;
			}
		}
		catch (Exception ex)
		{
			log.errorT("parsing uri reference: " + uriref);
		}
		return null;
	}

	/**
	 * A URI paired with its crawl depth, where the start resource has depth 0.
	 */
	private static class Resource
	{
		public Resource(IHierarchicalUri uri)
		{
			this.uri = uri;
			depth = 0;
		}

		public Resource(IHierarchicalUri uri, int depth)
		{
			this.uri = uri;
			this.depth = depth;
		}

		public IHierarchicalUri getURI()
		{
			return uri;
		}

		public int getDepth()
		{
			return depth;
		}

		public void setDepth(int depth)
		{
			this.depth = depth;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer(128);
			sb.append("Resource[").append(uri).append(", ").append(depth).append("]");
			return sb.toString();
		}

		private final IHierarchicalUri uri;
		private int depth;
	}

	/**
	 * Shared FIFO of pending resources guarded by its own monitor. seen holds every URI ever
	 * added, so a link is queued at most once. waiting and workers together decide when the crawl
	 * is over.
	 */
	private static class ResourceQueue
	{
		public ResourceQueue(IHierarchicalUri start, int workers, Set visited)
		{
			this.workers = workers;
			this.visited = visited;
			seen = new HashSet(1023);
			resources = new ArrayList(1023);
			resources.add(new Resource(start));
			waiting = 0;
			eof = false;
		}

		/**
		 * Returns one resource, blocking while the list is empty. If this caller makes every live
		 * worker wait and nothing is pending, eof is set and all waiters wake. For example, with 2
		 * workers, A waits, then B calls with an empty list, so waiting becomes 2 and the crawl
		 * ends. Interrupts are ignored and the loop checks again.
		 */
		public synchronized Resource next()
		{
			if (eof)
				return null;
			waiting++;
			if (waiting >= workers && resources.isEmpty())
			{
				eof = true;
				notifyAll();
			}
			while (resources.isEmpty() && !eof)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			waiting--;
			if (eof)
				return null;
			Resource r = (Resource) resources.remove(0);
			visited.add(r.getURI());
			return r;
		}

		/**
		 * Only the first pull may block. Later pulls happen only while resources are pending, so a
		 * chunk can be shorter than count, and it is empty once eof is set.
		 */
		public synchronized List next(int count)
		{
			List result = new ArrayList(count);
			for (int i = 0; i < count; i++)
			{
				if (i == 0 || !resources.isEmpty())
				{
					Resource r = next();
					if (r != null)
						result.add(r);
				}
				else
					break;
			}
			return result;
		}

		public synchronized void add(Resource r)
		{
			if (!seen.contains(r.getURI()))
			{
				seen.add(r.getURI());
				resources.add(r);
			}
			// Wakes waiters even when the URI was a duplicate, so they check the list and eof
			// again.
			notifyAll();
		}

		/**
		 * Adds only URIs not seen before, keeps their order, then wakes all waiters.
		 */
		public synchronized void add(List resources)
		{
			for (int i = 0, n = resources.size(); i < n; i++)
			{
				Resource r = (Resource) resources.get(i);
				if (!seen.contains(r.getURI()))
				{
					seen.add(r.getURI());
					this.resources.add(r);
				}
			}
			notifyAll();
		}

		/**
		 * When the remaining workers are all waiting, or none remain (0 >= 0), nothing can add new
		 * work, so eof is set.
		 */
		public synchronized void workerTerminated()
		{
			workers--;
			if (waiting >= workers)
			{
				eof = true;
				notifyAll();
			}
		}

		public synchronized int size()
		{
			return resources.size();
		}

		/**
		 * Count of live workers, lowered by workerTerminated.
		 */
		private int workers;
		private Set visited;
		private Set seen;
		private List resources;
		private int waiting;
		private boolean eof;
	}

	private static final DomPath DP_href;
	private static final DomPath DP_hrefstatus;
	private static final DomPath DP_locationhref;
	private static final DomPath DP_uris;

	static
	{
		// Copies the default DomPath namespace bindings and adds a "sap" prefix for the
		// embedded-links property. DP_href is absolute, while the other paths step from a matched
		// href to its siblings in the same response.
		Map nsmap = new HashMap(DomPath.DEFAULT_NAMESPACE_BINDINGS);
		nsmap.put("sap", "http://torberel.com/xmlns/cm");
		DP_href = new DomPath("/D:multistatus/D:response/D:href", nsmap);
		DP_hrefstatus = new DomPath("../D:status", nsmap);
		DP_locationhref = new DomPath("../D:location/D:href", nsmap);
		DP_uris = new DomPath("../D:propstat/D:prop/sap:embedded-links/D:href", nsmap);
	}

	private static Set s_uris;

	/**
	 * Same lookup as in AllTests, used here only to get the logging location.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
