/*
 * Holds the shared vocabulary of the WebDAV layer: namespace strings, bare element local names
 * (EN_), qualified names that pair a namespace with a local name (N_), and HTTP header names and
 * header token values. The String and boolean fields are compile-time constants, so other classes
 * get their values copied in when those classes compile. The Name and IUri fields are created when
 * Consts itself is initialized. Field initializers and the static block run in textual order, so
 * every EN_ string and every Name already exists when the block at the end parses the two
 * ordering-type strings into IUri objects. If that parse fails, class initialization aborts, and
 * none of the Name or IUri fields can be read afterwards.
 */
package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;

/**
 * Element names, qualified names and header names of the WebDAV protocol.
 */

public class Consts
{
  /**
   * Namespace of every N_ field from N_abstract through N_write_properties. Joining it directly to
   * a local name gives the URI form used for ordering types: NS_WEBDAV + EN_custom yields
   * "DAV:custom".
   */
  final static public String NS_WEBDAV = "DAV:";
  final static public String NS_NOTE_XMLDATA_DATATYPES = "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/";

  /**
   * Not the same string as NS_WDSERVLET. In this class only N_SAP_principal_URI and
   * N_SAP_description are built with it, so those two differ in namespace from every other N_SAP_
   * field.
   */
  final static public String NS_SAP = "http://torberel.com/xmlns/cm";
  /**
   * These are the standard namespaces of XML Schema, of schema-instance attributes such as
   * xsi:type, and of SOAP encoding, which are well-known fixed strings. Editing them would make
   * names built from them unrecognisable to other XML software.
   */
  final static public String NS_XSD = "http://www.w3.org/2001/XMLSchema";
  final static public String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
  final static public String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

  /**
   * Namespace of most N_SAP_ names. It holds exactly the same string as NS_SAP_PROPERTYFLAGS, so a
   * String.equals test against either constant matches the same namespace.
   */
  final static public String NS_WDSERVLET = "http://torberel.com/xmlns/cm/webdav";
  /**
   * Same value as NS_WDSERVLET, kept as a separate constant. Changing only one of the two makes
   * them name different namespaces. Every N_SAP_ field in this class is built from NS_WDSERVLET or
   * NS_SAP, never from this one.
   */
  final static public String NS_SAP_PROPERTYFLAGS = "http://torberel.com/xmlns/cm/webdav";
  /**
   * A namespace separate from both NS_WDSERVLET and NS_SAP, even though all three share a common
   * prefix.
   */
  final static public String NS_SAP_DATATYPES = "http://torberel.com/xmlns/cm/datatypes";
  /**
   * The XML standard binds this namespace to the reserved xml prefix, as in xml:lang, and it
   * cannot be redeclared, so its value must match the standard exactly.
   */
  final static public String NS_XML = "http://www.w3.org/XML/1998/namespace";
  /**
   * Namespace of xmlns namespace-declaration attributes under the Namespaces in XML rules. DOM
   * APIs expect exactly this value when creating or reading such attributes.
   */
  final static public String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

  /**
   * A final boolean initialized with a literal, which makes it a compile-time constant. Code in
   * other classes that tests it has the value fixed when that code compiles, so flipping it only
   * takes effect once those classes are recompiled.
   */
  final static public boolean SUPPORT_ACL_PROTOCOL_OLD = true;

  /**
   * EN_ constants hold bare local names with no namespace. Each N_ field that has a matching EN_
   * constant is built from it, so editing an EN_ value also changes that qualified name. Editing
   * EN_expand_property or EN_description also changes an N_SAP_ name in another namespace.
   */
  final static public String EN_abstract = "abstract";
  final static public String EN_ace = "ace";
  final static public String EN_ace_combination = "ace-combination";
  final static public String EN_ace_conflict = "ace-conflict";
  final static public String EN_ace_ordering = "ace-ordering";
  final static public String EN_acl = "acl";
  /**
   * Not the same local name as EN_acl_semantics on the next line. The two stay separate strings
   * and back separate N_ fields.
   */
  final static public String EN_acl_sem = "acl-sem";
  final static public String EN_acl_semantics = "acl-semantics";
  final static public String EN_activelock = "activelock";
  final static public String EN_add = "add";
  final static public String EN_after = "after";
  final static public String EN_all = "all";
  final static public String EN_all_grant_before_any_deny = "all-grant-before-any-deny";
  final static public String EN_allowed_ace = "allowed-ace";
  final static public String EN_allprop = "allprop";
  final static public String EN_alternate_URI_set = "alternate-URI-set";
  final static public String EN_authenticated = "authenticated";
  final static public String EN_auto_version = "auto-version";
  final static public String EN_auto_update = "auto-update";

