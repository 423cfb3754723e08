/*
 * Records resources already visited, by RID and, where available, by a globally unique id, so
 * repeat visits can be detected. Both kinds of key share one set, so a resource can be checked by
 * RID, URI or the resource itself.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.IBindableResource;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.RID;

import java.util.HashSet;
import java.util.Set;

public class LoopChecker {

  /**
   * Returns true only if neither key was present before. Both adds run regardless, so a resource
   * whose RID was already known still gets its URI recorded.
   */
  public boolean add(RID rid, IUri uri) {
    var r1 = ids.add(rid);
    var r2 = (uri == null) ? true : ids.add(uri);
    log.debugT("adding: " + rid + " " + uri + " --> " + (r1 && r2));
    return r1 && r2;
  }

  public boolean add(RID rid) {
    return add(rid, null);
  }

  /**
   * A resource that cannot be viewed as IBindableResource is recorded by RID alone. A
   * ResourceException returns false, just as an already-seen resource does.
   */
  public boolean add(IResource r) {
    try {
      var rid = r.getRID();
      var bnd = (IBindableResource) r.as(IBindableResource.class);
      var id = (bnd == null) ? null : bnd.getGloballyUniqueId();
      return add(rid, id);
    } catch (ResourceException e) {
      log.debugT("getting RID or unique resource identifier - " + LoggingFormatter.extractCallstack(e));
      return false;
    }
  }

  public boolean contains(RID rid) {
    return ids.contains(rid);
  }

  public boolean contains(IUri uri) {
    return ids.contains(uri);
  }

  public boolean contains(IResource r) {
    try {
      var rid = r.getRID();
      var bnd = (IBindableResource) r.as(IBindableResource.class);
      var id = (bnd == null) ? null : bnd.getGloballyUniqueId();
      // A hit on either the RID or the unique id counts as seen.
      if (bnd != null && id != null)
        return ids.contains(rid) || ids.contains(id);
      else
        return ids.contains(rid);
    } catch (ResourceException e) {
      log.debugT(LoggingFormatter.extractCallstack(e));
      return false;
    }
  }

  //
  // members
  //
  private Set ids = new HashSet(17);

  //
  // trace & log
  //
  private static final Location log = Location.getLocation(com.torberel.wcm.protocol.webdav.LoopChecker.class);
}
