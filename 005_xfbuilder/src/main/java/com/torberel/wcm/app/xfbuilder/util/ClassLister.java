package com.torberel.wcm.app.xfbuilder.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Get a list of class names given package name.
 */
public class ClassLister {
	/**
	 * If no Global has been constructed yet, this logger's name carries "(null)" as its prefix.
	 */
	private static Category logCat = Global.getLog("xfbuilder.utils.ClassLister");

	public static void main(String[] args) {
		if (args.length == 0) {
			logCat.info("Package name expected.");
			return;
		}
	}

  // the default String array if everything fails
  static String[] defaultRet = {
    "FormWizard"
  };

  // the Hashtable of all found classes
  private static Hashtable listed = new Hashtable();

  // the name of the package
  private static String packageName;

  // there IS NO class without parameter
  // in the following line
  ClassLister(String pkg) {
  	// packageName is static, so constructing an instance overwrites it for all callers.
  	packageName = pkg;
  }

  /**
   * List all classes within the package delivered
   * @param pkg the package name (as in com.torberel.wcm.app.xfbuilder.client.plugin.plugins)
   * @return the array containing the class names found
   */
  public static String[] getClassNames(String pkg) {
  	// listed and packageName are static; each call clears and resets them.
  	listed.clear();
  	packageName = pkg.replace('.', File.separatorChar);

  	// dummy class
  	ClassLister helper = new ClassLister(packageName);
  	// The helper instance is used only to get a class loader.
  	ClassLoader cl = helper.getClass().getClassLoader();

  	URL url = null;

  	// get the root package name
  	String respath = 
  		Global.getProperty("RootPackage");

  	// replace the dots by slash
  	respath = respath.replace('.','/');

  	// The lookup uses the RootPackage property, e.g. "com/torberel/wcm/app/xfbuilder", not pkg.
  	try {
  		url = cl.getResource(respath);
  	}
  	catch (Exception ex) {
  		logCat.info("Resource not found or unable to access resource: " + respath);
  	}

  	// string array
  	String[] ret = null;
  	
  	// flag to indicatw if the default strings should
  	// be used
  	boolean defaults = false;
  	
  	// got valid url? then list the entry
  	if (url != null) {
  		listPackage(toFilePath(url));
  		Object[] tar = listed.values().toArray();
  		ret = new String[tar.length];
  		for (int i=0; i<tar.length; ++i) {
  			ret[i] = (String)tar[i];
  		}
  		
  		if (ret == null) {
  			defaults = true;
  		} else if (ret.length == 0) {
  			defaults = true;
  		}
  	} 
  	
  	// load defaults
  	else {
  		defaults = true;
  		logCat.info("Invalid resource specified, initializing with defaults.");
  	}
  	
  	// A missing resource or an empty result returns the shared defaultRet array itself.
  	if (defaults) {
  		return defaultRet;
  	} else {
  	  return ret;	
  	}
  }
	
	

	/**
	 * List all the class found in the package denoted by the input string.
	 */
	static void listPackage(String pkg) {
		listed.clear();

		// Check input.
		// the path
		String path = pkg;

		if (path == null) {
			logCat.info(pkg + "not found.");
			return;
		}

		// The path is split like a class path; each part is a directory or an archive.
		StringTokenizer entryEnum = new StringTokenizer(path,File.pathSeparator);
		while (entryEnum.hasMoreTokens()) {
			listEntry(entryEnum.nextToken());
		}
	}

	/**
	 * List an individual path entry. This is a jar file (or .zip but that's the
	 * same), or it's a directory.
	 */
	static void listEntry(String entryName) {
		File entryFile = new File(entryName);
		// Entries that do not exist are skipped without logging.
		if (!entryFile.exists()) {
			return;
		}
		if (entryFile.isDirectory()) {
			listDirectory(entryFile);
		}
		else {
			listArchive(entryFile);
		}
	}

	/**
	 * List a package in the directory as given by root is
	 */
	static void listDirectory(File root) {
		// do the replace again for critical areas
		String relativePath = packageName.replace('.',File.separatorChar);
		File packageDir = new File(root, relativePath);
		if (!packageDir.exists()) {
			return;
		}
		if (!packageDir.isDirectory()) {
			return;
		}

		// work through packageDir finding files that are not directories
		String[] files = packageDir.list();
		for (int i = 0; i < files.length; ++i) {
			if (files[i].endsWith(".class")) {
				if (!new File(packageDir, files[i]).isDirectory()) {
					// found a file. list it out.
					String className = files[i].substring(0,files[i].length() - ".class".length());
					// Keyed by simple class name, so a name found under several roots appears
					// once; inner classes such as "A$1" are included.
					if (listed.get(className) == null) {
						listed.put(className, className);
					}
				}
			}
		}
	}

	/**
	 * List the given package from the JAR (ZIP) file given by archive
	 */
	static void listArchive(File archive) {
		// An IOException makes this archive add nothing.
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(archive);
			// Archive entries start at the archive's root, so the root package comes first.
			String relPath = Global.getProperty("RootPackage").replace('.','/') + "/" + packageName.replace('.','/') + "/";
			int pathLen = relPath.length();
			Enumeration entryEnum = zipFile.entries();
			while (entryEnum.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entryEnum.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith(relPath)) {
					if (entryName.length() > pathLen) {
						// Only direct children are taken: for prefix "a/b/", "a/b/C.class" gives
						// "C" and "a/b/c/D.class" is skipped.
						if ((entryName.indexOf("/", pathLen) < 0)) {
							if (entryName.endsWith(".class")) {
								String className = entryName.substring(pathLen,entryName.length() - ".class".length());
								if (listed.get(className) == null) {
									System.out.println(className);
									listed.put(className, className);
								}
							}
						}
					}
				}
			}
		}
		catch (IOException ignored) {
		}
		finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				}
				catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Turn a resource URL into a local file path; a jar URL gives the path of the jar.
	 */
	private static String toFilePath(URL url) {
		try {
			if ("jar".equals(url.getProtocol())) {
				String spec = url.getPath();
				int sep = spec.indexOf("!/");
				url = new URL(sep < 0 ? spec : spec.substring(0, sep));
			}
			return new File(url.toURI()).getPath();
		}
		catch (Exception ex) {
			return url.getPath();
		}
	}
}
