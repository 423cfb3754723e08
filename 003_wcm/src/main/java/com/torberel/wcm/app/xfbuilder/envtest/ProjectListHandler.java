/*
 * Sends a project-list request to the XML Forms Builder servlet, checks the reply and turns the
 * listed projects into success messages. init reads the client version, prepareConnection switches
 * the connection to POST with output enabled, writeRequest formats the XML envelope with that
 * version, encodes it with XBase65 and sends it as the XMLFORMSDATA form field.
 * checkResponseContent reads and decodes the whole reply, requires a success element right after
 * the body tag and keeps the decoded text in list. Both success-message methods scan list for
 * project elements, so they return null until a reply has passed that check.
 */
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

public class ProjectListHandler extends DefaultHttpHandler {
  
  // variables ================================================================
  
  private static final String XML_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                          + "<Envelope>"
                                          + "<Header>"
                                          + "<Version>{0}</Version>"
                                          + "</Header>"
                                          + "<Body>"
                                          + "<LOADPROJECTLIST>empty</LOADPROJECTLIST>"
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
  private static final String RESKEY_MSG_SUCCESS_LOAD_PROJECT_LIST = "xmsg_success_load_prjlist";
  
  /**
   * Resource key for additional response message detail, if the response is not as expected.
   */
  private static final String RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL = "xmsg_unexp_response_detail";
  
  /**
   * Resource bundle for all test steps.
   */
  private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");
  
  /**
   * The result of the last project list request.
   */
  private String list;
  
  /**
   * Client version string sent with the request.
   */
  private String clientVersion;
  
  // methods ==================================================================
  
  public void init(ITestEnvironment env) {
    super.init(env);
    // The key is used exactly as spelled here; a missing value stays null and writeRequest then
    // sends an empty Version element.
    clientVersion = (String)env.getGlobalVar("XFBuidlerClientVersion");
  }
  
  public void checkResponseContent(InputStream in) throws IOException {
    // Retrieve answer
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    // The whole reply is buffered rather than streamed, so the raw bytes can still be dumped by
    // error if the check fails.
    byte[] buffer = new byte[1024];
    int r;
    while ((r = in.read(buffer)) >= 0) {
      ba.write(buffer, 0, r);
    }
    String msg = ba.toString("UTF-8");
    // Examine answer
    String decoded = new String(XBase65.decode(msg), "UTF-8");
    // Lower-casing with a fixed English locale makes the tag search case-insensitive and
    // independent of the default locale.
    int idx = decoded.toLowerCase(Locale.ENGLISH).indexOf("<body>"); //$NON-NLS-1$
    if (idx < 0) {
      error(ba, msg, decoded);
    }
    // Steps past the six characters of "<body>" and any whitespace, so for "<Body>\n  <SUCCESS>"
    // idx ends on the '<' of the success tag.
    idx += "<body>".length(); //$NON-NLS-1$
    while (idx < decoded.length() && Character.isWhitespace(decoded.charAt(idx))) {
      idx++;
    }
    // Only the start of the body is checked; nothing after the success tag is validated here.
    if (!decoded.substring(idx).toLowerCase(Locale.ENGLISH).startsWith("<success>")) { //$NON-NLS-1$
      error(ba, msg, decoded);
    }
    // The full decoded envelope is kept, not just the body, for the success-message methods to
    // scan.
    list = decoded;
  }
  
