package com.torberel.wcm.util.mmparser;

import java.io.IOException;
import java.io.InputStream;

/**
 * A part of a multipart/form-data message: a form field or an uploaded file, named after its form
 * field. Its content runs up to the line break before the next boundary line.
 */
public abstract class AbstractPart
{
  private final String m_name;

  protected AbstractPart(String name)
  {
    m_name = name;
  }

  /**
   * The name of the form field.
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * The content of a part, read from the message up to the line break before the next boundary
   * line; that boundary line is read too. Closing it skips what is left of the part.
   */
  static class PartInputStream extends InputStream
  {
    private final MMInputStream m_in;
    private final byte[] m_boundary;
    private final byte[] m_line = new byte[8192];
    private final byte[] m_data = new byte[8194];
    private int m_count = 0;
    private int m_pos = 0;
    private boolean m_pendingLineBreak = false;
    private boolean m_pendingCR = false;
    private boolean m_atLineStart = true;
    private boolean m_end = false;

    PartInputStream(MMInputStream in, String boundary) throws IOException
    {
      m_in = in;
      m_boundary = boundary.getBytes("ISO-8859-1");
    }

    /**
     * Reads the next line (or piece of a long line). A line break is held back until the next
     * line shows it does not belong to the boundary. A CR that ends a full piece is held back
     * too, as the first byte of the next piece, since it may start that line break.
     */
    private void fill() throws IOException
    {
      m_pos = 0;
      m_count = 0;
      if (m_end)
      {
        return;
      }
      int carry = m_pendingCR ? 1 : 0;
      int n = m_in.readLine(m_line, carry, m_line.length - carry);
      if (n == -1 || (m_atLineStart && startsWithBoundary(n)))
      {
        m_end = true;
        return;
      }
      n += carry;
      if (m_pendingLineBreak)
      {
        m_data[m_count++] = '\r';
        m_data[m_count++] = '\n';
      }
      m_pendingLineBreak = n >= 2 && m_line[n - 2] == '\r' && m_line[n - 1] == '\n';
      m_pendingCR = n == m_line.length && m_line[n - 1] == '\r';
      int length = m_pendingLineBreak ? n - 2 : m_pendingCR ? n - 1 : n;
      System.arraycopy(m_line, 0, m_data, m_count, length);
      m_count += length;
      m_atLineStart = n > 0 && m_line[n - 1] == '\n';
      if (m_pendingCR)
      {
        m_line[0] = '\r';
      }
    }

    private boolean startsWithBoundary(int n)
    {
      if (n < m_boundary.length)
      {
        return false;
      }
      for (int i = 0; i < m_boundary.length; i++)
      {
        if (m_line[i] != m_boundary[i])
        {
          return false;
        }
      }
      return true;
    }

    public int read() throws IOException
    {
      while (m_pos >= m_count)
      {
        if (m_end)
        {
          return -1;
        }
        fill();
      }
      return m_data[m_pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0)
      {
        return 0;
      }
      while (m_pos >= m_count)
      {
        if (m_end)
        {
          return -1;
        }
        fill();
      }
      int n = Math.min(len, m_count - m_pos);
      System.arraycopy(m_data, m_pos, b, off, n);
      m_pos += n;
      return n;
    }

    public void close() throws IOException
    {
      while (!m_end)
      {
        fill();
      }
      m_pos = m_count;
    }
  }
}
