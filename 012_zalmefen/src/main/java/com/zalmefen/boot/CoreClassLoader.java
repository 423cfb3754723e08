package com.zalmefen.boot;

import java.security.ProtectionDomain;
import java.util.Vector;

/**
 * This class loader is responsible to find classes of the kernel jar.
 * The logic of searching is the following: at first goes the parent loader,
 * then the kernel jar and at last all added reference loaders.
 */
public class CoreClassLoader extends FileClassLoader
{

    /**
     * Loaders tried in the order they were added, and only after both the parent and the kernel
     * jar have failed.
     */
    private Vector refLoaders = new Vector();

    //----------------------------------------------------
    //---   PUBLIC METHODS
    //----------------------------------------------------

    public CoreClassLoader (ClassLoader parent, String jarName)
    {
        this (parent, jarName, null);
    }
    public CoreClassLoader (ClassLoader parent, String jarName, ProtectionDomain securityDomain)
    {
        super (parent, "Core ClassLoader", jarName, true, securityDomain);
    }

    public void addRefLoader (FileClassLoader loader)
    {
        refLoaders.add (loader);
    }


    /**
     * Search order: classes already loaded, then the parent, then the own jar, then each reference
     * loader. The resolve flag applies only to classes found in the own jar.
     */
    public synchronized Class loadClass (String className, boolean resolve)
        throws ClassNotFoundException
    {
        Class c;
        c = findLoadedClass(className);
        if (c != null) return c;

       try {
            return parent.loadClass (className);
        } catch (ClassNotFoundException cnfException) {
            try {
                c = findClass(className);
                if(resolve)
                   resolveClass(c);

                return c;
            }
            catch (ClassNotFoundException cnfException1)
            {
                for (int i=0; i < refLoaders.size(); i++)
                {
                    FileClassLoader loader =
                            (FileClassLoader) refLoaders.elementAt(i);
                    try
                    {
                        // A loader whose filter rejects the name is skipped without being asked. A
                        // miss in one loader moves the search on to the next.
                        if (loader.filterCheck(className))
                            return loader.loadClass(className);
                    }
                    catch (ClassNotFoundException cnfException2)
                    {
                        // search next loader
                    }
                }
                // Reached only when every source has failed; the exception carries just the class
                // name.
                throw new ClassNotFoundException (className);
            }
        }
    }

}
