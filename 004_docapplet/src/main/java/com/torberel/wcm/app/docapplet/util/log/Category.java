package com.torberel.wcm.app.docapplet.util.log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Static log facility.
 * Singleton pattern.
 * Written in terms of report-category.
 */
public class Category implements ICategory
{
    private static final String CFG_FATAL = "fatal";
    private static final String CFG_ERROR = "error";
    private static final String CFG_WARN = "warn";
    private static final String CFG_INFO = "info";
    private static final String CFG_DEBUG = "debug";
    private static final String CFG_ALL = "all";
    
    private String m_module;
    private int m_logMask;
    private static Hashtable s_categories;
    private static Hashtable s_moduleMasks;
    private static int s_logMask;

    static
    {
        s_categories = new Hashtable();
        s_moduleMasks = new Hashtable();
        s_logMask = ICategory.LEVEL_ALL;
    }

    /**
     * Creates the category for the module.
     * The log mask is taken from the mask set for the module or for the nearest
     * parent module found above in hierarchy.
     * If no one found in hierarchy chain - the default mask is used.
     * @param module
     */
    private Category (String module)
    {
        // Searches parent modules for a mask: for a.b.c it tries a.b.c, then a.b, then a, and
        // finally the default mask. The mask is fixed at creation.
        m_module = null;
        m_logMask = s_logMask;

        m_module = module;
        while (true)
        {
            Integer mask = (Integer)s_moduleMasks.get(module);
            if (null != mask)
            {
                m_logMask = mask.intValue();
                return;
            }
            int idx = module.lastIndexOf('.');
            if (idx < 0)
                break;
            module = module.substring(0, idx);
        }
    }
    
    /**
     * Set own debug level
     */
    public final void setLogMask(int logMask)
    {
        m_logMask = logMask;
    }
    
    /**
     * Is fatal level enabled
     */
    public final boolean isFatalEnabled()
    {
        return isLevelEnabled(ICategory.LEVEL_FATAL);
    }
    
    /**
     * Is err level enabled
     */
    public final boolean isErrorEnabled()
    {
        return isLevelEnabled(ICategory.LEVEL_ERROR);
    }

    /**
     * Is warn level enabled
     */
    public final boolean isWarnEnabled()
    {
        return isLevelEnabled(ICategory.LEVEL_WARN);
    }

    /**
     * Is info level enabled
     */
    public final boolean isInfoEnabled()
    {
        return isLevelEnabled(ICategory.LEVEL_INFO);
    }

    /**
     * Is debug level enabled
     */
    public final boolean isDebugEnabled()
    {
        return isLevelEnabled(ICategory.LEVEL_DEBUG);
    }
    
    
    /**
     * Log fatal
     */
    public final void fatal(Object message)
    {
        direct(ICategory.LEVEL_FATAL, message, null);
    }

    /**
     * Log fatal with error
     */
    public final void fatal(Object message, Throwable t)
    {
        direct(ICategory.LEVEL_FATAL, message, t);
    }

    /**
     * Log error
     */
    public final void error(Object message)
    {
        direct(ICategory.LEVEL_ERROR, message, null);
    }

    /**
     * Log error
     */
    public final void error(Object message, Throwable t)
    {
        direct(ICategory.LEVEL_ERROR, message, t);
    }
    
    /**
     * Log error stack trace
     */
    public final void errorStack(Object message)
    {
		// An exception is thrown and caught only to capture the current call stack for the log
		// output.
		final String EXCEPTION_TEXT = "stack";
		try
		{
            throw new Exception(EXCEPTION_TEXT);
        }
        catch (Exception t)
        {
	        direct(ICategory.LEVEL_ERROR, message, t);
	    }
    }
    
    /**
     * Log warn
     */
    public void warn(Object message)
    {
        direct(ICategory.LEVEL_WARN, message, null);
    }

    /**
     * Log warn
     */
    public void warn(Object message, Throwable t)
    {
        direct(ICategory.LEVEL_WARN, message, t);
    }

    /**
     * Log info
     */
    public final void info(Object message)
    {
        direct(ICategory.LEVEL_INFO, message, null);
    }

    /**
     * Log info
     */
    public void info(Object message, Throwable t)
    {
        direct(ICategory.LEVEL_INFO, message, t);
    }

    /**
     * Log debug
     */
    public void debug(Object message)
    {
        direct(ICategory.LEVEL_DEBUG, message, null);
    }

    /**
     * Log debug with error stack trace
     */
    public void debugStack(Object message)
    {
		final String EXCEPTION_TEXT = "stack";
		try
		{
            throw new Exception(EXCEPTION_TEXT);
        }
        catch (Exception t)
        {
	        direct(ICategory.LEVEL_DEBUG, message, t);
	    }
    }

