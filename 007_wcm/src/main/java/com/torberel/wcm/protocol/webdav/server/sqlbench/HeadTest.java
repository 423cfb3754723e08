/*
 * Repeats the GET checks with HEAD. The same fourteen paths under the local part are requested,
 * and only the status code is compared. Index 3 names a file that must be missing and give 404.
 * Every other index, including the root, the bare local part and the collection, must give 200.
 * Index 13 here sends no Range header and reads no body, so it is a plain HEAD of the same file as
 * index 5.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Test for HEAD.
 */
public class HeadTest extends TestMember {
  
  // ------------------------------------------------------------------------

  /** URI */
  private static final String[] fns = { "/", "", "/voll", "/abc.xyz", "/Worddatei.doc", "/ANSI.TXT", "/Euro%e2%82%ac.txt", "/Mappe1.xls", "/my_dog_&_cat.txt", "/Test!.ppt", "/Umlaute%20%c3%84%c3%96%c3%9c%c3%a4%c3%b6%c3%bc%c3%9f.txt", "/Unicode.TXT", "/UTF8.TXT", "/ANSI.TXT" };
  
  /** Description of tests */
  private static final String[] desc = { 
    "00 HEAD with root", "01 HEAD WITH 'empty' URI", "02 HEAD with collection", "03 HEAD with unknown file", 
    "04 HEAD for "+fns[4], "05 HEAD for "+fns[5], "06 HEAD for "+fns[6], "07 HEAD for "+fns[7], "08 HEAD for "+fns[8], 
    "09 HEAD for "+fns[9], "10 HEAD for "+fns[10], "11 HEAD for "+fns[11], "12 HEAD for "+fns[12], "13 HEAD for "+fns[13]
  };
  
  /** Number of tests */
  public static int NrOfTests = desc.length;
  
  // ------------------------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param nr Integer number of the test
   */
  public HeadTest( Integer nr ) {
    // The Integer picks the description, and a value outside 0..13 throws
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
      m_request.setMethod("HEAD");
      // For index 1 the array entry is empty, so the target is m_localpart with nothing appended.
      m_request.setURI( m_localpart+fns[nr] );      
    
      IResponse response;
 
      // Case 0 is kept apart but expects the same 200 as cases 1, 2 and 4 to 13. Only case 3
      // differs, with 404.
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
          case 13: 
            response = m_requester.perform( m_request ); 
            checkResponseCode(response, 200);
            break;
        }
    }
    catch (Exception ex) {
      // The stack trace is written into a string so that the failure message shows the real cause.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter(sw) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }// end runTest

}
