/*
 * Defines the fixed catalogue of WebDAV properties the server knows, pairing each public property
 * name with an optional repository property name plus a type and protected and hidden flags. The
 * static initializer builds every definition once and publishes them as constants. It then groups
 * them into unmodifiable sets: the <allprop/> subset, the complete list, and sets of live
 * properties for each kind of resource. Finally it indexes the complete list in two maps, so
 * lookup goes from a request's property name to its definition and mapInverse goes from a
 * repository name back to the WebDAV definition. Definitions compare and hash by public name only,
 * and the sets, the maps and visibleOnAllProp all rely on that.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.sap.tc.logging.Location;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.PropertyDef;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.name.IName;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WDPropertyDef {

  /**
   * Logger used by the static initializer when building a definition fails. It is declared before
   * the static block, so it is already set when that block runs. The class object comes from the
   * classWDPropertyDef cache, which loadClass fills on first use.
   */
  private static final Location log = Location.getLocation(WDPropertyDef.classWDPropertyDef == null ?
    (WDPropertyDef.classWDPropertyDef = loadClass("com.torberel.wcm.protocol.webdav.repository.WDPropertyDef")) :
    WDPropertyDef.classWDPropertyDef);

  /**
   * Repository name of the DAV: comment property. It also serves as the internal name of the
   * comment definition, so comment values map directly to this repository property.
   */
  public static final IPropertyName CommentName;
  /**
   * DAV: namespace name for supported-live-property-set, built in the static block right after
   * CommentName.
   */
  public static final IPropertyName SupportedLivePropertySetName;

  /**
   * Each constant below is created once in the static block and never replaced. Those built with
   * the one-argument constructor have no internal name, so they report themselves as hidden and
   * protected.
   */
  public static final WDPropertyDef creationdate;
  public static final WDPropertyDef current_user_privilege_set;
  public static final WDPropertyDef displayname;
  public static final WDPropertyDef getcontentlanguage;
  public static final WDPropertyDef getcontentlength;
  public static final WDPropertyDef getcontenttype;
  public static final WDPropertyDef getetag;
  public static final WDPropertyDef getlastmodified;
  public static final WDPropertyDef ishidden;
  public static final WDPropertyDef lockdiscovery;
  public static final WDPropertyDef orderingtype;
  public static final WDPropertyDef ordering_type;
  public static final WDPropertyDef redirect_lifetime;
  public static final WDPropertyDef reftarget;
  public static final WDPropertyDef resourcetype;
  public static final WDPropertyDef supportedlock;
  public static final WDPropertyDef sap_property_displayname_set;
  public static final WDPropertyDef sap_appproperties;
  public static final WDPropertyDef sap_personalized_appproperties;
  
  /*BEGIN Configuration Management*/
  public static final WDPropertyDef sap_repository;

  public static final WDPropertyDef auto_update;
  public static final WDPropertyDef auto_version;
  public static final WDPropertyDef checked_in;
  public static final WDPropertyDef checked_out;
  public static final WDPropertyDef checkin_fork;
  public static final WDPropertyDef checkout_fork;
  public static final WDPropertyDef checkout_set;
  public static final WDPropertyDef comment;
  public static final WDPropertyDef creator_displayname;
  public static final WDPropertyDef label_name_set;
  public static final WDPropertyDef predecessor_set;
  public static final WDPropertyDef root_version;
  public static final WDPropertyDef successor_set;
  public static final WDPropertyDef supported_live_property_set;
  public static final WDPropertyDef supported_method_set;
  public static final WDPropertyDef supported_query_grammar_set;
  public static final WDPropertyDef supported_report_set;

  public static final WDPropertyDef eclipsed_set;
  public static final WDPropertyDef version_controlled_binding_set;
  public static final WDPropertyDef version_history;
  public static final WDPropertyDef version_history_collection_set;
  public static final WDPropertyDef version_name;
  public static final WDPropertyDef version_set;
  
  public static final WDPropertyDef workspace;
  public static final WDPropertyDef workspace_checkout_set;
  public static final WDPropertyDef workspace_collection_set;

  /*BEGIN Access Control*/
  public static final WDPropertyDef acl;
  public static final WDPropertyDef acl_restrictions;
  public static final WDPropertyDef acl_semantics;
  public static final WDPropertyDef alternate_URI_set;
  public static final WDPropertyDef group;
  public static final WDPropertyDef group_membership;
  public static final WDPropertyDef group_member_set;
  public static final WDPropertyDef inherited_acl_set;
  public static final WDPropertyDef owner;
  public static final WDPropertyDef principal_collection_set;
  public static final WDPropertyDef principal_URL;
  public static final WDPropertyDef principal_details;
  public static final WDPropertyDef supported_privilege_set;
  /*END Access Control*/