  final static public String EN_basicsearch = "basicsearch";
  final static public String EN_before = "before";
  final static public String EN_bind = "bind";
  final static public String EN_bind_response = "bind-response";
  final static public String EN_binding_name = "binding-name";
  final static public String EN_caseless_substring = "caseless-substring";
  final static public String EN_checked_in = "checked-in";
  final static public String EN_checked_out = "checked-out";
  final static public String EN_checkin = "checkin";
  final static public String EN_checkin_fork = "checkin-fork";
  final static public String EN_checkin_response = "checkin-response";
  final static public String EN_checkout = "checkout";
  final static public String EN_checkout_fork = "checkout-fork";
  final static public String EN_checkout_response = "checkout-response";
  final static public String EN_checkout_set = "checkout-set";
  final static public String EN_collection = "collection";
  final static public String EN_comment = "comment";
  final static public String EN_creationdate = "creationdate";
  final static public String EN_creator_displayname = "creator-displayname";

  /**
   * Besides naming an element, this value is the tail of HEADER_ORDERED_CUSTOM, which the static
   * block parses into ORDERING_TYPE_CUSTOM. A value that makes "DAV:" plus this text an invalid
   * URI therefore stops the class from initializing.
   */
  final static public String EN_custom = "custom";
  final static public String EN_deny = "deny";
  final static public String EN_deny_before_grant = "deny-before-grant";
  final static public String EN_depth = "depth";
  final static public String EN_description = "description";
  final static public String EN_displayname = "displayname";
  final static public String EN_eclipsed_set = "eclipsed-set";
  final static public String EN_error = "error";
  final static public String EN_exclusive = "exclusive";
  final static public String EN_expand_property = "expand-property";
  final static public String EN_first = "first";
  final static public String EN_first_match = "first-match";
  final static public String EN_forbidden = "forbidden";
  final static public String EN_fork_ok = "fork-ok";
  final static public String EN_from = "from";
  final static public String EN_getcontenttype = "getcontenttype";
  final static public String EN_getcontentlanguage = "getcontentlanguage";
  final static public String EN_getcontentlength = "getcontentlength";
  final static public String EN_getetag = "getetag";
  final static public String EN_getlastmodified = "getlastmodified";
  final static public String EN_grammar = "grammar";
  final static public String EN_grant = "grant";
  final static public String EN_grant_only = "grant-only";
  final static public String EN_group_membership = "group-membership";
  final static public String EN_href = "href";
  final static public String EN_inherited = "inherited";
  final static public String EN_ishidden = "ishidden";
  final static public String EN_keepalive = "keepalive";
  final static public String EN_label = "label";
  final static public String EN_label_name = "label-name";
  final static public String EN_label_name_set = "label-name-set";
  final static public String EN_last = "last";

  final static public String EN_limit = "limit";
  final static public String EN_locate_by_history = "locate-by-history";
  final static public String EN_location = "location";
  final static public String EN_lockdiscovery = "lockdiscovery";
  final static public String EN_lockentry = "lockentry";
  final static public String EN_lockinfo = "lockinfo";
  final static public String EN_lockscope = "lockscope";
  final static public String EN_locktoken = "locktoken";
  final static public String EN_locktype = "locktype";
  final static public String EN_multistatus = "multistatus";
  final static public String EN_name = "name";
  final static public String EN_never = "never";
  final static public String EN_no_invert = "no-invert";
  final static public String EN_nresults = "nresults";

  final static public String EN_omit = "omit";
  final static public String EN_owner = "owner";

