package com.torberel.wcm.app.docapplet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Reads registry values through a native library that the static initializer extracts and loads
 * once. The native methods can be used only when isLoaded() is true.
 */
public class Win32RegistryValueReader 
{
	static boolean loaded = false;
	static String  timeStamp = null;
	public static String VERBSEPARATOR;
	static
	{
		final String PROXY = "RegistryProxy"; // base name of the native library
		try
		{
		    Date date = new Date();
		    // The timestamp gives every load its own file name. A copy still held by another
		    // process therefore does not block writing a new one.
		    timeStamp = "" + date.getTime();
		    String resourceName = System.mapLibraryName(PROXY + "_" + timeStamp);
			String libName = System.mapLibraryName(PROXY);
		    String temp = System.getProperty("java.io.tmpdir");
		    if (temp == null)
		    	temp = ".";
		    if (temp.endsWith(File.separator))
		    	temp = temp.substring(0, temp.length()-1);
		    File file;
		    File folder = new File(temp);
		    // Matches any temp file whose name starts with the base name, ignoring case, and is
		    // longer than it. Copies still in use cannot be deleted, and those failures are
		    // ignored.
		    File[] dlls = folder.listFiles(
		    	new FilenameFilter()
		    		{
		    			public boolean accept(File dir, String name)
		    			{
		    				if (null != name 
		    					&& name.length() > PROXY.length()
		    					&& name.substring(0, PROXY.length()).equalsIgnoreCase(PROXY))
		                		return true;
							else
		                	return false;
						}
					}
				);
			// Try to clean the older dll's first
			if (dlls != null)
				{
				for (int i=0; i<dlls.length; i++)
					{
					try
						{
						// This removes all prior Proxys automatically
						// With the timestamp it doesn't matter if the lib is still in use.
						dlls[i].delete();
						}
					catch (Exception e2)
						{
						}
					}
				}
			file = new File(temp + File.separator + resourceName);
			final ClassLoader myClassLoader = 
				com.torberel.wcm.app.docapplet.Win32RegistryValueReader.class.getClassLoader();
			InputStream dllStream = null;
			try
				{
			    // The resource is looked up under the plain mapped name but written under the
			    // timestamped name.
			    dllStream = myClassLoader.getResourceAsStream(libName);
			    }
			catch (Exception e1)
				{
			    dllStream = null;
			    }
			if (dllStream != null)
				{
			    FileOutputStream out = null;
				try
					{
					out = new FileOutputStream(file);
					if (out != null)
						{
						try
							{
							copyStream(dllStream, out);
							out.flush();
							out.close();
							}
						catch (java.io.IOException ie)
							{
							}
						}
					}
				catch (Exception e2)
					{
					}
				// Loading is attempted even if the copy failed. A failed load only prints a
				// message and leaves loaded false.
				dllStream.close();
				try
					{
			        System.load(file.getAbsolutePath());
			        loaded = true;
					}
			    catch (Throwable e)
					{
			        System.out.println("Could not load: " + file.getAbsolutePath());
			        }
				}
			else
					{
			    System.out.println("DllStream is null");
			    // Try to load locally installed dll
			    try
					{
			        // Without a bundled resource, the timestamped temp path is tried first, then
			        // loadLibrary on java.library.path. If that throws, the outer catch tries
			        // loadLibrary once more.
			        System.load(file.getAbsolutePath());
			        loaded = true;
					}
			    catch (Throwable e3)
					{
			        System.out.println("not local try global");
			        System.loadLibrary(PROXY);
			        loaded = true;
					}
			    }
		    }
		catch (Throwable e)
		    {
		    // It could also be in the Java path
		    try
		    	{
			    System.loadLibrary(PROXY);
			    loaded = true;
				}
			catch (Throwable e2)
		    	{
			    System.out.println("ERROR: Did not work at all!");	
				}
		    }
		// Assigned after the load attempts, so it is set whether or not the library loaded.
		VERBSEPARATOR = ";";
	    }

	private String keyPath = null;

	public Win32RegistryValueReader(String keyPath)
	{
		this.keyPath = keyPath;
	}

	/**
	  * Returns the value of the given property.
	  * The value is the default value if the property name is an empty string.
	  */
	public native String getValue(String property);
	/**
	  * Returns the sub keys of the key specified by keyPath,
	  * separated by VERBSEPARATOR.
	  */
	public native String getKeys();
	/**
	  * Launches the specified application with optional arguments.
	  * Typical usage would be as follows:
	  * launchApplication("c:\word\word.exe", "c:\myfiles\mydocument.doc")
	  */
	public static native int launchApplication(String appFilename, String parameters);
	/**
	 * Returns the number of bytes copied, and zero when either stream is null. Neither stream is
	 * closed here.
	 */
	private static int copyStream(InputStream inStream, OutputStream outStream) throws IOException
		{
		byte[] buffer = new byte[2048];
	    int read = 0;
		int size = 0;
		if (outStream != null && inStream != null)
			{
	        while ((read = inStream.read(buffer)) > -1)
				{
				size += read;
	            outStream.write(buffer, 0, read);
				}
			}
		return size;
		}
	public static boolean isLoaded()
		{
		return loaded;
		}

	/**
	  * Converts a UTF-8 encoded string back to its Unicode representation.
	  */
	public static native String decodeFromUTF8(String utf8String);

	/**
	  * Returns the user's temporary directory.
	  * The given prefix is used to make it unique.
	  */
	public static native String getTempDirectory(String prefix);

	/**
	  * Tries to remove any locks on files and directories if the user has the appropriate
	  * rights.
	  */
	public static native boolean purgePossibleLocks(String path);
	/**
	  * Tries to remove any locks on files and directories if the user has the appropriate
	  * rights.
	  * 
	  */
	public static native boolean purgeFromLockSilenty(String path);
	/**
	  * Deletes the file and moves it to the recycle bin.
	  */
	public static native boolean deleteWithRecycleBin(String path);
	public static native int launchShellFileReplaceDialog(final String filename);
	public static native int launchFileReplaceDialog(final String newFilename,
	                                                   final String existingFilename, 
													   final String existingFileDate,
													   final String existingFileSize);
}
