/*
 * Hands out requesters for one base HTTP URL and keeps one context per caller-chosen key.
 * setBaseURL must come first: it sets the URL and fetches the SlimServerPool that getRequester,
 * setMaxConnections and shutdown delegate to. Each requester receives the current proxy for the
 * base URL and the configured socket timeout when it is handed out.
 */
package com.torberel.wcm.util.http.slim;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IProxyInfo;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public final class SlimRequesterFactory implements IRequesterFactory {
  /**
   * Shared by every caller that passes a null context.
   */
  private static final IContext ANONYMOUS = new SlimContext();
  
  private HttpUrl m_url;
  
  private IProxyInfo pi;
  
  /**
   * Filled on demand by getContext, guarded by synchronizing on the map itself, and emptied by
   * shutdown.
   */
  private final Map contexts = new HashMap(1025);
  
  private SlimServerPool serverPool;
  private int m_soTimeout;
  
  public String getAbsoluteURL(String uri) {
    return this.m_url.appendPath(uri).toString();
  }
  
  public synchronized HttpUrl getProxy() {
    return this.pi != null ? this.pi.getProxyFor(this.m_url) : null;
  }
  
  public IRequester getRequester(IContext context) throws WcmException
  {
    if (context == null) {
      context = ANONYMOUS;
    }
    SlimRequester requester = this.serverPool.getRequester(context);
    // Proxy and timeout are applied on every hand-out, so later setProxyInfo or setSoTimeout calls
    // take effect on the next requester obtained.
    requester.setProxy(getProxy());
    requester.setSoTimeout(this.m_soTimeout);
    return requester;
  }
  
  /**
   * Equal keys get the same context; the first request for a key creates and stores it.
   */
  public IContext getContext(Object key)
  {
    SlimContext context = null;
    synchronized (this.contexts) {
      context = (SlimContext)this.contexts.get(key);
      if (context == null) {
        context = new SlimContext();
        this.contexts.put(key, context);
      }
    }
    return context;
  }
  
  public int getPort() {
    return this.m_url.getPort();
  }
  
  public void setBaseURL(String url) throws MalformedURLException
  {
    IHierarchicalUri uri = UriFactory.parseHierarchicalUri(url);
    if (!(uri instanceof HttpUrl)) {
      throw new MalformedURLException("no http url " + uri);
    }
    this.m_url = ((HttpUrl)uri);
    this.serverPool = SlimServerPool.getInstance(this.m_url);
  }
  
  public HttpUrl getBase() {
    return this.m_url;
  }
  
  public synchronized void setProxyInfo(IProxyInfo info) {
    this.pi = info;
  }
  
  public void setSoTimeout(int ms) {
    // Zero is accepted; only negative values are rejected.
    if (ms < 0) {
      throw new IllegalArgumentException("timeout cannot be < 0");
    }
    this.m_soTimeout = ms;
  }
  
  public int getSoTimeout() {
    return this.m_soTimeout;
  }
  

  public void setMaxConnections(int max)
  {
    this.serverPool.setMaxConnections(max);
  }
  

  public synchronized void shutdown()
  {
    this.serverPool.shutdown();
    this.contexts.clear();
  }
}