  final static public String EN_parent = "parent";
  final static public String EN_parent_set = "parent-set";
  final static public String EN_position = "position";
  final static public String EN_predecessor_set = "predecessor-set";
  final static public String EN_principal = "principal";
  final static public String EN_principal_collection_set = "principal-collection-set";
  final static public String EN_principal_match = "principal-match";
  final static public String EN_principal_only_one_ace = "principal-only-one-ace";
  final static public String EN_principal_property = "principal-property";
  final static public String EN_principal_property_search = "principal-property-search";
  final static public String EN_principal_search_property = "principal-search-property";
  final static public String EN_principal_search_property_set = "principal-search-property-set";
  final static public String EN_principal_URL = "principal-URL";
  final static public String EN_privilege = "privilege";
  final static public String EN_prop = "prop";
  final static public String EN_property = "property";
  final static public String EN_property_search = "property-search";
  final static public String EN_propertybehavior = "propertybehavior";
  final static public String EN_propertyupdate = "propertyupdate";
  final static public String EN_propfind = "propfind";
  final static public String EN_propname = "propname";
  final static public String EN_propstat = "propstat";
  final static public String EN_protected = "protected";
  final static public String EN_protected_ace_conflict = "protected-ace-conflict";
  final static public String EN_read = "read";
  final static public String EN_read_acl = "read-acl";
  final static public String EN_read_cuprivset = "read-current-user-privilege-set";
  final static public String EN_redirectref = "redirectref";
  final static public String EN_reftarget = "reftarget";
  final static public String EN_remove = "remove";
  final static public String EN_report = "report";
  final static public String EN_required_principal = "required-principal";
  final static public String EN_resource_id = "resource-id";
  final static public String EN_resourcetype = "resourcetype";
  final static public String EN_response = "response";
  final static public String EN_responsedescription = "responsedescription";
  final static public String EN_root_version = "root-version";
  final static public String EN_scope = "scope";
  final static public String EN_scopeerror = "scopeerror";
  final static public String EN_searchrequest = "searchrequest";
  final static public String EN_segment = "segment";
  final static public String EN_select = "select";
  final static public String EN_self = "self";
  final static public String EN_set = "set";
  final static public String EN_shared = "shared";
  final static public String EN_source = "source";
  final static public String EN_specific_deny_overrides_grant = "specific-deny-overrides-grant";
  final static public String EN_status = "status";
  final static public String EN_successor_set = "successor-set";
  final static public String EN_supportedlock = "supportedlock";
  final static public String EN_supported_query_grammar = "supported-query-grammar";
  final static public String EN_supported_query_grammar_set = "supported-query-grammar-set";
  final static public String EN_supported_live_property = "supported-live-property";
  final static public String EN_supported_live_property_set = "supported-live-property-set";
  final static public String EN_supported_method = "supported-method";
  final static public String EN_supported_method_set = "supported-method-set";
  final static public String EN_supported_privilege = "supported-privilege";
  final static public String EN_supported_privilege_set = "supported-privilege-set";
  final static public String EN_supported_report = "supported-report";
  final static public String EN_supported_report_set = "supported-report-set";
  final static public String EN_timeout = "timeout";
  final static public String EN_too_many_aces = "too-many-aces";
  final static public String EN_unauthenticated = "unauthenticated";
  final static public String EN_unlock = "unlock";
  /**
   * Also the tail of HEADER_ORDERED_UNORDERED. The static block parses "DAV:unordered" into
   * ORDERING_TYPE_UNORDERED, so the same initialization rule as for EN_custom applies.
   */
  final static public String EN_unordered = "unordered";
  final static public String EN_version_control = "version-control";
  final static public String EN_version_controlled_binding = "version-controlled-binding";
  final static public String EN_version_controlled_binding_set = "version-controlled-binding-set";
  final static public String EN_version_history = "version-history";
  final static public String EN_version_history_set = "version-history-set";
  final static public String EN_version_history_collection_set = "version-history-collection-set";
  final static public String EN_version_name = "version-name";
  final static public String EN_version_set = "version-set";
  final static public String EN_version_tree = "version-tree";

  final static public String EN_where = "where";
  final static public String EN_workspace_collection_set = "workspace-collection-set";
  final static public String EN_write = "write";
  final static public String EN_write_acl = "write-acl";
  final static public String EN_write_properties = "write-properties";
  final static public String EN_write_content = "write-content";

  /**
   * Namespace properties according to the standards.
   */
  final static public Name N_abstract = new Name(NS_WEBDAV, EN_abstract);
  /**
   * Built once when Consts is initialized. As with every N_ field, the namespace comes first in
   * the constructor and the local name second.
   */
  final static public Name N_ace = new Name(NS_WEBDAV, EN_ace);
  final static public Name N_ace_combination = new Name(NS_WEBDAV, EN_ace_combination);
  final static public Name N_ace_conflict = new Name(NS_WEBDAV, EN_ace_conflict);
  final static public Name N_ace_ordering = new Name(NS_WEBDAV, EN_ace_ordering);
  final static public Name N_acl = new Name(NS_WEBDAV, EN_acl);
  /**
   * The local name is a literal here because no EN_ constant exists for it. The same holds for
   * every N_ field built from a quoted string, so code that matches on the local name alone has to
   * repeat that literal.
   */
  final static public Name N_acl_principal_prop_set = new Name(NS_WEBDAV, "acl-principal-prop-set");
  /**
   * Paired with N_acl_semantics two lines below. Their local names differ, so they are two
   * distinct qualified names in the same namespace.
   */
  final static public Name N_acl_sem = new Name(NS_WEBDAV, EN_acl_sem);
  final static public Name N_acl_restrictions = new Name(NS_WEBDAV, "acl-restrictions");
  final static public Name N_acl_semantics = new Name(NS_WEBDAV, EN_acl_semantics);
  final static public Name N_activelock = new Name(NS_WEBDAV, EN_activelock);
  final static public Name N_add = new Name(NS_WEBDAV, EN_add);
  final static public Name N_after = new Name(NS_WEBDAV, EN_after);
  final static public Name N_all = new Name(NS_WEBDAV, EN_all);
  final static public Name N_all_grant_before_any_deny = new Name(NS_WEBDAV, EN_all_grant_before_any_deny);
  final static public Name N_allowed_ace = new Name(NS_WEBDAV, EN_allowed_ace);
  final static public Name N_allprop = new Name(NS_WEBDAV, EN_allprop);
  final static public Name N_alternate_URI_set = new Name(NS_WEBDAV, EN_alternate_URI_set);
  final static public Name N_apply_to_principal_collection_set = new Name(NS_WEBDAV, "apply-to-principal-collection-set");
  final static public Name N_apply_to_version = new Name(NS_WEBDAV, "apply-to-version");
  final static public Name N_authenticated = new Name(NS_WEBDAV, EN_authenticated);
  final static public Name N_auto_update = new Name(NS_WEBDAV, EN_auto_update);
  final static public Name N_auto_version = new Name(NS_WEBDAV, EN_auto_version);
  final static public Name N_basicsearch = new Name(NS_WEBDAV, EN_basicsearch);

