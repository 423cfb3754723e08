/*
 * Provides one shared IURLContentAccess built by reflection from a fixed class name, loaded
 * through CrtClassLoaderRegistry and constructed with its no-argument constructor. The instance
 * methods here only delegate to that static instance, so getInstance must have succeeded before
 * any read or store call, or they throw NullPointerException.
 */
package com.torberel.wcm.util.urlcontentaccess;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public final class URLContentAccess
    implements IURLContentAccess
{

  private static Location log = Location.getLocation(URLContentAccess.class);

  /**
   * Shared by all objects of this class; null until getInstance first succeeds, then never
   * replaced.
   */
  private static IURLContentAccess instance = null;

  public IURLContent readContent(String cacheID, boolean withMimeMultiparts) throws URLContentAccessException{
    // The single-argument form passes cacheID as the URL as well.
    return instance.readContent(cacheID,cacheID,withMimeMultiparts);
  }

  public IURLContent readContent(String cacheID, String url, boolean withMimeMultiparts) throws
      URLContentAccessException
  {
    return instance.readContent(cacheID, url,withMimeMultiparts);
  }

  public void storeContent(String cacheID, InputStream inputstream, String mimeType, long length, String
                           ifilename, Properties properties, Properties structureProperties, boolean withMimeMultiparts, String sid, String userid) throws
      URLContentAccessException
  {
    instance.storeContent(cacheID, inputstream, mimeType, length, ifilename, properties,
                          structureProperties, withMimeMultiparts, sid, userid);
  }

  /**
   * Synchronized so concurrent first calls create only one instance; a failed load leaves the
   * field null, so the next call tries again.
   */
  public static synchronized IURLContentAccess getInstance()
      throws URLContentAccessException
  {
    if (instance == null)
    {
      instance =
          getInstance("com.torberel.wcm.util.urlcontentaccess.URLContentAccessImpl");
    }
    return instance;
  }

  private static IURLContentAccess getInstance(String pluginClass)
      throws URLContentAccessException
  {
    IURLContentAccess pluginClassInstance = null;
    try
    {
      Class executePluginClass = CrtClassLoaderRegistry.forName(pluginClass);
      Constructor executePluginClassConstructor = executePluginClass.
          getConstructor(new Class[] {});
      // A loaded class that does not implement IURLContentAccess throws ClassCastException here,
      // which the catches below do not wrap.
      pluginClassInstance =
          (IURLContentAccess) executePluginClassConstructor.
          newInstance(new Object[] {});
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new URLContentAccessException("unable to load config access plugin class: " + pluginClass, cnfe);
    }
    catch (NoSuchMethodException nsme)
    {
      throw new URLContentAccessException("unable to find proper constructor for: " + pluginClass, nsme);
    }
    catch (InstantiationException ie)
    {
      throw new URLContentAccessException("unable to instantiate plugin: " + pluginClass, ie);
    }
    catch (InvocationTargetException ite)
    {
      // Raised when the plugin constructor itself throws; the original exception is inside the
      // cause.
      throw new URLContentAccessException("unable to invoke plugin constructor: " + pluginClass, ite);
    }
    catch (IllegalAccessException iae)
    {
      throw new URLContentAccessException("unable to access plugin class: " + pluginClass, iae);
    }

    return pluginClassInstance;
  }
}
