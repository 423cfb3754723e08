/*
 * Wraps one logging Location per category name, giving level checks plus fatal, error, warn, info
 * and debug methods. Instances come only from getInstance, which cleans the name, builds the
 * Category once and caches it, or returns a shared fallback if construction throws. Every logging
 * method ends in direct, which maps a numeric mask to a severity and writes the message, plus any
 * throwable's call stack, to the Location.
 */
package com.torberel.wcm.util.log;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.Map;
import java.util.WeakHashMap;

public class Category implements ICategory {
    
    
    private Category(String categoryName) {
        
        // Spaces and both slash kinds become underscores, so "my cat/x" turns into "my_cat_x".
        String name = categoryName.replace(' ' ,'_');
        name = name.replace('/', '_');
        name = name.replace('\\', '_');
        
        
        // Names outside the com. tree get a fixed prefix, so "my_cat_x" becomes
        // "com.sap.wcm.IllegallyNamedLocationOrCategory.my_cat_x".
        if(!name.startsWith("com.")) {
            name = "com.sap.wcm.IllegallyNamedLocationOrCategory." + name;
            location = Location.getLocation(name);
        }
        else {
            location = Location.getLocation(name);
        }

    }

    public String getName() {
        return ((LogController)location).getName();
    }
    
    public final boolean isFatalEnabled() {
        return ((LogController)location).beFatal();
    }
    
    public final boolean isErrorEnabled() {
        return ((LogController)location).beError();
    }
    
    public final boolean isWarnEnabled() {
        return ((LogController)location).beWarning();
    }
    
    public final boolean isInfoEnabled() {
        return ((LogController)location).beInfo();
    }
    
    public final boolean isDebugEnabled() {
        return ((LogController)location).beDebug();
    }
    
    public final void fatal(Object message) {
        direct(1, message, null);
    } 
    
    public final void fatal(Object message, Throwable throwable) {
        direct(1, message, throwable);
    } 
    
    public final void error(Object message) {
        direct(2, message, null);
    } 
    
    public final void error(Object message, Throwable throwable) {
        direct(2, message, throwable);
    } 
  
    /**
     * Throws and catches an exception only to capture the current call stack, so the error entry
     * shows where errorStack was called from.
     */
    public final void errorStack(Object message) { 
        final String EXCEPTION_TEXT = "stack";
        Exception e;
        try {
            throw new Exception(EXCEPTION_TEXT);
        }
        catch(Exception ex) {
            e = ex;
        }
        direct(2, message, e);
    } 

    public void warn(Object message) {
        direct(4, message, null);
    } 
    
    public void warn(Object message, Throwable throwable) {
        direct(4, message, throwable);
    } 
    
    public final void info(Object message) {
        direct(8, message, null);
    } 
    
    public void info(Object message, Throwable throwable) {
        direct(8, message, throwable);
    } 
    
    public void debug(Object message) {
        direct(16, message, null);
    } 
    
    public void debugStack(Object message) {                         
        final String EXCEPTION_TEXT = "stack";
        Exception e;
        try {
            throw new Exception(EXCEPTION_TEXT);
        }
        catch(Exception ex) {
            e = ex;
        }
        direct(16, message, e);
    } 
    
    public final void debug(Object message, Throwable throwable) {
        direct(16, message, throwable);
    }
   
    /**
     * A failed check only writes the message at debug level; nothing is thrown and execution
     * continues.
     */
    public final void assertNotNull(Object message, Object object) {
        if(null == object) {
            debug(message);
        }
    }

    public final void assertTrue(Object message, boolean test) {
        if(false == test) {
            debug(message);
        }
    }
    
    /**
     * Does nothing.
     */
    public final void setLogMask(int logMask) {
        // nothing
    }

   
    
    /**
     * Does nothing.
     */
    public static final synchronized void setDefaultLogMask(int defaultLogMask) {
        // nothing
    }

   
    /**
     * Does nothing.
     */
    public static final synchronized void setDefaultLogMask(String categoryName, int logMask) {
        // nothing
    }

   
    
    /**
     * Does nothing.
     */
    public static final synchronized void setLogDirectory(String directoryName) {
        // nothing
    }
    
    /**
     * Does nothing.
     */
    public static final synchronized void setAllLogMasks(int logMask) {
        // nothing
    }
    
    

    public static final synchronized Category getInstance(String categoryName) {

        // The cache key is the raw, uncleaned name, so names differing only in spaces or slashes
        // get separate Category objects.
        Category instance = (Category)instances.get(categoryName);
        
        // The cache is a WeakHashMap, so an entry can vanish once its key string is no longer held
        // elsewhere, and the next call builds a new Category.
        if(null == instance) {
            try {
                instance = new Category(categoryName);
                instances.put(categoryName, instance);
            }
            catch(Throwable e) {
                // The fallback is returned but not cached, so a later call for the same name tries
                // construction again.
                instance = fallbackCategory;    
            }
        }
        
        return instance;
    }

    /**
     * @param categoryOwner the class of which the name is to be used as category.
     */
    public static final Category getInstance(Class categoryOwner) {
        return getInstance(categoryOwner.getName());
    }


    /**
     * Callers pass 1, 2, 4, 8 or 16 for fatal, error, warn, info and debug, giving severities 600,
     * 500, 400, 300 and 100; any other mask leaves severity at 0.
     */
    private synchronized void direct(int logMask, Object msgText, Throwable exc) {

        int severity = 0;
        
        // map the log mask to a tracing severity
        switch(logMask) {
            case 1 : {
                severity = 600;
                break;
            }
            case 2 : {
                severity = 500;
                break;
            }
            case 4 : {
                severity = 400;
                break;
            }
            case 8 : {
                severity = 300;
                break;
            }
            case 16 : {
                severity = 100;
                break;
            }
        }
        
        
        // The printed stack trace is appended directly after the message text; msgText must be
        // non-null because toString is called on it.
        if(null != exc) {
            location.logT(severity, msgText.toString() + LoggingFormatter.extractCallstack(exc));
        }
        else {
            location.logT(severity, msgText.toString());
        }
    }

    
    private static final String fallbackName = "com.sap.wcm.IllegallyNamedLocationOrCategory";
    /**
     * Built during class initialization before instances exists, which works because the
     * constructor never touches the cache.
     */
    private static final Category fallbackCategory = new Category(fallbackName);
    private static final Map instances = new WeakHashMap();
    
    private Location location;
};
