/*
 * Answers HTTP Digest challenges using MD5 or MD5-sess. setup parses a challenge header into
 * realm, nonce, qop and the other fields, then marks the state valid. apply then builds the header
 * value from that state, the user's password, the request method and the URI. apply returns false
 * until a setup call has succeeded, and each setup starts from a cleared state that includes the
 * nonce count. The digest, the buffer and the counter are shared across calls, which is why the
 * methods that touch them synchronize on the instance.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.security.MessageDigest;
import java.security.SecureRandom;

final class WDDigestAuthentication implements ICredentials {
    private static final Location log = Location.getLocation(WDDigestAuthentication.class);
    
    /**
     * Lowercase hex digits used for digests, client nonces and the nonce count.
     */
    private static final char[] nibbleChar = new char[]{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    /**
     * Shared by all instances to make client nonces.
     */
    private static final SecureRandom nonceRandom = new SecureRandom();
    
    private final UserInfo m_info;
    private final MessageDigest m_digest;
    /**
     * A scratch buffer that is emptied with setLength(0) before each string is built in it.
     */
    private final StringBuffer m_sb;

    private boolean m_valid;
    private String m_realm;
    private String m_nonce;
    private String m_domain;
    private String m_opaque;
    private String m_stale;
    private String m_algorithm;
    private String m_qop;
    
    /**
     * The nonce count. reset sets it to zero, so after each new challenge it starts again at 1.
     */
    private int m_nc;
    
    public WDDigestAuthentication(UserInfo ui) throws WcmException{
        m_info = ui;
        m_sb = new StringBuffer();
        try{
            // A failure to obtain MD5 is wrapped in a WcmException.
            m_digest = MessageDigest.getInstance("MD5");
        }catch(Exception ex){
            throw new WcmException(ex, false);
        }
    }
    public String getName(){
        return "Digest";
    }
    /**
     * Clears all challenge data, so apply returns false until setup succeeds again.
     */
    public synchronized void reset(){
        m_valid = false;
        m_realm = null;
        m_nonce = null;
        m_nc = 0;
        m_domain = null;
        m_opaque = null;
        m_stale = null;
        m_algorithm = null;
        m_qop = null;
    }
    public synchronized boolean apply(IRequester requester, String uri, IRequest request, String headerName) throws WcmException{
        if(!m_valid)
            return false;
        try{
            final String encoding = "utf-8";
            String nc = null;
            String cnonce = null;
            byte[] hashA1;

            m_sb.setLength(0);
            m_sb.append(m_info.getUser()).append(':');
            m_sb.append(m_realm).append(':');
            m_sb.append(m_info.getPassword());
            m_digest.reset();
            // HA1 is the MD5 of "user:realm:password" taken over its UTF-8 bytes.
            hashA1 = m_digest.digest(m_sb.toString().getBytes(encoding));

            // For MD5-sess, HA1 is hashed again: the first digest's raw bytes, then
            // ":nonce:cnonce", with a fresh client nonce.
            if(m_algorithm != null && m_algorithm.equalsIgnoreCase("MD5-sess")){
                m_sb.setLength(0);
                cnonce = generateNonce();
                m_sb.append(':').append(m_nonce).append(':').append(cnonce);
             
                m_digest.reset();
                m_digest.update(hashA1);
                if(log.beDebug()){
                    log.debugT("apply(163)", new StringBuffer().append("Hashing A1(2): ").append(m_sb.toString()).toString());
                }
                hashA1 = m_digest.digest(m_sb.toString().getBytes(encoding));
            }

            // The session key is HA1 written as 32 lowercase hex characters.
            final String sessionKey = convert(hashA1);

            if(log.beDebug()){
                log.debugT("apply(169)", new StringBuffer().append("        is: ").append(sessionKey).toString());
            }

            m_sb.setLength(0);
            // HA2 covers only the method and the uri exactly as passed in, for example
            // "GET:/docs/a.txt".
            m_sb.append(request.getMethod()).append(':').append(uri);

            m_digest.reset();

            if(log.beDebug()){
                log.debugT("apply(178)", new StringBuffer().append("Hashing A2: ").append(m_sb.toString()).toString());
            }
            byte[] hashA2 = m_digest.digest(m_sb.toString().getBytes(encoding));
            String hashA2Hex = convert(hashA2);
            if(log.beDebug()){
                log.debugT("apply(183)", new StringBuffer().append("        is: ").append(hashA2Hex).toString());
            }

            m_sb.setLength(0);
            m_sb.append(sessionKey).append(':');
            m_sb.append(m_nonce).append(':');
            // With qop, the response is MD5(HA1:nonce:nc:cnonce:auth:HA2); without it,
            // MD5(HA1:nonce:HA2). The nonce count advances only in this branch.
            if(m_qop != null){
                nc = incrementNC();
                // The MD5-sess client nonce is reused here, so the hashed value matches the cnonce
                // sent in the header.
                if(cnonce == null)
                    cnonce = generateNonce();
                m_sb.append(nc).append(':');
                m_sb.append(cnonce).append(':');
                m_sb.append("auth").append(':'); // only qop "auth" is supported
            }
            m_sb.append(hashA2Hex);

            m_digest.reset();

            if(log.beDebug()){
                log.debugT("apply(203)", new StringBuffer().append("Hashing R : ").append(m_sb.toString()).toString());
            }
            byte[] hashR = m_digest.digest(m_sb.toString().getBytes(encoding));
            String hashRHex = convert(hashR);
            if(log.beDebug()){
                log.debugT("apply(208)", new StringBuffer().append("        is: ").append(hashRHex).toString());
            }

            // The header repeats the fields that went into the hash. nc is unquoted, and opaque
            // and algorithm are echoed back as received.
            m_sb.setLength(0);
            m_sb.append("Digest username=\"").append(m_info.getUser());
            m_sb.append("\", realm=\"").append(m_realm);
            m_sb.append("\", nonce=\"").append(m_nonce);
            m_sb.append("\", uri=\"").append(uri).append('"');
            if(m_qop != null){
                m_sb.append(", qop=\"auth\", nc=").append(nc);
                m_sb.append(", cnonce=\"").append(cnonce).append('"');
            }
            m_sb.append(", response=\"").append(hashRHex).append("\"");

            if(m_opaque != null)
                m_sb.append(", opaque=\"").append(m_opaque).append("\"");
            if(m_algorithm != null)
                m_sb.append(", algorithm=").append(m_algorithm);
            String result = m_sb.toString();
            if(log.beDebug()){
                log.debugT("apply(229)", new StringBuffer().append("Digest result: ").append(result).toString());
            }
            request.setHeader(headerName, result);
            return true;
        }catch(Exception ex){
            if(log.beDebug()){
                log.debugT("apply(236)", new StringBuffer().append("while calculating credentials - ").append(LoggingFormatter.extractCallstack(ex)).toString());
            }
            throw new WcmException(ex, false);
        }
    }
    public synchronized boolean setup(IRequester requester, String header) throws WcmException{
        return setup(requester, header, false);
    }
    /**
     * Every call drops the previous challenge state, so the result depends only on this header. It
     * returns false when realm or nonce is missing or value parsing fails, or when the algorithm
     * is neither MD5 nor MD5-sess (case ignored).
     */
    public synchronized boolean setup(IRequester requester, String header, boolean retry) throws WcmException{
        if(log.beDebug()){
            log.debugT("setup(269)", new StringBuffer().append("SETUP: ").append(header).toString());
        }
        reset();
        final String[] keys = {
            "realm=",
            "nonce=",
            "opaque=",
            "domain=",
            "stale=",
            "qop=",
            "algorithm=",
        };
        String[] values = new String[keys.length];
        
        // indexOf finds the first place each key occurs anywhere in the header, and a missing key
        // leaves its value null.
        for(int i=0; i<keys.length; i++){
            final int index = header.indexOf(keys[i]);
            if(index < 0)
                continue;
            // Quoted values are read up to the closing quote; an unquoted token such as
            // algorithm=MD5 is read up to the next comma or whitespace.
            values[i] = getUnquoted(header, index+keys[i].length());
        }
        m_realm = values[0];
        m_nonce = values[1];
        m_opaque = values[2];
        m_domain = values[3];
        m_stale = values[4];
        m_qop = values[5];
        m_algorithm = values[6];
        // A challenge that lacks a realm or a nonce cannot be answered, so the state stays
        // invalid.
        if(m_realm == null || m_nonce == null){
            if(log.beDebug()){
                log.debugT("setup(300)", new StringBuffer().append("realm or nonce null, realm=").append(m_realm).append(", nonce=").append(m_nonce).toString());
            }
            return false; // incomplete
        }
        if(m_algorithm != null && !m_algorithm.equalsIgnoreCase("MD5") && !m_algorithm.equalsIgnoreCase("MD5-SESS")){
            if(log.beDebug()){
                log.debugT("setup(309)", new StringBuffer().append("unsupported algorithm, ").append(m_algorithm).toString());
            }
            return false; // unsupported
        }

        if(m_stale != null && retry && m_stale.equalsIgnoreCase("FALSE")){
            // nonce has been accepted during the lifetime, but user/pass pair has not
            // so redoing this will not help
            if(log.beDebug()){
                log.debugT("setup(317)", "on retry got non-stale answer, meaning user/pass pair is not accepted");
            }
            return false;
        }
        // The state becomes valid only when every check above passes.
        m_valid = true;
        return m_valid;
    }
    public synchronized void got(IRequester requester, IResponse response) throws WcmException{
        // The header is read, but no state changes whether it is present or not.
        String value = response.getHeader("Authentication-Info");
        
        if(value == null)
            return;
    }
    public void startUse(IRequester requester){
        // do nothing
    }
    public void endUse(IRequester requester){
        // do nothing
    }
    public boolean canTriggerAuthentication(IRequester requester){
        return false;
    }

    /**
     * Returns the text between the quote at start and the next quote, or null when no closing
     * quote follows. When start is not a quote, the token up to the next comma or whitespace is
     * returned, or null when it is empty.
     */
    private static String getUnquoted(String line, int start){
        // For example, with algorithm=MD5, qop="auth" and start just after "algorithm=", this
        // returns "MD5".
        if(line.charAt(start) != '"'){
            int end = start;
            final int n = line.length();
            while(end < n && line.charAt(end) != ',' && !Character.isWhitespace(line.charAt(end)))
                end++;
            return end > start ? line.substring(start, end) : null;
        }
        final StringBuffer sb = new StringBuffer();
        final int len = line.length();
        for(int i=start+1; i<len; i++){
            char c = line.charAt(i);
            switch(c){
            case '"' :
                return sb.toString();
            default  :
                sb.append(c);
                break;
            }
        }
        return null;
    }
    private static String convert(byte[] bytes){
        final StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i=0; i<bytes.length; i++){
            // Masking before the shift keeps the index in 0..15 even though Java bytes are signed.
            // For example, byte 0xAB (-85) gives 'a' and then 'b'.
            sb.append(nibbleChar[(bytes[i]&0xf0)>>4]);
            sb.append(nibbleChar[bytes[i]&0x0f]);
        }
        return sb.toString();
    }
    private synchronized String incrementNC(){
        // Written as eight hex digits, highest first, with an unsigned shift. The first call gives
        // "00000001" and the 26th gives "0000001a".
        int count = ++m_nc;
        final char[] chars = new char[8];
        for(int i=7; i>=0; i--){
            chars[i] = nibbleChar[count&0x0f];
            count >>>= 4;
        }
        return new String(chars);
    }
    private String generateNonce(){
        // 16 random bytes become a 32-character hex client nonce.
        final byte[] bytes = new byte[16];
        nonceRandom.nextBytes(bytes);
        return convert(bytes);
    }
}
