package com.torberel.wcm.app.docapplet.util.log;

/**
 * Log facility.
 */
public interface ICategory
{
    /** Print all */
    public static final int LEVEL_ALL = 0xFFFFFFFF;
    /** Print fatal errors */
    public static final int LEVEL_FATAL = 0x1;
    /** Print errors */
    public static final int LEVEL_ERROR = 0x1 << 1;
    /** Print warnings */
    public static final int LEVEL_WARN = 0x1 << 2;
    /** Print information */
    public static final int LEVEL_INFO = 0x1 << 3;
    /** Print debug */
    public static final int LEVEL_DEBUG = 0x1 << 4;

    /**
     * @param bitMask log bitmask
     */
    public void setLogMask(int bitMask);

    /**
     * @param text log text
     */
    public void fatal(Object text);

    /**
     * @param text log text
     * @param throwable log error
     */
    public void fatal(Object text, Throwable throwable);

    /**
     * @param text log text
     */
    public void error(Object text);

    /**
     * @param text log text
     */
    public void errorStack(Object text);

    /**
     * @param text log text
     * @param throwable log error
     */
    public void error(Object text, Throwable throwable);

    /**
     * @param text log text
     */
    public void warn(Object text);

    /**
     * @param text log text
     * @param throwable log error
     */
    public void warn(Object text, Throwable throwable);

    /**
     * @param text log text
     */
    public void info(Object text);

    /**
     * @param text log text
     * @param throwable log error
     */
    public void info(Object text, Throwable throwable);

	/**
     * @param text log text
     */
    public void debug(Object text);

    /**
     * @param text log text
     */
    public void debugStack(Object text);

    /**
     * @param text log text
     * @param throwable log error
     */
    public void debug(Object text, Throwable throwable);

    /**
     * @param errorText error text
     * @param nullObject Object, that should not be null
     */
    public void assertNotNull(Object errorText, Object nullObject);

    /**
     * @param errorText error text
     * @param truthValue boolean, that should be true
     */
    public void assertTrue(Object errorText, boolean truthValue);

    /**
     * @return true, if Fatal level is switched on
     */
    public boolean isFatalEnabled();

    /**
     * @return true, if Errors level is switched on
     */
    public boolean isErrorEnabled();

    /**
     * @return true, if Warn level is switched on
     */
    public boolean isWarnEnabled();

    /**
     * @return true, if Info level is switched on
     */
    public boolean isInfoEnabled();

    /**
     * @return true, if Debug level is switched on
     */
    public boolean isDebugEnabled();
}
