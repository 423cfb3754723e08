package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * Provides tool methods for all tests of this class.
 * All absolute paths tested are using the localparts as prefix:
 *    server/path/path/res?x
 */
public abstract class TestMember extends TestCase {

  public static final String FAILURE_EXT = ".failure";
  public static final String PROP_STATUS_PATH = "statusPath";
  private String m_testName = null;
  protected int nr = 0;
  protected IRequester m_requester = null;
  protected HttpRequest m_request = null;
  protected String m_base = null;
  protected String m_localpart = null;
  protected String m_statusPath = null;

  /** constructor with testname and testnumber  */
  public TestMember(Integer nr, String s) {
    super(s);
    m_testName = s;
    this.nr = nr.intValue();
  }

  /** clean up the request	 */
  public void clear(HttpRequest request) {
    request.clear();
    // Tags every request with the name of the test that sent it.
    request.setHeader("x-greenbytes", m_testName);
  }

  /** initialize with the base and the localpart of the server  */
  public void init(IRequester requester, String base, String localpart) {
    m_base = base;
    m_localpart = localpart;
    m_requester = requester;
    m_request = new HttpRequest(m_localpart);
    this.clear(m_request);
    m_request.setURI(m_localpart);
    // Falls back to a fixed Windows path when the system property is unset. A trailing slash is
    // added so file names can be appended directly.
    m_statusPath = System.getProperty(PROP_STATUS_PATH, "c:/projects/WCM3/testcases/JUnitTestResults/");
    if (!m_statusPath.endsWith("/")) {
      m_statusPath = (m_statusPath += "/");
    }
  }

  //  runs a single test in this class
  protected abstract void runTest();

  /** check the returned response code	 */
  protected void checkResponseCode(IResponse response, int expected) {
    // -1 fills unused slots and is left out of the failure message.
    checkResponseCode(response, expected, -1, -1);
  }

  /** check the returned response code against both expected response codes	 */
  protected void checkResponseCode(IResponse response, int expected1, int expected2) {
    checkResponseCode(response, expected1, expected2, -1);
  }

  /** check the returned response code against all expected response codes	 */
  protected void checkResponseCode(IResponse response, int expected1, int expected2, int expected3) {
    // For example, expecting 201 and 200 but getting 404 fails with "expected response codes (201,
    // 200) got 404".
    int code = response.getStatus();
    if (code != expected1 && code != expected2 && code != expected3) {
      StringBuffer sb = new StringBuffer();
      sb.append("expected response codes (").append(expected1);
      if (expected2 >= 0) {
        sb.append(", ").append(expected2);
        // The third code is listed only when a second one was given.
        if (expected3 >= 0) {
          sb.append(", ").append(expected3);
        }
      }
      sb.append(") got ").append(code);
      Document doc = response.getDocument();
      if (doc != null) {
        sb.append(" with body\n");
        sb.append(DomSerializer.toString(doc, true));
      }
      // Always fails at this point. The response body is included only if it was parsed into a
      // document.
      Assert.assertTrue(sb.toString(), false);
    }
  }

}
