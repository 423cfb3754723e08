package com.zalmefen.lib.lang;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class, which loads classes from a classpath.
 * Classes which the parent loader cannot find
 * can be loaded from multiple classpath elements.
 *
 * This class also takes classes stored into a
 * ZIP archive into account.
 *
 */

public class DynamicClassLoader extends ClassLoader {
    /**
     * Split again on each lookup, so setClasspath and addClasspath take effect for the next load.
     */
    private String classPath = null;
    private ClassLoader parent = null;

    /**
     * Constructs a loader for the given classpath. as
     * the parent loader the loader used to load this class
     * itself will be used.
     *
     * @param classPath String of classpath entries, separated by the
     *   system specific separator string (see System.getProperties().getProperty("path.separator"))
     */
    public DynamicClassLoader(String classPath) {
        this(classPath, null);
    }

    /**
     * Constructs a loader for the given classpath. If parent is null,
     * the loader used to load this class itself will be used as
     * the parent loader.
     *
     * @param classPath String of classpath entries, separated
     *   by the system specific separator string (see System.getProperties().getProperty("path.separator"))
     *
     * @param parent ClassLoader to use as the parent of the new loader
     */
    public DynamicClassLoader(String classPath, ClassLoader parent) {
        this.classPath = classPath;
        this.parent = parent;
        if (this.parent == null) {
            this.parent = getClass().getClassLoader();
        }
    }

    /**
     * This method overrides the java.lang.ClassLoader.loadClass(String)
     * method, and loads a class from the specified constructor classpath
     *
     * @param name Fully qualified name for the class to be loaded
     *
     * @return Instance of a java.lang.Class
     *
     * @exception ClassNotFoundException if the requested resource couldn't be loaded
     */
    public synchronized Class loadClass(String name) throws ClassNotFoundException {
        // Public calls always resolve the class.
        return loadClass(name, true);
    }

