/*
 * Keeps one SlimServerPool per server URL in a static map and caps how many requesters each one
 * hands out at a time. Callers take a requester through getRequester, which may block, and give it
 * back through reuse, or report its end through requesterDestroyed. Both of those lower the active
 * count and wake waiting callers. Each server pool owns a single requester pool, so the context
 * passed in does not choose between pools. Plain and TLS sockets are opened here too, the TLS ones
 * through a nested holder.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.uri.HttpUrl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * internal pool for SlimRequesters, one instance per server
 */
final class SlimServerPool {
    private static final Location log = Location.getLocation(SlimServerPool.class);

    /**
     * Passed to the requester pool when it is built, and exposed through getTimeout.
     */
    private static final long DEFAULT_TIMEOUT = 5000L;
    /**
     * Passed together with the timeout when each server's requester pool is built.
     */
    private static final int SINGLE_POOL_MAX = 4;
    /**
     * Keyed by HttpUrl, so lookups rely on HttpUrl's equals and hashCode. Nothing in this class
     * removes entries, so a pool, once made, stays for the life of the class. It is guarded by its
     * own monitor in getInstance.
     */
    private static final Map SERVERS = new HashMap(1024);
    
    public static SlimServerPool getInstance(HttpUrl server){
        SlimServerPool pool = null;
        // The lookup and the insert must happen under one lock. Otherwise two threads asking for
        // the same new server could each build a pool, and the second put would replace the first.
        synchronized(SERVERS){
            pool = (SlimServerPool) SERVERS.get(server);
            if(pool == null){
                pool = new SlimServerPool(server);
                SERVERS.put(server, pool);
            }
        }
        return pool;
    }
    
    private final HttpUrl server;
    private final SlimRequesterPool requesterPool;

    private final long timeout;

    /**
     * maxRequester is the cap on handed-out requesters, with Integer.MAX_VALUE meaning no cap.
     * incrActive and decrActive keep activeRequester between 0 and that cap. These fields are
     * touched only in the constructor or in synchronized methods.
     */
    private int maxRequester;
    private int activeRequester;
    private int maxWaitMS;
    
    private SlimServerPool(HttpUrl server){
        this.server = server;
        this.timeout = DEFAULT_TIMEOUT;
        requesterPool = new SlimRequesterPool(SINGLE_POOL_MAX, timeout);
        // With no cap, getRequester never waits until setMaxConnections sets a real limit.
        maxRequester = Integer.MAX_VALUE;
        activeRequester = 0;
        maxWaitMS = 10000;
    }
    
    /**
     * Equality and hash follow the server URL alone, so two pools for equal URLs compare equal.
     */
    public int hashCode(){
        return server.hashCode();
    }
    public boolean equals(Object other){
        if(other instanceof SlimServerPool){
            SlimServerPool o = (SlimServerPool) other;
            return server.equals(o.server);
        }
        return false;
    }
    public String toString(){
        return new StringBuffer().append("SlimServerPool[")
            .append(server).append(", ")
            .append(requesterPool).append("]")
            .toString();
    }

