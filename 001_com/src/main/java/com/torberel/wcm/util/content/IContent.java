package com.torberel.wcm.util.content;

import java.io.InputStream;

/**
 * Interface to define method for the content of a resource in any format.
 * The content interface is used to deliver data from an arbitrary source.
 *
 */
public interface IContent
{
  /**
   * Get an inputstream on the content.
   * @return  InputStream  The inputstream for the content.
   * @exception ContentException
   */
  InputStream getInputStream() throws ContentException;

  /** Get the length of the inputstream. In some cases this length may
   * be -1 because the length of the content may not be known before
   * reading the whole inputstream.
   * @return long Length of the inputstream
   * @exception ContentException
   */
  long getContentLength() throws ContentException;

  /**
   * Get the contenttype of the content. The contenttype identifies the
   * format of the element.
   * @return String  The contenttype. May not be null.
   * @exception ContentException
   */
  String getContentType() throws ContentException;

  /**
   * Get the encoding of the content. If an encoding is specified, the content
   * can be transformed before returning the inputstream into any characterset.
   * @return String  The encoding. May be null.
   * @exception ContentException
   */
  String getEncoding() throws ContentException;

  /** Tentative close for a content.
   */
  void close();
}
