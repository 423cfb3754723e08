package com.torberel.wcm.util.log;

/**
 * The ICategory Class is used in the CM-Infrastructure as an Interface for all Logging methods. 
 */

public interface ICategory 
{
	/**
	 * Levels are distinct bit values; LEVEL_ALL is -1, with all bits set.
	 */
	public static final int LEVEL_ALL = -1;
    public static final int LEVEL_FATAL = 1;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_INFO = 8;
	public static final int LEVEL_DEBUG = 16;


	/**
	 * Category implements this as a no-op.
	 */
	void setLogMask( int newM );

	void fatal( Object message );
	void fatal( Object message, Throwable cause );
	
	void error( Object message );
	void errorStack( Object message );
	void error( Object message, Throwable cause );
	
    void warn( Object message );
    void warn( Object message, Throwable cause );
     
    void info( Object message );
    void info( Object message, Throwable cause );
    
	void debug( Object message );
	void debugStack( Object message );
	void debug( Object message, Throwable cause );
	
	void assertNotNull( Object message, Object test );
	void assertTrue( Object message, boolean test );

	/**
	 * @return boolean
	 */
	boolean isFatalEnabled();

	/**
	 * @return boolean
	 */
	boolean isErrorEnabled();

    /**
     * @return boolean
     */
    boolean isWarnEnabled();
	
    /**
     * @return boolean
     */
    boolean isInfoEnabled();
	
	/**
	 * @return boolean
	 */
	boolean isDebugEnabled();
}