/*BEGIN Binding Extensions*/
  public static final WDPropertyDef parent_set;
  public static final WDPropertyDef resource_id;


  /*all properties are in the list, even if they are protected.*/
  public static final Set all;

  /**
   * Properties returned for an <allprop/> request, meaning the twelve entries added to
   * allprop_internal. Every one of them is also in all. This is a read-only view over
   * allprop_internal.
   */
  public static final Set allprop;

  /**
   * Live properties grouped by the kind of resource they apply to. Each set is an unmodifiable
   * wrapper around a HashSet, so membership is decided by public name through equals and hashCode.
   */
  public static final Set liveResourceProp;
  public static final Set liveWorkspaceAwareResourceProp;
  public static final Set liveWorkspaceControlledResourceProp;
  public static final Set liveVersionHistoryAwareResourceProp;

  public static final Set liveLinkProp;

  public static final Set liveCheckedOutProp;
  public static final Set liveCheckedInProp;
  public static final Set liveVersionControlledProp;
  public static final Set liveVersionControlledCollectionProp;
  public static final Set liveCollectionVersionProp;
  public static final Set liveOrderedCollectionVersionProp;
  public static final Set liveVersionProp;
  public static final Set liveVersionHistoryProp;
  public static final Set liveWorkingResourceProp;
  public static final Set liveWorkspaceResourceProp;

  public static final Set liveAclProp;
  public static final Set livePrincipalProp;

  public static final Set liveBindProp;
  public static final Set liveOrderedCollectionProp;

  /**
   * Union of thirteen of the groups above, assembled near the end of the static block.
   */
  public static final Set liveProp;


  /**
   * Private backing sets for all and allprop. They are filled only inside the static block, and
   * callers see them only through unmodifiable views.
   */
  private static final Set all_internal;
  private static final Set allprop_internal;
  /**
   * Index from public property name to definition, filled from all. A definition that is not in
   * all cannot be found by lookup.
   */
  private static final Map lookupMap;
  /**
   * Index from repository property name to definition. It holds only the entries of all that were
   * built with an internal name.
   */
  private static final Map inverseNameMap;
  /**
   * Repository property names flagged for hiding. The content-type name created at the end of the
   * static block is its single entry.
   */
  private static final Set hideInternal;

  /**
   * Returns the definition whose public name equals the given name, or null when the name is
   * unknown. For example, looking up getcontentlength's public name yields the getcontentlength
   * constant.
   */
  public static WDPropertyDef lookup(IName name) {
    return (WDPropertyDef)lookupMap.get(name);
  }

  /**
   * Reverse lookup from a repository property name, returning null for names with no WebDAV
   * mapping. Only definitions built with a non-null internal name can be found this way, such as
   * creationdate, ishidden, comment or principal_URL.
   */
  public static WDPropertyDef mapInverse(IName internalName) {
    return (WDPropertyDef)inverseNameMap.get(internalName);
  }

  /**
   * Returns true only for internal names in the hideInternal set, whose single entry is the
   * repository content-type name.
   */
  public static boolean hideInternal(IName internalName) {
    return hideInternal.contains(internalName);
  }


  /**
   * Public WebDAV name, and the only input to equals and hashCode.
   */
  private final IPropertyName name;
  /**
   * Repository-side name, or null when the property has no repository mapping. A null here forces
   * isHidden and isProtected to return true.
   */
  private final IPropertyName internalName;
  /**
   * Value type, or null for definitions built without one, such as displayname and getetag.
   */
  private final PropertyType type;
  private final boolean isProtected;
  private final boolean isHidden;

  /**
   * Wraps the given Name in a PropertyName, whose construction can raise ResourceException. Every
   * other argument is stored exactly as passed.
   */
  public WDPropertyDef(final Name name, final IPropertyName internalName, final PropertyType type, final boolean isProtected, final boolean isHidden) throws ResourceException {
    this.name = new PropertyName(name);
    this.internalName = internalName;
    this.type = type;
    this.isProtected = isProtected;
    this.isHidden = isHidden;
  }

  /**
   * Leaves the type null. It is used both for mapped properties like displayname and getetag and
   * for unmapped ones that pass explicit flags.
   */
  public WDPropertyDef(final Name name, final IPropertyName internalName, final boolean isProtected, final boolean isHidden) throws ResourceException {
    this(name, internalName, null, isProtected, isHidden);
  }

  /**
   * Creates an unmapped definition with a null internal name and both flags false. isHidden and
   * isProtected still return true because the internal name is null.
   */
  public WDPropertyDef(final Name name) throws ResourceException {
    this(name, null, false, false);
  }

  public final IPropertyName getName() {
    return name;
  }

  public final IPropertyName getInternalName() {
    return internalName;
  }

  public final PropertyType getType() {
    return type;
  }

  // properties without an internal mapping are always hidden and protected
  public final boolean isHidden()
  {
    // Example: getcontenttype was built with the one-argument constructor, so internalName is null
    // and this returns true even though the stored flag is false. By contrast, comment has an
    // internal name and a false flag, so it returns false.
    return internalName == null || isHidden;
  }

  public final boolean isProtected()
  {
    // Same rule as isHidden. getcontentlength has an internal name but was built with isProtected
    // true, so it is protected. displayname has an internal name and false, so it is writable.
    return internalName == null || isProtected;
  }

  public final boolean visibleOnAllProp() // in: <allprop/>
  {
    // Membership is tested through equals and hashCode on the public name. Any definition sharing
    // a name with one of the twelve allprop entries therefore counts as visible.
    return allprop_internal.contains(this);
  }

  public final boolean equals(Object other)
  {
    if (other != null) {
      // Two definitions are equal when their public names match, regardless of internal name, type
      // or flags. A null argument gives false.
      return name.equals(((WDPropertyDef) other).name);
    } else {
      return false;
    }
  }

  public final int hashCode() {
    // Hashes the public name only, matching equals, so definitions behave consistently as HashSet
    // members and HashMap keys.
    return name.hashCode();
  }

  /**
   * Copies the array into a new mutable HashSet sized to the array length. Entries with the same
   * public name collapse to one, so the set can be smaller than the array. Callers wrap the
   * result, or for liveVersionControlledProp they add to it first.
   */
  private static Set xset(final Object[] xa) {
    Set s = new HashSet(xa.length);
    for (int i = 0; i < xa.length; i++) {
      s.add(xa[i]);
    }
    return s;
  }

  /**
   * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError with the
   * same message. Because that error is unchecked, it can propagate out of static field
   * initialization.
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // Definitions are built into locals first. A final static field must be assigned exactly once,
    // which would not hold if the assignments sat inside the try and the catch path skipped them.
    // The flag records whether any constructor threw.
    boolean fatal = false;

    IPropertyName xCommentName = null;
    IPropertyName xSupportedLivePropertySetName = null;

    /* BEGIN RFC 2518 Properties */
    WDPropertyDef xcreationdate = null;
    WDPropertyDef xcurrent_user_privilege_set = null;
    WDPropertyDef xdisplayname = null;
    WDPropertyDef xgetcontentlanguage = null;
    WDPropertyDef xgetcontentlength = null;
    WDPropertyDef xgetcontenttype = null;
    WDPropertyDef xgetetag = null;
    WDPropertyDef xgetlastmodified = null;
    WDPropertyDef xgroup = null;
    WDPropertyDef xishidden = null;
    WDPropertyDef xlockdiscovery = null;
    WDPropertyDef xorderingtype = null;
    WDPropertyDef xordering_type = null;
    WDPropertyDef xowner = null;
    WDPropertyDef xredirect_lifetime = null;
    WDPropertyDef xreftarget = null;
    WDPropertyDef xresourcetype = null;
    WDPropertyDef xsupportedlock = null;
    WDPropertyDef xauto_update = null;
    WDPropertyDef xauto_version = null;
    WDPropertyDef xchecked_in = null;
    WDPropertyDef xchecked_out = null;
    WDPropertyDef xcheckin_fork = null;
    WDPropertyDef xcheckout_fork =null;
    WDPropertyDef xcreator_displayname = null;
    WDPropertyDef xcomment = null;
    WDPropertyDef xsupported_query_grammar_set = null;
    WDPropertyDef xsupported_live_property_set = null;
    WDPropertyDef xsupported_method_set = null;
    WDPropertyDef xsupported_report_set = null;
    WDPropertyDef xpredecessor_set = null;
    WDPropertyDef xsuccessor_set = null;
    WDPropertyDef xcheckout_set = null;
    WDPropertyDef xeclipsed_set = null;
    WDPropertyDef xversion_controlled_binding_set = null;
    WDPropertyDef xversion_name = null;
    WDPropertyDef xversion_history_collection_set = null;

    WDPropertyDef xworkspace = null;
    WDPropertyDef xworkspace_checkout_set = null;
    WDPropertyDef xworkspace_collection_set = null;

    WDPropertyDef xversion_set = null;
    WDPropertyDef xversion_history = null;

    WDPropertyDef xroot_version = null;
    WDPropertyDef xlabel_name_set = null;
    WDPropertyDef xacl  = null;
    WDPropertyDef xalternate_URI_set = null;
    WDPropertyDef xacl_restrictions = null;
    WDPropertyDef xacl_semantics = null;
    WDPropertyDef xgroup_membership = null;
    WDPropertyDef xgroup_member_set = null;
    WDPropertyDef xinherited_acl_set = null;
    WDPropertyDef xprincipal_collection_set = null;
    WDPropertyDef xprincipal_URL = null;
    WDPropertyDef xprincipal_details = null;
    WDPropertyDef xsupported_privilege_set = null;
    WDPropertyDef xparent_set = null;
    WDPropertyDef xresource_id = null;
    WDPropertyDef xsap_appproperties = null;
    WDPropertyDef xsap_personalized_appproperties = null;
    WDPropertyDef xsap_property_displayname_set = null;
    WDPropertyDef xsap_repository = null;
    /* END RFC 2518 Properties */

    try {

      // Must be built before xcomment, which uses it as its internal name. If these steps were
      // reordered, comment would receive null and become unmapped, hidden and protected.
      xCommentName = new PropertyName("DAV:", "comment");

      xSupportedLivePropertySetName = new PropertyName("DAV:", "supported-live-property-set");

      /* BEGIN RFC 2518 properties */
      xcreationdate = new WDPropertyDef(
        Consts.N_creationdate,
        PropertyName.createCreationDate(),
        PropertyType.DATE,
        PropertyDef.createCreationDate().isReadonly(),
        PropertyDef.createCreationDate().isHidden()
        );
      // creationdate above takes both flags from the repository PropertyDef. displayname is forced
      // writable here, while its hidden flag still comes from the repository definition and its
      // type stays null.
      xdisplayname = new WDPropertyDef(
        Consts.N_displayname,
        PropertyName.createDisplayname(),
        false,
        PropertyDef.createDisplayname().isHidden()
        );
      xgetcontentlanguage = new WDPropertyDef(
        Consts.N_getcontentlanguage,
        PropertyName.createContentLanguage(),
        PropertyType.STRING,
        false,
        PropertyDef.createContentLanguage().isHidden()
        );
      // Content length is fixed as protected with a LONG type, instead of asking the repository
      // definition whether it is read-only.
      xgetcontentlength = new WDPropertyDef(
        Consts.N_getcontentlength,
        PropertyName.createContentLength(),
        PropertyType.LONG,
        true,
        PropertyDef.createContentLength().isHidden()
        );
      // Content type gets no internal name. It is therefore hidden and protected, and it is absent
      // from the inverse index.
      xgetcontenttype = new WDPropertyDef(
        Consts.N_getcontenttype
        );
      // ETag is mapped and protected, with no type given.
      xgetetag = new WDPropertyDef(
        Consts.N_getetag,
        PropertyName.createETag(),
        true,
        PropertyDef.createETag().isHidden()
        );
      xgetlastmodified = new WDPropertyDef(
        Consts.N_getlastmodified,
        PropertyName.createLastModified(),
        PropertyType.DATE,
        false,
        PropertyDef.createLastModified().isHidden()
        );
      // ishidden maps to the repository hidden property as a BOOLEAN. It is not in allprop but is
      // added to all, so both lookup and mapInverse can find it.
      xishidden = new WDPropertyDef(
        Consts.N_ishidden,
        PropertyName.createHidden(),
        PropertyType.BOOLEAN,
        false,
        PropertyDef.createHidden().isHidden()
        );
      // From here on, most definitions are known by public name only. The null-internal-name rule
      // makes them hidden and protected.
      xlockdiscovery = new WDPropertyDef(
        Consts.N_lockdiscovery
        );
      xorderingtype = new WDPropertyDef(
        Consts.N_orderingtype
        );
      xordering_type = new WDPropertyDef(
        Consts.N_ordering_type
        );
      xredirect_lifetime = new WDPropertyDef(
        Consts.N_redirect_lifetime
        );
      xreftarget = new WDPropertyDef(
        Consts.N_reftarget
        );
      xresourcetype = new WDPropertyDef(
        Consts.N_resourcetype
        );
      xsupportedlock = new WDPropertyDef(
        Consts.N_supportedlock
        );
      /* END RFC 2518 Properties */
      /*BEGIN Configuration Management*/
      xauto_update = new WDPropertyDef(
        Consts.N_auto_update
        );
      xauto_version = new WDPropertyDef(
        Consts.N_auto_version
        );
      xchecked_in = new WDPropertyDef(
          Consts.N_checked_in
        );
      xchecked_out = new WDPropertyDef(
        Consts.N_checked_out
        );
      xcheckin_fork = new WDPropertyDef(
        Consts.N_checkin_fork
        );
      xcheckout_fork = new WDPropertyDef(
        Consts.N_checkout_fork
        );
      xcreator_displayname = new WDPropertyDef(
        Consts.N_creator_displayname
        );
      // comment is one of the few configuration-management properties with a repository mapping.
      // It is built writable and not hidden.
      xcomment = new WDPropertyDef(
        Consts.N_comment,
        xCommentName,
        false,
        false
      );
      xsupported_query_grammar_set = new WDPropertyDef(
        Consts.N_supported_query_grammar_set
        );
      // Passes an explicit null internal name with both flags true. The resulting isHidden and
      // isProtected values are the same as with the one-argument constructor.
      xsupported_live_property_set = new WDPropertyDef(
        Consts.N_supported_live_property_set,
        null,
        true,
        true
        );
      xsupported_method_set = new WDPropertyDef(
        Consts.N_supported_method_set
        );
      xsupported_report_set = new WDPropertyDef(
        Consts.N_supported_report_set
        );
      xpredecessor_set = new WDPropertyDef(
        Consts.N_predecessor_set
        );
      xsuccessor_set = new WDPropertyDef(
        Consts.N_successor_set
        );
      xcheckout_set = new WDPropertyDef(
        Consts.N_checkout_set
        );
      xeclipsed_set = new WDPropertyDef(
        Consts.N_eclipsed_set
        );
      xversion_controlled_binding_set = new WDPropertyDef(
        Consts.N_version_controlled_binding_set
        );
      xversion_name = new WDPropertyDef(
        Consts.N_version_name
        );
      xversion_history_collection_set = new WDPropertyDef(
        Consts.N_version_history_collection_set
        );
      xworkspace = new WDPropertyDef(
        Consts.N_workspace
        );
      xworkspace_checkout_set = new WDPropertyDef(
        Consts.N_workspace_checkout_set
        );
      xworkspace_collection_set = new WDPropertyDef(
        Consts.N_workspace_collection_set
        );
      xlabel_name_set = new WDPropertyDef(
        Consts.N_label_name_set
        );
      xversion_set = new WDPropertyDef(
        Consts.N_version_set
        );
      xversion_history = new WDPropertyDef(
        Consts.N_version_history
        );
      xroot_version = new WDPropertyDef(
        Consts.N_root_version
        );
      /*BEGIN Access Control*/
      xacl = new WDPropertyDef(
        Consts.N_acl
        );
      xacl_restrictions = new WDPropertyDef(
        Consts.N_acl_restrictions
        );
      xacl_semantics = new WDPropertyDef(
        Consts.N_acl_semantics
        );
      xalternate_URI_set = new WDPropertyDef(
        Consts.N_alternate_URI_set
        );
      xcurrent_user_privilege_set = new WDPropertyDef(
        Consts.N_current_user_privilege_set
        );
      xgroup = new WDPropertyDef(
        Consts.N_group
        );
      xgroup_membership = new WDPropertyDef(
        Consts.N_group_membership
        );
      xgroup_member_set = new WDPropertyDef(
        Consts.N_group_member_set
        );
      xinherited_acl_set = new WDPropertyDef(
        Consts.N_inherited_acl_set
        );
      xowner = new WDPropertyDef(
        Consts.N_owner
        );
      xprincipal_collection_set = new WDPropertyDef(
            Consts.N_principal_collection_set
      );

      // principal_URL maps to a repository property in its own namespace and is marked both
      // protected and hidden.
      xprincipal_URL = new WDPropertyDef(
        Consts.N_principal_URL,
        new PropertyName("http://torberel.com/xmlns/cm", "principal-URL"),
        true,
        true);

      xprincipal_details =  new WDPropertyDef(
        Consts.N_SAP_principal_details
        );

      xsupported_privilege_set = new WDPropertyDef(
        Consts.N_supported_privilege_set
        );
      /*END Access Control*/

      /*BEGIN Binding Extensions*/
      xparent_set = new WDPropertyDef(
        Consts.N_parent_set
        );
      xresource_id = new WDPropertyDef(
        Consts.N_resource_id
        );
      // The four SAP-specific entries from here on are unmapped, with explicit true flags. All
      // four are placed in both all and liveResourceProp.
      xsap_appproperties = new WDPropertyDef(
        Consts.N_SAP_appproperties,
        null,
        true,
        true
        );
      xsap_personalized_appproperties = new WDPropertyDef(
          Consts.N_SAP_personalized_appproperties,
          null,
          true,
          true
        );

      xsap_property_displayname_set = new WDPropertyDef(
          Consts.N_SAP_property_displayname_set,
          null,
          true,
          true
        );
        xsap_repository = new WDPropertyDef(
          Consts.N_SAP_repository,
        null,
        true,
        true
        );
    }
    catch (ResourceException e) {
      // Records the call stack of the failing constructor before the flag causes class
      // initialization to fail.
      log.fatalT("initializing system PropertyDef - " + LoggingFormatter.extractCallstack(e));
      fatal = true;
    }

    if (fatal) {
      // Throwing here aborts class initialization. The JVM reports it as
      // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
      // Because the else branch never runs, no constant is left half assigned.
      throw new RuntimeException("initializing system PropertyDef");
    }
    else {
      /* Begin RFC 2518 Property */
      CommentName = xCommentName;
      SupportedLivePropertySetName = xSupportedLivePropertySetName;

      // Publishes the locals into the final constants. On this path every field is assigned
      // exactly once.
      creationdate = xcreationdate;
      displayname = xdisplayname;
      getcontentlanguage = xgetcontentlanguage;
      getcontentlength = xgetcontentlength;
      getcontenttype = xgetcontenttype;
      getetag = xgetetag;
      getlastmodified = xgetlastmodified;
      group = xgroup;
      ishidden = xishidden;
      lockdiscovery = xlockdiscovery;
      orderingtype = xorderingtype;
      ordering_type = xordering_type;
      owner = xowner;
      redirect_lifetime = xredirect_lifetime;
      reftarget = xreftarget;
      resourcetype = xresourcetype;
      supportedlock = xsupportedlock;
      /* BEGIN Configuration Management*/
      auto_version = xauto_version;
      auto_update = xauto_update;
      checked_in = xchecked_in;
      checked_out = xchecked_out;
      checkin_fork = xcheckin_fork;
      checkout_fork = xcheckout_fork;
      creator_displayname = xcreator_displayname;
      comment = xcomment;
      supported_query_grammar_set = xsupported_query_grammar_set;
      supported_live_property_set = xsupported_live_property_set;
      supported_method_set = xsupported_method_set;
      supported_report_set = xsupported_report_set;
      predecessor_set = xpredecessor_set;
      successor_set = xsuccessor_set;
      checkout_set = xcheckout_set;
      eclipsed_set = xeclipsed_set;
      version_controlled_binding_set = xversion_controlled_binding_set;
      version_name = xversion_name;
      version_history_collection_set = xversion_history_collection_set;
      workspace = xworkspace;
      workspace_checkout_set = xworkspace_checkout_set;
      workspace_collection_set = xworkspace_collection_set;
      root_version = xroot_version;
      label_name_set = xlabel_name_set;
      version_set = xversion_set;
      version_history = xversion_history;

      /*BEGIN Access Control*/
      acl = xacl;
      acl_restrictions = xacl_restrictions;
      acl_semantics = xacl_semantics;
      alternate_URI_set = xalternate_URI_set;
      current_user_privilege_set = xcurrent_user_privilege_set;
      group_membership = xgroup_membership;
      group_member_set = xgroup_member_set;
      inherited_acl_set = xinherited_acl_set;
      principal_collection_set = xprincipal_collection_set;
      principal_URL = xprincipal_URL;
      principal_details = xprincipal_details;
      supported_privilege_set = xsupported_privilege_set;
      /*END Access Control*/

      /*BEGIN Binding Extension*/
        parent_set = xparent_set;
        resource_id = xresource_id;
      sap_appproperties = xsap_appproperties;
        sap_personalized_appproperties = xsap_personalized_appproperties;

        sap_property_displayname_set = xsap_property_displayname_set;

         sap_repository = xsap_repository;


      /*END Binding Extension*/
      /* END RFC 2518 Properties */


      allprop_internal = new HashSet();
      // allprop must be filled before all, which is copied from it, and before visibleOnAllProp is
      // called.
      allprop_internal.add(creationdate);
      allprop_internal.add(displayname);
      allprop_internal.add(getcontentlanguage);
      allprop_internal.add(getcontentlength);
      allprop_internal.add(getcontenttype);
      allprop_internal.add(getetag);
      allprop_internal.add(getlastmodified);
      allprop_internal.add(lockdiscovery);
      allprop_internal.add(redirect_lifetime);
      allprop_internal.add(reftarget);
      allprop_internal.add(resourcetype);
      allprop_internal.add(supportedlock);
      allprop = Collections.unmodifiableSet(allprop_internal);

      // This is a copy, not a view. Later additions to all_internal leave allprop unchanged at
      // twelve entries.
      all_internal = new HashSet(allprop_internal);
      all_internal.add(acl);
      all_internal.add(acl_restrictions);
      all_internal.add(acl_semantics);
      all_internal.add(alternate_URI_set);
      all_internal.add(auto_update);
      all_internal.add(auto_version);
      all_internal.add(checked_in);
      all_internal.add(checked_out);
      all_internal.add(checkin_fork);
      all_internal.add(checkout_fork);
      all_internal.add(checkout_set);
      all_internal.add(creator_displayname);
      all_internal.add(comment);
      all_internal.add(current_user_privilege_set);
      all_internal.add(eclipsed_set);
      all_internal.add(group);
      all_internal.add(group_membership);
      all_internal.add(group_member_set);
      all_internal.add(inherited_acl_set);
      all_internal.add(ishidden);
      all_internal.add(label_name_set);
      all_internal.add(owner);
      all_internal.add(ordering_type);
      all_internal.add(parent_set);
      all_internal.add(predecessor_set);
      all_internal.add(principal_collection_set);
      all_internal.add(principal_details);
      all_internal.add(principal_URL);
      all_internal.add(resource_id);
      all_internal.add(root_version);
      all_internal.add(successor_set);
      all_internal.add(supported_live_property_set);
      all_internal.add(supported_method_set);
      all_internal.add(supported_query_grammar_set);
      all_internal.add(supported_privilege_set);
      all_internal.add(supported_report_set);
      all_internal.add(version_controlled_binding_set);
      all_internal.add(version_history);
      all_internal.add(version_history_collection_set);
      all_internal.add(version_name);
      all_internal.add(version_set);
      all_internal.add(workspace);
      all_internal.add(workspace_checkout_set);
      all_internal.add(workspace_collection_set);

      all_internal.add(sap_appproperties);
        all_internal.add(sap_personalized_appproperties);
      all_internal.add(sap_property_displayname_set);
        all_internal.add(sap_repository);
      all = Collections.unmodifiableSet(all_internal);



      // Resource-level live properties. They combine the RFC 2518 entries with the supported-*-set
      // definitions, comment, creator_displayname and the four SAP entries.
      liveResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        creationdate,
        displayname,
        getcontentlanguage,
        getcontentlength,
        getcontenttype,
        getetag,
        getlastmodified,
        lockdiscovery,
        resourcetype,
        supportedlock,
        supported_live_property_set,
        supported_method_set,
        supported_privilege_set,
        supported_report_set,
        comment,
        creator_displayname,
        sap_appproperties,
        sap_personalized_appproperties,
        sap_property_displayname_set,
        sap_repository

      }));


      liveWorkspaceAwareResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        workspace_collection_set
      }));

      liveWorkspaceControlledResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        workspace
      }));

      liveVersionHistoryAwareResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        version_history_collection_set
      }));


      liveAclProp = Collections.unmodifiableSet(xset(new Object[] {
        acl,
        acl_restrictions,
        acl_semantics,
        current_user_privilege_set,
        group,
        inherited_acl_set,
        owner
      }));

      livePrincipalProp = Collections.unmodifiableSet(xset(new Object[] {
        alternate_URI_set,
        group_membership,
        group_member_set,
        principal_details,
        principal_URL
      }));

      liveLinkProp = Collections.unmodifiableSet(xset(new Object[] {
        redirect_lifetime,
        reftarget
      }));

      // Copied into liveVersionControlledProp below. It overlaps liveVersionProp through
      // checkin_fork, checkout_fork and predecessor_set.
      liveCheckedOutProp = Collections.unmodifiableSet(xset(new Object[] {
        checked_out,
        checkin_fork,
        checkout_fork,
        predecessor_set
      }));

      liveCheckedInProp = Collections.unmodifiableSet(xset(new Object[] {
        checked_in
      }));

      {
        // Built as a mutable set so the checked-in and checked-out groups and version_history can
        // be added before it is frozen. When the names differ, the result holds seven definitions:
        // auto_version, checked_in, checked_out, checkin_fork, checkout_fork, predecessor_set and
        // version_history.
        Set p = xset(new Object[] {
          auto_version
        });
        p.addAll(liveCheckedInProp);
        p.addAll(liveCheckedOutProp);
        p.add(version_history);
        liveVersionControlledProp = Collections.unmodifiableSet(p);
      }

      liveVersionControlledCollectionProp = Collections.unmodifiableSet(xset(new Object[] {
        eclipsed_set
      }));

      liveVersionHistoryProp = Collections.unmodifiableSet(xset(new Object[] {
        root_version,
        version_set
      }));



      // version_history appears here as well as in liveVersionControlledProp. The trailing comma
      // in the array initializer is legal Java and adds no element.
      liveVersionProp = Collections.unmodifiableSet(xset(new Object[] {
        predecessor_set,
        successor_set,
        checkout_set,
        version_name,
        checkin_fork,
        checkout_fork,
        label_name_set,
        version_history,
      }));



      liveCollectionVersionProp = Collections.unmodifiableSet(xset(new Object[] {
        version_controlled_binding_set
      }));


      // ordering_type alone forms this group and also liveOrderedCollectionProp below. The two
      // sets are separate objects with equal contents.
      liveOrderedCollectionVersionProp = Collections.unmodifiableSet(xset(new Object[] {
        ordering_type
      }));


      liveWorkingResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        auto_update
      }));

      liveWorkspaceResourceProp = Collections.unmodifiableSet(xset(new Object[] {
        workspace_checkout_set
      }));

      liveBindProp = Collections.unmodifiableSet(xset(new Object[] {
        parent_set,
        resource_id
      }));




      liveOrderedCollectionProp = Collections.unmodifiableSet(xset(new Object[] {
        ordering_type
      }));

      // liveProp is the union of exactly these thirteen groups. For example, root_version sits
      // only in liveVersionHistoryProp, which is not added here, so it is not in liveProp.
      Set x = new HashSet();
      x.addAll(liveAclProp);
      x.addAll(liveBindProp);
      x.addAll(liveCheckedInProp);
      x.addAll(liveCheckedOutProp);
      x.addAll(liveLinkProp);
      x.addAll(liveOrderedCollectionProp);
      x.addAll(livePrincipalProp);
      x.addAll(liveResourceProp);
      x.addAll(liveVersionControlledProp);
      x.addAll(liveVersionProp);
      x.addAll(liveCollectionVersionProp);
      x.addAll(liveWorkspaceResourceProp);
      x.addAll(liveWorkingResourceProp);
      liveProp = Collections.unmodifiableSet(x);

      /* -- index -- */
      lookupMap = new HashMap(all.size());
      // Both indexes are built from all. A new property must therefore be added to all_internal to
      // be reachable through lookup or mapInverse.
      inverseNameMap = new HashMap(all.size());
      Iterator iter = all.iterator();
      {
        while (iter.hasNext()) {
          WDPropertyDef pd = (WDPropertyDef)iter.next();
          // The set has already kept only one definition per public name. For internal names, a
          // second definition with the same key would replace the earlier mapping, and HashSet
          // iteration order would decide which one remains.
          lookupMap.put(pd.getName(), pd);
          // Unmapped definitions are skipped, so mapInverse never returns a definition whose
          // getInternalName is null.
          if (pd.getInternalName() != null) {
            inverseNameMap.put(pd.getInternalName(), pd);
          }
        }
      }
    }
    {
      // Runs after the if/else and is reached only when no definition failed, because the throw
      // leaves the initializer before this point.
      Set pnSet = new HashSet();
      // After this, hideInternal returns true for the repository content-type name.
      pnSet.add(PropertyName.createContentType());
      hideInternal = Collections.unmodifiableSet(pnSet);
    }
  }

  /**
   * Cache for the class object used to create log. It has no initializer, so the value stored
   * while log was being set is not reset when this declaration is reached.
   */
  static Class classWDPropertyDef;
}
