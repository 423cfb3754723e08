/*
 * Checks both encodings of the util package. One test runs an embedded Jetty server with
 * EchoServlet on a free local port, posts a Message, and checks that the encoded reply decodes to
 * a SUCCESS message with the same parameter value. The other tests round-trip every byte value
 * through XBase65 and compare XBase64 against the JDK's Base64 decoder.
 */
package com.torberel.wcm.app.xfbuilder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The protocol's encoding: the client posts XMLFORMSDATA=XBase65(message) unescaped as a form,
 * the servlet reads it with getParameter, decodes, and answers XBase65 text; XBase64 carries the
 * Basic authentication string.
 */
public class XBase65Test {

  /** Reads the form field as the server's dispatcher does and echoes the request as a reply. */
  public static class EchoServlet extends HttpServlet {
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
      // getParameter has already form-decoded the field, so the value arrives intact only because
      // XBase65 output holds nothing a form decoder changes, as the round-trip test checks.
      byte[] xml = XBase65.decode(req.getParameter("XMLFORMSDATA"));
      try {
        Node env = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
        Message in = new Message(env);
        // The value at index 2 of the parameter is cast to a DOM node, and its node value is the
        // text the client sent.
        String name = ((Node) in.getParam("name")[2]).getNodeValue();
        Message reply = new Message("SUCCESS", null, new Object[][] {{ "name", "String", name }});
        res.getWriter().write(XBase65.encode(reply.getXMLBytes()));
      } catch (Exception e) {
        res.sendError(500, e.toString());
      }
    }
  }

  @Test
  public void messageSurvivesFormPostBothWays() throws Exception {
    Server server = new Server();
    ServerConnector c = new ServerConnector(server);
    c.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, which getLocalPort reads back once the server has
    // started.
    c.setPort(0);
    server.addConnector(c);
    ServletContextHandler ctx = new ServletContextHandler();
    ctx.addServlet(new ServletHolder(new EchoServlet()), "/soap");
    server.setHandler(ctx);
    server.start();
    try {
      // characters that a form post or XML would change if the encoding let them through
      String name = "a+b c&d=e%20f <g> \u00e4\u20ac?~";
      Message msg = new Message("load", "empty", new Object[][] {{ "name", "String", name }});
      HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + c.getLocalPort() + "/soap").openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
      osw.write("XMLFORMSDATA=");
      XBase65.encode(msg.getXMLBytes(), osw);
      osw.close();
      // Reading the response code sends the request and waits for the reply; any status but 200
      // means the servlet hit an exception.
      assertEquals(200, con.getResponseCode());
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      InputStream in = con.getInputStream();
      byte[] b = new byte[1024];
      for (int n; (n = in.read(b)) >= 0;) {
        buf.write(b, 0, n);
      }
      in.close();
      Node env = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new java.io.ByteArrayInputStream(XBase65.decode(buf.toString("US-ASCII")))).getDocumentElement();
      Message reply = new Message(env);
      assertEquals("SUCCESS", reply.getBodyFunction());
      assertEquals(name, ((Node) reply.getParam("name")[2]).getNodeValue());
    } finally {
      server.stop();
    }
  }

  @Test
  public void xbase65RoundTripsEveryByteAndSkipsLineBreaks() {
    // Each length from 256 to 260 holds every byte value at least once and ends at a different
    // offset, so several tail lengths are encoded.
    for (int len = 0; len < 5; len++) {
      byte[] data = new byte[256 + len];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) i;
      }
      String enc = XBase65.encode(data);
      // URLDecoder turns + into a space and decodes % escapes, so equality shows the encoded text
      // has nothing it would alter.
      assertEquals(enc, java.net.URLDecoder.decode(enc));
      // A CR LF pair inserted after ten characters must be skipped by decode.
      assertArrayEquals(data, XBase65.decode(enc.substring(0, 10) + "\r\n" + enc.substring(10)));
    }
  }

  @Test
  public void xbase64IsStandardBase64ForBasicAuth() {
    byte[] login = "user:p\u00e4ss?>".getBytes();
    String enc = XBase64.encode(login);
    assertArrayEquals(login, Base64.getDecoder().decode(enc));
    assertArrayEquals(login, XBase64.decode(enc));
  }
}
