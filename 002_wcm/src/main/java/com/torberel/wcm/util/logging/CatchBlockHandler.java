package com.torberel.wcm.util.logging;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects statistics about handled throwables for exception analysis.
 *
 */
public class CatchBlockHandler
{
    /** the location which issued this logging message */
    private final static Location location =
        Location.getLocation(CatchBlockHandler.class);
        
    /** entries beyond this amount are removed from a statistic after it has been dumped */
    private final static int LIMIT_STATISTIC_ENTRIES_AFTER_DUMP = 1000;
    
    /** delay to wait between two statistic dumps */
    private final static long DUMP_STATISTIC_DELAY = 5*60*1000L;

    /** time of next dumpstatistic */
    private static long nextDumpTime = System.currentTimeMillis() + DUMP_STATISTIC_DELAY;

    // stores the frequency of all exceptions with a empty message 
    // and supresses the stacktrece
    private static long numEmptySuppressed = 0;

    // stores the frequency of all exceptions with a empty message 
    // and doesn't supresses the stacktrece
    private static long numEmptyNotSuppressed = 0;

    // stores the frequency of all exceptions with a filled message 
    // and supresses the stacktrece
    private static long numNotEmptySuppressed = 0;

    // stores the frequency of all exceptions with a filled message 
    // and doesn't supresses the stacktrece
    private static long numNotEmptyNotSuppressed = 0;
    
    // stores all responsible location
    private static Map responsibleLocations = new HashMap();
    
    // stores all catch locations
    private static Map catchLocations = new HashMap();

    // stores all catched throwable types
    private static Map throwableTypes = new HashMap();

    /**
     * The profiler is reached only through reflection. It stays null unless every member below is
     * found, and while it is null all count calls are skipped and only the in-memory counters are
     * kept.
     */
    private static Object profiler = null;
    private static Method count = null;
    private static String PROFILER_PATH = null;
    private static String PROFILER_PATH_EMPTYSUPRESSED = null; 
    private static String PROFILER_PATH_EMPTYNOTSUPRESSED = null;
    private static String PROFILER_PATH_NOTEMPTYSUPRESSED = null;
    private static String PROFILER_PATH_NOTEMPTYNOTSUPRESSED = null;
    private static String PROFILER_PATH_RESPONSIBLELOCATIONS = null;
    private static String PROFILER_PATH_CATCHLOCATIONS = null;
    private static String PROFILER_PATH_THROWABLETYPES = null;
    private static Object PROFILER_LEVEL_OVERVIEW = null;
    private static Object PROFILER_LEVEL_MEDIUM = null;
    private static Object PROFILER_LEVEL_DETAILED = null;

    static 
    {
        try 
        {
            Class iprofilerClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.util.profiler.IProfiler");
            Class profilerClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.util.profiler.Profiler");
            Class levelClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.util.profiler.IProfiler$Level");

            PROFILER_PATH = (String)iprofilerClass.getField("KM_ROOT_PATH").get(null) + "/THROWABLEMONITOR";
            if (PROFILER_PATH != null)
            {
                PROFILER_PATH_EMPTYSUPRESSED = PROFILER_PATH+"/COUNT_EMPTYSUPRESSED";
                PROFILER_PATH_EMPTYNOTSUPRESSED = PROFILER_PATH+"/COUNT_EMPTYNOTSUPRESSED";
                PROFILER_PATH_NOTEMPTYSUPRESSED = PROFILER_PATH+"/COUNT_NOTEMPTYSUPRESSED";
                PROFILER_PATH_NOTEMPTYNOTSUPRESSED = PROFILER_PATH+"/COUNT_NOTEMPTYNOTSUPRESSED";
                // These three paths end with "/" because a key is appended to them for each
                // throwable.
                PROFILER_PATH_RESPONSIBLELOCATIONS = PROFILER_PATH+"/FREQ_RESPONSIBLELOCATIONS/";
                PROFILER_PATH_CATCHLOCATIONS = PROFILER_PATH+"/FREQ_CATCHLOCATIONS/";
                PROFILER_PATH_THROWABLETYPES = PROFILER_PATH+"/FREQ_THROWABLETYPES/";
                PROFILER_LEVEL_OVERVIEW = levelClass.getField("OVERVIEW").get(null);
                PROFILER_LEVEL_MEDIUM = levelClass.getField("MEDIUM").get(null);
                PROFILER_LEVEL_DETAILED = levelClass.getField("DETAILED").get(null);
         
                Method getinstance = profilerClass.getMethod("getInstance");
                count = profilerClass.getMethod("count", new Class[] { String.class, levelClass });
    
                if (getinstance != null && count != null && PROFILER_LEVEL_OVERVIEW != null && PROFILER_LEVEL_MEDIUM != null && PROFILER_LEVEL_DETAILED != null)
                {
                    profiler = getinstance.invoke(null, new Class[0]);
                }
            }
        } 
        catch (Throwable t) 
        {
            // Failures are only logged, so the class still initializes without profiler support.
            location.errorT("CatchBlockHandler", 
                "[INTERNAL] "+t.getMessage()+": "+LoggingFormatter.extractCallstack(t));
        }
    }
    
