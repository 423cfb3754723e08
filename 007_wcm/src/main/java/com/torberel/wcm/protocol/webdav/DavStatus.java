/*
 * Maps HTTP and WebDAV status codes to HTTP/1.1 status lines and pairs a code with an optional
 * description and an optional condition name to build or read multistatus XML fragments. Callers
 * either reuse one of the prebuilt static instances or construct their own, including one parsed
 * from an existing DAV:response element. getResponseElement assembles a response from the href,
 * the status line from getStatusLine and the element from getResponseDescriptionElement.
 * getErrorElement builds a standalone error element carrying only the condition. Equality and
 * hashing both go through toString, so two instances match exactly when their status code and the
 * string forms of description and condition match.
 */
package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.uri.IUriReference;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances hold three private fields and expose getters but no setters, so the static instances
 * below are not changed by any method shown here and can be shared between requests.
 */
public class DavStatus {

  /**
   * WebDAV-only codes are plain literals; the rest come from the servlet API. All are constant
   * expressions, which lets getStatusLine use them as case labels. SC_FOUND and
   * SC_MOVED_TEMPORARILY both take the servlet API value 302.
   */
  public final static int
      SC_PROCESSING = 102,
      SC_MULTI_STATUS = 207,
      SC_UNPROCESSABLE_ENTITY = 422,
      SC_LOCKED = 423,
      SC_FAILED_DEPENDENCY = 424,
      SC_LOOP_DETECTED = 506,
      SC_NOT_EXTENDED = 510,
      SC_BAD_GATEWAY = HttpServletResponse.SC_BAD_GATEWAY,
      SC_BAD_REQUEST = HttpServletResponse.SC_BAD_REQUEST,
      SC_CONFLICT = HttpServletResponse.SC_CONFLICT,
      SC_CREATED = HttpServletResponse.SC_CREATED,
      SC_FORBIDDEN = HttpServletResponse.SC_FORBIDDEN,
      SC_FOUND = HttpServletResponse.SC_FOUND,
      SC_INTERNAL_SERVER_ERROR = HttpServletResponse.
      SC_INTERNAL_SERVER_ERROR,
      SC_METHOD_NOT_ALLOWED = HttpServletResponse.SC_METHOD_NOT_ALLOWED,
      SC_MOVED_PERMANENTLY = HttpServletResponse.SC_MOVED_PERMANENTLY,
      SC_MOVED_TEMPORARILY = HttpServletResponse.SC_MOVED_TEMPORARILY,
      SC_NO_CONTENT = HttpServletResponse.SC_NO_CONTENT,
      SC_NOT_ACCEPTABLE = HttpServletResponse.SC_NOT_ACCEPTABLE,
      SC_NOT_FOUND = HttpServletResponse.SC_NOT_FOUND,
      SC_NOT_IMPLEMENTED = HttpServletResponse.SC_NOT_IMPLEMENTED,
      SC_NOT_MODIFIED = HttpServletResponse.SC_NOT_MODIFIED,
      SC_OK = HttpServletResponse.SC_OK,
      SC_PARTIAL_CONTENT = HttpServletResponse.SC_PARTIAL_CONTENT,
      SC_PRECONDITION_FAILED = HttpServletResponse.
      SC_PRECONDITION_FAILED,
      SC_REQUEST_ENTITY_TOO_LARGE = HttpServletResponse.
      SC_REQUEST_ENTITY_TOO_LARGE,
      SC_UNSUPPORTED_MEDIA_TYPE = HttpServletResponse.
      SC_UNSUPPORTED_MEDIA_TYPE,
      SC_REQUESTED_RANGE_NOT_SATISFIABLE = HttpServletResponse.
      SC_REQUESTED_RANGE_NOT_SATISFIABLE,
      SC_SERVICE_UNAVAILABLE = HttpServletResponse.
      SC_SERVICE_UNAVAILABLE;

