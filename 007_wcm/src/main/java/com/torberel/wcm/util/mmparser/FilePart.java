package com.torberel.wcm.util.mmparser;

import java.io.IOException;
import java.io.InputStream;

/**
 * An uploaded file of a multipart/form-data message. Its content is read from the message through
 * {@link #getInputStream()} until the next part is asked for.
 */
public class FilePart extends AbstractPart
{
  private final String m_fileName;
  private final HeaderFields m_header;
  private final InputStream m_content;

  public FilePart(String name, MMInputStream in, String boundary, String fileName, HeaderFields header) throws IOException
  {
    super(name);
    m_fileName = fileName;
    m_header = header;
    m_content = new PartInputStream(in, boundary);
  }

  /**
   * The name of the file without the client's directories; null if the field was sent without a
   * file.
   */
  public String getFileName()
  {
    return m_fileName;
  }

  /**
   * The content type the part header gives (text/plain without one).
   */
  public String getContentType()
  {
    return m_header.getHeaderField("content-type");
  }

  public InputStream getInputStream()
  {
    return m_content;
  }
}
