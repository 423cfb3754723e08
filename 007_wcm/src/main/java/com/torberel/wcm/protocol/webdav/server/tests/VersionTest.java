/*
 * Runs a numbered series of DeltaV versioning checks against a WebDAV server, one check per
 * VersionTest instance chosen by the number passed to the constructor. runTest switches on that
 * number, fills the inherited request object, sends it through the requester and asserts status
 * codes, DAV error elements, property values or whole multistatus bodies compared with per-test
 * response files. The checks must run in ascending order: test 0 creates the versioning collection
 * and the version-controlled resource.txt, later tests check it out, in and back, and the final
 * cleanup entry deletes what earlier tests created. Static fields carry URIs, the LABEL capability
 * flag and collected version-history URIs from one instance to the next.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.protocol.webdav.dompath.DomPathAssertionFailedException;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance runs exactly one numbered step, so anything a later step needs from an earlier one
 * has to live in the static fields below rather than in instance fields.
 */
public class VersionTest extends TestMember
{

  /**
   * Descriptions indexed by test number; the array position is the number runTest switches on, so
   * an entry must never be removed or reordered without renumbering the switch cases. The last
   * entry has no case of its own and reaches the default branch, which does the cleanup.
   */
  private final static String[] desc = {
    "00 VS Setting up Versioning",
    "01 VS CHECKOUT resource",
    "02 VS PUT new content resource",
    "03 VS CHECKIN resource",
    "04 VS check content of resource",
    "05 VS CHECKOUT again resource",
    "06 VS PUT new content resource",
    "07 VS UNCHECKOUT resource",
    "08 VS check content of resource",
    "09 VS CHECKIN of checked in resource",
    "10 VS PUT without checkout in resource",
    "11 VS check content of resource",
    "12 VS CHECKOUT twice of resource",
    "13 VS REPORT version-tree of resource",
    "14 VS PROPFIND resource checkout-set", 
    "15 VS PROPFIND resource-version checkout-set",
    "16 VS (unused)",
    "17 VS CHECKIN with wrong expected checkinUri",
    "18 VS CHECKIN with correct expected checkinUri",
    "19 VS CHECKOUT with compute-checkin-Uri",
    "20 VS checked-out property after checkout",
    "21 VS DELETE version while being checked out",
    "22 VS REPORT version tree of version resource",
    "23 VS retry DELETE after CHECKIN",
    "24 VS REPORT version-tree of versionable but non-versioned resource",
    "25 VS REPORT expand-property on VCR",
    "26 VS REPORT with wrong report name",
    "27 VS PUT/PROPPATCH on version resource",
    "28 VS COPY/Overwrite-T on version resource",
    "29 VS COPY/Overwrite-F on version resource",
    "30 VS COPY/Overwrite-F collection to collection",
    "31 VS COPY/Overwrite-T collection to collection",
    "32 VS LABEL - OPTIONS must not return label feature",
    "33 VS LABEL - PROPFIND DAV:supported-method-set",
    "34 VS LABEL non-versioned resource",
    "35 VS add one label on resource",
    "36 VS add same label again",
    "37 VS add same label on parent collection",
    "38 VS add new label on parent collection",
    "39 VS checkout one resource",
    "40 VS try to label checked-out version",
    "41 VS checkin one resource",
    "42 VS set existing label on parent collection",
    "43 VS remove a label on parent collection",
    "44 VS report expand-property on versioned resource",
    "45 VS test CHECKIN keep-checked-out",
    "46 VS REPORT labeled-version",
    "47 VS copy version",
    "48 VS PROPPATCH on auto-versioned resource",
    "49 VS create vcr with three versions, add labels only differing by leading/trailing blank on different versions",
    "50 VS add labels only differing by leading/trailing blank on the same version",
    "51 VS report labels only differing by leading/trailing blank on the same version",
    "52 VS DELETE versions descending",
    "53 VS DELETE versions ascending",
    "54 VS delete root version after deleting it's unique successor",
    "   VS cleanup"
  };

  /**
   * Count of runnable steps: the entries 00 through 54 plus the cleanup entry give 56, so valid
   * numbers are 0 to 55 and 55 selects cleanup.
   */
  public final static int NrOfTests = desc.length;


  /**
   * The number selects both the description and the switch case; a value outside 0 to NrOfTests -
   * 1 makes the array access throw ArrayIndexOutOfBoundsException before any request is built.
   */
  public VersionTest( Integer nr )
  {
    super( nr, desc[nr.intValue()] );
  }

  /**
   * Expected bodies for later GET checks: CONTENT_1 is the root version, CONTENT_2 is written
   * while checked out in test 2 and must survive the discarded CONTENT_IGNORED of test 6, and
   * CONTENT_3 is written without a CHECKOUT in test 10.
   */
  private final static String CONTENT_1 = "this is the content of the first version (VS 00)   x";
  private final static String CONTENT_2 = "this is the content of the second version (VS 02)  xx";
  private final static String CONTENT_3 = "this is the content of the third version (VS 10)   xxxx";
  private final static String CONTENT_IGNORED = "this is the content of the ignored version (VS 06) xxxxx";

  /**
   * Selects the checked-out href only from propstat blocks whose status contains 200, so a 404
   * propstat for a missing checked-out property yields no match instead of an empty href.
   */
  private final static DomPath DP_co_href = new DomPath( "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:checked-out/D:href",
                                                         DomPath.DEFAULT_NAMESPACE_BINDINGS );
  /**
   * Same status filter for checked-in hrefs; used with a Depth 1 PROPFIND, so it counts one match
   * per collection member that reports a checked-in version.
   */
  private final static DomPath DP_checked_in = new DomPath( "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:checked-in/D:href",
                                                            DomPath.DEFAULT_NAMESPACE_BINDINGS );
  /**
   * No status filter here: a LABEL entry inside any propstat of the supported-method-set counts as
   * reported.
   */
  private final static DomPath DP_s_m_s_label = new DomPath( "/D:multistatus/D:response/D:propstat/D:prop/D:supported-method-set"
                                                             + "/D:supported-method[@name = 'LABEL']",
                                                             DomPath.DEFAULT_NAMESPACE_BINDINGS );

