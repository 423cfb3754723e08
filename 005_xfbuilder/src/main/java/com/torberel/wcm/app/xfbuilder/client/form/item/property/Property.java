package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents one property, i.e. the item that appears in the table of properties.
 * 
 * <br><br>The property provides methods for getting or setting its value.</br>
 *
 */
public abstract class Property  {
	
	/** The log category.
	 */
    static Category logCat = Global.getLog(Property.class.getName());
    
    private static String HELPTEXT_PREFIX = "ydes_";
    private static String DEFAULT_HELPTEXT_PREFIX = HELPTEXT_PREFIX + "default_";
    
    private static String RESTEXT_PREFIX = "xfld_";
    private static String DEFAULT_RESTEXT_PREFIX = RESTEXT_PREFIX + "default_";
    
    /**
     * The client resource bundle.
     */
    static ResourceBundle res = null;

    /**
     * The bundle is static and shared by all properties; each call replaces it.
     */
    public static void initResourceBundle(Locale loc) {
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", loc);
    }
    
	/** 
	 * The DOM representation of the property is stored there -
	 * modification is done on this Node to avoid separate storing
	 * of the changes, since dynamic updates are done within the methods.</br> 
	 */
	protected Node domrep;


    /** The form item which this property belongs to.
     */
	protected FormItem theItem;
	
    /** The name of the property (e.g. "color","width","accessKey")
     */
	protected String  key;
    
    /** The method used to set the property (e.g. consider two members of   
     * com.torberel.wcm.app.xfbuilder.client.form.item.FormItem :   setColor() and setBorderColor(). They have a 
     * common name "color" but must be set through different methods).
     */
	protected Method  vmethod;
    
    /** All possible values of the property.</br>
	 */
	protected Vector optionValues;
	
    /** Currently selected value (is an element in the above Vector)
	 */
	protected PropertyOption selectedValue;
         
    
	    /** 
	     * The raw (internal, unparsed and unvalidated) string
	     *  determining a condition to make the property 
	     *  visible (must hold) - e.g. (destination="XForm" & type="formitem").
	     */
	    protected String visible;

	    /** 
	     * The raw (internal, unparsed and unvalidated) string
	     *  determining a condition to make the property 
	     *  invisible (must hold) - e.g. (type="group").
	     */
	    protected String invisible;
	    
	    /*
	     * Marks if the property is fixed => means the property cannot be deleted
	     * 
	     * The default value is <code>false</code>
	     */
	    private boolean fixed = false;
	    
	    
	    /*
	     * Marks if the property is editable => means the property is editable in the value fld
	     */
	    private boolean editable;
	    
	    /*
	     * Does this property only show up if the form item is inside a group?
	     */
	    private boolean insideGroup;
	    
	    

    /** If isCollection is true, then value can be one of the values listed there, 
     *    and new entry can be added
     */
	private boolean isCollection;
    
    /** If the property has a resource key that is registered in FormItemFactory, this displayName is used instead 
	 * of the property key if the property is visualized (e.g. in the property table),
	 * name <code>null</code> means no displayName.
	 */
	private String displayName;
    
    /** The helpText string is a detailed description of this property.
     */
	private String helpText;
	
	

	/**
	 * Constructor - note that parseXML() is invoked by this constructor
     *
	 * @param it	The form item whose property it should be.
	 * @param n		The DOM representation which defines all aspects of the property 
	 */
	 protected Property (FormItem it, Node n) {
	  
	  theItem = it ;
	  domrep  = n ;  
      optionValues = new Vector() ;

      // parseXML runs inside this constructor, before any subclass field initialisers. An override
      // must not rely on subclass fields.
      parseXML () ;
	 }


