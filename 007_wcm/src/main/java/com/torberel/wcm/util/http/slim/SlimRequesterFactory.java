/*
 * Configures HTTP access to one base URL and hands out requesters for it. setBaseURL must come
 * first, since it fixes the URL and server pool that getRequester, setProxyInfo, setMaxConnections
 * and getPort use. Proxy and socket timeout are stored here and applied to each requester on
 * hand-out, and getContext keeps one context per caller key.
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

public final class SlimRequesterFactory
   implements IRequesterFactory {

    private static final IContext ANONYMOUS = new SlimContext();

   private HttpUrl m_url;
   private HttpUrl m_proxyUrl;
   private final Map contexts = new HashMap(1025);
   private SlimServerPool serverPool;

   private int m_soTimeout;

   public String getAbsoluteURL(String path) {
      return m_url.appendPath(path).toString();
   }

   public HttpUrl getProxy(){
       return m_proxyUrl;
   }

   public IRequester getRequester(IContext context) throws WcmException {
      // A null context falls back to one context shared by every factory, so all such calls use
      // the same object.
      if (context == null) {
         context = ANONYMOUS;
      }
      SlimRequester requester = serverPool.getRequester(context);
      requester.setProxy(m_proxyUrl);
      requester.setSoTimeout(m_soTimeout);
      return requester;
   }

   /**
    * Creates a key's context on first use under the map's lock, so concurrent callers with equal
    * keys get the same context. The map is only ever added to here.
    */
   public IContext getContext(Object key) {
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

   // ------------------------------ SPI ------------------------------

   public int getPort() {
      return m_url.getPort();
   }

   public void setBaseURL(String url) throws MalformedURLException {
      // Only http URLs are accepted; anything else throws before any field changes.
      IHierarchicalUri uri = UriFactory.parseHierarchicalUri(url);
      if (uri instanceof HttpUrl) {
         m_url = (HttpUrl)uri;
         serverPool = SlimServerPool.getInstance(m_url);
         return;
      }
      throw new MalformedURLException("no http url " + uri);
   }

   public HttpUrl getBase(){
      return m_url;
   }

   public void setProxyInfo(IProxyInfo info) {
      m_proxyUrl = info.getProxyFor(m_url);
   }

   public void setSoTimeout(int ms) {
      if (ms < 0) {
         throw new IllegalArgumentException("timeout cannot be < 0");
      }
      m_soTimeout = ms;
   }

   public int getSoTimeout() {
      return m_soTimeout;
   }

    public void setMaxConnections(int max) {
        serverPool.setMaxConnections(max);
    }
}
