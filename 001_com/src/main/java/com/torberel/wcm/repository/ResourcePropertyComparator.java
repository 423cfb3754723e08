package com.torberel.wcm.repository;

import com.sap.security.api.IUserFactory;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.text.CollationKey;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Compares resources by the specified property.
 */
public class ResourcePropertyComparator implements Comparator {
	private static final String LOCK_PROPERTY_NAME = "lock";
	private static final String COLLABORATION_STATUS_PROPERTY_NAME = "collaborationstatus";
	private static final String CHILDCOUNT_BOTH_PROPERTY_NAME = "childcount_both";
    private static final String CHILDCOUNT_SUM_PROPERTY_NAME = "childcount_sum";
    private static final String CHILDCOUNT_FOLDERS_PROPERTY_NAME = "childcount_folders";
    private static final String CHILDCOUNT_FILES_PROPERTY_NAME = "childcount_files";
    private static final String CHILDCOUNT_PROPERTY_NAME = "childcount";
    public static final String CM_RND_COLLABORATION_STATUS = "rnd:collaborationstatus";
    public static final String CM_ID = "id";

	private static final int COMPARE_CASE_DISPLAY_NAME = 1;
	private static final int COMPARE_CASE_LOCKED = 2;
	private static final int COMPARE_CASE_COLL_STATUS = 3;
	private static final int COMPARE_CASE_CHILD_COUNT = 4;
	private static final int COMPARE_CASE_USER = 5;
	private static final int COMPARE_CASE_OTHER = 6;
	private static final int COMPARE_CASE_ID = 7;
	
	private static final IProperty NullProperty;
	
	/**
	 * Lock states ordered by their integer value: mine (0), another user's (1), unlocked (2).
	 */
	private static final Integer LOCKED_BY_ME = new Integer(0);
	private static final Integer LOCKED_BY_OTHER = new Integer(1);
	private static final Integer LOCKED_BY_NONE = new Integer(2);
	
	private static final IPropertyName PN_displayname;
	private static final IPropertyName PN_description;
	
	static {
		// Any failure here becomes a RuntimeException thrown from the static initializer, so the
		// class cannot be loaded at all.
		try {
			// Sentinel meaning "looked up, not found", so a missing property is not fetched again.
			NullProperty = Property.createDisplaynameProp("not found");
			PN_displayname = PropertyName.createDisplayname();
			PN_description = PropertyName.createDescription();
		}
		catch (ResourceException ex) {
			throw new RuntimeException(" unable to initialize: " + LoggingFormatter.extractCallstack(ex));
		}
	}
	private final IPropertyName property;

	private boolean ascending = true;

	private boolean displayNameAsSecondProperty= false;
	
	private java.text.Collator collator = null;

	private int compareCase= 0;
	
	private Locale locale= null;

	private Map resourceInfoCache= null;
	
	private boolean useLinkProperty = false;
	
	/**
	 * Constructor for ResourcePropertyComparator.
	 * @param property the property to compare by
	 * @param ascending the sort order
	 */
	public ResourcePropertyComparator(IPropertyName property, boolean ascending) {
		this(property, ascending, false);
	}

	/**
	 * if both objects are equal with regard to the property, compares the displayname
	 * 
	 * @param property the property to compare by
	 * @param ascending the sort order
	 * @param useDisplayNameAsSecondProperty whether to compare the displayname as second property
	 */
	public ResourcePropertyComparator(
		IPropertyName property,
		boolean ascending,
		boolean useDisplayNameAsSecondProperty) 
	{
		this.property = property;
		this.ascending = ascending;
		this.displayNameAsSecondProperty = useDisplayNameAsSecondProperty;
		// Decided once here; every compare() call on this instance uses the same case.
		compareCase= setInitialCompareCase(property);
		resourceInfoCache = new HashMap();
	}

	/**
	 * Keyed by the RID string, so two resource objects with the same RID share one cached entry.
	 */
	private ResourceInfo getResourceInfo(IResource res) throws ResourceException {
		String key= res.getRID().toString();
		ResourceInfo resInfo = (ResourceInfo) resourceInfoCache.get(key);
		if (resInfo == null) {
			resInfo= new ResourceInfo(res,property,getCollator(getLocale(res)),useLinkProperty);
			resourceInfoCache.put(key,resInfo);
		}
		return resInfo;
	}
	
