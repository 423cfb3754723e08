/*
 * Creates content on the server by PUT and MKCOL and accepts 200 or 201 for every request. Test 0
 * PUTs 100 small files, test 1 makes one collection and PUTs 100 files into it, and test 2 builds
 * a two-level tree of collections. The names come from the same fns entries that DeleteTest
 * removes.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for MKCOL.
 */
public class MkColTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/removeme", "/removeme.flatdir", "/removeme.deepdir" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "01 MKCOL make 100 files", "02 MKCOL make directory with 100 files","03 MKCOL make 100 empty directories" 
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;

  // ------------------------------------------------------------------------
  
  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public MkColTest( Integer nr ) {
    // A number outside 0..2 throws ArrayIndexOutOfBoundsException. The description text counts
    // from 01 while the index counts from 0.
    super( nr, desc[nr.intValue()] );
  }//end ctor

  // --------------------------------------------------------------------------
  
  /**
   * The actual call of the test, executed during junit run
   */
  protected void runTest() {
    try {
      clear( m_request );
      
      IResponse response;

      switch (nr) {
        case 0: 
          // Test 0 uses PUT rather than MKCOL. Method and body are set once, and only the URI
          // changes, from /removeme0 to /removeme99, each file with the body "Test".
          m_request.setMethod("PUT");
          m_request.setBody( "Test" );
          for (int i=0; i < 100; i++ ) {
            m_request.setURI( m_localpart+fns[0]+i );
            response = m_requester.perform( m_request );
            checkResponseCode(response, 200, 201);
          }
          break;

        case 1: 
        m_request.setMethod("MKCOL");
        m_request.setURI( m_localpart+fns[1] );
        response = m_requester.perform( m_request );
        checkResponseCode(response, 200, 201);
        // The collection must exist before these PUTs go into it. Each pass clears the request
        // first, so method, body and URI are all set again.
        for (int i=0; i < 100; i++ ) {
          m_request.clear();
          m_request.setMethod("PUT");
          m_request.setBody( "Test" );        
          m_request.setURI( m_localpart+fns[1]+"/"+fns[0]+i );
          response = m_requester.perform( m_request );
          checkResponseCode(response, 200, 201 );
        }    
        break;

        case 2: 

        // Test 2 sends 1 + 10 + 10 × 10 = 111 MKCOL requests. Each parent is created before its
        // children, because MKCOL requires the parent collection to exist already.
        m_request.clear();
        m_request.setMethod("MKCOL");
        m_request.setURI( m_localpart+fns[2] );
        response = m_requester.perform( m_request );
        checkResponseCode(response, 200, 201 );
        
				for (int i=0; i < 10; i++ ) {
          m_request.clear();
          m_request.setMethod("MKCOL");
	        m_request.setURI( m_localpart+fns[2]+"/"+fns[1]+i );
  	      response = m_requester.perform( m_request );
   				checkResponseCode( response, 200, 201 ); 
           		
          // The inner loop nests 10 collections under the child made in the same outer pass, named
          // from fns[1] plus j.
          for (int j=0; j < 10; j++ ) {
            m_request.clear();
            m_request.setMethod("MKCOL");
	          m_request.setURI( m_localpart+fns[2]+"/"+fns[1]+i+"/"+fns[1]+j );
  	        response = m_requester.perform( m_request );
   					checkResponseCode( response, 200, 201 );    
          }
        }
      } 
    }
    catch (Exception ex) {
      // Any exception, including a failed request, is turned into a failure that carries the full
      // stack trace.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest
}
