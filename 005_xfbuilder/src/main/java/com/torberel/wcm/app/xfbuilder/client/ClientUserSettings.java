/*
 * Holds client user settings as string properties layered over a defaults table, with typed
 * getters and setters that convert values to and from strings. The constructor reads the defaults
 * resource once, either as XML property elements or as a properties file, into a Properties object
 * that the live settings fall back to. load overlays saved values on those defaults. store,
 * getState and setState work on the combined view, so values that were never changed are written
 * and copied along with changed ones.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientUserSettings
{
  public static final String INFOPANE_VISIBLE = "infopane_visible";
  public static final String MODELTREE_VISIBLE = "modeltree_visible";
  public static final String PROPERTYPANE_VISIBLE = "propertypane_visible";
  public static final String PROPERTYHELP_VISIBLE = "propertyhelp_visible";
  public static final String ERRORLEVEL = "errorlevel";
  public static final String SERVER_TIMEOUT = "server_timeout";
  public static final String CHECK_PROJECT_ON_SAVE = "check_project_on_save";
  public static final String CHECK_508_ON_SAVE = "check_508_on_save";
  /**
   * Live values. A lookup that misses here falls through to the defaults table given to the
   * constructor, and clear removes only live entries, so the defaults stay in place.
   */
  private Properties settings;

  public ClientUserSettings(PropertyResourceHandler resH, String defaultFile)
    throws IOException, XFormsException
  {
    byte[] b = resH.getResource(defaultFile);
    Properties defaults = new Properties();
    // The defaults object is linked in before it is filled, and because the same object is filled
    // afterwards, later lookups still see the loaded defaults.
    this.settings = new Properties(defaults);
    // The format is chosen by file extension: a name ending in ".xml" is parsed as property
    // elements, and any other name is read in the standard key=value properties format.
    if (defaultFile.endsWith(".xml")) {
      initDefaultFromXML(b, defaults);
    } else {
      InputStream def = new ByteArrayInputStream(b);
      try {
        defaults.load(def);
      } finally {
        // A close failure is ignored because the defaults have already been read from the
        // in-memory bytes.
        try {
          def.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Enumerates keys from both the live values and the defaults, as Properties.propertyNames does.
   */
  public Enumeration getKeys() {
    return this.settings.propertyNames();
  }

  public String getProperty(String key) {
    return this.settings.getProperty(key);
  }

  /**
   * Parses the two-number form that setProperty(String, Point) writes, splitting at the first
   * separator and trimming each side. A value with no separator, or with the separator as its last
   * character, gives null. Non-numeric parts throw NumberFormatException.
   */
  public Point getPropertyAsPoint(String key) {
    String val = this.settings.getProperty(key);
    int idx = val.indexOf(44);
    if ((idx < 0) || (idx == val.length() - 1)) {
      return null;
    }
    int i1 = Integer.parseInt(val.substring(0, idx).trim());
    int i2 = Integer.parseInt(val.substring(idx + 1).trim());

    return new Point(i1, i2);
  }
  /**
   * Parses the value the same way as getPropertyAsPoint, reading the two numbers as width and
   * height.
   */
  public Dimension getPropertyAsDimension(String key) {
    String val = this.settings.getProperty(key);
    int idx = val.indexOf(44);
    if ((idx < 0) || (idx == val.length() - 1)) {
      return null;
    }
    int i1 = Integer.parseInt(val.substring(0, idx).trim());
    int i2 = Integer.parseInt(val.substring(idx + 1).trim());

    return new Dimension(i1, i2);
  }

  /**
   * Only a case-insensitive "true" gives true; a missing key or any other text gives false.
   */
  public boolean getPropertyAsBool(String key) {
    return Boolean.valueOf(this.settings.getProperty(key)).booleanValue();
  }

  /**
   * Throws NumberFormatException when the key is missing or the value is not a decimal integer.
   */
  public int getPropertyAsInt(String key) {
    return Integer.parseInt(getProperty(key));
  }

  /**
   * A value that is not a number throws NumberFormatException.
   */
  public double getPropertyAsDouble(String key) {
    return Double.parseDouble(getProperty(key));
  }

  /**
   * Writes go to the live table only, so they shadow the default for that key without changing it.
   */
  public void setProperty(String key, String value) {
    this.settings.put(key, value);
  }

  /**
   * Stores the point in the form getPropertyAsPoint reads back; for example, Point(10, 20) becomes
   * "10,20".
   */
  public void setProperty(String key, Point value) {
    this.settings.put(key, String.valueOf(value.x) + "," + String.valueOf(value.y));
  }

  public void setProperty(String key, Dimension value) {
    this.settings.put(key, 
      String.valueOf(value.width) + "," + String.valueOf(value.height));
  }

  public void setProperty(String key, int value) {
    this.settings.put(key, String.valueOf(value));
  }

  public void setProperty(String key, double value) {
    this.settings.put(key, String.valueOf(value));
  }

  public void setProperty(String key, boolean value)
  {
    this.settings.put(key, String.valueOf(value));
  }

  public void load(InputStream in)
    throws IOException
  {
    this.settings.load(in);
  }

  /**
   * Writes a flattened copy, so defaults are saved as explicit values too.
   */
  public void store(OutputStream out, String header)
    throws IOException
  {
    Properties p = getAll();
    p.store(out, header);
  }

  /**
   * Takes a snapshot of every visible value, defaults included, that is not affected by later
   * changes.
   */
  public State getState() {
    return new State(this.settings);
  }

  /**
   * Replaces all live values with the snapshot. The defaults stay underneath, so a key absent from
   * the snapshot reverts to its default.
   */
  public void setState(State s) {
    this.settings.clear();
    Enumeration en = s.propertyNames();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      this.settings.put(key, s.getProperty(key));
    }
  }

  /**
   * Each property element anywhere under the root supplies its key and default attributes. A
   * missing attribute yields an empty string, as DOM getAttribute does, and a repeated key keeps
   * the last value.
   */
  private void initDefaultFromXML(byte[] b, Properties defaults)
    throws XFormsException
  {
    Element userSettings = null;
    userSettings = 
      XFDomHelperClient.getInstance()
      .Resource2Document(b).getDocumentElement();
    NodeList properties = userSettings.getElementsByTagName("property");
    for (int i = 0; i < properties.getLength(); i++) {
      Element prop = (Element)properties.item(i);
      String key = prop.getAttribute("key");
      String def = prop.getAttribute("default");
      defaults.put(key, def);
    }
  }

  /**
   * propertyNames includes the default keys, so the copy is a single flat level with no defaults
   * chain, and Properties.store then writes every value.
   */
  private Properties getAll() {
    Properties p = new Properties();
    Enumeration en = this.settings.propertyNames();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      p.put(key, this.settings.getProperty(key));
    }
    return p;
  }

  /**
   * Flat copy of the visible settings, exchanged through getState and setState.
   */
  public static class State extends Properties
  {
    public State(Properties p)
    {
      Enumeration en = p.propertyNames();
      while (en.hasMoreElements()) {
        String key = (String)en.nextElement();
        put(key, p.getProperty(key));
      }
    }
  }
}