  /**
   * Full status lines returned by getStatusLine and written into DAV:status elements. Lines for
   * WebDAV-only codes splice in the matching SC_ constant, so the number in the text always equals
   * the case label that selects it.
   */
  public final static String
      HTTP_RESP_CONTINUE = "HTTP/1.1 100 Continue",
      HTTP_RESP_SWITCH_PROTOCOL = "HTTP/1.1 101 Switching Protocols",
      HTTP_RESP_PROCESSING = "HTTP/1.1 " + SC_PROCESSING + " Processing",
      HTTP_RESP_OK = "HTTP/1.1 200 OK",
      HTTP_RESP_CREATED = "HTTP/1.1 201 Created",
      HTTP_RESP_ACCEPTED = "HTTP/1.1 202 Accepted",
      HTTP_RESP_NON_AUTHORITATIVE_INFORMATION =
      "HTTP/1.1 203 Non-Authoritative Information",
      HTTP_RESP_NO_CONTENT = "HTTP/1.1 204 No Content",
      HTTP_RESP_RESET_CONTENT = "HTTP/1.1 205 Reset Content",
      HTTP_RESP_PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content",
      HTTP_RESP_MULTI_STATUS = "HTTP/1.1 " + SC_MULTI_STATUS + " Multi-Status",
      HTTP_RESP_MULTIPLE_CHOICES = "HTTP/1.1 300 Multiple Choices",
      HTTP_RESP_MOVED_PERMANENTLY = "HTTP/1.1 301 Moved Permanently",
      HTTP_RESP_FOUND = "HTTP/1.1 302 Found",
      HTTP_RESP_SEE_OTHER = "HTTP/1.1 303 See Other",
      HTTP_RESP_NOT_MODIFIED = "HTTP/1.1 304 Not Modified",
      HTTP_RESP_USE_PROXY = "HTTP/1.1 305 Use Proxy",
      HTTP_RESP_TEMP_REDIRECT = "HTTP/1.1 307 Temporary Redirect",
      HTTP_RESP_BAD_REQUEST = "HTTP/1.1 400 Bad Request",
      HTTP_RESP_UNAUTHORIZED = "HTTP/1.1 401 Unauthorized",
      HTTP_RESP_PAYMENT_REQUIRED = "HTTP/1.1 402 Payment Required",
      HTTP_RESP_FORBIDDEN = "HTTP/1.1 403 Forbidden",
      HTTP_RESP_NOT_FOUND = "HTTP/1.1 404 Not Found",
      HTTP_RESP_METHOD_NOT_ALLOWED = "HTTP/1.1 405 Method Not Allowed",
      HTTP_RESP_NOT_ACCEPTABLE = "HTTP/1.1 406 Not Acceptable",
      HTTP_RESP_PROXY_AUTH_REQUIRED =
      "HTTP/1.1 407 Proxy Authentication Required",
      HTTP_RESP_REQUEST_TIMEOUT = "HTTP/1.1 408 Request Timeout",
      HTTP_RESP_CONFLICT = "HTTP/1.1 409 Conflict",
      HTTP_RESP_GONE = "HTTP/1.1 410 Gone",
      HTTP_RESP_LENGTH_REQUIRED = "HTTP/1.1 411 Length Required",
      HTTP_RESP_PRECONDITION_FAILED =
      "HTTP/1.1 412 Precondition Failed",
      HTTP_RESP_REQUEST_ENTITY_TOO_LARGE =
      "HTTP/1.1 413 Request Entitiy Too Large",
      HTTP_RESP_REQUEST_URI_TOO_LONG =
      "HTTP/1.1 414 Request-URI Too Long",
      HTTP_RESP_UNSUPPORTED_MEDIA_TYPE =
      "HTTP/1.1 415 Unsupported Media Type",
      HTTP_RESP_REQUEST_RANGE_NOT_SATISFIABLE =
      "HTTP/1.1 416 Request Range Not Satisfiable",
      HTTP_RESP_EXPECTATION_FAILED = "HTTP/1.1 417 Expectation Failed",
      HTTP_RESP_UNPROCESSABLE_ENTITY =
      "HTTP/1.1 " + SC_UNPROCESSABLE_ENTITY + " Unprocessable Entity",
      HTTP_RESP_LOCKED = "HTTP/1.1 " + SC_LOCKED + " Locked",
      HTTP_RESP_FAILED_DEPENDENCY =
      "HTTP/1.1 " + SC_FAILED_DEPENDENCY + " Failed Dependency",
      HTTP_RESP_INTERNAL_SERVER_ERROR =
      "HTTP/1.1 500 Internal Server Error",
      HTTP_RESP_NOT_IMPLEMENTED = "HTTP/1.1 501 Not Implemented",
      HTTP_RESP_BAD_GATEWAY = "HTTP/1.1 502 Bad Gateway",
      HTTP_RESP_SERVICE_UNAVAILABLE = "HTTP/1.1 503 Service Unavailable",
      HTTP_RESP_GATEWAY_TIMEOUT = "HTTP/1.1 504 Gateway Timeout",
      HTTP_RESP_HTTP_VERSION_NOT_SUPPORTED =
      "HTTP/1.1 505 HTTP Version Not Supported",
      HTTP_RESP_LOOP_DETECTED =
      "HTTP/1.1 " + SC_LOOP_DETECTED + " Loop Detected",
      HTTP_RESP_INSUFFICIENT_STORAGE = "HTTP/1.1 507 Insufficient Storage";

