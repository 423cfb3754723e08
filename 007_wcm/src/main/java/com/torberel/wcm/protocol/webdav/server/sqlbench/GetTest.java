/*
 * Issues one GET per test number to a fixed list of paths below the test member's local part, and
 * checks only the status code. Indices 0 to 12 cover the root, the bare local part, a collection,
 * a missing file that must give 404, and files whose names hold spaces, non-ASCII bytes and
 * reserved characters in percent-encoded form. Index 13 requests a byte range. The suite builder
 * makes one instance for each index below NrOfTests, which is desc.length, so fns needs at least
 * as many entries as desc.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for GET.
 */
public class GetTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/", "", "/voll", "/abc.xyz", "/Worddatei.doc", "/ANSI.TXT", "/Euro%e2%82%ac.txt", "/Mappe1.xls", "/my_dog_&_cat.txt", "/Test!.ppt", "/Umlaute%20%c3%84%c3%96%c3%9c%c3%a4%c3%b6%c3%bc%c3%9f.txt", "/Unicode.TXT", "/UTF8.TXT", "/ANSI.TXT" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "00 GET with root", "01 GET WITH 'empty' URI", "02 GET with collection", "03 GET with unknown file", 
    "04 GET for "+fns[4], "05 GET for "+fns[5], "06 GET for "+fns[6], "07 GET for "+fns[7], "08 GET for "+fns[8], 
    "09 GET for "+fns[9], "10 GET for "+fns[10], "11 GET for "+fns[11], "12 GET for "+fns[12], "13 GET RANGE for "+fns[13]
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;
  
  // ------------------------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public GetTest( Integer nr ) {
    // A number outside 0..13 fails here with ArrayIndexOutOfBoundsException before the request is
    // touched.
    super( nr, desc[nr.intValue()] );
  }//end ctor

  // --------------------------------------------------------------------------
  
  /**
   * The actual call of the test, executed during junit run
   */
  protected void runTest() {
    try {
 
      clear( m_request );
      m_request.setMethod( "GET" );
      // At nr = 1 the entry is empty, so the request goes to m_localpart itself with no trailing
      // slash.
      m_request.setURI( m_localpart+fns[nr] );      
    
      IResponse response;
 
      // Only index 3 expects 404 and only index 13 expects 206. Every other index expects 200.
      switch (nr) {
        
          case 0: 
            response = m_requester.perform( m_request ); 
            checkResponseCode(response, 200);
            break;
            
          case 3: 
            response = m_requester.perform( m_request ); 
            checkResponseCode(response, 404);
            break;
            
          case 1:
          case 2:
          case 4: 
          case 5: 
          case 6: 
          case 7: 
          case 8: 
          case 9: 
          case 10: 
          case 11: 
          case 12: 
            response = m_requester.perform( m_request ); 
            checkResponseCode(response, 200);
            break;
            
          case 13: 
            // bytes=0-19 asks for the first 20 bytes of /ANSI.TXT, the same file as index 5, so
            // the server must answer 206 Partial Content instead of 200.
            m_request.setHeader("Range", "bytes=0-19" );
            m_request.expectsResponseStream( true );
            response = m_requester.perform( m_request ); 
            // The finally closes the stream requested above even when the status check throws. The
            // null test covers a response that returned no stream.
            try {
              checkResponseCode(response, 206);
            }
            finally {
              if (response.getStream() != null)
                response.getStream().close();
            }
            break;
        }
    }
    catch (Exception ex) {
      // Any exception is turned into a failure whose message is the printed stack trace.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest

}
