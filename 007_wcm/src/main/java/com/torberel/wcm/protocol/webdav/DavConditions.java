/*
 * Collects the qualified names of WebDAV pre- and postcondition elements as public static
 * constants, each a Name built from a namespace string and a hyphenated local name. The entries in
 * the DAV: namespace come first, followed by a block under one shared non-DAV namespace. Six
 * entries are not constructed here but take their value from the matching field of Consts. The
 * class holds no instance state; every member is static and set once when the class is
 * initialized.
 */
package com.torberel.wcm.protocol.webdav;

/**
 * A predefined set of pre- and post-conditions you can use in your code for
 * PreconditionExceptions or PostconditionExceptions.
 */
public class DavConditions {

   /**
    * Creates a new <code>DavConditions</code> object.
    */
   public DavConditions() {
      // Nothing is set up per instance, since all conditions are static fields, so an instance
      // offers nothing beyond what the class itself exposes.
      super();
   }

   /**
    * Field names follow the local name after the N_ prefix, with the hyphens written as
    * underscores; the string passed to Name, not the field name, is what identifies the condition.
    */
   public static final Name N_add_must_be_new_label = new Name("DAV:", "add-must-be-new-label");
   public static final Name N_allowed_principal = new Name("DAV:", "allowed-principal");
   public static final Name N_bind_into_collection = new Name("DAV:", "bind-into-collection");
   public static final Name N_binding_allowed = new Name("DAV:", "binding-allowed");
   public static final Name N_bind_source_exists = new Name("DAV:", "bind-source-exists");
   public static final Name N_can_overwrite = new Name("DAV:", "can-overwrite");
   public static final Name N_cannot_add_to_existing_history = new Name("DAV:", "cannot-add-to-existing-history");
   public static final Name N_cannot_copy_history = new Name("DAV:", "cannot-copy-history");
   public static final Name N_cannot_modify_checked_in_parent = new Name("DAV:", "cannot-modify-checked-in-parent");
   public static final Name N_cannot_modify_protected_property = new Name("DAV:", "cannot-modify-protected-property");
   public static final Name N_cannot_modify_version = new Name("DAV:", "cannot-modify-version");
   public static final Name N_cannot_modify_version_controlled_property = new Name("DAV:", "cannot-modify-version-controlled-property");
   public static final Name N_cannot_rename_history = new Name("DAV:", "cannot-rename-history");
   public static final Name N_checkout_of_checked_out_version_is_discouraged = new Name("DAV:", "checkout-of-checked-out-version-is-discouraged");
   public static final Name N_checkout_of_version_with_descendant_is_discouraged = new Name("DAV:", "checkout-of-version-with-descendant-is-discouraged");
   public static final Name N_collection_must_be_ordered = new Name("DAV:", "collection-must-be-ordered");
   public static final Name N_cross_server_binding = new Name("DAV:", "cross-server-binding");
   public static final Name N_cycle_allowed = new Name("DAV:", "cycle-allowed");
   /**
    * Reuses the Name held in Consts instead of building a second one here; N_grant_only,
    * N_principal_only_one_ace and the three N_supported_ fields below are set up the same way.
    */
   public static final Name N_deny_before_grant = Consts.N_deny_before_grant;
   public static final Name N_grant_only = Consts.N_grant_only;
   public static final Name N_inherited_ace_conflict = new Name("DAV:", "inherited-ace-conflict");
   public static final Name N_label_must_exist = new Name("DAV:", "label-must-exist");
   public static final Name N_must_be_checked_in = new Name("DAV:", "must-be-checked-in");
   public static final Name N_must_be_checked_out = new Name("DAV:", "must-be-checked-out");
   public static final Name N_must_be_checked_out_version_controlled_resource = new Name("DAV:", "must-be-checked-out-version-controlled-resource");
   public static final Name N_must_be_version = new Name("DAV:", "must-be-version");
   public static final Name N_must_be_version_history = new Name("DAV:", "must-be-version-history");
   public static final Name N_name_allowed = new Name("DAV:", "name-allowed");
   public static final Name N_need_privileges = new Name("DAV:", "need-privileges");
   public static final Name N_no_abstract = new Name("DAV:", "no-abstract");
   public static final Name N_no_version_delete = new Name("DAV:", "no-version-delete");
   public static final Name N_number_of_matches_within_limits = new Name("DAV:", "number-of-matches-within-limits");
   public static final Name N_one_version_controlled_resource_per_history_per_workspace = new Name("DAV:", "one-version-controlled-resource-per-history-per-workspace");
   public static final Name N_preserve_versioning_properties = new Name("DAV:", "preserve-versioning-properties");
   public static final Name N_principal_only_one_ace = Consts.N_principal_only_one_ace;
   public static final Name N_protected_ace_conflict = new Name("DAV:", "protected-ace-conflict");
   public static final Name N_recognized_principal = new Name("DAV:", "recognized-principal");
   public static final Name N_redirect_lifetime_supported = new Name("DAV:", "redirect-lifetime-supported");
   public static final Name N_resource_must_be_null = new Name("DAV:", "resource-must-be-null");
   public static final Name N_search_grammar_supported = new Name("DAV:", "search-grammar-supported");
   public static final Name N_search_scope_valid = new Name("DAV:", "search-scope-valid");
   public static final Name N_segment_must_identity_member = new Name("DAV:", "segment-must-identify-member");
   public static final Name N_supported_live_property = Consts.N_supported_live_property;
   public static final Name N_supported_privilege = Consts.N_supported_privilege;
   public static final Name N_supported_report = Consts.N_supported_report;
   public static final Name N_unbind_source_exists = new Name("DAV:", "unbind-source-exists");
   public static final Name N_workspace_location_ok = new Name("DAV:", "workspace-location-ok");
   /**
    * From here to the end of the class, every constant uses the same non-DAV namespace string in
    * place of DAV:. That literal is repeated on each line, so changing the namespace means editing
    * every one of these fields.
    */
   public static final Name N_SAP_can_assign_expected_version_URI = new Name("http://torberel.com/xmlns/cm/webdav", "can-assign-expected-version-URI");
   public static final Name N_SAP_depth_infinity_allowed = new Name("http://torberel.com/xmlns/cm/webdav", "depth-infinity-allowed");
   public static final Name N_SAP_destination_may_not_be_ancestor_of_source = new Name("http://torberel.com/xmlns/cm/webdav", "destination-may-not-be-ancestor-of-source");
   public static final Name N_SAP_destination_must_be_in_collection = new Name("http://torberel.com/xmlns/cm/webdav", "destination-must-be-in-collection");
   public static final Name N_SAP_filter_config_valid = new Name("http://torberel.com/xmlns/cm/webdav", "filter-config-valid");
   public static final Name N_SAP_inter_workspace_bind_allowed = new Name("http://torberel.com/xmlns/cm/webdav", "inter-workspace-bind-allowed");
   public static final Name N_SAP_inter_workspace_move_allowed = new Name("http://torberel.com/xmlns/cm/webdav", "inter-workspace-move-allowed");
   public static final Name N_SAP_io_error = new Name("http://torberel.com/xmlns/cm/webdav", "io-error");
   public static final Name N_SAP_legal_depth_header_value = new Name("http://torberel.com/xmlns/cm/webdav", "legal-depth-header-value");
   public static final Name N_SAP_legal_if_header_value = new Name("http://torberel.com/xmlns/cm/webdav", "legal-if-header-value");
   public static final Name N_SAP_legal_request_URI = new Name("http://torberel.com/xmlns/cm/webdav", "legal-request-URI");
   public static final Name N_SAP_lock_token_matches = new Name("http://torberel.com/xmlns/cm/webdav", "lock-token-matches");
   public static final Name N_SAP_lock_token_present = new Name("http://torberel.com/xmlns/cm/webdav", "lock-token-present");
   public static final Name N_SAP_parent_collection_must_exist = new Name("http://torberel.com/xmlns/cm/webdav", "parent-collection-must-exist");
   public static final Name N_SAP_property_name_valid = new Name("http://torberel.com/xmlns/cm/webdav", "property-name-valid");
   public static final Name N_SAP_property_type_preserved = new Name("http://torberel.com/xmlns/cm/webdav", "property-type-preserved");
   public static final Name N_SAP_property_value_fits = new Name("http://torberel.com/xmlns/cm/webdav", "property-value-fits");
   public static final Name N_SAP_report_applicable = new Name("http://torberel.com/xmlns/cm/webdav", "report-applicable");
   public static final Name N_SAP_request_body_wellformed = new Name("http://torberel.com/xmlns/cm/webdav", "request-body-wellformed");
   public static final Name N_SAP_request_body_valid = new Name("http://torberel.com/xmlns/cm/webdav", "request-body-valid");
   public static final Name N_SAP_required_request_body_present = new Name("http://torberel.com/xmlns/cm/webdav", "required-request-body-present");
   public static final Name N_SAP_resource_allows_virus_content = new Name("http://torberel.com/xmlns/cm/webdav", "resource-allows-virus-content");
   public static final Name N_SAP_resource_supports_entity_body = new Name("http://torberel.com/xmlns/cm/webdav", "resource-supports-entity-body");
   public static final Name N_SAP_source_and_destination_must_differ = new Name("http://torberel.com/xmlns/cm/webdav", "source-and-destination-must-differ");
   public static final Name N_SAP_source_may_not_be_ancestor_of_destination = new Name("http://torberel.com/xmlns/cm/webdav", "source-may-not-be-ancestor-of-destination");
}
