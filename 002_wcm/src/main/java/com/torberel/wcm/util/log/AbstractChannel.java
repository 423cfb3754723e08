/*
 * Holds the settings shared by log channels and turns one log call into the text of a single
 * entry. The constructor overrides field defaults only for non-null arguments. getLogText appends
 * level text, timestamp, origin, message, thread name and throwable details in that order.
 * Subclasses such as FileChannel write the returned text and read the size and backlog fields
 * themselves.
 */
package com.torberel.wcm.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractChannel
{
	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------    
	private static final char SPACE          = ' ';
	private static final char COLON          = ':';
	private static final char SEPARATOR      = '-';
	private static final char BRACKET_OPEN   = '[';
	private static final char BRACKET_CLOSE  = ']';
	private static final String LINEBREAK    = "\r\n";
    private static final String FATAL        = "FATAL";
    private static final String ERROR        = "ERROR";
    private static final String WARN         = "WARN";
    private static final String INFO         = "INFO";
    private static final String DEBUG        = "DEBUG";


    /**
     * Size limit in bytes; FileChannel rotates only when it is above 0, so the default 0 means no
     * limit.
     */
    public long m_maxSize = 0;
    /**
     * Number of numbered backup files FileChannel keeps when rotating; 0 deletes the full file
     * instead.
     */
    public int m_maxBacklog = 0;
    public boolean m_showStackTraces = true;
    public boolean m_showThreads = true;
    
	/**
	 * Shared by all threads logging through this channel; getDateTimeString locks it because
	 * DateFormat instances are not thread-safe.
	 */
	protected DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, 
                                                    DateFormat.MEDIUM, 
                                                    Locale.getDefault());
	
	/**
	 * Constructor
	 */
	public AbstractChannel(    Long maxSize, 
                                Integer maxBacklog, 
                                Boolean showStackTraces, 
                                Boolean showThreads ) throws Exception
	{
		if ( showStackTraces != null )
		{
			m_showStackTraces = showStackTraces.booleanValue();
		}
        if ( showThreads != null )
        {
            m_showThreads = showThreads.booleanValue();
        }
        
		if ( maxSize != null )
		{
			m_maxSize = maxSize.longValue();	
		}
       
        if ( maxBacklog != null )
        {
            m_maxBacklog = maxBacklog.intValue();
        }
	}
	
	/**
	 * Retrieves current time
	 */
	public String getDateTimeString()
	{
		DateFormat df = formatter;
		synchronized ( df )
		{
			return df.format(new Date());
		}
	}
	
	/**
	 * Retrieves a textual representation of a log-level
	 * @param level the log-level (see ICategory)
	 * @return textual representation
	 * @see ICategory
	 */
	public String getLogLevelText( int level )
	{
		switch( level )
		{
            case ICategory.LEVEL_FATAL: return FATAL;
            case ICategory.LEVEL_ERROR: return ERROR;
            case ICategory.LEVEL_DEBUG: return DEBUG;
            case ICategory.LEVEL_INFO: return INFO;
            case ICategory.LEVEL_WARN: return WARN;
 			// Unmatched values, such as ICategory.LEVEL_ALL (-1), give an empty level text, so the
 			// entry starts with the colon.
 			default: return "";
		}
	}
	
	/**
	 * Constructs a textual representation of a log-message
	 * @param method the origin (method, class etc) of the logged-message
	 * @param level the log-level (see ICategory)
	 * @param message the logged message 
	 * @param throwable an exceptions (for stacktrace printing)
	 * @see ICategory
	 */
	public String getLogText(  String method, 
								int level, 
								Object message, 
								Throwable throwable )
	{
		int approxLength = 255;
		StringBuffer result = new StringBuffer( approxLength );
        
		// Format log-level
		result.append( getLogLevelText( level ) );
		result.append( COLON );
		result.append( SPACE );
		
		// Format date&time
		result.append( getDateTimeString() );
		result.append( SPACE );
		
		// Format Method / Class and whatever
		if ( method != null )
		{
		    result.append( method );
	        result.append( SPACE );
		}
		
		// The separator is written even when method or message is null. Example with level
		// LEVEL_WARN, method "load", message "x", thread "main" and no throwable: "WARN: <date>
		// load - x [main] " followed by CRLF.
		result.append( SEPARATOR );
		result.append( SPACE );
		
		// Append message
		if ( message != null )
		{
		    result.append( message.toString() );
		    result.append( SPACE );
		}
	     
        if ( m_showThreads )
        {
            // Append current thread
            result.append( BRACKET_OPEN );
            result.append( Thread.currentThread().getName() );
            result.append( BRACKET_CLOSE );
            result.append( SPACE );
        }

		// Append stack-trace (if filled)
		if ( throwable != null )
		{
            // With stack traces on, the trace starts on a new line and ends with the line
            // separators printStackTrace writes, so no CRLF is added after it; otherwise the
            // throwable's toString ends the line.
            if ( m_showStackTraces )
            {
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    throwable.printStackTrace( new PrintStream( out ) );
   			    result.append( LINEBREAK );
			    result.append( out.toString() );
            }
            else
            {
                result.append( throwable.toString() );
                result.append( LINEBREAK );
            }
		}
		else
		{
		    // Each path ends the entry with a line break, so consecutive entries never share a
		    // line.
		    result.append( LINEBREAK );
		}

		// Return result
		return result.toString();
	}
}
