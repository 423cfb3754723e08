/*
 * Abstract JUnit base for HTTP/WebDAV tests that compare server responses with reference results
 * stored as classpath resources under results/. Call init before any check: it stores the
 * requester and base settings, reads the result directory and optional flavour from system
 * properties, and creates the shared Xslt. The check methods send m_request or inspect a given
 * response and assert its status. They then either normalise the XML body through the Xslt or take
 * raw bytes, and compare the result with the reference, preferring a flavour-specific one. With no
 * reference, the actual result is saved as a new one; on a mismatch, the actual and expected
 * results are written out and the test fails.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URICodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ------------------------------------------------------------------------------------------------
public abstract class TestMember extends TestCase {
  /**
   * File name prefix for the serialized, untransformed response document written when a comparison
   * fails.
   */
  public static final String UNTRANSFORMED_PREF = "raw-";
  public static final String PROP_NORMALIZE_PATH = "normalizerPath";
  /**
   * System property naming the directory where result files are written; init adds a trailing
   * slash.
   */
  public static final String PROP_STATUS_PATH = "statusPath";
  /**
   * System property naming an optional subdirectory, used both for the reference lookup and for
   * the output path.
   */
  public static final String PROP_STATUS_FLAVOUR = "statusFlavour";
  /**
   * Suffix for the file that holds the actual result after a mismatch; it is deleted when a fresh
   * reference is written.
   */
  public static final String FAILURE_EXT = ".failure";
  /**
   * Static, so every test instance shares it; only the first init call creates it, with that
   * call's local part and base.
   */
  protected static Xslt m_xslt = null; 
  private String m_testName;
  protected int nr = 0; // number of test

  protected IRequesterFactory   m_factory;
  protected IRequester          m_requester;
  protected HttpRequest         m_request;
  protected String              m_base;
  protected String              m_localpart;
  protected String              m_statusPath;
  protected String              m_statusFlavour;
  protected String              m_userid;
  
  // overrides the value of the User-Agent sent to the server
  private static String UA = System.getProperty("userAgent", null);
          
  // ------------------------------------------------------------------------------------------------
  public TestMember(Integer nr, String s) {
    super(s);
    m_testName = s;
    this.nr = nr.intValue();
  }

  // ------------------------------------------------------------------------------------------------
  public void clear(HttpRequest request) {
    request.clear();
    request.setHeader("x-greenbytes", m_testName);
    if (UA != null) {
      request.setHeader("user-agent", UA);
    }
  }

  // ------------------------------------------------------------------------------------------------
  protected abstract void runTest();

  // ------------------------------------------------------------------------------------------------
  public void init(IRequesterFactory  factory,
                   IRequester         requester,
                   String             base,
                   String             localpart,
                   String             userid) {
    m_factory   = factory;
    m_base      = base;
    m_localpart = localpart;
    m_requester = requester;
    // The request is created with the local part and its URI is set to the local part as well.
    m_request   = new HttpRequest(m_localpart);
    clear(m_request);
    m_request.setURI(m_localpart);
          
    m_userid = userid;
    
    m_statusPath = System.getProperty(PROP_STATUS_PATH, "c:/projects/WCM3/testcases/JUnitTestResults/");
    m_statusFlavour = System.getProperty(PROP_STATUS_FLAVOUR, null);
    // The trailing slash lets file names be appended directly; for example, "out" becomes "out/",
    // and reference "a.xml" then maps to "out/a.xml".
    if(!m_statusPath.endsWith("/"))
      m_statusPath = m_statusPath + "/";
    if( m_statusFlavour != null ) {
      if(!m_statusFlavour.endsWith("/"))
        m_statusFlavour = m_statusFlavour + "/";        
    }
    
    String hostpath = m_base;
    if( hostpath.startsWith("http://") )
      hostpath = hostpath.substring("http://".length());
    // RID: localpart + /web + host path
    RID r = RID.getRID(m_localpart, null );
    r = r.add("/web");
    r = r.add(hostpath);
    if( m_xslt == null ) {
      String extbase = URICodec.EncodePath(r.toString());
      r = r.add(m_localpart);
      String extprefix = URICodec.EncodePath(r.toString());
      m_xslt = new Xslt( m_localpart, extbase, extprefix );              
    }
  }
  
  
  // ------------------------------------------------------------------------------------------------
  private void writeToFile(String body, String filename) {
    // Converts with the platform default charset.
    writeToFile( body.getBytes(), filename );
  }
  // ------------------------------------------------------------------------------------------------
  private void writeToFile(byte[] body, String filename) {
    System.err.println("Creating response file: "+filename);
    // Write failures are only printed; the test is not failed here.
    try {
	  FileOutputStream f = new FileOutputStream(filename);
	  f.write(body);
	  f.close();
	}
	catch (Exception e) {
	  System.err.println("could not write response to file: "+e.toString());
	}    
  }    
  
  // ------------------------------------------------------------------------------------------------
  private String readFromFile(InputStream fileIn) {
    // A null stream means the resource was not found; callers treat the null result as "no
    // reference".
    if (fileIn == null)
      return null;
      
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The buffer only limits each single read; the loop gathers the whole stream, so larger
      // files are read completely.
      byte[] buffer = new byte[1024*64]; // expect a maximum of 64 KB read at once...
      int len = 0;
      while ((len = fileIn.read(buffer)) != -1) {
        bos.write(buffer, 0, len);
      }
      fileIn.close();
      return bos.toString();
    }
	catch (Exception e) {
	  // A read error also returns null, so the caller then writes the actual result as a new
	  // reference.
	  System.err.println("could not read response from file: "+e.toString());
	}    
	return null;
  }  
  
  // ------------------------------------------------------------------------------------------------
  // reads the complete content from the given inputstream into a byte[] and returns it  
  protected byte[] getBytes(InputStream fileIn) {
    try {
      if (fileIn == null)
        return null;
      byte[] buffer = new byte[1024 * 64];
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int len;
      while ((len = fileIn.read(buffer)) != -1)
        bos.write(buffer, 0, len);
      return bos.toByteArray();
    } catch (IOException e) {
      System.err.println("could not read response from file: " + e.toString());
    }
    return null;
  }
  
  // ------------------------------------------------------------------------------------------------
  private void closeQuietly(InputStream in) {
    if (in == null)
      return;
    try {
      in.close();
    } catch (IOException ignored) {
    }
  }

  // ------------------------------------------------------------------------------------------------
  protected IResponse checkMultistatus(String request, String ref, DomPath filter) throws WcmException {
    // 207 is the multistatus status; responses are sorted before comparison so their order does
    // not matter.
    return checkStatusAndBody(207, request, ref, filter, true /* sort responses */ );
  }
  // ------------------------------------------------------------------------------------------------
  protected IResponse checkMultistatus(String request, String ref) throws WcmException {
    return checkStatusAndBody(207, request, ref, null, true /* sort responses */ );
  }
  // ------------------------------------------------------------------------------------------------
  protected IResponse checkMultistatusUnsorted(String request, String ref) throws WcmException {
    // Keeps the server's response order, so a different order makes the comparison fail.
    return checkStatusAndBody(207, request, ref, null, false /* sort responses */ );
  }
  
  // ------------------------------------------------------------------------------------------------
  private String normalizeLineEnds(String inp) {
    // Removes every carriage return (char 13); for example, "a\r\nb" becomes "a\nb". Both the
    // actual and the reference text pass through this, so CRLF and LF files compare equal.
    StringBuffer s = new StringBuffer("");
    for( int i = 0; i < inp.length(); i++ )
      if( inp.charAt(i) != 13 )
        s.append(inp.charAt(i));
    return(s.toString());
  }
   
  // ------------------------------------------------------------------------------------------------
  protected IResponse checkStatusAndBody(int expectedStatus, String request, String ref) throws WcmException {
    return checkStatusAndBody( expectedStatus, request, ref, null, true /* sort responses */ );   
  }
  
  // ------------------------------------------------------------------------------------------------
  protected IResponse checkStatusAndBody( int expectedStatus, String request, String ref, boolean sort ) throws WcmException {
    return checkStatusAndBody( expectedStatus, request, ref, null, sort );   
  }

  
  // ------------------------------------------------------------------------------------------------
  protected IResponse checkStatusAndBody(int expectedStatus, String request, String ref, DomPath filter, boolean sort) throws WcmException {
    m_request.setHeader("Content-Type", "text/xml");
    // With a null request the body previously set on m_request is left in place.
    if ( request!=null ) 
      m_request.setBody(request);
    m_request.expectsResponseDocument(true);
    IResponse response=m_requester.perform(m_request);
    // The status is asserted before the body, so a wrong status fails without writing any result
    // files.
    assertTrue( "expected "+expectedStatus+" return code, got "+response.getStatus(),
                 response.getStatus() == expectedStatus );
    checkResponseDocument(response, ref, filter, sort );
    return response;
      }
  
  // ------------------------------------------------------------------------------------------------
  protected void checkResponseDocument(IResponse response, String referenceFile, DomPath rejectNodes) {
    checkResponseDocument(response, referenceFile, rejectNodes, true );
    }
      
  // ------------------------------------------------------------------------------------------------
  protected void checkResponseDocument(IResponse response, String referenceFile, DomPath rejectNodes, boolean sort) {
    assertTrue("expected result document, got null", response.hasDocument());
    Document doc=response.getDocument();
    // Nodes matched by rejectNodes are removed before the transform, so they are left out of the
    // comparison and of the raw dump written on a mismatch.
    if(rejectNodes!=null)
      rejectNodes.deleteNodes(doc);
      
    // transform and normalize result document
    String s = m_xslt.transform(doc, sort);          
    // After this assertion s cannot be null, so the check for s != null below always passes.
    assertTrue("failed to normalize result document", s != null);
    s = normalizeLineEnds(s);
    
    // read reference file from the packaged resources:
    // the flavour-specific one first, then the generic one
    String t = null;
    String filePath = null;
    InputStream referenceResult = null;
    
    // When the flavour-specific reference is missing, the generic one is tried, and filePath
    // switches to the generic output path as well.
    if( m_statusFlavour != null ) {
      referenceResult = this.getClass().getResourceAsStream( "results/" + m_statusFlavour + referenceFile );
      filePath = m_statusPath + m_statusFlavour + referenceFile;
      t = readFromFile( referenceResult );
    }
    if( t == null ) {
      referenceResult = this.getClass().getResourceAsStream( "results/" + referenceFile );
      filePath = m_statusPath + referenceFile;
      t = readFromFile( referenceResult );
    }
    
    // First run: the actual result becomes the reference file and any stale failure file is
    // removed; the test passes.
    if( t == null) {
      // there is no reference file, so give result as first time result
      writeToFile( s, filePath );
      try {
        File toDelete = new File(filePath + FAILURE_EXT);
        toDelete.delete();
      }
        catch (Exception ignored) {
          
        }      
    }
    else
    {
      if (s != null) {
        t = normalizeLineEnds(t);
        if( !s.equals(t) ) {
          // On a mismatch, the actual result goes to the failure file and the expected result goes
          // to filePath, so the two can be compared. The raw document is written directly under
          // the status path without the flavour.
          writeToFile( s, filePath + FAILURE_EXT );
          writeToFile( t, filePath );
          writeToFile(DomSerializer.toString(doc, true), m_statusPath + UNTRANSFORMED_PREF + referenceFile );
          assertTrue("multistatus response differs from " + referenceFile + ": " + s, false);
        }
      }
    }
  }
  
  // ------------------------------------------------------------------------------------------------
  // this is essentially the same as checkResponseDocument, but for
  // results that are not responses but a single byte content
  protected void checkResponseContent(byte[] result, String referenceFile) {
    byte[] refResult = null;
    String filePath = null;
    InputStream refStream = null;

    if( m_statusFlavour != null ) {
      refStream = this.getClass().getResourceAsStream( "results/" + m_statusFlavour + referenceFile );
      filePath = m_statusPath + m_statusFlavour + referenceFile;
      refResult = getBytes( refStream );
      // getBytes leaves the stream open, so it is closed here.
      closeQuietly( refStream );
    }
    if( refResult == null ) {
      refStream = this.getClass().getResourceAsStream( "results/" + referenceFile );
      filePath = m_statusPath + referenceFile;
      refResult = getBytes( refStream );
      closeQuietly( refStream );
    }
    
    if( refResult == null) {
      // there is no reference file, so give result as first time result
      writeToFile( result, filePath );
      try {
        File toDelete = new File(filePath + FAILURE_EXT);
        toDelete.delete();
      }
        catch (Exception ignored) {
          
        }      
    }
    else
    {
      // A null result is not compared against an existing reference.
      if (result != null) {
        if( !same( result, refResult ) ) {
          writeToFile( result, filePath + FAILURE_EXT );
          writeToFile( refResult, filePath );
          // The message decodes the bytes with the platform default charset.
          assertTrue("content of response differs from " + referenceFile + ": " + new String(result), false );
        }
      }
    }
  }
  
  // ------------------------------------------------------------------------------------------------
  protected void checkResponseCode( IResponse response, int code ) {
    checkResponseCode( response, code, -1, -1 );
  }
  
  // ------------------------------------------------------------------------------------------------
  protected void checkResponseCode( IResponse response, int code, int altCode ) {
    checkResponseCode( response, code, altCode, -1 );
  }
  
  // ------------------------------------------------------------------------------------------------
  protected void checkResponseCode( IResponse response, int code1, int code2, int code3 ) {
    int c = response.getStatus();
    if( (c != code1) && (c != code2) && (c != code3) ) {
      StringBuffer sb = new StringBuffer();
      sb.append( "expected response codes (" );
      sb.append( code1 );
      if( code2 >= 0 ) {
        sb.append( ", " );
        sb.append( code2 );
        if( code3 >= 0 ) {
          sb.append( ", " );
          sb.append( code3 );
        }
      }
      sb.append( ") got " ).append( c );
      // The response body, if it was parsed, is appended to help diagnose the failure.
      Document doc = response.getDocument();
      if( doc != null ) {
        sb.append( " with body\n" );
        sb.append( DomSerializer.toString( doc, true ) );
      }
      assertTrue( sb.toString(), false );
    }
  }
  
  // ------------------------------------------------------------------------------------------------
  private boolean same(byte[] a1, byte[] a2) {
    if (a1 == a2)
      return true;
    if (a1 == null || a2 == null)
      return false;
    if (a1.length != a2.length)
      return false;
    for (int i = 0; i < a1.length; i++)
      if (a1[i] != a2[i])
        return false;
    return true;
  }
  
  // ------------------------------------------------------------------------------------------------
  private static String toXml( Name name ) {
    return "<" +name.getLocalName() + " xmlns='" + name.getNamespaceUri() + "'/>";
  }

  // ------------------------------------------------------------------------------------------------
  protected Element getProperty( String uri, Name property ) throws WcmException
  {
    clear( m_request );
    m_request.setMethod("PROPFIND");
    m_request.setURI( uri );
    m_request.setHeader("Depth", "0");
    m_request.setHeader("Translate", "f");
    m_request.expectsResponseDocument( true );
    // The two flag elements are placed inside propfind but outside prop.
    String b = "<propfind xmlns='DAV:'><prop>" + toXml( property ) +
      "</prop>" +
      toXml( Consts.N_SAP_include_hidden_flag ) +
      toXml( Consts.N_SAP_include_protected_flag ) +
      "</propfind>";
    m_request.setBody( b );
    IResponse response = m_requester.perform(m_request);
    checkResponseCode( response, 207 );
    
    // contains() matches status lines such as "HTTP/1.1 200 OK" by their code text.
    DomPath propsPath = new DomPath( "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS );
    DomPath propsNfPath = new DomPath( "/D:multistatus/D:response/D:propstat[contains(D:status,'404')]/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS );
    Document d = response.getDocument();
    if( d == null )
      return null;
    // Results under 200 are checked first, so a property listed under both 200 and 404 is returned
    // as found.
    List p = propsPath.match( d );
    Iterator iter = p.iterator();
    while( iter.hasNext() ) {
      Node n = (Node)iter.next();
      if( property.equalsNode( n ) )
        return (Element) n;
    }
    p = propsNfPath.match( d );
    iter = p.iterator();
    while( iter.hasNext() ) {
      Node n = (Node)iter.next();
      if( property.equalsNode( n ) )
        return( null );
    }
    fail( "property " + property + " not reported with status 200 or 404: " + DomSerializer.toString( response.getDocument(), true ) );
    // fail throws, so this return is reached only if fail returns normally.
    return null;
  }
}
