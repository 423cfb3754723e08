package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that uses HTTP/1.1 chunking to read the content contained in a
 * message body of a HTTP message.
 */
final class ChunkedInputStream extends InputStream
{

  private final static Location log = Location.getLocation( ChunkedInputStream.class );

  private final InputStream m_is;
  private boolean m_closed = false;

  private boolean m_eof = false;
  private final byte[] m_buffer = new byte[0x8000];
  private int m_offset = 0;
  private int m_length = 0;
  private int m_remainingInChunk = 0;
  private boolean m_empty_chunk_seen;

  public ChunkedInputStream( InputStream is )
  {
    m_is = is;
  }

  /*
   * @see InputStream#available()
   */
  public int available() throws IOException
  {
    return m_length - m_offset;
  }

  /*
   * @see InputStream#close()
   */
  public void close() throws IOException
  {
    // Draining the remaining chunks leaves the connection just after this body, so it can be
    // reused; m_is itself is never closed here.
    log.debugT( "close(82)", "ChunkedInputStream::close()" );
    if( !m_closed )
    {
      m_closed = true;
      readEmpty();
    }
  }

  /*
   * @see InputStream#mark(int)
   */
  public void mark( int readlimit )
  {
    // applies to stream as a whole, not chunks in particular
  }

  /*
   * @see InputStream#markSupported()
   */
  public boolean markSupported()
  {
    return false;
  }

  /*
   * @see InputStream#read()
   */
  public int read() throws IOException
  {
    if( m_offset >= m_length ) fillBuffer();
    if( m_offset < m_length )
    {
      // Masking keeps 0xFF as 255 so it is not confused with -1 (end of stream).
      return m_buffer[m_offset++] & 0x00FF;
    }
    return -1;
  }

  /*
   * @see InputStream#read(byte[], int, int)
   */
  public int read( byte[] buffer, int offset, int length ) throws IOException
  {
    if( m_offset >= m_length ) fillBuffer();

    if( m_eof ) return -1;

    int len = Math.min( m_length - m_offset, length );
    System.arraycopy( m_buffer, m_offset, buffer, offset, len );
    m_offset += len;
    return len;
  }

  /*
   * @see InputStream#reset()
   */
  public void reset()
  {
    // applies to stream as a whole, not chunks in particular
  }

  private void fillBuffer() throws IOException
  {
    if( m_eof ) return;

    m_offset = 0;
    m_length = 0;

    // A null line after chunk data is the CRLF that ended the previous chunk, so one more line is
    // read to get the size.
    if( m_remainingInChunk <= 0 )
    {
      String line = readLine();
      if( line == null )
      {
        if( !m_eof ) line = readLine();
      }

      if( log.beDebug() ) log.debugT( "fillBuffer(156)", "reading chunk size from: (" + line + "), eof=" + m_eof );

      if( line == null )
      {
        // Only an end of stream after the zero-size chunk is accepted; any other missing size line
        // raises IOException.
        if( !m_eof || !m_empty_chunk_seen ) throw new IOException( "expected chunk header, got empty line" );
        return;
      }

      try
      {
        // The chunk size is hex, e.g. "1a" is 26 bytes. A size carrying an extension after ';'
        // does not parse and raises IOException.
        m_remainingInChunk = Integer.parseInt( line.trim(), 16 );
      }
      catch( NumberFormatException ex )
      {
        throw new IOException( "cannot read chunk size: " + line );
      }

      // The zero-size chunk ends the body. The following readLine consumes the empty line after
      // it; trailer lines are not read.
      if( m_remainingInChunk == 0 )
      {
        if( log.beDebug() ) log.debugT( "fillBuffer(167)", "ChunkedInputStream::fillBuffer() was last chunk" );

        // final chunk read...
        // now terminating line
        readLine();

        // (optional trailing headers aren't implemented)
        m_eof = true;
        m_empty_chunk_seen = true;
        return;
      }

      if( log.beDebug() ) log.debugT( "fillBuffer(177)", "ChunkedInputStream::fillBuffer() chunk size: " + m_remainingInChunk );
    }

    // Read no further than the current chunk so its trailing CRLF and the next size line are not
    // taken as data. A short read leaves m_remainingInChunk above zero for the next call.
    int min = Math.min( m_buffer.length, m_remainingInChunk );
    m_length = m_is.read( m_buffer, 0, min );

    if( m_length == -1 )
    {
      throw new IOException( "Unexpected end if chunked stream" );
    }

    m_remainingInChunk -= m_length;

    if( log.beDebug() )
    {
      log.debugT( "fillBuffer(194)", "ChunkedInputStream::fillBuffer() read " + m_length + " remaining " + m_remainingInChunk );

      StringBuffer sb = new StringBuffer();
      sb.append( "read:" );

      for( int i = 0; i < m_length && i < 16; i++ )
      {
        sb.append( ' ' ).append( Byte.toString( m_buffer[i] ) );
      }

      log.debugT( "fillBuffer(201)", sb.toString() );
    }
  }

  /**
   * Read first a whole header line.
   */
  private String readLine() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    while( true )
    {
      int n = m_is.read();
      if( n == -1 )
      {
        // premature end, return what we've got
        m_eof = true;
        break;
      }
      else if( n == 13 )
      {
        // CR is ignored
      }
      else if( n == 10 )
      {
        // LF terminates the line
        break;
      }
      else
      {
        // Each byte maps to one char, which is enough for hex sizes.
        sb.append( (char)n );
      }
    }

    // An empty line and an end of stream both give null; callers tell them apart by m_eof.
    return sb.length() > 0 ? sb.toString() : null;
  }

  /**
   * Reads anything which may not yet have been read, so that the socket can be
   * reused for further communication.
   *
   * @throws IOException if a read error occured.
   */
  private void readEmpty() throws IOException
  { // perform final read of special chunk.
    if( !m_eof )
    {
      byte[] buffer = new byte[0x10000];
      while( read( buffer, 0, buffer.length ) != -1 )
      {
      }
    }
  }
}
