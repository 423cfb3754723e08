package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.service.urlgenerator.IUriMapper;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URICodec;
import com.torberel.wcm.util.uri.UriReference;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>UriMapper</code> implements IUriMapper to provide a static mapping
 * between <code>RIDs</code> and <code>IHierarchicalUris</code> using a
 * provided <code>rootRID</code> and <code>rootUri</code> to signal
 * the root path as a prefix for all display <code>RIDs</code> and <code>IHierarchicalUris</code>,
 * respectively.
 */
public class UriMapper implements IUriMapper {
  private final IHierarchicalUri rootUri;
  private final RID rootRID;

  //calculated optimization vars for fast root separation
  private final String rootUriPath;
  private final int rootUriPathLen;
  private final int ridPathLen;

  private final boolean checkTrailingSlash;
  private final boolean caseSensitive;
  private final RID rootRIDNoSlash;
  private final List aliases;

  /**
   * Construct a mapping with the given RID as root and the given URI as mapped uri.
   * param: RID rootPath the DAV root as a RID.
   * param: IHierarchicalUri rootUri is the corresponding server relative Hierarchical Uri.
   */
  public UriMapper(RID rootPath, IHierarchicalUri rootUri) {
    this(rootPath, rootUri, null);
  }

  public UriMapper(RID rootPath, IHierarchicalUri rootUri, List aliases) {
    this(rootPath, rootUri, aliases, true);
  }

  public UriMapper(RID rootPath, IHierarchicalUri rootUri, List aliases,
                   boolean caseSensitive) {
    // An empty root path is replaced by "/", so rootUriPath is never empty.
    this.rootUri = rootUri.getPath().length() > 0 ? rootUri : rootUri.appendPath("/");
    this.rootRID = rootPath;

    this.rootRIDNoSlash = rootRID.removeTrailingSlash();
    this.rootUriPath = this.rootUri.getPath();
    this.rootUriPathLen = rootUriPath.length();
    this.ridPathLen = rootRID.getPath().length();

    // Only a root URI whose path ends in "/" and has no query also accepts the slash-less form.
    // For example, root path "/dav/" accepts "/dav" and maps it to rootRIDNoSlash.
    this.checkTrailingSlash = (rootUriPathLen > 0)
        && (rootUriPath.charAt(rootUriPathLen - 1) == '/')
        && (this.rootUri.getQuery() == null);
    // Only IHierarchicalUri entries are kept. A null or empty list becomes null, which toRID
    // skips.
    this.aliases = getHierarchicalUris(aliases);
    this.caseSensitive = caseSensitive;
  }

  /**
   * Returns whether this mapper is generic.
   * return false
   */
  public boolean isGeneric() {
    return false;
  }

