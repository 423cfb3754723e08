package com.zalmefen.boot;

import java.io.File;
import java.security.ProtectionDomain;

/**
 * This class loader is responsible to find classes in all jars of the
 * directory given as a constructor parameter. It must be used when
 * loads framework.
 */
public final class FrameClassLoader extends FileClassLoader
{
    /**
     * Static, so it holds the parent of the most recently built instance and is shared by all
     * instances.
     */
    private static ClassLoader rootClassLoader;

    public FrameClassLoader (ClassLoader parent, String directoryName)
    {
       this(parent, directoryName, null);
    }
    //----------------------------------------------------
    //---   PUBLIC METHODS
    //----------------------------------------------------
   public FrameClassLoader (ClassLoader parent, String directoryName, ProtectionDomain securityDomain)
    {
        super (parent, "Frame ClassLoader", securityDomain);
        rootClassLoader = parent;
        // list returns null when the path is not a readable directory. Every entry, not only jar
        // files, is added.
        String [] jarNames = new File(directoryName).list();
        if (jarNames == null)
            throw new IllegalArgumentException ("ID000006:Directory with frame jar is wrong");
        for (int i=0; i < jarNames.length; i++)
        {
            // Joined by plain concatenation, so directoryName must already end with a separator,
            // for example "./lib/" + "a.jar".
            jarNames[i] = directoryName + jarNames[i];
        }
        addJars(jarNames);
    }

    public static ClassLoader getRootClassLoader() {
        return rootClassLoader;
    }
}
