/*
 * Limits reads from the underlying stream to the response's Content-Length, counting len down as
 * bytes are read or skipped. On close it tells the SlimRequester the response is finished. If len
 * has not reached zero, the body was not fully read, so the requester is closed instead of reused.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.IOException;
import java.io.InputStream;

/**
 * This Class is used for reading the Data
 */
final class ClientInputStream extends InputStream
{
	
	private static final Location log = Location.getLocation(ClientInputStream.class);
	
	private InputStream		is;
	private SlimRequester	 	requester = null;
	private final boolean	disableMark;
	private long				len;					// Content-Length
	private boolean			closed = false;		// stream is closed ?

	/**
	 * With len at 0, reads return -1 and available returns 0 immediately, and the null stream is
	 * never touched.
	 */
	public ClientInputStream()
	{
		is = null;
		len = 0;
		this.requester = null;
		disableMark = false;
	}

	public ClientInputStream(final InputStream input, final long len, final SlimRequester requester, final boolean disableMark)
	{
		is = input;
		// A negative length, such as -1 when no Content-Length is known, becomes Long.MAX_VALUE,
		// so reads continue until the underlying stream ends.
		this.len = len >= 0 ? len : Long.MAX_VALUE;
		this.requester = requester;
		this.disableMark = disableMark;
	}

	public int available() throws IOException
	{
		if (len == 0)
		{
			return 0;
		}

		return is.available();
	}

	public void close() throws IOException
	{
		if (!closed)
		{
			closed = true;
			// Nonzero len means body bytes may still be unread, leaving the connection in an
			// unknown position.
			if (len != 0)
			{
				// response has not been completely consumed, so we must close requester
				if (requester != null)
				{
					if (((LogController)log).beInfo())
					{
						log.infoT( "close(76)", "not read empty, closing requester");
					}
					requester.close();
				}
				else if (is != null)
				{
					if (((LogController)log).beInfo())
					{
						log.infoT( "close(82)", "not read empty, requester null, closing input");
					}
					is.close();
				}
			}

			// all done, even when not closing requester
			if (requester != null)
			{
				if (((LogController)log).beInfo())
				{
					log.infoT( "close(90)", "releasing requester");
				}
				// responseClosed is called whether or not the requester was closed above. Clearing
				// both references afterwards makes later mark and reset calls do nothing.
				requester.responseClosed();
			}
			requester = null;
			is = null;
		}
	}

	public void mark(int readlimit)
	{
		if (is != null)
		{
			is.mark(readlimit);
		}
	}

	public boolean markSupported()
	{
		// disableMark forces false even when the underlying stream supports marking.
		if (is != null && !disableMark)
		{
			return is.markSupported();
		}

		return false;
	}

	public int read() throws IOException
	{
		if (len <= 0)
		{
			return -1;
		}

		final int result = is.read();
		if (result != -1)
		{
			len--;
		}
		else
		{
			// If the underlying stream ends early, len becomes 0, so later reads return -1 and
			// close treats the body as consumed.
			len = 0;
		}

		return result;
	}

	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (len <= 0)
		{
			return -1;
		}

		// Example: with len 10 and a 4096-byte request, only 10 bytes are asked for. The cast is
		// within int range because len is below length here.
		if (length > len)
		{
			length = (int)len;
		}

		final int bytes = is.read(buffer, offset, length);
		if (bytes >= 0)
		{
			len -= bytes;
		}
		else
		{
			len = 0;
		}

		return bytes;
	}

	public void reset() throws IOException
	{
		if (is != null)
		{
			is.reset();
		}
	}

	public long skip(long bytes) throws IOException
	{
		if (len <= 0)
		{
			return 0;
		}

		// Skipping is clamped the same way, so it never moves past the body into the next
		// response.
		if (bytes > len)
		{
			bytes = len;
		}

		final long skipped = is.skip(bytes);
		len -= skipped;

		return skipped;
	}
}
