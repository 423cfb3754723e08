package com.torberel.wcm.util.content;

/**
 * Interface to be implemented by all streams that can deliver an encoding.
 *
 */
public interface IEncodedInputStream {

  /** returns the encoding that was used to encode the stream
   * @return  the encoding
   */
  public String getEncoding();

}
