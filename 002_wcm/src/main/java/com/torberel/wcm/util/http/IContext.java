/*
 * Declares per-session client state used by requesters. It holds user and proxy UserInfo, a cookie
 * map that can be rendered into one header value for a URL, and optional special ICredentials. It
 * also receives hooks that requesters call when a connection opens and when their use starts and
 * ends. The credential methods take the requester together with the request, the response or the
 * response Headers, and report through booleans.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.HttpUrl;

import java.util.Map;

public interface IContext {

	public UserInfo getUserInfo();

	public UserInfo getProxyUserInfo();

	public Map getCookies();

	public String getCookieHeaderValue(HttpUrl httpUrl);

	public boolean isNew();

	public void setCookie(ICookie cookie);

	public void setUserInfo(UserInfo userInfo);

	public void setProxyUserInfo(UserInfo proxyInfo);

	public boolean appliesCredentials();

	public boolean applyCredentials(IRequester requester, String realm, IRequest request) throws WcmException;

	public boolean setupCredentials(IRequester requester, Headers headers) throws WcmException;

	public boolean setupProxyCredentials(IRequester requester, Headers headers) throws WcmException;

	public void responseCredentials(IRequester requester, IResponse response) throws WcmException;
	
	public void setSpecialCredentials(ICredentials credentials);

	public ICredentials getSpecialCredentials();

	public void openedConnection(IRequester requester);

	public void startUse(IRequester requester);

	public void endUse(IRequester requester);

	public boolean canTriggerAuthentication(IRequester testRequester);

}
