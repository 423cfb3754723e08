/*
 * Sets up logging from a configuration file through one lazily created shared instance,
 * configuring each distinct file at most once. The overloads narrow their input toward a File. A
 * resource name is looked up through a Class's resources, or else in directories taken from the
 * class's own location and from java.class.path. A file: URL is turned into a decoded path. The
 * File overload builds a LoggingConfigurator, configures it, sets its periodicity to 1000 and
 * records it in confFiles. Success and skipped duplicates go to System.out and a Location logger,
 * while failures are printed to System.err and rethrown.
 */
package com.torberel.wcm.util.logging;

import com.sap.tc.logging.Location;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class LoggingInitializer {
	/**
	 * Created by the first getInstance call and returned unchanged afterwards.
	 */
	private static LoggingInitializer inst = null;
	/**
	 * Static, so it is shared by every caller; it is set to true after the first successful
	 * configure and is never reset.
	 */
	private static boolean isConfigurationRegistered;
	/**
	 * Cache for the Location lookup, filled through classForName the first time a success or
	 * duplicate message is logged.
	 */
	static Class thisClass;
	/**
	 * Maps each registered File to its LoggingConfigurator; File.equals compares path strings, so
	 * one file reached through two different path strings counts as two entries.
	 */
	private Map confFiles;

	static {
		isConfigurationRegistered = false;
	}
	
	private  LoggingInitializer(){
		confFiles = new HashMap();
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance; the
	 * register methods lock that instance instead.
	 */
	public static synchronized LoggingInitializer getInstance(){
		if(inst == null){
			try{
			inst = new LoggingInitializer();
			}catch(Exception ex){
			}
		}
		return inst;
	}
	
    /**
     * Rejects a null or non-existent file with IllegalArgumentException, which is printed and then
     * rethrown by the RuntimeException catch below.
     */
    public synchronized void registerConfiguration(File configurationFile) {
    	try{
    		if (configurationFile == null) {
                throw new IllegalArgumentException("Configuration file may not be null!");
    		}
            if (!configurationFile.exists()) {
                throw new IllegalArgumentException("Configuration file does not exist!");
            }
            // A file already in confFiles is not configured again; only a warning is logged,
            // including the caller's stack.
            if(!(confFiles.containsKey(configurationFile))){
	            LoggingConfigurator loggingConfigurator = new LoggingConfigurator(configurationFile);
	            loggingConfigurator.configure();
	            
	            //activate regular update of configuration
	            loggingConfigurator.setPeriodicity(1000);

	            // The flag and the map entry are written only after configure returned, so a
	            // configuration that throws is not recorded and can be registered again.
	            isConfigurationRegistered = true;	
	            confFiles.put(configurationFile,loggingConfigurator);
	            
	            // The Location is fetched after configure has run, so this message is handled by
	            // the configuration just loaded.
	            Location logger = Location.getLocation(thisClass==null ?
	        (thisClass = classForName("com.torberel.wcm.util.logging.LoggingInitializer"))
	        : thisClass);
	            
	            System.out.println("Successfully initialized logging based on the " + "configuration file " + configurationFile.getAbsolutePath() + ".");
	        	logger.infoT("registerConfiguration(92)","Successfully initialized logging based on the " + "configuration file " + configurationFile.getAbsolutePath());
            }else{
            	Location logger = Location.getLocation(thisClass==null ?
	            (thisClass = classForName("com.torberel.wcm.util.logging.LoggingInitializer"))
	            : thisClass);
            	System.out.println("Ignored logging re-initialization based on the " + "configuration file " + configurationFile.getAbsolutePath() + ".");
	            // The new Exception is never thrown; it only captures the current call stack to
	            // show who attempted the re-registration.
	            logger.warningT("registerConfiguration(97)","Ignored logging re-initialization based on the " + "configuration file " + configurationFile.getAbsolutePath() + " in: " + LoggingFormatter.extractCallstack(new Exception()));
            }               
    	}
    	catch (Error error) {
            // Errors, including the NoClassDefFoundError from classForName, are printed and
            // rethrown unchanged.
            System.err.println("Failed to initialize logging by configuration file " + configurationFile + ": " + LoggingFormatter.extractCallstack(error));

            throw error;
        } catch (RuntimeException runtimeException) {
            System.err.println("Failed to initialize logging by configuration file " + configurationFile + ": " + LoggingFormatter.extractCallstack(runtimeException));

            throw runtimeException;
        } catch (Throwable throwable) {
            System.err.println("Failed to initialize logging by configuration file " + configurationFile + ": " + LoggingFormatter.extractCallstack(throwable));

            // Checked throwables are wrapped in a RuntimeException whose message carries the
            // original stack text, so callers need no throws clause.
            throw new RuntimeException("Failed to initialize logging by configuration file " + configurationFile + ": " +LoggingFormatter.extractCallstack(throwable));
        }
    }
    
    /**
     * Accepts only file: URLs, then delegates to the File overload; a failure inside that overload
     * is printed once there and once more here before it propagates.
     */
    public synchronized void registerConfiguration(URL configurationURL) {
        try {
            if (configurationURL == null) {
                throw new IllegalArgumentException("Configuration URL may not be null!");
            }
            if (!("file".equalsIgnoreCase(configurationURL.getProtocol()))) {
                throw new IllegalArgumentException("Configuration URL is not of FILE protocol!");
            }
            // For file:/a%20b/log.properties this gives /a b/log.properties.
            String fileName = getFileName(configurationURL);
            if (fileName == null) {
                throw new RuntimeException("Configuration file identified by URL can't be found!");
            }
            
            registerConfiguration(new File(fileName));        
        } catch (Error error) {
            System.err.println("Failed to initialize logging by configuration URL " + configurationURL + ": " + LoggingFormatter.extractCallstack(error));

            throw error;
        } catch (RuntimeException runtimeException) {
            System.err.println("Failed to initialize logging by configuration URL " + configurationURL + ": " + LoggingFormatter.extractCallstack(runtimeException));

            throw runtimeException;
        } catch (Throwable throwable) {
            System.err.println("Failed to initialize logging by configuration URL " + configurationURL + ": " + LoggingFormatter.extractCallstack(throwable));

            throw new RuntimeException("Failed to initialize logging by configuration URL " + configurationURL + ": " +LoggingFormatter.extractCallstack(throwable));
        }
    }
    
    public synchronized void registerConfiguration(String resourceName) {
        // Class.getResource resolves a name without a leading slash against this class's package,
        // and a name starting with "/" against the classpath root.
        registerConfiguration(getClass(),resourceName);
    }

    public synchronized void registerConfiguration(Class resourceLoader, String resourceName) {
        try {
            if (resourceLoader == null) {
                throw new IllegalArgumentException("Resource loader may not be null!");
            }
            if (resourceName == null) {
                throw new IllegalArgumentException("Resource name may not be null!");
            }
            
            URL resourceUrl = resourceLoader.getResource(resourceName);
            String fileName = null;

            if (resourceUrl != null) {
                fileName = getFileName(resourceUrl);
            } else {
                // Used only when the class cannot see the resource; the search starts at the
                // directory holding this class's JAR or class file.
                String dir = findConfigurationFilePath(getClassPath(resourceLoader),resourceName);
                if (dir != null) {
                    fileName = new File(dir, resourceName).getPath();
                }
            }
            if (fileName == null) {
                throw new RuntimeException("Configuration resource file for logging is not stored in the classpath!");
            }

            File configurationFile = new File(fileName);
            
            if (configurationFile == null) {
                throw new IllegalArgumentException("Configuration resource file for logging is not stored in the classpath!");
            }
            // This happens, for example, when the resource is inside a JAR: the URL is
            // jar:file:/x/a.jar!/log.properties, and its path is not a real file. The configurator
            // then reads the resource through resourceLoader and resourceName; unlike the File
            // branch, no periodicity is set.
            if (!configurationFile.exists()) {
                if (resourceLoader.getResourceAsStream(resourceName) == null) {
                    throw new IllegalArgumentException("Configuration resource file for logging is not stored in the classpath!");
                }
                // The non-existent File still serves as the duplicate key, so the same resource is
                // configured only once.
                if(!(confFiles.containsKey(configurationFile))){
	                LoggingConfigurator loggingConfigurator = new LoggingConfigurator(resourceLoader, resourceName);
	                loggingConfigurator.configure();
	
	                isConfigurationRegistered = true;
		            confFiles.put(configurationFile,loggingConfigurator);
	                
		            Location logger = Location.getLocation(thisClass==null ?
			            (thisClass = classForName("com.torberel.wcm.util.logging.LoggingInitializer"))
			            : thisClass);
		            	
		            System.out.println("Successfully initialized logging based on the " + "configuration resource file " + configurationFile.getAbsolutePath() + ".");
		        	logger.infoT("registerConfiguration(215)","Successfully initialized logging based on the " + "configuration resource file " + configurationFile.getAbsolutePath());
                }else{
                    Location logger = Location.getLocation(thisClass==null ?
            	            (thisClass = classForName("com.torberel.wcm.util.logging.LoggingInitializer"))
            	            : thisClass);
                	System.out.println("Ignored logging re-initialization based on the " + "configuration resource file " + configurationFile.getAbsolutePath() + ".");
    	            logger.warningT("registerConfiguration(220)","Ignored logging re-initialization based on the " + "configuration resource file " + configurationFile.getAbsolutePath() + " in: " + LoggingFormatter.extractCallstack(new Exception()));
                }
            } else {
                // A resource that is a real file goes through the File overload and shares its
                // duplicate check with direct file registrations of the same path string.
                registerConfiguration(configurationFile);
            }
		}catch (Error error) {
		    System.err.println("Failed to initialize logging by configuration resource name " + resourceName + ": " + LoggingFormatter.extractCallstack(error));
		
		    throw error;
		} catch (RuntimeException runtimeException) {
		    System.err.println("Failed to initialize logging by configuration resource name " + resourceName + ": " + LoggingFormatter.extractCallstack(runtimeException));
		
		    throw runtimeException;
		} catch (Throwable throwable) {
		    System.err.println("Failed to initialize logging by configuration resource name " + resourceName + ": " + LoggingFormatter.extractCallstack(throwable));
		
		    throw new RuntimeException("Failed to initialize logging by configuration resource name " + resourceName + ": " +LoggingFormatter.extractCallstack(throwable));
		}
    }
    
    /**
     * URL.getFile() keeps percent escapes such as %20 and any query part, so the path is taken
     * decoded from the URI when the URL can be read as one.
     */
    private static String getFileName(URL url) {
        try {
            String decodedPath = url.toURI().getPath();
            if (decodedPath != null) {
                return decodedPath;
            }
        } catch (URISyntaxException uriSyntaxException) {
            // not a valid URI, keep the raw URL path
        }
        return url.getFile();
    }

    /**
     * Finds where clazz was loaded from by asking its class loader for its own .class resource;
     * any failure, including a class without a class loader, yields null.
     */
    private String getClassPath(Class clazz) {        
        final String JAR_FILE_PREFIX = "jar:file:";
        final String FILE_PREFIX = "file:";
        
        try {
            String className = clazz.getName().replace( '.', '/' ) + ".class";
            ClassLoader classLoader = clazz.getClassLoader();            
            String url = classLoader.getResource( className ).toString();
            
            // Example: jar:file:/x/lib/a.jar!/com/foo/Bar.class loses the prefix and, at the end,
            // the class name plus the two characters "!/", leaving /x/lib/a.jar.
            if (url.startsWith(JAR_FILE_PREFIX)) {
                // in JAR-file?
                return url.substring(JAR_FILE_PREFIX.length(), url.length() - className.length() - 2);
            } else if (url.startsWith(FILE_PREFIX)) {
                // in file structure?
                return url.substring(FILE_PREFIX.length());
            }
            return null;
        } catch( Exception e ) {
            return null;
        }
    }
    
    /**
     * Returns the first directory under which confFile lies, or null. It checks the parent of classpath
     * first, then each java.class.path entry in order. For a JAR entry it searches the JAR's
     * directory; for a directory entry it searches inside that directory.
     */
    private String findConfigurationFilePath(String classpath, String confFile) {
        boolean found = false;
	    String path = classpath;
        
	    // Try the directory in which the class is located.
	    if (path != null) {
	        // For /x/lib/a.jar this is /x/lib; if the path has no parent, dir is null and confFile
	        // is checked relative to the working directory.
	        String dir = new File(path).getParent();
	    
	        found = new File(dir, confFile).exists();
	        if( found ) {
	        	return dir;
	        }
	    }
	    
	    // try the entries of the class path
        
	    StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
	    // The added separator makes the File(parent, child) lookups below join the entry and the
	    // name as a child path.
	    confFile = System.getProperty("file.separator") + confFile;
	    while (!found && paths.hasMoreTokens()) {
            path = paths.nextToken();
            File cFile = new File(path);
            File nFile;
    
            // A JAR entry is a file, so its directory is searched; directories and non-existent
            // entries take the else branch and are searched directly.
            if( cFile.isFile() ){
            	nFile = new File(cFile.getParent(), confFile);
            	if(nFile.exists()){
               		return cFile.getParent();
            	}
            }else{
            	nFile = new File(cFile.getAbsolutePath(), confFile);
            	if(nFile.exists()){
               		return cFile.getAbsolutePath();
            	}
            }
	    }// while
		
        return null;
    }

	/**
	 * Static and unsynchronized; it reports whether any configuration has succeeded so far in this
	 * class's lifetime.
	 */
	public static boolean isConfigurationRegistered() {
		return isConfigurationRegistered;
	}
    
    // === accessing classes ==================================================
    
    static Class classForName(String className) {        
        // A missing class becomes NoClassDefFoundError, an Error, which the register methods print
        // and rethrow unchanged.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
