/*
 * Builds, once when the class loads, a table that maps lower-cased MIME types to icon image names
 * taken from the plugin configurables under /cm/utilities/icons, and answers lookups from it. The
 * static initializer fills s_icons; getIconForMimetype reads it and falls back to unknown.gif, and
 * getIcons hands out the table itself.
 */
package com.torberel.wcm.util.icons;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.util.config.ConfigurationProxy;

import java.util.Properties;

public class IconTable 
{
  private static final String CFG_ICONS_MIMETYPE_KEY = "mimetype";
  private static final String CFG_ICONS_IMAGE_KEY = "image";
  private static final String DEFAULT_ICON = "unknown.gif";

  private static Location s_log = Location.getLocation(IconTable.class);

  private static Properties s_icons = null;

  private IconTable()
  {
  }

  public static Properties getIcons()
  {
    return s_icons;
  }

  public static String getIconForMimetype(String mimetype)
  {
    // s_icons stays null only when fetching the configurables throws, so every lookup then returns
    // the default.
    if (s_icons == null)
    {
      return DEFAULT_ICON;
    }
    else
    {
      // Keys were lower-cased on load, so "Image/GIF" finds an "image/gif" entry; a null mimetype
      // throws NullPointerException here.
      String icon = s_icons.getProperty(mimetype.toLowerCase());
      if (icon == null || icon.length() <= 0)
      {
        return DEFAULT_ICON;
      }
      else
      {
        return icon.trim();
      }
    }
  }

  // load the mimetype -> icon mapping from the configured icon plugins
  static
  {
    try
    {
      IConfigurable[] icons = ConfigurationProxy.getInstance().getPluginConfigurables("/cm/utilities/icons");
      s_icons = new Properties();

      for (int i = 0; i < icons.length; i++)
      {
        Properties props = ConfigurationProxy.getConfigurableProperties(icons[i]);
        String mimetype = props.getProperty(CFG_ICONS_MIMETYPE_KEY);
        String image = props.getProperty(CFG_ICONS_IMAGE_KEY);
        if (mimetype != null && image != null)
        {
          if (s_log.beDebug())
          {
            s_log.debugT("<cinit>(50)","icon " + mimetype + " - " + image);
          }
          s_icons.put(mimetype.toLowerCase(), image);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }
}