     /** Parses the given node (XML representation of the property).
      *    Important keys (which appear in the dom representation as attributes) are:</br>
      *    <b>editable</b> (value "false" makes a plain property read-only; on the options element
      *           value "true" makes a collection editable)</br>
      *    <b>visible</b> (a condition which must hold to make the property visible)</br>
      *    <b>invisible</b> (a condition which must hold to make the property invisible)</br>
      *    <b>fixed</b> (flag if a property is fixed - a fixed property cannot be deleted)</br>
      *    <b>insideGroup</b> (value "false" hides the property inside a group)</br>
      *    <b>resourceKey</b> (resource key of the name shown in the table of properties)</br>
      *    <b>displayName</b> (name to be shown in the table of properties of the item)</br>
      *    <b>helpTextKey</b> (resource key of a description of the property)
     */
	 protected void parseXML () {
	  
      key = domrep.getNodeName();	

	  // if xml contains an <options> Element then a combo box appears in the details table
      if (domrep.getNodeType() == Node.ELEMENT_NODE && 
              ((Element)domrep).getElementsByTagName("options").getLength() > 0) {
          isCollection = true;
      }
	  
	  // isCollection is only set for elements containing <options>. A collection is editable only
	  // if the first <options> has editable="true"; otherwise editable keeps its default false.
	  // Other properties are editable unless editable="false".
	  if (isCollection()) {
		  NodeList nl = ((Element)domrep).getElementsByTagName("options") ;
		  if (nl.getLength() > 0)
		     if (((Element)nl.item(0)).getAttribute
		        ("editable").equals("true"))
		         editable = true ;
	  }
	  else if(getNodeAttribute(domrep, "editable").equals("false"))
		  editable = false;
	  else
		  editable = true;
	  
	  // visible defaults to "true" when absent. invisible stays null.
	  if (domrep instanceof Element && ((Element)domrep).hasAttribute("visible")) 
		  visible = ((Element)domrep).getAttribute("visible") ;   
	  else
		  visible = "true";
	  
	  if (domrep instanceof Element && ((Element)domrep).hasAttribute("invisible")) 
		  invisible = ((Element)domrep).getAttribute("invisible") ;
	  
	  // mark property as fixed => cannot be deleted
	  if((domrep instanceof Element) && ((Element)domrep).hasAttribute("fixed")) {
		  String f = ((Element)domrep).getAttribute("fixed");
		  if(f.equalsIgnoreCase("true")) {
			  fixed = true;
		  }
	  }
	  
	  
	  // mark properties as "only show up" if object is inside a group (with the exception of x, y, width and height)
	  insideGroup = true;
	  // The four geometry keys are always false and ignore any insideGroup attribute.
	  if("x".equals(key) || "y".equals(key) || "width".equals(key) || "height".equals(key)) {
		  insideGroup = false;
	  }
	  else if((domrep instanceof Element) && ((Element)domrep).hasAttribute("insideGroup")) {
		  String f = ((Element)domrep).getAttribute("insideGroup");
		  if(f.equalsIgnoreCase("false")) {
			  insideGroup = false;
		  }
	  }
	  
	  String resKey;
	  int idx;

	  // We use the key provided in the xml file first to determine the displayName.
      if (domrep instanceof Element && ((Element)domrep).hasAttribute("resourceKey")) {
          resKey = ((Element)domrep).getAttribute("resourceKey") ;
          displayName = theItem.getFormItemFactory().getPropertyDisplayName(resKey);
          if (displayName==null) {
              logCat.error("Specified resource key not found in FormItem resources: " + resKey);
          }
      }
      
      // If we didn't find any displayName with the default search, look for item specific keys in the resources.
      // Pattern: $XFLD_$FormitemName_$PropertyName
      if (displayName==null) {
          // Only the simple class name is used, e.g. "a.b.XFLabel" becomes "XFLabel".
          String clName = theItem.getClass().getName();
          if ((idx = clName.lastIndexOf('.')) >= 0) {
              clName = clName.substring(idx+1);
          }
          resKey=RESTEXT_PREFIX+clName+"_"+domrep.getNodeName();
          // Resource keys are truncated to 31 characters
          if (resKey.length()>31) {
              resKey = resKey.substring(0,31);
          }
          displayName = theItem.getFormItemFactory().getPropertyDisplayName(resKey);
      }
      
      // If we still haven't got any displayName, take the general fallback.
	  // Pattern: $XFLD_Default_$PropertyName
      if (displayName==null) {
          // "xfld_default_" is 13 characters, so property names longer than 18 are truncated.
          resKey=DEFAULT_RESTEXT_PREFIX+domrep.getNodeName();
          if (resKey.length()>31) {
              resKey = resKey.substring(0,31);
          }
          displayName = theItem.getFormItemFactory().getPropertyDisplayName(resKey);
          if (displayName==null) {
              logCat.info("Default resource key not found in FormItem resources: " + resKey);
          }
      }
      
      // If nothing helps, then use the displayName given in the XML file
      // If this also fails, then use the internal name.
      if (displayName == null && domrep instanceof Element && ((Element)domrep).hasAttribute("displayName")) 
          displayName = ((Element)domrep).getAttribute("displayName") ;
	   
      // We use the key provided in the xml file first to determine the helpText:
      helpText = null;
      if (domrep instanceof Element && ((Element)domrep).hasAttribute("helpTextKey")) {
          resKey = ((Element)domrep).getAttribute("helpTextKey") ;
          // The PropertyFactory singleton uses the client only on its first creation. A null
          // lookup falls through to the next key pattern.
          helpText = PropertyFactory.getInstance(theItem.getClient()).getHelpText(resKey);
      }

      // If we didn't find any helpText yet, look for item specific keys in the resources.
      if (helpText==null) {
          String clName = theItem.getClass().getName();
          if ((idx = clName.lastIndexOf('.')) >= 0) {
              clName = clName.substring(idx+1);
          }
          // Same scheme as displayName with prefix "ydes_": item-specific key first, then
          // "ydes_default_", each cut to 31 characters.
          resKey=HELPTEXT_PREFIX+clName+"_"+domrep.getNodeName();
          if (resKey.length()>31) {
              resKey = resKey.substring(0,31);
          }
          helpText = PropertyFactory.getInstance(theItem.getClient()).getHelpText(resKey);
      }
      
      // If we still haven't got any helpText, take the general fallback.
      if (helpText==null) {
          resKey=DEFAULT_HELPTEXT_PREFIX+domrep.getNodeName();
          if (resKey.length()>31) {
              resKey = resKey.substring(0,31);
          }
          helpText = PropertyFactory.getInstance(theItem.getClient()).getHelpText(resKey);
      }
	 }


