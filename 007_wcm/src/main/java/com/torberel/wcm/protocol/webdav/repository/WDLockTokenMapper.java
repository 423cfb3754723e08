/*
 * Converts WebDAV lock tokens between an internal form, marked by a fixed valid-token prefix, and
 * the "opaquelocktoken:" URI form. It also creates tokens that carry a separate invalid-token
 * prefix. getUriFromToken strips the valid prefix or adds the scheme, and getTokenFromUri and
 * getTokenFromCodedUri do the reverse. Invalid tokens add a per-load UUID and a counter after
 * their prefix so that isInvalid can recognise them.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.torberel.wcm.util.uuid.UUID;

public class WDLockTokenMapper
{
  private static final String LOCKTOKEN_SCHEME = "opaquelocktoken:";

  private static final String UUID = "58D07A8B-986A-4C8A-A93D-F545055499DD-";

  private static final String INVALID_UUID = "58D07A8B-986A-4C8A-A93D-F545055499DE-";

  /**
   * A token made of the valid prefix followed by "abc" yields "abc", while "xyz" yields
   * "opaquelocktoken:xyz", so getTokenFromUri turns each result back into its input.
   */
  public static String getUriFromToken(String locktoken)
  {
    if (locktoken.startsWith("58D07A8B-986A-4C8A-A93D-F545055499DD-"))
      return locktoken.substring("58D07A8B-986A-4C8A-A93D-F545055499DD-"
          .length());
    else
      return LOCKTOKEN_SCHEME + locktoken;
  }

  /**
   * "opaquelocktoken:xyz" gives "xyz", and any other URI is kept whole behind the valid-token
   * prefix.
   */
  public static String getTokenFromUri(String locktokenUri)
  {
    if (locktokenUri.startsWith(LOCKTOKEN_SCHEME))
      return locktokenUri.substring(LOCKTOKEN_SCHEME.length());
    else
      return "58D07A8B-986A-4C8A-A93D-F545055499DD-" + locktokenUri;
  }

  public static String getTokenFromCodedUri(String codedUri)
  {
    int len = codedUri.length();
    // At length 2 or less nothing could lie between the brackets, so "<>" is rejected.
    if (len <= 2)
      throw new IllegalArgumentException("coded uri must have length > 2: "
          + codedUri);

    char c0 = codedUri.charAt(0);
    char c1 = codedUri.charAt(len - 1);
    if (c0 != '<' || c1 != '>')
      throw new IllegalArgumentException(
          "coded uri must be surrounded with <>: " + codedUri);

    // "<opaquelocktoken:xyz>" becomes "opaquelocktoken:xyz" here and then "xyz".
    codedUri = codedUri.substring(1, len - 1);
    if (codedUri.startsWith(LOCKTOKEN_SCHEME))
      return codedUri.substring(LOCKTOKEN_SCHEME.length());
    else
      return "58D07A8B-986A-4C8A-A93D-F545055499DD-" + codedUri;
  }

  public static String createInvalidLockToken()
  {
    return getNextInvalidToken();
  }

  public static boolean isInvalid(String token)
  {
    return token.startsWith("58D07A8B-986A-4C8A-A93D-F545055499DE-");
  }

  /**
   * Set once per class load, so invalid tokens from separate loads differ even though the counter
   * restarts at 1.
   */
  static String pref = new UUID().toString() + ":";

  static long lockTokenCounter = 1;

  private static String getNextInvalidToken()
  {
    String tok;
    // The lock covers the post-increment, so two threads never receive the same counter value.
    synchronized (pref)
    {
      tok = "58D07A8B-986A-4C8A-A93D-F545055499DE-" + pref
          + (lockTokenCounter++);
    }

    return tok;
  }
}
