package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.PropertyFactory;
import com.torberel.wcm.app.xfbuilder.client.util.soap.SoapClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Instances of this class create form items from dom representations and provide the dom representations
 * of the known form item classes.
 * FormItems correspond to a org.w3c.dom.Node. Only xforms' objects that have a FormItem counterpart can be created.
 * These classes relate to the file formitems.xml. On initialization, the factory reads this file.
 *
 * The FormItemFactory is implemented as a Singleton with public static method getInstance()
 *
 */
public class FormItemFactory
{
	private static final boolean FORMITEMSPEC_FROM_SERVER = false;

	private static Category logCat = Global.getLog("xfbuilder.client.util.FormItemFactory");

	private static FormItemFactory instance = null;
	private ResourceBundle res;

	/**
	*   Hashtable with the item tagname (plus class option) as key and the form item classname as value
	*/
	private Hashtable tagClassMapper = new Hashtable();
	private java.util.Vector itemElementNames = new Vector();
	private Element root;
	private HashMap formItemRoots;
	private String[] FormItemTags;
	private Class[] FormItemClasses;
	private ResourceBundle formItemDisplayNames;

	/**
	 * The constructor is private as the FormItemFactory is implemented as a singleton
	 */
	private FormItemFactory()
	{
	}

	/**
	 * Returns the singleton FormItemFactory object
	 * @return The FormItemFactory instance
	 */
	public static FormItemFactory getInstance()
	{
		// Created lazily on first call. It is unusable until one of the init methods has loaded
		// the spec.
		if (instance==null) instance = new FormItemFactory();
		return instance;
	}

