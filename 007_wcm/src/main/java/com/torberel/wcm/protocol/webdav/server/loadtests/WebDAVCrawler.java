/*
 * Crawls a WebDAV tree with several threads that share one work queue. walk seeds the queue with
 * the start resource, creates Walker threads that each have their own requester, starts them and
 * waits for all of them. Each walker takes a resource and sends a Depth 0 PROPFIND asking for
 * embedded and restricted links. LinkExtractor turns the multistatus reply, or a redirect
 * Location, into new resources, and the walker queues those that lie under the start URI and
 * within the depth limit. The observer hears of each discovery, error, dequeue and queue size, and
 * its hasSeen decides whether a URI is queued. The queue ends the crawl once every registered
 * walker is waiting with nothing left.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * a multi-threaded WebDAV crawler that follows the embedded links
 * reported by PROPFIND and notifies an observer about each resource
 */
public class WebDAVCrawler
{
	private static final Location log = Location.getLocation(WebDAVCrawler.class);

	private final IRequesterFactory factory;
	private final IContext context;
	/**
	 * Root onto which old-style RID link paths are appended.
	 */
	private final IHierarchicalUri base;

	public static WebDAVCrawler getInstance(IRequesterFactory factory, IContext context, IHierarchicalUri base)
	{
		return new WebDAVCrawler(factory, context, base);
	}

	private WebDAVCrawler(IRequesterFactory factory, IContext context, IHierarchicalUri base)
	{
		this.factory = factory;
		this.context = context;
		this.base = base;
	}

	/**
	 *
	 * @param start the path to start the crawl from
	 * @param maxDepth the maximum depth to descend
	 * @param threads the number of walker threads
	 * @param observer receives the crawl events
	 */
	public void walk(IHierarchicalUri start, int maxDepth, int threads, IObserver observer)
		throws Exception
	{
		List tasks = new ArrayList(threads);
		LinkExtractor extractor = LinkExtractor.getInstance(base);
		ResourceQueue queue = new ResourceQueue(observer);
		// Seeded before the threads exist; the start resource has depth 0.
		queue.add(new Resource(start));
		for (int i = 0; i < threads; i++)
		{
			Walker walker = new Walker("CrawlTestWalker " + i, observer, extractor, factory.getRequester(context), queue,
									   start, maxDepth);
			tasks.add(walker);
		}
		for (int i = 0, n = tasks.size(); i < n; i++)
		{
			Walker walker = (Walker)tasks.get(i);
			walker.start();
		}
		for (Iterator iter = tasks.iterator(); iter.hasNext(); )
		{
			Walker w = (Walker)iter.next();
			w.join();
		}
	}

	private static class Walker extends Thread
	{

		private final String name;
		private final IObserver observer;
		private final LinkExtractor extractor;
		private final IHierarchicalUri scope;

		private final IRequester requester;
		private final ResourceQueue queue;
		private final int maxDepth;

		public Walker(String name, IObserver observer, LinkExtractor extractor,
					  IRequester requester, ResourceQueue queue, IHierarchicalUri scope, int maxDepth)
		{
			this.name = name;
			this.observer = observer;
			this.extractor = extractor;
			this.scope = scope;
			this.maxDepth = maxDepth;

			this.requester = requester;
			this.queue = queue;
			// Registration happens here, before start, so the queue's count of walkers is complete
			// before anyone waits.
			this.queue.registerWalker(this);
		}

		/**
		 * Loops until next returns null. An exception ends only this thread and is logged. The
		 * finally block unregisters it so the remaining walkers don't wait for it forever.
		 */
		public void run()
		{
			try
			{
				Resource r = queue.next();
				while (r != null)
				{
					walk(r.getURI(), r.getDepth());
					r = queue.next();
				}
			}
			catch (Exception ex)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				log.errorT(name + " stopped: " + sw.toString());
			}
			finally
			{
				queue.unregisterWalker(this);
			}
		}

		/**
		 * With maxDepth 2, the start resource (depth 0) is fetched and its links are queued at
		 * depth 1. A depth-1 resource is fetched, but depth becomes 2, which is not below 2, so
		 * its links are dropped. With a maxDepth of 0 or less nothing is fetched.
		 */
		private void walk(IHierarchicalUri uri, int depth)
			throws WcmException, IOException
		{
			if (depth >= maxDepth)
			{
				return;
			}
			depth++;

			HttpRequest request = new HttpRequest();

			List resources = find(uri, requester, request);

			// resources at maxDepth would not be walked anyway, so don't queue them
			if (depth < maxDepth)
			{
				Iterator iter = resources.iterator();
				while (iter.hasNext())
				{
					Resource r = (Resource)iter.next();
					// scope is the start URI, so only links beneath it are followed.
					if (scope.isAncestorOf(r.getURI()))
					{
						// Overwrites the depth 0 that the extractor gave the resource.
						r.setDepth(depth);
						queue.add(r);
					}
				}
			}
			// Reports the remaining queue size after each resource.
			observer.todo(queue.size());
		}