	/**
	 * Method setInitialCompareCase.
	 * @param propertyName
	 * @return int
	 */
	private int setInitialCompareCase(IPropertyName propertyName) {
		// Checks run in this order. Lock and collaboration status match on the local name only,
		// whatever the namespace. Any name starting with "childcount" is a child-count case, even
		// one with no handled suffix, and that compares as equal.
		int compareCase= COMPARE_CASE_OTHER;
		if (propertyName.equals(PN_displayname)) {
			compareCase= COMPARE_CASE_DISPLAY_NAME;
		} 
		else if (LOCK_PROPERTY_NAME.equals(propertyName.getName())) {
			compareCase= COMPARE_CASE_LOCKED;
		}
		else if (COLLABORATION_STATUS_PROPERTY_NAME.equals(propertyName.getName())) {
			compareCase= COMPARE_CASE_COLL_STATUS;
		}
		else if (propertyName.getName().startsWith(CHILDCOUNT_PROPERTY_NAME)) {
			compareCase= COMPARE_CASE_CHILD_COUNT;
		}		
		else if (PropertyName.createCreatedBy().equals(propertyName) || PropertyName.createLastModifiedBy().equals(propertyName)) {
				compareCase= COMPARE_CASE_USER;
			}
		else if (CM_ID.equals(propertyName.getName())) {
					compareCase= COMPARE_CASE_ID;
		}
		return compareCase;
	}

	/**
	 * 
	 * @param o1 the first resourceobject
	 * @param o2 the second resourceobject
	 * @return int the result of the comparison:
	 * <ul>
     *  <li>&lt;0 := argument 1 has a lower priority than argument 2</li>
     *  <li>0  := argument 1 is equal to argument 2</li>
     *  <li>&gt;0 := argument 1 has a higher priority than argument 2</li>
     * </ul>
	 */
	public int compare(Object o1, Object o2) {
		int value= 0;
		try {
			IResource r1= (IResource ) o1;
			IResource r2= (IResource ) o2;
			ResourceInfo res1Info= getResourceInfo(r1);
			ResourceInfo res2Info= getResourceInfo(r2);
			// Collections always come before non-collections. This runs before the switch and
			// outside the reversal below, so descending order does not move folders after files.
			value = compareIsCollection(res1Info, res2Info);
			if (value == 0) {
				switch(compareCase) {
					case COMPARE_CASE_DISPLAY_NAME: {
						value= compareDisplayName(res1Info, res2Info);
						break;
					}
					case COMPARE_CASE_LOCKED: {
						value= compareIsLocked(res1Info,res2Info);
						break;
					}
					case COMPARE_CASE_COLL_STATUS: {
						value= compareCollaborationStatus(res1Info,res2Info);
						break;
					}
					case COMPARE_CASE_CHILD_COUNT: {
						value= compareChildCount(res1Info, res2Info);
						break;
					}
					case COMPARE_CASE_USER: {
						value= compareUser(res1Info,res2Info);				 
						break;
					}					
					case COMPARE_CASE_ID: {
						value= compareID(res1Info,res2Info);				 
						break;
					}					
					default: {
						value= compareByType(res1Info,res2Info);
					}					
				}
				// Only the property comparison is reversed. The display-name tie-break below keeps
				// ascending order.
				if (!ascending) {
					value= value * (-1);
				}
				if (value == 0 && displayNameAsSecondProperty) {
					value = compareDisplayNameAsSecond(res1Info, res2Info);
				}
			}
		}
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}
	
	
	/**
	 * Returns -1 when only the first is a collection, and 1 when only the second is.
	 */
	private int compareIsCollection(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value=0;
		boolean r1isCollection= resInfo1.isCollection();
		boolean r2isCollection= resInfo2.isCollection();
		if (r1isCollection != r2isCollection) {
			if (r2isCollection) {
				value= 1;
			}
			else {
				value= -1;
			}
		}
		return value;
	}

