/*
 * Serves a local file named by a file: URL. init resolves and checks the file; after that,
 * getInputStream opens it and getHeaderFields reports its type, size and time, so init must run
 * first.
 */
package com.torberel.wcm.util.urlcontentaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

/**
 * Protocol plugin for file: URLs: the file's content, with its content type (guessed from its
 * name), length and modification time as header fields.
 */
public class FileProtocolPlugin implements IProtocolPlugin
{
  private File m_file;

  public void init(String urlString) throws IOException
  {
    try
    {
      // Going through URI decodes percent escapes in the URL. Any failure, including a relative or
      // non-file URI, becomes an IOException.
      m_file = new File(new URI(urlString));
    }
    catch (Exception e)
    {
      throw new IOException("not a file URL: " + urlString);
    }
    // Directories and missing paths are rejected at init, so they don't fail later when the
    // content is read.
    if (!m_file.isFile())
    {
      throw new IOException("no such file: " + m_file);
    }
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(m_file);
  }

  public HeaderFields getHeaderFields() throws IOException
  {
    HeaderFields header = new HeaderFields();
    String type = URLConnection.guessContentTypeFromName(m_file.getName());
    header.setHeaderField("content-type", type != null ? type : "application/octet-stream");
    header.setHeaderField("content-length", String.valueOf(m_file.length()));
    // The time is written as milliseconds since the epoch in decimal, not as an HTTP date.
    header.setHeaderField("last-modified", String.valueOf(m_file.lastModified()));
    return header;
  }
}