    public HttpUrl getServer(){
        return server;
    }
    public long getTimeout(){
        return timeout;
    }
    /**
     * Blocks while the active count is at the limit, for at most maxWaitMS (10000 ms). Once that
     * deadline passes, the count is lowered by one and a requester is handed out anyway, so this
     * never fails for lack of capacity. An interrupt while waiting throws.
     */
    public synchronized SlimRequester getRequester(IContext context) throws WcmException{
        // The deadline is fixed before the loop so that repeated wakeups do not stretch the wait.
        // For example, waking after 3000 ms leaves 7000 ms.
        long endOfWait = System.currentTimeMillis()+maxWaitMS;
        // The condition is checked again after every wakeup, because notifyAll wakes all waiting
        // callers and only some of them may find room.
        while(activeRequester >= maxRequester){
            int remaining = (int) (endOfWait - System.currentTimeMillis());
            if(log.beDebug()){
                log.debugT(new StringBuffer().append("waiting for requester to become available: active ").append(activeRequester).append(", max ").append(maxRequester).append(" -- ").append(server).toString());
            }
            // wait releases this monitor, which lets reuse or requesterDestroyed run and call
            // notifyAll.
            if(remaining > 0)
                try{ wait(remaining); }catch(InterruptedException iex){ Thread.currentThread().interrupt(); throw new WcmException("interrupted while waiting for a requester", iex, false); }
            else{
                decrActive();
                break;
            }
        }
        // A null result below means nothing is pooled, so a new requester is built with this pool
        // as its owner.
        SlimRequesterPool pool = getRequesterPool(context);
        SlimRequester requester = (SlimRequester) pool.get(context);
        if(requester != null){
            // A pooled requester takes on the current caller's context before it is handed out.
            requester.setContext(context);
            incrActive();
            if(log.beDebug()){
                log.debugT("getRequester(114)", new StringBuffer().append("")
                    .append(this).append(" handing out pooled requester ").append(requester).append(", active: ")
                    .append(activeRequester)
                    .toString());
            }
        }else{
            requester = new SlimRequester(this, context);
            incrActive();
            if(log.beDebug()){
                log.debugT("getRequester(121)", new StringBuffer().append("")
                    .append(this).append(" handing out new requester ").append(requester).append(", active: ")
                    .append(activeRequester)
                    .toString());
            }
        }
        return requester;
    }
    public Socket createSocket(String protocol, String host, int port) throws IOException, UnknownHostException{
        // The comparison is exact and case-sensitive, and any other protocol string gets a plain
        // socket.
        if(protocol.equals("https"))
            return SecureSockets.S.createSocket(host, port);
        else{
            log.infoT("createSocket(133)", "creating plain socket");
            return new Socket(host, port);
        }
    }
    public Socket upgradeTLS(Socket socket, HttpUrl url) throws IOException, UnknownHostException{
        return SecureSockets.S.upgradeTLS(socket, url);
    }
    public synchronized void reuse(SlimRequester requester){
        // The requester's context picks the pool, which is always the same one here. The requester
        // is stored first, then the count is lowered, then waiters are woken.
        SlimRequesterPool pool = getRequesterPool(requester.getContext());
        pool.put(requester);
        decrActive();
        notifyAll();
        if(log.beDebug()){
            log.debugT("reuse(exit)", new StringBuffer().append("")
                .append(this).append("returned requester into pool, active: ")
                .append(activeRequester)
                .toString());
        }
    }
    /**
     * Used when a requester ends without going back to the pool. The count is lowered and waiters
     * are woken, but nothing is stored.
     */
    public synchronized void requesterDestroyed(){
        decrActive();
        notifyAll();
        if(log.beDebug()){
            log.debugT("requesterDestroyed(157)", new StringBuffer().append("requester finalized, active(").append(server).append("): ").append(activeRequester).toString());
        }
    }
    public synchronized void setMaxConnections(int max){
        // For example, 10 sets a cap of 10, while 0, a negative value or 70000 removes the cap.
        // Lowering the cap does not lower the active count, so getRequester blocks until enough
        // requesters come back.
        if(max > 0 && max < 65000)
            maxRequester = max;
        else
            maxRequester = Integer.MAX_VALUE;
    }
    private void decrActive(){
        // The count never goes below 0, so extra returns do not push it negative. One case is a
        // requester returned after the timeout path in getRequester has already lowered the count.
        if(activeRequester > 0)
            activeRequester--;
    }
    private void incrActive(){
        // The count never rises above the cap. For example, with a cap of 2 and 2 active, the
        // timeout path lowers the count to 1 and this step raises it back to 2.
        if(activeRequester < maxRequester)
            activeRequester++;
    }
    private SlimRequesterPool getRequesterPool(IContext context){
        return requesterPool;
    }

    /**
     * Nested holder: the SSL socket factory is taken only when S is first touched, so servers
     * reached only over plain sockets never initialize SSL. It is the platform's default, whose
     * trust store checks the server's certificate chain.
     */
    private static class SecureSockets {
        public static final SecureSockets S = new SecureSockets();
        
        private final SSLSocketFactory sslFactory;
        
        private SecureSockets(){
            log.infoT("SecureSockets(264)", "initializing SSL Factory and methods");

            sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        public Socket upgradeTLS(Socket socket, HttpUrl url) throws IOException, UnknownHostException{
            log.infoT("upgradeTLS(270)", "upgrading existing socket to TLS");
            // Wraps an already connected socket for a TLS handshake over it, using the URL's host
            // and port; closing the TLS socket closes the wrapped one.
            return checkHost(sslFactory.createSocket(socket, url.getHost(), url.getPort(), true));
        }
        public Socket createSocket(String host, int port) throws IOException{
            log.infoT("createSocket(277)", "creating SSL socket");
            return checkHost(sslFactory.createSocket(host, port));
        }
        /**
         * The chain check does not look at the name in the certificate, so the handshake is told to
         * check that name against the host, as HTTPS does.
         */
        private static Socket checkHost(Socket socket){
            // The cast holds because checkHost only receives sockets made by the SSL factory.
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLParameters params = sslSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            return socket;
        }
    }
}
