/*
 * Writes log entries to one file and rotates it by size. setFileName opens the file for appending
 * and seeds the byte count from its length. log writes and flushes each entry built by getLogText,
 * and once the count reaches m_maxSize, backlog shifts numbered copies and opens a fresh file. log
 * is synchronized and is the only caller of backlog, so rotation never overlaps a write; a null
 * stream marks a file that must be reopened.
 */
package com.torberel.wcm.util.log;

import com.sap.tc.logging.Location;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileChannel extends AbstractChannel implements IChannel
{
	private String m_fileName = null;
	private FileOutputStream m_output = null;
	/**
	 * Bytes in the current file, counted from its existing length so a restart still honours the
	 * size limit.
	 */
	private long m_bytesWritten = 0;

	public FileChannel( String fileName, 
						Long maxSize, 
						Integer maxBacklog, 
						Boolean showStackTraces, 
						Boolean showThreads ) throws Exception
	{
		super( maxSize, maxBacklog, showStackTraces, showThreads );
		setFileName( fileName );
	}
	
	public void setFileName( String fileName ) throws FileNotFoundException
	{
		if ( fileName == null )
		{
			System.out.println( "com.torberel.wcm.util.log.FileChannel: no filename is specified!" );
		}
		
		m_fileName = fileName;
		
		File file = new File( fileName ); 
		if ( file.exists() )
		{
			m_bytesWritten = file.length();
		}
		else
		{
			m_bytesWritten = 0;	
		}

		m_fileName = fileName;
		// Append mode keeps earlier entries, consistent with m_bytesWritten starting at the file
		// length.
		m_output = new FileOutputStream( fileName, true ); 
	}

	/**
	 * Close streams and clean up
	 */
    public void finalize()
    {
        try
        {
            super.finalize();       
            if ( m_output != null )
            {
                m_output.close();
            }
        }
        catch ( Throwable e )
        {
      		Location.getLocation(this.getClass()).debugT(e.getMessage());
   	    }
    } 

	public synchronized void log( String method, 
								  int level, 
								  Object message, 
								  Throwable throwable )
	{
		// Null after a failed rotation; reopening is tried once per call, and if it fails the
		// entry is dropped.
		if ( m_output == null )
		{
			try
			{
				setFileName( m_fileName );
			}
			catch ( Exception e )
			{
				return;
			}
		}
		
		try
		{
			String logText = getLogText( method, level, message, throwable );
			byte[] bytes = logText.getBytes();

			m_output.write( bytes );
			m_output.flush();
			
			m_bytesWritten += bytes.length;
	
			// Checked after writing, so the file can exceed m_maxSize by up to one entry before it
			// is rotated.
			if ( m_maxSize > 0 && m_bytesWritten >= m_maxSize )
			{
				backlog();
			}	
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void backlog() throws Exception
	{
		int retries = 400;
		m_output.close();
		m_output = null;
		boolean keepContent = false;
		
		if ( m_maxBacklog > 0 )
		{
			File oldest = new File( m_fileName + m_maxBacklog );
			if ( oldest.exists() )
			{
				oldest.delete();	
			}
			
			// Example with m_maxBacklog 3 and name app.log: app.log3 was deleted above, then
			// app.log2 becomes app.log3 and app.log1 becomes app.log2; the loop below moves
			// app.log to app.log1.
			for ( int i = m_maxBacklog - 1; i > 0; i-- )
			{
				File logged = new File( m_fileName + i );
				if ( logged.exists() )
				{
					File nextOlder = new File( m_fileName + ( i+1 ) );
					logged.renameTo( nextOlder );
				}
			}
			
			int i = 0;
			// Retries every 10 ms, up to about 400 more attempts (about 4 s). If the rename still
			// fails, the file is reopened below with append, so its content is kept.
			while ( true )
			{
				File current = new File( m_fileName );
				File first = new File( m_fileName + 1 );
			
				if ( current.renameTo( first ) )
				{
					break;
				}
				else
					if ( i++ >= retries )
				{
					keepContent = true;
					break;
				}
				
				Thread.sleep( 10 );
			}
		}
		else
		{
			File current = new File( m_fileName );
			current.delete();
		}

		// m_output stays null if anything above throws, and the next log call then reopens the file.
		m_output = new FileOutputStream( m_fileName, keepContent ); 
		m_bytesWritten = 0;
	}
}