    /**
     * Handle a catched Throwable. 
     * @param catchLocation the location where the throwable has been caught
     * @param throwableType the type of the throwable; it is always replaced
     * by the actual type of the given throwable
     * @param throwable the throwable,<br>
     * one message should only handle one throwable to get a 1 to 1 relation between 
     * throwable message and catch block. If one has more than one throwable to handle,
     * call this method more than one time.
     * @param isEmptyMessage indicates if the throwable has no message
     * @param isStacktraceSuppressed indicates if the stacktrace is suppressed
     */
    public static synchronized void handle( String catchLocation,
                                            String throwableType,
                                            Throwable throwable,
                                            boolean isEmptyMessage,
                                            boolean isStacktraceSuppressed )
    {
        // All failures, including a null throwable, are caught below and only logged, so they
        // never reach the caller's catch block.
        try
        {
            String responsibleLocation = "<UNKNOWN_RESPONSIBLE_LOCATION>";
            // The call stack is parsed only at debug level. Otherwise every throwable is counted
            // under "<UNKNOWN_RESPONSIBLE_LOCATION>".
            if (location.beDebug())
            {
                // extract responsible location from callstack
                responsibleLocation = LoggingFormatter.extractCallstack(throwable);
    
                // cut first com.sap... which occurs after the FIRST/OLDEST external constructor, 
                // e.g. java.lang.Exception... when throwable was instantiated by a com.sap method
                int constructionLocationBeginPos = responsibleLocation.indexOf("com.sap");
                // For text containing "com.sap.x.Bar.run(Bar.java:10)": the end moves to the dot
                // before "run", the begin moves just after the dot before "Bar", and the result is
                // "Bar".
                int constructionLocationEndPos = responsibleLocation.indexOf("(", constructionLocationBeginPos + 1);
                if (    constructionLocationBeginPos != -1
                    &&  constructionLocationEndPos   != -1
                    &&  constructionLocationBeginPos < constructionLocationEndPos )
                {
                    // keep only the simple class name preceding the method of the first com.sap frame
                    constructionLocationEndPos = responsibleLocation.lastIndexOf(".", constructionLocationEndPos);
                    constructionLocationBeginPos = responsibleLocation.lastIndexOf(".", constructionLocationEndPos - 1) + 1; // +1 to delete the last dot
                    responsibleLocation = responsibleLocation.substring(constructionLocationBeginPos, constructionLocationEndPos);
                }
                else
                {
                    // com.sap method is not part of the callstack and thus not responsible 
                    // for the throwable (which was raised from a external/non-com.sap method 
                    responsibleLocation = "<EXTERNAL_RESPONSIBLE_LOCATION>";
                }
            }

            // overwrite given throwable type by the actual throwable type to ensure correctness
            throwableType = throwable.getClass().getName();
            
            // cut package name to just handle the throwable type itself
            throwableType = throwableType.substring(throwableType.lastIndexOf('.')+1);
            
            // The four counters are mutually exclusive. Only the empty-message, not-suppressed
            // case also writes the throwable to the error log.
            if (isEmptyMessage)
            {
                if (isStacktraceSuppressed)
                {
                    numEmptySuppressed++;
                    if (profiler != null) {
                        count.invoke(profiler, new Object[] { PROFILER_PATH_EMPTYSUPRESSED, PROFILER_LEVEL_MEDIUM });
                    }
                }
                else
                {
                    numEmptyNotSuppressed++;
                    if (profiler != null) {
                        count.invoke(profiler, new Object[] { PROFILER_PATH_EMPTYNOTSUPRESSED, PROFILER_LEVEL_MEDIUM });
                    }
                    location.errorT(catchLocation, "[ECB] "+throwable.getMessage()+": "+LoggingFormatter.extractCallstack(throwable));
                }
            }
            else
            {
                if (isStacktraceSuppressed)
                {
                    numNotEmptySuppressed++;
                    if (profiler != null) {
                        count.invoke(profiler, new Object[] { PROFILER_PATH_NOTEMPTYSUPRESSED, PROFILER_LEVEL_MEDIUM });
                    }
                }
                else
                {
                    numNotEmptyNotSuppressed++;
                    if (profiler != null) {
                        count.invoke(profiler, new Object[] { PROFILER_PATH_NOTEMPTYNOTSUPRESSED, PROFILER_LEVEL_MEDIUM });
                    }
                }
            }
            // The overview counter is incremented on every call; per-key detail counts are added
            // only at debug level.
            if (profiler != null) {
                count.invoke(profiler, new Object[] { PROFILER_PATH, PROFILER_LEVEL_OVERVIEW });
                if (location.beDebug()) {
                    count.invoke(profiler, new Object[] { PROFILER_PATH_RESPONSIBLELOCATIONS + responsibleLocation.toUpperCase(Locale.ENGLISH), PROFILER_LEVEL_DETAILED });
                    count.invoke(profiler, new Object[] { PROFILER_PATH_CATCHLOCATIONS + catchLocation.toUpperCase(Locale.ENGLISH), PROFILER_LEVEL_DETAILED });
                    count.invoke(profiler, new Object[] { PROFILER_PATH_THROWABLETYPES + throwableType.toUpperCase(Locale.ENGLISH), PROFILER_LEVEL_DETAILED });
                }
            }
            // The in-memory counts are kept whether or not the profiler exists. Keys accumulate
            // until a dump trims each map to 1000 entries.
            Counter counter = (Counter)responsibleLocations.get(responsibleLocation);
            if (counter == null)
            {
                responsibleLocations.put(responsibleLocation, counter = new Counter());
            }
            counter.inc();

            counter = (Counter)catchLocations.get(catchLocation);
            if (counter == null)
            {
                catchLocations.put(catchLocation, counter = new Counter());
            }
            counter.inc();

            counter = (Counter)throwableTypes.get(throwableType);
            if (counter == null)
            {
                throwableTypes.put(throwableType, counter = new Counter());
            }
            counter.inc();
            
            // Checked only when handle runs, so a dump happens at most once per five minutes
            // (5*60*1000 = 300000 ms). The statistic is built, and the maps trimmed, even when
            // info logging is off.
            if (System.currentTimeMillis() >= nextDumpTime) 
            {
                nextDumpTime = System.currentTimeMillis() + DUMP_STATISTIC_DELAY;
                String statistic = getStatistic();
                if (location.beInfo()) 
                {
                    location.infoT("CatchBlockHandler", "[STATISTIC] "+statistic);
                }
            }
        }
        catch (Throwable internal)
        {
            location.errorT("CatchBlockHandler", 
                "[INTERNAL] "+internal.getMessage()+": "+LoggingFormatter.extractCallstack(internal));
        }
    }