    /** Returns an editor of this property (for call from the gui).
     * 
     **/
     public abstract TableCellEditor getEditor () ;


    /** Returns a renderer of this property (for call from the gui).
     * 
     **/
     public abstract TableCellRenderer getRenderer () ;


    /** Returns the currently selected value of this property as string (for call from the gui).
     * 
     **/
    public abstract String getValueAsString () ;


    /** Returns the currently selected value of this property as integer (for call from the gui).
     * 
     **/
    public abstract int getValueAsInt () ;

    
	/** Converts the Object value into a String.
	 * @param value An option value to convert (e.g. "red")
	 * @return the String representation of the value parameter (e.g. "#FF0000")
	 **/
	protected abstract String getOptionValueAsString (Object value) ;

	
     /** Converts the given object into an Object with the appropriate type (e.g. a number).
         @param o the object to parse (e.g string representation of some number)
	     @return the new object of appropriate type (e.g. the new number).
     **/
     protected abstract Object parseVal (Object o) ;

	// GETTERS: 

    /** Returns the currently selected value of this property.
	 * @return Object		the currently selected property value (e.g. a Color)
     **/
	public Object getValue () {
      Object ret = null;
      if (selectedValue != null) {
          ret = selectedValue.getValue();
      }
	  return ret;
      }
    

    /** Returns the currently selected value of this property (as single PropertyOption value, 
     * which can be converted automatically (like the Property- getValue() method),
     *  or further used if more precise information is needed).
     * @return Object		the currently selected property option (e.g. a option with value Color)
	 */
	 public PropertyOption getValueOption () {
	  return selectedValue;
     }
	 
	 
     /** Returns the vector of all possible values of this property.
	 * @return Vector		all options of this property
     **/
	public Vector getValueOptions () {
	    return optionValues;
    }
    
    
    /**Returns the corresponding method (to set the property value in the FormItem object).
	 * @return Method		the method associated with the property
     **/
	public Method getMethod () {
	 return vmethod ;
   }


    /** Returns the name (key) of this property (e.g. "alt", "color", "liststyle").
	 * @return String		the name of the property
     **/
    public String getKey () {
     return key ;
   }
    

    /** Returns the displayName of this property, i.e. the name which appears in the gui table.
	 * @return String		the displayName.
     **/
    public String getDisplayName () {
	if (displayName != null) {
		return displayName;
	}
	return key;
   }
	


   // SETTERS: 
	
