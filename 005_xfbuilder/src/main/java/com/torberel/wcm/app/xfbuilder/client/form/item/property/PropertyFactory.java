package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFLabel;
import com.torberel.wcm.app.xfbuilder.client.util.XMLResourceBundle;
import com.torberel.wcm.app.xfbuilder.client.util.soap.SoapClient;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides general factory functionality for creation of properties of an item.
 * 
 * <br><br>Instance of PropertyFactory should be gained
 * with calls on the PropertyFactory.getInstance() method.</br>
 *
 */
public class PropertyFactory {

	/**
	 * Instructs the factory to use a resource bundle in the client.
	 */
	public static final int CLIENT = 1;
	
	/**
	 * Instructs the factory to use a resource bundle in the server.
	 */
	public static final int SERVER = 2;
	
	// The name of the resource bundle.
	private static String resBundleName = null;

	// The location of the resource bundle (client or server)
	private static int resBundleMode = CLIENT;
	
	// The locale of the resource bundle
	private static Locale resBundleLocale = Locale.getDefault();
	  
    /**
	 * Instance, which will be returned for each call on getInstance() method. 
	 */
	private static PropertyFactory instance;

    /** 
     * The resource bundle that contains the helpTexts for the properties.
     */
	private ResourceBundle helpTexts;

	/**
	 * Returns an instance of the PropertyFactory class.
	 * Uses the <code>CLIENT</code> mode by default.
	 * 
	 * @param cl        The SOAP client that is used to retrieve the resources.
	 * @return			the PropertyFactory instance
	 */	 	
	 public static PropertyFactory getInstance(SoapClient cl) {
		 // Created once. Later calls ignore cl, and setResourceBundle after the first call does
		 // not change the help texts.
		 if (instance == null)
		 	instance = new PropertyFactory(cl);
		 return instance;
	 }
	 
	 /**
	 * Constructor - gets the resource bundle that contains the help texts.
	 * 
	 * @param cl	The soap client that is used to retrieve the resource bundle 
	 * 				containing the help texts
	 */
	 protected PropertyFactory(SoapClient cl) {		  
	     helpTexts = initHelpTexts(cl); 
	 }
	  

	
    /** Creates the property of the right type depending on the xml spec.
     *    The type is taken from the <b>type</b> attribute; if it is missing,
     *    it is derived from the name of the node:
     *    <b>x</b>, <b>y</b> (integer)</br>
     *    <b>width</b>, <b>height</b> (size)</br>
     *    <b>font</b> (font)</br>
     *    <b>color</b> (if somewhere in the name the keyword "color" appears)</br>
     *    <b>size</b> (font size, for labels only)</br>
     * @param it	The form item whose property should be built.
     * @param n 	The corresponding XML Dom-Representation
     * @return 		Property 	the created property
     */
    public Property getProperty(FormItem it, Node n) {
        Property ret = null;
        String type = null;
        
        if (n instanceof Element && ((Element)n).hasAttribute("type")) {
        	type = ((Element)n).getAttribute("type");
        }
        
        // An explicit type attribute always wins. Name matching is case-sensitive, so
        // "bordercolor" becomes a color property but "borderColor" does not. "size" is a font size
        // only for XFLabel.
        if(type == null) {
        	String name = n.getNodeName();
        	if("x".equals(name) || "y".equals(name)) {
        		type = "int";
        	}
        	else if("width".equals(name) || "height".equals(name)) {
        		type = "size";
        	}
        	else if("font".equals(name)) {
        		type = "font";
        	}
        	else if(name.indexOf("color") >= 0) {
        		type = "color";
        	}
        	else if("size".equals(name) && it instanceof XFLabel) {
        		type = "fontsize";
        	}        	
        }
        
		if(type != null) {
			if("string".equals(type)) {
				ret = new StringProperty(it,n);
			}
			else if ("int".equals(type)) {
	        	ret = new IntegerProperty(it,n);
			}
			else if ("color".equals(type)) {
				ret = new ColorProperty(it,n);
			}
			else if ("font".equals(type)) {
				ret = new FontProperty(it,n);
			}
			else if ("size".equals(type)) {
				ret = new SizeProperty(it,n);
			}
			else if ("fontsize".equals(type)) {
				ret = new FontSizeProperty(it,n);
			}
			else if ("browseurl".equals(type)) {
				// browseurl yields a browser property only when startMode is MODE_APPLET; otherwise it is
				// untyped.
				if(XFormsBuilder.getInstance().startMode == EditorManager.MODE_APPLET)
				{
					ret = new URLBrowserProperty(it,n);
				}
				else {
					ret = new UntypedProperty(it,n);
				}
			}
			else if ("dynamicOptions".equals(type)) {
				ret = new DynamicOptionProperty(it,n);
			}
		}
    
		// A missing or unrecognised type falls back to UntypedProperty.
		if(ret == null) {
        	ret = new UntypedProperty(it, n);        
		}
		
        return ret;
    }
  
  
    /** Returns the helpText String for the given key from the helpTexts resource bundle.
     * 
     * @param key 	The key of the helpText (e.g. YDES_Label_X)
     **/