  /**
   * Returns an indication whether isCaseSensitive is not set to false.
   * return boolean
   */
  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }

  /**
   * <code>getRootUri</code> returns the root relative <code>IHierarchicalUri</code>
   * @return the root Uri
   */
  public IHierarchicalUri getRootUri() {
    return rootUri;
  }

  /**
   * <code>getRootRID</code> returns the root relative <code>RID</code>
   * @return the root RID
   */
  public RID getRootRID() {
    return rootRID;
  }

  /**
   * Method toAbsoluteUri.
   * <code>toAbsoluteUri</code> maps a provided <code>RID</code> to its corresponding
   * <code>IHierarchicalUri</code> object.
   * @param path a RID to get the corresponding server absolute Hierarchical Uri
   * @return the root Uri if the provided <code>RID</code> is the root RID.
   * Otherwise the method cuts the root path from the <code>RID</code> argument and returns the concatenation
   * of root uri and the remainder of the <code>RID</code> (path and query), or null
   * if the <code>RID</code> does not match (is outside) the root RID context.
   */
  public IHierarchicalUri toAbsoluteUri(RID path) {
    if (isRootRID(path)) {
      return rootUri;
    }
    else {
      path = getRelativePath(path);
      if (path != null) {
        return rootUri.mapToAbsoluteUri(path);
      }
    }
    return null;
  }

  /**
   * Method toAbsolutePath.
   * <code>toAbsolutePath</code> maps the provided <code>RID</code> to a corresponding
   * a server-relative webdav path.
   * @param path a RID to get the corresponding server relative Hierarchical Uri Reference.
   * @return a server absolute webdav path. (If the provided RID is inside the
   * modeled root relative context).
   */
  public IUriReference toAbsolutePath(RID path) {
    if (isRootRID(path)) {
      return new UriReference(rootUri.getPath(), rootUri.getQuery(), null);
    }
    else {
      path = getRelativePath(path);
      if (path != null) {
        return rootUri.mapToAbsolutePath(path);
      }
    }
    return null;
  }

  /**
   * <code>toRID</code> maps the provided server-relative Uri into the corresponding RID.
   */
  public RID toRID(IHierarchicalUri uri) {
    if (rootUri.isAncestorOf(uri)) {
      // The relative part is the URI path after the root path, decoded, plus the URI query. For
      // example, with root path "/dav/", the path "/dav/a%20b" leaves "a b".
      String rpath = URICodec.Decode(uri.getPath().substring(rootUriPathLen));
      return rootRID.add(hideQueryInternal(RID.getRID(rpath, uri.getQuery())));
    }
    else if (rootUri.equals(uri)) {
      return rootRID;
    }
    else if (checkTrailingSlash && rootUri.getAuthority().equals(uri.getAuthority())
             && rootUri.getScheme().equals(uri.getScheme()) && uri.getQuery() == null) {
      String upath = uri.getPath();
      // The length check restricts this to the root path minus its final "/". startsWith alone
      // would also accept shorter prefixes such as "/d".
      if (rootUriPath.startsWith(upath) && (rootUriPathLen == upath.length() + 1)) {
        return rootRIDNoSlash;
      }
    }
    // Aliases are tried in list order only after the main root fails, and the first match wins.
    // Every alias maps onto the same rootRID. The local rootUriPathLen shadows the field with the
    // alias's own path length.
    if (aliases != null) {
      final int n = aliases.size();
      for (int i = 0; i < n; ++i) {
        IHierarchicalUri root = (IHierarchicalUri) aliases.get(i);
        int rootUriPathLen = root.getPath().length();
        if (root.isAncestorOf(uri)) {
          String rpath = URICodec.Decode(uri.getPath().substring(rootUriPathLen));
          return getRootRID().add(hideQueryInternal(RID.getRID(rpath, uri.getQuery())));
        }
        else if (root.equals(uri)) {
          return getRootRID();
        }
        else if (root.getAuthority().equals(uri.getAuthority())
                 && root.getScheme().equals(uri.getScheme())
                 && uri.getQuery() == null && rootUriPathLen > 0
                 && root.getPath().charAt(rootUriPathLen - 1) == '/'
                 && root.getQuery() == null) {
          String upath = uri.getPath();
          if (root.getPath().startsWith(upath) && (rootUriPathLen == upath.length() + 1)) {
            return getRootRID().removeTrailingSlash();
          }
        }
      }
    }
    return null;
  }

  /**
   * Method toString.
   * <code>toString</code> produces a Printstring "UriMapper[ + RID + <-> + Uri +]"
   * @return a Printstring "UriMapper[rootRID <-> rootUri]" for the mapper
   */
  public String toString() {
    return "UriMapper[" + rootRID + " <-> " + rootUri + "]";
  }

  /**
   * <code>hideQueryInternal</code> transforms a display RID into an unique internal RID.
   */
  protected RID hideQueryInternal(RID path) {
    return path;
  }

  /**
   * <code>discoverQueryInternal</code> transforms a unique internal RID into a display RID.
   */
  protected RID discoverQueryInternal(RID path) {
    return path;
  }

  /**
   * Both RIDs must agree on a trailing slash. In case-insensitive mode, a path match ignoring case
   * also counts.
   */
  private boolean isRootRID(RID rid) {
    return rootRID.endsWithSlash() == rid.endsWithSlash() && (rootRID.equals(rid) || !caseSensitive
        && rootRID.getPath().equalsIgnoreCase(rid.getPath()));
  }

  /**
   * The case-insensitive branch requires a strictly longer path that continues at a "/" boundary,
   * unless the root ends with a slash. So "/rootx" is not below "/root".
   */
  private boolean isBelowRoot(RID path) {
    if (caseSensitive) {
      return rootRID.isAncestorOf(path);
    }
    else {
      String rootPath = rootRID.getPath().toLowerCase();
      String rpath = path.getPath().toLowerCase();
      return rootPath.length() < rpath.length() && rpath.startsWith(rootPath)
          && (rootRID.endsWithSlash() || (rpath.charAt(rootPath.length()) == '/'));
    }
  }

  private RID getRelativePath(RID path) {
    //The path can be below the rootRID
    if (isBelowRoot(path)) {
      path = discoverQueryInternal(path);
      // Cuts the root by its original length. The result of discoverQueryInternal must therefore
      // still begin with the root path.
      String rpath = path.getPath().substring(ridPathLen);
      return RID.getRID(rpath, path.getQuery());
    }
    else {
      //The path can be the root path with a query
      if (path.getQuery() != null) {
        // The root RID with a query maps to an empty relative path that carries only that query.
        // This comparison is always case-sensitive.
        RID qless = RID.getRID(path.getPath(), null);
        if (rootRID.equals(qless)) {
          return RID.getRID("", path.getQuery());
        }
      }
    }
    return null;
  }

  private static List getHierarchicalUris(List aliases) {
    if (aliases == null || aliases.isEmpty()) {
      return null;
    }
    else {
      List result = new ArrayList(aliases.size());
      for (int i = 0, n = aliases.size(); i < n; ++i) {
        Object o = aliases.get(i);
        if (o instanceof IHierarchicalUri) {
          result.add(o);
        }
      }
      return result;
    }
  }

}