	/** Sets the method which must be used for setting the property in the FormItem object.
	 * @param m The method to be associated with the property (e.g. FormItem.setColor)
	 **/
    public void setMethod (Method m) {
     vmethod = m ;
   }

	
    
    /** Sets the currently selected value.
	 * @return boolean 				true 	if successful operation
     **/
	public boolean setValue (Object o) {
      // Always returns true. A PropertyOption is resolved by value, then by display name, else
      // used as given. Any other object goes through parseVal first, then the same lookups, else
      // becomes a new option whose display is its toString().
      PropertyOption option = null;
      if (o instanceof PropertyOption) {
          PropertyOption opt = (PropertyOption) o;
          PropertyOption opt2 = getOptionWithValue(opt.getValue());
          if (opt2 == null) {
              opt2 = getOptionWithDisplayName(opt.toString());
          }
          option = opt2==null? (PropertyOption) o : opt2;
      }
      else {
          o = parseVal(o);
          PropertyOption opt = getOptionWithValue(o);
          if (opt == null) {
              opt = getOptionWithDisplayName(o.toString());
          }
          if (opt == null) {
              opt = new PropertyOption(o, o.toString());
          }
          option = opt;
      }
      setDomValues(option);	  
	  return true;
      }


    /** Returns true if this vector contains the specified string or the 
     * corresponding string representation of an element has the specified string
     * (cf. Vector.contains).
	 * @return boolean 				true 	iff string is an element:
     *                                      - as string, or
     *                                      - as string representation of some other object
     **/
	private boolean containsString (Vector v, String target) {
      boolean contains = false;
      Iterator it = v.iterator();
      
      while(!contains && it.hasNext()) {
          Object o = it.next();
          if (o == null) {
              if (target == null) {
                  contains = true;
              }
          }
          else if (o.toString().equals(target)) {
              contains = true;
          }
      }
      return contains;
	}
    
	/**
	 * Stops at the first element whose value is identical or equal to val, or whose string form
	 * equals val. A null element matches only a null val.
	 */
	protected boolean containsOption (Vector v, String val, String display) {
      boolean contains = false;
      Iterator it = v.iterator();
      
      while(!contains && it.hasNext()) {
          Object o = it.next();
          if (o == null) {
              if (val == null) {
                  contains = true;
              }
              continue;
          }
          PropertyOption option = (PropertyOption) o;
          if (option.getValue() == val || (option.getValue() != null && option.getValue().equals(val))) {
              return true;
          }
          if (val != null && val.equals(getOptionValueAsString(option.getValue()))) {
              return true;
          }          
      }
      return contains;
    }
    
	/** Marks the given option as selected in the DOM representation.
     * Analogue to setDomValues, but the difference is that this method just changes
     * the currently selected option value 
     * This method is used by editor component, it does not reset combobox 
     * (would cause an action) but only selected value of the box.
     * @param option the option to be selected
     **/
	protected void setSelectedOptionValue (PropertyOption option) {
      try {
          NodeList nl = ((Element)((Element)getDomRep()).getElementsByTagName("options").item(0)).getElementsByTagName("option") ;
          boolean ready = false;
    
          for(int i = 0; i < nl.getLength(); i++) {
            String nodeVal = "";
            if (((Element)nl.item(i)).hasAttribute("value"))
                       nodeVal = ((Element)nl.item(i)).getAttribute("value");
            else if (nl.item(i).getFirstChild()!=null)
                       nodeVal = nl.item(i).getFirstChild().getNodeValue();
            String chVal = "";
            if (nl.item(i).getFirstChild()!=null)
                chVal =  nl.item(i).getFirstChild().getNodeValue();
    
            // Matches when the option value equals the stored value and the element has text, or
            // when the display equals the text. Only the first match is marked selected; all
            // others are set to "false".
            if (!ready && (option.getValue().equals(nodeVal) && nl.item(i).getFirstChild()!=null
                    ||option.toString().equals(chVal))) {
                ((Element)nl.item(i)).setAttribute("selected","true");
                // Colour options also get their value attribute rewritten in the form produced by
                // getOptionValueAsString.
                if (this instanceof ColorProperty) {
                    String hexCol = getOptionValueAsString(option.getValue());
                    ((Element)nl.item(i)).setAttribute("value",hexCol);
                }
                ready = true;
            }
            else
                ((Element)nl.item(i)).setAttribute("selected","false");
          }
    
          // option not found (could be a new one if editable)
          if (!ready) {
              String value = getOptionValueAsString(option.getValue());
              String display = option.toString();
              if (value != null) {
                 Element optionEl = theItem.getDocument().createElement("option");
                 optionEl.setAttribute("value",value);
                 optionEl.setAttribute("selected", "true");
                 Node textNode = theItem.getDocument().createTextNode(display);
                 optionEl.appendChild(textNode);
                 Node options = ((Element)domrep).getElementsByTagName("options").item(0);
                 options.appendChild(optionEl);
              }
          }
      }
      catch (Exception ex) {
          logCat.debug("corruption found in property "+key);
      }
	}
	