    public String getHelpText(String key) {
		// Returns null when no bundle was loaded or the key is missing, so callers can try the
		// next key.
		if 	(helpTexts == null) return null;
		try {
			return helpTexts.getString(key);
		} 
		catch (MissingResourceException e) {
		  return null;
		}
	}
    
    /**
     * Sets the name, the location and the locale of the resource bundle.
     * @param name     The name of the resource bundle.
     * @param mode     The location of the resource bundle (client or server).
     * @param locale   The locale of the resource bundle.
     */
     public static void setResourceBundle(String name, int mode, Locale locale) {
         resBundleName = name;
         resBundleMode = mode;
         resBundleLocale = locale;
     }

    private ResourceBundle initHelpTexts(SoapClient client) {
        ResourceBundle resBundle = null;
        
        if (resBundleMode == SERVER && resBundleName != null) {
            Locale defLoc = resBundleLocale;
            String lan = null;
            String country = null;
            String variant = null;
            if (defLoc != null) {
                lan = defLoc.getLanguage();
                country = defLoc.getCountry();
                variant = defLoc.getVariant();
            }
            
            // Locale getters return "" rather than null, so any non-null locale gives four
            // entries: Resource, Language, Country, Variant. Only a null locale gives one.
            int arrSize = 1;
            if (lan!=null) {
                arrSize++;
                if (country!=null) {
                    arrSize++;
                    if (variant!=null) {
                        arrSize++;
                    }
                }
            }
            Object[][] params = new Object[arrSize][];

            params[0] = new Object[] { "Resource", "String", resBundleName };
            if (lan!=null)
                params[1] = new Object[] { "Language", "String", lan };
            if (country!=null)
                params[2] = new Object[] { "Country", "String", country };
            if (variant!=null)
                params[3] = new Object[] { "Variant", "String", variant };
            Message message = new Message("getResourceBundle", "empty", params);
            
            Message res = client.send(message);
            // A null reply, or any body other than SUCCESS, leaves the bundle null. Only reply
            // parts that are DOM nodes are merged, in order Default, Language, Country, Variant.
            if (res != null) {
                if (res.getBodyFunction().equals("SUCCESS")) {
                    Vector resources = new Vector();
                    Object[] param = res.getParam("Default");
                    if (param != null && param[2] instanceof Node)
                        resources.add(param[2]);
                    param = res.getParam("Language");
                    if (param != null && param[2] instanceof Node)
                        resources.add(param[2]);
                    param = res.getParam("Country");
                    if (param != null && param[2] instanceof Node)
                        resources.add(param[2]);
                    param = res.getParam("Variant");
                    if (param != null && param[2] instanceof Node)
                        resources.add(param[2]);
                    resBundle = XMLResourceBundle.getBundle(resources);
                }
            }
        }
        else if (resBundleMode == CLIENT && resBundleName != null) {
            // A missing client bundle is not an error here; help texts are then just absent. A
            // null bundle name gives null in both modes.
            try {
                resBundle = ResourceBundle.getBundle(resBundleName, resBundleLocale);
            }
            catch (MissingResourceException e) {
                resBundle = null;
            }
        }
        return resBundle;
    }
    
}