  final static public Name N_before = new Name(NS_WEBDAV, EN_before);
  final static public Name N_bind = new Name(NS_WEBDAV, EN_bind);
  final static public Name N_bind_response = new Name(NS_WEBDAV, EN_bind_response);
  final static public Name N_binding_name = new Name(NS_WEBDAV, EN_binding_name);
  final static public Name N_caseless_substring = new Name(NS_WEBDAV, EN_caseless_substring);
  final static public Name N_checked_in = new Name(NS_WEBDAV, EN_checked_in);
  final static public Name N_checked_out = new Name(NS_WEBDAV, EN_checked_out);
  final static public Name N_checkin = new Name(NS_WEBDAV, EN_checkin);
  final static public Name N_checkin_fork = new Name(NS_WEBDAV, EN_checkin_fork);
  final static public Name N_checkin_response = new Name(NS_WEBDAV, EN_checkin_response);
  final static public Name N_checkout = new Name(NS_WEBDAV, EN_checkout);
  final static public Name N_checkout_fork = new Name(NS_WEBDAV, EN_checkout_fork);
  final static public Name N_checkout_response = new Name(NS_WEBDAV, EN_checkout_response);
  final static public Name N_checkout_set = new Name(NS_WEBDAV, EN_checkout_set);
  final static public Name N_collection = new Name(NS_WEBDAV, EN_collection);
  final static public Name N_comment = new Name(NS_WEBDAV, EN_comment);
  final static public Name N_creationdate = new Name(NS_WEBDAV, EN_creationdate);
  final static public Name N_creator_displayname = new Name(NS_WEBDAV, EN_creator_displayname);

  final static public Name N_current_user_privilege_set = new Name(NS_WEBDAV, "current-user-privilege-set");
  final static public Name N_custom = new Name(NS_WEBDAV, EN_custom);
  final static public Name N_dead_props = new Name(NS_WEBDAV, "dead-props");
  final static public Name N_deny = new Name(NS_WEBDAV, EN_deny);
  final static public Name N_deny_before_grant = new Name(NS_WEBDAV, EN_deny_before_grant);
  final static public Name N_depth = new Name(NS_WEBDAV, EN_depth);
  final static public Name N_description = new Name(NS_WEBDAV, EN_description);
  final static public Name N_displayname = new Name(NS_WEBDAV, EN_displayname);
  final static public Name N_eclipsed_set = new Name(NS_WEBDAV, EN_eclipsed_set);
  final static public Name N_error = new Name(NS_WEBDAV, EN_error);
  final static public Name N_exclusive = new Name(NS_WEBDAV, EN_exclusive);
  final static public Name N_expand_property = new Name(NS_WEBDAV, EN_expand_property);

  final static public Name N_first = new Name(NS_WEBDAV, EN_first);
  final static public Name N_first_match = new Name(NS_WEBDAV, EN_first_match);
  final static public Name N_forbidden = new Name(NS_WEBDAV, EN_forbidden);
  final static public Name N_fork_ok = new Name(NS_WEBDAV, EN_fork_ok);
  final static public Name N_from = new Name(NS_WEBDAV, EN_from);
  final static public Name N_getcontenttype = new Name(NS_WEBDAV, EN_getcontenttype);
  final static public Name N_getcontentlanguage = new Name(NS_WEBDAV, EN_getcontentlanguage);
  final static public Name N_getcontentlength = new Name(NS_WEBDAV, EN_getcontentlength);
  final static public Name N_getetag = new Name(NS_WEBDAV, EN_getetag);
  final static public Name N_getlastmodified = new Name(NS_WEBDAV, EN_getlastmodified);
  final static public Name N_grammar = new Name(NS_WEBDAV, EN_grammar);
  final static public Name N_grant = new Name(NS_WEBDAV, EN_grant);
  final static public Name N_grant_only = new Name(NS_WEBDAV, EN_grant_only);
  final static public Name N_group = new Name(NS_WEBDAV, "group");
  final static public Name N_group_membership = new Name(NS_WEBDAV, EN_group_membership);
  final static public Name N_group_member_set = new Name(NS_WEBDAV, "group-member-set");

  final static public Name N_href = new Name(NS_WEBDAV, EN_href);
  final static public Name N_include_versions = new Name(NS_WEBDAV, "include-versions");
  final static public Name N_inherited = new Name(NS_WEBDAV, EN_inherited);
  final static public Name N_inherited_acl_set = new Name(NS_WEBDAV, "inherited-acl-set");
  final static public Name N_ishidden = new Name(NS_WEBDAV, EN_ishidden);
  final static public Name N_keepalive = new Name(NS_WEBDAV, EN_keepalive);
  final static public Name N_keep_checked_out = new Name(NS_WEBDAV, "keep-checked-out");

