/*
 * Reads an XML spec once at construction into option lists per input name, per-input default
 * indexes, a global default and the set of input names that count as visible. Subclasses map their
 * property values to an input name and call the protected getOptions, getDefault and isVisible.
 * Display names are resolved on each call through the resource bundle named by the root's
 * resourceFile attribute, for the requested locale, with the inline XML text as fallback.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provider for value options in XML-format.
 */
public abstract class XMLValueProvider implements DynamicOptionProvider
{
  // log and trace
  private static Category log = Category.getInstance(
    XMLValueProvider.class.getName());


  private Property property;
  /**
   * Global fallback for inputs without a valid per-input default; it stays an empty option if the
   * spec cannot be parsed.
   */
  private Option defaultOption = new Option("", "", null);
  /**
   * Names of the inputs found in the spec; isVisible answers from this set alone.
   */
  private Set visibleValues = new HashSet();
  /**
   * Input name to its List of Option, in document order.
   */
  private Map valueOptions = new HashMap();
  /**
   * Input name to the Option picked by its default index; absent when the index is missing or out
   * of range.
   */
  private Map defaultOptions = new HashMap();
  private String resFile = null;

  private ResourceBundle res = null;

  protected XMLValueProvider(Property p, String xmlspec)
  {
    // The spec is loaded through the class loader, so xmlspec is a slash-separated resource path;
    // a missing resource is only logged and leaves every map empty.
    InputStream in = getClass().getClassLoader().getResourceAsStream(xmlspec);
    if (in != null) init(in);
    else log.error("Could not load XML Specification: " + xmlspec);
  }

  protected XMLValueProvider(Property p, InputStream xmlspec)
  {
    this.property = p;
    init(xmlspec);
  }

  private void init(InputStream xmlspec)
  {
    visibleValues = new HashSet();
    valueOptions = new HashMap();
    defaultOptions = new HashMap();

    // parse XML

    Document doc = null;
    try
    {
      // On a parse failure doc stays null and the error is only logged, so the provider offers no
      // options and reports every input as invisible.
      doc = XFDomHelperClient.getInstance().Resource2Document(xmlspec);
    }
    catch (XFormsException e)
    {
      log.error("Could not parse XML Specification: " +
        e.getMessage());
      if (e.getInnerException() != null)
      {
        log.error(e.getInnerException().getClass().getName() +
          " - " +
          e.getInnerException().getMessage());
      }
    }

    if (doc != null)
    {
      // find document node
      Element root = doc.getDocumentElement();
      resFile = root.getAttribute("resourceFile");

      getResourceBundle(Locale.getDefault()); //just for checking resource file

      // find global default
      Element def = (Element)root.getElementsByTagName("default").item(0);
      // Only the first default element in the document is read, and its text becomes the fallback
      // display name.
      String resKey = def.getAttribute("resourceKey");
      String value = def.getAttribute("value");
      String optName = "";
      if (def.hasChildNodes()) optName = def.getFirstChild().getNodeValue();
      defaultOption = new Option(value, optName, resKey);

      // find inputs - visible properties 
      NodeList inputs = root.getElementsByTagName("input");
      for (int i = 0; i < inputs.getLength(); i++)
      {
        Element input = (Element)inputs.item(i);
        String name = input.getAttribute("name");

        // An absent or non-numeric default attribute leaves -1, which means no per-input default;
        // e.g. default="1" picks the second option.
        String defIdxStr = input.getAttribute("default");
        // parse default idx
        int defIdx = -1;
        if (defIdxStr != null)
        {
          try
          {
            defIdx = Integer.parseInt(defIdxStr);
          }
          catch (NumberFormatException e){}
        }

        // build option list
        List opts = new LinkedList();
        NodeList options = input.getElementsByTagName("option");
        for (int j = 0; j < options.getLength(); j++)
        {
          Element option = (Element)options.item(j);
          resKey = option.getAttribute("resourceKey");
          value = option.getAttribute("value");
          optName = "";
          if (option.hasChildNodes()) optName = option.getFirstChild().getNodeValue();
          Option o = new Option(value, optName, resKey);
          opts.add(o);
        }
        // set default option
        if (defIdx >= 0 && defIdx < opts.size()) defaultOptions.put(name, opts.get(defIdx));
        // register input
        valueOptions.put(name, opts);
        visibleValues.add(name);
      }
    }

  }

  protected Property.PropertyOption getDefault(Locale loc, String input)
  {
    ResourceBundle resBundle = getResourceBundle(loc);

    // lookup if the input has a specific default value
    Option o;
    // An input with a valid default index uses that option; any other name, unknown ones included,
    // gets the global default.
    if (defaultOptions.containsKey(input)) o = (Option)defaultOptions.get(input);
    // use global default instead
    else o = defaultOption;

    String val = o.getValue();
    String display = o.getName(resBundle);
    return new Property.PropertyOption(val, display);
  }

  protected Vector getOptions(Locale loc, String input)
  {
    Vector ret = new Vector();

    // Unknown input names give an empty Vector; display names are resolved with the bundle for
    // loc.
    List opts = (List)valueOptions.get(input);
    if (opts != null)
    {
      ResourceBundle resBundle = getResourceBundle(loc);

      Iterator iter = opts.iterator();
      while (iter.hasNext())
      {
        Option o = (Option)iter.next();
        String val = o.getValue();
        String display = o.getName(resBundle);
        Property.PropertyOption po = new Property.PropertyOption(val, display);
        ret.add(po);
      }
    }
    return ret;
  }

  protected boolean isVisible(String input)
  {
    return visibleValues.contains(input);
  }

  private ResourceBundle getResourceBundle(Locale loc)
  {
    // Reloads when nothing is cached or the cached bundle's locale differs; without a resourceFile
    // the cached bundle, possibly null, is returned unchanged.
    if ((res == null || !res.getLocale().equals(loc)) && resFile != null)
    {
      try
      {
        res = ResourceBundle.getBundle(resFile, loc);
      }
      catch (MissingResourceException e)
      {
        res = null;
      }
    }
    return res;
  }

  private static class Option
  {
    private String value;
    private String resKey;
    private String name;

    public Option(String value, String name, String resKey)
    {
      this.value = value;
      this.name = name;
      this.resKey = resKey;
    }

    public String getValue()
    {
      return value;
    }

    public String getName(ResourceBundle res)
    {
      // use resource bundle first
      String dName;
      // The bundle text for resKey is preferred; a key missing from the bundle, or no bundle at
      // all, falls back to the inline name from the XML.
      if (res != null && resKey != null)
      {
        try
        {
          dName = res.getString(resKey);
        }
        catch (MissingResourceException e)
        {
          dName = name;
        }
      }
      // if no bundle is found, fall back to inline-name
      else dName = name;
      return dName;
    }
  }
}