	/**
	 * Initialize resource bundle
	 * @param loc The locale used
	 */
	private void init (Locale loc)
	{
		// Also initialises the FormItem bundle for the same locale.
		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",loc);
		FormItem.initResourceBundle(loc);
	}
	/**
	 * Initialize factory. Read formitems.xml from the server and initialize the factory.
	 * @param loc the Locale used
	 * @return true on success
	 */
	public boolean init(Locale loc, SoapClient client)
	  throws FormItemException
  {
    init(loc);
		formItemRoots = initFormItemRoots(loc, client);
		// A null map is not reached in practice: initFormItemRoots throws instead of returning
		// null.
		if(formItemRoots==null) return false;
		else {
			// Tags must be read first, because readFormItemClasses sizes and fills its array from
			// FormItemTags.
			FormItemTags = readFormItemTags();
			FormItemClasses = readFormItemClasses();
		}
		return true;
  }
	/**
	 * Initialize factory. Read formitems.xml and initialize the factory.
	 * Current implementation reads formitems.xml from client only
	 * @param loc the Locale used
	 * @return true on success
	 */
	public boolean init(Locale loc, PropertyResourceHandler resH)
	  throws FormItemException
  {
    init(loc);
		formItemRoots = initFormItemRoots(loc, resH);
		if(formItemRoots==null) return false;
		else {
			FormItemTags = readFormItemTags();
			FormItemClasses = readFormItemClasses();
		}
		return true;
  }
	/**
	 * Get the version element from the globals element.
	 * @return the string in the version element or null if no elelement
	 */
	public String getVersion()
	{
		String ret = null;
		// getElementsByTagName searches all descendants, so this returns the first globals and the
		// first version found in document order. It returns null when either is absent or version
		// is empty.
		NodeList gl = root.getElementsByTagName("globals");
		if(gl.getLength() > 0) {
			Element globals = (Element)gl.item(0);
			NodeList v = globals.getElementsByTagName("version");
			if(v.getLength() > 0) {
				Element version = (Element)v.item(0);
				if(version.hasChildNodes()) {
					ret = version.getFirstChild().getNodeValue();
				}
			}
		}
		return ret;
	}
	/**
	 * Read classname and tagnames from the formitems.xml tree and store it.
	 * @return an array of classnames of available form items
	 */
	private String[] readFormItemTags()
	{
  	Node n;
  	String key;
  	String tname;
  	NodeList nl;
  	String tagname;
  	NodeList its;
  	Node tn;
    // Seeded before the loop, so a gitem in formitems.xml that produces the same key replaces this
    // entry.
    tagClassMapper.put("imageimageitem","XFImage");

		String[] ret = null;

		Element node = root;
		if(node!=null)
    {

			its = node.getElementsByTagName("gitem");
			ret = new String[its.getLength()];

			for(int i=0; i<its.getLength(); i++)
      {
				String classname = its.item(i).getAttributes().getNamedItem("classname").getNodeValue().trim();

				// The first child of a gitem may be a text node, for example whitespace. In that
				// case the item element is its next sibling.
				if(its.item(i).getFirstChild().getNodeType()!=Node.TEXT_NODE)
          {
					n = its.item(i).getFirstChild();
					tagname = n.getNodeName();
					key = null;
					nl = ((Element)n).getElementsByTagName("class");

					if(nl.getLength()>0)
          {
						n = (Element)nl.item(0);

						nl = ((Element)((Element)n).getElementsByTagName("options").item(0)).getElementsByTagName("option");
						if(nl.getLength()>0)
            {
							for (int j = 0; j < nl.getLength(); j++)
              {
								// The key is the tag name plus the option text, matching what
								// getJClassName builds from a node. For example, tag "select1"
								// with options "minimal" and "full" gives the keys
								// "select1minimal" and "select1full", both mapped to this gitem's
								// classname.
								key = tagname + nl.item(j).getFirstChild().getNodeValue().trim();
								tagClassMapper.put(key, classname);
							}
						}
            else tagClassMapper.put(tagname, classname);
					}
          else if(n.getAttributes().getLength()>0 && n.getAttributes().getNamedItem("class")!=null)
          {
						// With a class attribute, the key is the attribute value alone, without
						// the tag name.
						key = n.getAttributes().getNamedItem("class").getNodeValue();
						tagClassMapper.put(key, classname);
					}
          else tagClassMapper.put(tagname,classname);

				} // end getnodetype!=text
        else
        {
					n = its.item(i).getFirstChild().getNextSibling();
					tagname = n.getNodeName();
					key = null;
					nl = ((Element)n).getElementsByTagName("class");
					if(nl.getLength()>0)
          {
						n = (Element)nl.item(0);
						nl = ((Element)((Element)n).getElementsByTagName("options").item(0)).getElementsByTagName("option");
						if(nl.getLength()>0)
            {
							for (int j = 0; j < nl.getLength(); j++)
              {
								key = tagname + nl.item(j).getFirstChild().getNodeValue();
								tagClassMapper.put(key,classname);
							}
						}
            else tagClassMapper.put(tagname,classname);
					}
          else if(n.getAttributes().getLength()>0 && n.getAttributes().getNamedItem("class")!=null)
          {
						key = n.getAttributes().getNamedItem("class").getNodeValue();
						tagClassMapper.put(key,classname);
					}
          else tagClassMapper.put(tagname,classname);

				} // end getnodetype==text
				// Records the item element name once per distinct name. isItem uses this list to
				// recognise item nodes.
				tn = its.item(i).getFirstChild();
				if(tn.getNodeType()==Node.TEXT_NODE) tn = tn.getNextSibling();
				tname = tn.getNodeName();
				if(!itemElementNames.contains(tname)) itemElementNames.add(tname);

                // ret is indexed like the gitem NodeList, so position i names the class of the
                // i-th gitem.
                ret[i] = classname;
      } // end for i
    } // end if node!=null

		return ret;
	}