  /**
   * Location of the first version created by VERSION-CONTROL in test 0; test 1 reads its
   * checkout-set.
   */
  private static String rootVersion = null;
  /**
   * Only assigned by test 19 when the CHECKOUT response carries an expected-version-URI; while it
   * is still null, test 18 falls back to a plain CHECKIN.
   */
  private static String expectedUri = null;
  /**
   * Version URI taken from the checked-out property in tests 15 and 20; tests 21 to 23 use it to
   * try deleting the version the resource was checked out from.
   */
  private static String checkedOutUri = null;
  /**
   * Location header of a CHECKIN, set in test 3 and replaced in test 45; it may be an absolute
   * URI, which is why tests 27 and 47 strip it down to a path before sending.
   */
  private static String someVersionUri = null;
  /**
   * Set in test 32 from the Allow header; every LABEL-dependent step (33 to 44, 46 and 49 to 51)
   * does nothing when it is false, so those steps silently pass on servers without LABEL.
   */
  private static boolean hasLabelMethod;
  /**
   * Version-history URIs of every resource put under version control here; the cleanup step
   * deletes each one. A set is used so a history recorded twice is only deleted once.
   */
  private static Set vhrs = new HashSet();

  /**
   * Builds and sends the requests of the step selected by super.nr and asserts their outcome.
   * Every exception, including assertion-related ones thrown by the DomPath helpers and I/O
   * errors, ends in the catch at the bottom and becomes a test failure carrying the full stack
   * trace.
   */
  protected void runTest()
  {
    // The identifier is logged only once per series, on the setup step.
    if ( super.nr == 0 )
    {
      super.logIdentifier( "VS" );
    }
    
    // Name of the stored expected response for this step, built from the step number, e.g. step 7
    // gives VERSIONING-07 with a .txt suffix when TWODIGITS pads to two digits; checkMultistatus
    // and checkResponseDocument compare server output against it.
    String respfile = new StringBuffer().append( "VERSIONING-" ).append( TestMember.TWODIGITS.format( super.nr ) ).append( ".txt" ).toString();
    try
    {
      // simple tests
      this.clear( super.request );
      // Declared once for all cases so each branch can reuse them; vhr holds a version-history
      // property element, href a single matched DAV href.
      IResponse response;

      Element vhr;
      String content;
      Element href;

      // Each case reuses the single super.request object; setters only overwrite what they set, so
      // multi-request cases clear it between requests to keep a Depth header or body from a
      // previous request out of the next one.
      switch ( super.nr )
      {
        // Builds the fixture for the whole series: MKCOL the collection, PUT the first content,
        // give it a comment, confirm VERSION-CONTROL is allowed, then put it under version
        // control. Each step expects the creation or multistatus code, so rerunning it on a server
        // where the collection already exists fails at the first request.
        case 0: // SETTING UP VERSIONING
          super.request.setMethod( "MKCOL" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( CONTENT_1 );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "PROPPATCH" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<propertyupdate xmlns='DAV:'><set><prop><comment xml:lang='en'>" + "Initial version put under version control" + "</comment></prop></set></propertyupdate>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );

          this.clear( super.request );
          super.request.setMethod( "OPTIONS" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          String allow = response.getHeader( "Allow" );
          // An absent Allow header makes indexOf throw, which the outer catch turns into a failure
          // as well.
          assertTrue( new StringBuffer().append( "VERSION-CONTROL missing in Allow Header: " ).append( allow ).toString(), allow.indexOf( "VERSION-CONTROL" ) >= 0 );

          this.clear( super.request );
          super.request.setMethod( "VERSION-CONTROL" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );
         
          // The Location of the VERSION-CONTROL response is the root version; test 1 needs it to
          // read that version's checkout-set.
          rootVersion = this.getRelativeUriFromLocationHeader( response );

          // The version history is recorded only when the property was returned, so servers that
          // do not report it are not asked to delete a null URI during cleanup.
          vhr = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString(), Consts.N_version_history );
          if ( null != vhr )
          {
            vhrs.add( getRelativeUriFromPropertyHrefs( vhr ) );
          }
          
          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          // The comment set by the PROPPATCH above must appear on the root version in the stored
          // version-tree response.
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );
          break;

        // After CHECKOUT the root version must list resource.txt in its DAV checkout-set, compared
        // as a path relative to the server, i.e. local part plus /versioning/resource.txt.
        case 1: // CHECKOUT resource
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );

          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );

          // rootVersion is static, so the value set by test 0 in another instance is what is read
          // here; running test 1 alone would pass null.
          Element cos = getProperty( this.rootVersion, Consts.N_checkout_set );
          String cor = getRelativeUriFromPropertyHrefs( cos );
          assertTrue( cor.equals( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() ) );
          break;

        // Resource is checked out from test 1, so a plain PUT replaces content and answers 200
        // rather than 201 because the resource already exists.
        case 2: // PUT new content resource
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( CONTENT_2 );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          break;

        // The comment is changed while still checked out so that it ends up on the new version;
        // CHECKIN then must answer 201 with a Location for that new version.
        case 3: // CHECKIN resource
          this.clear( super.request );
          super.request.setMethod( "PROPPATCH" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<propertyupdate xmlns='DAV:'><set><prop><comment xml:lang='de'>Checkin-Testcase 3</comment></prop></set></propertyupdate>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );

