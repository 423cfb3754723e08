/*
 * Tests the HTTP requester against an embedded Jetty server that runs TestServlet on a free local
 * port. TestServlet asks for basic or digest login by path prefix, keeps PUT bodies in the shared
 * store map, answers PROPFIND with a multistatus listing, and serves cookie, chunked and XML
 * endpoints. Each test gets a requester from a fresh factory through requester(), which records
 * the factory so that stopServer can shut it down; the tests release their requester in finally.
 * Two tests use servers of their own: a fake proxy on a raw socket and a TLS server with a
 * generated certificate.
 */
package com.torberel.wcm.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The HTTP client as its callers use it: RequesterFactory.newInstance() gives the slim factory,
 * whose requester performs HttpRequests against a server on 127.0.0.1.
 */
public class HttpClientTest
{
	private static final String USER = "alice";
	/**
	 * Holds a non-ASCII character, so the basic and digest checks, which compare and hash UTF-8
	 * text, also test how the client encodes credentials.
	 */
	private static final String PASSWORD = "s\u00e9cret";
	private static final String REALM = "test";
	/**
	 * A realm with a comma inside its quotes, which a parser that splits the challenge at commas
	 * would cut short.
	 */
	private static final String COMMA_REALM = "test, main site";
	/**
	 * A fixed nonce, so digestOk can recompute the expected response without keeping any state.
	 */
	private static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";

