/*
 * Keeps one pool object per server URL in a static map, limits how many requesters are handed out
 * at once for that server, recycles idle requesters through a shared SlimRequesterPool, and opens
 * plain or TLS sockets for them. getRequester blocks on this object's monitor while the active
 * count is at the maximum, and reuse and requesterDestroyed lower the count and call notifyAll to
 * wake those waiters. Each requester handed out should come back through reuse or
 * requesterDestroyed; otherwise its slot stays counted until a waiter's deadline takes it over.
 * TLS sockets come from a reflectively loaded provider when it can be found, else from the JVM
 * default SSLSocketFactory with host-name checking turned on.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.HttpUrl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SlimServerPool {

	private static final Location log = Location.getLocation(SlimServerPool.class);

	private static final long DEFAULT_TIMEOUT = 5000;

	private static final int SINGLE_POOL_MAX = 4;

	/**
	 * Keyed by HttpUrl equality and guarded by its own monitor; entries are only ever added, so
	 * each server keeps its pool for the life of the class.
	 */
	private static final Map SERVERS = new HashMap(1024);

	/**
	 * Lookup and insert happen under one lock, so two threads asking for the same server always
	 * get the same instance.
	 */
	public static SlimServerPool getInstance(HttpUrl server) {
		SlimServerPool pool = null;
		synchronized (SERVERS) {
			pool = (SlimServerPool) SERVERS.get(server);
			if (pool == null) {
				pool = new SlimServerPool(server);
				SERVERS.put(server, pool);
			}
		}
		return pool;
	}

	private final HttpUrl server;
	private final long timeout;
	private final SlimRequesterPool requesterPool;

	/**
	 * Integer.MAX_VALUE means no limit until setMaxConnections sets one.
	 */
	private int maxRequester;
	/**
	 * Guarded by this object's monitor and kept within 0..maxRequester by decrActive and
	 * incrActive.
	 */
	private int activeRequester;
	private int maxWaitMS;

	private SlimServerPool(HttpUrl server) {
		this.server = server;
		this.timeout = DEFAULT_TIMEOUT;
		this.requesterPool = new SlimRequesterPool(SINGLE_POOL_MAX, timeout);
		this.maxRequester = Integer.MAX_VALUE;
		this.activeRequester = 0;
		this.maxWaitMS = 10000;
	}

	/**
	 * Equality and hash use only the server URL, matching how SERVERS is keyed.
	 */
	public int hashCode() {
		return server.hashCode();
	}

	public boolean equals(Object other) {
		if (other instanceof SlimServerPool) {
			SlimServerPool o = (SlimServerPool) other;
			return server.equals(o.server);
		}
		return false;
	}

	public String toString() {
		return "SlimServerPool[" + server + ", " + requesterPool + "]";
	}

	public HttpUrl getServer() {
		return server;
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * Waits up to maxWaitMS (10000 ms) for a free slot. When the deadline passes, a slot is taken
	 * over anyway, so this returns a requester instead of throwing. An interrupt while waiting
	 * throws.
	 */
	public synchronized SlimRequester getRequester(IContext context) throws WcmException {

		// The deadline is fixed once before the loop, so wakeups that find no free slot do not
		// extend the total wait past maxWaitMS.
		long endOfWait = System.currentTimeMillis() + maxWaitMS;

		for (;;) {
			if (activeRequester < maxRequester) {
				break;
			} else {
				int remaining = (int) (endOfWait - System.currentTimeMillis());
				if (log.beDebug()) {
					log.debugT("waiting for requester to become available: active " + activeRequester + ", max "
							+ maxRequester + " -- " + server);
				}
				if (remaining > 0) {
					try {
						wait(remaining);
					} catch (InterruptedException e) {
						// keep the interrupt status for the caller and stop waiting
						Thread.currentThread().interrupt();
						throw new WcmException("interrupted while waiting for a requester", e, false);
					}
				} else {
					// waited long enough: assume a requester was lost and take its slot
					decrActive();
					break;
				}
			}
		}

		// A pooled requester gets the caller's context set on it; if the pool has none, a new
		// requester is created bound to this pool.
		SlimRequesterPool pool = getRequesterPool(context);
		SlimRequester requester = pool.get(context);
		if (requester != null) {
			requester.setContext(context);
			incrActive();
			if (log.beDebug()) {
				log.debugT("getRequester(114)", "" + this + " handing out pooled requester " + requester
						+ ", active: " + activeRequester);
			}
		} else {
			requester = new SlimRequester(this, context);
			incrActive();
			if (log.beDebug()) {
				log.debugT("getRequester(121)", "" + this + " handing out new requester " + requester
						+ ", active: " + activeRequester);
			}
		}
		return requester;
	}

	public Socket createSocket(String protocol, String host, int port, long conTimeout) throws IOException,
			UnknownHostException, IllegalAccessException, InvocationTargetException {
		if (protocol.equals("https")) {
			return SecureSockets.S.createSocket(host, port);
		} else {
			log.infoT("createSocket(133)", "creating plain socket");
			Socket s = new Socket();
			InetSocketAddress endPoint = new InetSocketAddress(host, port);
			// Masking keeps the low 31 bits so the int timeout is never negative; for example 5000
			// stays 5000.
			s.connect(endPoint, (int) (conTimeout & 0x7fffffffL));
			return s;
		}
	}

	public Socket upgradeTLS(Socket socket, HttpUrl url) throws IOException, UnknownHostException,
			IllegalAccessException, InvocationTargetException {
		return SecureSockets.S.upgradeTLS(socket, url);
	}

	public synchronized void reuse(SlimRequester requester) {
		SlimRequesterPool pool = getRequesterPool(requester.getContext());
		pool.put(requester);
		decrActive();
		notifyAll();
		if (log.beDebug()) {
			log.debugT("reuse(exit)", "" + this + "returned requester into pool, active: " + activeRequester);
		}
	}

	public synchronized void requesterDestroyed() {
		decrActive();
		notifyAll();
		if (log.beDebug()) {
			log.debugT("requesterDestroyed(157)", "requester finalized, active(" + server + "): " + activeRequester);
		}
	}

	public synchronized void setMaxConnections(int max) {
		// Only 1 to 64999 is taken as a limit; 0, negatives or 65000 and above all mean unlimited.
		// Lowering the limit below the current active count makes new callers wait until enough
		// requesters come back.
		if ((max > 0) && (max < 65000)) {
			this.maxRequester = max;
		} else {
			this.maxRequester = Integer.MAX_VALUE;
		}
	}

	/**
	 * Not synchronized and touches only the shared requester pool; the active count is left as it
	 * is.
	 */
	public void shutdown() {
		requesterPool.shutdown();
	}

	private void decrActive() {
		if (activeRequester > 0) {
			activeRequester--;
		}
	}

	private void incrActive() {
		// Capped at maxRequester; after a deadline takeover at the limit, decrActive and then this
		// call leave the count at the limit.
		if (activeRequester < maxRequester) {
			activeRequester++;
		}
	}

	/**
	 * The context is ignored; every caller shares the one requesterPool.
	 */
	private SlimRequesterPool getRequesterPool(IContext context) {
		return requesterPool;
	}

	private static class SecureSockets {
		public static final SecureSockets S = new SecureSockets();

		private final SSLSocketFactory sslFactory;

		/**
		 * Set only when the reflected factory and both of its createSocket methods were found, so
		 * a non-null value means both methods are usable.
		 */
		private Object sapSocketFactory;
		private Method methodCreateSocket;
		private Method methodUpgradeSocket;

		private SecureSockets() {
			sapSocketFactory = null;
			methodCreateSocket = null;
			methodUpgradeSocket = null;

			log.infoT("initializing SSL Factory and methods");

			SSLSocketFactory sslf = null;
			SocketFactory factory = SSLSocketFactory.getDefault();
			// If the default is not an SSLSocketFactory, sslFactory stays null and only the
			// reflected provider can make TLS sockets.
			if (factory instanceof SSLSocketFactory) {
				sslf = (SSLSocketFactory) factory;
			}
			sslFactory = sslf;

			try {
				// Any failure in the reflective lookup leaves the three reflected fields null, and
				// the JSSE factory is used instead.
				@SuppressWarnings("rawtypes")
				Class classSecConFact = Class.forName("com.sap.security.core.server.https.SecureConnectionFactory");
				Method methodGetDefault = classSecConFact.getMethod("getDefault", null);

				Object ssf = methodGetDefault.invoke(null, null);

				if (ssf != null) {
					methodCreateSocket = classSecConFact.getMethod("createSocket", new Class[] { String.class,
							int.class });

					methodUpgradeSocket = classSecConFact.getMethod("createSocket", new Class[] { String.class,
							int.class, Socket.class });

					sapSocketFactory = ssf;
				}
			} catch (Exception e) {
				log.warningT("SAP ssl provider unavailable, using sun implementation - "
						+ LoggingFormatter.extractCallstack(e));
			}
		}

		public Socket upgradeTLS(Socket socket, HttpUrl url) throws IOException, IllegalAccessException,
				InvocationTargetException {

			log.infoT("upgrading existing socket to TLS");

			// With neither factory available, no TLS upgrade is possible.
			if ((sapSocketFactory == null) && (sslFactory == null)) {
				throw new IOException("upgrade to TLS not available");
			} else {

				if (log.beDebug()) {
					@SuppressWarnings("rawtypes")
					Class sfc = (sapSocketFactory == null) ? sslFactory.getClass() : sapSocketFactory.getClass();
					log.debugT("new SSL Socket to " + url.toExternalForm() + " from factory " + sfc.getName());
				}

				// On the JSSE path, autoClose is true, so closing the returned TLS socket also
				// closes the wrapped plain socket; the reflected path passes host, port and the
				// existing socket.
				return (sapSocketFactory == null) ? checkHost(sslFactory.createSocket(socket, url.getHost(), url.getPort(), true))
						: (Socket) methodUpgradeSocket.invoke(sapSocketFactory,
								new Object[] { url.getHost(), new Integer(url.getPort()), socket });
			}
		}

		public Socket createSocket(String host, int port) throws IOException, IllegalAccessException,
				InvocationTargetException {

			log.infoT("creating SSL socket");

			if ((sapSocketFactory == null) && (sslFactory == null)) {
				throw new IOException("SocketFactory for SSL/TLS not available");
			} else {

				if (log.beDebug()) {
					@SuppressWarnings("rawtypes")
					Class sfc = (sapSocketFactory == null) ? sslFactory.getClass() : sapSocketFactory.getClass();
					log.debugT("new SSL Socket to " + host + ":" + port + " from factory " + sfc.getName());
				}

				// The JSSE socket gets host-name checking through checkHost; the reflected
				// provider's socket is returned as it comes.
				return (sapSocketFactory == null) ? checkHost(sslFactory.createSocket(host, port))
						: (Socket) methodCreateSocket.invoke(sapSocketFactory,
								new Object[] { host, new Integer(port) });
			}
		}

		/**
		 * A JSSE socket checks the server's certificate chain but not the name in it, so the handshake
		 * is told to check that name against the host, as HTTPS does.
		 */
		private static Socket checkHost(Socket socket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			return socket;
		}

	}
}
