package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.context.AccessContext;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.IAnonymousUserFactory;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.usermanagement.UMEtoUM;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * This class serves as a container for values, which specifies the content
 * access context. The context is a set of name/value-pairs (values are not
 * limited to strings) and the user. Values specifying the 'look and feel'
 * of the repository like the locale and the variant context should be
 * always provided as a values - they must be independent from the user.
 * <p>
 * However, the user belongs to the context as well, because it is a factor
 * that influences the content access.
 * 
 * @see IResourceContext
 */

public class ResourceContext implements IResourceContext, Serializable
{
	/**
	 * Sub-locations of LOC, so constructor, property-setting and clone traces can be switched on
	 * separately from the class-wide trace.
	 */
	private static Location LOC = Location.getLocation(ResourceContext.class);
	private static Location LOC_CONSTRUCTOR = Location.getLocation(LOC, "CONSTRUCTOR");
	private static Location LOC_SETPROP = Location.getLocation(LOC, "SETPROP");
	private static Location LOC_CLONE = Location.getLocation(LOC, "CLONE");

	protected final static String SESSION = "_resourcecontext_sessionobject";
	/**
	 * Key under which the tuccId is kept inside the properties map. A setObjectValue call with
	 * this name overwrites it, and setValues can drop it.
	 */
	private final static String TUCCID = "tuccid";

	
	/**
	 * Created lazily on the first value or tuccId; stays null until then, so every reader checks
	 * for null.
	 */
	protected HashMap properties = null;
	protected Locale locale = null;
	
	/**
	 * has to be transient for serialization, but need way to access internals of
	 * object when cloning, therefore no clone() but constructor for cloned objects
	 */
	protected transient IUser user = null;

	/**
	 * Passed by reference to clones, so a context and its clone share the same Properties object.
	 */
	protected Properties placeholders = null;

	/**
	 * Set once at construction; cloneContext passes it on, so a clone reports the creation time of
	 * its source.
	 */
	private final long creationTime;
	
	private IPropertyMap variantContext;
	/**
	 * Cleared when the values or the variant context are replaced, so it is rebuilt. Locale and
	 * user changes are pushed into it in place.
	 */
	public AccessContext transformedAccessContext;
	
	/**
	 * Covers only user, creation time and locale, so only setLocale and setUserUME have to clear
	 * it.
	 */
	private String asString;								// cached rendering for toString()

  /** Class constructor (context without attributes).
   * 
   * @param user  User that is contained in the resource context.
   */
  public ResourceContext(com.torberel.portal.security.usermanagement.IUser user)
  {
  	this(user, null);
  }

	/**
	 * Static factory method that constructs a new resource context with a given user.
	 * 
	 * @param user  user that is contained in the resource context
	 */
	public static ResourceContext getInstance(IUser user)
	{
		return getInstance(user, null);
	}

  /**
   * Constructs a new resource context with a given user. If the user is null
   * the default anonymous user is used and the default locale is chosen.
   * It is also possible to set a locale, which should be chosen if the user id is not anonymous.
   *
   * @param user              User that is contained in the resource context
   * @param fallbackLocale    Locale that is contained in the resource context
   */
  public ResourceContext(com.torberel.portal.security.usermanagement.IUser user, Locale fallbackLocale)
  {
  	this(user, fallbackLocale, false);
  }

	/**
	 * Static factory method that constructs a new resource context with a given user.
	 * If the user is null the default anonymous user is used and the default locale is chosen.
	 * It is also possible to set a locale, which should be chosen if the user id is not anonymous.
	 *
	 * @param user              User that is contained in the resource context
	 * @param fallbackLocale    Locale that is contained in the resource context
	 */
	public static ResourceContext getInstance(IUser user, Locale fallbackLocale)
	{
		return getInstance(user, fallbackLocale, false);
	}

	/**
	 * Constructs a new resource context with a given user and locale.
	 *
	 * @param user              User that is contained in the resource context
	 * @param locale            Locale that is contained in the resource context
	 * @param isPrimaryLocale   Indicates who will win about the locale
	 */
	public ResourceContext(com.torberel.portal.security.usermanagement.IUser user, Locale locale, boolean isPrimaryLocale)
	{
		// The old user type is converted to the UME user. A null user stays null and leads to the
		// anonymous-user branch.
		this(user == null ? (IUser) null : user.getUMEUser(), locale, isPrimaryLocale, null, null);
  }

