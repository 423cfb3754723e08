/*
 * Supplies HTTP Basic credentials. apply sets the given header to "Basic " followed by the Base64
 * of user:password; the value is built once and cached until setup clears it. A setup call with
 * retry moves on to the next text encoding, so each retry sends the same pair encoded another way.
 */
package com.torberel.wcm.util.http.slim;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.Base64;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;

import java.io.UnsupportedEncodingException;

final class WDBasicAuthentication implements ICredentials {
    /**
     * Tried in order, starting with UTF-8. The null entry, and any index past the end, make apply
     * call Base64.encode with no encoding name.
     */
    private static final String[] Encodings = new String[]{
        "UTF-8",
        "ISO-8859-1",
        null,
    };
    
    private final UserInfo info;
    private String credentials;
    /**
     * Index into Encodings. It is 0 at construction and is raised only by a setup call with retry.
     */
    private int enc;
    
    public WDBasicAuthentication(UserInfo ui){
        info = ui;
    }
    public String getName(){
        return "Basic";
    }
    public boolean apply(IRequester requester, String uri, IRequest request, String headerName) throws WcmException{
        // The cached value is reused on later requests until setup resets it.
        if(credentials == null){
            try{
                String message = new StringBuffer().append(info.getUser()).append(":").append(info.getPassword()).toString();
                String encoding = getEncoding();
                if(encoding != null)
                    credentials = new StringBuffer().append("Basic ").append(Base64.encode(message, encoding)).toString();
                else
                    credentials = new StringBuffer().append("Basic ").append(Base64.encode(message)).toString();
            }catch(UnsupportedEncodingException ex){
                throw new WcmException(ex);
            }
        }
        request.setHeader(headerName, credentials);
        // Returns true whenever it does not throw.
        return true;
    } 
    public boolean setup(IRequester requester, String header) throws WcmException{
        return setup(requester, header, false);
    }
    public boolean setup(IRequester requester, String header, boolean retry) throws WcmException{
        // Clearing the cache makes the next apply rebuild the value, using the new encoding when
        // this is a retry.
        credentials = null;
        if(retry)
            nextEncoding();
        return true;
    }
    public void got(IRequester requester, IResponse response) throws WcmException{
        // do nothing
    }
    public void startUse(IRequester requester){
        // do nothing
    }
    public void endUse(IRequester requester){
        // do nothing
    }
    public boolean canTriggerAuthentication(IRequester requester){
        // Never starts an authentication exchange on its own.
        return false;
    }
    
    private void nextEncoding(){
        enc++;
    }
    private String getEncoding(){
        if(enc >= 0 && enc < Encodings.length)
            return Encodings[enc];
        return null;
    }
}
