package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.service.urlgenerator.IUriMapper;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.UriFactory;
import com.torberel.wcm.util.uri.UriReference;

import java.net.MalformedURLException;

/**
 * <code>UriContext</code> is responsible for translating a System.Repository Path (RID) into an
 * protocol specific Absolute Uri and vice versa.
 */
public class UriContext {

  /**
   * The Class object is looked up by name once and cached in uriContextClass.
   */
  private static final Location log = Location.getLocation(
      UriContext.uriContextClass == null ? (UriContext.uriContextClass = loadClass(
          "com.torberel.wcm.protocol.webdav.UriContext")) : UriContext.uriContextClass);

  private final RID m_basePath;
  private final IUriMapper m_mapper;
  private final IHierarchicalUri m_baseUri;
  private final IUriReference m_baseRef;

  /**
   * The base URI is computed once from the mapper. m_baseRef keeps only its path and query.
   */
  public UriContext(RID basePath, IUriMapper mapper) {
    m_basePath = basePath;
    m_mapper = mapper;
    m_baseUri = m_mapper.toAbsoluteUri(m_basePath);
    if (m_baseUri == null) {
      log.errorT(
          "base path(" + m_basePath + ") mapped to null, ShouldNotHappen!, mapper: " + m_mapper);
    }
    m_baseRef = new UriReference(m_baseUri.getPath(), m_baseUri.getQuery(), null);
  }

  public RID getBasePath() {
    return m_basePath;
  }

  public IUriReference getBaseReference() {
    return m_baseRef;
  }

  public IHierarchicalUri getBaseUri() {
    return m_baseUri;
  }

  /**
   * <code>mapWcmPath</code> is responsible for mapping a provided webdav server-relative
   * external path into the RID which uniquely identifies the addressed wcm resource.
   * @param externalForm the webdav server-relative external path
   * @return the RID which uniquely identifies the addressed wcm resource.
   */
  public RID mapWcmPath(String externalForm) {
    try {
      // Returns null for text that is not a valid URI reference; the parse error is logged at
      // debug level only.
      IUriReference ref = UriFactory.parseUriReference(externalForm);
      return mapWcmPath(ref);
    } catch (MalformedURLException ex) {
      log.debugT("parsing Uri reference - " + LoggingFormatter.extractCallstack(ex));
      return null;
    }
  }

  /**
   * Method mapWcmPath.
   * <code>mapWcmPath</code> is responsible for mapping a provided webdav server-relative
   * external Uri Reference into the RID which uniquely identifies the addressed wcm resource.
   * @param ref the webdav server-relative external Uri Reference
   * @return the RID which uniquely identifies the addressed wcm resource.
   */
  public RID mapWcmPath(IUriReference ref) {
    // ref is resolved against the base URI, so both relative and server-relative references work.
    // Only hierarchical results can map to a RID; anything else yields null.
    IUri uri = m_baseUri.resolve(ref);
    if (uri instanceof IHierarchicalUri) {
      RID rid = m_mapper.toRID((IHierarchicalUri) uri);
      if (rid == null) {
        // UriMetaMap is consulted only when the mapper itself has no RID for the URI.
        rid = UriMetaMap.getInstance().toRID(m_basePath, (IHierarchicalUri) uri);
      }
      return rid;
    }
    return null;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static Class uriContextClass;
}
