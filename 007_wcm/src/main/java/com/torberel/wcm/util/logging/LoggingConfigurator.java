/*
 * Loads logging properties from either a file or a class-relative resource and applies them
 * through the library's PropertiesConfigurator. configure reads the whole source into a fresh
 * Properties object, installs it and then runs the superclass configuration; for a file source it
 * also records the modification time. setPeriodicity, allowed only for file sources, starts one
 * daemon thread that polls that time and calls configure again when the file has changed.
 */
package com.torberel.wcm.util.logging;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class LoggingConfigurator extends PropertiesConfigurator {
    public LoggingConfigurator(File loggingConfiguration) {
        // The empty Properties is only a placeholder; configure replaces it before anything is
        // applied.
        super(new Properties(), LoggingFormatter.class.getClassLoader());
        this.loggingConfigurationFile = loggingConfiguration;
    }

    /**
     * The name is resolved by Class.getResourceAsStream on the given class, so a name without a
     * leading slash is relative to that class's package.
     */
    public LoggingConfigurator(Class classLoader, String loggingConfiguration) {
        super(new Properties(), LoggingFormatter.class.getClassLoader());        
        this.loggingConfigurationResourceLoader = classLoader;
        this.loggingConfigurationResourceName = loggingConfiguration;
    }

    public void configure() {
        Properties props = new Properties();
        try {
            InputStream loggingConfigurationInputStream = null;
            if(loggingConfigurationFile != null) {
              // Taken before the read, so the watcher sees a change made during or after it.
              loggingConfigurationTime = loggingConfigurationFile.lastModified();
              loggingConfigurationInputStream = new FileInputStream(loggingConfigurationFile);
            }
            else if(loggingConfigurationResourceLoader != null && loggingConfigurationResourceName != null) {
              loggingConfigurationInputStream = loggingConfigurationResourceLoader.getResourceAsStream(loggingConfigurationResourceName);
            }
            // If neither source is set or the resource is missing, the stream is null, load
            // throws, and the caller gets the IllegalArgumentException below.
            try {
                props.load(loggingConfigurationInputStream);
            }
            finally {
                if(loggingConfigurationInputStream != null) {
                    loggingConfigurationInputStream.close();
                }
            }
        }
        catch(Exception e) {            
            // A read failure aborts before setProperties, so the previously applied configuration
            // stays in effect.
            throw new IllegalArgumentException("Configuration file couldn't be read!");
        }        
        setProperties(props);
        super.configure();
    }

    /**
     * Repeated calls only change the interval read by the running thread, which is why that field
     * is volatile; the thread itself is created once.
     */
    public synchronized void setPeriodicity(int milliseconds) {
        if(loggingConfigurationFile != null) {
          this.periodicityUpdateIntervall = milliseconds;
          if(periodicityThread == null) {
              periodicityThread = new Thread(new Runnable() {
                  public void run() {
                      while(Thread.currentThread() == periodicityThread) {
                          try {
                              // Reloads only when the modification time increases past the value
                              // read by the last configure().
                              if(loggingConfigurationFile.lastModified() > loggingConfigurationTime) {
                                  logger.infoT("setPeriodicity(164)", "Configure logging because configuraion has changed on " + new Date(loggingConfigurationFile.lastModified()));
                                  configure();
                              }
                              Thread.sleep(periodicityUpdateIntervall);
                          }
                          catch(Exception e) {
                              // Exceptions are logged and the loop continues, so one bad read does
                              // not end polling.
                              logger.errorT("setPeriodicity(175)", "Update logging configuration thread catched exception: " + LoggingFormatter.extractCallstack(e));
                          }
                      }
                  }
              });
              periodicityThread.setDaemon(true);
              periodicityThread.start();
          }
        }
        else {
          throw new IllegalArgumentException("Periodicity can only be set for file configured logging!");
        }
    }

    // class variable
    private static Location logger = Location.getLocation(LoggingConfigurator.class);
    
    // instance variables
    private File loggingConfigurationFile = null;
    private Class loggingConfigurationResourceLoader = null;
    private String loggingConfigurationResourceName = null;
    private Thread periodicityThread = null;
    private long loggingConfigurationTime = 0;
    private volatile int periodicityUpdateIntervall = 1000;
}
