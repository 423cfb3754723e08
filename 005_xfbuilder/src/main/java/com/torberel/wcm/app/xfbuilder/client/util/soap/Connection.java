/*
 * Sends SOAP messages through a Client obtained from Client.getInstance, one request at a time per
 * client, and keeps a connected flag that describes the last attempt. When a positive timeout is
 * given, send starts a Timeout with the client registered as its listener. On each caught failure
 * it interrupts that timer, unregisters the client and rethrows. On success the timer is not
 * stopped here but handed to client.send. The remaining methods delegate directly to the wrapped
 * client.
 */
package com.torberel.wcm.app.xfbuilder.client.util.soap;

import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.net.MalformedURLException;

public class Connection {

    private static Category log = Category.getInstance( Connection.class.getName() );

    private Client client;
    private boolean connected;

    /**
     * connected starts true, so isConnected reports true before any message has been sent.
     */
    private Connection( Client pClient ) {
        client = pClient;
        connected = true;                                                                         
    }

    /**
     * Client.getInstance replaces null server or class URLs with configured defaults. An https URL
     * in applet start mode yields an HttpsAppletClient; anything else yields an HttpClient.
     */
    public static Connection getConnection( String pServer, String classURL ) {
        Client c = Client.getInstance( pServer, classURL );
        return new Connection( c );
    }

    public Message send( Message pMessage, long pTimeout )
            throws CouldNotConnectException, HttpException,
            TimeoutException, ConnectionException, MalformedResponseException {
        // Locking on the client keeps concurrent sends from interleaving on its shared state, such
        // as the timeout flag that the listener sets.
        synchronized( client ) {
            Message m = null;
            Timeout t = null;
            
            log.debug( "sending SOAP request "+pMessage.getBodyFunction() );

            // A timeout of zero or less means no timer, and client.send then receives null.
            if( pTimeout > 0 ) {
                t = new Timeout( pTimeout );
                t.addTimeoutListener( client );
            }

            try {
                // start timer for timeout
                if( t != null ) {
                    t.start();
                }
                // The timer keeps running during this call, so stopping it on success is up to the
                // client.
                m = client.send( t, pMessage );
                connected = true;
                log.debug( "received valid SOAP response" );
            }
            catch( MalformedURLException e ) {
                // stop timer
                if( t != null ) {
                    t.interrupt();
                    t.removeTimeoutListener( client );
                }
                connected = false;
                log.debug( "could not connect to server (malformed URL)", e );
                // A malformed URL is reported as a connect failure whose host is the client's
                // connection string.
                throw new CouldNotConnectException( client.getConnectionString(), e.getMessage() );
            }
            catch( CouldNotConnectException e ) {
                // stop timer
                if( t != null ) {
                    t.interrupt();
                    t.removeTimeoutListener( client );
                }
                connected = false;
                log.debug( "could not connect to server", e );
                throw e;
            }
            catch( HttpException e ) {
                // stop timer
                if( t != null ) {
                    t.interrupt();
                    t.removeTimeoutListener( client );
                }
                // An HTTP error status means the server answered, so the connection still counts
                // as up.
                connected = true;
                log.debug( "received http code "+e.getCode()+": "+e.getMessage() );
                throw e;
            }
            catch( TimeoutException e ) {
                // stop timer
                if( t != null ) {
                    t.interrupt();
                    t.removeTimeoutListener( client );
                }
                // Timeouts and general communication errors leave the connected flag as it was.
                log.debug( "server timeout" );
                throw e;
            }
            catch( ConnectionException e ) {
                // stop timer
                if( t != null ) {
                    t.interrupt();
                    t.removeTimeoutListener( client );
                }
                log.debug( "error in communication", e );
                throw e;
            }
            return m;
        }
    }

    /**
     * Deletes all cookies from connection.
     */
    public void deleteCookies() {
        client.deleteCookies();
    }
    
	/**
	 * Gets the current status of the allow session managment flag. This flag
	 * is used for deactivating session management completly.
	 *  
	 * @return <code>true</code> if session management is allowed
	 */
	public boolean isSessionManagementAllowed() {
		return client.isSessionManagementAllowed();
	}

   /**
     * Checks if the last send of a message was successful.
     * 
     * @return <code>true</code> if the last send resulted in a connection,
     *              <code>false</code> otherwise
     */
    public boolean isConnected() {
        return connected;
    }
    
    public void setLogin( String pLogin, String pPassword ) {
    	client.setLogin( pLogin, pPassword );
    }
    
    public String getCodeBase() {
    	return client.getCodeBase();
    }
	public void setServerConnection(String pserverURL) {
		client.setServerConnection(pserverURL);
	}
}
