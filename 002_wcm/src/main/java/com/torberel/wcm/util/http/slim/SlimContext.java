package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/* ********************************************************************** */
/* Class that contains cookies and authentication data for one server
 * on behalf of one user.
 **/

final class SlimContext implements IContext
{

    private final static Location log = Location.getLocation( SlimContext.class );

    private final static Set KNOWN_AUTH_SCHEMES = new HashSet( 17 );

    static
    {
        KNOWN_AUTH_SCHEMES.add( "basic" );
        KNOWN_AUTH_SCHEMES.add( "digest" );
        KNOWN_AUTH_SCHEMES.add( "ntlm" );
    }


    private boolean isNew = true;		// is this context new or referred to before?
    /**
     * Values are ICookie for parsed cookies or a plain value for non-RFC ones;
     * getCookieHeaderValue handles both.
     */
    private final Map cookies;			// name -> ICookie OR name -> value (non-RFC)

    private UserInfo userInfo;				// user info the credentials refer to
    private ICredentials credentials;		// correspond to same credentials
    private UserInfo proxyUserInfo = UserInfo.ANONYMOUS;
    private ICredentials proxyCredentials;

    private ICredentials specialCredentials;
    private boolean triedSpecialCredentials;


    public SlimContext()
    {
        this( UserInfo.ANONYMOUS );
    }

    public SlimContext( UserInfo ui )
    {
        cookies = new HashMap( 5 );
        setUserInfo( ui );
    }


    /**
     * Is this context new or is it referred to 2nd (3rd, ...) time?
     */
    public synchronized boolean isNew()
    {
        // Only the first call returns true; synchronized so just one caller sees it.
        if( isNew )
        {
            isNew = false;
            return true;
        }
        else
        {
            return false;
        }
    }


    public synchronized UserInfo getUserInfo()
    {
        return userInfo;
    }

    public synchronized UserInfo getProxyUserInfo()
    {
        return proxyUserInfo;
    }

    public synchronized void setUserInfo( UserInfo ui )
    {
        // A null user info always resets. Equal user info keeps credentials and cookies; a
        // different one drops them and the special-credentials attempt, since they belonged to the
        // previous user.
        if( ui == null || !ui.equals( userInfo ) )
        {
            userInfo = ui;
            credentials = null;
            triedSpecialCredentials = false;
            cookies.clear();
        }
    }

    public synchronized void setProxyUserInfo( UserInfo ui )
    {
        // Changing the proxy user keeps cookies and user credentials.
        if( ui == null || !ui.equals( proxyUserInfo ) )
        {
            this.proxyUserInfo = ui;
            this.proxyCredentials = null;
        }
    }


    /**
     * Returns the cookies registered for this context.
     *
     * @return map (name -> ICookie or String) - empty if no cookies
     */
    public synchronized Map getCookies()
    {
        if( cookies.size() > 0 )
        {
            // A copy lets callers iterate without the lock and without changing the context.
            Map result = new HashMap( cookies );
            return result;
        }
        else
        {
            return Collections.EMPTY_MAP;
        }
    }