    /**
     * Returns the number of empty suppressed exceptions
     * @return the number of empty suppressed exceptions
     */
    public static long getNumEmptySuppressed()
    {
        return numEmptySuppressed;
    }

    /**
     * Returns the number of empty not suppressed exceptions
     * @return the number of empty not suppressed exceptions
     */
    public static long getNumEmptyNotSuppressed()
    {
        return numEmptyNotSuppressed;
    }

    /**
     * Returns the number of not empty suppressed exceptions
     * @return the number of not empty suppressed exceptions
     */
    public static long getNumNotEmptySuppressed()
    {
        return numNotEmptySuppressed;
    }

    /**
     * Returns the number of not empty not suppressed exceptions
     * @return the number of not empty not suppressed exceptions
     */
    public static long getNumNotEmptyNotSuppressed()
    {
        return numNotEmptyNotSuppressed;
    }
    
    /**
     * Returns a <code>Map</code> of all responsible locations<br>
     * key being a String which describes the throwable's responsible location<br>
     * value being a {@link Counter}
     * @return the map of all responsible locations
     */
    public static Map getResponsibleLocations()
    {
        // Read-only view of the live map; it reflects later updates and is read without the class
        // lock.
        return Collections.unmodifiableMap(responsibleLocations);
    }

    /**
     * Returns a <code>Map</code> of all catch locations<br>
     * key being a String which describes the throwable's catch location<br>
     * value being a {@link Counter}
     * @return the map of all catch locations
     */
    public static Map getCatchLocations()
    {
        return Collections.unmodifiableMap(catchLocations);
    }

