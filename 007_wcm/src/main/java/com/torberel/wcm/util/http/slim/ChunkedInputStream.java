/*
 * Decodes an HTTP chunked transfer body read from the wrapped stream. fillBuffer reads a
 * hexadecimal size line, then copies up to 32 KB of that chunk's data into an internal buffer,
 * which the read methods drain. A zero size marks the end of the body. close drains whatever
 * remains, so the wrapped stream is left past the end of the body.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.IOException;
import java.io.InputStream;

final class ChunkedInputStream extends InputStream
{
	private static final Location log = Location.getLocation(ChunkedInputStream.class);
	private final InputStream	m_is;
	private boolean				m_closed = false;
	private boolean				m_eof = false;
	private final byte[]		m_buffer = new byte[32768];
	private int					m_offset = 0;
	private int					m_length = 0;
	private int					m_remainingInChunk = 0;

	public ChunkedInputStream(final InputStream is)
	{
		m_is = is;
	}

	/**
	 * Counts only bytes already decoded into the buffer, not bytes waiting in the wrapped stream.
	 */
	public int available() throws IOException
	{
		return m_length - m_offset;
	}

	public void close() throws IOException
	{
		log.debugT("close(82)", "ChunkedInputStream::close()");

		if (!m_closed)
		{
			m_closed = true;
			readEmpty();
		}
	}

	/**
	 * Marking is not supported, so mark and reset do nothing.
	 */
	public void mark(int readlimit)
	{
	}

	public boolean markSupported()
	{
		return false;
	}

	public int read() throws IOException
	{
		if (m_offset >= m_length)
		{
			fillBuffer();
		}
		if (m_offset < m_length)
		{
			// Masking gives 0 to 255, so a data byte of 0xFF is not mistaken for the -1 end
			// marker.
			return m_buffer[m_offset++] & 0xff;
		}
		return -1;
	}

	public int read(final byte[] buffer, final int offset, final int length) throws IOException
	{
		if (m_offset >= m_length)
		{
			fillBuffer();
		}

		// After the zero-size chunk, fillBuffer leaves m_length at 0 and sets m_eof, so -1 is
		// returned. Otherwise at most the buffered bytes are copied, so one call never spans two
		// refills.
		if (m_eof)
		{
			return -1;
		}
		else
		{
			final int len = Math.min(m_length - m_offset, length);
			System.arraycopy(m_buffer, m_offset, buffer, offset, len);
			m_offset += len;
			return len;
		}
	}

	public void reset()
	{
	}

	private void fillBuffer() throws IOException
	{
		if (m_eof)
		{
			return;
		}
		m_offset = 0;
        m_length = 0;
        int chunkSize = 0;
        // A new size line is read only after the current chunk's data is used up. Otherwise this
        // call reads the next slice of the same chunk.
        if (m_remainingInChunk <= 0)
        {
            String line = readLine();
            // The CRLF that ends a chunk's data reads as an empty line, which readLine returns as
            // null, so a second read is needed to reach the size line.
            if (line == null && !m_eof)
            {
                line = readLine();
            }
            if (((LogController)log).beDebug())
            {
                log.debugT("fillBuffer(156)", "reading chunk size from: (" + line + "), eof=" + m_eof);
            }
            if (line == null)
            {
                if (m_eof)
                {
                    return;
                }
                throw new IOException("expected chunk header, got empty line");
            }
			// TODO May be limit length of chunk?!
            try
            {
                // The size is hexadecimal; for example, "1a" gives 26 bytes.
                chunkSize = Integer.parseInt(line.trim(), 16);
            }
            catch (final NumberFormatException ex)
            {
                throw new IOException("cannot read chunk size: " + line);
            }
            if (chunkSize == 0)
            {
            	log.debugT("fillBuffer(167)", "ChunkedInputStream::fillBuffer() was last chunk");
                // Consumes one more line after the zero size, the line that ends the body.
                readLine();
                m_eof = true;
                return;
            }
            if (((LogController)log).beDebug())
            {
                log.debugT("fillBuffer(177)", "ChunkedInputStream::fillBuffer() chunk size: " + chunkSize);
            }
            m_remainingInChunk = chunkSize;
        }
        // Example: for a 40000-byte chunk, the first fill reads at most 32768 bytes. The next fill
        // reads the remaining 7232 bytes without reading a new size line. A short read only lowers
        // the remaining count by the bytes actually read.
        final int min = Math.min(m_buffer.length, m_remainingInChunk);
        m_length = m_is.read(m_buffer, 0, min);
        if (m_length == -1)
        {
            throw new IOException("Unexpected end if chunked stream");
        }
        m_remainingInChunk -= m_length;
        if (((LogController)log).beDebug())
        {
            log.debugT("fillBuffer(194)", "ChunkedInputStream::fillBuffer() read " + m_length + " remaining " + m_remainingInChunk);
            final StringBuffer sb = new StringBuffer();
            sb.append("read:");
            for (int i = 0; i < m_length && i < 16; i++)
            {
                sb.append(' ').append(Byte.toString(m_buffer[i]));
            }
            log.debugT("fillBuffer(201)", sb.toString());
        }
	}

	/**
	 * Skips CR, stops at LF or at the end of the stream, and sets m_eof at the end. An empty line
	 * yields null rather than "".
	 */
	private String readLine() throws IOException
	{
		final StringBuffer sb = new StringBuffer();
		while (true)
		{
			final int n = m_is.read();
			if (n == -1)
			{
				m_eof = true;
				break;
			}
			if (n == '\r')
			{
				continue;
			}
			if (n == '\n')
			{
				break;
			}

			sb.append((char)n);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Discards data through read until -1, so the terminating chunk is consumed before close
	 * returns.
	 */
	private void readEmpty() throws IOException
	{
		if (!m_eof)
		{
			final byte[] buffer = new byte[1<<16];

			while (true)
			{
				if (read(buffer, 0, buffer.length) == -1)
				{
					break;
				}
			}
		}
	}
}