	/** Sets the currently selected value as both string and number values (display and value).
     * 
     * @param option  The option of the property to be set
     **/
	public void setDomValues (PropertyOption option) {
    // Lookup is by value only, because getOption ignores the display argument. An option whose
    // value is not yet listed is appended before being selected.
    PropertyOption oldOpt = getOption(option.getValue(), option.toString());
	if (oldOpt==null) {
		optionValues.add(option);		
		setValueInternal(option);
	}
	else
		setValueInternal(option);
      // xml side:
	  if (isCollection()) {
          setSelectedOptionValue(option);
	  }
	  else {
	      // Read after setValueInternal, so this is the string of the option actually selected,
	      // which may be a listed option with the same display name.
	      String svalue = getOptionValueAsString(getValue());
              if (getDomRep().getNodeType()==Node.ATTRIBUTE_NODE)
                  getDomRep().setNodeValue(svalue);
              else {
                  // Text Nodes are child nodes of Elements. The setNodeValue(String) does not work here!!
                  // take care, that there is only one text node as child of Element:
                  if (getDomRep().getChildNodes().getLength() <= 1) {
                      if (getDomRep().getFirstChild()!=null)
                          getDomRep().removeChild(domrep.getFirstChild());
                      Node n = theItem.getDocument().createTextNode(svalue);
                      getDomRep().appendChild(n);
                  }
              }
          }
      }
  
   	/** Sets the currently selected value as both string and number values.
      * This method is used by editor component, it does not reset combobox 
      * but only sets the selected value.
      * 
     **/
	public void setValueInternal (PropertyOption option) {
		// Vector.contains uses PropertyOption.equals, so this matches by display name. An earlier
		// option with the same display replaces the argument and keeps its own stored value.
		// Non-collections are not appended here; setDomValues does that.
		if (optionValues.contains(option)) {
			int i = optionValues.indexOf(option);
			option = (PropertyOption) optionValues.get(i);
		}
		else if (isCollection())
			optionValues.add(option);
		selectedValue = option;
  	}
    
    
    /** Returns the helpText of this property, i.e. a short description of it prefixed
	 * with the display name, or <code>null</code> if there is no helpText.
	 * @return String the helptext.
     **/
   public String getHelpText () {	
     // Example: display "Width" with help "Size in px" gives "Width:\r\nSize in px".
     return 
     helpText == null ? null : getDisplayName() + ":\r\n" + helpText ;
   }


   public Node getDomRep() {
    return domrep;
   }
   
   /**
    * Returns the DOM form of the property as string.
    * @return the string representing the property
    */
   public String getDOMRepAsString() {
	   String ret;
	   try {
			// Returns null when serialisation fails; the cause is only logged.
			ret = XFDomHelperClient.getInstance().SerializeDocumentToString(domrep);
		} catch (XFormsException e) {
			logCat.error("Cannot Serialize DOM");
			if(e.getInnerException() != null)
				logCat.error(e.getInnerException().getClass().getName() + " - " + e.getInnerException().getMessage());
			ret = null;
		}
	   return ret;
   }
   
   /**Returns an attribute string of the property like:
	* <b>prop="value"</b>
    */
   public String toAttribString() {
      StringBuffer ret = new StringBuffer(" ").append(key).append("=") ;
      // Example: key "width" with value "100" gives ` width="100" `, with leading and trailing
      // space. The value is passed through normalize first.
      ret.append("\"").append(XFDomHelperClient.getInstance().normalize(getValueAsString())).append("\" ");
	 return ret.toString() ;
   }

   protected boolean isCollection() {
       return isCollection;
   }
   
