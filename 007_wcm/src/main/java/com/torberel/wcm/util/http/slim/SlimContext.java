package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.Headers;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.ICookie;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.HttpUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Manages state across multiple HTTP request/response interactions.
 */
final class SlimContext implements IContext
{
	private static final Location log = Location.getLocation(SlimContext.class);
	/**
	 * Lowercase names, used to recognize a bare scheme token with no parameters, such as "NTLM".
	 */
	private static final Set KNOWN_AUTH_SCHEMES = new HashSet(17);
	static
	{
		KNOWN_AUTH_SCHEMES.add("basic");
		KNOWN_AUTH_SCHEMES.add("digest");
		KNOWN_AUTH_SCHEMES.add("ntlm");
	}

	private boolean				isNew = true;					// used internally to indicate a new context

	private final Map			cookies;						// map of cookies sent requesting this context
	private UserInfo			userInfo;						// current user info
	private ICredentials		credentials;					// current Credentials implementation

	private UserInfo			proxyUserInfo = UserInfo.ANONYMOUS;			// current user info used for proxy authorization
	private ICredentials		proxyCredentials;				// current proxy Credentials implementation

	private ICredentials		specialCredentials;				// credentials to try at first (e.g. IPortalCredentials)
	private boolean				triedSpecialCredentials;		// whether the special credentials have been tried already

	/**
	 * Creates an SlimContext instance with the anonymous UserInfo.
	 */
	public SlimContext()
	{
		this(UserInfo.ANONYMOUS);
	}

	/**
	 * Creates an SlimContext instance with the given UserInfo.
	 */
	public SlimContext(final UserInfo ui)
	{
		setUserInfo(ui);
		cookies = new HashMap(5);
	}

