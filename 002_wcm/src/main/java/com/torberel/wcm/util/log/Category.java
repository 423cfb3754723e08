package com.torberel.wcm.util.log;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Maps the log methods to an SAP logging location.
 */
public class Category implements ICategory
{	        
    /**
     * Prefix for names that do not start with "com."; it is also the name of the shared fallback
     * category.
     */
    private static final String fallbackName = "com.sap.wcm.IllegallyNamedLocationOrCategory";
    /**
     * Created during class initialization. Its name starts with "com.", so no prefix is added.
     */
    private static final Category fallbackCategory = 
        new Category(fallbackName);  
    /**
     * Keys are the names exactly as callers pass them. An entry can vanish once nothing else
     * references its key, and the next request then builds a new Category.
     */
    private static final Map instances = new WeakHashMap();
    
    private Location location;

    /**
     * Private; instances come only from getInstance.
     */
    private Category (String name)
    {
        // Spaces and slashes become underscores, and names without a "com." start get the fallback
        // prefix. For example, "my log/x" becomes
        // "com.sap.wcm.IllegallyNamedLocationOrCategory.my_log_x".
        name = name.replace(' ','_');
        name = name.replace('/','_');
        name = name.replace('\\','_');
        
        // add a package, if not provided
        if ( !name.startsWith("com." ))
        {
            name = fallbackName+"."+name;
        }
        
        location = Location.getLocation(name);
    }
    
    // ------------------------------------------------------------------------
    // Factory Methods
    // ------------------------------------------------------------------------
    
    /**
     * Does - currently - nothing.
     * @param newMask
     */
    public synchronized static final void setAllLogMasks( int newMask )
    {
    }

    /**
     * Does - currently - nothing.
     * @param newMask
     */
    public synchronized static final void setDefaultLogMask( int newMask )
    {
    }

    /**
     * Does - currently - nothing.
     * @param newMask
     */
    public synchronized static final void setDefaultLogMask( String path, int newMask )
    {
    }
    
	/**
	 * Does - currently - nothing.
	 * @param path directory to store log files
	 */
	public synchronized static final void setLogDirectory( String path )
	{
	}
	
	/**
	 * Factory method for category instantiation 
	 * @param name the category name
	 * @return a category
	 */
	public synchronized static final Category getInstance(String name)
	{
        // The cache is keyed before character replacement, so "a b" and "a_b" get separate
        // Category objects.
        Category result = (Category)instances.get(name);
        if (result == null) 
        {
            // Any failure while building, for example a null name, returns the shared fallback.
            // The fallback is not cached, so the next call for that name tries again.
            try 
            {
                instances.put(name, result = new Category(name));
            }
            catch(Throwable t) 
            {
                result = fallbackCategory;
            }
        }

        return result;
	}

	/**
	 * Factory method for category instantiation 
	 * @param clazz class that represents the category
	 * @return a category
	 */
	public final static Category getInstance(Class clazz)
	{
		// A null class throws here, outside the catch in getInstance.
		return getInstance(clazz.getName());
	}
    
    
    // ------------------------------------------------------------------------
    // Log-check Methods
    // ------------------------------------------------------------------------
    /**
     * Checks for "Fatal"-logging
     * @return isEnable
     */
    public final boolean isFatalEnabled()
    {
        // All enabled checks follow the location's own severity setting; the mask setters in this
        // class do not change it.
        return location.beFatal();
    }

    /**
     * Checks for "Error"-logging
     * @return isEnable
     */
    public final boolean isErrorEnabled()
    {
        return location.beError();
    }
    
    /**
     * Checks for "Warn"-logging
     * @return isEnable
     */
    public final boolean isWarnEnabled()
    {
        return location.beWarning();
    }
    
    /**
     * Checks for "Info"-logging
     * @return isEnable
     */
    public final boolean isInfoEnabled()
    {
        return location.beInfo();
    }
    
	/**
	 * Checks for "Debug"-logging
	 * @return isEnable
	 */
    public final boolean isDebugEnabled()
    {
        return location.beDebug();
    }
    
	
    // ------------------------------------------------------------------------
    // Logging-Methods
    // ------------------------------------------------------------------------
	
    public String getName()
    {
        return location.getName();
    }
    
	public final void fatal( Object message )
	{
		direct( ICategory.LEVEL_FATAL, message, null);
	}
    