	/**
	 * Static factory method that constructs a new resource context with a given user and locale.
	 *
	 * @param user              User that is contained in the resource context
	 * @param locale            Locale that is contained in the resource context
	 * @param isPrimaryLocale   Indicates who will win about the locale
	 */
	public static ResourceContext getInstance(IUser user, Locale locale, boolean isPrimaryLocale)
	{
		return new ResourceContext(user, locale, isPrimaryLocale, null, null);
	}
	
	
	/**
	 * Constructs a new resource context with a given user, locale and variant context.
	 *
	 * @param user              User that is contained in the resource context
	 * @param locale            Locale that is contained in the resource context
	 * @param isPrimaryLocale   Indicates who will win about the locale
	 * @param variantContext    Map of single value non language dependent properties (like the portalName).
	 *                          Nested properties are not supported.
	 *
	 * @exception WcmException thrown if a variant context property is a multi-value or multi-language property.
	 */
	public final static ResourceContext getInstance(IUser user, 
										Locale locale,      
										boolean isPrimaryLocale,     
										IPropertyMap variantContext)
													throws WcmException
	{
		// Both checks run before any context exists, so a rejected map never reaches a context.
		if (variantContext != null)
		{
			
			for (IPropertyIterator it = variantContext.iterator(); it.hasNext();)
			{
				IProperty p = it.next();

				//1a. check property value, if multivalued 
				//(we don't want them in the variant context) 
				if (p.isMultivalued())
					throw new WcmException("multi-value property can not be set: " + p);
				
				//1b. check property value, if multilanguaged 
				//(we don't want them in the variant context)
				else if (p instanceof IMultiLanguagedProperty ||
						MutableMultiLanguagedProperty.isMultiLanguaged(p))
					throw new WcmException("multi-language property can not be set: " + p);
			}
		}
		
		return new ResourceContext(user, locale, isPrimaryLocale,
												variantContext != null ?
												new PropertyMap(variantContext) :
												variantContext, null);
	}

	
	/**
	 * Static factory method that constructs a new resource context with a given user, locale and variant context.
	 *
	 * @param user              User that is contained in the resource context
	 * @param locale            Locale that is contained in the resource context
	 * @param isPrimaryLocale   Indicates who will win about the locale
	 * @param variantContext    Map of single value non language dependent properties (like the portalName).
	 *                          Nested properties are not supported.
	 */
	public final static ResourceContext getInstance(IUser user, 
											  Locale locale,      
											  boolean isPrimaryLocale,     
											  IPropertyMap variantContext,
											  String tuccId)
	{
	// Unlike the four-argument overload, this does not check the variant context for multi-value
	// or multi-language properties.
	return new ResourceContext(user, locale, isPrimaryLocale, variantContext, tuccId);
	}

	/**
	 * a unique tuccId may be set
	 */
	private ResourceContext(IUser user,
									Locale locale,
									boolean isPrimaryLocale,
									IPropertyMap variantContext,
									String tuccId)
	{
		creationTime = System.currentTimeMillis();
	
		this.variantContext = (variantContext != null) ? new PropertyMap(variantContext) : null;
		
		// The tuccId shares the properties map with ordinary values, which is where getTuccId
		// reads it back.
		if (tuccId != null)
		{
			if (properties == null) properties = new HashMap();
			properties.put(TUCCID, tuccId);
		}
		
		// With no user, both the locale argument and isPrimaryLocale are ignored and the default
		// locale is always used.
		if (user == null)
		{ // No user given: use the anonymous user
			this.locale = Locale.getDefault();
			try
			{
				IAnonymousUserFactory uf = UMFactory.getAnonymousUserFactory();
				if (uf == null)
				{
					LOC.fatalT("Cannot instantiate user factory");
					// Returns with no user set. Failures in this branch are only logged and never
					// thrown, so the caller still gets a context.
					return;
				}
				this.user = uf.getAnonymousUser();
				if (this.user == null)
					LOC.errorT("Cannot instantiate anonymous user");
				else if (LOC.beInfo()) LOC.infoT("User in context is <" + this.user.getUniqueID() + ">");
			}
			catch (Exception ex)
			{
				LOC.errorT("Cannot instantiate anonymous user: "+ LoggingFormatter.extractCallstack(ex));
			}
		}
		else
		{ // Take user given as parameter (so be aware that this could
			// also be some kind of internal user also)
			
			if (LOC.beDebug()) LOC.debugT("User in context is <" + user.getUniqueID() + ">");
			this.user = user;
			// Locale precedence: a forced non-null argument, then the user's locale, then the
			// argument, then the default. With user locale de and argument en, you get en if
			// isPrimaryLocale is set and de otherwise.
			if (isPrimaryLocale && locale != null)
			{ // If forced by parameter, take locale from param. 
				this.locale = locale;
			}
			else
			{ // Rely on locale from user otherwise
				if (this.user != null)
				{
					this.locale = this.user.getLocale();
				}
			}
			// Reached when the user has no locale, so the argument serves as a fallback even when
			// it was not forced.
			if (this.locale == null)
			{ // Use locale from param anyway if user has none assigned
				// In case that also locale is null, take default one
				this.locale = locale == null ? Locale.getDefault() : locale;
			}
		}
		if (LOC_CONSTRUCTOR.beDebug()) LOC_CONSTRUCTOR.debugT("Constructed: objectid={0}, user={1}, locale={2}, properties={3}, "+
														"variantContext={4}",
			new Object[] 
			{
				new Integer(System.identityHashCode(this)),
				this.user.getDisplayName(),
				this.locale.getDisplayName(),
				properties, 
				this.variantContext 
			});
	}