  final static public Name N_label = new Name(NS_WEBDAV, EN_label);
  final static public Name N_labeled_version = new Name(NS_WEBDAV, "labeled-version");
  final static public Name N_labeled_version_report = new Name(NS_WEBDAV, "labeled-version-report");
  final static public Name N_label_name = new Name(NS_WEBDAV, EN_label_name);
  final static public Name N_label_name_set = new Name(NS_WEBDAV, EN_label_name_set);

  final static public Name N_last = new Name(NS_WEBDAV, EN_last);
  final static public Name N_limit = new Name(NS_WEBDAV, EN_limit);
  final static public Name N_locate_by_history = new Name(NS_WEBDAV, EN_locate_by_history);
  final static public Name N_location = new Name(NS_WEBDAV, EN_location);
  final static public Name N_lockdiscovery = new Name(NS_WEBDAV, EN_lockdiscovery);
  final static public Name N_lockentry = new Name(NS_WEBDAV, EN_lockentry);
  final static public Name N_lockinfo = new Name(NS_WEBDAV, EN_lockinfo);
  final static public Name N_lockroot = new Name(NS_WEBDAV, "lockroot");
  final static public Name N_lockscope = new Name(NS_WEBDAV, EN_lockscope);
  final static public Name N_locktoken = new Name(NS_WEBDAV, EN_locktoken);
  final static public Name N_locktype = new Name(NS_WEBDAV, EN_locktype);

  final static public Name N_match = new Name(NS_WEBDAV, "match");
  final static public Name N_mkredirectref = new Name(NS_WEBDAV, "mkredirectref");
  final static public Name N_mkworkspace = new Name(NS_WEBDAV, "mkworkspace");
  final static public Name N_mkworkspace_response = new Name(NS_WEBDAV, "mkworkspace-response");
  final static public Name N_multistatus = new Name(NS_WEBDAV, EN_multistatus);

  final static public Name N_name = new Name(NS_WEBDAV, EN_name);
  final static public Name N_never = new Name(NS_WEBDAV, EN_never);
  final static public Name N_no_invert = new Name(NS_WEBDAV, EN_no_invert);
  final static public Name N_nresults = new Name(NS_WEBDAV, EN_nresults);

  final static public Name N_omit = new Name(NS_WEBDAV, EN_omit);
  final static public Name N_options = new Name(NS_WEBDAV, "options");
  final static public Name N_options_response = new Name(NS_WEBDAV, "options-response");
  final static public Name N_order = new Name(NS_WEBDAV, "order");
  /**
   * Two spellings coexist: "orderingtype" here and "ordering-type" on the next line. They are
   * different local names, so an element that matches one never matches the other.
   */
  final static public Name N_orderingtype = new Name(NS_WEBDAV, "orderingtype");
  final static public Name N_ordering_type = new Name(NS_WEBDAV, "ordering-type");
  /**
   * The same split as above: "ordermember" and "order-member" are two separate names. Choose
   * whichever one the element being read or written actually uses.
   */
  final static public Name N_ordermember = new Name(NS_WEBDAV, "ordermember");
  final static public Name N_order_member = new Name(NS_WEBDAV, "order-member");
  final static public Name N_orderpatch = new Name(NS_WEBDAV, "orderpatch");
  final static public Name N_owner = new Name(NS_WEBDAV, EN_owner);

  final static public Name N_parent = new Name(NS_WEBDAV, EN_parent);
  final static public Name N_parent_set = new Name(NS_WEBDAV, EN_parent_set);
  /**
   * Like N_temporary further down, this name has a literal local name and no EN_ counterpart.
   */
  final static public Name N_permanent = new Name(NS_WEBDAV, "permanent");
  final static public Name N_position = new Name(NS_WEBDAV, EN_position);
  final static public Name N_predecessor_set = new Name(NS_WEBDAV, EN_predecessor_set);
  final static public Name N_principal = new Name(NS_WEBDAV, EN_principal);
  final static public Name N_principal_collection_set = new Name(NS_WEBDAV, EN_principal_collection_set);
  final static public Name N_principal_match = new Name(NS_WEBDAV, EN_principal_match);
  final static public Name N_principal_only_one_ace = new Name(NS_WEBDAV, EN_principal_only_one_ace);
  final static public Name N_principal_property = new Name(NS_WEBDAV, EN_principal_property);
  final static public Name N_principal_property_search = new Name(NS_WEBDAV, EN_principal_property_search);
  final static public Name N_principal_search_property = new Name(NS_WEBDAV, EN_principal_search_property);
  final static public Name N_principal_search_property_set = new Name(NS_WEBDAV, EN_principal_search_property_set);
  final static public Name N_principal_URL = new Name(NS_WEBDAV, EN_principal_URL);
  final static public Name N_privilege = new Name(NS_WEBDAV, EN_privilege);
  final static public Name N_prop = new Name(NS_WEBDAV, EN_prop);
  final static public Name N_property = new Name(NS_WEBDAV, EN_property);
  final static public Name N_property_search = new Name(NS_WEBDAV, EN_property_search);
  final static public Name N_propertybehavior = new Name(NS_WEBDAV, EN_propertybehavior);
  final static public Name N_propertyupdate = new Name(NS_WEBDAV, EN_propertyupdate);
  final static public Name N_propfind = new Name(NS_WEBDAV, EN_propfind);
  final static public Name N_propname = new Name(NS_WEBDAV, EN_propname);
  final static public Name N_propstat = new Name(NS_WEBDAV, EN_propstat);
  final static public Name N_protected = new Name(NS_WEBDAV, EN_protected);
  final static public Name N_protected_ace_conflict = new Name(NS_WEBDAV, EN_protected_ace_conflict);

