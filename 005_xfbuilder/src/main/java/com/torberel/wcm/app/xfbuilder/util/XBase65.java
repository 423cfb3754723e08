package com.torberel.wcm.app.xfbuilder.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Base64;

/**
 * The encoding of the messages between client and server: Base64 over the 64 characters
 * A-Z a-z 0-9 '-' '_' with '.' as the 65th, the padding. None of them is changed by form
 * (application/x-www-form-urlencoded) decoding, so the client sends the encoded text unescaped as
 * the value of the form field XMLFORMSDATA, and the server answers with the same encoding.
 * Decoding skips every character outside the 65, such as line breaks.
 */
public class XBase65 {

  private static final char PAD = '.';

  public static String encode(byte[] data) {
    StringWriter w = new StringWriter();
    try {
      encode(data, w);
    } catch (IOException e) {
      // a StringWriter does not fail
    }
    return w.toString();
  }

  public static void encode(byte[] data, Writer out) throws IOException {
    out.write(Base64.getUrlEncoder().encodeToString(data).replace('=', PAD));
  }

  public static byte[] decode(String data) {
    StringBuffer sb = new StringBuffer(data.length());
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
        sb.append(c);
      } else if (c == PAD) {
        sb.append('=');
      }
    }
    return Base64.getUrlDecoder().decode(sb.toString());
  }
}