	private static Server server;
	private static String base;
	/**
	 * PUT bodies keyed by file name, shared by all tests and servlet threads for the life of the
	 * class.
	 */
	private static final Map store = new HashMap();
	/**
	 * Every factory created here, shut down in stopServer before the server stops.
	 */
	private static final java.util.List factories = new java.util.ArrayList();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new Server();
		base = "http://127.0.0.1:" + serve(server, null) + "/";
	}

	/** Starts the test servlet in the server on a free port of 127.0.0.1, over TLS when ssl is given, and returns the port. */
	private static int serve(Server server, org.eclipse.jetty.util.ssl.SslContextFactory.Server ssl) throws Exception
	{
		ServerConnector connector = new ServerConnector(server, ssl);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which getLocalPort reads back once the server
		// has started; a null ssl gives plain HTTP.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new TestServlet()), "/*");
		server.setHandler(context);
		server.start();
		return connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		for (Object f : factories)
			((IRequesterFactory) f).shutdown();
		server.stop();
	}

	private static IRequester requester(UserInfo user) throws Exception
	{
		IRequesterFactory factory = RequesterFactory.newInstance();
		factories.add(factory);
		// Relative request URIs such as /basic/doc.txt are resolved against this base.
		factory.setBaseURL(base);
		IContext context = factory.getContext(user.getUser());
		context.setUserInfo(user);
		return factory.getRequester(context);
	}

	private static String body(IResponse response) throws IOException
	{
		// Reads the body to its end and closes the stream, then decodes the bytes as UTF-8.
		InputStream in = response.getStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		in.close();
		return bos.toString("UTF-8");
	}

	private static IResponse get(IRequester requester, String uri) throws Exception
	{
		HttpRequest request = new HttpRequest(uri);
		request.setMethod("GET");
		// Asks for the body as a stream so that body() can read it through getStream.
		request.expectsResponseStream(true);
		return requester.perform(request);
	}

	@Test
	public void putGetPropfindWithLoginCookiesChunksAndKeepAlive() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			// basic login: the first try gets 401, the requester answers it with credentials
			HttpRequest put = new HttpRequest("/basic/doc.txt");
			put.setMethod("PUT");
			put.setContentType("text/plain; charset=UTF-8");
			put.setBody("hello \u20ac");
			IResponse response = requester.perform(put);
			assertEquals(201, response.getStatus());

			// TestServlet keeps the body under doc.txt, the part after the second slash, so this
			// GET and the digest GET below read the same stored bytes.
			response = get(requester, "/basic/doc.txt");
			assertEquals(200, response.getStatus());
			assertEquals("hello \u20ac", body(response));

			// digest login
			response = get(requester, "/digest/doc.txt");
			assertEquals(200, response.getStatus());
			assertEquals("hello \u20ac", body(response));

			// cookie set by one response is sent back with the next request
			body(get(requester, "/cookie"));
			// The first /cookie request only receives sid=42; the second sends it back, and the
			// servlet echoes the Cookie header.
			assertTrue(body(get(requester, "/cookie")).endsWith("sid=42"));

			// chunked reply; the same connection serves both requests (keep-alive)
			response = get(requester, "/chunked");
			assertEquals("chunked", response.getHeader("transfer-encoding"));
			String first = body(response);
			// The servlet writes 50000 zero bytes in five flushed writes without a length, so the
			// body comes chunked. Equal port lines show that both requests used the same client
			// connection.
			assertTrue(first.startsWith("port=") && first.length() > 40000);
			String second = body(get(requester, "/chunked"));
			assertEquals(first.substring(0, first.indexOf('\n')), second.substring(0, second.indexOf('\n')));

			// PROPFIND answers 207 with an XML body, which the requester parses
			HttpRequest propfind = new HttpRequest("/basic/");
			propfind.setMethod("PROPFIND");
			propfind.setHeader("Depth", "1");
			propfind.setContentType("text/xml; charset=UTF-8");
			propfind.setBody("<?xml version=\"1.0\"?><propfind xmlns=\"DAV:\"><allprop/></propfind>");
			response = requester.perform(propfind);
			assertEquals(207, response.getStatus());
			Document doc = response.getDocument();
			assertNotNull(doc);
			assertEquals("multistatus", doc.getDocumentElement().getLocalName());
			// The href is the request path plus the stored name, and doc.txt is the only name any
			// test stores.
			assertEquals("/basic/doc.txt", doc.getElementsByTagNameNS("DAV:", "href").item(0).getTextContent());
		}
		finally
		{
			requester.release();
		}
	}

	@Test(timeout = 10000)
	public void skipPastEndOfBody() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			body(get(requester, "/cookie"));
			InputStream in = get(requester, "/cookie").getStream();
			// The /cookie body is the short echoed cookie, so skip(100) stops at its end and a
			// further skip returns 0. The next request on the same requester must still succeed,
			// and the timeout keeps a hanging skip or close from blocking the run.
			assertTrue(in.skip(100) > 0);
			assertEquals(0, in.skip(1));
			in.close();
			assertTrue(body(get(requester, "/cookie")).endsWith("sid=42"));
		}
		finally
		{
			requester.release();
		}
	}

	@Test
	public void digestRealmWithQuotedComma() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			// the digest login succeeds, and then the missing file answers 404
			IResponse response = get(requester, "/realm/missing.txt");
			// The digest response hashes the realm, so a realm cut at its comma would keep getting
			// 401; a 404 shows the login passed and that missing.txt was never stored.
			assertEquals(404, response.getStatus());
			body(response);
		}
		finally
		{
			requester.release();
		}
	}

	@Test
	public void wrongPasswordEndsWith401() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, "wrong"));
		try
		{
			IResponse response = get(requester, "/basic/doc.txt");
			// With a wrong password the basic check fails every time, and perform returns the last
			// 401 instead of throwing.
			assertEquals(401, response.getStatus());
			body(response);
		}
		finally
		{
			requester.release();
		}
	}

	@Test
	public void clearedRequestGoesToItsNewUri() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			HttpRequest request = new HttpRequest(com.torberel.wcm.util.uri.UriFactory.parseUriReference("/missing"));
			request.clear();
			request.setURI("/cookie");
			request.setMethod("GET");
			request.expectsResponseStream(true);
			IResponse response = requester.perform(request);
			// /missing would answer 404, so a 200 shows the request went to the URI set after
			// clear.
			assertEquals(200, response.getStatus());
			body(response);
		}
		finally
		{
			requester.release();
		}
	}

	@Test
	public void quotedAndExpiredCookies() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			// /quoted sets a cookie with a quoted value and quoted attributes. /expired sends two
			// cookies in one header, the first with an Expires date in the past that itself holds
			// a comma. The echo must contain the quoted value and n=2 but not the expired cookie.
			body(get(requester, "/quoted"));
			body(get(requester, "/expired"));
			String cookies = body(get(requester, "/cookie"));
			assertTrue(cookies, cookies.contains("q=\"a\"") && cookies.contains("n=2") && !cookies.contains("old=1"));
		}
		finally
		{
			requester.release();
		}
	}

	@Test
	public void xmlBodyNobodyAskedForIsNotParsed() throws Exception
	{
		IRequester requester = requester(UserInfo.valueOf(USER, PASSWORD));
		try
		{
			HttpRequest request = new HttpRequest("/xml");
			request.setMethod("GET");
			// /xml claims application/xml but sends plain text. The request asks for no stream,
			// and perform must return the status without failing on that body.
			assertEquals(200, requester.perform(request).getStatus());
		}
		finally
		{
			requester.release();
		}
	}

	@Test(timeout = 10000)
	public void refusedTunnelIsNotUsedPlain() throws Exception
	{
		// a proxy that answers every request with 407, and keeps the connection open
		final java.util.List lines = java.util.Collections.synchronizedList(new java.util.ArrayList());
		final java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					for (;;)
					{
						final java.net.Socket s = proxy.accept();
						new Thread()
						{
							public void run()
							{
								try
								{
									// Records only the request line, skips the headers up to the
									// blank line, answers 407 and then waits for the next request
									// on the same socket.
									java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1"));
									for (String line; (line = r.readLine()) != null;)
									{
										lines.add(line);
										while (line != null && line.length() > 0)
											line = r.readLine();
										s.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
											+ "Proxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
									}
								}
								catch (IOException e)
								{
								}
							}
						}.start();
					}
				}
				catch (IOException e)
				{
				}
			}
		};
		// A daemon thread, so a blocked accept never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		IRequesterFactory factory = RequesterFactory.newInstance();
		factories.add(factory);
		// The https base points at the proxy port itself; the target is never reached because
		// every tunnel request is refused.
		factory.setBaseURL("https://127.0.0.1:" + proxy.getLocalPort() + "/");
		final com.torberel.wcm.util.uri.HttpUrl proxyUrl = new com.torberel.wcm.util.uri.HttpUrl("http", "127.0.0.1:" + proxy.getLocalPort(), "/", null);
		factory.setProxyInfo(new IProxyInfo()
		{
			public com.torberel.wcm.util.uri.HttpUrl getProxyFor(com.torberel.wcm.util.uri.HttpUrl url)
			{
				return proxyUrl;
			}

			public String getProxySystemID(String host)
			{
				return null;
			}
		});
		IContext context = factory.getContext(USER);
		context.setUserInfo(UserInfo.valueOf(USER, PASSWORD));
		// Wrong proxy credentials keep every answer at 407.
		context.setProxyUserInfo(UserInfo.valueOf("proxy", "wrong"));
		IRequester requester = factory.getRequester(context);
		try
		{
			// each request must ask for a tunnel again, and never go in plain text to the proxy
			for (int i = 0; i < 2; i++)
			{
				try
				{
					get(requester, "/secret");
				}
				catch (com.torberel.wcm.WcmException e)
				{
				}
			}
			// Checks the first line of every request the proxy received.
			for (Object line : lines.toArray())
				assertTrue(lines.toString(), ((String) line).startsWith("CONNECT "));
		}
		finally
		{
			requester.release();
			proxy.close();
		}
	}

	@Test(timeout = 60000)
	public void httpsRefusesACertificateForAnotherHost() throws Exception
	{
		// a server whose certificate names localhost only, trusted by the platform's default context
		java.io.File keys = new java.io.File(java.nio.file.Files.createTempDirectory("tls").toFile(), "keys.p12");
		// keytool must exit with 0 after writing a self-signed RSA key whose certificate names
		// only localhost; the same keystore serves as both key and trust material.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", keys.getPath(), "-storepass", "secret")
			.inheritIO().start().waitFor());
		// deleteOnExit removes files in the reverse order of registration, so the keystore is
		// deleted before its folder.
		keys.getParentFile().deleteOnExit();
		keys.deleteOnExit();
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		store.load(new java.io.FileInputStream(keys), "secret".toCharArray());
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		javax.net.ssl.SSLContext old = javax.net.ssl.SSLContext.getDefault();
		// The previous default context is kept in old and restored in finally, so later tests see
		// it again.
		javax.net.ssl.SSLContext.setDefault(tls);
		org.eclipse.jetty.util.ssl.SslContextFactory.Server ssl = new org.eclipse.jetty.util.ssl.SslContextFactory.Server();
		ssl.setSslContext(tls);
		Server https = new Server();
		int port = serve(https, ssl);
		try
		{
			String[] hosts = { "localhost", "127.0.0.1" };
			for (int i = 0; i < hosts.length; i++)
			{
				IRequesterFactory factory = RequesterFactory.newInstance();
				factories.add(factory);
				factory.setBaseURL("https://" + hosts[i] + ":" + port + "/");
				IRequester requester = factory.getRequester(factory.getContext(USER));
				try
				{
					assertEquals(404, get(requester, "/none").getStatus());
					assertEquals("localhost", hosts[i]);
				}
				catch (com.torberel.wcm.WcmException e)
				{
					assertEquals("127.0.0.1", hosts[i]);
				}
				requester.release();
			}
		}
		finally
		{
			javax.net.ssl.SSLContext.setDefault(old);
			https.stop();
		}
	}

	@Test
	public void dateFormatRoundTrip() throws Exception
	{
		// the three date forms of RFC 2616 section 3.3.1, and ISO 8601 (WebDAV creationdate)
		DateFormat df = new DateFormat();
		Date date = new Date(784111777000L);
		// Formatting gives the first of the three forms in GMT. All three forms, including the one
		// with a space-padded day, parse to the same instant.
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", df.formatHTTP(date));
		assertEquals(date, df.parseHTTP("Sun, 06 Nov 1994 08:49:37 GMT"));
		assertEquals(date, df.parseHTTP("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(date, df.parseHTTP("Sun Nov  6 08:49:37 1994"));
		assertEquals("1994-11-06T08:49:37Z", df.formatISO8601(date));
		assertEquals(date, df.parseISO8601("1994-11-06T08:49:37Z"));
	}

	private static String md5(String s) throws Exception
	{
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		// b & 0xff keeps negative bytes from widening to eight hex digits: byte -1 gives ff, not
		// ffffffff.
		for (byte b : d)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static class TestServlet extends HttpServlet
	{
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			String path = req.getRequestURI();
			try
			{
				// Login is checked by path prefix before any dispatch. A failed check sends 401
				// with the matching challenge and stops there.
				if (path.startsWith("/basic/") && !basicOk(req))
				{
					resp.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
					resp.sendError(401);
					return;
				}
				if (path.startsWith("/digest/") && !digestOk(req, REALM))
				{
					resp.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5");
					resp.sendError(401);
					return;
				}
				if (path.startsWith("/realm/") && !digestOk(req, COMMA_REALM))
				{
					// This challenge names no algorithm, so the client has to assume MD5 itself.
					resp.setHeader("WWW-Authenticate", "Digest realm=\"" + COMMA_REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\"");
					resp.sendError(401);
					return;
				}
			}
			catch (Exception ex)
			{
				throw new IOException(ex);
			}
			// The name is everything after the second slash: /basic/doc.txt gives doc.txt, and
			// /basic/ gives the empty name.
			String name = path.substring(path.indexOf('/', 1) + 1);
			String method = req.getMethod();
			if (path.equals("/cookie"))
			{
				String cookie = req.getHeader("Cookie");
				resp.setHeader("Set-Cookie", "sid=42; Path=/");
				resp.setContentType("text/plain");
				resp.getWriter().write(cookie != null ? cookie : "");
			}
			else if (path.equals("/quoted"))
			{
				resp.setHeader("Set-Cookie", "q=\"a\"; Version=\"1\"; Path=\"/\"");
			}
			else if (path.equals("/expired"))
			{
				// Two cookies joined by a comma, the first of them already expired.
				resp.setHeader("Set-Cookie", "old=1; Expires=Thu, 01 Jan 1970 00:00:00 GMT, n=2; Path=/");
			}
			else if (path.equals("/xml"))
			{
				resp.setContentType("application/xml");
				resp.getWriter().write("no xml");
			}
			else if (path.equals("/chunked"))
			{
				resp.setContentType("text/plain");
				OutputStream out = resp.getOutputStream();
				// The client's port lets a test tell whether two requests shared a connection.
				out.write(("port=" + req.getRemotePort() + "\n").getBytes("UTF-8"));
				for (int i = 0; i < 5; i++)
				{
					out.write(new byte[10000]);
					out.flush();
				}
			}
			else if ("PUT".equals(method))
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream in = req.getInputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1)
					bos.write(buf, 0, n);
				store.put(name, bos.toByteArray());
				resp.setStatus(201);
			}
			else if ("GET".equals(method) && store.containsKey(name))
			{
				resp.setContentType("text/plain; charset=UTF-8");
				resp.getOutputStream().write((byte[]) store.get(name));
			}
			else if ("PROPFIND".equals(method))
			{
				resp.setStatus(207);
				resp.setContentType("text/xml; charset=UTF-8");
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><D:multistatus xmlns:D=\"DAV:\">");
				for (Object key : store.keySet())
					sb.append("<D:response><D:href>").append(path).append(key).append("</D:href><D:propstat><D:prop><D:getcontentlength>")
							.append(((byte[]) store.get(key)).length).append("</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
				sb.append("</D:multistatus>");
				resp.getOutputStream().write(sb.toString().getBytes("UTF-8"));
			}
			else
			{
				// Everything else gets 404, including a GET for a name that was never stored.
				resp.sendError(404);
			}
		}

		private static boolean basicOk(HttpServletRequest req) throws Exception
		{
			String auth = req.getHeader("Authorization");
			if (auth == null || !auth.startsWith("Basic "))
				return false;
			// Decoded as UTF-8, so the client must send the non-ASCII password in UTF-8 for basic
			// login to pass.
			String decoded = new String(java.util.Base64.getDecoder().decode(auth.substring(6)), "UTF-8");
			return decoded.equals(USER + ":" + PASSWORD);
		}

		private static boolean digestOk(HttpServletRequest req, String realm) throws Exception
		{
			String auth = req.getHeader("Authorization");
			if (auth == null || !auth.startsWith("Digest "))
				return false;
			Map p = new HashMap();
			// Collects name=value pairs from the header and takes a quoted value without its
			// quotes, so a quoted realm or uri with commas stays whole.
			Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
			while (m.find())
				p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
			String ha1 = md5(USER + ":" + realm + ":" + PASSWORD);
			String ha2 = md5(req.getMethod() + ":" + p.get("uri"));
			// Recomputes the qop=auth response from user, realm, password, method, the client's
			// uri, nc and cnonce; the nonce is the fixed one, not the value the client sent.
			String expected = md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
			return USER.equals(p.get("username")) && expected.equals(p.get("response"));
		}
	}
}