   /**
    * Return the "visible" attribute of the property
    * @return the "visible" attribute
    */
   public String getVisible() {
	   return visible;
   }
   
   /**
    * Return the "invisible" attribute of the property
    * @return the "invisible" attribute
    */
   public String getInvisible() {
	   return invisible;
   }
   
   /**
    * Indicates if the property is fixed => means that this property cannot be deleted
    * @return <code>true</code> if the property is fixed,<br> <code>false</code> otherwise
    */
   public boolean isFixed() {
	   return fixed;
   }
   
   /**
	* Indicates if the property is editable.<br>
	* @return <code>true</code> if the property is editable,<br> <code>false</code> otherwise
    */
   public boolean isEditable() {
	   return editable;
   }
   
   /**
	* Does this property only show up if the object is inside a group?
	* @return <code>true</code> if the property should be visible only inside a group,<br> <code>false</code> otherwise
    */
   public boolean isInsideGroup() {
	   return insideGroup;
   }
   
   /**
    * Checks, if there is a property option with the given display name.
    * @param name      the display name of the property option that is looked for.
    * @return          The property option with that display name or <code>null</code>.
    */
   public PropertyOption getOptionWithDisplayName(String name) {
       // The selected option is checked before the list, so it wins over a listed option with the
       // same display name.
       if (selectedValue != null && selectedValue.toString().equals(name)) {
           return selectedValue;
       }
       Iterator it = optionValues.iterator();
       while (it.hasNext()) {
           PropertyOption opt = (PropertyOption) it.next();
           if (opt.toString().equals(name)) {
               return opt;
           }
       }
       return null;
   }
   
   /**
    * Checks, if there is a property option with the given value and/or the given display name.
    * Normally this function should be sufficient, and the display name is only needed at the borders (GUI,XML) to
    * find out which value should be stored.
    * @param value     the <code>value</code> of the option that is looked for.
    * @param display   the <code>display name</code> of the option that is looked for.
    * @return          The property option that matches the value or <code>null</code>.
    */
   protected PropertyOption getOption(Object value, String display) {
	   return getOptionWithValue(value);
   }
   
   /**
    * Checks, if there is a property option with a given value.
    * @param value      the <code>value</code> of the option that is looked for.
    * @return           The property option with that value or <code>null</code>.
    */
   public PropertyOption getOptionWithValue(Object value) {
	   PropertyOption opt = null;
	   if(selectedValue != null) {
		   // A null value matches an option whose value is null. The selected option is checked
		   // first.
		   if((value == null && selectedValue.value == null) || (value != null && value.equals(selectedValue.getValue()) ) ) {
			   opt = selectedValue;
		   }
	   }
	   if(opt == null) {
		   Iterator it = optionValues.iterator();
		   while(it.hasNext() ) {
			   PropertyOption opt2 = (PropertyOption) it.next();
			   // Null list entries are skipped; the first match wins.
			   if(opt2 != null &&  ((value == null && opt2.value == null) || (value != null && value.equals(opt2.getValue())))) {
				   opt = opt2;
				   break;
			   }
		   }
	   }
	   return opt;
   }
   
   /**
    * Returns the display name of the property.
    * The value that is associated with this property is not provided.
    * @return         the display name of the property.
    */
   public String toString() {
	   return getDisplayName();
   }
   
   /**
    * Options are equal and hash by display string only, never by value. Two options with display
    * "Red" but different values are equal. Compared with a non-option object, the display is
    * matched against it, so an option shown as "red" equals the String "red".
    */
   public static class PropertyOption implements Cloneable {
       
       private String display;
       private Object value;
       
       public PropertyOption(Object value, String display) {
           this.value = value;
           this.display = display;
       }
       
       /**
        * Note that this returns the display string of the option and
        * does NOT return the value!
        */
       public String toString() {
           return display;
       }
       
       public Object getValue() {
           return value;
       }
       
       public void setValue(Object val) {
           value = val;
       }
       
       public int hashCode() {
           return (display!=null)? display.hashCode() : 0;
       }
       
       public boolean equals(Object o) {
           if (o instanceof PropertyOption) {
               PropertyOption opt = (PropertyOption) o;
               if (toString()==null)
                   return opt.toString()==null;
               else
                   return toString().equals(opt.toString());
           }
           else {
               if (toString()==null)
                   return o==null;
               else
                   return toString().equals(o);
           }
       }
       
