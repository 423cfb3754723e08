package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/* ********************************************************************** */
/* A special input stream for HTTP-Clients which implements the close()
 * so that the connection can be closed gracefully.
 */


final class ClientInputStream extends InputStream
{

	private final static Location log = Location.getLocation( ClientInputStream.class );

	private InputStream is = null;				// buffered input stream from requester
	private SlimRequester requester = null;		// requester instance from which input stream was generated

	private long len = 0;						// number of bytes that may be read (Long.MAX_VALUE if indeterminate)
	private boolean lenMustBeMet;				// is "throwing exception" on premature end appropriate?
	private final boolean disableMark;			// is mark support disabled?
	private boolean closed = false;				// has this stream been closed?
	private long markLen = 0;					// value of len at the last mark


	/**
	 * Constructor for a dummy stream.
	 **/
	public ClientInputStream()
	{
		is = null;
		// len = 0 makes every read return -1 and close() only sets the flag.
		len = 0;
		requester = null;
        disableMark = false;
	}

	public ClientInputStream( InputStream stream, long length, SlimRequester newRequester, boolean markDisabled )
	{
		is          = stream;
		// A negative length means unknown: reads run until the underlying end of stream and no
		// premature-EOF check applies, e.g. -1 becomes Long.MAX_VALUE.
		len         = length >= 0 ? length : Long.MAX_VALUE;
		lenMustBeMet= length >= 0;
		requester   = newRequester;
        disableMark = markDisabled;
	}


	/**
	 *  Returns the number of bytes that can be read from this input stream without blocking.
	 *  @return Number of available bytes
	 **/
	public int available() throws IOException
	{
		// Once the declared length is consumed, report 0 even if the connection holds more bytes.
		return len == 0 ? 0 : is.available();
	}

	/**
	 *  Closes connection and requester instance.
	 **/
	public void close() throws IOException
	{
		if( !closed )
		{
			closed = true;

			// len != 0 means the body was not fully consumed, so the connection cannot be reused
			// and the requester (or raw input) is closed. responseClosed is called in both cases.
			if( len != 0 ) // wasn't all read (possibly unknown EOF), so we close
			{
				if( requester != null )
				{
					// close the requester instead of the input
					if( log.beInfo() ) log.infoT( "close(76)", "not read empty, closing requester" );
					requester.close();
				}
				else if( is != null )
				{
					if( log.beInfo() ) log.infoT( "close(82)", "not read empty, requester null, closing input" );
					is.close();
				}
			}

			if( requester != null )
			{
				if( log.beInfo() ) log.infoT( "close(90)", "releasing requester" );
				requester.responseClosed();
			}

			requester = null;
			is = null;
		}
	}

	public void mark( int readlimit )
	{
		if( is != null ) is.mark( readlimit );
		markLen = len;
	}

	public boolean markSupported()
	{
		return (is == null || disableMark ) ? false : is.markSupported();
	}

	/**
	 *  Reads the next byte of data from the input stream.
	 *  @return The byte of data, or -1 on EOF
	 **/
	public int read() throws IOException
	{
		if( len <= 0 ) return -1;

		int result = is.read();

		if( result != -1 )
		{
			len--;
		}
		else
		{
			// forced end - called only once 
			checkPrematureEOF();
			// len = 0 makes later reads return -1 and keeps close() from closing the requester.
			len = 0;
		}

		return result;
	}


	public int read( byte[] b ) throws IOException
	{
		return read( b, 0, b.length );
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if( this.len <= 0 )
		{
			return -1;
		}

		// Capping to the declared remainder keeps bytes beyond this body unread. The cast cannot
		// overflow because this.len is below an int here.
		if( len > this.len ) len = (int)this.len;

		int bytes = 0;
		try
		{
			bytes = is.read( b, off, len );
		} catch( EOFException e )
		{
			log.debugT("It seems the end of file is reached... " + LoggingFormatter.extractCallstack(e));
			bytes = -1;
		}

		if( bytes >= 0 )
		{
			this.len -= bytes;
		}
		else
		{
			// forced end - called only once
			checkPrematureEOF();
			this.len = 0;
		}

		return bytes;
	}

	public void reset() throws IOException
	{
		if( is != null )
		{
			is.reset();
			len = markLen;
		}
	}

	public long skip( long n ) throws IOException
	{
		if( len <= 0 ) return 0;

		long skipped = is.skip( Math.min( n, len ) );
		len -= skipped;

		return skipped;
	}

	private void checkPrematureEOF() throws IOException
	{
		if( lenMustBeMet && len > 0 ) // something closed stream early
		{
			throw new IOException( "premature EOF on stream, expected " + len + " more bytes. Response content is incomplete." );
		}
	}
}