    /**
     * Returns cookie header field for given URI. If no cookies match the request, null will be returned.
     */
    public synchronized String getCookieHeaderValue( HttpUrl requestUri )
    {
        if( cookies.isEmpty() ) return null;
        List expiredCookies = null;

        StringBuffer sb = new StringBuffer( 64 );

        Iterator iter = cookies.keySet().iterator();

        String key;
        Object value;

        while( iter.hasNext() )
        {
            key = (String)iter.next();
            value = cookies.get( key );

            if( value instanceof ICookie )
            {

                ICookie cookie = (ICookie)value;

                if( cookie.isExpired() )
                {
                    if( expiredCookies == null ) expiredCookies = new ArrayList( 5 );
                    expiredCookies.add( key );
                }
                else if( cookie.appliesTo( requestUri ) )
                {
                    if( log.beDebug() ) log.debugT( "getCookieHeaderValue(124)", "" + cookie + " applies to " + requestUri );

                    if( sb.length() > 0 )
                    {
                        sb.append( "; " );
                    }
                    else
                    {
                        // "$Version=<version>; " is written only when an ICookie is the first
                        // entry appended. Entries follow HashMap order.
                        sb.append( "$Version=" ).append( cookie.getVersion() ).append( "; " );
                    }

                    sb.append( cookie.getHeaderValue() );
                }
                else
                {
                    if( log.beDebug() ) log.debugT( "getCookieHeaderValue(137)", "" + cookie + " does not apply to " + requestUri );
                }
            }

            else
            {
                // Plain entries are sent as name=value with no attributes.
                if( sb.length() > 0 ) sb.append( "; " );
                sb.append( key ).append( "=" ).append( value );
            }
        }

        // Expired cookies are removed after the loop because removing during keySet iteration
        // would throw ConcurrentModificationException.
        if( expiredCookies != null )
        {
            int n = expiredCookies.size();
            for( int i = 0; i < n; i++ ) cookies.remove( (String)expiredCookies.get( i ) );
        }

        return sb.length() > 0 ? sb.toString() : null;
    }


    /**
     *  Sets or deletes the given cookie. 
     */
    public synchronized void setCookie( ICookie cookie )
    {
        // An already expired cookie acts as a delete request for its key.
        if( cookie.isExpired() )
        {
            cookies.remove( cookie.getKey() );
        }
        else
        {
            cookies.put( cookie.getKey(), cookie );
        }
    }


    /**
     * Returns true if credentials have been set up for this context.
     */
    public synchronized boolean appliesCredentials()
    {
        return credentials != null;
    }

    /**
     * Apply user and proxy credentials to the given request.
     * @return  true if any credentials were applied.
     */
    public synchronized boolean applyCredentials( IRequester requester, String uri, IRequest request ) throws WcmException
    {
        boolean applied = false;
        // |= is not short-circuit, so proxy credentials are applied even when user credentials
        // were.
        if( credentials != null ) applied |= credentials.apply( requester, uri, request, "Authorization" );
        if( proxyCredentials != null ) applied |= proxyCredentials.apply( requester, uri, request, "Proxy-Authorization" );
        return applied;
    }


    /**
     * Returns user info this context was intended for.
     */
    public String toString()
    {
        return userInfo.toString();
    }


    /**
     * Try to set up credentials from WWW-Authenticate header field (response).
     * If a special handler was registered before, that one is used. Otherwise
     * try existing credentials, if any. Otherwise, create new credentials.
     *
     * @return true, if credentials could be set up successfull.
     */
    public synchronized boolean setupCredentials( IRequester requester, Headers headers ) throws WcmException
    {

        // Special credentials get one round per user: set up if no credentials exist, or set up
        // again if they are already current. On failure they are marked tried and the normal
        // schemes are used until setUserInfo or setSpecialCredentials resets the flag.
        if( specialCredentials != null && !triedSpecialCredentials )
        {
            if( credentials == null )
            {
                if( specialCredentials.setup( requester, headers.get( "WWW-Authenticate" ) ) )
                {
                    credentials = specialCredentials;
                    return true;
                }
            }
            else if( credentials.equals( specialCredentials ) )
            {
                // this may only be sensible, if last authentication failed...
                if( specialCredentials.setup( requester, headers.get( "WWW-Authenticate" ), true ) )
                {
                    return true;
                }
            }
            triedSpecialCredentials = true;
        }

        // The anonymous user never gets credentials.
        if( UserInfo.ANONYMOUS.equals( userInfo ) )
        {
            credentials = null;
            if( log.beDebug() ) log.debugT( "setupCredentials(220)", "setupCredentials for anonymous user not possible, returning null" );
        }
        else
        {
            credentials = setup( requester, headers.get( "WWW-Authenticate" ), userInfo, credentials );
            if( log.beDebug() ) log.debugT( "setupCredentials(226)", "setupCredentials run, returning " + credentials );
        }

        return credentials != null;
    }


