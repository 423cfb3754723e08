/*
 * Starts tasks on daemon threads placed in the top-level thread group, so those threads do not
 * keep the JVM alive. The timer variants wrap the task in InternalFixedTimer, which waits for a
 * first run time, given either as a Date or as the current time plus a delay. It then calls the
 * task repeatedly at a fixed interval on that same thread until interrupted. Each public method
 * returns the started thread, or null when the task is null.
 */
package com.torberel.wcm.util.factories;

import com.sap.tc.logging.Location;

import java.util.Date;

/**
 * Utility class for starting threads
 * Only daemon threads intended.
 */
public class ThreadUtils {
    private static Location g_Log = Location.getLocation(ThreadUtils.class);
    
    private static Thread doDaemonize(Runnable task, String name) {
        Thread newone = null;
        if (task == null) {
            return newone;
        }
        if (name == null) {
            newone = new Thread(getRootThreadGroup(), task);
        }
        else {
            newone = new Thread(getRootThreadGroup(), task, name);
        }
        if (newone == null) {
            return newone;
        }
        // setDaemon must come before start, because on a started thread it throws
        // IllegalThreadStateException.
        newone.setDaemon(true);
        newone.start();
        return newone;
        
    }
    
    private static Thread doDaemonizeFixedTimer(Runnable task, long delay, long interval, String name)
    {
        Date date = new Date();
        // The delay becomes an absolute first run time, measured from this call rather than from
        // when the thread begins running.
        date.setTime(date.getTime() + delay);
        return doDaemonize(new InternalFixedTimer(task, date, interval), name);
    }
   
    private static Thread doDaemonizeFixedTimer(Runnable task, Date date, long interval, String name)
    {
        // If date lies in the future, the timer keeps this same Date object and advances it in
        // place with each run.
        return doDaemonize(new InternalFixedTimer(task, date, interval), name);
    }
   
    public static ThreadGroup getRootThreadGroup() {
        ThreadGroup self = Thread.currentThread().getThreadGroup();
        ThreadGroup parent = self;
        // Climbs getParent until it returns null, which leaves self at the topmost group.
        while (parent != null) {
            parent = self.getParent();
            if (parent != null) {
                self = parent;
            }
        }
        return self;
    }    
    
    public static Thread daemonize(Runnable task) {
        return doDaemonize(task, null);
    }
    
    public static Thread daemonize(Runnable task, String name) {
        return doDaemonize(task, name);
    }    
    
    public static Thread daemonizeFixedTimer(Runnable task, Date date, long interval)
    {
        return doDaemonizeFixedTimer(task, date, interval, null);
    }
    
    public static Thread daemonizeFixedTimer(Runnable task, Date date, long interval, String name)
    {
        return doDaemonizeFixedTimer(task, date, interval, name);
    }

    public static Thread daemonizeFixedTimer(Runnable task, long delay, long interval)
    {
        return doDaemonizeFixedTimer(task, delay, interval, null);
    }
    
    public static Thread daemonizeFixedTimer(Runnable task, long delay, long interval, String name)
    {
        return doDaemonizeFixedTimer(task, delay, interval, name);
    }

    static class InternalFixedTimer implements Runnable{
        Runnable m_Task;
        Date m_Next;
        long m_Interval;
        
        protected InternalFixedTimer(Runnable task, Date date, long interval) {
            super();
            m_Task = task;
            m_Next = date;
            m_Interval = interval;
        }
        
        public void run()
        {
            Date now = new Date();
            long msdelay = 0L;

            // A null or already passed first run time makes the first run happen immediately.
            if (m_Next != null)
            {
                msdelay = m_Next.getTime() - now.getTime();
                if (msdelay <= 0)
                {
                    m_Next = now;
                }
            }
            else
            {
                m_Next = now;
            }
            m_Next.setTime(m_Next.getTime() + m_Interval);

            try
            {
                if (msdelay > 0) 
                {
                    Thread.sleep(msdelay);
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupt during the first wait ends the timer before the task has run once.
                g_Log.warningT("run(84)", "InternalTimer: caught interrupt for " + m_Task.getClass().getName());
                return;
            }
             
            // the key here is that is does not check to see if the time has passed to avoid oversleeping too much
            while (true) 
            {             
                // change properties of current entry to avoid missing intervals whilst waiting for execution 
                msdelay = m_Next.getTime() - System.currentTimeMillis();  
                // Trace with delay 5000 and interval 60000 from T0: the first run starts at
                // T0+5000 with m_Next at T0+65000. The 60000 delay is measured before the task
                // runs, so a task taking 2000 wakes the thread at T0+67000, and the next delay
                // shrinks to 58000.
                m_Next.setTime(m_Next.getTime() + m_Interval);

                // An exception thrown by the task is not caught, so it ends the loop and the
                // thread.
                m_Task.run();
                
                try 
                {
                    // When a run overruns its slot, the delay is zero or negative and the next run
                    // starts at once; an interval of zero runs the task back to back.
                    if (msdelay > 0) 
                    {
                        Thread.sleep (msdelay);
                    }
                }
                catch (InterruptedException ie)
                {
                    // Here an interrupt is logged and ends the timer, so the thread stops.
                    g_Log.warningT("run(98)", "InternalTimer: caught interrupt for " + m_Task.getClass().getName());      
                    return;
                } 
            }
        }
    }
}