		/**
		 * The caller's request is reused and cleared first. A WcmException is reported to the
		 * observer and yields an empty list, so the walker moves on. Runtime exceptions reach run
		 * and stop this walker.
		 */
		private List find(IHierarchicalUri uri, IRequester requester, HttpRequest request)
			throws com.torberel.wcm.WcmException
		{
			try
			{
				request.clear();
				request.setHeader("x-greenbytes", name);
				request.setMethod("PROPFIND");
				request.setURI(new UriReference(uri, null));
				// Depth 0 asks only about this resource; children are found through the link
				// properties instead.
				request.setHeader("Depth", "0");
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("User-Agent", "greenbytes crawler 1.1");
				request.setHeader("Content-Type", "text/xml");
				request.setBody("<propfind xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><prop><sap:embedded-links/><sap:restricted-links/></prop></propfind>");
				request.expectsResponseDocument(true);

				long duration = System.currentTimeMillis();
				IResponse response = requester.perform(request);
				// Wall-clock milliseconds spent in perform alone.
				duration = System.currentTimeMillis() - duration;
				observer.discovered(uri, duration, response);

				return extractor.extract(uri, response);
			}
			catch (WcmException ex)
			{
				observer.error(uri, ex);
				return Collections.EMPTY_LIST;
			}
		}
	}

	private static class LinkExtractor
	{
		/**
		 * DP_href is absolute from the document root. The other four start at that href node and
		 * step up ("..") into the same response's propstat. The D:href and xs:string variants
		 * cover two formats of the link lists.
		 */
		private static final DomPath DP_href;
		private static final DomPath DP_embedded;
		private static final DomPath DP_restricted;
		private static final DomPath DP_old_embedded;
		private static final DomPath DP_old_restricted;

		static {
			Map nsmap = new HashMap(DomPath.DEFAULT_NAMESPACE_BINDINGS);
			nsmap.put("sap", "http://torberel.com/xmlns/cm");
			DP_href = new DomPath("/D:multistatus/D:response/D:href", nsmap);
			DP_embedded =
				new DomPath("../D:propstat/D:prop/sap:embedded-links/D:href", nsmap);
			DP_restricted =
				new DomPath("../D:propstat/D:prop/sap:restricted-links/D:href", nsmap);
			DP_old_embedded =
				new DomPath("../D:propstat/D:prop/sap:embedded-links/xs:string", nsmap);
			DP_old_restricted =
				new DomPath("../D:propstat/D:prop/sap:restricted-links/xs:string", nsmap);
		}

		public static LinkExtractor getInstance(IHierarchicalUri base)
		{
			return new LinkExtractor(base);
		}

		private final IHierarchicalUri base;

		private LinkExtractor(IHierarchicalUri base)
		{
			this.base = base;
		}

		/**
		 * With a document, restricted links are collected first and the embedded links minus those
		 * are returned; a reply without a response href gives an empty list. Without a document, a
		 * 301, 302 or 307 with a parseable Location yields that one URI. Parse failures are
		 * swallowed and give an empty list.
		 */
		public List extract(IHierarchicalUri uri, IResponse response)
		{
			List result = null;

			Document doc = response.getDocument();
			if (doc != null)
			{
				result = Collections.EMPTY_LIST;
				Node href = DP_href.matchFirst(doc);
				if (href != null)
				{
					Set restricted = getRestricted(href, uri);
					result = getEmbedded(href, uri, restricted);
				}
				return result;
			}
			else
			{
				// no document; follow a redirect if there is one
				switch (response.getStatus())
				{
					case 307:
					case 301:
					case 302:
						String location = response.getHeader("Location");
						if (location != null)
						{
							try
							{
								IHierarchicalUri href = UriFactory.parseHierarchicalUri(location);
								if (href != null)
								{
									List rv = new ArrayList(1);
									rv.add(new Resource(href));
									return rv;
								}
							}
							catch (Exception e)
							{
							}
						}
				}
			}
			return Collections.EMPTY_LIST;

		}

		/**
		 * The newer D:href form wins: the old xs:string form is read only when no new-form entries
		 * exist. New entries resolve against the responding URI and may add null when resolution
		 * fails. Old entries are RID strings whose path, encoded by URICodec.EncodePath, is
		 * appended to the crawler base, keeping any query.
		 */
		private Set getRestricted(Node href, IHierarchicalUri uri)
		{
			Node[] nrestricted = DP_restricted.matchNodes(href);
			if (nrestricted.length > 0)
			{
				Set restricted = new HashSet();
				for (int i = 0; i < nrestricted.length; i++)
				{
					restricted.add(resolveUri((DomElement.getText(nrestricted[i])), uri));
				}
				return restricted;

			}
			//	check the old version of the restricted-links structure
			nrestricted = DP_old_restricted.matchNodes(href);
			if (nrestricted.length > 0)
			{
				Set restricted = new HashSet();
				for (int i = 0; i < nrestricted.length; i++)
				{
					// old links are RID strings with a path and an optional query
					RID rid = RID
						.getRID(DomElement.getText(nrestricted[i]));
					IHierarchicalUri ruri = base.appendPath(
						URICodec.EncodePath(rid.getPath()));
					if (rid.getQuery() != null) {
						ruri = ruri.setQuery(rid.getQuery());
					}

					restricted.add(ruri);
				}
				return restricted;
			}
			return Collections.EMPTY_SET;
		}

		/**
		 * Uses the same new-then-old precedence as getRestricted. Unresolvable new-form links are
		 * skipped. A link is dropped when the restricted set holds an equal URI.
		 */
		private List getEmbedded(Node href, IHierarchicalUri uri, Set restricted)
		{
			Node[] nuris = DP_embedded.matchNodes(href);
			if (nuris.length > 0)
			{
				List result = new ArrayList(nuris.length);
				for (int i = 0; i < nuris.length; i++)
				{
					IHierarchicalUri ruri = resolveUri((DomElement.getText(nuris[i])), uri);
					if (ruri != null && !restricted.contains(ruri))
					{
						result.add(new Resource(ruri));
					}
				}
				return result;
			}
			else
			{
				//	check the old version of the embedded-links structure
				nuris = DP_old_embedded.matchNodes(href);
				if (nuris.length > 0)
				{
					List result = new ArrayList(nuris.length);
					for (int i = 0; i < nuris.length; i++)
					{
						// old links are RID strings with a path and an optional query
						RID rid = RID
							.getRID(DomElement.getText(nuris[i]));
						IHierarchicalUri ruri = base.appendPath(
							URICodec.EncodePath(rid.getPath()));
						if (rid.getQuery() != null)
						{
							ruri = ruri.setQuery(rid.getQuery());
						}

						if (!restricted.contains(ruri))
						{
							result.add(new Resource(ruri));
						}
					}
					return result;
				}
			}

			return Collections.EMPTY_LIST;
		}

		/**
		 * Resolves the reference against the resource that returned it, so relative links work. It
		 * returns null when parsing fails (logged) or when the result is not hierarchical (not
		 * logged).
		 */
		private IHierarchicalUri resolveUri(String uriref, IHierarchicalUri lbase)
		{
			try
			{
				IUriReference href = UriFactory.parseUriReference(uriref);
				IUri uri = lbase.resolve(href);
				if (uri instanceof IHierarchicalUri)
				{
					return (IHierarchicalUri)uri;
				}
			}
			catch (Exception ex)
			{
				log.errorT("parsing uri reference: " + uriref);
			}
			return null;
		}
	}

	private static class ResourceQueue
	{
		private final IObserver observer;

		private List todo;
		private final Set walkers;
		private int waitingWorkers;
		private boolean eof;

		public ResourceQueue(IObserver observer)
		{
			this.observer = observer;
			this.walkers = new HashSet();
			todo = new ArrayList();
			waitingWorkers = 0;
			eof = false;
		}

		/**
		 * The caller counts itself as waiting before testing for the end. With 3 walkers, two
		 * already waiting and the third calling next on an empty list, the count reaches 3 >= 3,
		 * so eof is set, all threads wake and each returns null. Interrupts are ignored; the loop
		 * simply re-checks.
		 */
		public synchronized Resource next()
		{
			if (eof)
			{
				return null;
			}

			waitingWorkers++;

			if (waitingWorkers >= walkers.size() && todo.isEmpty())
			{
				// we're all waiting
				eof = true;
				this.notifyAll();
			}

			while (todo.isEmpty() && !eof)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ex)
				{
				}
			}

			waitingWorkers--;

			if (eof)
			{
				return null;
			}

			// Removing index 0 serves resources in the order they were added.
			Resource r = (Resource)todo.remove(0);
			observer.dequeued(r.getURI());
			return r;
		}


		/**
		 * Skips URIs the observer has seen and resources already queued. Equality is by URI only,
		 * so the first queued depth is kept. Waiters are woken even when nothing was added.
		 */
		public synchronized void add(Resource r)
		{
			if (!observer.hasSeen(r.getURI()) && !todo.contains(r))
			{
				todo.add(r);
			}
			this.notifyAll();
		}

		public synchronized int size()
		{
			return todo.size();
		}

		public synchronized void registerWalker(Walker walker)
		{
			this.walkers.add(walker);
		}

		/**
		 * Called whenever a walker leaves, normally or by exception. If every remaining walker is
		 * already waiting, no one is left to add work, so the crawl ends; this also holds when the
		 * last walker leaves.
		 */
		public synchronized void unregisterWalker(Walker walker)
		{
			this.walkers.remove(walker);

			if (waitingWorkers >= walkers.size())
			{
				// all remaining threads are waiting
				// for new items to fetch... there won't be any, so end the thread
				eof = true;
				this.notifyAll();
			}
		}
	}

	/**
	 * Equality and hash use only the URI, never the depth, so queue duplicate checks ignore depth.
	 */
	private static class Resource
	{
		private final IHierarchicalUri uri;
		private int depth;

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

		public boolean equals(Object o)
		{
			if (o instanceof Resource)
			{
				return uri.equals(((Resource)o).uri);
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return uri.hashCode();
		}
	}
}
