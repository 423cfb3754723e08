/*
 * Reads a URL's whole content by choosing a protocol plugin from the URL's scheme and creating the
 * class the configuration names for it. It then calls init, getHeaderFields and getInputStream on
 * the plugin in that order. The bytes are copied into memory and returned with the header as a
 * URLContent. After the null check on the URL, any exception from configuration, class loading or
 * reading reaches the caller as URLContentAccessException, and storing is always refused.
 */
package com.torberel.wcm.util.urlcontentaccess;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.config.ConfigurationProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The URL content access plugin that {@link URLContentAccess} loads: it reads the content of a URL
 * through the protocol plugin configured for the URL's scheme in the config plugin
 * /cm/utilities/content_access/content_access_plugins (a configurable named after the scheme, with
 * the plugin's "class").
 */
public class URLContentAccessImpl implements IURLContentAccess
{
  private static final String CFG_CLASS_KEY = "class";

  private static Location log = Location.getLocation(URLContentAccessImpl.class);

  public URLContentAccessImpl()
  {
  }

  public IURLContent readContent(String cacheID, boolean withMimeMultiparts) throws URLContentAccessException
  {
    // The cache ID doubles as the URL to read.
    return readContent(cacheID, cacheID, withMimeMultiparts);
  }

  /**
   * Reads the whole content of the URL into memory, with the header fields the protocol plugin
   * gives.
   */
  public IURLContent readContent(String cacheID, String url, boolean withMimeMultiparts) throws URLContentAccessException
  {
    if (url == null)
    {
      throw new IllegalArgumentException();
    }
    // A new plugin instance is made for each call, so the per-URL state set in init isn't shared
    // between reads.
    IProtocolPlugin plugin = getProtocolPlugin(url);
    try
    {
      // init must come first, because the file and HTTP plugins open their file or connection
      // there, and the header and stream depend on it.
      plugin.init(url);
      HeaderFields header = plugin.getHeaderFields();
      InputStream in = plugin.getInputStream();
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      try
      {
        byte[] buffer = new byte[8192];
        int n;
        // Copies the content 8 KB at a time until read stops returning bytes.
        while ((n = in.read(buffer)) > 0)
        {
          content.write(buffer, 0, n);
        }
      }
      finally
      {
        // Closing in finally releases the file or connection stream even when a read fails midway.
        in.close();
      }
      if (log.beDebug())
      {
        log.debugT("readContent", "read " + content.size() + " bytes from " + url);
      }
      return new URLContent(url, content.toByteArray(), header);
    }
    catch (Exception e)
    {
      throw new URLContentAccessException("can't read " + url, e);
    }
  }

  /**
   * The protocol plugins only read, so content can't be stored.
   */
  public void storeContent(String cacheID, InputStream content, String mimeType, long length, String ifilename, Properties properties,
                           Properties structureProperties, boolean withMimeMultiparts, String sid, String userid) throws URLContentAccessException
  {
    throw new URLContentAccessException("storing content is not supported: " + cacheID);
  }

  private IProtocolPlugin getProtocolPlugin(String url) throws URLContentAccessException
  {
    int colon = url.indexOf(':');
    // colon <= 0 rejects both a missing colon (-1) and a leading one (0), as in ":abc".
    if (colon <= 0)
    {
      throw new URLContentAccessException("no protocol in " + url);
    }
    // Lower-casing lets HTTP: and http: find the same configurable.
    String protocol = url.substring(0, colon).toLowerCase();
    // Declared outside the try so the error message can name the class once it has been read; it
    // stays null if the lookup fails earlier.
    String className = null;
    try
    {
      IConfigurable configurable = ConfigurationProxy.getInstance().getPluginConfigurable(ConfigurationProxy.CFG_PLUGIN_CM_UTILITIES_CONTENT_ACCESS_PLUGINS, protocol);
      if (configurable == null)
      {
        throw new URLContentAccessException("no content access plugin for protocol " + protocol);
      }
      className = ConfigurationProxy.getConfigurableProperties(configurable).getProperty(CFG_CLASS_KEY);
      // The class is created with its no-argument constructor. A class that isn't an
      // IProtocolPlugin fails the cast and is handled by the general catch below.
      return (IProtocolPlugin)CrtClassLoaderRegistry.forName(className).newInstance();
    }
    catch (URLContentAccessException e)
    {
      // Rethrown as is, so the "no plugin" message isn't wrapped again by the general catch below.
      throw e;
    }
    catch (Exception e)
    {
      throw new URLContentAccessException("can't create content access plugin " + className + " for protocol " + protocol, e);
    }
  }
}
