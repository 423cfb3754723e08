/*
 * Serves a prepared multipart/form-data body from a local JDK HttpServer on a free port and reads
 * it back through a MimeMultipartParser built on the HttpURLConnection. The tests check parameter
 * parts, file parts, the end of the message, a quoted boundary and a body sent without
 * Content-Length. Each test stops its server in finally, so a failed assertion does not leave the
 * port bound.
 */
package com.torberel.wcm.util.mmparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

public class MimeMultipartParserTest {

  @Test
  public void splitsFormDataIntoFieldsAndFiles() throws Exception {
    // a line of 8191 bytes (or 8191 + 8192k) ends a read piece with the CR before the boundary
    String longLine = new String(new char[8191]).replace('\0', 'x');
    // ISO-8859-1 maps each character to one byte, so character counts here are also byte counts;
    // the content holds a line that starts like a delimiter but names another boundary, and two
    // long runs joined by "y".
    final byte[] file = ("line one\r\n--not the boundary\r\n\r\n" + longLine + "y" + longLine).getBytes("ISO-8859-1");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The file name is sent with a Windows path, and the parser hands back only its last segment,
    // a.txt.
    body.write(("--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
        + longLine + "\r\n"
        + "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"upload\"; filename=\"C:\\dir\\a.txt\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
    body.write(file);
    // The CRLF before each delimiter belongs to the delimiter, so the content read back must equal
    // the file bytes exactly; the last part has an empty filename and no Content-Type.
    body.write(("\r\n--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"empty\"; filename=\"\"\r\n\r\n"
        + "\r\n--XyZ--\r\n").getBytes("ISO-8859-1"));
    final byte[] message = body.toByteArray();

    // Port 0 lets the system pick a free port, which getAddress reports when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/form", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=XyZ");
      // A fixed length makes the server send a Content-Length header.
      exchange.sendResponseHeaders(200, message.length);
      OutputStream out = exchange.getResponseBody();
      out.write(message);
      out.close();
    });
    server.start();
    try {
      HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/form").openConnection();
      MimeMultipartParser parser = new MimeMultipartParser(con);

      ParamPart title = (ParamPart) parser.nextPart();
      assertEquals("title", title.getName());
      assertEquals(longLine, title.getValue());

      FilePart upload = (FilePart) parser.nextPart();
      assertEquals("upload", upload.getName());
      assertEquals("a.txt", upload.getFileName());
      assertEquals("application/octet-stream", upload.getContentType());
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      InputStream in = upload.getInputStream();
      int c;
      // Reads byte by byte until -1, which the part's stream returns at the next delimiter.
      while ((c = in.read()) != -1) {
        content.write(c);
      }
      assertArrayEquals(file, content.toByteArray());

      // the next part is found although nothing read the content of this one
      FilePart empty = (FilePart) parser.nextPart();
      // An empty filename yields null, and a part without a Content-Type reports text/plain.
      assertNull(empty.getFileName());
      assertEquals("text/plain", empty.getContentType());
      // After the closing delimiter "--XyZ--", nextPart returns null.
      assertTrue(parser.nextPart() == null);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void acceptsQuotedBoundaryWithoutContentLength() throws Exception {
    final byte[] message = ("--a b\r\n"
        + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
        + "text\r\n--a b--\r\n").getBytes("ISO-8859-1");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/form", exchange -> {
      // The boundary contains a space, so it is quoted, and a further parameter follows it; the
      // parser must take "a b" without the quotes and stop at the semicolon.
      exchange.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=\"a b\"; charset=ISO-8859-1");
      // length 0: sent chunked, without a content-length header
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(message);
      out.close();
    });
    server.start();
    try {
      HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/form").openConnection();
      MimeMultipartParser parser = new MimeMultipartParser(con);
      ParamPart title = (ParamPart) parser.nextPart();
      assertEquals("title", title.getName());
      assertEquals("text", title.getValue());
      assertTrue(parser.nextPart() == null);
    } finally {
      server.stop(0);
    }
  }
}