  final static public Name N_read = new Name(NS_WEBDAV, EN_read);
  final static public Name N_read_acl = new Name(NS_WEBDAV, EN_read_acl);
  final static public Name N_read_cuprivset = new Name(NS_WEBDAV, EN_read_cuprivset);
  final static public Name N_redirectref = new Name(NS_WEBDAV, EN_redirectref);
  final static public Name N_redirect_lifetime = new Name(NS_WEBDAV, "redirect-lifetime");
  final static public Name N_reftarget = new Name(NS_WEBDAV, EN_reftarget);
  final static public Name N_remove = new Name(NS_WEBDAV, EN_remove);
  final static public Name N_report = new Name(NS_WEBDAV, EN_report);
  final static public Name N_required_principal = new Name(NS_WEBDAV, EN_required_principal);
  final static public Name N_resource_id = new Name(NS_WEBDAV, EN_resource_id);
  final static public Name N_resourcetype = new Name(NS_WEBDAV, EN_resourcetype);
  final static public Name N_response = new Name(NS_WEBDAV, EN_response);
  final static public Name N_responsedescription = new Name(NS_WEBDAV, EN_responsedescription);
  final static public Name N_root_version = new Name(NS_WEBDAV, EN_root_version);

  final static public Name N_scope = new Name(NS_WEBDAV, EN_scope);
  final static public Name N_scopeerror = new Name(NS_WEBDAV, EN_scopeerror);
  final static public Name N_searchrequest = new Name(NS_WEBDAV, EN_searchrequest);
  final static public Name N_segment = new Name(NS_WEBDAV, EN_segment);
  final static public Name N_select = new Name(NS_WEBDAV, EN_select);
  final static public Name N_self = new Name(NS_WEBDAV, EN_self);
  final static public Name N_set = new Name(NS_WEBDAV, EN_set);
  final static public Name N_shared = new Name(NS_WEBDAV, EN_shared);
  final static public Name N_source = new Name(NS_WEBDAV, EN_source);
  final static public Name N_specific_deny_overrides_grant = new Name(NS_WEBDAV, EN_specific_deny_overrides_grant);
  final static public Name N_status = new Name(NS_WEBDAV, EN_status);
  final static public Name N_successor_set = new Name(NS_WEBDAV, EN_successor_set);
  final static public Name N_supportedlock = new Name(NS_WEBDAV, EN_supportedlock);
  final static public Name N_supported_query_grammar = new Name(NS_WEBDAV, EN_supported_query_grammar);
  final static public Name N_supported_query_grammar_set = new Name(NS_WEBDAV, EN_supported_query_grammar_set);
  final static public Name N_supported_live_property = new Name(NS_WEBDAV, EN_supported_live_property);
  final static public Name N_supported_live_property_set = new Name(NS_WEBDAV, EN_supported_live_property_set);
  final static public Name N_supported_method = new Name(NS_WEBDAV, EN_supported_method);
  final static public Name N_supported_method_set = new Name(NS_WEBDAV, EN_supported_method_set);
  final static public Name N_supported_privilege = new Name(NS_WEBDAV, EN_supported_privilege);
  final static public Name N_supported_privilege_set = new Name(NS_WEBDAV, EN_supported_privilege_set);
  final static public Name N_supported_report = new Name(NS_WEBDAV, EN_supported_report);
  final static public Name N_supported_report_set = new Name(NS_WEBDAV, EN_supported_report_set);

  final static public Name N_temporary = new Name(NS_WEBDAV, "temporary");
  final static public Name N_timeout = new Name(NS_WEBDAV, EN_timeout);
  final static public Name N_too_many_aces = new Name(NS_WEBDAV, EN_too_many_aces);