    /**
     * Try to set up credentials from Proxy-Authenticate header field (response).
     *
     * @return true, if credentials could be set up successfull.
     */
    public synchronized boolean setupProxyCredentials( IRequester requester, Headers headers ) throws WcmException
    {

        if( UserInfo.ANONYMOUS.equals( proxyUserInfo ) )
        {
            proxyCredentials = null;
        }
        else
        {
            proxyCredentials = setup( requester, headers.get( "Proxy-Authenticate" ), proxyUserInfo, proxyCredentials );
        }

        return proxyCredentials != null;
    }


    /**
     * Inform the context about a new response.
     * This can be used by the credentials to optimize connection handling.
     */
    public synchronized void responseCredentials( IRequester requester, IResponse response ) throws WcmException
    {
        if( credentials != null ) credentials.got( requester, response );
    }


    /**
     * Register a special credentials instance that (should) be tried first.
     */
    public synchronized void setSpecialCredentials( ICredentials handler )
    {
        specialCredentials = handler;
        triedSpecialCredentials = false;
    }


    /**
     * Get the special credentials registered for this context (or null, if none).
     */
    public synchronized ICredentials getSpecialCredentials()
    {
        return specialCredentials;
    }


    /**
     * Inform existing credentials that a new connection has been opened.<p/>
     * Same as startUse(requester).
     */
    public synchronized void openedConnection( IRequester requester )
    {
        startUse( requester );
    }


    /**
     * Inform existing credentials that a request is about to be performed using active elements.
     */
    public synchronized void startUse( IRequester requester )
    {
        if( credentials != null ) credentials.startUse( requester );
        if( proxyCredentials != null ) proxyCredentials.startUse( requester );
    }


    /**
     * Inform existing credentials that all requests have been performed using active elements.
     */
    public synchronized void endUse( IRequester requester )
    {
        if( credentials != null ) credentials.endUse( requester );
        if( proxyCredentials != null ) proxyCredentials.endUse( requester );
    }


    /**
     * Returns true, if any new connection from the given requester could trigger a re-authentication with the resources.
     */
    public synchronized boolean canTriggerAuthentication( IRequester requester )
    {
        if( UserInfo.ANONYMOUS.equals( userInfo ) ) return false;
        // While special credentials are still untried, a new connection is not reported as able to
        // trigger authentication.
        if( specialCredentials != null && !triedSpecialCredentials ) return false;

        if( proxyCredentials != null && proxyCredentials.canTriggerAuthentication( requester ) ) return true;

        if( credentials == null ) return true;

        return credentials.canTriggerAuthentication( requester );
    }


    /* === Private Methods ================================================== */