       /**
        * Shallow copy: the clone shares the same value object.
        */
       public Object clone() {
           PropertyOption ret;
           try {
               ret = (PropertyOption) super.clone();
           }
           catch (CloneNotSupportedException e) {
               return null;
           }
           ret.display = this.display;
           ret.value = this.value;
           return ret;
       }
   }
   
   /**
    * Returns "" for an element with no child; otherwise only the first child's value.
    */
   protected String getNodeValue(Node n) {
       String ret="";
       if (n.getNodeType()==Node.ATTRIBUTE_NODE) {
           ret = n.getNodeValue();
       }
       else if (n.getFirstChild()!=null) {
           ret = n.getFirstChild().getNodeValue();
       }
       return ret;
   }
   
   /**
    * Precondition: n is an attribute or an Element. An attribute node yields its value only if its
    * own name equals attrib. Any absent value gives "", never null.
    */
   protected String getNodeAttribute(Node n, String attrib) {
       String ret="";
       if (n.getNodeType()==Node.ATTRIBUTE_NODE) {
           if (n.getNodeName().equals(attrib))
               ret = n.getNodeValue();
       }
       else {
           Element el = ((Element)n);
           if (el.hasAttribute(attrib))
               ret = el.getAttribute(attrib);
       }
       return ret;
   }
   
   /**
    * Afterwards optionValues is null, so value methods throw. domrep is kept. Call only when the
    * property is discarded.
    */
   public void destroy() {
       vmethod = null;
       optionValues.clear();
       optionValues = null;
       selectedValue = null;
       displayName = null;
       helpText = null;
       key = null;
       theItem = null;
       visible = null;
       invisible = null;
   }
   
   public String getStringValue() {
       return getValueAsString();
   }
   
   public int getIntValue() {
       return getValueAsInt();
   }
   
   public boolean needsUpdate() {
       return false;
   }

   public boolean update() {
       return false;
   }
   
   /**
    * 
    * @return a set containing all property names[Strings] on which the property's visibility depends.
    **/
   public java.util.Set visibilityDependsOn() {
	   // Conditions are split on '|', and the name before '=' is collected. A token without '='
	   // counts as "class". Example: invisible "type=group|class" gives {"type", "class"}.
	   Set ret = new HashSet();
	   if(invisible != null) {
		   StringTokenizer tokens = new StringTokenizer(invisible,"|");
		   String token;
		   String key;
		   while(tokens.hasMoreTokens()) {
			   token = tokens.nextToken();
			   int eqIdx = token.indexOf('=');
			   key = (eqIdx >= 0 ? token.substring(0,eqIdx) : "class");
			   ret.add(key);
		   }
	   }
	   if(visible != null) {
		   StringTokenizer tokens = new StringTokenizer(visible,"|");
		   String token;
		   String key;
		   while(tokens.hasMoreTokens()) {
			   token = tokens.nextToken();
			   // A bare "true" or "false" in visible empties the whole set, including names taken
			   // from invisible. parseXML defaults visible to "true", so a property without a
			   // visible attribute always returns an empty set.
			   if("true".equals(token) || "false".equals(token)) {
				   ret.clear();
				   break;
			   }
			   else {
				   int eqIdx = token.indexOf('=');
				   key = (eqIdx >= 0 ? token.substring(0,eqIdx) : "class");
				   ret.add(key);
			   }
		   }
	   }
	   return ret;
   }
    
    /**
     * Returns <code>true</code> when the value of the property shall be checked
     * before setting it in the form item. This may be used if a property can have two internal states that both lead to the
     * value that should be displayed in the property sheet (e.g. padding).
     * @return  <code>true</code> if the value should be checked before setting it, <code>false</code> if not.
     */
    public boolean checkForValueEquals() {
        return false;
    }
    
    /**
     * Properties of the same runtime class are equal when their keys match. Different classes fall
     * back to identity. hashCode also uses only the key.
     */
    public boolean equals(Object obj) {
		if(!obj.getClass().equals(this.getClass())) {
			return super.equals(obj);
		}
		Property p = (Property) obj;
		return p.getKey().equals(this.getKey()) ;
	}
	
	public int hashCode() {
		return (this.getKey() == null ? 0 : this.getKey().hashCode() );
	}
}