	public final void fatal( Object message, Throwable throwable )
	{
		direct( ICategory.LEVEL_FATAL, message, throwable );
	}
	
	public final void error( Object message )
	{
		direct( ICategory.LEVEL_ERROR, message, null );
	}

	public final void error( Object message, Throwable throwable )
	{
		direct( ICategory.LEVEL_ERROR, message, throwable );
	}
	
	/**
	 * Convinces method for throwing a new Exception befor
	 * Logging this created Exception (to be seen with stack)
	 * This Exception should be initialized with the following String:
	 */
	private static final String EXCEPTION_TEXT = "stack"; 
	
	public final void errorStack( Object message )
	{
		// The exception is thrown and caught only to capture the current call stack; its message
		// is always "stack".
		try
		{
			throw new Exception( EXCEPTION_TEXT );
		}
		catch ( Exception e )
		{
			direct( ICategory.LEVEL_ERROR, message, e );
		}
	}
	
	public void warn( Object message )
	{
		direct( ICategory.LEVEL_WARN, message, null );
	}

	public void warn( Object message, Throwable throwable )
	{
		direct( ICategory.LEVEL_WARN, message, throwable );
	}

	public final void info( Object message )
	{
		direct( ICategory.LEVEL_INFO, message, null );
	}

	public void info( Object message, Throwable throwable )
	{
		direct( ICategory.LEVEL_INFO, message, throwable );
	}

    
	public void debug(Object message)
	{
		direct( ICategory.LEVEL_DEBUG, message, null );
	}
    
	public void debugStack(Object message)
	{
		try
		{
			throw new Exception( EXCEPTION_TEXT );
		}
		catch( Exception e )
		{
			direct( ICategory.LEVEL_DEBUG, message, e );
		}
	}

	public final void debug( Object message, Throwable throwable )
	{
		direct( ICategory.LEVEL_DEBUG, message, throwable );
	}

    /**
     * Assert-Method<br>
     * Logs a message, if value of test is NULL<br>
     * (Only to be seen in Debug-Mode)
     * @param message log-message
     * @param test checked value
     */
	public final void assertNotNull( Object message, Object test )
	{
		// Logged at debug level, so it appears only when debug is enabled for the location.
		if ( null == test )
		{
			debug(message);
		}
	}
	
    /**
     * Assert-Method<br>
     * Logs a message, if value of test is false<br>
     * (Only to be seen in Debug-Mode)
     * @param message log-message
     * @param test checked value
     */
	public final void assertTrue( Object message, boolean test )
	{
		if ( false == test )
		{
			debug( message );
		}
	}
    
    // ------------------------------------------------------------------------
    // Log Direct (writes message direct to log)
    // ------------------------------------------------------------------------
    
    /**
     * Does - currently - nothing.
     * 
     * @param level log-level
     * @see ICategory
     */
    public final void setLogMask( int level )
    {
    }
    
    /**
	 * Directily logs the given message
	 * Used internally from the Logging-Methods
	 *  
	 * @param level the log-level
	 * @param message the message to log
	 * @param throwable the encapsulated exception
	 * 
	 * @see ICategory
	 */
	private synchronized void direct( int level, Object message, Throwable throwable )
	{
	    // Higher values for more severe levels. Unknown levels, including LEVEL_ALL, map to 0.
	    int sev;
	    
	    // translate category severity to SAP severity
        switch( level )
        {
            case ICategory.LEVEL_FATAL:
                sev = Severity.FATAL;
            break;

            case ICategory.LEVEL_ERROR:
                sev = Severity.ERROR;
            break;

            case ICategory.LEVEL_DEBUG:
                sev = Severity.DEBUG;
            break;

            case ICategory.LEVEL_INFO:
                sev = Severity.INFO;
            break;

            case ICategory.LEVEL_WARN:
                sev = Severity.WARNING;
            break;
             
            default:
                sev = 0;
            break;
        }
        
       // Both branches call message.toString(), so message must be non-null. Synchronization on
       // the instance serializes entries logged through one category.
       if ( throwable != null )
       {
           // append the formatted call stack of the throwable to the message
            location.logT( sev, 
                           message.toString() + 
                           LoggingFormatter.extractCallstack(throwable) );
		   
       }
       else
       {
            location.logT( sev, message.toString() );
       }
	}

}
