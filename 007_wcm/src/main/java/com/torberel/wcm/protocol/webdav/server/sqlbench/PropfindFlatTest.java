/*
 * Sends PROPFIND with Depth 0 to the root and to a list of files below the test member's local
 * part, and checks only the status code, not the returned XML. Index 1 names a file that must be
 * missing and give 404. Every other index must answer 207 Multi-Status. The suite builder creates
 * one instance for each index below NrOfTests, so fns must cover every index of desc.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for PROPFIND with depth 0.
 */
public class PropfindFlatTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/", "/abc.xyz", "/Worddatei.doc", "/ANSI.TXT", "/Euro%e2%82%ac.txt", "/Mappe1.xls", "/my_dog_&_cat.txt", "/Test!.ppt", "/Umlaute%20%c3%84%c3%96%c3%9c%c3%a4%c3%b6%c3%bc%c3%9f.txt", "/Unicode.TXT", "/UTF8.TXT" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "00 PROPFIND root", "01 PROPFIND with unknown file", "02 PROPFIND for "+fns[2], "03 PROPFIND for "+fns[3], 
    "04 PROPFIND for "+fns[4], "05 PROPFIND for "+fns[5], "06 PROPFIND for "+fns[6], "07 PROPFIND for "+fns[7], 
    "08 PROPFIND for "+fns[8], "09 PROPFIND for "+fns[9], "10 PROPFIND for "+fns[10]
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;

  // ------------------------------------------------------------------------
  
  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public PropfindFlatTest( Integer nr ) {
    // The Integer selects the description, and a value outside 0..10 throws
    // ArrayIndexOutOfBoundsException here.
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
      // Depth 0 limits the answer to the target resource alone, so a PROPFIND of the root does not
      // list its members.
      m_request.setHeader("Depth", "0" );
      m_request.setURI( m_localpart+fns[nr] );      
    
      // Every index sends the same request, and only the expected status differs: 404 for index 1,
      // 207 for the rest.
      switch (nr) {

      case 0:
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
          response = m_requester.perform( m_request );
          checkResponseCode(response, 207);
          break;
                
      case 1: 
          response = m_requester.perform( m_request );
          checkResponseCode(response, 404);
          break;            
      }    
    }
    catch (Exception ex) {
      // The exception's stack trace becomes the failure message, so the report shows the cause
      // rather than only a test name.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest

}
