package com.torberel.wcm.app.xfbuilder.util;

import java.util.Base64;

/**
 * Standard Base64 (RFC 2045 alphabet, '=' padding, no line breaks), as HTTP Basic
 * authentication and the server log transfer use it. Decoding skips characters outside the
 * alphabet, such as line breaks.
 */
public class XBase64 {

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String data) {
    return Base64.getMimeDecoder().decode(data);
  }
}
