package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for PROPFIND with depth 1 and infinity.
 */
public class PropfindDeepTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/voll", "/", "/voll", "/" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "00 PROPFIND DEPTH 1 for collection", "01 PROPFIND DEPTH 1 for root", "02 PROPFIND DEPTH infinity for collection", "03 PROPFIND DEPTH infinity for root"
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;

  // ------------------------------------------------------------------------
  
  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public PropfindDeepTest( Integer nr ) {
    // The value must lie in 0..NrOfTests-1, and fns must keep one entry per desc entry.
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

      m_request.setMethod("PROPFIND");
      // Depth follows position: indexes 0 and 1 get Depth 1, while 2 and 3 get infinity, so any
      // new depth-1 entries must stay below index 2.
      if (nr < 2) {
        m_request.setHeader("Depth", "1" );
      }//end if nr
      else {
        m_request.setHeader("Depth", "infinity" );
      }//end else
      m_request.setURI( m_localpart+fns[nr] );      
    
      switch (nr) {

      case 0: 
      case 1: 
          response = m_requester.perform( m_request );
          checkResponseCode(response, 207);
          break;

      case 2: 
      case 3: 
          // An infinite-depth request is expected to be refused with 403 rather than answered with
          // 207.
          response = m_requester.perform( m_request );
          checkResponseCode(response, 403);
          break;
      }    
    }
    catch (Exception ex) {
      // Any exception becomes a test failure carrying the full stack trace.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest

}
