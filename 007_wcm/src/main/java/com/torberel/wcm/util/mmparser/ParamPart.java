package com.torberel.wcm.util.mmparser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A form field of a multipart/form-data message; its value is read when the part is created.
 */
public class ParamPart extends AbstractPart
{
  private final byte[] m_value;

  public ParamPart(String name, MMInputStream in, String boundary) throws IOException
  {
    super(name);
    InputStream content = new PartInputStream(in, boundary);
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    while ((n = content.read(buffer)) != -1)
    {
      value.write(buffer, 0, n);
    }
    m_value = value.toByteArray();
  }

  /**
   * The value, its bytes read as ISO-8859-1 like the header lines.
   */
  public String getValue()
  {
    try
    {
      return getValue("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * The value in the character encoding the form was sent in.
   */
  public String getValue(String encoding) throws UnsupportedEncodingException
  {
    return new String(m_value, encoding);
  }
}
