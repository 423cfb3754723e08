package com.torberel.wcm.util.mmparser;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a MIME multipart message, read line by line as the parser and its parts need it.
 */
public class MMInputStream extends FilterInputStream
{
  public MMInputStream(InputStream in)
  {
    super(new BufferedInputStream(in));
  }

  /**
   * Reads bytes into the buffer until a line feed (which is stored too) or until len bytes are
   * read.
   * @return the number of bytes read, or -1 at the end of the stream
   */
  public int readLine(byte[] b, int off, int len) throws IOException
  {
    if (len <= 0)
    {
      return 0;
    }
    int count = 0;
    int c;
    while (count < len && (c = in.read()) != -1)
    {
      b[off + count++] = (byte)c;
      if (c == '\n')
      {
        break;
      }
    }
    return count > 0 ? count : -1;
  }
}
