// Stand-in for the URL generator's URI mapper interface (the server runtime is not part of this
// code base): maps repository paths (RIDs) below a root to absolute URIs below a root URI and
// back. Members as its callers in the WebDAV client use them.
package com.torberel.wcm.service.urlgenerator;

import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.RID;

public interface IUriMapper
{
    /**
     * A generic mapper is consulted for any URI, not only below its root URI.
     */
    public boolean isGeneric();

    public RID getRootRID();

    public IHierarchicalUri getRootUri();

    /**
     * The absolute URI of a RID, null if the RID is not below the root RID.
     */
    public IHierarchicalUri toAbsoluteUri(RID path);

    /**
     * The RID of an absolute URI, null if the URI is not below the root URI.
     */
    public RID toRID(IHierarchicalUri uri);
}
