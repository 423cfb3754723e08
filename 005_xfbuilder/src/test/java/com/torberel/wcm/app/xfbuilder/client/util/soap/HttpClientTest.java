/*
 * Checks how the SOAP clients carry portal logon data while the WCMAuth global property is portal.
 * The first test reads the connection string before and after setLogin and after a switch to
 * basic, and it must stay the plain base plus path. The second posts a PING message from an
 * HttpClient and from an HttpsAppletClient to a local JDK HttpServer that records each request's
 * URI and body and answers 500, then checks that each body starts with the URL-encoded logon
 * fields, then the command and the XMLFORMSDATA field. Both tests restore the earlier WCMAuth
 * value, removing the key when none was set.
 */
package com.torberel.wcm.app.xfbuilder.client.util.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The portal logon parameters never go into the URL; without Basic auth they lead the request body. */
public class HttpClientTest {

  @Test
  public void connectionStringWithoutBasicAuth() {
    String old = Global.getProperty("WCMAuth");
    Global.setProperty("WCMAuth", "portal");
    try {
      // No request is sent in this test, so the address only feeds the string.
      HttpClient client = new HttpClient("http://127.0.0.1:1/", "xfb/soap");
      // before a logon the URL carries no parameters (it used to end in "null")
      assertEquals("http://127.0.0.1:1/xfb/soap", client.getConnectionString());
      client.setLogin("anna", "secret");
      assertEquals("http://127.0.0.1:1/xfb/soap", client.getConnectionString());
      Global.setProperty("WCMAuth", "basic");
      // Switching to basic while a logon is set still leaves the URL without parameters.
      assertEquals("http://127.0.0.1:1/xfb/soap", client.getConnectionString());
    } finally {
      // The key is removed rather than set when there was no earlier value, so later tests see the
      // properties as they found them.
      if (old != null) Global.setProperty("WCMAuth", old);
      else Global.getGlobalProperties().remove("WCMAuth");
    }
  }

  @Test
  public void portalLogonTravelsInTheBodyNotInTheUrl() throws Exception {
    ClientStart.start();
    // Synchronized because the server's handler thread adds to the list while the test thread
    // reads it.
    final List requests = Collections.synchronizedList(new ArrayList());
    // Port 0 lets the system pick a free port, read back later through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
        // A length of -1 sends the 500 with no body; the client's send then fails, which the catch
        // below ignores.
        ex.sendResponseHeaders(500, -1);
        ex.close();
      }
    });
    server.start();
    String old = Global.getProperty("WCMAuth");
    Global.setProperty("WCMAuth", "portal");
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // Requests are matched by index, so each client's send must leave exactly one request before
      // the next client sends.
      Client[] clients = {new HttpClient(base, "xfb/soap"), new HttpsAppletClient(base, "xfb/soap")};
      for (int i = 0; i < clients.length; i++) {
        clients[i].setLogin("anna", "se&cret");
        try {
          clients[i].send(null, new Message("PING", "empty", ""));
        } catch (Exception e) {
          // the server answers 500: only the request counts here
        }
        String request = (String) requests.get(i);
        // The ampersand in the password arrives as %26, so it cannot split the form fields of the
        // body.
        assertTrue(request, request.startsWith(
            "/xfb/soap PORTAL_USER=anna&PORTAL_PASSWORD=se%26cret&command=submit&XMLFORMSDATA="));
      }
    } finally {
      server.stop(0);
      if (old != null) Global.setProperty("WCMAuth", old);
      else Global.getGlobalProperties().remove("WCMAuth");
    }
  }
}
