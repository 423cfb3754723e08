/*
 * Abstract JUnit base for WebDAV server tests that sends HTTP requests through an IRequester and
 * checks status codes, headers and XML response bodies. A subclass passes a number and a name to
 * the constructor, must call init before any helper, and implements runTest. Most helpers reset
 * the one shared HttpRequest with clear, then set method, URI, headers and body, perform it and
 * assert on the reply. Response bodies are normalized by the static Xslt and compared with
 * reference files on the classpath; a missing reference is written under the status path, and a
 * mismatch leaves failure and raw copies there. The second-user and admin requesters, the Xslt and
 * the version-history probe result are static, so they are built once and shared by all instances.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomBuilder;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.QualifiedName;
import com.torberel.wcm.protocol.webdav.XsdDataTypes;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.protocol.webdav.repository.WDProperties;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyDef;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.XMLMarkup;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class TestMember extends TestCase
{
  /**
   * Suffix added to a reference file path for the normalized actual output when a comparison
   * fails; creating a new reference deletes any leftover file with this suffix.
   */
  public static final String FAILURE_EXT = ".failure";
  /**
   * Prefix of the file under statusPath that receives the serialized, untransformed response
   * document when a comparison fails.
   */
  public static final String UNTRANSFORMED_PREF = "raw-";
  public static final String PROP_NORMALIZE_PATH = "normalizerPath";
  /**
   * Names of system properties read in init; statusPath has a fixed default directory and
   * statusFlavour defaults to null, and both get a trailing slash there.
   */
  public static final String PROP_STATUS_PATH = "statusPath";
  public static final String PROP_STATUS_FLAVOUR = "statusFlavour";
  /**
   * Shared normalizer built by the first init call and reused by every later instance, so it keeps
   * the local part and user ids given at that first call.
   */
  protected static Xslt m_xslt = null;
  /**
   * Built lazily under the class lock and shared by all test instances, so each user gets one
   * requester for the whole run.
   */
  private static IRequester requester2 = null;
  private static IRequester adminRequester = null;
  /**
   * Name passed to the constructor; clear puts it into a trace header on every request.
   */
  private String testName = null;
  protected int nr = 0;
  /**
   * Server prefix that removeProtocolAndBase strips from absolute URIs found in headers and hrefs;
   * null until init runs.
   */
  private String base = null;
  protected IRequesterFactory m_factory;
  protected IRequester requester;
  /**
   * The one request object reused by all helpers; each helper calls clear before setting its own
   * method, so a helper call overwrites whatever the caller had set up.
   */
  protected HttpRequest request;
  /**
   * Collection under test; setRelativeURI and vhrPreserved append their paths to it.
   */
  private String localPart = null;
  protected String servletPath = null;
  protected String statusPath;
  protected String statusFlavour;
  protected String m_userid = null;
  protected String m_userid2 = null;
  protected String m_admin = null;
  /**
   * Zero-padding formats, e.g. the number 7 is formatted as 007 and 07.
   */
  protected static final DecimalFormat THREEDIGITS = new DecimalFormat("000");
  protected static final DecimalFormat TWODIGITS = new DecimalFormat("00");
  /**
   * The user agent which will annotate the request if the value is non-null
   */
  private static String UA = System.getProperty("userAgent", null);
  /**
   * Flag which determines if the current identifier shall be printed.
   */
  private static boolean LOGIT = "true".equals(System.getProperty("logIdentifier", "false"));
  /**
   * Selects every property element inside a propstat whose status text contains 200, across all
   * responses; getProperty uses it to find a reported value.
   */
  private static final DomPath DP_propsPath = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
  /**
   * Same selection for propstats whose status contains 404, so getProperty can tell a missing
   * property apart from one that was not reported at all.
   */
  private static final DomPath DP_propsNfPath = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'404')]/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
  /**
   * Cached result of vhrPreserved; null means not yet probed, and once set it holds for every
   * instance of the class.
   */
  private static Boolean VHR_PRESERVED = null;

  /**
   * The Integer is unboxed with intValue, so a null number throws here.
   */
  public TestMember(Integer nr, String s)
  {
    super(s);
    testName = s;
    this.nr = nr.intValue();
  }

  /**
   * Resets the request and re-adds the per-request headers: a trace header holding the test name
   * plus base and local part, and the user agent when the userAgent system property is set. Before
   * init, base and local part are null and appear as the text null.
   */
  public void clear(HttpRequest req)
  {
    req.clear();
    req.setHeader("x-greenbytes",  testName + " [" + getBase() + getLocalpart() + "]");
    if (UA != null) {
      req.setHeader("user-agent", UA);
    }
  }

  public String getBase() {
    return base;
  }

  public String getLocalpart() {
    return localPart;
  }

  public String getBaseAndLocalpart() {
    return base + localPart;
  }

  /**
   * Exact string equality: differences in case, escaping or a trailing slash count as different
   * URIs.
   */
  public boolean sameURI(String uri1, String uri2) {
    return uri1.equals(uri2);
  }

  /**
   * Strips base when the URI starts with it, e.g. with base B the URI B/a/b becomes /a/b; any
   * other URI comes back unchanged. String.startsWith throws on a null base, so this needs init
   * first.
   */
  public String removeProtocolAndBase(String uri) {
    return (uri.startsWith(getBase()))
        ? uri.substring(getBase().length())
        : uri;
  }

  /**
   * Fails the test when the Location header is absent; otherwise returns it relative to base.
   */
  public String getRelativeUriFromLocationHeader(IResponse response) {
    String loc = response.getHeader("Location");
    assertTrue("location header missing", loc != null);
    return removeProtocolAndBase(loc);
  }

  public String getRelativeUriFromContentLocationHeader(IResponse response) {
    String loc = response.getHeader("Content-Location");
    assertTrue("'Content-Location' header missing", loc != null);
    return removeProtocolAndBase(loc);
  }

  /**
   * The passed element should represent a property which holds a single href.
   */
  public String getRelativeUriFromPropertyHrefs(Element container) {
    assertTrue(container != null);
    // Fails unless the container holds exactly one href, then returns that href relative to base.
    Set hrefs = DomElement.getHrefs(container);
    assertTrue("" + new Name(container) + " must contain exactly one DAV:href", hrefs.size() == 1);
    return removeProtocolAndBase((String) hrefs.iterator().next());
  }

  /**
   * The passed element should represent a property which holds any number of hrefs.
   */
  public Set getRelativeUrisFromPropertyHrefs(Element container) {
    // Each href is made relative to base; hrefs that become the same relative URI collapse into
    // one set entry, and a container without hrefs yields an empty set.
    Set result = new HashSet();
    assertTrue(container != null);
    Set hrefs = DomElement.getHrefs(container);
    for (Iterator it = hrefs.iterator(); it.hasNext();) {
      result.add(removeProtocolAndBase((String) it.next()));
    }
    return result;
  }

  /**
   * The argument is appended directly to the local part, so it must carry its own separator.
   */
  public void setRelativeURI(String uri) {
    request.setURI(getLocalpart() + uri);
  }

  /**
   * Must run before any request helper: it stores the target and user, creates the shared
   * HttpRequest for localpart, reads the second-user and admin ids and the status directories from
   * system properties, and builds the shared Xslt on first use.
   */
  public void init(IRequesterFactory factory, IRequester rqstr, String bas, String localpart, String svltpath, String userid) {
    m_factory = factory;
    base = bas;
    localPart = localpart;
    servletPath = svltpath;
    requester = rqstr;
    request = new HttpRequest(localpart);
    // clear reads base and local part for the trace header, so it has to follow their assignment.
    clear(request); // MUST be set up by this moment.. 
    request.setURI(localpart);
    m_userid = userid;
    // Null when the user2 property is unset.
    m_userid2 = System.getProperty("user2");
    m_admin = System.getProperty("adminuser");
    statusPath = System.getProperty(PROP_STATUS_PATH, "c:/projects/WCM3/testcases/JUnitTestResults/");
    statusFlavour = System.getProperty(PROP_STATUS_FLAVOUR, null);
    // The trailing slash lets reference names be joined directly, e.g. a status path ending in
    // results plus a.xml gives results/a.xml.
    if ( ! statusPath.endsWith("/") ) {
      statusPath += "/";
    }
    if ((statusFlavour != null) && !statusFlavour.endsWith("/")) {
      statusFlavour += "/";
    }
    // Only the first instance to reach this point builds the normalizer.
    if ( m_xslt == null ) {
      // the user management repository is two levels above the local part
      RID umrep = RID.getRID(localpart).parent().parent().add("um/");
      m_xslt = new Xslt
        (localpart, 
         umrep.add("users/").toString(), 
         userid, System.getProperty("user2"), 
         umrep.add("groups/").toString());
    }
  }

  /**
   * The class lock makes concurrent tests share one requester for the second user; the context
   * named user2 gets credentials from the user2 and password2 properties only when it is new, so
   * an existing context keeps its earlier user info.
   */
  protected IRequester getSecondRequester() throws WcmException {
    synchronized (TestMember.class) {
      if (requester2 == null) {
        // need new context be able to switch user
        IContext context = m_factory.getContext("user2");
        if(context.isNew()) {
          context.setUserInfo(UserInfo.valueOf(this.m_userid2, System.getProperty("password2")));
        }
        requester2 = m_factory.getRequester(context);
      }
      return requester2;
    }
  }

  /**
   * Same pattern as getSecondRequester with the admin context and the adminuser and adminpassword
   * properties.
   */
  protected IRequester getAdminRequester() throws WcmException {

    synchronized (TestMember.class) {
      if (adminRequester == null) {
        // need new context be able to switch user
        IContext context = m_factory.getContext("admin");
        if(context.isNew()) {
          context.setUserInfo(UserInfo.valueOf(this.m_admin, System.getProperty("adminpassword")));
        }
        adminRequester = m_factory.getRequester(context);
      }
      return adminRequester;
    }
  } 

  /**
   * Writes with the platform default charset after creating parent directories; any exception,
   * including a file name with no parent directory, is only printed to stderr, so writing a result
   * file never fails the test.
   */
  private void writeToFile(String contents, String filename) {
    System.err.println("Creating response file: " + filename);
    try {
      // provide store location, create directories if necessary
      File file = new File(filename);
      File parent = file.getParentFile();
      parent.mkdirs();

      // open file for writing (binary)
      FileOutputStream f = new FileOutputStream(filename);

      // store document into file (using the platform default charset)
      f.write(contents.getBytes());

      f.close();
    }
    catch (Exception e) {
      System.err.println("could not write response to file: " + e.toString());
    }
  }

  /**
   * Reads the whole stream in 64 KiB chunks and decodes it with the default charset; a null stream
   * (resource not found) or a read error gives null, which checkResponseDocument treats as no
   * reference file.
   */
  private String readFromFile(InputStream f) {
    if (f == null) {
      return null;
    }
    try {
      // read from stream
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // let's loop with buffered read/write operations
      byte[] buffer = new byte[64 * 1024];
      int len = 0;
      while ((len = f.read(buffer)) != -1) {
        bos.write(buffer, 0, len);
      }
      f.close();
      return bos.toString();
    }
    catch (Exception e) {
      System.err.println("could not read response from file: " + e.toString());
    }
    return null;
  }

  /**
   * Multistatus shortcuts expecting 207; the variants differ in whether nodes matched by remove
   * are deleted first and in the sort flag handed to the normalizer.
   */
  protected IResponse checkMultistatus(String body, String expected, DomPath remove) throws WcmException {
    return checkStatusAndBody(207/* multistatus */, body, expected, remove, true);
  }

  protected IResponse checkMultistatus(String body, String expected) throws WcmException {
    return checkStatusAndBody(207/* multistatus */, body, expected, null, true);
  }

  protected IResponse checkMultistatusUnsorted(String body, String expected) throws WcmException {
    return checkStatusAndBody(207/* multistatus */, body, expected, null, false);
  }

  /**
   * Drops every carriage return and makes sure the text ends in a newline, e.g. a\r\nb becomes
   * a\nb\n and a\n is unchanged, so CRLF and LF files compare equal; empty input becomes a single
   * newline.
   */
  private String normalizeLineEnds(String inp) {
    StringBuffer s = new StringBuffer("");
    char lastChar = 0;
    // first, remove all \r chars
    for (int i = 0; i < inp.length(); i++) {
      lastChar = inp.charAt(i);
      if (lastChar != '\r') {
        s.append(lastChar);
      }
    }
    // second, add tailing \n
    if (lastChar != '\n') {
      s.append('\n');
    }
    // done
    return s.toString();
  }

  protected IResponse checkStatusAndBody(int expectedStatus, String body, String expected) throws WcmException {
    return checkStatusAndBody(expectedStatus, body, expected, null, true);
  }

  protected IResponse checkStatusAndBody(int expectedStatus, String body, String expected, boolean sortResponses) throws WcmException {
    return checkStatusAndBody(expectedStatus, body, expected, null, sortResponses);
  }

  /**
   * Sends the prepared request with an XML content type and asserts the exact status before
   * comparing the body; the caller must have set method and URI, and a null body leaves whatever
   * body the request already had.
   */
  protected IResponse checkStatusAndBody(int expectedStatus, String body, String expected, DomPath path, boolean sortResponses) throws WcmException {
    request.setHeader("Content-Type", "text/xml");
    if (body != null) {
      request.setBody(body);
    }
    request.expectsResponseDocument(true);
    IResponse response = requester.perform(request);
    assertTrue("expected " + expectedStatus + " return code, got " + response.getStatus(), response.getStatus() == expectedStatus);
    checkResponseDocument(response, expected, path, sortResponses);
    return response;
  }

  protected void checkResponseDocument(IResponse response, String expected, DomPath path) {
    checkResponseDocument(response, expected, path, true);
  }

  /**
   * Compares the normalized response with a reference resource under results/ beside the test
   * class, preferring the statusFlavour subfolder when one is configured. Nodes matched by path
   * are deleted from the response's own document, so the raw copy written on mismatch lacks them
   * too.
   */
  protected void checkResponseDocument(IResponse response, String expected, DomPath path, boolean sortResponses) {
    assertTrue("expected result document, got null", response.hasDocument());
    Document doc = response.getDocument();
    if (path != null) {
      path.deleteNodes(doc);
    }
    String s = m_xslt.transform(doc, sortResponses);
    assertTrue("failed to normalize result document", s != null);
    s = normalizeLineEnds(s);
    String t = null;

    // Ends up pointing at the location of the last lookup tried, which is where a new or rewritten
    // reference goes.
    String filePath = null; // used in case that the file is to be written later
    InputStream referenceResult = null;
    // check for status flavour based expected result file
    if (statusFlavour != null) {
      // The flavour file wins; if it is missing, the plain name below is tried.
      referenceResult = getClass().getResourceAsStream("results/" + statusFlavour + expected);
      filePath = statusPath + statusFlavour + expected;
      t = readFromFile(referenceResult);
    }

    // check for standard expected result file name
    if (t == null) {
      referenceResult = getClass().getResourceAsStream("results/" + expected);
      filePath = statusPath + expected;
      t = readFromFile(referenceResult);
    }
    // With no reference found, the current output becomes the reference under statusPath and the
    // test passes; a stale failure file from an earlier mismatch is removed, and any error doing
    // so is ignored.
    if (t == null) {
      logComment("(creating: " + expected + ")");
      writeToFile(s, filePath);
      // * if the last run failed but we got a reference file already delete
      // the failure
      try {
        File toDelete = new File(filePath + FAILURE_EXT);
        toDelete.delete();
      }
      catch (Exception e) {

      }

    }
    else if (s != null) {
      // now that we have the reference result in any case, normalize it by removing
      // any stray carriage returns
      t = normalizeLineEnds(t);
      // On mismatch the actual output goes to the failure file and the reference, now with
      // normalized line ends, is written to filePath under statusPath, leaving the classpath
      // resource untouched.
      if (!s.equals(t)) {
        // for easier debug store response normalized, reference result file and raw
        // doc
        writeToFile(s, filePath + FAILURE_EXT);
        writeToFile(t, filePath);
        // raw file always goes to status dir
        writeToFile(DomSerializer.toString(doc, true), statusPath + UNTRANSFORMED_PREF + expected);
        // Fails with the whole normalized output in the message.
        assertTrue("multistatus response differs from " + expected + ": " + s, false);
      }
    }
  }

  protected void checkResponseCode(IResponse response, int expected) {
    // -1 fills unused slots; no HTTP status is negative, so such a slot never matches.
    checkResponseCode(response, expected, -1, -1);
  }

  protected void checkResponseCode(IResponse response, int expected1, int expected2) {
    checkResponseCode(response, expected1, expected2, -1);
  }

  /**
   * Only the first three entries are read; an empty array throws ArrayIndexOutOfBoundsException.
   */
  protected void checkResponseCode(IResponse response, int[] expected) {
    checkResponseCode(response, expected[0], expected.length > 1 ? expected[1] : -1, expected.length > 2 ? expected[2] : -1);
  }

  /**
   * Passes when the status equals any of up to three codes; a 405 also needs a non-empty Allow
   * header, even when 405 was expected. The failure message lists the expected codes and the
   * serialized response document when one was parsed.
   */
  protected void checkResponseCode(IResponse response, int expected1, int expected2, int expected3) {
    int code = response.getStatus();
    if (code == 405) {
      // Allow header MUST be present
      String allow = response.getHeader("Allow");
      assertTrue("allow header must be present when status is NOT ALLOWED", (allow != null) && !"".equals(allow));
    }
    if (code != expected1 && code != expected2 && code != expected3) {
      StringBuffer sb = new StringBuffer();
      sb.append("expected response codes (").append(expected1);
      // The nesting assumes unused slots come last, e.g. (200, -1, 201) prints only 200.
      if (expected2 >= 0) {
        sb.append(", ").append(expected2);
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
      assertTrue(sb.toString(), false);
    }
  }

  /**
   * Requires a DAV error document element with exactly one child of the given name; other children
   * are not checked.
   */
  protected void checkErrorElement(IResponse resp, IName errorName) {
    Document doc = resp.getDocument();
    assertTrue("response document missing", doc != null);
    Element docelem = doc.getDocumentElement();
    assertTrue("expected document element " + Consts.N_error, Consts.N_error.equalsNode(docelem));
    List found = DomElement.getChildren(docelem, errorName);
    assertTrue("expected " + errorName + " missing in error element", found.size() == 1);
  }

  protected void checkStatusAndErrorElement(IResponse resp, int status, IName errorName) {
    assertTrue("expected status: " + status + ", got: " + resp.getStatus(), resp.getStatus() == status);
    checkErrorElement(resp, errorName);
  }

  protected void logIdentifier(String identifier) {
    // Output goes only to stdout and only when the logIdentifier property is true.
    if (LOGIT) {
      System.out.print("[" + identifier + "]");
    }
  }

  protected void logComment(String comment) {
    if (LOGIT) {
      System.out.print("{" + comment + "}");
    }
  }

  // Helper that generates an empty bit of XML for a property
  private static String toXml(Name name) {
    return "<" + name.getLocalName() + " xmlns='" + name.getNamespaceUri() + "'/>";
  }

  /**
   * Sends OPTIONS and splits the Allow header at commas and spaces; assertion true needs the
   * method among the tokens, false needs it absent. Matching is exact and case-sensitive.
   */
  private void assertMethodAllowed(String requestUri, String method, boolean assertion) throws WcmException {
    clear(request);
    request.setMethod("OPTIONS");
    request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
    request.setURI(requestUri);
    IResponse response = requester.perform(request);
    checkResponseCode(response, 200);
    String allow = response.getHeader("allow");
    assertTrue("Allow header must be present in OPTIONS response", allow != null);
    StringTokenizer st = new StringTokenizer(allow, ", ");
    while (st.hasMoreElements()) {
      String s = st.nextToken();
      if (s.equals(method)) {
        if (assertion) {
          // The first matching token decides; later tokens are not examined.
          return;
        }
        else {
          fail("method " + method + " is allowed, but shouldn't be, header was: " + allow);
        }
      }
    }
    if (assertion) {
      fail("method " + method + " isn't allowed, but should be, header was: " + allow);
    }
  }

  protected void assertMethodAllowed(String requestUri, String method) throws WcmException {
    assertMethodAllowed(requestUri, method, true);
  }

  protected void assertMethodNotAllowed(String requestUri, String method) throws WcmException {
    assertMethodAllowed(requestUri, method, false);
  }

  /**
   * Returns the href of each top-level DAV response element in document order, relative to base; a
   * response without exactly one href fails the test.
   */
  protected List getHrefsFromMultistatus(Document doc) {
    List result = new ArrayList();
    List resp = DomElement.getChildren(doc.getDocumentElement(), Consts.N_response);
    for (Iterator it = resp.listIterator(); it.hasNext();) {
      String name = getRelativeUriFromPropertyHrefs((Element) it.next());
      result.add(name);
    }
    return result;
  }

  protected void checkSortedResultSet(IResponse resp, String[] uris) throws Exception {
    checkSortedResultSet(resp, uris, (String) null);
  }

  /**
   * Removes one occurrence of the ignored href and fails if it is absent, then requires the
   * remaining hrefs to equal uris in count and order.
   */
  protected void checkSortedResultSet(IResponse resp, String[] uris, String ignore) throws Exception {
    List hrefs = getHrefsFromMultistatus(resp.getDocument());

    if (ignore != null) {
      assertTrue("result set doesn't contain member to be ignored: " + ignore, hrefs.contains(ignore));
      hrefs.remove(ignore);
    }

    assertTrue("number of search results wrong, got: " + hrefs + ", expected: " + Arrays.asList(uris), hrefs.size() == uris.length);
    Iterator hr = hrefs.iterator();
    for (int i = 0; i < uris.length; i++) {
      String t = hr.next().toString();
      assertTrue("mismatch for entry " + i + ": " + uris[i] + " " + t, t.equals(uris[i]));
    }
  }

  /**
   * Each ignored href removes one occurrence only, so further duplicates of it stay in the list
   * and count.
   */
  protected void checkSortedResultSet(IResponse resp, String[] uris, Set ignore) throws Exception {
    List hrefs = getHrefsFromMultistatus(resp.getDocument());
    if (ignore != null) {
      for (Iterator iter = ignore.iterator(); iter.hasNext();) {
        String href = (String) iter.next();
        assertTrue("result set doesn't contain member to be ignored: " + href, hrefs.contains(href));
        hrefs.remove(href);
      }
    }
    assertTrue("number of search results wrong, got: " + hrefs + ", expected: " + Arrays.asList(uris), hrefs.size() == uris.length);
    Iterator hr = hrefs.iterator();
    for (int i = 0; i < uris.length; i++) {
      String t = hr.next().toString();
      assertTrue("mismatch for entry " + i + ": " + uris[i] + " " + t, t.equals(uris[i]));
    }
  }

  /**
   * Order does not matter here: count and presence are checked, e.g. result [a, a] against
   * expected [a, b] has the right count but fails on b.
   */
  protected void checkResultSet(IResponse resp, String[] uris) throws Exception {
    List hrefs = getHrefsFromMultistatus(resp.getDocument());
    assertTrue("number of search results wrong, got: " + hrefs + ", expected: " + Arrays.asList(uris), hrefs.size() == uris.length);
    for (int i = 0; i < uris.length; i++) {
      assertTrue(uris[i] + " missing from result set", hrefs.contains(uris[i]));
    }
  }

  /**
   * Issues a depth-0 PROPFIND for one property and returns its element from a 200 propstat, or
   * null when it sits in a 404 propstat; any other outcome fails the test.
   */
  protected Element getProperty(String requestUri, Name property) throws WcmException {
    clear(request);
    request.setMethod("PROPFIND");
    request.setURI(requestUri);
    request.setHeader("Depth", "0");
    request.setHeader("Cache-Control", "no-cache");
    request.setHeader("Translate", "f");
    request.setHeader("Apply-To-Redirect-Ref", "t");
    request.expectsResponseDocument(true);
    // Besides the requested property, the propfind carries the two flag elements from Consts as
    // extra children.
    request.setBody("<propfind xmlns='DAV:'><prop><" + property.getLocalName() + " xmlns='" + property.getNamespaceUri() + "'/></prop>" + toXml(Consts.N_SAP_include_hidden_flag) + toXml(Consts.N_SAP_include_protected_flag) + "</propfind>");
    IResponse response = requester.perform(request);
    checkResponseCode(response, 207);
    Document doc = response.getDocument();
    if (doc == null) {
      return null;
    }
    // The 200 list is searched first, so a property reported both ways counts as found.
    List props = DP_propsPath.match(doc);
    for (Iterator it = props.iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      if (property.equalsNode(n)) {
        return (Element) n;
      }
    }
    props = DP_propsNfPath.match(doc);
    for (Iterator it = props.iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      if (property.equalsNode(n)) {
        return null;
      }
    }
    fail("property " + property + " not reported with status 200 or 404: " + DomSerializer.toString(response.getDocument(), true));
    return null;
  }

  /**
   * Builds a PROPPATCH remove for one property and reduces the reply to a DavStatus: a non-207
   * status is returned as is; otherwise the single propstat's code plus the first child of its
   * responsedescription error element, if there is one.
   */
  protected DavStatus removeProperty(String requestUri, IName property) throws WcmException {
    //----------------------- build proppatch body ----------------------------
    // <propertyupdate><remove><prop>
    //   <name xmlns="ns" />
    // </prop></remove></propertyupdate>

    // base XML document
    Document doc = DomBuilder.newDocument(Consts.N_propertyupdate);
    Element set = DomElement.makeNew(doc, Consts.N_remove);
    Element prop = DomElement.makeNew(doc, Consts.N_prop);
    doc.getDocumentElement().appendChild(set);
    set.appendChild(prop);

    // append the property
    prop.appendChild(DomElement.makeNew(doc, property));

    //--- perform request and check result details  ---
    clear(request);
    request.setMethod("PROPPATCH");
    request.setURI(requestUri);
    request.setHeader("x-greenbytes", testName);
    request.setBody((DomSerializer.toString(doc, false)));
    IResponse response = requester.perform(request);
    if (response.getStatus() != 207) {
      // return the alternate status if the method was not processed
      return new DavStatus(response.getStatus());
    }
    // extract the first status element which we find, it should be THE status
    String resptxt = DomSerializer.toString(response.getDocument(), true);
    DomPath propsPath = new DomPath("/D:multistatus/D:response/D:propstat/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    List props = propsPath.match(response.getDocument());
    // Exactly one property element may come back across all responses; its grandparent is the
    // propstat whose status is read.
    assertTrue("response body contains multiple properties: " + resptxt, props.size() == 1);
    Element propstat = (Element) ((Node) props.get(0)).getParentNode().getParentNode();
    List statuss = DomElement.getChildren(propstat, Consts.N_status);
    assertTrue("propstat element should only have one status child element: " + resptxt, statuss.size() == 1);
    Element status = (Element) statuss.get(0);
    HttpStatus wds = new HttpStatus();
    // The status element text is parsed to get the numeric code.
    wds.parse(DomElement.getText(status));

    // if there is a first condition also return this, otherwise just the status
    DomPath DP_conditions = new DomPath("D:responsedescription/D:error/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    List conditions = DP_conditions.match(propstat);
    Name condition = conditions.isEmpty() ? null : new Name((Element) conditions.get(0));
    return new DavStatus(wds.getCode(), condition);
  }

  /**
   * Builds a PROPPATCH set for one value or a List of values and reduces the reply to a DavStatus
   * like removeProperty, optionally checking that the returned XSD type fits the value.
   */
  protected DavStatus setProperty(String requestUri, IName property, Object value, boolean checkTypePreserved) throws WcmException {
    //----------------------- build proppatch body ----------------------------
    // <propertyupdate><set><prop>
    //   <name xmlns="ns">value</name>
    // </prop></set></propertyupdate>

    // base XML document
    Document doc = DomBuilder.newDocument(Consts.N_propertyupdate);
    Element set = DomElement.makeNew(doc, Consts.N_set);
    Element prop = DomElement.makeNew(doc, Consts.N_prop);
    doc.getDocumentElement().appendChild(set);
    set.appendChild(prop);

    // append the property
    // deduct property type from first value
    boolean mv = value instanceof List;
    Object typ = mv ? ((List) value).size() == 0 ? "" : ((List) value).get(0) : value;
    PropertyType ptype = null;
    if (typ instanceof Integer) {
      ptype = PropertyType.INTEGER;
    }
    else if (typ instanceof Long) {
      ptype = PropertyType.LONG;
    }
    else if (typ instanceof Boolean) {
      ptype = PropertyType.BOOLEAN;
    }
    else if (typ instanceof Date) {
      ptype = PropertyType.DATE;
    }
    else if (typ instanceof XMLMarkup) {
      ptype = PropertyType.XML;
    }
    else {
      ptype = PropertyType.STRING;
    }
    IPropertyName pn = new PropertyName(property.getNamespace(), property.getName());
    // Only multi-valued properties get an explicit definition with the derived type; a single
    // value uses the constructor that takes just the value.
    IProperty p = mv ? new Property(pn, new PropertyDef(ptype, mv), (List) value) : new Property(pn, value);
    WDProperties.appendProperty(prop, pn, p, new DateFormat(), null);

    //--- perform request and check result details  ---
    clear(request);
    request.setMethod("PROPPATCH");
    request.setURI(requestUri);
    request.setHeader("x-greenbytes", testName);
    request.setBody((DomSerializer.toString(doc, false)));
    IResponse response = requester.perform(request);
    if (response.getStatus() != 207) {
      // return the alternate status if the method was not processed
      return new DavStatus(response.getStatus());
    }
    // extract the first status element which we find, it should be THE status
    String resptxt = DomSerializer.toString(response.getDocument(), true);
    DomPath propsPath = new DomPath("/D:multistatus/D:response/D:propstat/D:prop/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    List props = propsPath.match(response.getDocument());
    assertTrue("response body contains multiple properties: " + resptxt, props.size() == 1);
    // check if we got the type right:
    QualifiedName xsdTypeInfo = XsdDataTypes.getXsdTypeInfo((Element) props.get(0));
    Element propstat = (Element) ((Node) props.get(0)).getParentNode().getParentNode();
    List statuss = DomElement.getChildren(propstat, Consts.N_status);
    assertTrue("propstat element should only have one status child element: " + resptxt, statuss.size() == 1);
    Element status = (Element) statuss.get(0);
    HttpStatus wds = new HttpStatus();
    wds.parse(DomElement.getText(status));

    // if there is a first condition also return this, otherwise just the status
    DomPath DP_conditions = new DomPath("D:responsedescription/D:error/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    List conditions = DP_conditions.match(propstat);
    Name condition = conditions.isEmpty() ? null : new Name((Element) conditions.get(0));

    // now, does the xsd type fit the value?
    if (checkTypePreserved && wds.getCode() == 200 && condition == null) {
      // emulate the type check: report the type condition unless the returned
      // xsd type matches the type of the value that was set
      condition = DavConditions.N_SAP_property_type_preserved;
      // A multi-valued set passes on an array type; otherwise it falls through to the checks on
      // its first element.
      if (mv && ((com.torberel.wcm.util.name.Name) XsdDataTypes.SOAP_ARRAY).equals(xsdTypeInfo)) {
        condition = null;
      }
      else if (typ instanceof Date && ((com.torberel.wcm.util.name.Name) XsdDataTypes.XSD_DATETIME).equals(xsdTypeInfo)) {
        condition = null;
      }
      else if (typ instanceof Integer && ((com.torberel.wcm.util.name.Name) XsdDataTypes.XSD_INT).equals(xsdTypeInfo)) {
        condition = null;
      }
      else if (typ instanceof Long && ((com.torberel.wcm.util.name.Name) XsdDataTypes.XSD_LONG).equals(xsdTypeInfo)) {
        condition = null;
      }
    }
    return new DavStatus(wds.getCode(), condition);
  }

  /**
   * Compares only the numeric status and ignores any condition.
   */
  protected void setProperty(String requestUri, IName property, Object value, boolean checkTypePreserved, int expected) throws WcmException {
    DavStatus ds = setProperty(requestUri, property, value, checkTypePreserved);
    assertTrue("wrong property status " + ds + ", expected: " + expected, ds.getStatus() == expected);
  }

  /**
   * Compares the whole DavStatus, condition included, through equals.
   */
  protected void setProperty(String requestUri, IName property, Object value, boolean checkTypePreserved, DavStatus expected) throws WcmException {
    DavStatus ds = setProperty(requestUri, property, value, checkTypePreserved);
    assertTrue("wrong property status " + ds + ", expected: " + expected, ds.equals(expected));
  }

  /**
   * Unlocks with the token in angle brackets when one is given, then deletes; neither response is
   * checked, so cleanup goes on whether or not the resource exists or is locked.
   */
  protected void safeDelete(String requestUri, String locktoken) throws WcmException {
    if (locktoken != null) {
      clear(request);
      request.setMethod("UNLOCK");
      request.setURI(requestUri);
      request.setHeader("Lock-Token", "<" + locktoken + ">");
      requester.perform(request);
    }
    clear(request);
    request.setMethod("DELETE");
    request.setURI(requestUri);
    requester.perform(request);
  }

  protected abstract void runTest();

  /**
   * Drops the first and last characters, e.g. <tok> gives tok; the header must be present and
   * contain no space.
   */
  public static String getLockToken(IResponse response) {
    String lt = response.getHeader("Lock-Token");
    assertTrue("lock token header missing", lt != null);
    assertTrue("lock token '" + lt + "' contains blank(s)", -1 == lt.indexOf(" "));
    return lt.substring(1, lt.length() - 1);
  }

  /**
   * Probes once per class whether a version history outlives its versioned resource: creates an
   * empty file, puts it under version control, reads its version-history href, deletes the file,
   * then tries to DELETE the history. A status below 400 there means the history was still
   * present; no history href gives false.
   */
  public boolean vhrPreserved() throws WcmException {
    if (VHR_PRESERVED == null) {
      String vhr = null;
      // * first, create a test file
      clear(request);
      request.setMethod("PUT");
      request.setURI(localPart + "/vcrtest");
      request.setBody("");
      IResponse response = requester.perform(request);
      checkResponseCode(response, 200, 201);
      // * next, put it under version control
      clear(request);
      request.setMethod("VERSION-CONTROL");
      request.setURI(localPart + "/vcrtest");
      requester.perform(request);
      response = requester.perform(request);
      // fetch the version history of the test file
      Element e = getProperty(localPart + "/vcrtest", Consts.N_version_history);
      if (e != null) {
        vhr = getRelativeUriFromPropertyHrefs(e);
      }
      //  * delete the test file
      clear(request);
      request.setMethod("DELETE");
      request.setURI(localPart + "/vcrtest");
      response = requester.perform(request);
      // The file must delete with 204, otherwise the probe fails the calling test and leaves the
      // cache unset.
      checkResponseCode(response, 204);
      // * probe for the vhr
      if (vhr != null) {
        clear(request);
        request.setMethod("DELETE");
        request.setURI(vhr);
        response = requester.perform(request);
        // The probe itself deletes the history, so a later call relies on the cached value, not on
        // a fresh probe.
        VHR_PRESERVED = response.getStatus() < 400 ? Boolean.TRUE : Boolean.FALSE;
      }
      else {
        VHR_PRESERVED = Boolean.FALSE;
      }
    }
    return VHR_PRESERVED.booleanValue();
  }
}