  final static public Name N_unauthenticated = new Name(NS_WEBDAV, EN_unauthenticated);
  final static public Name N_unbind = new Name(NS_WEBDAV, "unbind");
  final static public Name N_unbind_response = new Name(NS_WEBDAV, "unbind-response");
  final static public Name N_unlock = new Name(NS_WEBDAV, EN_unlock);
  final static public Name N_unordered = new Name(NS_WEBDAV, EN_unordered);
  final static public Name N_update = new Name(NS_WEBDAV, "update");

  /**
   * The local name is a literal, while the longer N_version_ names reuse EN_ constants. Renaming
   * an EN_version_ string therefore leaves this field unchanged.
   */
  final static public Name N_version = new Name(NS_WEBDAV, "version");
  final static public Name N_version_control = new Name(NS_WEBDAV, EN_version_control);
  final static public Name N_version_controlled_binding = new Name(NS_WEBDAV, EN_version_controlled_binding);
  final static public Name N_version_controlled_binding_set = new Name(NS_WEBDAV, EN_version_controlled_binding_set);
  final static public Name N_version_history = new Name(NS_WEBDAV, EN_version_history);
  final static public Name N_version_history_set = new Name(NS_WEBDAV, EN_version_history_set);
  final static public Name N_version_history_collection_set = new Name(NS_WEBDAV, EN_version_history_collection_set);
  final static public Name N_version_name = new Name(NS_WEBDAV, EN_version_name);
  final static public Name N_version_set = new Name(NS_WEBDAV, EN_version_set);
  final static public Name N_version_tree = new Name(NS_WEBDAV, EN_version_tree);

  final static public Name N_where = new Name(NS_WEBDAV, EN_where);
  final static public Name N_workspace = new Name(NS_WEBDAV, "workspace");
  final static public Name N_workspace_checkout_set = new Name(NS_WEBDAV, "workspace-checkout-set");
  final static public Name N_workspace_collection_set = new Name(NS_WEBDAV, EN_workspace_collection_set);
  final static public Name N_write = new Name(NS_WEBDAV, EN_write);
  final static public Name N_write_acl = new Name(NS_WEBDAV, EN_write_acl);
  final static public Name N_write_content = new Name(NS_WEBDAV, EN_write_content);
  final static public Name N_write_properties = new Name(NS_WEBDAV, EN_write_properties);

  /**
   * Sap namespace properties
   */
  final static public Name N_SAP_compute_expected_version_URI = new Name(NS_WDSERVLET, "compute-expected-version-URI");
  /**
   * All of these N_SAP_ names use NS_WDSERVLET, so their qualified identity depends on that
   * constant and not on NS_SAP.
   */
  final static public Name N_SAP_expected_version_URI = new Name(NS_WDSERVLET, "expected-version-URI");

  /**
   * Uses NS_SAP rather than NS_WDSERVLET, as does N_SAP_description on the next line. These two
   * therefore share no namespace with the other N_SAP_ fields.
   */
  final static public Name N_SAP_principal_URI = new Name(NS_SAP, "principal-URI");
  /**
   * Same local name as N_description but a different namespace, so the two are distinct qualified
   * names that are both spelled "description".
   */
  final static public Name N_SAP_description = new Name(NS_SAP, EN_description);


  final static public Name N_SAP_internal_link = new Name(NS_WDSERVLET, "internal-link");
  /**
   * N_SAP_dynamic and N_SAP_static share NS_WDSERVLET and differ only in their local name.
   */
  final static public Name N_SAP_dynamic = new Name(NS_WDSERVLET, "dynamic");
  final static public Name N_SAP_static = new Name(NS_WDSERVLET, "static");


  final static public Name N_SAP_principal_details = new Name(NS_WDSERVLET, "principal-details");
  /**
   * group-id, role-id and user-id sit in the same namespace as N_SAP_principal_details above and
   * are spelled as literals with no EN_ constants.
   */
  final static public Name N_SAP_group_id = new Name(NS_WDSERVLET, "group-id");
  final static public Name N_SAP_role_id = new Name(NS_WDSERVLET, "role-id");
  final static public Name N_SAP_user_id = new Name(NS_WDSERVLET, "user-id");

  final static public Name N_SAP_appproperties = new Name(NS_WDSERVLET, "appproperties");
  final static public Name N_SAP_personalized_appproperties = new Name(NS_WDSERVLET, "personalized-appproperties");

  final static public Name N_SAP_repository = new Name(NS_WDSERVLET, "repository");

  /**
   * Reuses EN_expand_property, so it has the same local name as N_expand_property. It lives in
   * NS_WDSERVLET instead of NS_WEBDAV, which makes it a different qualified name.
   */
  final static public Name N_SAP_expand_property = new Name(NS_WDSERVLET, EN_expand_property);
  final static public Name N_SAP_restrict_to = new Name(NS_WDSERVLET, "restrict-to");

  final static public Name N_SAP_locate_principal = new Name(NS_WDSERVLET, "locate-principal");