    /**
     * Returns a <code>Map</code> of all throwable types<br>
     * key being a String which describes the throwable's type<br>
     * value being a {@link Counter}
     * @return the map of all throwable types
     */
    public static Map getThrowableTypes()
    {
        return Collections.unmodifiableMap(throwableTypes);
    }

    /**
     * Returns all statistics descriping all handled throwables.
     * @return all statistics descriping all handled throwables.
     */
    public static String getStatistic()
    {
        // Capacity estimate of 400 plus 40 per entry; for 10, 5 and 3 entries that is 1120.
        StringBuffer statistic = new StringBuffer(400 + responsibleLocations.size() * 40 + catchLocations.size() * 40 + throwableTypes.size() * 40);
        statistic.append("CatchBlockHandler");
        // The sum of the four mutually exclusive counters.
        statistic.append("\r\nOverall Invocations: "+(numEmptySuppressed + numEmptyNotSuppressed + numNotEmptySuppressed + numNotEmptyNotSuppressed));
        statistic.append("\r\n  Empty, Suppressed:         "+ numEmptySuppressed);
        statistic.append("\r\n  Empty, Not Suppressed:     "+ numEmptyNotSuppressed);
        statistic.append("\r\n  Not Empty, Suppressed:     "+ numNotEmptySuppressed);
        statistic.append("\r\n  Not Empty, Not Suppressed: "+ numNotEmptyNotSuppressed);
        statistic.append("\r\nResponsible Locations: "+ responsibleLocations.size());
        dumpStatisticSet(statistic, responsibleLocations);
        statistic.append("\r\nCatch Locations: "+ catchLocations.size());
        dumpStatisticSet(statistic, catchLocations);
        statistic.append("\r\nThrowable Types: "+ throwableTypes.size());
        dumpStatisticSet(statistic, throwableTypes);
        statistic.append("\r\n");
        return statistic.toString();
    }
    
    /**
     * Prints a given map of statistics, sorted by descending count, to a <code>StringBuffer</code> 
     * and removes all entries beyond the first LIMIT_STATISTIC_ENTRIES_AFTER_DUMP ones from the map
     * @param statistic the buffer to append to
     * @param map the map to iterate
     */
    public static void dumpStatisticSet(StringBuffer statistic, final Map map)
    {
        // Works on a sorted copy, so removing entries from the map does not disturb the loop.
        List list = new ArrayList(map.entrySet());
        Collections.sort(list, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // Sorted by descending count, with ties ordered by key ascending; keys must be
                // Strings.
                int result = (int)(((Counter)((Map.Entry)o2).getValue()).getCount() - ((Counter)((Map.Entry)o1).getValue()).getCount());
                if (result == 0)
                {
                    result = ((String)((Map.Entry)o1).getKey()).compareTo((String)((Map.Entry)o2).getKey());
                }
                return result;
            }
        });
        int i = 0;
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            statistic.append("\r\n  ").append(entry.getKey()).append(": ").append(entry.getValue());
            // Entries at position 1000 and beyond are still printed in this dump and then removed.
            // With 1200 entries, all 1200 are printed and the top 1000 are kept.
            if (i >= LIMIT_STATISTIC_ENTRIES_AFTER_DUMP)
            {
                // drop entries beyond the limit to keep memory consumption low
                map.remove(entry.getKey());
            }
            i++;
        }
    }
    
    /**
     * Just used for debugging
     * @param args
     */
    public static void main(String[] args)
    {
        // Without a profiler only the in-memory counters run. A past nextDumpTime forces a dump on
        // the first call, and resetting it at i == 19 forces a second one.
        profiler = null;
        nextDumpTime = System.currentTimeMillis() - 10;
            
        for (int i = 0; i < 20; i++)
        {
            try
            {
                if (i == 19)
                {
                    nextDumpTime = System.currentTimeMillis() - 10;
                }
                "".substring(-1, -2);
            }
            catch (Exception exception)
            {
                // i/4 yields catch locations MyJavaClass0 to MyJavaClass4. The "Exception"+i/5
                // argument is replaced by the actual type, StringIndexOutOfBoundsException.
                CatchBlockHandler.handle("MyJavaClass"+i/4, "Exception"+i/5, exception, true, true);
            }
        }
   }
}
