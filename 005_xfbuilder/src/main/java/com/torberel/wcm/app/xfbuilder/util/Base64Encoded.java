package com.torberel.wcm.app.xfbuilder.util;

/**
 * Description: Utility class to store Base64 Encoded Strings.<br>
 * <br>
 * - encode a simple String inside a Base64 Encoded String<br>
 * - store a string. toString() knows how to handle it<br>
 * - store a byte[]. getBytes() returns you your Bytes<br>
 */
public class Base64Encoded {

  private String content;


  /**
   * Constructor for an EMPTY Base64Encoded String
   */
  public Base64Encoded () {
    this.content = new String ();
  }


  /**
   * Constructor for a STRING which has to be Base64 Encoded
   * 
   * @param plainContent
   */
  public Base64Encoded (final String plainContent) {
    // getBytes uses the platform default charset, as does getDecodedString, so text round-trips
    // only under the same default. A null plainContent throws NullPointerException.
    this (plainContent.getBytes ());
  }


  /**
   * Constructor for a BYTE[] which has to be Base64 Encoded
   * 
   * @param plainBytes
   */
  public Base64Encoded (final byte[] plainBytes) {
    this.content = XBase65.encode (plainBytes);
  }


  /**
   * @return the content of this instance as DECODED String
   */
  public String toString () {
    // Returns the decoded text, not the encoded form; use getEncodedString for that.
    return this.getDecodedString ();
  }
  
  
  /**
   * @return the encoded content of this instance as String
   */
  public String getEncodedString() {
	return this.content;  
  }


  /**
   * @return the decoded content of this instance as String
   */
  public String getDecodedString () {
    return new String(this.getBytes());
  }
  
  
  /**
   * Set the Encoded String
   * 
   * @param base64EncodedString
   */
  public void setEncodedString(String base64EncodedString) {
    // Stored as given without checking; decoding happens only in getBytes.
    this.content = base64EncodedString;  
  }


  /**
   * @return the decoded content of this instance as byte[]
   */
  public byte[] getBytes () {
    return XBase65.decode (this.content);
  }
}