	/**
	 * Method getChildCountProperty.
	 * @param resInfo
	 * @param propertyName
	 * @return String the property value
	 */
	private String getChildCountProperty(ResourceInfo resInfo, String propertyName) 
	{
		try {
			IResource res = resInfo.getResource();
			// Non-collections, and any failure below, report "0".
			if (res == null || !res.isCollection()) {
				return "0";
			}
			ICollection coll= (ICollection) res;
			int totalChildren;
			totalChildren= coll.getChildrenCount(false, false, false);
			if ( CHILDCOUNT_BOTH_PROPERTY_NAME.equals(propertyName) ) {
				int folderChildren;
				folderChildren = coll.getChildrenCount(false, true , false);
				// The remainder after subtracting folderChildren. Example: total 10 and
				// folderChildren 3 gives "3 / 7" for childcount_both.
				int resChildren= totalChildren - folderChildren;
				return folderChildren + " / " + resChildren;
			}
			else if (CHILDCOUNT_SUM_PROPERTY_NAME.equals(propertyName)) {
				return String.valueOf(totalChildren);
			}
			else if (CHILDCOUNT_FILES_PROPERTY_NAME.equals(propertyName)) {
				int folderChildren;
				folderChildren = coll.getChildrenCount(false, true , false);
				int resChildren= totalChildren - folderChildren;
				return String.valueOf(resChildren);
			}
			else if (CHILDCOUNT_FOLDERS_PROPERTY_NAME.equals(propertyName) ) {
				int folderChildren;
				folderChildren = coll.getChildrenCount(false, true , false);
				return String.valueOf(folderChildren);
			}
			else {
				return "0";
			}			
		} 
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
			return "0";
		}
	}

	
	
	/**
	 * Method compareByType.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareByType(ResourceInfo resInfo1, ResourceInfo resInfo2) {

		// Only the listed types are ordered; any other type gives 0. The type is taken from the
		// first property only.
		int value= 0 ;
		IProperty p1 = null;
		IProperty p2 = null;
		try {
			p1= resInfo1.getProperty();
			p2= resInfo2.getProperty();
		} catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		
		// If either property is missing, the missing one sorts first.
		if (p1 != null && p2 != null) {
			PropertyType type= null;
			type= p1.getPropertyDef().getType();
			if (type == PropertyType.BOOLEAN) {
				value= compareBoolean(p1,p2);
			}
			else if (type == PropertyType.DATE) {
				value = compareDate(p1,p2);
			}
			else if (type == PropertyType.INTEGER) { 
				value = compareInt(p1,p2);
			}
			else if (type == PropertyType.LONG ) {
				value = compareLong(p1,p2);
			}
			else if (type == PropertyType.STRING) {
				// Strings are ordered by collation keys from the locale-bound collator, not by
				// String.compareTo.
				value = compareString(resInfo1, resInfo2);
			}
			else if (type == PropertyType.XML) {
				value = compareXML(p1,p2);
			}
		}
		else {
			value = compareExistence(p1,p2);
		}
		return value;
	}

	/**
	 * Method compareInt.
	 * @param p1
	 * @param p2
	 * @return int
	 */
	private int compareInt(IProperty p1, IProperty p2) {
		int i1= p1.getIntValue();
		int i2= p2.getIntValue();
		return (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1);
	}

	/**
	 * Method compareLong.
	 * @param p1
	 * @param p2
	 * @return int
	 */
	private int compareLong(IProperty p1, IProperty p2) {
		long l1= p1.getLongIntValue();
		long l2= p2.getLongIntValue();
		return (l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1);
	}

	/**
	 * Method compareString.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareString(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			CollationKey collationKey1= resInfo1.getCollationKeyForProperty();
			CollationKey collationKey2= resInfo2.getCollationKeyForProperty();
			if (collationKey1 != null && collationKey2 != null) {
				value= collationKey1.compareTo(collationKey2);
			}
			else {
				value= compareExistence(collationKey1, collationKey2);
			}
		} 
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}

	/**
	 * Method compareUser.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareUser(ResourceInfo resInfo1, ResourceInfo resInfo2) 
	{
		int value= 0;
		
		try {
			CollationKey collationKey1= resInfo1.getCollationKeyUserName();
			CollationKey collationKey2= resInfo2.getCollationKeyUserName();

			// A resource with no user property sorts first.
			if ( collationKey1 == null ) {
				if ( collationKey2 == null ) {
					return 0; // null == null
				} else {
					return -1; // null < non-null
				}
			} else { // ! null1
				if ( collationKey2 == null ) {
					return 1; // non-null > null
				} else {
					value= collationKey1.compareTo(collationKey2);
				}
			}
		} 
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}
	/**
	 * Method compareID.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareID(ResourceInfo resInfo1, ResourceInfo resInfo2) 
	{
		int value= 0;
		try {
			CollationKey collationKey1= resInfo1.getCollationKeyID();
            CollationKey collationKey2= resInfo2.getCollationKeyID();
			value= collationKey1.compareTo(collationKey2);
		} 
		catch (Exception e) {
			Location.getLocation(ResourcePropertyComparator.class).debugT(e.getMessage());
		}
		return value;
	}
	
	/**
	 * Method compareXML.
	 * @param p1
	 * @param p2
	 * @return int
	 */
	private int compareXML(IProperty p1, IProperty p2) {
		// XML values are compared by raw String.compareTo, without the collator.
		String s1= p1.getStringValue();
		String s2= p2.getStringValue();
		if (s1 != null && s2 != null) {
			return s1.compareTo(s2);
		}
		else {
			return compareExistence(s1,s2);
		}
	}

	/**
	 * Method compareBoolean.
	 * @param p1
	 * @param p2
	 * @return int
	 */
	private int compareBoolean(IProperty p1, IProperty p2) {
		boolean b1= p1.getBooleanValue();
		boolean b2 = p2.getBooleanValue();
		// false sorts before true.
		return (b1 == b2) ? 0 : ((b1) ? 1 : -1);
	}

	/**
	 * Method compareDate.
	 * @param p1
	 * @param p2
	 * @return int
	 */
	private int compareDate(IProperty p1, IProperty p2) {
		int value= 0;
		Date d1 = null;
		// For Property instances the raw date is used; other implementations go through
		// getDateValue().
		if (p1 instanceof Property) {
			d1= ((Property) p1).getDateValueRaw();
		}
		else {
			d1= p1.getDateValue();
		}
		Date d2= null;
		if (p2 instanceof Property) {
			d2= ((Property) p2).getDateValueRaw();
		}
		else {
			d2= p2.getDateValue();
		}
		if (d1 != null && d2 != null) {
			value= d1.compareTo(d2);
		}
		else {
			value= compareExistence(d1,d2);
		}
		return value;
	}

	/**
	 * Method compareExistence.
	 * @param o1
	 * @param o2
	 * @return int
	 */
	private int compareExistence(Object o1, Object o2) {
		if (o1 == null) {
			return  (o2 == null) ? 0 : -1;
		}
		else {
			return (o2 == null) ? 1 : 0;
		}
	}

	/**
	 * Method compareDisplayName.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareDisplayName(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			value= resInfo1.getCollationKeyDisplayName().compareTo(resInfo2.getCollationKeyDisplayName());
		}
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}	

	/**
	 * Method compareDisplayNameAsSecond.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareDisplayNameAsSecond(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			value= resInfo1.getCollationKeyDisplayNameSecondProperty().compareTo(
						 resInfo2.getCollationKeyDisplayNameSecondProperty());
		}
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}	
	
	/**
	 * Method compareIsLocked.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareIsLocked(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			// Uses the lock-state integers: in ascending order, locked by me, then locked by
			// another user, then unlocked.
			value = resInfo1.isLocked().compareTo(resInfo2.isLocked());
		}
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}
	
	
	/**
	 * Method compareCollaborationStatus.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareCollaborationStatus(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			boolean p1BooleanValue = getCollaborationStatus(resInfo1);
			boolean p2BooleanValue = getCollaborationStatus(resInfo2);			
			// true sorts before false.
			if (p1BooleanValue == p2BooleanValue) {
				value= 0;
			}
			else if (p1BooleanValue == true) {
				value= -1;
			}
			else if (p1BooleanValue == false) {
				value= 1;
			}
		}	
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}
	
	/**
	 * Method compareChildCount.
	 * @param resInfo1
	 * @param resInfo2
	 * @return int
	 */
	private int compareChildCount(ResourceInfo resInfo1, ResourceInfo resInfo2) {
		int value= 0;
		try {
			// Counts are compared as numbers, part by part for the "folders / files" form.
			value= compareCounts(getChildCountProperty(resInfo1,property.getName()), getChildCountProperty(resInfo2,property.getName()));
		}
		catch (Exception e) {
			Location.getLocation(this.getClass()).debugT(e.getMessage());
		}
		return value;
	}

	private static int compareCounts(String s1, String s2) {
		String[] a= s1.split(" / ");
		String[] b= s2.split(" / ");
		for (int i= 0; i < a.length && i < b.length; i++) {
			int x= Integer.parseInt(a[i].trim());
			int y= Integer.parseInt(b[i].trim());
			if (x != y) {
				return (x < y) ? -1 : 1;
			}
		}
		return a.length - b.length;
	}

	/**
	 * Method getCollaborationStatus.
	 * @param resInfo
	 * @return boolean value of "rnd:collaborationstatus" 
	 */
	private boolean getCollaborationStatus(ResourceInfo resInfo)  {
		try {
			IResource res = resInfo.getResource(); 
			// Read from a transient attribute of the current user, keyed by the RID string
			// followed by "rnd:collaborationstatus". A value that is missing or not Boolean, or
			// any failure, counts as false.
			Object obj = res.getContext().getUserUME().getTransientAttribute(null,res.getRID().toString() + CM_RND_COLLABORATION_STATUS);
			if (obj == null || !(obj instanceof Boolean)) {
				return false;
			}
			else {
				return ((Boolean) obj).booleanValue();
			}
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Method getLocale.
	 * @param res
	 * @return Locale
	 */
	private Locale getLocale(IResource res) {
		// Taken from the first resource this comparator sees and reused for all later ones.
		if (locale == null) {
			locale= res.getContext().getLocale();
		}
		return locale;
	}
	/**
	 * Method getCollator.
	 * @return Collator
	 */
	private java.text.Collator getCollator(Locale locale) {
		// Built once, for the locale passed on the first call; later locales are ignored.
		if (collator == null) {
			java.text.Collator collatorInstance = java.text.Collator.getInstance(locale);
			collator = (java.text.Collator)collatorInstance.clone();
		}
		return collator;
	}
	/**
	 * is use the link property for comparing, the default is false.
	 * 
	 * True means: always use the property of the label.
	 * <p>
	 * 
	 * False means: try to use the property of the linked resource.
	 * If property does not exist, take it from the label.
	 * <p>
	 */
	public boolean isUseLinkProperty() {
		return useLinkProperty;
	}

	/**
	 * @param useLinkProperty The useLinkProperty to set.
	 */
	public void setUseLinkProperty(boolean useLinkProperty) {
		this.useLinkProperty = useLinkProperty;
	}

	/**
	 * Per-resource values for one comparator, each computed lazily on first use and then kept.
	 */
	private static class ResourceInfo {
		
		private final IPropertyName propName;
		private final IResource resource;
		private final IResource target;
		private final java.text.Collator collator;
		private final boolean isCollection;
		private IProperty property;
		/**
		 * Shared by the property, display-name, user-name and ID keys. Only one of them is used
		 * per comparator, since the compare case is fixed. The secondary display-name key has its
		 * own field so it can coexist with the primary key.
		 */
		private CollationKey collationKey1;
		private CollationKey collationKey2;
		private Integer isLocked;
		
		
		/**
		 * Constructor for ResourceInfo.
		 * @param resource	the resource
		 * @param propName	the propertyName that used for caching
		 * @param collator	the collator that should be used for getting the property.
		 * @param useLinkProperty allowe or denie usage of hyperlink as default
		 * <br>
		 * if true use the property of given resource,
		 * as an example use the "welcomesite" property of a 
		 * portalsite in hyperlink navigation. 
		 * <p>
		 * if false do the following steps:<br>
		 * a) try to use the property of the resource that link is pointing to<br>
		 * b) if property not exists, use from resource itself<br>
		 */
		public ResourceInfo(
			IResource resource,
			IPropertyName propName,
			java.text.Collator collator,
			boolean useLinkProperty) 
		{
			this.propName = propName;
			this.resource = resource;
			this.collator = collator;
			this.isCollection = resource.isCollection();
			IResource tres = null;
			// When link properties are not used, the link target supplies properties. If resolving
			// it fails, target stays null and the resource's own properties are used.
			if (!useLinkProperty) {
				try {
					tres = resource.getTargetResource(); 	// a)
				}
				catch (ResourceException e) {
					// nothing to do: b)
				}
			}
			this.target = tres;
		}
		
		
		public Integer isLocked() {
			if (isLocked == null) {
				// A failed lock check is cached as LOCKED_BY_NONE.
				isLocked = isLockedUncached();
			}
			return isLocked;
		}

		public IResource getResource() {
			return this.resource;
		}

		private Integer isLockedUncached() {

			Integer returnValue = LOCKED_BY_NONE;
			try {
				if (resource.isLocked()) {
					returnValue = resource.isLockedByMe() ? LOCKED_BY_ME: LOCKED_BY_OTHER;
				}
			} catch(Exception e) {
				Location.getLocation(this.getClass()).debugT(e.getMessage());
			}
				
			return returnValue;
		}


		public boolean isCollection() {
			return isCollection;
		}


		public IProperty getProperty() throws ResourceException {
			if (property == null) {
					// Display name and description always come from the resource itself, never
					// from the target.
					property = target != null && !PN_displayname.equals(propName)
								&& !PN_description.equals(propName)
							? target.getProperty(propName)
							: resource.getProperty(propName);
					if (property == null && target != null) {
						property= resource.getProperty(propName);
					}
					if (property == null) {
						property= NullProperty;
					}
			}
			// Callers see null for the sentinel, never NullProperty itself.
			return NullProperty == property ? null : property;
		}

		public CollationKey getCollationKeyForProperty() throws ResourceException {
			if (collationKey1 == null) {
				IProperty property= getProperty();
				if (property != null) {
					collationKey1= collator.getCollationKey(property.getStringValue());
				}
			}
			return collationKey1;
		}

		public CollationKey getCollationKeyDisplayName() {
			if (collationKey1 == null) {
				String displayName= resource.getDisplayName(true);
				collationKey1= collator.getCollationKey(displayName);
			}
			return collationKey1;
		}		

		/**
		 * Method getCollationKeyUserName.
		 * @return createdyBy for createdAtBy tpye procerties and modifiedBy for modifiedAtBy type properies
		 * @throws ResourceException
		 */
		public CollationKey getCollationKeyUserName() throws ResourceException {
			if (collationKey1 == null) {
				IProperty property= getProperty();
				// Returns without caching, so a missing property is checked again on each call;
				// getProperty's own cache prevents a new fetch.
				if (property == null) {
					return null;
				}
				String userId= property.getStringValue();  // User-ID of user
				String userName= userId;
				IUserFactory factory= UMFactory.getUserFactory();
				try {
					if (factory != null) {
						// Uses the user's display name when one exists, otherwise the logon ID; a
						// null ID gives "". If the lookup throws, userName stays the ID.
						userName =	userId != null ? ((factory.getUserByLogonID(userId).getDisplayName())!= null) ? (factory.getUserByLogonID(userId).getDisplayName()) : userId : "";
					}
				}
				catch (Exception e) {
					Location.getLocation(this.getClass()).debugT(e.getMessage());
				}
				collationKey1= collator.getCollationKey(userName);
			}
			return collationKey1;
		}
		
		public CollationKey getCollationKeyDisplayNameSecondProperty() {
			if (collationKey2 == null) {
				String displayName= resource.getDisplayName(true);
				collationKey2= collator.getCollationKey(displayName);
			}
			return collationKey2;
		}	
		
		/**
		 * Method getCollationKeyID.
		 * @return the collation key of the name of the resource
		 */
		public CollationKey getCollationKeyID() throws ResourceException {
			if (collationKey1 == null) {
                String id= getResource().getName();
                collationKey1 = collator.getCollationKey(id);
			}
			return collationKey1;
		}
	}	
}
