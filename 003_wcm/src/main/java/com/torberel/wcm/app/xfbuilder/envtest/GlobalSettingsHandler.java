package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.app.xfbuilder.util.XBase65;
import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Test step that POSTs a LOADGLOBALSETTINGS envelope and passes only if the decoded reply's Body
 * starts with a SUCCESS element.
 */
public class GlobalSettingsHandler extends DefaultHttpHandler {
  
  // variables ================================================================
  
  private static final String XML_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                          + "<Envelope>"
                                          + "<Header>"
                                          + "<Version>{0}</Version>"
                                          + "</Header>"
                                          + "<Body>"
                                          + "<LOADGLOBALSETTINGS>empty</LOADGLOBALSETTINGS>"
                                          + "</Body>"
                                          + "</Envelope>";
  
  /**
   * Resource key for response message, if the request method is not supported.
   */
  private static final String RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD = "xmsg_unsupported_req_method";
  
  /**
   * Resource key for response message, if the response is not as expected.
   */
  private static final String RESKEY_MSG_UNEXPECTED_RESPONSE = "xmsg_unexp_response";
  
  /**
   * Resource key for success message upon successful load.
   */
  private static final String RESKEY_MSG_SUCCESS_LOAD_SETTINGS = "xmsg_success_load_settings";
  
  /**
   * Resource key for additional response message detail, if the response is not as expected.
   */
  private static final String RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL = "xmsg_unexp_response_detail";
  
  /**
   * Resource bundle for all test steps.
   */
  private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");
  
  /**
   * Client version string sent with the request.
   */
  private String clientVersion;
  
  // methods ==================================================================
  
  public void init(ITestEnvironment env) {
    super.init(env);
    // The key is spelled "XFBuidlerClientVersion" and must match that spelling exactly; a missing
    // value leaves clientVersion null.
    clientVersion = (String)env.getGlobalVar("XFBuidlerClientVersion");
  }
  
  /**
   * Reads the whole reply, runs it through XBase65.decode and reads the result as UTF-8, then
   * checks that the first element inside Body is SUCCESS.
   */
  public void checkResponseContent(InputStream in) throws IOException {
    // Retrieve answer
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int r;
    while ((r = in.read(buffer)) >= 0) {
      ba.write(buffer, 0, r);
    }
    String msg = ba.toString("UTF-8");
    // Examine answer
    String decoded = new String(XBase65.decode(msg), "UTF-8");
    // Lowercasing with Locale.ENGLISH makes the tag match ignore case and gives the same result
    // under any default locale.
    int idx = decoded.toLowerCase(Locale.ENGLISH).indexOf("<body>");
    if (idx < 0) {
      error(ba, msg, decoded);
    }
    idx += "<body>".length();
    // Skips whitespace after the Body tag, so "<Body>\n  <SUCCESS>" is accepted.
    while (idx < decoded.length() && Character.isWhitespace(decoded.charAt(idx))) {
      idx++;
    }
    if (!decoded.substring(idx).toLowerCase(Locale.ENGLISH).startsWith("<success>")) {
      error(ba, msg, decoded);
    }
  }
  
  /**
   * Report the error to the test framework.
   */
  private void error(ByteArrayOutputStream ba, String msg, String decoded) {
    // Reports the raw bytes, the text as received and the decoded text, so the stage where the
    // reply went wrong can be seen.
    String asBytes = getByteString(ba.toByteArray());
    String m = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE);
    String det = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL);
    det = MessageFormat.format(det, new String[] {asBytes, msg, decoded});
    fail("Unexpected response from XML Forms Builder servlet."
       + "\nAnswer in byte code was:\n" + asBytes + "\n\n"
       + "Base64 encoded answer was:\n" + msg + "\n\n"
       + "Decoded answer was:\n" + decoded, m, det);
  }
  
  /**
   * Return a String with the contents of the byte array. Create 20 bytes per line, and use two hex digits per byte with
   *  a trailing space for each.
   */
  private String getByteString(byte[] b) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      if (i > 0 && i % 20 == 0) {
        ret.append("\n");
      }
      // Masking with 0xFF stops sign extension: byte -1 becomes "FF", not "FFFFFFFF".
      String h = Integer.toHexString(b[i] & 0xFF).toUpperCase(Locale.ENGLISH);
      // Pads single digits, so 0x0A prints as "0A".
      if (h.length() < 2) {
        ret.append("0");
      }
      ret.append(h);
      ret.append(" ");
    }
    return ret.toString();
  }
  
  public void writeRequest(OutputStream out) throws IOException {
    // put together request
    String version = clientVersion;
    // A null version would be formatted as the text "null", so an empty Version element is sent
    // instead.
    if (version == null) {
      version = "";
    }
    // MessageFormat treats a single quote as an escape, so any apostrophe added to XML_MESSAGE
    // must be doubled.
    String msg = MessageFormat.format(XML_MESSAGE, new Object[]{version});
    // Base64-encode the request
    msg = "XMLFORMSDATA=" + XBase65.encode(msg.getBytes("UTF-8"));
    // Send the request
    Writer w = new OutputStreamWriter(out, "UTF-8");
    // Closing the writer flushes its buffered characters and also closes out; without the close,
    // the request body may never be sent.
    try {
      w.write(msg);
    }
    finally {
      w.close();
    }
  }
  
  public void prepareConnection(URLConnection connection) {
    // These settings are applied after the superclass, so they override any values it set.
    super.prepareConnection(connection);
    if (connection instanceof HttpURLConnection) {
      HttpURLConnection httpConnection = (HttpURLConnection)connection;
      try {
        // Only an HttpURLConnection has a request method; other connection types keep their
        // default.
        httpConnection.setRequestMethod("POST");
      }
      catch (ProtocolException e) {
        String msg = res.getString(RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD);
        msg = MessageFormat.format(msg, new String[] {"POST"});
        fail("Request method POST is not supported", msg, e);
      }
    }
    connection.setDoInput(true);
    // Output must be enabled before writeRequest can send the body.
    connection.setDoOutput(true);
    // Caching is turned off so that every run reaches the servlet.
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
  }
  
  public String getSuccessMessage() {
    return "Successfully loaded XML Forms Builder settings";
  }
  
  public String getLocalizedSuccessMessage() {
    return res.getString(RESKEY_MSG_SUCCESS_LOAD_SETTINGS);
  }
}
