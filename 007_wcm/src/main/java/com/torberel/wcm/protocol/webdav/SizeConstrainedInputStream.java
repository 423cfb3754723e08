/*
 * Wraps an input stream and counts every byte consumed through read and skip. The stream throws
 * SizeExceededException once the running total exceeds the limit. All calls delegate to the base
 * stream, and count adds each non-negative result to position.
 */
package com.torberel.wcm.protocol.webdav;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that throws an SizeExceededException when the
 * absolute number of bytes read from it exceeds the configured size limit.
 */
public class SizeConstrainedInputStream extends InputStream {
  public SizeConstrainedInputStream(InputStream baseStream, long limit) {
    this.baseStream = baseStream;
    this.limit = limit;
    position = 0;
  }

  public int available() throws IOException {
    return baseStream.available();
  }

  public void close() throws IOException {
    baseStream.close();
  }

  public int read() throws IOException {
    int c = baseStream.read();
    // End of stream (-1) is not counted.
    if (c != -1) {
      count(1);
    }
    return c;
  }

  public int read(byte[] b) throws IOException {
    return (int)count(baseStream.read(b));
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return (int)count(baseStream.read(b, off, len));
  }

  public long skip(long n) throws IOException {
    return count(baseStream.skip(n));
  }
  
  public static class SizeExceededException extends IOException {
    public SizeExceededException(SizeConstrainedInputStream outer, long limit) {
      super("configured size limit of " + limit
            + " exceeded.");
      this.outer = outer;
    }

    private final SizeConstrainedInputStream outer;
  }

  /**
   * Negative results pass through uncounted. The check runs after the base read, so data already
   * copied into the caller's buffer stays there: with limit 10, reads of 8 then 8 bytes reach 16
   * and throw on the second.
   */
  private long count(long cnt) throws IOException {
    if (cnt >= 0) {
      position += cnt; // XXX: overflow!
      if (position > limit) {
        throw new SizeExceededException(this, limit);
      }
    }
    return cnt;
  }

  private final InputStream baseStream;
  private final long limit;
  private long position;
}
