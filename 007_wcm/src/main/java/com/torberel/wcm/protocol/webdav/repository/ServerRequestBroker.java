/*
 * Hands out HTTP requesters and per-user connection contexts for one remote server. getInstance
 * builds an IRequesterFactory with the server's base URL, proxy settings and socket timeout,
 * either from configuration and server info or by copying proxy and timeout from an existing
 * broker. mapContext picks the context a request runs in. That is one shared context when the
 * server maps every user to one login, else one per portal user. New contexts get their mapped
 * user, proxy user and, in a shared user domain, ticket credentials. TicketCredentials and
 * MyCookie carry the user's login ticket as a cookie on outgoing requests.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.sap.security.api.ticket.TicketVerifier;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.repository.landscape.IServerInfo;
import com.torberel.wcm.protocol.webdav.repository.landscape.ServerInfoBroker;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.ICookie;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.ProxyInfo;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URICodec;

import java.util.Properties;

public final class ServerRequestBroker
{

    private static final Location log = Location.getLocation(ServerRequestBroker.class);

    /**
     * Socket timeout key; a missing, empty or non-numeric value gives 0.
     */
    private static final String PROP_HTTP_TIMEOUT = "http.timeout";

    private static final String PROP_PROXY_SYSTEM = "http.proxySystem";
    private static final String PROP_PROXY_HOST = "http.proxyHost";

    /**
     * Only the exact value "true", in any case, enables default proxy settings, and only if no
     * proxy system or host is configured.
     */
    private static final String PROP_USE_DEFAULT_PROXY = "http.useDefaultProxy";

    private final IRequesterFactory factory;

    private final IServerInfo server;
    /**
     * Server's default mapping; anonymous when the broker has no server.
     */
    private final UserInfo defaultUI;

    private final ProxyInfo pi;

    private final IServerInfo proxyServer;
    private final UserInfo defaultProxyUI;

    /**
     * True when defaultUI is not anonymous; then every user shares one context keyed by defaultUI.
     */
    private final boolean sameLoginForAllUsers;
    private final boolean sameProxyLoginForAllUsers;

    /**
     * False without server info; when true, new contexts get TicketCredentials and, if available,
     * the ticket cookie.
     */
    private final boolean sameUserDomain;

    // ---------------------------------------------------------------------------------
    // HERE COMES EVERYTHING FOR TICKET AUTHENTICATION

    private static final String TRANSIENT_USER_ATTRIBUTE_TICKET_STRING = "MYSAPSSO2_STRING";

    public static ServerRequestBroker getInstance(IHierarchicalUri base, Properties config, IServerInfo server) throws ResourceException
    {
        return getBroker(base, config, server);
    }

    /**
     * The new broker has no server, so defaultUI is anonymous, no user mapping is applied and
     * ticket handling is off.
     */
    public static ServerRequestBroker getInstance(IHierarchicalUri base, ServerRequestBroker template) throws ResourceException
    {
        return getBroker(base, template);
    }

    private ServerRequestBroker(IRequesterFactory factory, IServerInfo server, ProxyInfo pi, IServerInfo proxyServer)
    {
        this.server = server;
        this.factory = factory;

        this.pi = pi;
        this.proxyServer = proxyServer;

        if (this.server != null)
        {
            this.defaultUI = this.server.getDefaultUserMapping();
            // The connection limit is set only when server info exists; otherwise the factory
            // keeps its own setting.
            this.factory.setMaxConnections(this.server.getMaxHttpConnections());
        }
        else
        {
            this.defaultUI = UserInfo.ANONYMOUS;
        }

        if (this.proxyServer != null)
        {
            this.defaultProxyUI = proxyServer.getDefaultUserMapping();
        }
        else
        {
            this.defaultProxyUI = UserInfo.ANONYMOUS;
        }

        // For example, a server mapping everyone to one technical account makes
        // sameLoginForAllUsers true, and mapContext then ignores the portal user.
        this.sameLoginForAllUsers = !UserInfo.ANONYMOUS.equals(defaultUI);
        this.sameProxyLoginForAllUsers = !UserInfo.ANONYMOUS.equals(defaultProxyUI);

        boolean sameDomain = false;
        if (this.server != null)
        {
            sameDomain = this.server.isSameUserDomain();
        }
        this.sameUserDomain = sameDomain;

    }

    /**
     * ResourceException passes through unchanged; any other WcmException is wrapped in
     * IOErrorException naming the base URL.
     */
    public IRequester getRequester(IResourceContext context) throws ResourceException
    {
        try
        {
            return this.factory.getRequester(mapContext(context));
        }
        catch (ResourceException ex)
        {
            log.debugT("while getting requester - " + LoggingFormatter.extractCallstack(ex));
            throw ex;
        }
        catch (WcmException ex)
        {
            log.debugT("while getting requester - " + LoggingFormatter.extractCallstack(ex));
            throw new IOErrorException("while getting requester for " + getBase(), ex, (RID) null);
        }
    }

    /**
     * Returns null when there is no shared login and rcontext or its user is null. Proxy user info
     * is assigned only when the context is new.
     */
    public IContext mapContext(IResourceContext rcontext)
    {
        IContext context = null;
        boolean isNew = false;

        if (this.sameLoginForAllUsers)
        {
            context = this.factory.getContext(this.defaultUI);
            if (context.isNew())
            {
                isNew = true;
                context.setUserInfo(this.defaultUI);
            }
        }
        else
        {
            if (rcontext != null)
            {
                IUser user = rcontext.getUser();
                if (user != null)
                {
                    // Contexts are keyed by principal id; isNew tells whether this one was just
                    // created and still needs its user setup.
                    context = this.factory.getContext(((IUMPrincipal) user).getId());

                    if (context.isNew())
                    {
                        isNew = true;

                        UserInfo mapped = UserInfo.ANONYMOUS;
                        if (this.server != null)
                        {
                            mapped = this.server.getUserMappingFor(user);
                            context.setUserInfo(mapped);
                            if (log.beInfo())
                            {
                                log.infoT("mapping user " + ((IUMPrincipal) user).getId() + " to " + context.getUserInfo());
                            }
                        }

                        // Runs even without server info; setTicketHandler acts only in a shared
                        // user domain, which requires a server.
                        setTicketHandler(rcontext, context, mapped);
                    }
                    else if (!this.sameUserDomain)
                    {
                        if (this.server != null)
                        {
                            context.setUserInfo(this.server.getUserMappingFor(user));
                        }
                    }

                    // catch up with possible change in user (transient attribute) --- ticket or cookie may have changed in between
                    if (this.sameUserDomain)
                    {
                        // Existing contexts get the current user object, so the next setup or
                        // apply reads that user's latest ticket.
                        ICredentials credentials = context.getSpecialCredentials();
                        if (credentials == null)
                        {
                            if (log.beInfo())
                            {
                                log.infoT("should not happen: old context in sameUserDomain has no specialCredentials: "
                                        + ((IUMPrincipal) user).getId());
                            }

                            UserInfo mapped = UserInfo.ANONYMOUS;
                            if (this.server != null)
                            {
                                mapped = this.server.getUserMappingFor(user);
                            }
                            setTicketHandler(rcontext, context, mapped);
                        }
                        else if (credentials instanceof TicketCredentials)
                        {
                            ((TicketCredentials) credentials).update(user);
                        }
                    }
                }
            }
        }

        // isNew is set only in the per-user branch after rcontext and its user were found
        // non-null, so rcontext is usable below. A shared login with a per-user proxy mapping
        // leaves the proxy user unset.
        if (this.proxyServer != null && isNew)
        {
            if (this.sameProxyLoginForAllUsers)
            {
                context.setProxyUserInfo(this.defaultProxyUI);
            }
            else if (!this.sameLoginForAllUsers)
            {
                IUser user = rcontext.getUser();
                if (user != null)
                {
                    context.setProxyUserInfo(this.proxyServer.getUserMappingFor(user));
                }
            }
        }

        return context;
    }

    public IServerInfo getServerInfo()
    {
        return this.server;
    }

    public IHierarchicalUri getBase()
    {
        return this.factory.getBase();
    }

    private static ServerRequestBroker getBroker(IHierarchicalUri base, ServerRequestBroker template) throws ResourceException
    {
        try
        {
            // The template's proxy data and timeout are reused with a fresh factory for the new
            // base.
            IServerInfo proxyServer = template.proxyServer;
            ProxyInfo pi = template.pi;

            IRequesterFactory factory = RequesterFactory.newInstance();

            factory.setBaseURL(base.toString());
            factory.setSoTimeout(template.factory.getSoTimeout());
            factory.setProxyInfo(pi);

            return new ServerRequestBroker(factory, null, pi, proxyServer);
        }
        catch (Exception ex)
        {
            log.errorT("cannot instantiate factory - " + LoggingFormatter.extractCallstack(ex));
            throw new ResourceException("cannot instantiate factory", ex);
        }
    }

    private static ServerRequestBroker getBroker(IHierarchicalUri base, Properties config, IServerInfo server) throws ResourceException
    {
        try
        {
            IRequesterFactory factory = RequesterFactory.newInstance();

            factory.setBaseURL(base.toString());

            ProxyInfo pi = getProxyInfo(config);
            // The proxy system id is chosen by URI scheme; if it names a known server, that
            // server's URI becomes the proxy URI for base.
            String psystem = pi.getProxySystemID(base.getScheme());

            IServerInfo proxyServer = null;
            if (psystem != null)
            {
                proxyServer = ServerInfoBroker.getInfoAbout(psystem);
            }

            if (proxyServer != null)
            {
                pi.setProxyUri(base, proxyServer.getUri());
            }

            factory.setProxyInfo(pi);

            if (log.beDebug())
            {
                log.debugT("Server " + base + " has proxy " + proxyServer + " (id:" + psystem + ")");
            }

            // For example "30000" gives 30000, while "abc" logs a warning and leaves 0.
            int httpTimeout = 0;
            String tmp = config.getProperty(PROP_HTTP_TIMEOUT);
            if (tmp != null && tmp.length() > 0)
            {
                try
                {
                    httpTimeout = Integer.parseInt(tmp);
                }
                catch (NumberFormatException ex)
                {
                    log.warningT(PROP_HTTP_TIMEOUT + " not a number: " + tmp + " - " + LoggingFormatter.extractCallstack(ex));
                }
            }

            factory.setSoTimeout(httpTimeout);

            return new ServerRequestBroker(factory, server, pi, proxyServer);
        }
        catch (Exception ex)
        {
            log.errorT("cannot instantiate factory - " + LoggingFormatter.extractCallstack(ex));
            throw new ResourceException("cannot instantiate factory", ex);
        }
    }

    /**
     * For example, useDefaultProxy=true with proxyHost empty and proxySystem unset gives a default
     * ProxyInfo; setting proxyHost="p" makes ProxyInfo read the configuration instead.
     */
    private static ProxyInfo getProxyInfo(Properties config)
    {
        String psystem = config.getProperty(PROP_PROXY_SYSTEM);
        String phost = config.getProperty(PROP_PROXY_HOST);

        boolean useDefaults = "true".equalsIgnoreCase(config.getProperty(PROP_USE_DEFAULT_PROXY));

        if (useDefaults && (psystem == null || psystem.length() == 0) && (phost == null || phost.length() == 0))
        {
            return new ProxyInfo();
        }
        else
        {
            return new ProxyInfo(config);
        }
    }

    /**
     * @param rcontext IResourceContext taken from current request
     * @param context IContext to map user to
     * @param mappedUser UserInfo resulting from mapping
     * @return whether the context user could be ticket-authenticated or not
     */
    private boolean setTicketHandler(IResourceContext rcontext, IContext context, UserInfo mappedUser)
    {
        // Outside a shared user domain nothing is set and the result is false.
        if (this.sameUserDomain)
        {
            IUser user = rcontext.getUser();
            // An anonymous context gets the portal user id with an empty password, so it is no
            // longer anonymous.
            if (UserInfo.ANONYMOUS.equals(context.getUserInfo()))
            {
                if (log.beInfo())
                {
                    log.infoT("giving otherwise anonymous context a user id: " + ((IUMPrincipal) user).getId());
                }
                context.setUserInfo(UserInfo.valueOf(((IUMPrincipal) user).getId(), ""));
            }
            // neverLogin records that the server maps this user to anonymous; TicketCredentials
            // returns it when no usable ticket is found.
            boolean neverLogin = UserInfo.ANONYMOUS.equals(mappedUser);

            String ticket = getTicket(user);

            context.setSpecialCredentials(new TicketCredentials(user, context, ticket, neverLogin));

            // Without a ticket now, no cookie is set, and TicketCredentials looks for one again on
            // each setup and apply.
            if (ticket != null)
            {
                ICookie cookie = MyCookie.valueOf("MYSAPSSO2", ticket);
                context.setCookie(cookie);
                if (log.beDebug())
                {
                    log.debugT("setting cookie in new context: " + cookie.getKey());
                }
                return true;
            }
        }

        return false;
    }
    
    /**
     * Reads the string attribute first, then asks the stored TicketVerifier; errors from the
     * verifier are logged and give null. The ticket is path-encoded before it is used as a cookie
     * value.
     */
    private static final String getTicket(IUser user)
    {
        if (log.beInfo())
        {
            log.infoT("getting ticket for user " + user);
        }
        
        // The log line above concatenates a null user without failing; the later log casts user,
        // so null has to return here.
        if (user == null)
        {
            return null;
        }
        
        String ticket = (String) user.getTransientAttribute(TRANSIENT_USER_ATTRIBUTE_TICKET_STRING);
        
        if (ticket == null)
        {
            try
            {
                TicketVerifier t = (TicketVerifier) user.getTransientAttribute("$MYSAPSSO$");
                if (t != null)
                {
                    ticket = t.getTicket();
                }
            }
            catch (Exception e)
            {
                log.infoT("getting ticket:  - " + LoggingFormatter.extractCallstack(e));
            }
        }
        
        if (ticket != null)
        {
            ticket = URICodec.EncodePath(ticket);
        }
        
        if (log.beInfo())
        {
            log.infoT("ticket lookup for user " + ((IUMPrincipal)user).getId() + " returned: " + (ticket != null ? "a ticket" : "null"));
        }
        
        return ticket;
    }

    /**
     * Keeps the context's ticket cookie in step with the user's latest ticket; lastTicket holds
     * the value last set, so the cookie is replaced only when the ticket changes.
     */
    private static final class TicketCredentials implements ICredentials
    {

        private IUser user;
        private final IContext context;
        private String lastTicket;
        private final boolean neverLogin;

        public TicketCredentials(IUser user, IContext context, String ticket, boolean neverLogin)
        {
            this.user = user;
            this.context = context;
            this.lastTicket = ticket;
            this.neverLogin = neverLogin;
        }

        public String getName()
        {
            return "LoginTickets";
        }

        public void got(IRequester requester, IResponse response) throws WcmException
        {}

        public boolean setup(IRequester requester, String header) throws WcmException
        {
            return setup(requester, header, false);
        }

        /**
         * On a retry, an unchanged ticket would resend the same cookie, so the result falls back
         * to neverLogin. A new ticket replaces the cookie and returns true. Without a ticket the
         * result is neverLogin.
         */
        public boolean setup(IRequester requester, String header, boolean retry) throws WcmException
        {
            String ticket = getTicket(getUser());

            if (ticket != null)
            {
                if (retry)
                {
                    if (ticket.equals(this.lastTicket))
                    {
                        return this.neverLogin;
                    }
                }
                ICookie cookie = MyCookie.valueOf("MYSAPSSO2", ticket);
                context.setCookie(cookie);
                this.lastTicket = ticket;
                return true;
            }

            return this.neverLogin;
        }

        /**
         * Refreshes the cookie only when the ticket changed; returns whether the user has any
         * ticket.
         */
        public boolean apply(IRequester requester, String uri, IRequest request, String headerName) throws WcmException
        {
            String ticket = getTicket(getUser());

            if (ticket != null)
            {
                if (!ticket.equals(this.lastTicket))
                {
                    ICookie cookie = MyCookie.valueOf("MYSAPSSO2", ticket);
                    context.setCookie(cookie);
                    this.lastTicket = ticket;
                }
                return true;
            }

            return false;
        }

        public void startUse(IRequester requester)
        {}

        public void endUse(IRequester requester)
        {}

        public boolean canTriggerAuthentication(IRequester requester)
        {
            // ticket credentials never answer an authentication challenge
            return false;
        }

        /**
         * Synchronized so that a user set through update by mapContext on one thread is seen by
         * setup and apply on another.
         */
        private synchronized IUser getUser()
        {
            return this.user;
        }

        private synchronized void setUser(IUser user)
        {
            this.user = user;
        }

        public void update(IUser u)
        {
            setUser(u);
        }

    }

    /**
     * Minimal cookie that never expires, matches every URI and reports version 0; for example
     * valueOf("K", "abc") yields the header value "K=abc".
     */
    private static final class MyCookie implements ICookie
    {

        private final String key;
        private final String header;

        private static final ICookie valueOf(String key, String value)
        {
            return new MyCookie(key, value);
        }

        private MyCookie(String key, String value)
        {
            this.key = key;
            this.header = key + "=" + value;
        }

        public boolean isExpired()
        {
            return false;
        }

        public boolean appliesTo(IUri uri)
        {
            return true;
        }

        public String getKey()
        {
            return this.key;
        }

        public int getVersion()
        {
            return 0;
        }

        public String getHeaderValue()
        {
            return this.header;
        }

        public String toString()
        {
            return "MyCookie[" + this.header + "]";
        }

    }

}