    /**
     * Sets up credentials according to 'headerValue' for subsequent use. The credentials will be created if they have not yet been created,
     * otherwise, the given credentials instance will be set up.
     * Credentials are first taken from currentCredentials, otherwise - if it's NULL for instance - it will try to see if it can use actively one
     * from [digest, ntlm, basic] to set up, try them in order.<p/>
     * This method should be run, if a 401 response (Unauthorized) was received with a WWW-Authenticate response header. It inspects that header and
     * sets up credentials accordingly. It then returns the new or existing credentials.
     *
     * @param requester orginiating requester
     * @param headerValue WWW-Authenticate value of the header which declined last access.
     * @param currentCredentials Credentials to be prioritized.
     *
     * @return ICredentials instance that is known to be able to access the resource, NULL else.
     */
    private static ICredentials setup( IRequester requester, String headerValue, UserInfo ui, ICredentials currentCredentials ) throws WcmException
    {
        // Without a challenge header the current credentials stay unchanged.
        if( headerValue == null ) return currentCredentials;

        ICredentials credentials = currentCredentials;

        boolean debug = log.beDebug();

        if( debug ) log.debugT( "setup(331)", "setting up credentials for header value: " + headerValue );

        Map schemes = new HashMap(); // (name --> auth-scheme)
        String scheme = null;
        StringBuffer sb = new StringBuffer( headerValue.length() );
        int index;
        boolean inQuote = false;

        StringTokenizer tok = new StringTokenizer( headerValue, "," );
        while( tok.hasMoreTokens() )
        {
            String rawval = tok.nextToken();
            String schemeval = rawval.trim();
            index = schemeval.indexOf( ' ' );
            boolean continued = inQuote;
            for( int i = 0; i < rawval.length(); ++i )
            {
                char c = rawval.charAt( i );
                if( c == '\\' && inQuote ) ++i;
                else if( c == '\"' ) inQuote = !inQuote;
            }

            // Splitting on commas also splits parameters. A token opens a new scheme if it has a
            // space with no quote before it, e.g. Digest realm="r", or is a bare known name, e.g.
            // NTLM. Other tokens, e.g. nonce="n", extend the current scheme. So `Digest realm="r",
            // nonce="n", Basic realm="r"` gives digest -> `Digest realm="r", nonce="n"` and basic
            // -> `Basic realm="r"`. Tokens before the first scheme are dropped; a repeated scheme
            // name keeps the last value. A token that starts inside a quoted value, e.g. the
            // ' b c"' of realm="a, b c", is the rest of that value.
            if( continued )
            {
                if( scheme != null ) sb.append( ',' ).append( rawval );
            }
            else if( ( index > 0 && schemeval.lastIndexOf( '\"', index ) < 0 ) || KNOWN_AUTH_SCHEMES.contains( schemeval.toLowerCase( Locale.ENGLISH ) ) )
            {
                if( scheme != null )
                {
                    schemes.put( scheme, sb.toString() );
                    sb.setLength( 0 );
                }

                scheme = index >= 0 ? schemeval.substring( 0, index ).toLowerCase( Locale.ENGLISH ) : schemeval.toLowerCase( Locale.ENGLISH );
                sb.append( schemeval );

                if( debug ) log.debugT( "setup(350)", "accepted scheme: " + scheme );
            }
            else if( scheme != null )
            {
                sb.append( ", " ).append( schemeval );
            }
        }

        if( scheme != null )
        {
            schemes.put( scheme, sb.toString() );
            sb.setLength( 0 );
        }

        // "" stands for no existing credentials, so the NTLM check below never excludes NTLM then.
        String existing = "";
        if( credentials != null )
        {
            existing = credentials.getName().toLowerCase( Locale.ENGLISH );

            if( debug ) log.debugT( "setup(371)", "trying existing scheme: " + existing );

            // Existing credentials are kept only if the server still offers their scheme and setup
            // with the true flag succeeds; otherwise new ones are built.
            if( !schemes.containsKey( existing ) ||
                !credentials.setup( requester, (String)schemes.get( existing ), true ) )
            {
                // if setup failed -> create new credentials according to other strategies
                credentials = null;
            }
        }

        // New credentials are tried in the order digest, ntlm, basic; the first successful setup
        // wins.
        if( credentials == null && schemes.containsKey( "digest" ) )
        {
            if( debug ) log.debugT( "setup(381)", "trying scheme: digest" );

            credentials = new WDDigestAuthentication( ui );
            if( !credentials.setup( requester, (String)schemes.get( "digest" ) ) ) credentials = null;
        }

        // If the existing credentials were NTLM and failed, no fresh NTLM instance is tried.
        if( credentials == null && schemes.containsKey( "ntlm" ) && !"ntlm".equals( existing ) )
        {
            if( debug ) log.debugT( "setup(392)", "trying scheme: ntlm" );

            credentials = new WDNTLMAuthentication( ui );
            if( !credentials.setup( requester, (String)schemes.get( "ntlm" ) ) ) credentials = null;
        }

        if( credentials == null && schemes.containsKey( "basic" ) )
        {
            if( debug ) log.debugT( "setup(402)", "trying scheme: basic" );

            credentials = new WDBasicAuthentication( ui );
            if( !credentials.setup( requester, (String)schemes.get( "basic" ) ) ) credentials = null;
        }

        return credentials;
    }

}
