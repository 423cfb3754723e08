package com.torberel.wcm.app.xfbuilder.client.util.soap;

import static org.junit.Assert.assertEquals;

import com.torberel.wcm.app.xfbuilder.util.Global;

import org.junit.Test;

/** The portal logon parameters go into the URL only when not authenticating by Basic auth. */
public class HttpClientTest {

  @Test
  public void connectionStringWithoutBasicAuth() {
    String old = Global.getProperty("WCMAuth");
    Global.setProperty("WCMAuth", "portal");
    try {
      HttpClient client = new HttpClient("http://127.0.0.1:1/", "xfb/soap");
      // before a logon the URL carries no parameters (it used to end in "null")
      assertEquals("http://127.0.0.1:1/xfb/soap", client.getConnectionString());
      client.setLogin("anna", "secret");
      assertEquals("http://127.0.0.1:1/xfb/soap?PORTAL_USER=anna&PORTAL_PASSWORD=secret&command=submit",
          client.getConnectionString());
      Global.setProperty("WCMAuth", "basic");
      assertEquals("http://127.0.0.1:1/xfb/soap", client.getConnectionString());
    } finally {
      if (old != null) Global.setProperty("WCMAuth", old);
      else Global.getGlobalProperties().remove("WCMAuth");
    }
  }
}
