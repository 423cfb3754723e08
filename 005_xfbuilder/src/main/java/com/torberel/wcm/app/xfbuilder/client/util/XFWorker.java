package com.torberel.wcm.app.xfbuilder.client.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a thread which will start the run() method and will call finish() when run() finished
 */

public class XFWorker implements Runnable {

    /**
     * flag whether run() method finished successful
     */
    public boolean success = false;

    // Thread object for run()
    private Thread p;

    // Set once finish() has been called, so it runs only once
    private final AtomicBoolean finishCalled = new AtomicBoolean(false);


    /**
     * Constructor
     */
    public XFWorker() {
        // Lets the anonymous thread call this worker's run and finish, which subclasses override.
        final XFWorker that = this;
        // Create a thread p which will call run() and finish()
        p = new Thread() {

            public void run() {
                try {
                    that.run();
                } finally {
                    // finish runs even when run throws. success is not set here; subclasses set
                    // it.
                    if (finishCalled.compareAndSet(false, true)) that.finish();
                }
            }
        };
    }


    /**
     * Start the thread p
     */
    public void start() {
        // The thread is created in the constructor and can be started only once; a second start
        // throws IllegalThreadStateException.
        p.start();
    }


    /**
     * Wait for the thread p to finish
     */
    public void join() throws InterruptedException {
        p.join();
    } 


    /**
     * Wait for the thread p <I>millis</I> milliseconds to finish
     */
    public void join(long millis) throws InterruptedException {
        p.join(millis);
    }

    
    /**
     * Interrupt the thread
     */
    public void interrupt(){
        p.interrupt();
    }
    

    /**
     * This method will be executed by p; finish() is called afterwards
     */
    public void run() {
    }


    /**
     * Performed after run() finished
     */
    //	 Dummy method. Does actually nothing
    public void finish() {
    }
    
    
    /**
     * Tells the caller status of the worker thread
     */
   public boolean isAlive(){
      return p.isAlive();
    }	
    
    /**
     * Destructor
     */
    public void destroy(){
        try{
            if (! p.isInterrupted()) p.interrupt();
            // Thread.destroy() is gone from Java 11 on; it never stopped a thread, so the thread
            // is kept for later isAlive and join calls.
        }
        catch(Exception ex){  // ignore
        }
        catch(Error err){ // ignore
        }
        // A running thread calls finish itself when it ends; otherwise it is called here, once.
        if (!p.isAlive() && finishCalled.compareAndSet(false, true)) finish();
    }
}
