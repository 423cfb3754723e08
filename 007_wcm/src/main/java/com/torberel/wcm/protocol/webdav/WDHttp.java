/*
 * Turns failed WebDAV responses and bare HTTP status codes into repository ResourceException
 * subclasses. The UriContext entry points first look in the response body for a D:error element
 * with a known precondition via getError, and only if none matches fall back to mapping the status
 * code against the context's base path. The RID entry points go straight to the status mapping,
 * optionally with a precondition name. A 503 also carries the time parsed from the Retry-After
 * header when a response is available.
 */
package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.AuthorizationRequiredException;
import com.torberel.wcm.repository.CheckedOutException;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.InvalidArgumentException;
import com.torberel.wcm.repository.InvalidNameException;
import com.torberel.wcm.repository.InvalidPositionException;
import com.torberel.wcm.repository.InvalidTargetException;
import com.torberel.wcm.repository.LinkLoopException;
import com.torberel.wcm.repository.LockNotFoundException;
import com.torberel.wcm.repository.LockedException;
import com.torberel.wcm.repository.MethodNotAllowedException;
import com.torberel.wcm.repository.NameAlreadyExistsException;
import com.torberel.wcm.repository.NotCheckedOutException;
import com.torberel.wcm.repository.NotOrderedException;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.repository.ServiceUnavailableException;
import com.torberel.wcm.repository.UnassignableNameException;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.RID;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WDHttp {
    
    /**
     * Matches the first D:error element in a response body, resolving the D prefix through
     * DomPath's default namespace bindings.
     */
    private final static DomPath DP_Error = new DomPath("D:error", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    
    
    public static ResourceException exception(UriContext uc, IResponse response, String msg) {
        return exception(uc, response, msg, null);
    }
    
    /**
     * target is passed only to getError, where it ends up in an InvalidTargetException; the status
     * fallback does not use it.
     */
    public static ResourceException exception(UriContext uc, IResponse response, String msg, RID target) {
        
        ResourceException ex = getError(response, uc, msg, target);
        if (ex == null) {
        	// No condition is given here, so the fallback depends on the status code alone; for
        	// example a 423 without a D:error body becomes a LockedException on the base path.
        	ex = exception(uc.getBasePath(), response.getStatus(), null, msg, response);
        }
        return ex;
    }
    
    public static ResourceException exception(RID rid, int httpCode, String msg) {
        
        return exception(rid, httpCode, null, msg, null);
    }

    public static ResourceException exception(RID rid, int httpCode, Name condition, String msg) {
        
        return exception(rid, httpCode, condition, msg, null);
    }

    /**
     * Uses the response's status description as the message and keeps the response so a 503 can
     * read Retry-After.
     */
    public static ResourceException exception(RID rid, IResponse response) {
        
        return exception(rid, response.getStatus(), null, response.getStatusDescription(), response);
    }

    // condition may be null
    private static ResourceException exception(RID rid, int httpCode, Name condition, String msg, IResponse response) {

    	// This one precondition overrides the status code, and the message is dropped.
    	if (condition != null && DavConditions.N_segment_must_identity_member.equals(condition)) return new InvalidPositionException(null, rid);

        switch (httpCode) {
            // Redirect statuses are not followed; like 404 they are reported as
            // ResourceNotFoundException.
            case 301 : // Moved Permanently
            case 302 : // Found
            case 303 : // See Other
            case 305 : // Use Proxy
            case 307 : // Temporary Redirect
            case 404 :
                return new ResourceNotFoundException(msg, rid);
            case 400 : // Bad Request
                return new InvalidArgumentException(msg, rid);
            case 501 : // Not Implemented
                return new NotSupportedException(msg, rid);
            case 503 : // Service Unavailable
                // response is null for the RID-only entry points, in which case no retry time is
                // set.
                return new ServiceUnavailableException(msg, getRetryAfter(response), rid);     
            case 506 : // Loop detected
            	return new LinkLoopException(msg, rid);
            case 423 : // Locked
                return new LockedException(msg, rid, null);
            // 412 is always reported as LockNotFoundException, whichever precondition failed.
            case 412 : // Precondition failed
                return new LockNotFoundException(msg, rid);
            // Server and proxy authentication challenges both become
            // AuthorizationRequiredException, which carries no RID.
            case 401 :
            case 407 :
                return new AuthorizationRequiredException(msg);
            case 403 :
                return new AccessDeniedException(msg, rid, null, null);
            case 405 : // Method not allowed
                return new MethodNotAllowedException(msg, rid);
            case 409 : // Conflict
                return new InvalidArgumentException(msg, rid);
        }

        //other error types
        return new IOErrorException(msg, rid);
    }
    
    /**
     * Returns null when the response has no parsed document or no D:error element, telling the
     * caller to fall back to the status code. Conditions are tested in a fixed order and the first
     * one present decides the exception, so a body listing both can-overwrite and name-allowed
     * yields NameAlreadyExistsException.
     */
    public static ResourceException getError(IResponse response, UriContext uc, String msg, RID target) {

        // check for errors in WebDAV specification

        Document doc = response.getDocument();
        if (doc == null) return null;

        // get D:error element
        Node error = DP_Error.matchFirst(doc);
        if (error == null) return null;
                
        if (DomElement.hasChild(error, DavConditions.N_can_overwrite))
            return new NameAlreadyExistsException(msg, uc.getBasePath());

        if (DomElement.hasChild(error, DavConditions.N_resource_must_be_null))
            return new NameAlreadyExistsException(msg, uc.getBasePath());
                    
        if (DomElement.hasChild(error, DavConditions.N_cannot_modify_checked_in_parent))
            return new NotCheckedOutException(msg, uc.getBasePath().parent());
        
        if (DomElement.hasChild(error, DavConditions.N_collection_must_be_ordered))
            return new NotOrderedException(uc.getBasePath());

        if (DomElement.hasChild(error, DavConditions.N_cannot_modify_version_controlled_property))
            return new NotCheckedOutException(msg, uc.getBasePath());

        if (DomElement.hasChild(error, DavConditions.N_must_be_checked_in))
            return new CheckedOutException(msg, uc.getBasePath(), null);

        if (DomElement.hasChild(error, DavConditions.N_must_be_checked_out))
            return new NotCheckedOutException(msg, uc.getBasePath());
                    
        if (DomElement.hasChild(error, DavConditions.N_cannot_copy_history))
            return new NotSupportedException("cannot copy version history resources", uc.getBasePath());        
                
        if (DomElement.hasChild(error, DavConditions.N_cannot_rename_history))
            return new NotSupportedException("cannot rename version history resources", uc.getBasePath());        
                
        if (DomElement.hasChild(error, DavConditions.N_preserve_versioning_properties))
            return new NotSupportedException("cannot preserve versioning properties", uc.getBasePath());                
        
        if (DomElement.hasChild(error, DavConditions.N_SAP_destination_must_be_in_collection)) {
            // Only this condition uses the caller's target RID, which is null when reached through
            // the three-argument entry point.
            return new InvalidTargetException(target);
        }
        
        // DavConditions.SAP_parent_collection_must_exist
        if (DomElement.hasChild(error, DavConditions.N_SAP_parent_collection_must_exist)) {
            return new ResourceNotFoundException(uc.getBasePath().parent());
        }

        // DavConditions.SAP_resource_supports_entity_body
        if (DomElement.hasChild(error, DavConditions.N_SAP_resource_supports_entity_body)) {
            return new NotSupportedException(msg, uc.getBasePath());
        }
        
        // DavConditions.N_must_be_checked_out_version_controlled_resource
        if (DomElement.hasChild(error, DavConditions.N_must_be_checked_out_version_controlled_resource)) {
            return new NotSupportedException("must be version controlled and checked out", uc.getBasePath());
        }
	
        // Neither the message nor a RID is kept for a detected cycle.
        if (DomElement.hasChild(error, DavConditions.N_cycle_allowed))
        	return new LinkLoopException((RID) null);

        if (DomElement.hasChild(error, DavConditions.N_name_allowed)) {
        	// A 409 with name-allowed means the name cannot be assigned; with any other status it
        	// is treated as an invalid name.
        	if (response.getStatus() == 409) return new UnassignableNameException(msg);
        	return new InvalidNameException(msg, null);
        }
        
        return null;
    }

    /**
     * Accepts either form of Retry-After: delta seconds, so 120 gives now plus 120000 ms, or an
     * HTTP date parsed by DateFormat. Returns null for a null response, a missing header or a
     * value neither form can parse.
     */
    private static Date getRetryAfter(IResponse response) {

        if (response != null) {
            
            String ra = response.getHeader("Retry-After");            
            if (ra != null) {

                try {
                    int sec = Integer.parseInt(ra);
                    // A negative integer is not used as a delay and falls through to the date
                    // parser.
                    if (sec >= 0) {
                        // The 1000L factor makes the multiplication long, so large second counts
                        // do not overflow int.
                        long rtime = System.currentTimeMillis() + sec * 1000L;
                        return new Date(rtime);
                    }
                }
                catch (NumberFormatException ignore) {}

                try {
                    DateFormat df = new DateFormat();
                    return df.parseHTTP(ra);
                }
                catch (ParseException ignore) {}
            }
        }

        return null;
    }    

}
