/*
 * Serves "hello" from a JDK HttpServer on the loopback address and checks what
 * URLContentAccess.readContent reports: content type, charset as encoding, length, last path
 * segment as filename, and body. A path with no handler must raise URLContentAccessException
 * naming the path. The server is stopped in finally.
 */
package com.torberel.wcm.util.urlcontentaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class URLContentAccessTest {

  @Test
  public void urlContentAccessReadsHttpContentWithHeaders() throws Exception {
    // Port 0 lets the system pick a free port, read back through getAddress().getPort().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tab", exchange -> {
      byte[] body = "hello".getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
      // Giving the length sets Content-Length, so the content length is expected to be 5.
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tab";
      IURLContent content = URLContentAccess.getInstance().readContent(url, false);
      assertEquals("text/plain; charset=UTF-8", content.getContentType());
      assertEquals("UTF-8", content.getEncoding());
      assertEquals(5, content.getContentLength());
      assertEquals("tab", content.getFilename());
      InputStream in = content.getInputStream();
      byte[] b = new byte[10];
      // One read into a 10-byte buffer is expected to return all 5 bytes.
      assertEquals(5, in.read(b));
      assertEquals("hello", new String(b, 0, 5, "UTF-8"));
      try {
        // No context is registered for /missing, so the server answers 404.
        URLContentAccess.getInstance().readContent(url.replace("/tab", "/missing"), false);
        fail();
      } catch (URLContentAccessException expected) {
        assertTrue(expected.getMessage().contains("missing"));
      }
    } finally {
      server.stop(0);
    }
  }
}