	/**
	 * Determines if this context was just created or not.
	 */
	public synchronized boolean isNew()
	{
		// Returns true exactly once. Synchronization ensures only one caller sees it.
		if (isNew)
		{
			isNew = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Gets the UserInfo for this context.
	 */
	public synchronized UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * Gets the proxy UserInfo for this context.
	 */
	public synchronized UserInfo getProxyUserInfo()
	{
		return proxyUserInfo;
	}
 
	/**
	 * Sets the UserInfo for this context.
	 * @param ui The new UserInfo for this context
	 */
	public synchronized void setUserInfo(final UserInfo ui)
	{
		// An equal UserInfo keeps the current credentials. Null or a different one discards them
		// and allows special credentials to be tried again.
		if (ui == null || !ui.equals(userInfo))
		{
			userInfo = ui;
			credentials = null;					// must be re-created
			triedSpecialCredentials = false;	// allow special credentials again
		}
	}

	/**
	 * Sets the proxy UserInfo for this context.
	 * @param ui The new proxy UserInfo for this context
	 */
	public synchronized void setProxyUserInfo(final UserInfo ui)
	{
		// Same rule for the proxy side, which has no special credentials.
		if (ui == null || !ui.equals(proxyUserInfo))
		{
			proxyUserInfo = ui;
			proxyCredentials = null;
		}
	}

	/**
	 * Gets the cookies set in this context.
	 *
	 * @return a map of cookie names to ICookie or Object values, depending on how they were added
	 */
	public synchronized Map getCookies()
	{
		if (cookies.size() > 0)
		{
			// A copy, so callers neither see later changes nor modify the context's map.
			final Map result = new HashMap(cookies);
			return result;
		}

		return Collections.EMPTY_MAP;
	}

	/**
	 * Returns the value that must be used for the "Cookie" header, or
	 * null if no applicable cookies exist. Expired cookies are removed.
	 */
	public synchronized String getCookieHeaderValue(HttpUrl requestUri)
	{
		if (cookies.isEmpty())
		{
			return null;
		}

		List expiredCookies = null;
		final StringBuffer sb = new StringBuffer(64);
		final Iterator iter = cookies.keySet().iterator();
		while (iter.hasNext())
		{
			// Expired keys are collected and only removed after the loop, because removing entries
			// while iterating over the key set is not allowed.
			final String key = (String)iter.next();
			final Object value = cookies.get(key);
			if (value instanceof ICookie)
			{
				final ICookie cookie = (ICookie)value;
				if (cookie.isExpired())
				{
					if (expiredCookies == null)
					{
						expiredCookies = new ArrayList(5);
					}
					expiredCookies.add(key);
				}
				else
				{
					if (cookie.appliesTo(requestUri))
					{
						if (((LogController)log).beDebug())
						{
							log.debugT("getCookieHeaderValue(124)", "" + cookie + " applies to " + requestUri);
						}

						if (sb.length() > 0)
						{
							sb.append("; ");
						}
						else
						{
							// The $Version prefix is taken only from the first applicable ICookie,
							// giving for example "$Version=1; a=b; c=d". If a plain value was
							// appended first, no $Version is written.
							sb.append("$Version=").append(cookie.getVersion()).append("; ");
						}
						sb.append(cookie.getHeaderValue());
					}
					else if (((LogController)log).beDebug())
					{
						log.debugT("getCookieHeaderValue(137)", "" + cookie + " does not apply to " + requestUri);
					}
				}
			}
			else
			{
				if (sb.length() > 0)
				{
					sb.append("; ");
				}
				// Plain values are sent for every URI, with no expiry or applicability check.
				sb.append(key).append("=").append(value);
			}
		}

		if (expiredCookies != null)
		{
			for (int i=0, n=expiredCookies.size(); i<n; ++i)
			{
				cookies.remove((String)expiredCookies.get(i));
			}
		}

		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Called to modify the cookies in this interaction.
	 * Note that it is not possible to remove a cookie
	 * directly; to remove it set its expired time
	 * to a time that is in the past.
	 */
	public synchronized void setCookie(ICookie cookie)
	{
		// Cookies are keyed by getKey(), so a newer cookie with the same key replaces the older
		// one.
		if (cookie.isExpired())
		{
			cookies.remove(cookie.getKey());
		}
		else
		{
			cookies.put(cookie.getKey(), cookie);
		}
	}

	/**
	 * Determines if this context applies credential information 
	 * to the request, possibly triggering an authentication.
	 *
	 * @return true if credentials have been applied, false
	 *	   if there are no credentials to apply
	 */
	public synchronized boolean appliesCredentials()
	{
		return credentials != null;
	}

	/**
	 * Apply the context credentials to a request, if needed.
	 * 
	 * @param requester the Http requester instance that is used to talk to the web server
	 * @param uri the request uri
	 * @param request The HTTP request
	 * @return true if credentials have been applied, false
	 *	   if there are no credentials to apply
	 * @throws WcmException if there was an execution error while applying the credentials
	 */
	public synchronized boolean applyCredentials(IRequester requester, String uri, IRequest request) throws WcmException
	{
		boolean applied = false;
		if (credentials != null)
		{
			// |= ensures both credential objects are applied, each to its own header.
			applied |= credentials.apply(requester, uri, request, "Authorization");
		}
		if (proxyCredentials != null)
		{
			applied |= proxyCredentials.apply(requester, uri, request, "Proxy-Authorization");
		}
		return applied;
	}

	public String toString()
	{
		return userInfo.toString();
	}

	/**
	 * Setup credentials necessary to respond to the response, if needed.
	 * 
	 * @param requester the Http requester instance that is used to talk to the web server
	 * @param headers The HTTP response headers to check
	 * @return true if credentials have been setup and the response asks for
	 *         credentials.
	 * @throws WcmException if there was an execution failure trying to
	 * setup the credentials
	 */
	public synchronized boolean setupCredentials(IRequester requester, Headers headers) throws WcmException
	{
		// special credentials handling?
		if (specialCredentials != null && !triedSpecialCredentials)
		{
			// Unused special credentials become the main credentials if their setup succeeds. If
			// they are already the active credentials, the three-argument setup is tried instead.
			// Once they fail, triedSpecialCredentials blocks further attempts until setUserInfo or
			// setSpecialCredentials resets it.
			if (credentials == null)
			{
				if (specialCredentials.setup(requester, headers.get("WWW-Authenticate")))
				{
					credentials = specialCredentials;
					return true;
				}
			}
			else if (credentials.equals(specialCredentials))
			{
				if (specialCredentials.setup(requester, headers.get("WWW-Authenticate"), true))
				{
					return true;
				}
			}

			triedSpecialCredentials = true;
		}

		// The anonymous user never authenticates: any credentials are dropped and false is
		// returned.
		if (UserInfo.ANONYMOUS.equals(userInfo))
		{
			credentials = null;
			if (((LogController) log).beDebug())
			{
				log.debugT("setupCredentials(220)", "setupCredentials for anonymous user not possible, returning null");
			}
		}
		else
		{
			// The current credentials are passed in so that their scheme can continue if the
			// server still offers it.
			credentials = setup(requester, headers.get("WWW-Authenticate"), userInfo, credentials);
			if (((LogController) log).beDebug())
			{
				log.debugT("setupCredentials(226)", "setupCredentials run, returning " + credentials);
			}
		}

		return credentials != null;
	}

	/**
	 * Setup proxy credentials necessary to respond to the response, if needed.
	 * 
	 * @param requester the Http requester instance that is used to talk to the web server
	 * @param headers The HTTP response headers to check
	 * @return true if credentials have been setup and the response asks for
	 *		 credentials.
	 * @throws WcmException if there was an execution failure trying to
	 * setup the credentials
	 */
	public synchronized boolean setupProxyCredentials(IRequester requester, Headers headers) throws WcmException
	{
		if (UserInfo.ANONYMOUS.equals(proxyUserInfo))
		{
			proxyCredentials = null;
		}
		else
		{
			proxyCredentials = setup(requester, headers.get("Proxy-Authenticate"), proxyUserInfo, proxyCredentials);
		}

		return proxyCredentials != null;
	}

	/**
	 * Continue a credentials interchange that may be necessary during
	 * an HTTP response.
	 *
	 * @param response The HTTP response to check
	 * @throws WcmException 
	 */
	public synchronized void responseCredentials(IRequester requester, IResponse response) throws WcmException
	{
		if (credentials != null)
		{
			credentials.got(requester, response);
		}
	}

	/**
	 * Sets special credentials (e.g. IPortalCredentials) to be
	 * established first for requests using this context.
	 *
	 * @param handler the credentials to be established
	 */
	public synchronized void setSpecialCredentials(ICredentials handler)
	{
		specialCredentials = handler;

		// reset tried status (always)
		triedSpecialCredentials = false;
	}

	/**
	 * Gets special credentials (e.g. IPortalCredentials) to be
	 * established first for requests using this context.
	 *
	 * @return the special credentials
	 */
	public synchronized ICredentials getSpecialCredentials()
	{
		return specialCredentials;
	}

	/**
	 * Notify this context that we have just opened a TCP connection to the server for it.
	 * @param requester The requester connected to the server
	 */
	public synchronized void openedConnection(IRequester requester)
	{
		startUse(requester);
	}

	/**
	 * Notify this context that user wants to send a request through this connection.
	 * 
	 * @param requester The requester connected to the server
	 */
	public synchronized void startUse(IRequester requester)
	{
		if (credentials != null)
		{
			credentials.startUse(requester);
		}
		if (proxyCredentials != null)
		{
			proxyCredentials.startUse(requester);
		}
	}

	/**
	 * Notify this context that user has completed reading a response from this connection.
	 * @param requester The requester connected to the server
	 */
	public synchronized void endUse(IRequester requester)
	{
		if (credentials != null)
		{
			credentials.endUse(requester);
		}
		if (proxyCredentials != null)
		{
			proxyCredentials.endUse(requester);
		}
	}

	public synchronized boolean canTriggerAuthentication(final IRequester requester)
	{
		// Order matters here. Anonymous users and untried special credentials never trigger
		// authentication. The proxy may trigger it, and having no credentials yet counts as able
		// to trigger it.
		if (UserInfo.ANONYMOUS.equals(userInfo))
		{
			return false;
		}
		if (specialCredentials != null && !triedSpecialCredentials)
		{
			return false;
		}
		if (proxyCredentials != null)
		{
			if (proxyCredentials.canTriggerAuthentication(requester))
			{
				return true;
			}
		}
		if (credentials == null)
		{
			return true;
		}

		return credentials.canTriggerAuthentication(requester);
	}

	/**
	 * Splits a challenge header into a map from lowercase scheme name to that scheme's full
	 * challenge text, then picks credentials. A null header leaves the given credentials
	 * unchanged.
	 */
	private static ICredentials setup(IRequester requester, String value, UserInfo ui, ICredentials credentials) throws WcmException
	{
		if (value == null)
		{
			return credentials;
		}

		final boolean debug = ((LogController)log).beDebug();
		if (debug)
		{
			log.debugT("setup(331)", "setting up credentials for header value: " + value);
		}

		final Map schemes = new HashMap();
		String scheme = null;
		final StringBuffer sb = new StringBuffer(value.length());
		boolean inQuote = false;
		for (final StringTokenizer tok = new StringTokenizer(value, ","); tok.hasMoreTokens(); )
		{
			final String rawval = tok.nextToken();
			String schemeval = rawval.trim();
			final boolean continued = inQuote;
			for (int i = 0; i < rawval.length(); ++i)
			{
				final char c = rawval.charAt(i);
				if (c == '\\' && inQuote)
				{
					++i;
				}
				else if (c == '"')
				{
					inQuote = !inQuote;
				}
			}
			if (continued)
			{
				// Rest of a quoted value that contained a comma.
				if (scheme != null)
				{
					sb.append(',').append(rawval);
				}
				continue;
			}
			int index = schemeval.indexOf(' ');
			// A token starts a new scheme if a space appears before any quote, or if it is a bare
			// known scheme name. Other tokens are parameters of the current scheme. For example,
			// 'Digest realm="r", nonce="n", Basic realm="r"' gives digest -> 'Digest realm="r",
			// nonce="n"' and basic -> 'Basic realm="r"'.
			if ((index > 0 && schemeval.lastIndexOf('"', index) < 0 ) || KNOWN_AUTH_SCHEMES.contains(schemeval.toLowerCase()))
			{				
				if (scheme != null)
				{
					// If a scheme name repeats, the later challenge replaces the earlier one.
					schemes.put(scheme, sb.toString());
					sb.setLength(0);
				}

				scheme = index >= 0 ? schemeval.substring(0, index).toLowerCase() : schemeval.toLowerCase();
				sb.append(schemeval);

				if (debug)
				{
					log.debugT("setup(350)", "accepted scheme: " + scheme);
				}
			}
			else
			{
				// Tokens that appear before any recognized scheme are dropped.
				if (scheme != null)	// append to current scheme settings
				{
					sb.append(", ").append(schemeval);
				}
			}
		}

		if (scheme != null)
		{
			schemes.put(scheme, sb.toString());
			sb.setLength(0);
		}

		String existing = "";
		if (credentials != null)
		{
			existing = credentials.getName().toLowerCase();
			if (debug)
			{
				log.debugT("setup(371)", "trying existing scheme: " + existing);
			}

			// Existing credentials are kept only if the server still offers their scheme and the
			// three-argument setup succeeds.
			if (!schemes.containsKey(existing) || !credentials.setup(requester, ((String)schemes.get(existing)), true))
			{
				credentials = null;
			}
		}

		// Preference order is digest, then ntlm, then basic. The first scheme whose setup succeeds
		// wins.
		if (credentials == null && schemes.containsKey("digest"))
		{
			if (debug)
			{
				log.debugT("setup(381)", "trying scheme: digest");
			}

			credentials = new WDDigestAuthentication(ui);
			if (!credentials.setup(requester, ((String)schemes.get("digest"))))
			{
				credentials = null;
			}
		}

		// New NTLM credentials are not created when the existing NTLM ones were just rejected.
		// Digest and basic have no such guard.
		if (credentials == null && schemes.containsKey("ntlm") && !"ntlm".equals(existing))
		{
			if (debug)
			{
				log.debugT("setup(392)", "trying scheme: ntlm");
			}

			credentials = new WDNTLMAuthentication(ui);
			if (!credentials.setup(requester, ((String)schemes.get("ntlm"))))
			{
				credentials = null;
			}
		}

		if (credentials == null && schemes.containsKey("basic"))
		{
			if (debug)
			{
				log.debugT("setup(402)", "trying scheme: basic");
			}

			credentials = new WDBasicAuthentication(ui);
			if (!credentials.setup(requester, ((String)schemes.get("basic"))))
			{
				credentials = null;
			}
		}

		// Null when no offered scheme could be set up.
		return credentials;
	}
}
