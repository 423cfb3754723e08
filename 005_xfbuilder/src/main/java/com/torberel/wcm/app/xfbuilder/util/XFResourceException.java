package com.torberel.wcm.app.xfbuilder.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Signals that a resource (a file on the client, a repository resource on the server) could not
 * be read, written, created or deleted. The code tells why:
 * <ul>
 * <li>0 any other resource error</li>
 * <li>1 operation not supported</li>
 * <li>2 access denied</li>
 * <li>3 resource locked</li>
 * <li>4 resource read-only (not writable)</li>
 * <li>5 resource checked out</li>
 * <li>6 authorization required</li>
 * <li>7 resource not found</li>
 * <li>8 invalid name</li>
 * <li>9 read or write error</li>
 * <li>10 not a folder</li>
 * <li>11 folder could not be created</li>
 * </ul>
 * The texts come from the bundle com.torberel.wcm.app.xfbuilder.util.Res, key
 * "xmsg_resource_error_" + code; {0} in a text is the resource name.
 */
public class XFResourceException extends XFormsException {

  private static final String BUNDLE = "com.torberel.wcm.app.xfbuilder.util.Res";
  private static final String KEY_PREFIX = "xmsg_resource_error_";

  private final int code;
  private final String resource;

  public XFResourceException(int code) {
    this(code, null);
  }

  public XFResourceException(int code, String resource) {
    super(format(code, resource, Locale.ENGLISH));
    this.code = code;
    this.resource = resource;
  }

  public int getCode() {
    return code;
  }

  public String getLocalizedMessage(Locale locale) {
    return format(code, resource, locale);
  }

  private static String format(int code, String resource, Locale locale) {
    String text;
    try {
      ResourceBundle res = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
      text = res.getString(KEY_PREFIX + code);
    } catch (MissingResourceException e) {
      text = "Resource error " + code + ": {0}";
    }
    return MessageFormat.format(text, new Object[] { resource == null ? "" : resource });
  }
}
