/*
 * Sends HTTP requests to one server and keeps statistics on them. Outcomes count as successes
 * (status below 400), errors (4xx) or failures (5xx and thrown exceptions), with the last ten
 * error and failure messages kept. Moving averages track response time and throughput. A
 * ConnectException pauses all further requests for the retry interval it carries. Responses with a
 * body are wrapped so every read checks the time guard and the bytes read feed the throughput
 * average. All counters are guarded by the instance monitor and are read together through
 * getSnapshot.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ServiceUnavailableException;
import com.torberel.wcm.util.http.ConnectException;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class ServerComponent implements IServerComponent {
	/**
	 * Cap on the averaging weight, so once it is reached each new sample moves an average by about
	 * 1/100 of the difference.
	 */
	private static final int MAX_WEIGHT=100;
	/**
	 * Bounds on the message lists kept by add; the oldest message is dropped first.
	 */
	private static final int MAX_FAILURES=10;
	private static final int MAX_ERRORS=10;
	private String id;
	private final IHierarchicalUri serverUri;
	private int requestCount;
	private int failureCount;
	private int errorCount;
	private int successCount;
	private long responseAvgMS;
	/**
	 * Number of samples the next average update divides by; starts at 1, so the first sample
	 * becomes the average.
	 */
	private int responseWeight;
	private int bytesPerSec;
	private int bytesWeight;
	private final List errors;
	private final List failures;
	private String ceaseMessage;
	/**
	 * Time in epoch milliseconds until which perform refuses requests; 0 means no pause.
	 */
	private long ceaseOperationUntil;

	public static ServerComponent getInstance(IHierarchicalUri uri) {
		return new ServerComponent(uri);
	}
	// IServerComponent
	public synchronized String getID() {
		return id;
	}
	public synchronized void setID(String id) {
		this.id=id;
	}
	public IHierarchicalUri getServerUri() {
		return serverUri;
	}
	/**
	 * Taken under the lock so the six values are consistent with each other.
	 */
	public synchronized IStatistics getSnapshot() {
		return Statistics.getInstance(
			requestCount,failureCount,errorCount,successCount,
			responseAvgMS,bytesPerSec
		);
	}
	/**
	 * Returns a copy, so later messages do not change a list the caller holds.
	 */
	public synchronized List getLastErrors() {
		if (errors.isEmpty()) {
			return Collections.EMPTY_LIST;
		} else {
			return new ArrayList(errors);
		}
	}
	public synchronized List getLastFailures() {
		if (failures.isEmpty()) {
			return Collections.EMPTY_LIST;
		} else {
			return new ArrayList(failures);
		}
	}
	// own
	public IResponse perform(IRequester requester,IRequest request) throws WcmException {
		// Uses TimeGuard.getDummy() when the caller sets no time limit.
		return perform(requester,request,TimeGuard.getDummy());
	}
	public IResponse perform(IRequester requester,IRequest request, ITimeGuard guard) throws WcmException {
		IResponse response;
		synchronized(this) {
			// A pause that has expired is cleared here, on the first request after it ends.
			if (ceaseOperationUntil != 0) {
				if (System.currentTimeMillis() < ceaseOperationUntil) {
					final Date until=new Date(ceaseOperationUntil);
					throw new ServiceUnavailableException(ceaseMessage+", ceasing operation until " + until,until,null);
				} else {
					ceaseOperationUntil = 0;
					ceaseMessage = null;
				}
			}	
			// Counted before the guard check, so a request stopped by the guard still counts as a
			// request and, through gotException, as a failure.
			requestCount++;
		}
		// Holds the start time first; it is passed to guard.check as the current time and then
		// turned into the elapsed time.
		long duration=System.currentTimeMillis();
		try {
			guard.check(duration);
			guard.adjustSOTimeout(requester);
			response=requester.perform(request);
			duration=System.currentTimeMillis()-duration;
			gotResponse(response,request,duration);
			// Body-less responses come back unwrapped; others are wrapped so body reads stay
			// timed.
			return MonitorResponse.getInstance(request,response,guard,this);
		} catch(ConnectException ex) {
			gotException(ex,request);
			synchronized(this) {
				ceaseMessage = ex.getMessage();
				// Example: a retry interval of 30 seconds blocks every perform call for the next
				// 30000 ms with ServiceUnavailableException.
				ceaseOperationUntil = System.currentTimeMillis() + ex.getRetryInSec()*1000;
			}
			throw ex;
		} catch(WcmException ex) {
			gotException(ex,request);
			throw ex;
		} catch(RuntimeException ex) {
			gotException(ex,request);
			throw ex;
		} catch(Error ex) {
			gotException(ex,request);
			throw ex;
		}
	}
	/**
	 * Public because MonitorStream also reports read errors and time-outs here. Message format:
	 * ISO 8601 time, method and URI, exception class and message, then the contained exception in
	 * parentheses when present.
	 */
	public synchronized void gotException(Throwable ex,IRequest request) {
		failureCount++;
		final DateFormat df=new DateFormat();
		final StringBuffer sb=new StringBuffer();
		sb.append(df.formatISO8601(new java.util.Date()));
		sb.append(": ");
		sb.append(request.getMethod());
		sb.append(" ");
		sb.append(request.getURI());
		sb.append(": ");
		sb.append(ex.getClass().getName());
		sb.append(": ");
		sb.append(ex.getMessage());
		if (ex instanceof WcmException) {
			final WcmException wex=(WcmException)ex;
			final Throwable t=wex.getContainedException();
			if (t!=null) {
				sb.append(" (");
				sb.append(t.getClass().getName());
				sb.append(": ");
				sb.append(t.getMessage());
				sb.append(")");
			}
		}
		add(sb.toString(),failures,MAX_FAILURES);
	}
	private synchronized void gotThroughput(int bytes,long duration) {
		// Example: 5000 bytes over 250 ms gives 5000*1000/250 = 20000 bytes per second; the long
		// multiply keeps large byte counts from overflowing.
		final int measurement=(int)((bytes*1000L)/duration);
		// Weighted average, with half the weight added so the division rounds to nearest.
		bytesPerSec=(int)(((long)bytesPerSec*(bytesWeight-1)+measurement+(bytesWeight/2))/bytesWeight);
		if (bytesWeight < MAX_WEIGHT) bytesWeight++;
	}
	private synchronized void gotResponse(IResponse response,IRequest request,long duration) {
		final int status=response.getStatus();
		// The 4xx range counts as an error, anything from 500 up as a failure; both keep a message
		// with the status and its description.
		if (status < 400) {
			successCount++;
		} else {
			final DateFormat df=new DateFormat();
			final StringBuffer sb=new StringBuffer();
			sb.append(df.formatISO8601(new java.util.Date()));
			sb.append(": ");
			sb.append(request.getMethod());
			sb.append(" ");
			sb.append(request.getURI());
			sb.append(": ");
			sb.append(response.getStatus());
			sb.append(" ");
			sb.append(response.getStatusDescription());
			if (status >= 400 && status < 500) {
				errorCount++;
				add(sb.toString(),errors,MAX_ERRORS);
			} else {
				failureCount++;
				add(sb.toString(),failures,MAX_FAILURES);
			}
		}
		// Updated for every response, whatever its status. Example: average 100 ms at weight 2
		// with a 201 ms sample gives (100*1 + 201 + 1)/2 = 151.
		responseAvgMS = (responseAvgMS*(responseWeight-1) + duration+(responseWeight/2))/responseWeight;
		if (responseWeight < MAX_WEIGHT) responseWeight++;
	}
	/**
	 * Bounded first-in first-out list: at max size the oldest entry at index 0 is removed before
	 * appending.
	 */
	private void add(String s,List failures,int max) {
		if (failures.size() >= max) failures.remove(0);
		failures.add(s);
	}
	private ServerComponent(IHierarchicalUri uri) {
		this.serverUri = uri;
		this.failures = new ArrayList(MAX_FAILURES);
		this.errors = new ArrayList(MAX_ERRORS);
		// Both weights start at 1 so the first update divides by 1 and never by zero.
		responseWeight = 1;
		bytesWeight = 1;
	}
	// Statistics
	private static class Statistics implements IServerComponent.IStatistics {
		/**
		 * Immutable copy of the counters taken by getSnapshot.
		 */
		private final int requests;
		private final int failures;
		private final int errors;
		private final int successes;
		private final long responseAvgMS;
		private final int bytesPerSecond;
		public static IStatistics getInstance(int requests,int failures,int errors,int successes,long responseAvgMS,int bytesPerSecond) {
			return new Statistics(requests,failures,errors,successes,responseAvgMS,bytesPerSecond);
		}
		private Statistics(int requests,int failures,int errors,int successes,long responseAvgMS,int bytesPerSecond) {
			this.requests = requests;
			this.failures = failures;
			this.errors = errors;
			this.successes = successes;
			this.responseAvgMS = responseAvgMS;
			this.bytesPerSecond = bytesPerSecond;
		}
		public int getErrorCount() {
			return errors;
		}
		public int getFailureCount() {
			return failures;
		}
		public int getRequestCount() {
			return requests;
		}
		public long getResponseTimeAverageMS() {
			return responseAvgMS;
		}
		public int getSuccessCount() {
			return successes;
		}
		public int getBytesPerSecond() {
			return bytesPerSecond;
		}
	}
	// MonitorResponse
	private static class MonitorResponse implements IResponse {
		private final IRequest request;
		private final IResponse response;
		private final ITimeGuard guard;
		private final ServerComponent server;
		private InputStream monitorStream;
		/**
		 * Only responses with a stream are wrapped; all other calls on the wrapper are passed to
		 * the wrapped response.
		 */
		public static IResponse getInstance(IRequest request,IResponse response,ITimeGuard guard,ServerComponent server) {
			if (!response.hasStream()) {
				return response;
			} else {
				return new MonitorResponse(request,response,guard,server);
			}
		}
		private MonitorResponse(IRequest request,IResponse response,ITimeGuard guard,ServerComponent server) {
			this.request = request;
			this.response = response;
			this.guard = guard;
			this.server = server;
		}
		// IResponse
	    public long getContentLength() {
			return response.getContentLength();
	    }
	    public String getContentType() {
			return response.getContentType();
	    }
		public org.w3c.dom.Document getDocument() {
			return response.getDocument();
		}
		public String getHeader(String name) {
			return response.getHeader(name);
		}
		public java.util.Iterator getHeaderNames() {
			return response.getHeaderNames();
		}
	    public String getHttpVersion() {
			return response.getHttpVersion();
	    }
	    public int getStatus() {
			return response.getStatus();
	    }
	    public String getStatusDescription() {
			return response.getStatusDescription();
	    }
		public java.io.InputStream getStream() {
			// Created once so repeated getStream calls share one byte count and one start time.
			if (monitorStream==null) {
				monitorStream=MonitorStream.getInstance(response.getStream(),server,request,guard);
			}
			return monitorStream;
		}
	    public boolean hasDocument() {
			return response.hasDocument();
	    }
	    public boolean hasStream() {
			return response.hasStream();
	    }
	}
	// MonitorStream
	private static final class MonitorStream extends InputStream {
		private final InputStream in;
		private final ITimeGuard guard;
		private final ServerComponent server;
		private final IRequest request;
		/**
		 * Time of the first read, so throughput covers the body transfer and not the wait for the
		 * response.
		 */
		private long start;
		private int bytesRead;
		private int bytesMarked;
		private boolean started;
		/**
		 * Set once throughput or an exception has been reported, so each stream reports at most
		 * once.
		 */
		private boolean reported;
		public static InputStream getInstance(InputStream in,ServerComponent server,IRequest request,ITimeGuard guard) {
			return new MonitorStream(in,server,request,guard);
		}

		private MonitorStream(InputStream in,ServerComponent server,IRequest request,ITimeGuard guard) {
			this.in = in;
			this.server = server;
			this.request = request;
			this.guard = guard;	
		}
		// InputStream
		public int available() throws IOException {
			return in.available();
		}
		public void close() throws IOException {
			in.close();
			report();
        }
		public void mark(int readlimit) {
			in.mark(readlimit);
			// Saving and restoring the count with mark and reset keeps bytesRead in step with the
			// stream position after a reset.
			bytesMarked = bytesRead;
		}
		public void reset() throws IOException {
			in.reset();
			bytesRead = bytesMarked;
		}
		public boolean markSupported() {
			return in.markSupported();
		}
		public int read() throws IOException {
			// Every read first checks the time guard; the first one also records the start time.
			start();
			final int n=in.read();
			if (n != -1) {
				bytesRead++;
			} else {
				report();
			}
			return n;
		}
        public int read(byte[] b, int off, int len) throws IOException {
			start();
			try {
				int bytes=in.read(b,off,len);
				if (bytes == -1) {
					report();
				} else {
					bytesRead += bytes;
				}
				return bytes;
			} catch(IOException ex) {
				// A failed read is recorded as a failure and ends reporting, so no throughput is
				// recorded for it.
				reported=true;
				server.gotException(ex,request);
				throw ex;
			}
		}
        public int read(byte[] b) throws IOException {
			// Goes through the three-argument read so counting and guard checks happen in one
			// place.
			return read(b,0,b.length);
		}
        public long skip(long n) throws IOException {
			return in.skip(n);
		}
		// own
		private void start() throws IOException {
			try {
				if (!started) {	
					started = true;
					start = System.currentTimeMillis();
					guard.check(start);
				} else {
					guard.check();
				}
			} catch(TimeExceededException ex) {
				// A time-out counts as a failure and reaches the reader as an
				// InterruptedIOException, the type an InputStream reader handles.
				reported = true;
				server.gotException(ex,request);
				throw new InterruptedIOException(ex.getMessage());
			}
		}
		/**
		 * Runs at end of stream or on close, whichever comes first; empty bodies and reads that
		 * took under one millisecond leave the throughput unchanged.
		 */
		private void report() {
			if (!reported) {
				reported=true;
				if (bytesRead > 0) {
					final long duration=System.currentTimeMillis()-start;
					if (duration > 0) {
						server.gotThroughput(bytesRead,duration);
					}
				}
			}
		}
	}
}