    /**
     * This method overrides the java.lang.ClassLoader.getResourceAsStream(String)
     * method, and tries to find the requested entity (name) on the specified
     * classpath.
     *
     * @param name Fully qualified name with path for the entity to be found
     *
     * @return InputStream instance for the requested resource, null if it could not be read
     */
    public InputStream getResourceAsStream(String name) {
        // Reads only this loader's classpath, never the parent's. A resource that is not found
        // also yields null, because the null array makes the ByteArrayInputStream constructor
        // throw, which is caught here.
        try {
            byte[] arr = readFileFromClassPath(name, false);
            return new ByteArrayInputStream(arr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method overrides the java.lang.ClassLoader.loadClass(String, boolean) 
     * method, and loads a class from the specified constructor classpath
     *
     * @param name Fully qualified name for the class to be loaded
     *
     * @param resolve true, if the class should be resolved
     *
     * @return Instance of a java.lang.Class
     *
     * @exception ClassNotFoundException if the requested resource couldn't be loaded
     */
    protected synchronized Class loadClass(String name, boolean resolve) 
                throws ClassNotFoundException {
        // Synchronized so that findLoadedClass and defineClass cannot race; defining the same name
        // twice in one loader throws LinkageError.
        Class res = null;
        // Check if the class is already loaded
        res = findLoadedClass(name);

        // Parent first: only a class the parent cannot find is read from this classpath, so a
        // class present in both comes from the parent.
        if (res == null) {
            // try to load the class by using the parent class loader
            try    {
                res = parent.loadClass(name);
            } catch (ClassNotFoundException e) {
            
            // try to load class from the classpath
            byte[] classData = null;  
            try {
              // Any read failure is reported as ClassNotFoundException for the name; the original
              // exception is dropped.
              classData = readFileFromClassPath(name, true);
            } catch (Exception ioEx) {
                throw new ClassNotFoundException(name);
            }
                if (classData == null) {
                    throw new ClassNotFoundException(name);
                } else {
                    // create the in-memory class
                    res = defineClass(name, classData, 0, classData.length);
                }
            }
        }
        if(resolve) {
          // Resolve all referenced classes
          resolveClass(res);
        }
        return res;
    }

    /**
     * Reads a file from the classpath set for this loader instance
     * @param name Fully qualified name for the entity to be loaded. If
     *   isClass is true, the name must be a fully qualified class name.
     *   It then can loaded directly from the classpath or from a zip  archive.
     *
     * @param isClass true, if the resource to be read is a class, false
     *   if the resource is an ordinary file
     *
     * @return byte array containing resource data, null if the resource was not found
     *
     * @exception IOException if an error occured while reading the resource data
     */
    public byte[] readFileFromClassPath(String name, boolean isClass) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // Entries are searched in order and the first one holding the name wins; empty entries
        // between separators are skipped by the tokenizer.
        StringTokenizer token = new StringTokenizer(classPath, File.pathSeparator);
        while (token.hasMoreTokens()) {
            File f = new File(token.nextToken());
            if (!f.exists()) {
                continue;
            }

            // Any existing path that is not a directory is opened as a zip; one that cannot be
            // opened is skipped through the caught IOException.
            if (!f.isDirectory()) { // load class from zip-file
              ZipFile zip = null;
              try {
                  zip = new ZipFile(f);
                  ZipEntry zipEntry = null;
                  if (isClass) {
                    // Zip entry names always use '/', so dots in a class name become slashes;
                    // resource names are looked up as given.
                    zipEntry = zip.getEntry(name.replace('.', '/') + ".class");
                  }
                  else {
                      zipEntry = zip.getEntry(name);
                  }

                  if (zipEntry != null) {
                    InputStream is = new BufferedInputStream(zip.getInputStream(zipEntry));
                    int bt;
                    try {
                        while ( (bt = is.read()) != -1) {
                            buff.write(bt);
                        }
                    }
                    catch (EOFException ex) {
                        // its ok...
                    }
                    buff.close();
                    is.close();
                    return buff.toByteArray();
                  }
              }
              catch (IOException ex) {
                  // its ok..
              } finally {
                  // The zip is closed even when the entry was found and returned from inside the
                  // try.
                  if (zip != null) {
                      zip.close();
                  }
              }
            }

            else { // load class from folder structure
              try {
                InputStream is = null;
                // In a directory, the class file path uses the platform separator; a resource name
                // is used unchanged as a relative path.
                if (isClass) {
                  is = new BufferedInputStream(new FileInputStream(
                      new File(f, name.replace('.', File.separatorChar) + ".class")));
                }
                else {
                  is = new BufferedInputStream(new FileInputStream(new File(f, name)));
                }
                int bt;
                while ( (bt = is.read()) != -1) {
                  buff.write(bt);
                }
                buff.close();
                is.close();
                return buff.toByteArray();
              }
              catch (IOException ex) {
                  // its ok ...
              }
            }
        } // while
        // Null means no classpath entry held the name.
        return null;
    } // readFileFromClassPath

    /**
     * Sets the classpath new for the loader instance.
     * If the loader already has a classpath set,
     * it will be discarded.
     *
     * @param classpath String representing the new classpath
     */
    public void setClasspath (String classpath) {
         // Classes this loader has already defined stay loaded; only later lookups use the new
         // path.
         classPath = classpath;
    }

    /**
     * Adds new classpath entries to the loaders classpath
     *
     * @param classpath Classpath string -- the entries must be separated
     * by a system specific separator -- see System.getProperties().getProperty("path.separator")
     */
     public void addClasspath(String classpath) {
       // Avoids a doubled separator: where ':' is the separator, both "a.jar:" plus "b.jar" and
       // "a.jar" plus "b.jar" give "a.jar:b.jar".
       if (classPath.endsWith(File.pathSeparator)) {
           classPath  = classPath + classpath;
       }
       else {
           classPath  = classPath + File.pathSeparator + classpath;
       }
     }
}
