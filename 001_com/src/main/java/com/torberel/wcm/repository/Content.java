package com.torberel.wcm.repository;

import com.torberel.wcm.util.content.IContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The content of a resource: a stream with its media type, length, encoding and language. A
 * content type given with parameters ("text/plain; charset=UTF-8") is split into the media type
 * and, if no encoding is given explicitly, the charset as encoding.
 */
public class Content implements IContent, IEntityMetadata
{
  private final InputStream inputStream;
  private final String mediaType;
  private final long contentLength;
  private final String encoding;
  private final String language;
  private String entityTag = null;
  private Date expiryDate = null;
  private Date lastModified = null;

  /**
   * @param contentLength the length in bytes, or -1 if unknown
   */
  public Content(InputStream inputStream, String contentType, long contentLength)
  {
    this(inputStream, contentType, contentLength, null, null);
  }

  public Content(InputStream inputStream, String contentType, long contentLength, String encoding, String language)
  {
    this.inputStream = inputStream;
    this.contentLength = contentLength;
    this.language = language;
    String type = contentType;
    String charset = null;
    if (contentType != null)
    {
      int semi = contentType.indexOf(';');
      if (semi >= 0)
      {
        type = contentType.substring(0, semi);
        charset = charsetOf(contentType.substring(semi + 1));
      }
      type = type.trim();
    }
    this.mediaType = type;
    this.encoding = encoding != null ? encoding : charset;
  }

  /**
   * The value of the charset parameter in "a=b; charset=c", unquoted, or null.
   */
  private static String charsetOf(String params)
  {
    String[] parts = params.split(";");
    for (int i = 0; i < parts.length; i++)
    {
      String p = parts[i].trim();
      int eq = p.indexOf('=');
      if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase("charset"))
      {
        String value = p.substring(eq + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
          value = value.substring(1, value.length() - 1);
        return value;
      }
    }
    return null;
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public long getContentLength()
  {
    return contentLength;
  }

  /**
   * The media type without parameters, e.g. "text/plain".
   */
  public String getContentType()
  {
    return mediaType;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public String getLanguage()
  {
    return language;
  }

  public String getEntityTag()
  {
    return entityTag;
  }

  public void setEntityTag(String entityTag)
  {
    this.entityTag = entityTag;
  }

  public Date getExpiryDate()
  {
    return expiryDate;
  }

  public void setExpiryDate(Date expiryDate)
  {
    this.expiryDate = expiryDate;
  }

  public Date getLastModified()
  {
    return lastModified;
  }

  public void setLastModified(Date lastModified)
  {
    this.lastModified = lastModified;
  }

  /**
   * Closes the stream; a failure to close is ignored.
   */
  public void close()
  {
    if (inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch (IOException ex)
      {
        // nothing left to do with a stream that can't be closed
      }
    }
  }
}