    /**
     * Log debug with error
     */
    public final void debug(Object message, Throwable t)
    {
        direct(ICategory.LEVEL_DEBUG, message, t);
    }
    
    
    /**
     * Logs a message if the supplied object is null
     * @param message
     * @param object
     */
    public final void assertNotNull(Object message, Object object)
    {
        // Logs at debug level, so nothing is printed unless the debug bit is set.
        if (null == object)
        {
            debug(message);
        }
    }
    
    /**
     * Logs a message if the supplied boolean is false
     * @param message
     * @param bool
     */
    public final void assertTrue(Object message, boolean bool)
    {
        // Logs at debug level, so nothing is printed unless the debug bit is set.
        if (false == bool)
        {
            debug(message);
        }
    }
    
    /**
     * Set default logging level
     */
    public final static synchronized void setDefaultLogMask(int mask)
    {
        // Affects only categories created afterwards. Cached instances keep their mask.
        s_logMask = mask;
    }

    /**
     * Set default logging level
     */
    public final static synchronized void setDefaultLogMask(String module, int mask)
    {
        // Module masks are read only when a category is constructed, so already cached categories
        // keep their mask.
        s_moduleMasks.put(module, new Integer(mask));
    }

    /**
     * Retrieve the category depending on the module.
     * If no category for the concrete module was initialized before
     * new one will be created.
     * @param module
     */
    public final static synchronized Category getInstance(String module)
    {
        try
        {
            // Synchronized, so all callers for one module share a single instance. A null module
            // makes the Hashtable lookup throw, and null is returned.
            Category category = (Category)s_categories.get(module);
            if (null != category)
            {
                return category;
            }
            category = new Category(module);
            s_categories.put(module, category);
            return category;
        }
        catch (Exception e)
        {
			System.out.println(e.toString());
			e.printStackTrace();
			return null;
        }
    }

    public final static Category getInstance(Class module)
    {
        return getInstance(module.getName());
    }

    private boolean isLevelEnabled(int level)
    {
        // Each level is a single bit. LEVEL_ALL has every bit set, so every level passes, and a
        // mask of 0 silences everything.
        return ((m_logMask & level) != 0);
    }

    /**
     * Synchronized per instance, so output from one category does not interleave. Output from
     * different categories can.
     */
    private synchronized void direct(int level, Object message, Throwable t)
    {
        if (false == isLevelEnabled(level))
            return;
        // The English locale keeps the uppercased level names independent of the default locale.
        System.out.println(getLevelDesignation(level).toUpperCase(Locale.ENGLISH) + " at " + new Date().toString() + ": " + message);
        if (null != t)
        {
            t.printStackTrace(System.out);
        }
    }
    
    private String getLevelDesignation(int level)
    {
        switch (level)
        {
            case ICategory.LEVEL_ALL:
                return CFG_ALL;
            case ICategory.LEVEL_FATAL:
                return CFG_FATAL;
            case ICategory.LEVEL_ERROR:
                return CFG_ERROR;
            case ICategory.LEVEL_WARN:
                return CFG_WARN;
            case ICategory.LEVEL_INFO:
                return CFG_INFO;
            case ICategory.LEVEL_DEBUG:
                return CFG_DEBUG;
        }
        // Any level that is not a single known constant, such as a combined mask, is labelled ALL.
        return CFG_ALL;
    }

    private static int getLevel(String levelName)
    {
        if (levelName.equalsIgnoreCase(CFG_FATAL))
        {
            return ICategory.LEVEL_FATAL;
        }
        else if (levelName.equalsIgnoreCase(CFG_ERROR))
        {
            return ICategory.LEVEL_ERROR;
        }
        else if (levelName.equalsIgnoreCase(CFG_WARN))
        {
            return ICategory.LEVEL_WARN;
        }
        else if (levelName.equalsIgnoreCase(CFG_INFO))
        {
            return ICategory.LEVEL_INFO;
        }
        else if (levelName.equalsIgnoreCase(CFG_DEBUG))
        {
            return ICategory.LEVEL_DEBUG;
        }
        // Unknown names fall back to LEVEL_ALL here, while getMaskLevel returns 0 for them.
        return ICategory.LEVEL_ALL;
    }

    private static int getMaskLevel(String levelName)
    {
        if (levelName.equalsIgnoreCase(CFG_FATAL))
        {
            return ICategory.LEVEL_FATAL;
        }
        else if (levelName.equalsIgnoreCase(CFG_ERROR))
        {
            return ICategory.LEVEL_ERROR;
        }
        else if (levelName.equalsIgnoreCase(CFG_WARN))
        {
            return ICategory.LEVEL_WARN;
        }
        else if (levelName.equalsIgnoreCase(CFG_INFO))
        {
            return ICategory.LEVEL_INFO;
        }
        else if (levelName.equalsIgnoreCase(CFG_DEBUG))
        {
            return ICategory.LEVEL_DEBUG;
        }
        else if (levelName.equalsIgnoreCase(CFG_ALL))
        {
            return ICategory.LEVEL_ALL;
        }
        return 0x0;
    }
}
