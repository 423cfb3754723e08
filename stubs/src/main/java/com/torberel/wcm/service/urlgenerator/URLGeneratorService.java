// Stand-in for the URL generator service of the portal runtime (the runtime is not part of this
// code base). Registered as "URLGeneratorService" in com/torberel/wcm/service/services.properties;
// its configuration attributes give
//   server             the scheme, host and port of absolute URLs (default http://127.0.0.1:8080)
//   <path key name>    the server-relative path of that page (see PathKey)
//   users, groups, roles  the collections of the principal resources (default /userhome/users, ...)
package com.torberel.wcm.service.urlgenerator;

import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidSet;
import com.torberel.wcm.util.uri.UriReference;
import com.torberel.wcm.util.uri.UserRidCodec;

public class URLGeneratorService extends AbstractService implements IURLGeneratorService
{
    private String attribute(String name, String fallback)
    {
        return config == null ? fallback : config.getAttribute(name, fallback);
    }

    private String path(PathKey key) throws WcmException
    {
        String path = attribute(key.getName(), null);
        if (path == null) throw new WcmException("no path configured for " + key);
        return path.startsWith("/") ? path : "/" + path;
    }

    public IHierarchicalUri getAbsoluteUri(PathKey key) throws WcmException
    {
        java.net.URI server = java.net.URI.create(attribute("server", "http://127.0.0.1:8080"));
        return new HttpUrl(server.getScheme(), server.getHost(), server.getPort(), path(key), null);
    }

    public IUriReference getRelativeUri(PathKey key) throws WcmException
    {
        return new UriReference(path(key), null, null);
    }

    public IUriReference getResourcePageUri(PathKey key, RID rid, String query) throws WcmException
    {
        String base = path(key);
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return new UriReference(base + rid.toString(), query, null);
    }

    private RID principal(String collection, String fallback, String id)
    {
        return RID.getRID(attribute(collection, fallback) + "/" + UserRidCodec.Encode(id));
    }

    public RID getUserResourceRID(IUser user) throws WcmException
    {
        return getUserResourceRID(user.getId());
    }

    public RID getUserResourceRID(String uid) throws WcmException
    {
        return principal("users", "/userhome/users", uid);
    }

    public RID getGroupResourceRID(IGroup group) throws WcmException
    {
        return getGroupResourceRID(group.getId());
    }

    public RID getGroupResourceRID(String gid) throws WcmException
    {
        return principal("groups", "/userhome/groups", gid);
    }

    public RID getRoleResourceRID(IRole role) throws WcmException
    {
        return getRoleResourceRID(role.getId());
    }

    public RID getRoleResourceRID(String rid) throws WcmException
    {
        return principal("roles", "/userhome/roles", rid);
    }

    public IRidSet getPrincipalCollectionRidSet() throws WcmException
    {
        RidSet set = new RidSet();
        set.add(RID.getRID(attribute("users", "/userhome/users")));
        set.add(RID.getRID(attribute("groups", "/userhome/groups")));
        set.add(RID.getRID(attribute("roles", "/userhome/roles")));
        return set;
    }
}
