/*
 * Encodes strings so they contain no apostrophe, percent or underscore and decodes them back,
 * throwing when the encoded form exceeds a length limit. escapeSqlString replaces underscore,
 * apostrophe, percent, backslash and the marker characters 177 to 180 with a backslash plus a
 * digit. It keeps other characters up to 255 and writes each character above 255 as a marker
 * followed by its hexadecimal digits. unescapeSqlString reverses both forms using the same
 * constant pairs, so escaping then unescaping returns the input.
 */
package com.torberel.wcm.util.jdbc.escape;

import java.sql.SQLException;

public class Escape
{  
  /**
   * Each special character is paired with a digit; both methods rely on these pairs staying
   * distinct and matching.
   */
  private final static char ESCAPE = '\\';
  private final static char ESCAPE_REP = '1';
  private final static char APOSTROPHE = '\'';
  private final static char APOSTROPHE_REP = '2';
  private final static char PERCENT = '%';
  private final static char PERCENT_REP = '3';
  private final static char UNDERSCORE = '_';
  private final static char UNDERSCORE_REP = '4';
  /**
   * Markers are chosen by hex digit count; being at most 255 themselves, literal occurrences must
   * be backslash-escaped so the decoder never mistakes them for an encoded character.
   */
  private final static char UNICODE_PREFIX1 = 177;
  private final static char UNICODE_PREFIX_REP1 = '5';
  private final static char UNICODE_PREFIX2 = 178;
  private final static char UNICODE_PREFIX_REP2 = '6';
  private final static char UNICODE_PREFIX3 = 179;
  private final static char UNICODE_PREFIX_REP3 = '7';
  private final static char UNICODE_PREFIX4 = 180;
  private final static char UNICODE_PREFIX_REP4 = '8';

  /**
    * Escapes the resource name as it cannot be used in a SQL statement.
    */
  public static String escapeSqlString(String string, int maxlength) throws SQLException
  {
    // Null and empty input return unchanged and skip the length check.
    if( string == null )
      return string;

    int len = string.length();

    if( len < 1 )
      return string;

    // Only an initial capacity; the buffer grows if encoded characters need more room.
    StringBuffer result = new StringBuffer( len * 2 );
    char c;

    for( int i = 0; i < len; i++ )
    {
      c = string.charAt( i );

      switch( c )
      {
        case UNDERSCORE:
          result.append( ESCAPE ).append( UNDERSCORE_REP );
          break;
        case APOSTROPHE:
          result.append( ESCAPE ).append( APOSTROPHE_REP );
          break;
        case PERCENT:
          result.append( ESCAPE ).append( PERCENT_REP );
          break;
        case ESCAPE:
          result.append( ESCAPE ).append( ESCAPE_REP );
          break;
        // A literal character 177 becomes backslash plus '5', which unescapeSqlString maps back to
        // 177.
        case UNICODE_PREFIX1:
          result.append( ESCAPE ).append( UNICODE_PREFIX_REP1 );
          break;
        case UNICODE_PREFIX2:
          result.append( ESCAPE ).append( UNICODE_PREFIX_REP2 );
          break;
        case UNICODE_PREFIX3:
          result.append( ESCAPE ).append( UNICODE_PREFIX_REP3 );
          break;
        case UNICODE_PREFIX4:
          result.append( ESCAPE ).append( UNICODE_PREFIX_REP4 );
          break;
        // Example: Greek alpha (hex 3b1) has three hex digits, so it becomes marker 179 followed
        // by "3b1".
        default:
          if( isAsciiChar( c ) )
            result.append( c );
          else
            result.append( encodeUnicode( c ) );
          break;
      }

      // Checked after every character against the encoded length, so "a_b" with maxlength 3
      // becomes "a\4b" (length 4) and throws; a maxlength of zero or less disables the check.
      if( maxlength > 0 && result.length() > maxlength )
        throw new SQLException( "SQL name too long" );
    }

    return result.toString();
  }

  public static String unescapeSqlString(String escapeSqlString)
  {
    if( escapeSqlString == null )
      return escapeSqlString;

    int len = escapeSqlString.length();
    if (len < 1)
      return escapeSqlString;

    // Set by a backslash so the next character is read as a replacement digit.
    boolean escape = false;

    StringBuffer string = new StringBuffer(len);
    char c;
    for( int i = 0; i < len; i++ )
    {
      c = escapeSqlString.charAt( i );
      if (escape)
      {
        // A character after a backslash that is not one of the digits appends nothing; a trailing
        // backslash likewise yields nothing.
        switch (c)
        {
          case UNDERSCORE_REP:
            string.append( UNDERSCORE );
            break;
          case APOSTROPHE_REP:
            string.append( APOSTROPHE );
            break;
          case PERCENT_REP:
            string.append( PERCENT );
            break;
          case ESCAPE_REP:
            string.append( ESCAPE );
            break;
          case UNICODE_PREFIX_REP1:
            string.append( UNICODE_PREFIX1 );
            break;
          case UNICODE_PREFIX_REP2:
            string.append( UNICODE_PREFIX2 );
            break;
          case UNICODE_PREFIX_REP3:
            string.append( UNICODE_PREFIX3 );
            break;
          case UNICODE_PREFIX_REP4:
            string.append( UNICODE_PREFIX4 );
            break;
        }
        escape = false;
      }
      else
      {
        switch (c)
        {
          case ESCAPE:
            escape = true;
            break;
          // Each marker consumes a fixed count of following hex digits and advances i past them;
          // input truncated within that run makes substring throw StringIndexOutOfBoundsException.
          case UNICODE_PREFIX1:
            string.append( decodeUnicode( escapeSqlString.substring( i + 1, i + 2 ) ) );
            i += 1;
            break;
          case UNICODE_PREFIX2:
            string.append( decodeUnicode( escapeSqlString.substring( i + 1, i + 3 ) ) );
            i += 2;
            break;
          case UNICODE_PREFIX3:
            string.append( decodeUnicode( escapeSqlString.substring( i + 1, i + 4 ) ) );
            i += 3;
            break;
          case UNICODE_PREFIX4:
            string.append( decodeUnicode( escapeSqlString.substring( i + 1, i + 5 ) ) );
            i += 4;
            break;
          default:
            string.append( c );
            break;
        }
      }
    }
    return string.toString();
  }

  /**
    * Determines whether a character is part of the ascii (character-set), that is smaller or equal to 255.
    * @return true if the character c is less or equal to 255, false otherwise.
    */
  private static boolean isAsciiChar( char c )
  {
    if( c <= 255 )
      return true;
    else
      return false;
  }

  private static String encodeUnicode( char c )
  {
    // toHexString writes lowercase digits without leading zeros, so its length selects the marker.
    String hex = Integer.toHexString( c );
    int hexlen = hex.length();

    switch( hexlen )
    {
      case 1:
        return ( new StringBuffer() ).append( UNICODE_PREFIX1 ).append( hex ).toString();
      case 2:
        return ( new StringBuffer() ).append( UNICODE_PREFIX2 ).append( hex ).toString();
      case 3:
        return ( new StringBuffer() ).append( UNICODE_PREFIX3 ).append( hex ).toString();
      case 4:
        return ( new StringBuffer() ).append( UNICODE_PREFIX4 ).append( hex ).toString();
      default:
        return "";
    }
  }

  private static char decodeUnicode( String code )
  {
    // Digits that are not hexadecimal make parseInt throw NumberFormatException.
    int c = Integer.parseInt( code, 16 );
    return (char)c;
  }
}