  final static public Name N_SAP_include = new Name(NS_WDSERVLET, "include");
  /**
   * Both flag names are literals under NS_WDSERVLET. NS_SAP_PROPERTYFLAGS holds the same string
   * but is not what builds them.
   */
  final static public Name N_SAP_include_hidden_flag = new Name(NS_WDSERVLET, "include-hidden-flag");
  final static public Name N_SAP_include_protected_flag = new Name(NS_WDSERVLET, "include-protected-flag");
  final static public Name N_SAP_property_displayname_set = new Name(NS_WDSERVLET, "property-displayname-set");

  /**
   * HTTP header names and values
   */

  final static public String HEADER_ACCEPTRANGES = "Accept-Ranges";
  /**
   * HTTP treats header field names case-insensitively, so the capitalisation in these constants
   * carries no meaning on the wire.
   */
  final static public String HEADER_CONTENTLANGUAGE = "Content-Language";
  final static public String HEADER_CONTENTLENGTH = "Content-Length";
  final static public String HEADER_CONTENTRANGE = "Content-Range";
  final static public String HEADER_CONTENTTYPE = "Content-Type";
  final static public String HEADER_ETAG = "ETag";
  final static public String HEADER_EXPIRES = "Expires";
  final static public String HEADER_LASTMODIFIED = "Last-Modified";

  /**
   * Parsed form of HEADER_ORDERED_UNORDERED. It is a blank final that only the static block at the
   * end of the class assigns, and Java requires exactly one assignment there on every path that
   * completes normally.
   */
  final static public IUri ORDERING_TYPE_UNORDERED;
  /**
   * Parsed form of HEADER_ORDERED_CUSTOM. It is assigned in the same try as
   * ORDERING_TYPE_UNORDERED, so if the first parse throws, this field is never set.
   */
  final static public IUri ORDERING_TYPE_CUSTOM;

  final static public String HEADER_LOCKTOKEN = "Lock-Token";

  /**
   * Two ordering header names are defined, this one and Ordering-Type on the next line. The two
   * token values prepared here follow them.
   */
  final static public String HEADER_ORDERED = "Ordered";
  final static public String HEADER_ORDING_TYPE = "Ordering-Type";
  /**
   * A compile-time concatenation of two constants giving "DAV:custom". It is itself a constant and
   * therefore interned. The static block parses this exact string into ORDERING_TYPE_CUSTOM.
   */
  final static public String HEADER_ORDERED_CUSTOM = NS_WEBDAV + EN_custom;
  /**
   * "DAV:" + "unordered" gives "DAV:unordered", the first string the static block parses.
   */
  final static public String HEADER_ORDERED_UNORDERED = NS_WEBDAV + EN_unordered;

  final static public String HEADER_POSITION = "Position";
  /**
   * The Position tokens are aliases of EN_first, EN_last, EN_before and EN_after. Each token
   * always equals the matching element local name, and editing one changes both.
   */
  final static public String HEADER_POSITION_FIRST = EN_first;
  final static public String HEADER_POSITION_LAST = EN_last;
  final static public String HEADER_POSITION_BEFORE = EN_before;
  final static public String HEADER_POSITION_AFTER = EN_after;

  /**
   * A header name only. This class defines no token values for it.
   */
  final static public String HEADER_APPLY_TO_REDIRECT_REF = "Apply-To-Redirect-Ref";

  /**
   * Servlet specific trace headers.
   */
  final static public String SERVLET_TRACE_HEADER = "x-greenbytes";
  /**
   * The trace header names are plain lowercase strings grouped with SERVLET_TRACE_HEADER, and no
   * value constants go with them.
   */
  final static public String SERVLET_TRACE_HEADER2 = "x-litmus";
  final static public String SERVLET_TRACE_HEADER3 = "x-litmus-second";

  /**
   * Runs once, when Consts is first initialized, after every field initializer above it. Reading
   * only a compile-time String or boolean constant from another class does not trigger it, but
   * touching any Name or IUri field does.
   */
  static
  {
    // Both parses share one try, so a failure in either one aborts class initialization as a
    // whole.
    try
    {
      // Parses "DAV:unordered". MalformedURLException is the checked exception that
      // UriFactory.parseUri declares and the only one caught here.
      IUri tmp = UriFactory.parseUri(HEADER_ORDERED_UNORDERED);
      // Assigns the blank final through tmp. Each of the two final fields receives exactly one
      // assignment inside the try.
      ORDERING_TYPE_UNORDERED = tmp;
      // Reuses tmp for the second parse, of "DAV:custom". If this throws, ORDERING_TYPE_UNORDERED
      // is already set, but the class still fails to initialize, so neither value is ever
      // reachable.
      tmp = UriFactory.parseUri(HEADER_ORDERED_CUSTOM);
      ORDERING_TYPE_CUSTOM = tmp;
    }
    catch(MalformedURLException ex)
    {
      // Wraps the checked exception in an unchecked one so the static block can let it escape. The
      // JVM then reports it as ExceptionInInitializerError, and any later use of the class fails
      // with NoClassDefFoundError. Only the message string is carried over.
      throw new RuntimeException(ex.getMessage());
    }
  }

}