	/**
	 * Read the classnames described in formitems.xml and load them dynamically.
	 * @return an array of Class objects
	 */
  private Class[] readFormItemClasses()
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    // Same length and index order as FormItemTags. A class that fails to load, including a
    // Throwable such as a linkage error, leaves null at its index.
    Class[] ret = new Class[FormItemTags.length];
    for(int i=0; i<FormItemTags.length;i++)
    {
      try
      {
        ret[i] = cl.loadClass(Global.getProperty("FormItemPackageName")+"."+FormItemTags[i]);
      }catch(java.lang.Throwable ex)
      {
        logCat.error("Unable to load class "+FormItemTags[i]+".\n"+ex.toString());
      }
    }
    return ret;
  }
	/**
	 * Return the list of form item classes are known
	 * @return an array of Class objects with all the classes which are available in this xforms version
	 */
	public Class[] getFormItemClasses()
	{
		return FormItemClasses;
	}
	/**
	 * Return the list of form item names which are known
	 * @return an array of tag names with all the classes which are available in this xforms version
	 */
	public String[] getFormItemTags()
	{
		return FormItemTags;
	}

	public String getFormItemClassString(Node n)
	{
    String ret = "";

		NodeList nl = ((Element)n).getElementsByTagName("class");
		if(nl.getLength()>0)
    {
			n = (Element)nl.item(0);
			nl = ((Element)((Element)n).getElementsByTagName("options").item(0)).getElementsByTagName("option");
			for (int i = 0; i < nl.getLength(); i++)
      {
				// Each option with selected="true" overwrites ret, so the last selected option
				// wins. The value is "" when none is selected or no class information exists, and
				// then the lookup key is the tag name alone.
				if(((Element)nl.item(i)).getAttribute("selected").equalsIgnoreCase("true"))
        {
          ret = nl.item(i).getFirstChild().getNodeValue();
          ret = ret.trim();
          // the selected option "imagegroup" is replaced by "groupcontrol"
          if("imagegroup".equals(ret))
          {
            // This edits the caller's DOM node: the option text and its value attribute become
            // "groupcontrol". Later reads of this node already see the new value.
            Node toRemove = nl.item(i).getFirstChild();
            Element parent = (Element) toRemove.getParentNode();
            Node newNode = n.getOwnerDocument().createTextNode("groupcontrol");
            parent.replaceChild(newNode,toRemove);
            parent.setAttribute("value","groupcontrol");
            ret = "groupcontrol";
          }
        }
			}
		}
    else if(n.getAttributes().getLength()>0 && n.getAttributes().getNamedItem("class")!=null)
    {
			ret = n.getAttributes().getNamedItem("class").getNodeValue();
		}
    return ret;
	}
	/**
	 * Get the localized display name for a given property of all formitems
	 * @param key the property name or variable for which we want to look up the displayed name
	 */
	public String getPropertyDisplayName(String key){
    // Returns null both when no display-name bundle was loaded and when the key is missing from
    // it.
    if(formItemDisplayNames==null){return null;}
    try{
     return formItemDisplayNames.getString(key);
    }catch(MissingResourceException e){
      return null;
    }
  }

	public boolean isItem(Node n)
	{
		boolean ret = false;
		if(n!=null)
    {
			String s = n.getNodeName();
			// "item" matches case-insensitively. Other names must equal a recorded gitem element
			// name exactly.
			if(s.equalsIgnoreCase("item")) ret = true;
			else ret = itemElementNames.contains(s);
		}
		return ret;
	}

	/**
	 * Get classname for this node.
	 * @param n node to get classname to
	 * @return the form item class name or null if unknown
	 */
	public String getJClassName(Node n)
  	 throws InvalidItemDescriptionException
  {

  	String ret = "";

    try
    {
  		String key = n.getNodeName();
  		// An unknown tag/class combination gives null from the Hashtable rather than an exception.
  		// A node that is not an Element or lacks an options element fails, and that failure
  		// becomes InvalidItemDescriptionException.
  		key = key + getFormItemClassString(n);
      ret = (String) tagClassMapper.get(key);
    }catch(Exception ex){throw new InvalidItemDescriptionException();}
		return ret;
  }
	/**
	 * Create a FormItem of the specified class
	 * @param em The EditorManager responsible for this formitem
	 * @param itemClass The class of the requested form item
	 * @return The requested form item
	 */
	public FormItem createFormItem(EditorManager em, Class itemClass)
  {
		FormItem ret = null;
	  try{
      // Item classes need a public constructor (EditorManager, FormItemFactory). Any failure is
      // logged and gives null.
      Constructor constr = itemClass.getConstructor(new Class[]{EditorManager.class,FormItemFactory.class});
      ret = (FormItem)constr.newInstance(new Object[]{em,this});
    }
    catch(java.lang.NoSuchMethodException ex)
    {
      logCat.error("Constructor not found in class "+itemClass.toString()+".\""+ex.getMessage());
    }
    catch(java.lang.reflect.InvocationTargetException ex)
    {
      logCat.error("Exception in constructor of class "+itemClass.toString()+".\""+ex.getMessage());
      ex.getTargetException().printStackTrace();
    }
    catch(java.lang.IllegalAccessException ex)
    {
      logCat.error("Unable to access class "+itemClass.toString()+".\""+ex.getMessage());
    }
    catch(java.lang.InstantiationException ex)
    {
      logCat.error("Unable to instantiate class "+itemClass.toString()+".\""+ex.getMessage());
    }
		return ret;
	}

	/**
	 * Create a FormItem from the specified dom node n.
	 * @param n a DOM node representing an item of the form
	 * @return The created formitem or null
	 */
	public FormItem createFormItem(EditorManager em, Node n)
  {
	  FormItem ret = null;	
	  
	  try {
	    String cn = getJClassName(n);
	    if(cn != null)
	    {
	      ret = createFormItem(em, cn);
	      // If no instance could be created, ret is null and the resulting exception is caught
	      // below. The method then logs a warning and returns null.
	      ret.setDOMRep(n,true);
	    }else logCat.warn("Unable to create item for node " + n.toString());
	    
	    } catch (Exception ex) { logCat.warn("Unable to create item for node  " + n.toString()); }
	  	  
		return ret;
	}

	/**
	 * Create a FormItem of the specified class
	 * @param em The EditorManager responsible for this formitem
	 * @param classname The class name (without package name) of the requested form item
	 * @return The requested form item
	 */
	public FormItem createFormItem(EditorManager em, String classname)
  {
		FormItem ret = null;

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
    try
    {
      // The name is qualified with the FormItemPackageName property and loaded through the
      // thread's context class loader. Any exception gives null.
      Class gc = cl.loadClass(Global.getProperty("FormItemPackageName")+"."+classname);

			Constructor constr = gc.getConstructor(new Class[]{EditorManager.class,FormItemFactory.class});
   		ret = (FormItem)constr.newInstance(new Object[]{em,this});

		}catch(Exception ex){logCat.error("Invalid item specified: "+classname);}
		return ret;
	}

  private HashMap initFormItemRoots(Locale loc, SoapClient client) throws FormItemException
  {
  	NodeList nl;
  	Message message;
    Element globals;
    Node resNode;
    String resName;
    Locale defLoc;
    String lan;
    String country;
    String variant;
    int arrSize;
    Object[][] params;

    this.root = null;
		// The source location is read from the ResourceBundle field before line 445 declares a
		// local Message named res that shadows it for the rest of this method. From there on, res
		// means the server reply.
		String source = res.getString("xmsg_formitems_server_location");

		// Asks for the versioned spec first. Lines 519-592 repeat the same steps with an empty
		// Version when this request fails, is not SUCCESS, or carries no FORMITEMS parameter.
		message = new Message("LOADFORMITEMS", "empty", new Object[][]{{"Version","String","6.4.0"}});
		Message res = client.send(message);
		if(res != null && res.getBodyFunction().equals("SUCCESS"))
		{
			if(res.getParam("FORMITEMS") != null)
			{
				// Parameters are name/type/value triplets, as built for the request, so index 2
				// holds the value, here the DOM element.
				this.root = (Element)res.getParam("FORMITEMS")[2];
				logCat.debug("got versioned formitems.xml from server");

        nl = this.root.getElementsByTagName("globals");
  			if(nl != null && nl.getLength() > 0)
        {
          globals = (Element)nl.item(0);

      			nl = globals.getElementsByTagName("propertyHelpTexts");
      			if(nl != null && nl.getLength() > 0)
            {
              resNode = nl.item(0);
             	if(resNode.hasChildNodes()){
 							  resName = resNode.getFirstChild().getNodeValue();
                PropertyFactory.setResourceBundle(resName,2, loc);
   						}
        	} // end  if(nl != null && nl.getLength() > 0)

    			nl = globals.getElementsByTagName("resourceBundle");
  				if(nl != null && nl.getLength() > 0)
          {
            resNode = nl.item(0);
           	if(resNode.hasChildNodes()){
							resName = resNode.getFirstChild().getNodeValue();
              defLoc = Locale.getDefault();
              lan = null;
              country = null;
              variant = null;
              if(defLoc!=null)
              {
                lan = defLoc.getLanguage();
                country = defLoc.getCountry();
                variant = defLoc.getVariant();
              }
              // One request entry for the resource name and one for each locale part. Locale
              // getters return "" rather than null, so all four entries are sent in practice. For
              // example, de_DE gives Resource, Language "de", Country "DE" and Variant "".
              arrSize = 1;
              if(lan != null) { arrSize++;
                if(country != null) { arrSize++;
                  if(variant != null) arrSize++;
                }
              }
              params = new Object[arrSize][];
              params[0] = new Object[]{"Resource","String",resName};
              if(lan!=null) params[1] = new Object[]{"Language","String",lan};
              if(country!=null) params[2] = new Object[]{"Country","String",country};
              if(variant!=null) params[3] = new Object[]{"Variant","String",variant};
        			message = new Message("getResourceBundle","empty",params);
							res = client.send(message);
							if(res != null && res.getBodyFunction().equals("SUCCESS"))
							{
								Vector resources = new Vector();
								//resources should be added from general to the more specific
								Object[] root = null;
								// Added in order Default, Language, Country, Variant. Missing
								// parts and values that are not DOM nodes are skipped.
								root = res.getParam("Default");
								if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
								root = res.getParam("Language");
								if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
								root = res.getParam("Country");
								if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
								root = res.getParam("Variant");
								if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
		 						formItemDisplayNames = XMLResourceBundle.getBundle(resources);
							} // end if(res != null && res.getBodyFunction().equals("SUCCESS"))
            } // end if(resNode.hasChildNodes())
          } // end if(nl != null && nl.getLength() > 0)
        } // end if(nl != null && nl.getLength() > 0)
			} // end if(res.getParam("FORMITEMS") != null)
		} // end if(res != null && res.getBodyFunction().equals("SUCCESS"))
		// if for some reason we were not successfull try to get unversioned formitems.xml
		if(this.root == null)
    {
			message = new Message("LOADFORMITEMS", "empty", new Object[][]{{"Version","String",""}});
			res = client.send(message);
			if(res != null && res.getBodyFunction().equals("SUCCESS"))
			{
				if(res.getParam("FORMITEMS") != null)
				{
					this.root = (Element)res.getParam("FORMITEMS")[2];
					logCat.debug("got unversioned formitems.xml from server");
          nl = this.root.getElementsByTagName("globals");
    			if(nl != null && nl.getLength() > 0)
          {
          	globals = (Element)nl.item(0);

	      			nl = globals.getElementsByTagName("propertyHelpTexts");
	      			if(nl != null && nl.getLength() > 0)
	            {
	              resNode = nl.item(0);
	             	if(resNode.hasChildNodes()){
	 							  resName = resNode.getFirstChild().getNodeValue();
                  PropertyFactory.setResourceBundle(resName,2, loc);
	   						}
	        		} // end if(nl != null && nl.getLength() > 0)

	    			nl = globals.getElementsByTagName("resourceBundle");
	  				if(nl != null && nl.getLength() > 0)
	          {
	          	resNode = nl.item(0);
	           	if(resNode.hasChildNodes()){
								resName = resNode.getFirstChild().getNodeValue();
            		defLoc = Locale.getDefault();
                lan = null;
                country = null;
                variant = null;
                if(defLoc!=null)
                {
                  lan = defLoc.getLanguage();
                  country = defLoc.getCountry();
                  variant = defLoc.getVariant();
                }
                arrSize = 1;
                if(lan != null) { arrSize++;
                  if(country != null) { arrSize++;
                    if(variant != null) arrSize++;
                  }
                }
                params = new Object[arrSize][];
                params[0] = new Object[]{"Resource","String",resName};
                if(lan!=null) params[1] = new Object[]{"Language","String",lan};
                if(country!=null) params[2] = new Object[]{"Country","String",country};
                if(variant!=null) params[3] = new Object[]{"Variant","String",variant};
		      			message = new Message("getResourceBundle","empty",params);
								res = client.send(message);
								if(res != null && res.getBodyFunction().equals("SUCCESS"))
								{
									Vector resources = new Vector();
									//resources should be added from general to the more specific
									Object[] root = null;
									root = res.getParam("Default");
									if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
									root = res.getParam("Language");
									if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
									root = res.getParam("Country");
									if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
									root = res.getParam("Variant");
									if(root != null && root[2] instanceof Node) resources.add((Node)root[2]);
			 						formItemDisplayNames = XMLResourceBundle.getBundle(resources);
								} // end if(res != null && res.getBodyFunction().equals("SUCCESS"))
            	} // end if(resNode.hasChildNodes())
          	} // end if(nl != null && nl.getLength() > 0)
    			} // end if(nl != null && nl.getLength() > 0)
    		} // end if(res.getParam("FORMITEMS") != null)
    	} // end if(res != null && res.getBodyFunction().equals("SUCCESS"))
    } // end  if(this.root==null)

  	HashMap ret = null;

		// Reached with a null root only when both server requests failed. The caller then gets a
		// FormItemException carrying the server location.
		if(this.root!=null)
    {
      ret = new HashMap();
      // clean this dom from bogus elements, e.g. whitespace

      this.root = (Element)XFDomHelperClient.getInstance().cleanDom(this.root);

    	NodeList guiitems = this.root.getElementsByTagName("gitem");
    	// gitems without a classname are left out of the map. With a duplicate classname, the
    	// later gitem replaces the earlier one.
    	for(int i=0;i<guiitems.getLength();i++)
      {
    	  String classname = ((Element)guiitems.item(i)).getAttribute("classname");
    	  if(classname != null && !classname.equals(""))
        {
          ret.put(classname,guiitems.item(i));
    	  }
    	}
    }
		else
    {
      throw new FormItemException(source);
    }
  	return ret;
  }
  private HashMap initFormItemRoots(Locale loc, PropertyResourceHandler resH)
    throws FormItemException
  {
  	NodeList nl;
  	Element globals;
  	Node resNode;
  	String resName;

    this.root = null;
    if(this.root==null){

      // Resource path built from the XMLPath and FormItemSpec properties.
      String ts = Global.getProperty("XMLPath")+"/"+Global.getProperty("FormItemSpec");

      Object xmldoc = null;
      try
      {
        xmldoc = resH.getResource(ts);
      }catch(XFormsException ex)
      {
        logCat.error(ex.getMessage() + " " + ts);
      }
      if(xmldoc!=null)
      {
			
  			Document doc;
      	try
        {
    			doc = XFDomHelperClient.getInstance().Resource2Document((byte[])xmldoc);
    			this.root = doc.getDocumentElement();
    	  }catch(XFormsException ex){
          logCat.error("Error in FormItem specification, unable to read items.");
          // A spec that was found but cannot be parsed ends the whole JVM, not just this factory.
          // A spec that was not found is only logged, and then the FormItemException below is
          // thrown.
          System.exit(1);
        }

			logCat.debug("got formitems.xml from client package");
      nl = this.root.getElementsByTagName("globals");
      if(nl != null && nl.getLength() > 0)
      {
        globals = (Element)nl.item(0);

 	      nl = globals.getElementsByTagName("propertyHelpTexts");
	      if(nl != null && nl.getLength() > 0)
        {
          resNode = nl.item(0);
          if(resNode.hasChildNodes()){
             resName = resNode.getFirstChild().getNodeValue();
             // Help texts are registered with flag 1 here, while the server path uses 2.
             PropertyFactory.setResourceBundle(resName,1, loc);
            }
        } // end if(nl != null && nl.getLength() > 0)
	      nl = globals.getElementsByTagName("resourceBundle");
	      if(nl != null && nl.getLength() > 0)
        {
	          resNode = nl.item(0);
	          if(resNode.hasChildNodes())
            {
	            resName = resNode.getFirstChild().getNodeValue();
                try{
                  // With no bundle of that name, display names stay null, and
                  // getPropertyDisplayName then returns null for every key.
                  formItemDisplayNames = ResourceBundle.getBundle(resName, loc);
                }catch(MissingResourceException e){formItemDisplayNames = null;}
            } // end if(resNode.hasChildNodes())
        } // end if(nl != null && nl.getLength() > 0)
      } // end if(nl != null && nl.getLength() > 0)
	    } // end if(xmldoc != null)
    } // end if(this.root==null)

  	HashMap ret = null;

		if(this.root!=null)
    {
      ret = new HashMap();
      // clean this dom from bogus elements, e.g. whitespace

      this.root = (Element)XFDomHelperClient.getInstance().cleanDom(this.root);


    	NodeList guiitems = this.root.getElementsByTagName("gitem");
    	for(int i=0;i<guiitems.getLength();i++)
      {
    	  String classname = ((Element)guiitems.item(i)).getAttribute("classname");
    	  if(classname != null && !classname.equals(""))
        {
          ret.put(classname,guiitems.item(i));
    	  }
    	}
    }
    else throw new FormItemException(Global.getProperty("XMLPath")+"/"+Global.getProperty("FormItemSpec"));

  	return ret;
  }

	/**
	 * Get the dom representation for the specified xform item class.
	 * @param classname a string representation of the classname
	 * @return a Element which is the root node of the dom representation
	 */
	public Element getDomRep(String classname)
	{
		Element ret = null;

    // Keys are the gitem classname attributes. An unknown name gives null. One of the init methods
    // must have run first, or formItemRoots is null.
    Element classRoot = (Element)formItemRoots.get(classname);
    if (classRoot != null)
    {
      // The first child of the gitem is used as its DOM representation.
      ret = (Element)classRoot.getFirstChild();
    }
    return ret;
	}

	/**
	 * Get the Item class by it's name
	 * @param name of class to be loaded (without packagename)
	 * @return the corresponding Form Item class
	 */

	public Class getFormItemClass(String name)
  {

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
    try
    {
      // Only ClassNotFoundException maps to null; errors such as NoClassDefFoundError propagate.
      return cl.loadClass(Global.getProperty("FormItemPackageName") + "." + name);
    }catch(java.lang.ClassNotFoundException e)
    {
      return null;
    }
	}

	//******************************************************************** Inner Class **********************************************************
	public static class FormItemException extends Exception
	{
	  /**
	   * The location of the form item spec that could not be loaded.
	   */
	  private String source;
	  /**
	   * Package-private, so only this package raises it.
	   */
	  FormItemException(String source)
	  {
	    this.source = source;
	  }
	  public String getSource() { return source; }
	}
}