  /**
   * Prebuilt statuses. A plain name carries only the code. A name with a suffix also carries the
   * DavConditions name that getResponseDescriptionElement and getErrorElement turn into a
   * condition element. The same condition can appear under different codes, such as name_allowed
   * under 409 and 403, or can_overwrite under 409 and 412. Such pairs are not equal because equals
   * compares the code first.
   */
  public final static DavStatus
      BAD_GATEWAY = new DavStatus(DavStatus.SC_BAD_GATEWAY),
      BAD_REQUEST = new DavStatus(DavStatus.SC_BAD_REQUEST),
      CONFLICT = new DavStatus(DavStatus.SC_CONFLICT),
      CONFLICT_add_must_be_new_label =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_add_must_be_new_label),
      CONFLICT_bind_source_exists =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_bind_source_exists),
      CONFLICT_can_overwrite =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_can_overwrite),
      CONFLICT_cannot_add_to_existing_history =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_cannot_add_to_existing_history),
      CONFLICT_cannot_modify_checked_in_parent =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_cannot_modify_checked_in_parent),
      CONFLICT_cannot_modify_protected_property =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_cannot_modify_protected_property),
      CONFLICT_cannot_modify_version_controlled_property =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.
          N_cannot_modify_version_controlled_property),

      CONFLICT_collection_must_be_ordered =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_collection_must_be_ordered),
      CONFLICT_label_must_exist =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_label_must_exist),
      CONFLICT_must_be_checked_in =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_must_be_checked_in),
      CONFLICT_must_be_checked_out =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_must_be_checked_out),
      CONFLICT_name_allowed =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_name_allowed),
      CONFLICT_one_version_controlled_resource_per_history_per_workspace =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.
          N_one_version_controlled_resource_per_history_per_workspace),
      CONFLICT_preserve_versioning_properties =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_preserve_versioning_properties),
      CONFLICT_resource_must_be_null =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_resource_must_be_null),
      CONFLICT_supported_report =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_supported_report),
      CONFLICT_unbind_source_exists =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_unbind_source_exists),
      FAILED_DEPENDENCY = new DavStatus(DavStatus.
      SC_FAILED_DEPENDENCY),
      FORBIDDEN = new DavStatus(DavStatus.SC_FORBIDDEN),
      FORBIDDEN_cannot_copy_history =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_cannot_copy_history),
      FORBIDDEN_cannot_rename_history =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_cannot_rename_history),
      FORBIDDEN_cannot_modify_protected_property =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_cannot_modify_protected_property),
      FORBIDDEN_cannot_modify_version =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_cannot_modify_version),
      FORBIDDEN_checkout_of_checked_out_version_is_discouraged =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.
          N_checkout_of_checked_out_version_is_discouraged),
      FORBIDDEN_checkout_of_version_with_descendant_is_discouraged =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.
          N_checkout_of_version_with_descendant_is_discouraged),
      FORBIDDEN_cycle_allowed =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_cycle_allowed),
      FORBIDDEN_must_be_version =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_must_be_version),
      FORBIDDEN_name_allowed =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_name_allowed),
      FORBIDDEN_need_privileges =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_need_privileges),
      FORBIDDEN_number_of_matches_within_limits =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_number_of_matches_within_limits),
      FORBIDDEN_redirect_lifetime_supported =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_redirect_lifetime_supported),
      FORBIDDEN_search_grammar_supported =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_search_grammar_supported),
      FORBIDDEN_search_scope_valid =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_search_scope_valid),
      FORBIDDEN_segment_must_identify_member =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_segment_must_identity_member),
      FORBIDDEN_supported_report =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_supported_report),
      FORBIDDEN_unbind_source_exists =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_unbind_source_exists),
      FORBIDDEN_workspace_location_ok =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_workspace_location_ok),
      FOUND = new DavStatus(DavStatus.SC_FOUND),
      INTERNAL_SERVER_ERROR =
      new DavStatus(DavStatus.SC_INTERNAL_SERVER_ERROR),
      INTERNAL_SERVER_ERROR_filter_config =
      new DavStatus(DavStatus.SC_INTERNAL_SERVER_ERROR,
          DavConditions.N_SAP_filter_config_valid),
      INTERNAL_SERVER_ERROR_io_error =
      new DavStatus(DavStatus.SC_INTERNAL_SERVER_ERROR,
          DavConditions.N_SAP_io_error),
      LOCKED = new DavStatus(DavStatus.SC_LOCKED),
      LOOP_DETECTED = new DavStatus(DavStatus.SC_LOOP_DETECTED),
      METHOD_NOT_ALLOWED = new DavStatus(DavStatus.
      SC_METHOD_NOT_ALLOWED),
      MOVED_TEMPORARILY = new DavStatus(DavStatus.
      SC_MOVED_TEMPORARILY),
      MULTI_STATUS = new DavStatus(DavStatus.SC_MULTI_STATUS),
      NOT_EXTENDED = new DavStatus(DavStatus.SC_NOT_EXTENDED),
      NOT_FOUND = new DavStatus(DavStatus.SC_NOT_FOUND),
      NOT_IMPLEMENTED = new DavStatus(DavStatus.SC_NOT_IMPLEMENTED),
      OK = new DavStatus(DavStatus.SC_OK),
      PRECONDITION_FAILED = new DavStatus(DavStatus.
      SC_PRECONDITION_FAILED),
      PRECONDITION_FAILED_can_overwrite =
      new DavStatus(DavStatus.SC_PRECONDITION_FAILED,
          DavConditions.N_can_overwrite),
      SERVICE_UNAVAILABLE = new DavStatus(DavStatus.
      SC_SERVICE_UNAVAILABLE),
      UNPROCESSABLE_ENTITY =
      new DavStatus(DavStatus.SC_UNPROCESSABLE_ENTITY),
      UNPROCESSABLE_ENTITY_sap_request_body_valid =
      new DavStatus(DavStatus.SC_UNPROCESSABLE_ENTITY,
          DavConditions.N_SAP_request_body_valid),
      // SAP precondition/postcondition status values
      BAD_REQUEST_sap_legal_depth_header_value =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_legal_depth_header_value),
      BAD_REQUEST_sap_legal_if_header_value =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_legal_if_header_value),
      BAD_REQUEST_sap_legal_request_URI =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_legal_request_URI),
      BAD_REQUEST_sap_lock_token_present =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_lock_token_present),
      BAD_REQUEST_sap_request_body_wellformed =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_request_body_wellformed),
      BAD_REQUEST_sap_required_request_body_present =
      new DavStatus(DavStatus.SC_BAD_REQUEST,
          DavConditions.N_SAP_required_request_body_present),
      CONFLICT_sap_destination_must_be_in_collection =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.
          N_SAP_destination_must_be_in_collection),
      CONFLICT_sap_parent_collection_must_exist =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_SAP_parent_collection_must_exist),
      CONFLICT_sap_report_applicable =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_SAP_report_applicable),
      CONFLICT_sap_resource_allows_virus_content =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_SAP_resource_allows_virus_content),
      CONFLICT_sap_resource_supports_entity_body =
      new DavStatus(DavStatus.SC_CONFLICT,
          DavConditions.N_SAP_resource_supports_entity_body),
      FORBIDDEN_sap_destination_may_not_be_ancestor_of_source =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.
          N_SAP_destination_may_not_be_ancestor_of_source),
      FORBIDDEN_sap_depth_infinity_allowed =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_depth_infinity_allowed),
      FORBIDDEN_sap_inter_workspace_bind_allowed =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_inter_workspace_bind_allowed),
      FORBIDDEN_sap_lock_token_matches =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_lock_token_matches),
      FORBIDDEN_sap_property_name_valid =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_property_name_valid),
      FORBIDDEN_sap_property_value_fits =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_property_value_fits),
      FORBIDDEN_sap_inter_workspace_move_allowed =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.N_SAP_inter_workspace_move_allowed),
      FORBIDDEN_sap_source_and_destination_must_differ =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.
          N_SAP_source_and_destination_must_differ),
      FORBIDDEN_sap_source_may_not_be_ancestor_of_destination =
      new DavStatus(DavStatus.SC_FORBIDDEN,
          DavConditions.
          N_SAP_source_may_not_be_ancestor_of_destination);

  /**
   * Numeric HTTP status code. It is written into the status line and is the first field compared
   * by equals.
   */
  private int status;

  /**
   * Optional human-readable text. When it is null, getResponseDescriptionElement omits the
   * description, and getDescriptionText returns null.
   */
  private IInternationalString description;

  /**
   * Optional precondition or postcondition name. When it is set, it is rendered as a child of an
   * error element; when it is null, no error element is added to the response description.
   */
  private Name condition;

  /**
   * Stores the arguments as given without checks. The status is not tested against the codes
   * getStatusLine knows, and either object argument may be null.
   */
  public DavStatus(int status, IInternationalString description,
                   Name condition) {
    this.status = status;
    this.description = description;
    this.condition = condition;
  }

  /**
   * Used by the static condition instances; these carry no description text.
   */
  public DavStatus(int status, Name condition) {
    this(status, null, condition);
  }

  /**
   * Plain status with neither description nor condition, as used for OK, NOT_FOUND and similar.
   */
  public DavStatus(int status) {
    this(status, null, null);
  }

  /**
   * Reads the status back from a parsed DAV:response element. Only the DAV:status child is used,
   * and the condition is always left null even if the element contains an error child.
   */
  public DavStatus(Element response) throws WcmException {
    this(SC_OK, null, null);
    // Direct children named N_status are collected. Their count picks one of three cases: more
    // than one is rejected, exactly one is parsed, and none falls back to 200.
    List statuslist = DomElement.getChildren(response,
        Consts.N_status);
    // Several status children are ambiguous, so construction stops with an unchecked
    // IllegalArgumentException rather than the declared WcmException.
    if (statuslist.size() > 1) {
      throw new IllegalArgumentException(
          "multiple DAV:status elements in DAV:response");

    }
    if (statuslist.size() == 1) {
      Element status = (Element)statuslist.get(0);
      // HttpStatus splits the status line text into a code and a reason phrase. For a text such as
      // "HTTP/1.1 404 Not Found" the intended result is code 404 with that phrase as the
      // description, though the exact parsing happens in HttpStatus.
      HttpStatus wds = new HttpStatus();
      wds.parse(DomElement.getText(status));
      this.status = wds.getCode();
      // The parsed reason phrase is always tagged with language "en", whatever the language of the
      // source document.
      this.description =
          new InternationalString("en", wds.getDescription());
    }
    else {
      // A response without a status child is treated as success: code 200 and no description.
      this.status = SC_OK;
      this.description = null;
    }

  }

  /**
   * Convenience overload that renders the URI reference through toExternalForm and passes the text
   * to the String overload. A null href fails there with a NullPointerException.
   */
  public Element getResponseElement(Document doc, IUriReference href) {
    return getResponseElement(doc, href.toExternalForm());
  }

  /**
   * Builds one DAV:response for a multistatus body. The children appear in a fixed order: href,
   * then status, then an optional responsedescription.
   */
  public Element getResponseElement(Document doc, String href) {
    Element response = DomElement.makeNew(doc, Consts.N_response);

    response.appendChild(DomElement.makeNew(doc, Consts.N_href, href));
    // The status line comes from the static table, not from the description field. For example,
    // code 423 always gives "HTTP/1.1 423 Locked" even if the stored description holds other text.
    response.appendChild(DomElement.makeNew(doc, Consts.N_status,
        getStatusLine(status)));

    Element responsedescription =
        this.getResponseDescriptionElement(doc);
    // The description element is appended only when the status has a description or a condition;
    // otherwise the response has just href and status.
    if (responsedescription != null) {
      response.appendChild(responsedescription);
    }

    return response;
  }

  /**
   * Returns null when both description and condition are null, so callers must check for null
   * before appending.
   */
  public Element getResponseDescriptionElement(Document doc) {
    Element desc = null;
    if (description != null || condition != null) {
      // The description object is handed to DomElement.makeNew as the content. When only the
      // condition is set, that content argument is null.
      desc = DomElement.makeNew(doc, Consts.N_responsedescription,
          description);
      if (condition != null) {
        // The error element wrapping the condition is inserted before the first existing child, so
        // it comes ahead of any description text. If the element has no children yet,
        // getFirstChild returns null, and the standard DOM insertBefore then appends at the end.
        desc.insertBefore(DomElement.makeNew(doc, Consts.N_error,
            DomElement.makeNew(doc, condition)),
            desc.getFirstChild());
      }
    }
    return desc;
  }

  /**
   * Builds a standalone DAV:error element for an error response body. The desc argument is used
   * only when a condition exists, because it is attached inside the condition element.
   */
  public Element getErrorElement(Document doc, String desc) {
    // Without a condition, the result is an error element whose content argument is null. With a
    // condition and a desc, the condition element receives a comment made by makeSafeComment from
    // desc.
    Element condition = this.condition == null ? null
        : DomElement.makeNew(doc, this.condition,
        desc == null ? null : DomElement.makeSafeComment(doc,
        desc));
    return DomElement.makeNew(doc, Consts.N_error, condition);
  }

  public int getStatus() {
    return status;
  }

  public Name getCondition() {
    return condition;
  }

  public IInternationalString getDescription() {
    return description;
  }

  /**
   * Plain-text form of the description, or null when there is none. This differs from
   * getDescription, which returns the internationalised object.
   */
  public String getDescriptionText() {
    return description == null ? null : description.getText();
  }

  /**
   * Maps a numeric code to the full HTTP/1.1 status line used in DAV:status. Known codes return
   * the matching constant.
   */
  public static String getStatusLine(int httpResponseCode) {
    switch (httpResponseCode) {
      case 100:
        return HTTP_RESP_CONTINUE;
      case 101:
        return HTTP_RESP_SWITCH_PROTOCOL;
      case SC_PROCESSING:
        return HTTP_RESP_PROCESSING;
      case 200:
        return HTTP_RESP_OK;
      case 201:
        return HTTP_RESP_CREATED;
      case 202:
        return HTTP_RESP_ACCEPTED;
      case 203:
        return HTTP_RESP_NON_AUTHORITATIVE_INFORMATION;
      case 204:
        return HTTP_RESP_NO_CONTENT;
      case 205:
        return HTTP_RESP_RESET_CONTENT;
      case 206:
        return HTTP_RESP_PARTIAL_CONTENT;
      case SC_MULTI_STATUS:
        return HTTP_RESP_MULTI_STATUS;
      case 300:
        return HTTP_RESP_MULTIPLE_CHOICES;
      case 301:
        return HTTP_RESP_MOVED_PERMANENTLY;
      case 302:
        return HTTP_RESP_FOUND;
      case 303:
        return HTTP_RESP_SEE_OTHER;
      case 304:
        return HTTP_RESP_NOT_MODIFIED;
      case 305:
        return HTTP_RESP_USE_PROXY;
      case 307:
        return HTTP_RESP_TEMP_REDIRECT;
      case 400:
        return HTTP_RESP_BAD_REQUEST;
      case 401:
        return HTTP_RESP_UNAUTHORIZED;
      case 402:
        return HTTP_RESP_PAYMENT_REQUIRED;
      case 403:
        return HTTP_RESP_FORBIDDEN;
      case 404:
        return HTTP_RESP_NOT_FOUND;
      case 405:
        return HTTP_RESP_METHOD_NOT_ALLOWED;
      case 406:
        return HTTP_RESP_NOT_ACCEPTABLE;
      case 407:
        return HTTP_RESP_PROXY_AUTH_REQUIRED;
      case 408:
        return HTTP_RESP_REQUEST_TIMEOUT;
      case 409:
        return HTTP_RESP_CONFLICT;
      case 410:
        return HTTP_RESP_GONE;
      case 411:
        return HTTP_RESP_LENGTH_REQUIRED;
      case 412:
        return HTTP_RESP_PRECONDITION_FAILED;
      case 413:
        return HTTP_RESP_REQUEST_ENTITY_TOO_LARGE;
      case 414:
        return HTTP_RESP_REQUEST_URI_TOO_LONG;
      case 415:
        return HTTP_RESP_UNSUPPORTED_MEDIA_TYPE;
      case 416:
        return HTTP_RESP_REQUEST_RANGE_NOT_SATISFIABLE;
      case 417:
        return HTTP_RESP_EXPECTATION_FAILED;
      case SC_UNPROCESSABLE_ENTITY:
        return HTTP_RESP_UNPROCESSABLE_ENTITY;
      case SC_LOCKED:
        return HTTP_RESP_LOCKED;
      case SC_FAILED_DEPENDENCY:
        return HTTP_RESP_FAILED_DEPENDENCY;
      case 500:
        return HTTP_RESP_INTERNAL_SERVER_ERROR;
      case 501:
        return HTTP_RESP_NOT_IMPLEMENTED;
      case 502:
        return HTTP_RESP_BAD_GATEWAY;
      case 503:
        return HTTP_RESP_SERVICE_UNAVAILABLE;
      case 504:
        return HTTP_RESP_GATEWAY_TIMEOUT;
      case 505:
        return HTTP_RESP_HTTP_VERSION_NOT_SUPPORTED;
      case SC_LOOP_DETECTED:
        return HTTP_RESP_LOOP_DETECTED;
      case 507:
        return HTTP_RESP_INSUFFICIENT_STORAGE;
    }
    // Any code without a case still yields a well-formed line. For example, 306 gives "HTTP/1.1
    // 306 Unknown" and 999 gives "HTTP/1.1 999 Unknown".
    return "HTTP/1.1 " + httpResponseCode + " Unknown";
  }

  /**
   * Two statuses are equal when their codes match and their toString forms match. That second test
   * compares the string forms of description and condition.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof DavStatus)) {
      return false;
    }
    DavStatus other = (DavStatus)o;
    if (this.status != other.status) {
      return false;
    }
    // At this point the codes are equal, so only the description and condition parts of the string
    // can differ. Two instances both built with (404) give "404 null null" and compare equal.
    return this.toString().equals(other.toString());
  }

  /**
   * Hashes the same string that equals compares, so equal objects always get equal hash codes.
   */
  @Override
  public int hashCode() {
    return this.toString().hashCode();
  }

  /**
   * Concatenation turns null fields into the text "null". For example, CONFLICT without a
   * condition prints "409 null null", while a conditioned instance ends with the condition's own
   * string form.
   */
  @Override
  public String toString() {
    return
        status + " " + description + " " + condition;
  }
}
