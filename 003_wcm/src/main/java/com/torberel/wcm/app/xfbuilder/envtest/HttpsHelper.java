package com.torberel.wcm.app.xfbuilder.envtest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;

/**
 * Uses Java Reflection to call methods that may not exist on every connection class.
 */
class HttpsHelper {
  
  /**
   * Invocation of getResponseCode of URLConnection if possible.
   * @return the response code or -1, if not supported
   */
  public static int getResponseCode(URLConnection conn) throws Throwable {
    Method met;
    try {
      // A null parameter list means the method takes no arguments. getMethod finds only public
      // methods.
      met = conn.getClass().getMethod("getResponseCode", null);
    }
    catch (SecurityException e) {
      return -1;
    }
    catch (NoSuchMethodException e) {
      return -1;
    }
    // invoke boxes the int, so it arrives as an Integer.
    if (met.getReturnType() == int.class) {
      Integer retVal;
      try {
        // If the connection class is not public, this can throw IllegalAccessException, which also
        // gives -1.
        retVal = (Integer)met.invoke(conn, null);
      }
      catch (IllegalArgumentException e) {
        return -1;
      }
      catch (IllegalAccessException e) {
        return -1;
      }
      catch (InvocationTargetException e) {
        // Rethrows the exception the method itself threw, such as an IOException, not the
        // reflection wrapper.
        if (e.getTargetException() != null) {
          throw e.getTargetException();
        }
        else {
          throw e;
        }
      }
      return retVal.intValue();
    }
    else {
      return -1;
    }
  }
  
  /**
   * Invocation of getResponseMessage of URLConnection if possible.
   * @return the response message or null, if not supported
   */
  public static String getResponseMessage(URLConnection conn) throws Throwable {
    Method met;
    try {
      met = conn.getClass().getMethod("getResponseMessage", null);
    }
    catch (SecurityException e) {
      return null;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
    // The return type is checked first, so the cast below cannot fail.
    if (String.class.equals(met.getReturnType())) {
      String retVal;
      try {
        retVal = (String)met.invoke(conn, null);
      }
      catch (IllegalArgumentException e) {
        return null;
      }
      catch (IllegalAccessException e) {
        return null;
      }
      catch (InvocationTargetException e) {
        if (e.getTargetException() != null) {
          throw e.getTargetException();
        }
        else {
          throw e;
        }
      }
      // This can be null even when the method exists, so null does not always mean "not
      // supported".
      return retVal;
    }
    return null;
  }
}
