/*
 * Runs one numbered WebDAV PROPFIND check per instance against the web-crawl and fixed-system
 * collections, with the constructor number choosing both the description and the case in runTest.
 * Each run clears the inherited request and sets method PROPFIND with Depth 1. Most cases then
 * send a request body through checkMultistatus, naming a numbered response file. The others fetch
 * a single property through getProperty and assert on its DOM content, while case 12 performs the
 * request itself and scans the returned hrefs. Any exception becomes a JUnit failure that carries
 * the full stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebPropfindTest extends TestMember
{
  /**
   * Pads the test number to three digits for the response file name, so test 7 gives
   * "WEBPROPFIND-007.txt".
   */
  private static DecimalFormat m_threeDigits = new DecimalFormat("000");

  /**
   * Entry n describes test n, and the array length sets NrOfTests, so a new test needs both an
   * entry here and a matching case in runTest.
   */
  private static final String[] desc =
    {
    "00 PROPFIND with /webcrawl/arabic.html",
    "01 PROPFIND with /webcrawl/china.html",
    "02 PROPFIND with /webcrawl/cnn.html",
    "03 PROPFIND with /webcrawl/greenbytes.html",
    "04 PROPFIND with /webcrawl/japanese.html",
    "05 PROPFIND with /webcrawl/selfhtml.html",
    "06 PROPFIND with /webcrawl/spiegel.html",
    "07 PROPFIND with /webcrawl/thainews.html",
    "08 PROPFIND with /webcrawl/sql92.html",
    "09 PROPFIND root with fixed systems (/webfix)",
    "10 PROPFIND with /sgb/ (https://www.greenbytes.de)",
    "11 PROPFIND with /sgb-proxy/ (https://www.greenbytes.de with proxy)",
    "12 PROPFIND root with dynamic systems (/web)",
    "13 PROPFIND with /webcrawl/location.html (JavaScript)",
    "14 extract DAV:getlastmodified from /webcrawl/metaextract.html",
    "15 extract dcmi:creator from /webcrawl/metaextract.html",
    "16 extract dcmi:language from /webcrawl/metaextract.html",
    "17 check LINK/@href extraction /webcrawl/metaextract.html",
    "18 check links from aliases.html",
    "19 PROPFIND with /webcrawl/SPIEGEL.html",
    "20 PROPFIND case-insensitive lookup (/webFix2)"
    };

  /**
   * WebTestSuite.suite reads this field by name through reflection and calls getInt(null) on it,
   * so it must stay a public static int.
   */
  public static int NrOfTests = desc.length;

  /**
   * Selects every href of every response in a multistatus body; case 12 uses it to list the
   * returned members.
   */
  private static final DomPath DP_href;
  static
  {
    // Copies the default bindings before adding the sap prefix, so
    // DomPath.DEFAULT_NAMESPACE_BINDINGS itself is left unchanged.
    Map nsmap = new HashMap(DomPath.DEFAULT_NAMESPACE_BINDINGS);
    nsmap.put("sap", "http://torberel.com/xmlns/cm");
    DP_href = new DomPath("/D:multistatus/D:response/D:href", nsmap);
  }

  /**
   * Request body asking for all properties; used by the cases that compare against a stored
   * response file.
   */
  private static final String ALLPROPS
    = "<propfind xmlns='DAV:'><allprop /></propfind>";
  /**
   * Request body asking only for displayname, used for the collection roots in cases 9 and 20.
   */
  private static final String DISPNAME
    = "<propfind xmlns='DAV:'><prop><displayname/></prop></propfind>";

  public WebPropfindTest(Integer nr)
  {
    // A null nr throws NullPointerException here, and a number outside 0 to desc.length - 1 throws
    // ArrayIndexOutOfBoundsException, so no instance exists for a case without a description.
    super(nr, desc[nr.intValue()]);
  }

  protected void runTest()
  {
    try
    {
      String respfile = "WEBPROPFIND-" + m_threeDigits.format(nr) + ".txt";
      // Clears m_request before the method and headers are set, so settings from an earlier use of
      // the request do not reach this case.
      this.clear(this.m_request);
      this.m_request.setMethod("PROPFIND");
      // Depth 1 covers the target and its immediate children.
      this.m_request.setHeader("Depth", "1");

      switch (nr)
      {
      case 0:
        m_request.setURI(m_localpart + "/webcrawl/arabic.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 1:
        m_request.setURI(m_localpart + "/webcrawl/china.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 2:
        m_request.setURI(m_localpart + "/webcrawl/cnn.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 3:
        m_request.setURI(m_localpart + "/webcrawl/greenbytes.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 4:
        m_request.setURI(m_localpart + "/webcrawl/japanese.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 5:
        m_request.setURI(m_localpart + "/webcrawl/selfhtml.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 6:
        m_request.setURI(m_localpart + "/webcrawl/spiegel.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 7:
        m_request.setURI(m_localpart + "/webcrawl/thainews.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 8:
        m_request.setURI(m_localpart + "/webcrawl/sql92.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 9:
        m_request.setURI(m_localpart + "/webfix");
        // Cases 9 and 20 send no-cache when they query a collection root.
        m_request.setHeader("cache-control", "no-cache");
        checkMultistatus(DISPNAME, respfile);
        break;
      case 10:
        {
          // Passes only if the embedded-links property exists and has at least one href child; the
          // null test comes first, so a missing property fails the assertion instead of throwing.
          Element prop = getProperty(m_localpart + "/sgb",
                                     new Name("http://torberel.com/xmlns/cm",
                                              "embedded-links"));
          Assert.assertTrue("page does not contain any links: /sgb",
                            (prop != null &&
                             !DomElement.getChildren(prop, Consts.N_href).
                             isEmpty()));
        }
        break;
      case 11:
        {
          Element prop = getProperty(m_localpart + "/sgb-proxy",
                                     new Name("http://torberel.com/xmlns/cm",
                                              "embedded-links"));
          Assert.assertTrue("page does not contain any links: /sgb-proxy",
                            (prop != null &&
                             !DomElement.getChildren(prop, Consts.N_href).
                             isEmpty()));
        }
        break;
      case 12:
        {
          m_request.setURI(m_localpart + "/web");
          // Asks the requester to parse the body, so getDocument can return the multistatus DOM
          // checked below.
          m_request.expectsResponseDocument(true);
          IResponse response = m_requester.perform(this.m_request);
          // 207 is the WebDAV Multi-Status code.
          checkResponseCode(response, 207);
          Document doc = response.getDocument();
          Assert.assertTrue("responses did not contain document",
                            doc != null);
          Node[] nodes = DP_href.matchNodes(doc);
          // The failure message includes the serialized response, so a short listing can be
          // inspected from the test report.
          Assert.assertTrue("responses did not contain at least 3 hrefs: "
                            + DomSerializer.toString(doc, true),
                            nodes.length >= 3);

          // Starts with the two required member names and removes each one when an href ending in
          // it is seen; removing a name twice does nothing, so duplicate hrefs are harmless. The
          // test passes only if the list ends empty.
          List missing = new ArrayList(17);
          missing.add("onvista");
          missing.add("cvs.greenbytes.de");

          for (int i = 0; i < nodes.length; i++)
          {
            String ref = DomElement.getText(nodes[i]);
            // hrefs without text are skipped rather than passed to endsWith.
            if (ref == null) continue;
            if (ref.endsWith("onvista"))
            {
              missing.remove("onvista");
            }
            else if (ref.endsWith("cvs.greenbytes.de"))
            {
              missing.remove("cvs.greenbytes.de");
            }
          }
          Assert.assertTrue("missing children: " + missing, missing.isEmpty());
        }
        break;
      case 13:
        m_request.setURI(m_localpart + "/webcrawl/location.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 14:
        {
          Element prop = getProperty(m_localpart + "/webcrawl/metaextract.html",
                                     Consts.N_getlastmodified);
          String lastmod = DomElement.getText(prop);
          // The literal is the receiver of equals, so a null lastmod fails the assertion instead
          // of throwing.
          Assert.assertTrue("failed to extract lastmodified date",
                            "Mon, 28 Jul 2003 08:50:34 GMT".equals(lastmod));
        }
        break;
      case 15:
        {
          Name pn = new Name("http://purl.org/dc/elements/1.1/", "creator");
          // The "*" path is applied to the property element, and the number of matches is
          // asserted: two for creator here, one for language in case 16.
          DomPath dp = new DomPath("*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
          Element prop = getProperty(m_localpart + "/webcrawl/metaextract.html",
                                     pn);
          Assert.assertTrue(prop != null);
          List children = dp.match(prop);
          Assert.assertTrue(children.size() == 2);
        }
        break;
      case 16:
        {
          Name pn = new Name("http://purl.org/dc/elements/1.1/", "language");
          DomPath dp = new DomPath("*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
          Element prop = getProperty(m_localpart + "/webcrawl/metaextract.html",
                                     pn);
          Assert.assertTrue(prop != null);
          List children = dp.match(prop);
          Assert.assertTrue(children.size() == 1);
          // Besides the single match, the language property must carry the scheme.0 attribute in
          // the rfc2731 namespace with the value rfc1766.
          Assert.assertTrue(
            prop.getAttributeNS("http://torberel.com/xmlns/" +
                                "cm/rfc2731", "scheme.0").equals("rfc1766"));
        }
        break;
      case 17:
        {
          Name pn = new Name("http://torberel.com/xmlns/cm", "embedded-links");
          Element prop = getProperty(m_localpart + "/webcrawl/metaextract.html",
                                     pn);
          Assert.assertTrue(prop != null);
          String s = DomSerializer.toString(prop, false);
          Assert.assertTrue("must contain copyright link",
                            s.indexOf("copyright.asp") >= 0);
          Assert.
            assertTrue("must not contain DC namespace link",
                       s.indexOf("http://purl.org/dc/elements/1.1/") < 0);
        }
        break;
      case 18:
        m_request.setURI(m_localpart + "/webcrawl/aliases.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 19:
        // Case 19 repeats case 6 with an upper-case file name, and case 20 repeats case 9 against
        // /webFix2.
        m_request.setURI(m_localpart + "/webcrawl/SPIEGEL.html");
        checkMultistatus(ALLPROPS, respfile);
        break;
      case 20:
        m_request.setURI(m_localpart + "/webFix2");
        m_request.setHeader("cache-control", "no-cache");
        checkMultistatus(DISPNAME, respfile);
        break;
      }
    }
    catch (Exception ex)
    {
      // The trace goes to stderr and into the failure message, so it shows up both in the console
      // and in the JUnit report.
      ex.printStackTrace(System.err);
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }
}
