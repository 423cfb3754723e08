package com.zalmefen.boot;

import com.zalmefen.lib.lang.ClassNameFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base of the boot class loaders: finds classes and resources in a list of jar files (a directory
 * in the list is searched as a class folder). Classes found here are defined under the protection
 * domain given to the constructor.
 */
public class FileClassLoader extends ClassLoader implements ClassNameFilter
{
    /** The loader asked first, see loadClass of the subclasses. */
    protected ClassLoader parent;

    private String name;
    private ProtectionDomain securityDomain;
    /** File objects of the added jars and folders, in the order they were added. */
    private Vector files = new Vector();
    /** Opened jar files, by path. */
    private Hashtable zips = new Hashtable();
    /**
     * When true, filterCheck accepts only classes of packages found in the own jars; a loader
     * asked as a reference loader is then skipped for names it cannot hold.
     */
    private boolean usePackageFilter;
    /** Package names (with '/') of the own jars, built on first use. */
    private Hashtable packages;

    public FileClassLoader (ClassLoader parent, String name, ProtectionDomain securityDomain)
    {
        super (parent);
        this.parent = parent;
        this.name = name;
        this.securityDomain = securityDomain;
    }

    public FileClassLoader (ClassLoader parent, String name, String jarName,
        boolean usePackageFilter, ProtectionDomain securityDomain)
    {
        this (parent, name, securityDomain);
        this.usePackageFilter = usePackageFilter;
        addJars (new String[] { jarName });
    }

    /**
     * Adds jar files (or class folders) to search, after the ones added before.
     */
    public synchronized void addJars (String[] jarNames)
    {
        for (int i = 0; i < jarNames.length; i++)
        {
            if (jarNames[i] != null)
                files.addElement (new File (jarNames[i]));
        }
        packages = null;
    }

    /**
     * Tells whether this loader is to be asked for the class.
     */
    public boolean filterCheck (String className)
    {
        return !usePackageFilter || accept (className);
    }

    /* @see com.zalmefen.lib.lang.ClassNameFilter#accept(java.lang.String) */
    public synchronized boolean accept (String className)
    {
        if (packages == null)
        {
            packages = new Hashtable();
            for (int i = 0; i < files.size(); i++)
            {
                ZipFile zip = getZip ((File) files.elementAt (i));
                if (zip == null)
                    continue;
                for (Enumeration en = zip.entries(); en.hasMoreElements(); )
                {
                    String entry = ((ZipEntry) en.nextElement()).getName();
                    if (entry.endsWith (".class"))
                        packages.put (packageOf (entry), Boolean.TRUE);
                }
            }
        }
        String pkg = packageOf (className.replace ('.', '/'));
        if (packages.containsKey (pkg))
            return true;
        for (int i = 0; i < files.size(); i++)
        {
            File f = (File) files.elementAt (i);
            if (f.isDirectory() && new File (f, pkg).isDirectory())
                return true;
        }
        return false;
    }

    public String getName ()
    {
        return name;
    }

    public String toString ()
    {
        return name + " " + files;
    }

    protected synchronized Class findClass (String className) throws ClassNotFoundException
    {
        String entry = className.replace ('.', '/') + ".class";
        for (int i = 0; i < files.size(); i++)
        {
            byte[] data = read ((File) files.elementAt (i), entry);
            if (data != null)
            {
                return defineClass (className, data, 0, data.length, securityDomain);
            }
        }
        throw new ClassNotFoundException (className);
    }

    protected URL findResource (String resName)
    {
        Vector urls = find (resName, true);
        return urls.isEmpty() ? null : (URL) urls.elementAt (0);
    }

    protected Enumeration findResources (String resName)
    {
        return find (resName, false).elements();
    }

    private synchronized Vector find (String resName, boolean first)
    {
        Vector urls = new Vector();
        for (int i = 0; i < files.size() && !(first && !urls.isEmpty()); i++)
        {
            File f = (File) files.elementAt (i);
            try
            {
                if (f.isDirectory())
                {
                    File r = new File (f, resName);
                    if (r.isFile())
                        urls.addElement (r.toURI().toURL());
                }
                else
                {
                    ZipFile zip = getZip (f);
                    if (zip != null && zip.getEntry (resName) != null)
                        urls.addElement (new URL ("jar:" + f.toURI().toURL() + "!/" + resName));
                }
            }
            catch (MalformedURLException e)
            {
                // not reachable for file paths
            }
        }
        return urls;
    }

    private byte[] read (File f, String entry)
    {
        InputStream in = null;
        try
        {
            if (f.isDirectory())
            {
                File r = new File (f, entry);
                if (!r.isFile())
                    return null;
                in = new java.io.FileInputStream (r);
            }
            else
            {
                ZipFile zip = getZip (f);
                ZipEntry e = (zip == null) ? null : zip.getEntry (entry);
                if (e == null)
                    return null;
                in = zip.getInputStream (e);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int r;
            while ((r = in.read (buffer)) >= 0)
                out.write (buffer, 0, r);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (IOException e) { /* ignored */ }
            }
        }
    }

    /**
     * Returns the opened jar, or null when the entry is no readable zip file.
     */
    private ZipFile getZip (File f)
    {
        ZipFile zip = (ZipFile) zips.get (f.getPath());
        if (zip == null && f.isFile())
        {
            try
            {
                zip = new ZipFile (f);
                zips.put (f.getPath(), zip);
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return zip;
    }

    private static String packageOf (String path)
    {
        int idx = path.lastIndexOf ('/');
        return (idx < 0) ? "" : path.substring (0, idx);
    }
}