  /**
   * Private constructor. Create a new context instance. Must be used by
   * methods of this class.
   *
   * @param user              User that is contained in the resource context
   * @param locale            Locale that is contained in the resource context
   * @param properties           Attributes (name/value) that are contained in the resource context
   * @param placeholders      Placeholders that will be replaced in the content delivery process
   */
  private ResourceContext(long creationTime,
							IUser user,
						    Locale locale,
						    HashMap properties,
						    Properties placeholders,
						    IPropertyMap variantContext,
						    String tuccId)
  {
  	this.creationTime = creationTime;
  	this.locale = locale;
  	this.user = user;
  	// Shallow copy: later puts on either context do not show in the other, but the value objects
  	// are shared.
  	this.properties = properties != null ? new HashMap(properties) : null;
  	this.placeholders = placeholders;
  	this.variantContext = variantContext;

	if (tuccId != null)
	{
	  if (properties == null) properties = new HashMap();
	  properties.put(TUCCID, tuccId);
	}

  	if (LOC_CONSTRUCTOR.beDebug()) LOC_CONSTRUCTOR.debugT("Constructed: objectid={0}, user={1}, locale={2}, properties={3}, "+
															"variantContext={4}",
			new Object[] 
			{
				new Integer(System.identityHashCode(this)),
				this.user.getDisplayName(),
				this.locale.getDisplayName(),
				this.properties, 
				this.variantContext
			});
  }

	/**
	 * Milliseconds since the epoch, taken when the original context was built.
	 */
	public long getCreationTime()
	{
		return creationTime;
	}
  /**
   * Sets a value by name
   *
   * @param name The name. It must not be null
   * @param value The value
   * @exception ResourceException is thrown if name is null or an empty string
   */

  public synchronized void setObjectValue(String name, Object value) throws ResourceException
  {
    // An empty name is rejected as well as null; null values are accepted and stored.
    if (name == null) throw new ResourceException("Parameter name is null");
    if (name.length() == 0) throw new ResourceException("Parameter name is empty");
    if (properties == null) properties = new HashMap();
    properties.put(name, value);
    if (LOC_SETPROP.beDebug()) LOC_SETPROP.debugT("setObjectValue: objectid={0}, name={1}, value={2}",
			new Object[] {new Integer(System.identityHashCode(this)), name, value});
  }

  /**
   * Returns a value by name
   *
   * @param name The name
   * @return The value
   */
  public Object getObjectValue(String name)
  {
    // A missing name, a null name and a stored null value all give null.
    if (properties != null && name != null)
      return (properties.get(name));
    else
      return null;
  }

  /**
   * Sets a value by name
   *
   * @param name The name. It must not be null
   * @param value The value
   * @exception ResourceException is thrown if name is null or an empty string
   */

  public synchronized void setValue(String name, String value)
      throws ResourceException
  {
    setObjectValue(name, value);
  }

  /**
     * Returns a value by name
     *
     * @param name The name
     * @return The value
   */
  public String getValue(String name)
  {
		// Throws ClassCastException if the value under this name was stored through setObjectValue
		// and is not a String.
		return (String) getObjectValue(name);
	}

  /**
   * Sets a map of properties.
   * This method replaces all existing properties.
   * <i>FOR REPOSITORY INTERNAL USE ONLY!</i>
   *
   * @param properties the new name/value-map
   */
	public void setValues(HashMap properties)
  {
		// The map is kept by reference, not copied. Passing null clears all values, including the
		// tuccId.
		transformedAccessContext = null;
		this.properties = properties;
    if (LOC_SETPROP.beDebug()) LOC_SETPROP.debugT("setValues: objectid={0}, properties={1}",
		new Object[] {new Integer(System.identityHashCode(this)), properties});
	}
 
  /**
   * Returns a map of properties.
   * <i>FOR REPOSITORY INTERNAL USE ONLY!</i>
   *
   * @return the name/value-map
   */
	public HashMap getValues()
  {
		// Returns the live map, which may be null; changes made through it act on this context
		// directly.
		return properties;
	}

  /**
   * Returns the locale
   *
   * @return The locale
   */
  public Locale getLocale()
  {
    // Never returns null, even after setLocale(null).
    return locale == null ? Locale.getDefault() : locale;
  }