          this.clear( super.request );
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );
          // Kept for tests 27 and 47, which act on this version resource directly.
          someVersionUri = response.getHeader( "Location" );
          assertTrue( "Location header after CHECKIN missing", someVersionUri != null );
          
          
          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );
          break;

        // The checked-in state after test 3 must serve CONTENT_2, the body written while checked
        // out.
        case 4: // GET 2-nd content resource
          super.request.setMethod( "GET" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.expectsResponseStream( true );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          content = this.getContent( response.getStream() );
          assertTrue( new StringBuffer().append( "unexpected content: " ).append( content ).toString(), CONTENT_2.equals( content ) );
          break;

        // Checks the resource out again so test 6 can write content that test 7 then discards.
        case 5: // CHECKOUT again
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          break;

        // CONTENT_IGNORED must never be returned by a later GET; test 7 and test 8 both expect
        // CONTENT_2.
        case 6: // PUT content to be ignored
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( CONTENT_IGNORED );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          break;

        // UNCHECKOUT discards the working content from test 6 and must restore CONTENT_2; the
        // second UNCHECKOUT must then fail with 409 and the
        // must-be-checked-out-version-controlled-resource condition because the resource is
        // already checked in.
        case 7: // UNCHECKOUT
          this.clear( super.request );
          super.request.setMethod( "UNCHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );

          this.clear( super.request );
          super.request.setMethod( "GET" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.expectsResponseStream( true );
          // Adds a Translate header with value f for this GET only; the following clear removes it
          // before the REPORT.
          super.request.setHeader( "Translate", "f" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          content = this.getContent( response.getStream() );
          assertTrue( new StringBuffer().append( "unexpected content: " ).append( content ).toString(), CONTENT_2.equals( content ) );

          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );

          this.clear( super.request );
          super.request.setMethod( "UNCHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response,
                                           409,
                                           DavConditions.N_must_be_checked_out_version_controlled_resource );
          break;

        case 8: // GET 2-nd content resource's content
          super.request.setMethod( "GET" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.expectsResponseStream( true );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          content = this.getContent( response.getStream() );
          assertTrue( new StringBuffer().append( "unexpected content: " ).append( content ).toString(), CONTENT_2.equals( content ) );
          break;

        // The resource is checked in after test 7, so a CHECKIN must be refused with 409 and the
        // version tree must match the stored response unchanged.
        case 9: // CHECKIN again should fail!
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 409 );

          super.request.clear();
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );
          super.request.clear();
          break;

        // PUT on the checked-in resource without a CHECKOUT is expected to succeed with 200; test
        // 11 then expects CONTENT_3, and the REPORT shows what the server did to the version tree.
        case 10: // PUT without checkout
          this.clear( super.request );
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( CONTENT_3 );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );

          super.request.clear();
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );
          super.request.clear();
          break;

        case 11: // GET 3-rd content resource's content
          super.request.setMethod( "GET" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.expectsResponseStream( true );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          content = this.getContent( response.getStream() );
          assertTrue( new StringBuffer().append( "unexpected content: " ).append( content ).toString(), CONTENT_3.equals( content ) );
          break;

        // The first CHECKOUT succeeds and the second must fail with 409 must-be-checked-in; then,
        // after a comment update, the first CHECKIN succeeds and a second must fail with 409
        // must-be-checked-out, so both state transitions are tested in each direction.
        case 12: // second CHECKOUT should FAIL
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );

          this.clear( super.request );
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response, 409, DavConditions.N_must_be_checked_in );

          this.clear( super.request );
          super.request.setMethod( "PROPPATCH" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<propertyupdate xmlns='DAV:'><set><prop><comment>checkin test case 12</comment></prop></set></propertyupdate>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );

          this.clear( super.request );
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response, 409, DavConditions.N_must_be_checked_out );

          break;

        case 13: // REPORT version-tree on versioned resource
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile );
          break;

        // Leaves the resource checked out; tests 15, 17 and 18 rely on that state.
        case 14: // PROPFIND resource checkout-set
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );

          this.clear( super.request );
          super.request.setMethod( "PROPFIND" );
          super.request.setHeader( "Depth", "0" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          // Depth 0 keeps the multistatus to the resource itself so it can be compared to the
          // stored file.
          this.checkMultistatus( "<propfind xmlns='DAV:'><prop><comment/><predecessor-set/><checkout-set/></prop></propfind>", respfile );
          break;

        // Reads the checked-out property, which must hold exactly one href (both bounds of
        // matchOrDie are 1), then sends HEAD to that URI to confirm the version resource can be
        // addressed.
        case 15: // PROPFIND checked-out resource for checked-out property
          super.request.setMethod( "PROPFIND" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setHeader( "Depth", "0" );
          super.request.setBody( "<propfind xmlns='DAV:'><prop><comment/><checked-out/></prop></propfind>" );
          super.request.expectsResponseDocument();
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );
          href = (Element)DP_co_href.matchOrDie( response.getDocument(), 1, 1, "checked-out/href not found" ).get( 0 );

          // Stored statically for tests 21 to 23; the href text is sent unchanged as the request
          // URI, so it must be in a form the requester accepts.
          this.checkedOutUri = DomElement.getText( href );
          this.clear( super.request );
          super.request.setMethod( "HEAD" );
          super.request.setURI( this.checkedOutUri );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          break;

        // The entry is kept so the numbering of the following steps stays aligned with desc.
        case 16: // unused
          break;

        // Sends a CHECKIN whose body asks for a specific, foreign version URI. Two outcomes pass:
        // 201, where the Location must equal the requested URI, or 403 with a DAV:error body that
        // names the condition and may suggest the URI the server would use.
        case 17: // CHECKIN with wrong expected checkinUri
          String wrongLocation = "http://wrong-version.example";
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( new StringBuffer().append( "<checkin xmlns='DAV:'><expected-version-URI xmlns='http://torberel.com/xmlns/cm/webdav'><href xmlns='DAV:'>" ).append( wrongLocation ).append( "</href></expected-version-URI></checkin>" ).toString() );
          super.request.expectsResponseDocument();
          response = super.requester.perform( super.request );
          // checkResponseCode is given both acceptable codes; the branches below then check the
          // extra requirements of whichever one came back.
          this.checkResponseCode( response, 201, 403 );

          if ( response.getStatus() == 201 )
          {
            String loc = response.getHeader( "Location" );
            assertTrue( "Location header not set", loc != null );
            assertTrue( "wrong expected checkin Uri was accepted", loc.equals( wrongLocation ) );
          }
          else if ( response.getStatus() == 403 )
          {
            // 403: we should tell the client the expected checkin Uri
            Document resp = response.getDocument();
            assertTrue( "expects response doc with 403 answer", resp != null );
            Name nm = new Name( resp.getDocumentElement() );
            assertTrue( new StringBuffer().append( "document element must be DAV:error, was: " ).append( nm ).toString(),
                        nm.equals( Consts.N_error ) );
            // The error element must hold exactly one can-assign-expected-version-URI child in the
            // torberel namespace, identifying which condition failed.
            List exp = DomElement.getChildren( resp.getDocumentElement(),
                                               "http://torberel.com/xmlns/cm/webdav",
                                               "can-assign-expected-version-URI" );
            assertTrue( "response body must contain one can-assign-expected-version-URI element", exp.size() == 1 );

            exp = DomElement.getChildren( resp.getDocumentElement(),
                                          "http://torberel.com/xmlns/cm/webdav",
                                          "expected-version-URI" );
            // Zero or one suggestion is allowed; when present it must hold exactly one non-empty
            // href.
            assertTrue( "response body must contain zero or one expected-version-URI elements", exp.size() <= 1 );
            if ( exp.size() == 1 )
            {
              Set hrefs = DomElement.getHrefs( (Element)exp.get( 0 ) );
              assertTrue( hrefs.size() == 1 );
              assertTrue( "expectedUri empty", ( (String)hrefs.iterator().next() ).length() != 0 );
            }
          }
          break;

        // If this step succeeded with 201 in test 17 the resource is already checked in and this
        // CHECKIN is sent to a checked-in resource; with a 403 there, the resource is still
        // checked out from test 14.
        case 18: // CHECKIN with correct expected checkinUri
          if ( this.expectedUri != null )
          {
            super.request.setMethod( "CHECKIN" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
            // Unlike test 17, the expected URI is written as text directly inside the element,
            // matching how test 19 reads it back with getText.
            super.request.setBody( new StringBuffer().append( "<checkin xmlns='DAV:'><expected-version-URI xmlns='http://torberel.com/xmlns/cm/webdav'>" ).append( this.expectedUri ).append( "</expected-version-URI></checkin>" ).toString() );
            super.request.expectsResponseDocument();
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
          }
          else
          {
            // just do a simple checkin
            super.request.setMethod( "CHECKIN" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
          }
          break;

        // Asks the server to compute the URI the next CHECKIN will create. A body is optional;
        // when present it must be a DAV:checkout-response holding at most one expected-version-URI
        // whose text is kept for test 18.
        case 19: // CHECKOUT with compute-checkin-Uri
          super.request.setMethod( "CHECKOUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<checkout xmlns='DAV:'><compute-expected-version-URI xmlns='http://torberel.com/xmlns/cm/webdav'/></checkout>" );
          super.request.expectsResponseDocument();
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 200 );
          // A 200 with no body also passes, in which case expectedUri keeps its previous value.
          if ( response.getDocument() != null )
          {
            Document resp = response.getDocument();
            Name nm = new Name( resp.getDocumentElement() );
            assertTrue( new StringBuffer().append( "document element must be DAV:checkout-response, was: " ).append( nm ).toString(),
                        nm.equals( Consts.N_checkout_response ) );
            List exp = DomElement.getChildren( resp.getDocumentElement(),
                                               "http://torberel.com/xmlns/cm/webdav",
                                               "expected-version-URI" );
            assertTrue( "response body must contain zero or one expected-version-URI element", exp.size() <= 1 );
            if ( exp.size() == 1 )
            {
              this.expectedUri = DomElement.getText( (Element)exp.get( 0 ) );
              assertTrue( "expectedUri empty", this.expectedUri.length() != 0 );
            }
          }
          break;

        // Re-reads the checked-out version after the CHECKOUT of test 19 so tests 21 to 23 target
        // the version this checkout started from, not the one from test 15.
        case 20: // PROPFIND for checked-out property
          super.request.setMethod( "PROPFIND" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<propfind xmlns='DAV:'><prop><checked-out/></prop></propfind>" );
          super.request.expectsResponseDocument();
          super.request.setHeader( "Depth", "0" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );
          href = (Element)DP_co_href.matchOrDie( response.getDocument(), 1, 1, "checked-out/href not found" ).get( 0 );
          this.checkedOutUri = DomElement.getText( href );
          break;

        // Deleting the version a resource is currently checked out from must be refused; 403 and
        // 409 are both accepted.
        case 21: // DELETE version currently checked-out
          super.request.setMethod( "DELETE" );
          super.request.setURI( this.checkedOutUri );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 403, 409 );
          break;

        // The REPORT is sent to the version URI itself, so the tree is requested from a version
        // rather than from the version-controlled resource.
        case 22: // REPORT version tree of version resource
          super.request.setMethod( "REPORT" );
          super.request.setURI( this.checkedOutUri );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><predecessor-set/><successor-set/></prop></version-tree>", respfile );
          break;

        // Once CHECKIN has ended the checkout, the same DELETE that test 21 expected to fail must
        // succeed with 204, and the version tree must then lack that version.
        case 23: // DELETE checked-out resource after CHECKIN
          this.clear( super.request );
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "DELETE" );
          super.request.setURI( this.checkedOutUri );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 204 );

          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><predecessor-set/><successor-set/></prop></version-tree>", respfile );
          break;

        case 24: // REPORT version-tree on versionable, but non-versioned
          // resource
          super.request.setMethod( "REPORT" );
          // ANSI.TXT is outside the versioning collection and never put under version control
          // here, so the version-tree report must be rejected with 409 and the supported-report
          // condition.
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/ANSI.TXT" ).toString() );
          super.request.setBody( "<version-tree xmlns='DAV:'><comment/><prop><version-name/><predecessor-set/><successor-set/></prop></version-tree>" );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response, 409, DavConditions.N_supported_report );
          break;

        // The expand-property request nests properties: the checked-in version is expanded, its
        // predecessor-set is expanded again with comments and both sets, and the whole 207 body is
        // compared with the stored file.
        case 25: // REPORT expand-property on VCR
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkStatusAndBody( 207,
                              "<expand-property xmlns='DAV:'><property name='checked-in'><property name='successor-set'/><property name='predecessor-set'><property name='comment'/><property name='predecessor-set'/><property name='successor-set'/></property><property name='comment'/></property></expand-property>",
                              respfile );
          break;

        // An unknown report element must be rejected with 403 and supported-report, whereas test
        // 24 expects 409 for a known report on an unsupported resource.
        case 26: // REPORT using non-existant report name
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setBody( "<gibt-es-nicht/>" );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response,
                                           403,
                                           DavConditions.N_supported_report );
          break;

        case 27: // PUT/PROPPATCH on version resource
          // someVersionUri comes from a Location header and can be absolute, so only its path is
          // sent as the request URI.
          IHierarchicalUri hur = UriFactory.parseHierarchicalUri( this.someVersionUri );
          super.request.setMethod( "PUT" );
          super.request.setURI( hur.getPath() );
          super.request.setBody( "should fail" );
          response = super.requester.perform( super.request );
          // A version resource is immutable: both a content PUT and a dead property PROPPATCH must
          // be refused with 403 and cannot-modify-version.
          this.checkStatusAndErrorElement( response,
                                           403,
                                           DavConditions.N_cannot_modify_version );

          // same with PROPPATCH
          this.clear( super.request );
          super.request.setMethod( "PROPPATCH" );
          super.request.setURI( hur.getPath() );
          super.request.setBody( "<propertyupdate xmlns='DAV:'><set><prop><foobar xmlns=''>dead</foobar></prop></set></propertyupdate>" );
          response = super.requester.perform( super.request );
          this.checkStatusAndErrorElement( response,
                                           403,
                                           DavConditions.N_cannot_modify_version );

          break;

        // Creates resource2.txt, then copies it onto the existing version-controlled resource.txt
        // with Overwrite T; 204 is expected because the destination already existed, and the
        // REPORT shows the effect on the version tree.
        case 28: // COPY/Overwrite:T on version resouce must work
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource2.txt" ).toString() );
          super.request.setBody( "should fail" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "COPY" );

          // set appropriate destination
          super.request.setHeader( "Overwrite", "T" );
          // The Destination header needs the full base plus local part, while the request URI is
          // only the local path.
          super.request.setHeader( "Destination", new StringBuffer().append( getBaseAndLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource2.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 204 );

          // check version tree
          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><predecessor-set/><successor-set/></prop></version-tree>", respfile );
          break;

        // Same COPY with Overwrite F: because resource.txt exists the server must answer 412, and
        // the version tree must match the stored response unchanged.
        case 29: // COPY/Overwrite:F should fail because version resouce
          // exists
          super.request.setMethod( "COPY" );

          // set appropriate destination
          super.request.setHeader( "Overwrite", "F" );
          super.request.setHeader( "Destination", new StringBuffer().append( getBaseAndLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource2.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 412 );

          // check result to be unmodified
          this.clear( super.request );
          super.request.setMethod( "REPORT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          this.checkMultistatus( "<version-tree xmlns='DAV:'><prop><comment/><version-name/><predecessor-set/><successor-set/></prop></version-tree>", respfile );
          break;

        // Builds col-1 (res-a, res-b) and col-2 (res-a, res-c), every member under version
        // control, then copies col-1 onto col-2 without overwrite; 412 is required and col-2 must
        // still report two checked-in members.
        case 30: // COPY/Overwrite-F collection to collection must result in
          // 412
          setUpTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                               "col-1",
                               "res-a",
                               "res-b" );
          setUpTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                               "col-2",
                               "res-a",
                               "res-c" );

          this.clear( super.request );
          super.request.setMethod( "COPY" );

          // set appropriate destination
          super.request.setHeader( "Overwrite", "F" );
          super.request.setHeader( "Destination", new StringBuffer().append( getBaseAndLocalpart() ).append( "/versioning/col-2" ).toString() );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-1" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 412 );

          // check result to be unmodified
          this.clear( super.request );
          super.request.setMethod( "PROPFIND" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-2" ).toString() );
          super.request.setHeader( "Depth", "1" );
          super.request.setBody( "<propfind xmlns='DAV:'><prop><checked-in/></prop></propfind>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );
          // Both bounds are 2: the Depth 1 PROPFIND must show checked-in for res-a and res-c of
          // col-2 and nothing else.
          DP_checked_in.matchOrDie( response.getDocument(), 2, 2, "must have exactly two checked-in members" );

          // cleanup
          removeTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                                "col-1",
                                "res-a",
                                "res-b" );
          removeTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                                "col-2",
                                "res-a",
                                "res-c" );
          break;

        case 31: // COPY/Overwrite-T collection to collection must result in
          // 204
          setUpTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                               "col-1",
                               "res-a",
                               "res-b" );
          setUpTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                               "col-2",
                               "res-a",
                               "res-c" );

          // Records col-2/res-a's checked-in version before the overwrite so the comparison at the
          // end can detect that the copy changed it.
          String resbversion = getRelativeUriFromPropertyHrefs( getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-2/res-a" ).toString(),
                                                                             Consts.N_checked_in ) );

          this.clear( super.request );
          super.request.setMethod( "COPY" );

          // set appropriate destination
          super.request.setHeader( "Overwrite", "T" );
          super.request.setHeader( "Destination", new StringBuffer().append( getBaseAndLocalpart() ).append( "/versioning/col-2" ).toString() );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-1" ).toString() );
          response = super.requester.perform( super.request );
          // With Overwrite T the existing col-2 is replaced and 204 is expected.
          this.checkResponseCode( response, 204 );

          // check result
          this.clear( super.request );
          super.request.setMethod( "PROPFIND" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-2" ).toString() );
          super.request.setHeader( "Depth", "1" );
          super.request.setBody( "<propfind xmlns='DAV:'><prop><checked-in/></prop></propfind>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 207 );

          // Three responses are required because a Depth 1 PROPFIND lists the collection itself
          // plus its two members, res-a and res-b from col-1; only one of them may report a
          // checked-in version.
          try
          {
            // must have exactly one checked-in element
            DP_checked_in.matchOrDie( response.getDocument(), 1, 1, "must have exactly one checked-in member" );
            assertTrue( "collection must have two members", DomElement.getChildren( response.getDocument().getDocumentElement(),
                                                                                    Consts.N_response ).size() == 3 );
          }
          catch ( DomPathAssertionFailedException e )
          {
            // A failed DomPath assertion is turned into a JUnit failure whose message includes the
            // serialized response so the mismatch can be inspected.
            assertTrue( new StringBuffer().append( "assertion failed (" ).append( e.getMessage() ).append( ") in " ).append( DomSerializer.toString( response.getDocument(),
                                                                                                                                                   true ) ).toString(),
                        false );
          }

          String resbversionb = getRelativeUriFromPropertyHrefs( getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/col-2/res-a" ).toString(),
                                                                              Consts.N_checked_in ) );
          // After the overwrite, res-a in col-2 must point to a different checked-in version than
          // before the COPY.
          assertTrue( "check-in URI for res-a did not change", !resbversion.equals( resbversionb ) );

          // cleanup
          removeTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                                "col-1",
                                "res-a",
                                "res-b" );
          removeTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                                "col-2",
                                "res-a",
                                "res-c" );
          break;

        case 32: // testing OPTIONS for LABEL feature
          // first, put up a collection with a few resources
          setUpTestCollection( new StringBuffer().append( getLocalpart() ).append( "/versioning/" ).toString(),
                               "labels",
                               "res-a",
                               "res-b" );

          this.clear( super.request );
          super.request.setMethod( "OPTIONS" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
          response = super.requester.perform( super.request );

          this.checkResponseCode( response, 200 );
          // The DAV header must be present and must not contain label; a missing header fails the
          // assertion.
          String t = response.getHeader( "DAV" );
          assertTrue( "label was reported as feature (shouldn't)", t != null && t.indexOf( "label" ) < 0 );
          t = response.getHeader( "Allow" );
          // LABEL support is detected only from the Allow header; the result is logged and stored
          // for the following steps.
          hasLabelMethod = t.indexOf( "LABEL" ) >= 0;
          this.logComment( hasLabelMethod ? "label:yes" : "label:no" );
          break;

        case 33: // PROPFIND supported-method-set
          // When LABEL is in Allow, the supported-method-set of res-a must list exactly one LABEL
          // entry.
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "PROPFIND" );
            super.request.setHeader( "Depth", "0" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            super.request.setBody( "<propfind xmlns='DAV:'><prop><supported-method-set/></prop></propfind>" );
            response = super.requester.perform( super.request );

            this.checkResponseCode( response, 207 );

            Document doc = response.getDocument();
            DP_s_m_s_label.matchOrDie( doc, 1, 1, "LABEL method not reported as supported-method" );
          }
          break;

        // Worddatei.doc is not under version control here, so labeling it must fail with 409.
        case 34: // LABEL applied to resource not under versioning
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/Worddatei.doc" ).toString() );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>foobar</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 409 );
          }
          break;

        // Adds foobar to res-a's current version; test 36 depends on it already being there.
        case 35: // LABEL applied on resource
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>foobar</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 200 );
          }
          break;

        // Adding foobar a second time to the same version must fail with 409 and
        // add-must-be-new-label.
        case 36: // LABEL applied with the same name
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>foobar</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkStatusAndErrorElement( response,
                                             409,
                                             DavConditions.N_add_must_be_new_label );
          }
          break;

        // Depth 1 applies the add to each member of labels; res-a already has foobar from test 35
        // while res-b does not, and the per-member outcomes are compared with the stored
        // multistatus.
        case 37: // LABEL on resource with Depth: 1 (add)
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>foobar</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            // Passing null means no DomPath is supplied for this comparison, unlike tests 44 and
            // 46.
            this.checkResponseDocument( response, respfile, null );
          }
          break;

        // Adds a label name not used before to every member, so both members are expected to
        // accept it.
        case 38: // LABEL on resource with Depth: 1 (add)
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>from-collection</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            this.checkResponseDocument( response, respfile, null );
          }
          break;

        // Checks res-a out so test 40 can try to label a checked-out resource; test 41 checks it
        // back in.
        case 39: // CHECKOUT one resource
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "CHECKOUT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 200 );
          }
          break;

        // LABEL on a checked-out resource must be refused with 409 and must-be-checked-in; the
        // label name only has to differ from the ones already used.
        case 40: // try to LABEL checked-out resource
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            super.request.setBody( "<label xmlns='DAV:'><add><label-name>from-collecsasasastion</label-name></add></label>" );
            response = super.requester.perform( super.request );
            this.checkStatusAndErrorElement( response,
                                             409,
                                             DavConditions.N_must_be_checked_in );
          }
          break;

        // Checks res-a in again, creating a new version that does not yet carry the labels set
        // earlier.
        case 41: // CHECKIN a resource
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "CHECKIN" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels/res-a" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
          }
          break;

        // set, unlike add, moves from-collection to each member's current version, including
        // res-a's new version from test 41.
        case 42: // LABEL on resource with Depth: 1 (set)
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<label xmlns='DAV:'><set><label-name>from-collection</label-name></set></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            this.checkResponseDocument( response, respfile, null );
          }
          break;

        // Removes foobar from every member through the collection; the stored multistatus fixes
        // which members still had it.
        case 43: // LABEL on resource with Depth: 1 (remove)
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "LABEL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<label xmlns='DAV:'><remove><label-name>foobar</label-name></remove></label>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            this.checkResponseDocument( response, respfile, null );
          }
          break;

        // The Depth 1 expand-property over version history, version set and label names must match
        // the stored file, with every DAV href handed to the comparison through the hrefs path;
        // the same request with Depth infinity must be refused with 403 and the SAP depth-infinity
        // condition.
        case 44: // REPORT expand-property with Depth: 1/infinity?
          if ( hasLabelMethod )
          {
            final DomPath hrefs = new DomPath( "//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS );
            this.clear( super.request );
            super.request.setMethod( "REPORT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<expand-property xmlns='DAV:'><property name='version-history'><property name='version-set'><property name='label-name-set'/></property></property></expand-property>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            this.checkResponseDocument( response, respfile, hrefs );

            // repeat with Depth: infinity
            this.clear( super.request );
            super.request.setMethod( "REPORT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "infinity" );
            super.request.setBody( "<expand-property xmlns='DAV:'><property name='version-history'><property name='version-set'><property name='label-name-set'/></property></property></expand-property>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 403 );
            this.checkErrorElement( response, DavConditions.N_SAP_depth_infinity_allowed );
          }
          break;

        case 45: // test CHECKIN keep-checked-out
          // The resource is checked out only when its checked-out property is missing, so this
          // step works whichever state the preceding steps left it in; 200 and 201 are both
          // accepted for that CHECKOUT.
          Element checkedout = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString(),
                                            Consts.N_checked_out );
          if ( null == checkedout )
          {
            this.clear( super.request );
            super.request.setMethod( "CHECKOUT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 200, 201 );
          }

          this.clear( super.request );
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          // keep-checked-out creates a new version, answered with 201 and its Location, but leaves
          // the resource checked out.
          super.request.setBody( "<checkin xmlns='DAV:'><keep-checked-out/></checkin>" );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );
          assertTrue( response.getHeader( "Location" ) != null );
          someVersionUri = response.getHeader( "Location" );
          // Because the resource stays checked out it must have no checked-in property, so the
          // property lookup has to yield null.
          assertTrue( getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString(),
                                   Consts.N_checked_in )
                      == null );

          break;

        // Reports, for every member of labels, the version carrying from-collection along with
        // that version's label-name-set, compared with the stored file.
        case 46: // REPORT labeled-version
          if ( hasLabelMethod )
          {
            final DomPath hrefs = new DomPath( "//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS );
            this.clear( super.request );
            super.request.setMethod( "REPORT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/labels" ).toString() );
            super.request.setHeader( "Depth", "1" );
            super.request.setBody( "<labeled-version xmlns='DAV:'><label-name>from-collection</label-name><prop><label-name-set/></prop></labeled-version>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 207 );
            this.checkResponseDocument( response, respfile, hrefs );
          }
          break;

        case 47: // COPY a version to some other location
          this.clear( super.request );
          super.request.setMethod( "COPY" );
          // The Location may be absolute, so protocol and base are removed before it is used as
          // the request URI; copying a version to a new path must answer 201.
          super.request.setURI( this.removeProtocolAndBase( this.someVersionUri ) );
          super.request.setHeader( "Destination", new StringBuffer().append( this.getBaseAndLocalpart() ).append( "/versioning/thiswasaversion" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );
          break;

        case 48: // PROPPATCH on auto-versioned resource
          this.clear( super.request );
          super.request.setMethod( "PUT" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString() );
          // The PUT sends no body and must create autovers with 201 before it is put under version
          // control.
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );

          this.clear( super.request );
          super.request.setMethod( "VERSION-CONTROL" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201 );
          // The version history of autovers is added without a null check, unlike in test 0, so a
          // missing property would put null into the set.
          vhr = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString(), Consts.N_version_history );
          vhrs.add( getRelativeUriFromPropertyHrefs( vhr ) );
          
          // check auto-version property
          Element autovers = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString(), Consts.N_auto_version );
          // The dead property test runs only when DAV:auto-version holds a DAV-namespace child
          // element; otherwise the step ends after VERSION-CONTROL.
          boolean isAuto = DomElement.hasElementChildrenInDavNs( autovers );
          if ( isAuto )
          {
            // A property in the foo: namespace so it cannot clash with any DAV live property; its
            // value must read back as testme.
            Name pname = new Name( "foo:", "bar" );
            setProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString(),
                         pname, "testme", false, 200 );
            Element deadprop = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/autovers" ).toString(), pname );
            assertTrue( "dead propery not persisted", "testme".equals( DomElement.getText( deadprop ) ) );
          }
          break;

        // Builds blanks with three versions: VERSION-CONTROL gives the first, CHECKIN
        // keep-checked-out gives the second and leaves it checked out, and a plain CHECKIN gives
        // the third without another CHECKOUT.
        case 49: // create vcr with three versions, add labels only differing by leading/trailing blank on different versions
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod( "PUT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );

            this.clear( super.request );
            super.request.setMethod( "VERSION-CONTROL" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
            // The version URIs are taken from each response's Location and used as LABEL targets
            // below.
            String firstVersion = this.getRelativeUriFromLocationHeader( response );
            vhr = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString(), Consts.N_version_history );
            vhrs.add( this.getRelativeUriFromPropertyHrefs( vhr ) );

            this.clear( super.request );
            super.request.setMethod( "CHECKOUT" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 200, 201 );

            this.clear( super.request );
            super.request.setMethod( "CHECKIN" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString() );
            super.request.setBody( "<checkin xmlns='DAV:'><keep-checked-out/></checkin>" );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
            String secondVersion = this.getRelativeUriFromLocationHeader( response );

            this.clear( super.request );
            super.request.setMethod( "CHECKIN" );
            super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/blanks" ).toString() );
            response = super.requester.perform( super.request );
            this.checkResponseCode( response, 201 );
            // After this CHECKIN the third version is the checked-in version of blanks, which is
            // where test 50 puts its labels.
            String thirdVersion = this.getRelativeUriFromLocationHeader( response );

            this.clear(super.request);
            super.request.setMethod("LABEL");
            // testlabel, testlabel with a trailing space and testlabel with a leading space go
            // onto three different versions; each must answer 200, so the server must treat them
            // as distinct names within one version history, whereas an identical name in test 36
            // gives 409.
            super.request.setURI(firstVersion);
            super.request.setBody("<label xmlns='DAV:'><set><label-name>testlabel</label-name></set></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);
  
            this.clear(super.request);
            super.request.setMethod("LABEL");
            super.request.setURI(secondVersion);
            super.request.setBody("<label xmlns='DAV:'><add><label-name>testlabel&#x0020;</label-name></add></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);

            this.clear(super.request);
            super.request.setMethod("LABEL");
            super.request.setURI(thirdVersion);
            super.request.setBody("<label xmlns='DAV:'><add><label-name>&#x0020;testlabel</label-name></add></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);
          }
          break;

        // LABEL on the resource itself targets its checked-in version, the third one from test 49;
        // set, then two adds of the blank-padded variants, each must succeed with 200.
        case 50: // add labels only differing by leading/trailing blank on the same version
          if ( hasLabelMethod )
          {
            this.clear( super.request );
            super.request.setMethod("LABEL");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/blanks").toString());
            super.request.setBody("<label xmlns='DAV:'><set><label-name>testlabel2</label-name></set></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);

            this.clear(super.request);
            super.request.setMethod("LABEL");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/blanks").toString());
            // &#x0020; is an XML character reference for a space. It makes the trailing blank
            // explicit in the label name.
            super.request.setBody("<label xmlns='DAV:'><add><label-name>testlabel2&#x0020;</label-name></add></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);

            this.clear(super.request);
            super.request.setMethod("LABEL");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/blanks").toString());
            super.request.setBody("<label xmlns='DAV:'><add><label-name>&#x0020;testlabel2</label-name></add></label>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);
          }
          break;
          
        // The version selected by testlabel2 must carry four labels: the three testlabel2 variants
        // from test 50 plus the leading-space testlabel put on the same third version in test 49.
        case 51: // report labels only differing by leading/trailing blank on the same version
          if ( hasLabelMethod )
          {
            this.clear(super.request);
            super.request.setMethod("REPORT");
            super.request.expectsResponseDocument(true);
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/blanks").toString());
            super.request.setBody("<labeled-version xmlns='DAV:'><label-name>testlabel2</label-name><prop><label-name-set/></prop></labeled-version>");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 207);
            
            // //D:label-name matches label names at any depth of the response document, so all
            // entries of the label-name-set are counted.
            DomPath DP_label_name = new DomPath("//D:label-name", DomPath.DEFAULT_NAMESPACE_BINDINGS);
            
            List labelList = DP_label_name.match(response.getDocument().getDocumentElement());
            assertTrue(new StringBuffer().append("wrong number of labels found on version: ").append(labelList.size()).append(", should be: 4").toString(),
              labelList.size() == 4);
          }
          break;
        
        // Both orders share one body; only the order of the DELETE requests depends on the step
        // number.
        case 52: // DELETE versions descending
        case 53: // DELETE versions ascending
        { 
          this.clear(super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(new StringBuffer().append( getLocalpart()).append("/versioning/deltest").toString());
          response = super.requester.perform(super.request);
          // 404 is accepted when deltest does not exist yet; when test 53 follows test 52, the
          // resource left by 52 is removed first and 204 comes back.
          this.checkResponseCode(response, 204, 404);
          
          // Holds four version URIs: index 0 from VERSION-CONTROL and 1 to 3 from three CHECKOUT
          // and CHECKIN rounds.
          String [] versions = new String[4];
          int i = 0;
          this.clear(super.request);
          super.request.setMethod("PUT");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/deltest").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);

          this.clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/deltest").toString());
        
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);
          // Post-increment stores the first version at index 0 and leaves i at 1, where the loop
          // below continues.
          versions[i++] = this.getRelativeUriFromLocationHeader(response);
          
          vhr = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/deltest" ).toString(), Consts.N_version_history );
          vhrs.add(getRelativeUriFromPropertyHrefs(vhr) );
          
          // Runs for i = 1, 2 and 3, filling versions[1] to versions[3] from each CHECKIN's
          // Location.
          for (; i < 4; i++) 
          {
            this.clear(super.request);
            super.request.setMethod("CHECKOUT");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/deltest").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200, 201);
        
            this.clear(super.request);
            super.request.setMethod("CHECKIN");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/deltest").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 201);
            versions[i] = this.getRelativeUriFromLocationHeader(response);
          }
          
          // Deletes three of the four versions; versions[3], the checked-in version of deltest, is
          // never deleted.
          for (i = 0; i < 3; i++) {
            this.clear( super.request);
            super.request.setMethod("DELETE");
            // Example: for step 53 the order is versions[0], [1], [2]; for step 52 it is
            // versions[2], [1], [0].
            super.request.setURI((super.nr == 53) ? versions[i] : versions[2 - i]);
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 204);
          }
          break;
        }
        // Creates v52.txt with three versions in a line, deletes the middle one and then the root,
        // which at that point has no remaining direct successor; both deletes must answer 204.
        case 54: // delete root version after deleting it's unique successor
          
          this.clear(super.request);
          super.request.setMethod("PUT");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);

          this.clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);
          
          String firstVersion = this.getRelativeUriFromLocationHeader(response);
          vhr = getProperty( new StringBuffer().append( getLocalpart() ).append( "/versioning/v52.txt" ).toString(), Consts.N_version_history );
          vhrs.add(getRelativeUriFromPropertyHrefs(vhr) );
          
          this.clear(super.request);
          super.request.setMethod("CHECKOUT");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 200, 201);

          this.clear(super.request);
          super.request.setMethod("CHECKIN");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);
          String secondVersion = this.getRelativeUriFromLocationHeader(response);

          this.clear(super.request);
          super.request.setMethod("CHECKOUT");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 200, 201);

          this.clear(super.request);
          super.request.setMethod("CHECKIN");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/versioning/v52.txt").toString());
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 201);
          // The third version's URI is not needed; it stays as the checked-in version of v52.txt.
          this.getRelativeUriFromLocationHeader(response);

          this.clear( super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(secondVersion);
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 204);
          
          this.clear( super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(firstVersion);
          response = super.requester.perform(super.request);
          this.checkResponseCode(response, 204);

          break;

        // Cleanup: resource.txt may or may not still be checked out depending on the steps before,
        // so CHECKIN accepts 201 or 409; then the resource, the versioning collection and each
        // collected version history are deleted.
        default: // cleanup
          super.request.setMethod( "CHECKIN" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 201, 409 );

          this.clear( super.request );
          super.request.setMethod( "DELETE" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning/resource.txt" ).toString() );
          response = super.requester.perform( super.request );
          // resource.txt is deleted on its own before the collection, and both deletes must answer
          // 204.
          this.checkResponseCode( response, 204 );

          this.clear( super.request );
          super.request.setMethod( "DELETE" );
          super.request.setURI( new StringBuffer().append( getLocalpart() ).append( "/versioning" ).toString() );
          response = super.requester.perform( super.request );
          this.checkResponseCode( response, 204 );
          
          for (Iterator vhrIter = vhrs.iterator(); vhrIter.hasNext(); ) 
          {
            String vhrUri = (String)vhrIter.next();
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(vhrUri);
            response = super.requester.perform(super.request);
            // The expected status comes from the inherited vhrPreserved(): 204 when it returns
            // true, otherwise 404.
            checkResponseCode(response, vhrPreserved() ? 204 : 404);
          }
          break;
      }
    }
    catch ( Exception ex )
    {
      // The stack trace is written into a string so it becomes the failure message.
      StringWriter sw = new StringWriter();
      ex.printStackTrace( new PrintWriter( sw ) );
      Assert.fail( sw.getBuffer().toString() );
    }
  }

  /**
   * Creates parent + collname with a comment dead property and two members whose content is their
   * own path, each put under version control. parent is concatenated directly with collname, so it
   * must end with a slash, e.g. local part plus /versioning/ and col-1.
   */
  private void setUpTestCollection( String parent, String collname, String res1, String res2 ) throws WcmException
  {
    clear( super.request );
    super.request.setMethod( "MKCOL" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).toString() );
    IResponse response = super.requester.perform( super.request );
    checkResponseCode( response, 201 );

    this.clear( super.request );
    super.request.setMethod( "PROPPATCH" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).toString() );
    super.request.setBody( new StringBuffer().append( "<propertyupdate xmlns='DAV:'><set><prop><comment>" ).append( collname ).append( "'s dead property" ).append( "</comment></prop></set></propertyupdate>" ).toString() );
    response = super.requester.perform( super.request );
    this.checkResponseCode( response, 207 );

    clear( super.request );
    super.request.setMethod( "PUT" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append( "/" ).append( res1 ).toString() );
    // Using the member's path as its body gives each member distinct content.
    super.request.setBody( new StringBuffer().append( parent ).append( collname ).append( "/" ).append( res1 ).toString() );
    response = super.requester.perform( super.request );
    checkResponseCode( response, 201 );

    clear( super.request );
    super.request.setMethod( "VERSION-CONTROL" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append( "/" ).append( res1 ).toString() );
    response = super.requester.perform( super.request );
    // VERSION-CONTROL may answer 200 or 201 here.
    this.checkResponseCode( response, 200, 201 );
    Element vhr = getProperty( new StringBuffer().append( parent ).append( collname ).append("/").append( res1 ).toString(), Consts.N_version_history );
    // Version histories are collected so that the cleanup step also deletes them for these
    // members.
    if ( null != vhr )
    {
      vhrs.add( getRelativeUriFromPropertyHrefs( vhr ) );
    }
    
    clear( super.request );
    super.request.setMethod( "PUT" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append( "/" ).append( res2 ).toString() );
    super.request.setBody( new StringBuffer().append( parent ).append( collname ).append( "/" ).append( res2 ).toString() );
    response = super.requester.perform( super.request );
    checkResponseCode( response, 201 );

    clear( super.request );
    super.request.setMethod( "VERSION-CONTROL" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append("/").append( res2 ).toString() );
    response = super.requester.perform( super.request );
    this.checkResponseCode( response, 200, 201 );
    vhr = getProperty( new StringBuffer().append( parent ).append( collname ).append("/").append( res2 ).toString(), Consts.N_version_history );
    if ( null != vhr )
    {
      vhrs.add( getRelativeUriFromPropertyHrefs( vhr ) );
    }
    
   }

  /**
   * Best-effort removal: checks both members in, then deletes the collection, with no response
   * checked, so a failing request here never fails the step.
   */
  private void removeTestCollection( String parent, String collname, String res1, String res2 ) throws WcmException
  {
    // The CHECKINs are sent whether or not a member is checked out; a refusal is simply ignored.
    clear( super.request );
    super.request.setMethod( "CHECKIN" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append("/").append( res1 ).toString() );
    super.requester.perform( super.request );

    clear( super.request );
    super.request.setMethod( "CHECKIN" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).append("/").append( res2 ).toString() );
    super.requester.perform( super.request );
    
    clear( super.request );
    super.request.setMethod( "DELETE" );
    super.request.setURI( new StringBuffer().append( parent ).append( collname ).toString() );
    super.requester.perform( super.request );
  }

  /**
   * Reads the whole stream into memory and returns it as a string; returns null when there is no
   * stream, which makes the content comparisons in the callers fail.
   */
  private String getContent( InputStream is ) throws IOException
  {
    if ( is == null ) return null;

    // A 64 KiB chunk per read; the loop continues until read returns -1 at end of stream.
    byte[] buffer = new byte[65536];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    int read;
    while ( ( read = is.read( buffer ) ) != -1 )
    {
      bos.write( buffer, 0, read );
    }
    // Converts with the platform default charset; the expected contents are plain ASCII, so they
    // compare equal under common defaults.
    return bos.toString();
  }

}
