/*
 * Declares a factory that holds a base URL, port, proxy settings, socket timeout and connection
 * limit. It builds absolute URLs from paths and hands out requesters for a context obtained from a
 * session object.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.HttpUrl;

public interface IRequesterFactory {

    public HttpUrl getBase();
    public int getPort();

    public String getAbsoluteURL(String path);
    public IContext getContext(Object session);
    public void setBaseURL(String baseURL) throws java.net.MalformedURLException;
    public void setProxyInfo(IProxyInfo proxyInfo);
    public IRequester getRequester(IContext ctx) throws WcmException;
    public int getSoTimeout();
    public void setSoTimeout(int soTimeout);
    public void setMaxConnections(int value);
}
