package com.torberel.wcm.util.urlcontentaccess;

import com.torberel.wcm.util.content.IContent;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Header keys are lowercased by HeaderFields, so getHeaderField lookups on the header are
 * case-insensitive, e.g. "Content-Length" and "content-length" match.
 */
public interface IURLContent
    extends IContent
{
  /**
   * @return  the header
   * */
  public HeaderFields getHeader();

  /**
   * Sets the Header
   * @param header  the new Header
   * */
  public void setHeader(HeaderFields header);

  /**
   * Writes the content to the given stream.
   * */
  public void writeTo(OutputStream out)
      throws URLContentAccessException;

  public InputStream getInputStream();

  /**
   * @return contenttype
   * */
  public String getContentType();
  
  /** 
   * @return length of content (as indicated by the header content length
   */
  public long getContentLength();
  
  public String getURL();
  
  public String getFilename();
}
