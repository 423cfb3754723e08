/*
 * Measures how fast files download over WebDAV GET, with one or ten concurrent downloaders,
 * optionally while background threads keep working on a local temp directory. Test 0 creates the
 * collection and uploads each generated resource. Every test then calls execute once per resource:
 * it starts the file system load, runs Worker threads that each repeat GETs through the shared
 * GetOp, joins them, stops the load and prints the sum of the workers' kB/sec figures. Tests 1 to
 * 3 send no PUT, so they rely on the files that test 0 uploaded.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *	Load test measuring download performance.
 */
public class DownloadTest
	extends TestMember
{
	/**
	 * The index into this array is the test number, and NrOfTests is its length, so each entry
	 * lines up with a case in the runTest switch.
	 */
	private static final String[]				desc	= new String[]{	"00 measuring download performance: 1 file",
																		"01 measuring download performance: 10 files parallel",
																		"02 measuring download performance: 1 file on busy file system",
																		"03 measuring download performance: 10 files parallel on busy file system"};
    public static int                           NrOfTests = desc.length;
	private File										tmpdir;

	/**
	 * A number outside 0 to desc.length-1 fails on the desc lookup; a missing dltmp property or an
	 * uncreatable directory aborts construction through Assert.fail.
	 */
	public DownloadTest(Integer nr)
	{
		super(nr, desc[nr.intValue()]);
		String tmp = System.getProperty("dltmp");
		if (tmp == null)
		{
			Assert.fail("missing system property: dltmp");
		}
		tmpdir = new File(tmp);
		// An existing directory is accepted as is; mkdirs runs only when it is absent.
		if (!tmpdir.exists() && !tmpdir.mkdirs())
		{
			Assert.fail("could not create directory: " + tmpdir);
		}
	}

	protected void runTest()
	{
		try
		{
			clear(request);
			switch (nr)
			{
				case 0 :

					request.setMethod("MKCOL");
					request.setURI(localpart);
					requester.perform(request);
					// For each resource a HEAD is sent first, then the same request object is
					// switched to PUT on the same URI and carries the resource's generated bytes
					// with their declared length.
					for (int i = 0; i < Resource.RESOURCES.length; i++)
					{
						request.clear();
						request.setMethod("HEAD");
						request.setURI(localpart + Resource.RESOURCES[i].getRID());
						IResponse response = requester.perform(request);
						response.getStatus();
						request.setMethod("PUT");
						request.setContentType("application/octet-stream");
						request.setContentLength(Resource.RESOURCES[i].getContent().getLength());
						// Each Content owns a single stream that stays at end once drained, so its
						// bytes can be read out only once per JVM.
						request.setBody(Resource.RESOURCES[i].getContent().getStream());
						requester.perform(request);
					}
					for (int i = 0; i < Resource.RESOURCES.length; i++)
					{
						// One worker with 10 GETs and no load; case 1 uses 10 workers with 5 GETs
						// each, and cases 2 and 3 repeat these with 50 load threads.
						execute(1, 10, Resource.RESOURCES[i], 0);
					}
					break;
				case 1 :
					for (int i = 0; i < Resource.RESOURCES.length; i++)
					{
						execute(10, 5, Resource.RESOURCES[i], 0);
					}
					break;
				case 2 :
					for (int i = 0; i < Resource.RESOURCES.length; i++)
					{
						execute(1, 10, Resource.RESOURCES[i], 50);
					}
					break;
				case 3 :
					for (int i = 0; i < Resource.RESOURCES.length; i++)
					{
						execute(10, 5, Resource.RESOURCES[i], 50);
					}
					break;
				default :
					break;
			}
		}
		catch (Exception ex)
		{
			// The full stack trace becomes the failure message, so it shows up in the JUnit
			// report.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * load is passed as the thread count of FileSystemLoad, and duration 0 keeps those threads
	 * running until abort. Each worker gets its own requester from the factory.
	 */
	private void execute(int workerCount, int repeat, Resource res, int load)
		throws Exception
	{
		FileSystemLoad fsLoad = new FileSystemLoad(load, 0);
		fsLoad.start();
		Worker[] workers = new Worker[workerCount];
		for (int i = 0; i < workers.length; i++)
		{
			workers[i] = new Worker(m_factory.getRequester(m_context), m_base, localpart, res, repeat);
		}
		for (int i = 0; i < workers.length; i++)
		{
			workers[i].start();
		}
		for (int i = 0; i < workers.length; i++)
		{
			workers[i].join();
		}
		// abort only sets the flag, so a load thread may finish its current cycle after this
		// point; the threads are daemons and do not keep the JVM alive.
		fsLoad.abort();

		// Per-worker rates are summed, so 10 workers at 2000 kB/sec each print 20000. A null
		// statistic, caused by a failed GET or a wrong length, skips the report for this resource.
		long rate = 0;
		for (int i = 0; i < workers.length; i++)
		{
			GetOp.GetStatistics stat = workers[i].getStatistics();
			if (stat == null)
			{
				System.out.println("no statistic available for " + res.getRID());
				return;
			}
			rate += stat.getRatio();
		}
		// Integer division, so 1048576 bytes prints as 1024 kB.
		long len = res.getContent().getLength() / 1024;
		System.out.println("parallel download of " + workerCount + " files of size " + len + " kB: " + rate + "kB/sec (file sys load = "+load+")");

	}

	// #### HELPER CLASSES ######################################################
	private final class FileSystemLoad
	{
		private int								threadCount;
		private int								duration;
		private LoadThread[]					threads;
		/**
		 * Volatile so that the flag written by abort on the test thread is seen by the loops of
		 * the load threads.
		 */
		private volatile boolean				aborted;

		private final class LoadThread
			extends Thread
		{
			private long							until;
			private File							dir;

			public LoadThread(File dir, int duration)
			{
				super.setDaemon(true);
				// duration 0 means run until aborted; otherwise the thread stops at this deadline
				// in milliseconds.
				until = duration == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + duration;
				this.dir = dir;
				this.dir.mkdirs();
			}

			public void run()
			{
				try
				{
					// Each cycle stats and lists the directory, then creates, touches and deletes
					// a file, and sleeps 100 ms. An IOException ends the thread after printing.
					while (!aborted && System.currentTimeMillis() < until)
					{
						dir.lastModified();
						dir.listFiles();
						File f = new File(dir,"tmp");
						f.createNewFile(); // create
						f.setLastModified(System.currentTimeMillis()); //modify
						f.delete();	// delete file.

						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException ex)
						{
							// ignore it
						}
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		public FileSystemLoad(int threadCount, int duration)
		{
			aborted = false;
			this.threadCount = threadCount;
			this.duration = duration;
			this.threads = new LoadThread[this.threadCount];
			for (int k = 0; k < this.threadCount; k++)
			{
				// Each thread gets its own subdirectory dir0, dir1, and so on, which the
				// LoadThread constructor creates, so threads do not share a tmp file.
				this.threads[k] = new LoadThread(new File(tmpdir, "dir" + k), this.duration);
			}
		}

		public void start()
		{
			for (int k = 0; k < this.threadCount; k++)
			{
				this.threads[k].start();
			}
		}

		public void abort()
		{
			aborted = true;
		}
		
		public boolean isAborted() {
			return this.aborted;
		}
	}

	/**
	 * Runs one download sequence on its own thread. stat stays null if perform threw or returned
	 * null.
	 */
	private static final class Worker
		extends Thread
	{
		private final IRequester				requester;
		private final String					prefix;
		private final String					base;
		private final GetOp						op			= GetOp.getInstance();
		private Resource						resource;
		private int								repeat;
		private GetOp.GetStatistics				stat		= null;

		public Worker(IRequester requester, String base, String prefix, Resource resource, int repeat)
		{
			this.requester = requester;
			this.base = base;
			this.prefix = prefix;
			this.resource = resource;
			this.repeat = repeat;
		}

		public void run()
		{
			try
			{
				stat = op.perform(resource, requester, base, prefix, repeat);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}

		public GetOp.GetStatistics getStatistics()
		{
			// Read only after join, which makes the write in run visible to the caller.
			return stat;
		}
	}

	/**
	 * Holds no state, so all workers share the one instance and each call builds its own request.
	 */
	private static final class GetOp
	{
		public final class GetStatistics
		{
			private int							repeat;
			private long						length;
			private long						time;
			private long						ratio;

			public GetStatistics(int repeat, long fileLength, long totalTime)
			{
				this.repeat = repeat;
				this.length = fileLength;
				this.time = totalTime;
				// kB per second of a single download, for example a 1024 kB file read 10 times in
				// 5000 ms total gives 1024 / (5000 / 10000) = 2048. A total time of 0 gives an
				// infinite double, which the cast turns into Long.MAX_VALUE.
				this.ratio = (long) ((this.length / 1024.0) / ((double) this.time / (1000 * this.repeat)));
			}

			public int getRepeat()
			{
				return repeat;
			}

			public long getLength()
			{
				return length;
			}

			public long getTime()
			{
				return time;
			}

			public long getRatio()
			{
				return ratio;
			}
		}

		private static final GetOp	INSTANCE	= new GetOp();

		public static GetOp getInstance()
		{
			return INSTANCE;
		}

		public GetStatistics perform(Resource resource, IRequester requester, String base, String uriPrefix, int repeat)
			throws Exception
		{

			IResponse response = null;
			HttpRequest request = new HttpRequest(uriPrefix + resource.getRID());
			request.setHeader("x-greenbytes", "DOWNLOAD");
			request.setMethod("GET");
			request.setHeader("Translate", "F");
			request.expectsResponseStream(true);
			long tSum = 0;
			long lSum = 0;
			for (int k = 0; k < repeat; k++)
			{
				response = requester.perform(request);

				InputStream is = response.getStream();
				// Any non-200 status closes the stream, prints the response and returns null,
				// which discards the timings already collected.
				if (response.getStatus() != 200)
				{
						if (is != null)
						{
							is.close();
						}
					dumpResponse(request.getMethod(), response);
					return null;
				}
				else
				{
					boolean ok = false;
					long contentLength = response.getContentLength();
					long len = 0;
					byte[] buf = new byte[1024 * 1024];
					// Only the body read is timed, not the request and header round trip.
					long time = System.currentTimeMillis();
					long r = 0;
					while ((r = is.read(buf)) > 0)
					{
						len += r;
					}
					time = System.currentTimeMillis() - time;
					is.close();
					tSum += time;
					// The byte count must equal the generated length, or the whole run yields
					// null.
					if (len != resource.getContent().getLength())
					{
						System.out.println("wrong content length: " + len+", expected was "+resource.getContent().getLength()+" on "+resource.getRID());
						return null;
					}
					
					lSum += len;
				}
			}
			// Passes the summed time over all repeats, and the constructor divides it back by
			// repeat.
			return new GetStatistics(repeat, resource.getContent().getLength(), tSum);
		}
	}

	private static final class Resource
	{
		/**
		 * A 1 MB and a 20 MB resource; the RID is appended to localpart to form the URI.
		 */
		private static final Resource[]		RESOURCES	= new Resource[]{	new Resource("/file1", 1024 * 1024),
																			new Resource("/file2", 20 * 1024 * 1024),
																			};

		private final String				rid;
		private final Content				content;

		public Resource(String rid, int length)
		{
			this.rid = rid;
			this.content = new Content(length);
		}

		public String getRID()
		{
			return rid;
		}

		public Content getContent()
		{
			return content;
		}
	}

	private static final class Content
	{
		private int							length;

		public Content(int length)
		{
			this.length = length;
		}

		public int getLength()
		{
			return length;
		}

		/**
		 * Yields cnt % 256 for cnt = 1 up to length, then -1 from then on; length 3 gives 1, 2, 3
		 * and then end of stream.
		 */
		private InputStream	in	= new InputStream()
								{
									boolean	eof	= false;
									int		cnt	= 0;

									public int read()
										throws IOException
									{
										if (!eof)
										{
											eof = (++cnt > getLength());
											if (!eof) { return cnt % 256; }
										}
										return -1;
									}
								};

		public InputStream getStream()
		{
			return in;
		}

	}

	private static final DomPath	DP_status	= new DomPath("/D:multistatus/D:response/D:status", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath	DP_href		= new DomPath("../D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

	/**
	 * Returns the name of the first child element when the body's root is the error element, and
	 * null otherwise or when there is no document.
	 */
	private static Name getCondition(IResponse response)
	{
		Document doc = response.getDocument();
		if (doc != null && Consts.N_error.equalsNode(doc.getDocumentElement()))
		{
			for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling())
			{
				if (c.getNodeType() == Node.ELEMENT_NODE) { return new Name(c); }
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	private static String getInvocationCounter(IResponse response)
	{
		String invoc = response.getHeader("x-greenbytes");
		// An absent header becomes an empty string, so dumpResponse always appends the invocation
		// part.
		return invoc == null ? "" : invoc;
	}

	private static void dumpResponse(String method, IResponse response)
	{
		Name cond = getCondition(response);
		String invoc = getInvocationCounter(response);

		System.out.println(method + " returned: " + response.getStatus() + " " + response.getStatusDescription()
			+ (cond == null ? "" : (", condition: " + cond)) + (invoc == null ? "" : (", invocation: " + invoc)));
		// The body is serialized only when the response carries a parsed document.
		if (response.hasDocument())
		{
			System.out.println("response body is: " + DomSerializer.toString(response.getDocument(), true));
		}
	}

}
