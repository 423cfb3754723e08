// Stand-in for the URL generator service of the portal runtime (the runtime is not part of this
// code base): the members its callers use.
package com.torberel.wcm.service.urlgenerator;

import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;

public interface IURLGeneratorService extends IService
{
    /** The page or path as an absolute http URL on the configured server. */
    IHierarchicalUri getAbsoluteUri(PathKey key) throws WcmException;

    /** The page or path as a server-relative reference ("/path"). */
    IUriReference getRelativeUri(PathKey key) throws WcmException;

    /** The path with the resource's RID appended and the query (may be null). */
    IUriReference getResourcePageUri(PathKey key, RID rid, String query) throws WcmException;

    RID getUserResourceRID(IUser user) throws WcmException;

    RID getUserResourceRID(String uid) throws WcmException;

    RID getGroupResourceRID(IGroup group) throws WcmException;

    RID getGroupResourceRID(String gid) throws WcmException;

    RID getRoleResourceRID(IRole role) throws WcmException;

    RID getRoleResourceRID(String rid) throws WcmException;

    /** The collections holding the users, groups and roles. */
    IRidSet getPrincipalCollectionRidSet() throws WcmException;
}