  /** Set the locale value of the resource context.
   * 
   * @param locale
   */
  public void setLocale(Locale locale)
  {
    // Null is accepted here; getLocale then falls back to the default.
    this.locale = locale;
	this.asString = null;
	if (transformedAccessContext!=null)
	{
		transformedAccessContext.setLocale(locale);
	}
  }

  /** Sets the resource context user.
   * 
   * @param user  
   */
  public void setUser(com.torberel.portal.security.usermanagement.IUser user)
  {
  	// The argument is dereferenced, so a null user throws NullPointerException here, while
  	// setUserUME accepts null.
  	setUserUME(user.getUMEUser());
  }
  
  /** Sets the resource context user.
   * 
   * @param user (UME user)
   */
  public void setUserUME(IUser user)
  {
  	if(user == null){
		// A null user is stored anyway; the stack trace is logged only to find the caller.
		LOC.warningT("ResourceContext.setUserUME called with null user: "+LoggingFormatter.extractCallstack(new Exception("stacktrace for debugging")));
  	}
  	
    this.user = user;
	this.asString = null;
	if (transformedAccessContext!=null)
	{
		transformedAccessContext.setUser(user);
	}
  }

  /** Returns the user of the resource context.
   * 
   * @return The user
   */
  public com.torberel.portal.security.usermanagement.IUser getUser()
  {
	try
	{	
  		// Converted anew on each call. On a conversion failure the error is logged and null is
  		// returned instead of throwing.
  		return UMEtoUM.convert(getUserUME());
  	}catch (UserManagementException exception)
  	{
  		LOC.errorT("Error during conversion of new IUser to old one!\n" +
  				"Message: "+exception.getMessage()+"\n" +
  				"Stack: "+LoggingFormatter.extractCallstack(exception));
  		return null;
  	}
  }

	public IUser getUserUME()
	{
		return user;
	}

  /**
   * Method to get the variant context of the resource context.
   *
   * @return property map
   */
	public IPropertyMap getVariantContext()
	{
		// Returns the internal map itself, not a copy.
		return this.variantContext;
	}

  /**
   * Method to set the variant context of the resource context.
   *
   * @param variantContext
   */
	public void setVariantContext(IPropertyMap variantContext) 
	{
		// No multi-value or multi-language check here, unlike the factory method; the map is
		// stored as given.
		transformedAccessContext = null;
		this.variantContext = variantContext;
		if (LOC_SETPROP.beDebug()) LOC_SETPROP.debugT("setVariantContext: objectid={0}, variantContext={1}",
				new Object[] {new Integer(System.identityHashCode(this)), variantContext});
	}
	
	public String getTuccId()
	{
		// The cast fails if a non-String value was stored under the tuccid name through
		// setObjectValue.
		return properties == null ? null : (String) properties.get(TUCCID);
	}
  
    /** Returns a copy of the resource context.
     *
     * @return  Resource context.
     */
    public IResourceContext cloneContext()
	{
	  // User, locale and placeholders are shared with the clone. The properties map is copied, and
	  // the variant context is wrapped in a new PropertyMap. transformedAccessContext and the
	  // cached string are not carried over.
	  ResourceContext clone = new ResourceContext(
							creationTime,
							user,
						    locale, 
						    properties != null ? new HashMap(properties) : null,
						    
						    placeholders,
						    
						    variantContext != null ?
						    new PropertyMap(variantContext) :
						    null, 
						    
						    getTuccId());
	  
	  if (LOC_CLONE.beDebug()) LOC_CLONE.debugT(
		"Cloned: objectid={0}, clone objectid={1}, user={2}[{3}], locale={4}, properties={5}, "+
		"variantContext={6}",
		new Object[] 
		{
			new Integer(System.identityHashCode(this)), 
			new Integer(System.identityHashCode(clone)), 
			user.getDisplayName(),
			user.getUniqueID(), 
			locale.getDisplayName(), 
			properties, 
			variantContext
		});
      return clone;
    }

    
	public String toString()
	{
		// In debug mode the string includes values and variant context and is rebuilt on every
		// call. Otherwise the shorter cached form is used.
		if (LOC.beDebug()) return "ResourceContext: user=" + user +
			", creationTime=" + creationTime +
			", locale=" + locale +
			", values=" + properties +
			", variantContext=" + variantContext;
		else
		{
			if (asString == null) asString = "ResourceContext: user=" + (user == null ? null : user.getUniqueName()) +
				", creationTime=" + creationTime +
				", locale=" + locale;
			return asString;
		}
	}

	/**
	 * Identity semantics: two contexts with equal content are never equal. These methods are final
	 * so subclasses keep that rule.
	 */
	public final boolean equals(Object other) { return super.equals(other); }
	public final int hashCode() { return super.hashCode(); }
}