  /**
   * Report the error to the test framework.
   */
  private void error(ByteArrayOutputStream ba, String msg, String decoded) {
    String asBytes = getByteString(ba.toByteArray());
    String m = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE);
    String det = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL);
    // The detail pattern gets the hex dump, the received text and the decoded text as arguments 0,
    // 1 and 2.
    det = MessageFormat.format(det, new String[] {asBytes, msg, decoded});
    fail("Unexpected response from XML Forms Builder servlet." //$NON-NLS-1$
       + "\nAnswer in byte code was:\n" + asBytes + "\n\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
       + "Base64 encoded answer was:\n" + msg + "\n\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
       + "Decoded answer was:\n" + decoded, m, det); //$NON-NLS-1$
  }
  
  /**
   * Return a String with the contents of the byte array. Create 20 bytes per line, and use two hex digits per byte with
   *  a trailing space for each.
   */
  private String getByteString(byte[] b) {
    StringBuffer ret = new StringBuffer();
    // A line break goes before every twentieth byte, so index 20 begins the second line.
    for (int i = 0; i < b.length; i++) {
      if (i > 0 && i % 20 == 0) {
        ret.append("\n"); //$NON-NLS-1$
      }
      // Masking with 0xFF avoids sign extension, so byte -1 prints as "FF"; single digits are
      // zero-padded, e.g. 10 becomes "0A ".
      String h = Integer.toHexString(b[i] & 0xFF).toUpperCase(Locale.ENGLISH);
      if (h.length() < 2) {
        ret.append("0"); //$NON-NLS-1$
      }
      ret.append(h);
      ret.append(" "); //$NON-NLS-1$
    }
    return ret.toString();
  }
  
  public void writeRequest(OutputStream out) throws IOException {
    // put together request
    String version = clientVersion;
    if (version == null) {
      version = ""; //$NON-NLS-1$
    }
    String msg = MessageFormat.format(XML_MESSAGE, new Object[]{version});
    // Base64-encode the request
    msg = "XMLFORMSDATA=" + XBase65.encode(msg.getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
    // Send the request
    Writer w = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
    // Closing the writer flushes its buffered characters and closes out; without it the request
    // body might never be sent.
    try {
      w.write(msg);
    }
    finally {
      w.close();
    }
  }
  
  public void prepareConnection(URLConnection connection) {
    // The superclass setup runs first, so POST and the flags below take precedence over anything
    // it set.
    super.prepareConnection(connection);
    if (connection instanceof HttpURLConnection) {
      HttpURLConnection httpConnection = (HttpURLConnection)connection;
      try {
        httpConnection.setRequestMethod("POST");
      }
      catch (ProtocolException e) {
        String msg = res.getString(RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD);
        msg = MessageFormat.format(msg, new String[] {"POST"});
        fail("Request method POST is not supported", msg, e); //$NON-NLS-1$
      }
    }
    // setDoOutput must be true before writeRequest can write a body; disabling caches makes every
    // run reach the server.
    connection.setDoInput(true);
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
  }
  
  public String getSuccessMessage() {
    // list is only set once checkResponseContent has accepted a reply.
    if (list == null) {
      return null;
    }
    StringBuffer b = new StringBuffer();
    b.append("Successfully loaded project list:\n"); //$NON-NLS-1$
    // Offsets are searched in the lower-case copy but applied to list, so names keep their
    // original case.
    String listlc = list.toLowerCase(Locale.ENGLISH);
    int ofs = 0;
    boolean first = true;
    while (ofs >= 0) {
      // Takes the earlier of "<project " and "<project>", as getLocalizedSuccessMessage does.
      int prjStart = listlc.indexOf("<project ", ofs); //$NON-NLS-1$
      int tmp = listlc.indexOf("<project>", ofs); //$NON-NLS-1$
      // Takes the earlier match, e.g. "<project>" at 10 and "<project " at 40 gives 10.
      if (tmp >= 0 && (prjStart < 0 || tmp < prjStart)) {
        prjStart = tmp;
      }
      if (prjStart >= 0) {
        int prjEnd = listlc.indexOf("</project", prjStart); //$NON-NLS-1$
        if (prjEnd >= 0) {
          boolean found = false;
          // A display name counts only if it starts before this project's closing tag; the closing
          // quote search below is not bounded that way.
          int displayNameStart = listlc.indexOf("displayname=\"", prjStart); //$NON-NLS-1$
          if (displayNameStart >= 0 && displayNameStart < prjEnd) {
            displayNameStart += "displayname=\"".length(); //$NON-NLS-1$
            int displayNameEnd = listlc.indexOf("\"", displayNameStart); //$NON-NLS-1$
            if (displayNameEnd >= 0) {
              String dn = list.substring(displayNameStart, displayNameEnd);
              if (!first) {
                b.append("\n"); //$NON-NLS-1$
              }
              b.append(dn);
              found = true;
              first = false;
            }
          }
          // Without a display name, the text between the first '>' and the closing tag is used,
          // e.g. "<project>p1</project>" yields "p1".
          if (!found) {
            prjStart = listlc.indexOf('>', prjStart);
            if (prjStart >= 0 && prjStart < prjEnd) {
              String id = list.substring(prjStart + 1, prjEnd);
              if (!first) {
                b.append("\n"); //$NON-NLS-1$
              }
              b.append(id);
              first = false;
            }
          }
          // The next search resumes at this closing tag, so each project is listed once and the
          // loop ends when no further start or closing tag exists.
          ofs = prjEnd;
        }
        else {
          ofs = -1;
        }
      }
      else {
        ofs = -1;
      }
    }
    return b.toString();
  }
  
  /**
   * Unlike getSuccessMessage, the element text is always taken as the id and a display name is
   * shown with it, e.g. "Demo (p1)".
   */
  public String getLocalizedSuccessMessage() {
    if (list == null) {
      return null;
    }
    StringBuffer b = new StringBuffer();
    String listlc = list.toLowerCase(Locale.ENGLISH);
    int ofs = 0;
    boolean first = true;
    while (ofs >= 0) {
      int prjStart = listlc.indexOf("<project ", ofs); //$NON-NLS-1$
      int tmp = listlc.indexOf("<project>", ofs); //$NON-NLS-1$
      if (tmp >= 0 && prjStart >= 0) {
        prjStart = (tmp < prjStart) ? tmp : prjStart;
      }
      else if (tmp >= 0) {
        prjStart = tmp;
      }
      if (prjStart >= 0) {
        int prjEnd = listlc.indexOf("</project", prjStart); //$NON-NLS-1$
        if (prjEnd >= 0) {
          String displayName = null;
          int displayNameStart = listlc.indexOf("displayname=\"", prjStart); //$NON-NLS-1$
          if (displayNameStart >= 0 && displayNameStart < prjEnd) {
            displayNameStart += "displayname=\"".length(); //$NON-NLS-1$
            int displayNameEnd = listlc.indexOf("\"", displayNameStart); //$NON-NLS-1$
            if (displayNameEnd >= 0) {
              displayName = list.substring(displayNameStart, displayNameEnd);
            }
          }
          // The id is read whether or not a display name was found; a project whose '>' lies past
          // its closing tag is skipped.
          prjStart = listlc.indexOf('>', prjStart);
          if (prjStart >= 0 && prjStart < prjEnd) {
            String id = list.substring(prjStart + 1, prjEnd);
            if (!first) {
              b.append("\n"); //$NON-NLS-1$
            }
            if (displayName != null) {
              b.append(displayName + " (" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else {
              b.append(id);
            }
            first = false;
          }
          ofs = prjEnd;
        }
        else {
          ofs = -1;
        }
      }
      else {
        ofs = -1;
      }
    }
    // The newline-separated list is inserted as argument 0 of the localized pattern.
    return MessageFormat.format(res.getString(RESKEY_MSG_SUCCESS_LOAD_PROJECT_LIST), new Object[]{b.toString()});
  }
  
  /**
   * The switch has only a default branch, so every response code is passed on to the superclass
   * unchanged.
   */
  protected String[] getAdditionalErrorMessage(int responseCode) {
    switch (responseCode) {
      default: {
        return super.getAdditionalErrorMessage(responseCode);
      }
    }
  }
}
