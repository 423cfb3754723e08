/*
 * Sends WebDAV DELETE requests to paths under the test member's local part and checks each status
 * code. Test 0 removes /removeme0 through /removeme99 one at a time. Tests 1 and 2 each remove a
 * single collection, /removeme.flatdir or /removeme.deepdir, which are the names MkColTest
 * creates. Every case expects 204. Any exception becomes a JUnit failure that carries the stack
 * trace.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for DELETE.
 */
public class DeleteTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/removeme", "/removeme.flatdir", "/removeme.deepdir" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "00 DELETE file", "01 DELETE flat directory","02 DELETE deep directory" 
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;

  // ------------------------------------------------------------------------
  
  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public DeleteTest( Integer nr ) {
    // nr selects the description here and the URI in runTest, so a number outside 0..2 throws
    // ArrayIndexOutOfBoundsException before any request is built.
    super( nr, desc[nr.intValue()] );
  }//end ctor

  // --------------------------------------------------------------------------
  
  /**
   * The actual call of the test, executed during junit run
   */
  protected void runTest() {
    try {
      clear( m_request );
      m_request.setMethod("DELETE");
      m_request.setURI( m_localpart+fns[nr] );      
    
    IResponse response;

    switch (nr) {
      case 0: 
        // The URI set above is replaced on every pass. For example, i = 7 gives m_localpart +
        // "/removeme7", and each of the 100 responses is checked for 204.
        for (int i=0; i < 100; i++ ) {
          m_request.setURI( m_localpart+fns[nr]+i );
          response = m_requester.perform( m_request );
          checkResponseCode(response, 204);
        }
        break;

      case 1: 
      case 2: 
        // Tests 1 and 2 keep the collection URI set before the switch and issue one DELETE.
        response = m_requester.perform( m_request ); 
        checkResponseCode(response, 204);
        break;
      }    
    }
    catch (Exception ex) {
      // Writing the trace into a string puts the full cause into the failure message, so it is not
      // lost when JUnit reports the test.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest

}
