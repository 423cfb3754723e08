/*
 * Keeps the bytes read from a URL together with their header fields, and derives the content type,
 * length, charset and file name from them. The content stays in memory, so each getInputStream
 * starts a fresh stream over the same array and close has nothing to release.
 */
package com.torberel.wcm.util.urlcontentaccess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a URL as read by a protocol plugin, held in memory with its header fields.
 */
public class URLContent implements IURLContent
{
  private final byte[] m_content;
  private final String m_url;
  /**
   * Not final, because setHeader replaces it; the constructor puts an empty field set in place of
   * null.
   */
  private HeaderFields m_header;

  public URLContent(String url, byte[] content, HeaderFields header)
  {
    m_url = url;
    m_content = content;
    m_header = header != null ? header : new HeaderFields();
  }

  public HeaderFields getHeader()
  {
    return m_header;
  }

  public void setHeader(HeaderFields header)
  {
    m_header = header;
  }

  public void writeTo(OutputStream out) throws URLContentAccessException
  {
    try
    {
      out.write(m_content);
    }
    catch (IOException e)
    {
      throw new URLContentAccessException("can't write content of " + m_url, e);
    }
  }

  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(m_content);
  }

  public String getContentType()
  {
    return m_header.getHeaderField("content-type");
  }

  /**
   * The length the header gives, or -1 without one.
   */
  public long getContentLength()
  {
    String length = m_header.getHeaderField("content-length");
    try
    {
      // The header value is reported, not the array size: " 1024 " gives 1024, and "abc" gives -1
      // through the catch.
      return length != null ? Long.parseLong(length.trim()) : -1;
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * The charset parameter of the content type, or null.
   */
  public String getEncoding()
  {
    String type = getContentType();
    if (type == null)
    {
      return null;
    }
    // The search ignores case, but the value is cut from the original string, so its case is kept.
    // For example, text/html; Charset="UTF-8"; x=1 becomes "UTF-8" after the cut at ';' and the
    // trim, and UTF-8 once the quotes are stripped.
    int i = type.toLowerCase().indexOf("charset=");
    if (i < 0)
    {
      return null;
    }
    String charset = type.substring(i + "charset=".length());
    int end = charset.indexOf(';');
    if (end >= 0)
    {
      charset = charset.substring(0, end);
    }
    charset = charset.trim();
    // The length check keeps a lone quote from being stripped down to an empty name.
    if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1)
    {
      charset = charset.substring(1, charset.length() - 1);
    }
    return charset;
  }

  public String getURL()
  {
    return m_url;
  }

  /**
   * The last segment of the URL's path.
   */
  public String getFilename()
  {
    String path = m_url;
    int query = path.indexOf('?');
    if (query >= 0)
    {
      path = path.substring(0, query);
    }
    // A URL ending in .../a/b.pdf?x=1 gives b.pdf, and a URL ending in / gives an empty string.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public void close()
  {
  }
}
