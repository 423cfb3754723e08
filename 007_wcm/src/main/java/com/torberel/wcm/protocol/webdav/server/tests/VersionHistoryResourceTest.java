/*
 * Runs a numbered sequence of WebDAV checks against the version history resource of one versioned
 * file, one step per test instance. The constructor picks the step's description from desc, and
 * runTest switches on nr to build and send requests through the shared request and requester,
 * asserting status codes, XPath matches and stored reference responses. Static fields carry state
 * between steps, so they must run in ascending order: step 0 creates /vhr and the versioned
 * resource, step 1 stores vhruri for steps 2 to 16, step 12 may rename testVcr, and the final
 * unnumbered entry deletes /vhr and /vhr2.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class VersionHistoryResourceTest extends TestMember {

  /**
   * Indexed by nr; the 18 numbered entries map to cases 0 to 17, and the trailing cleanup entry is
   * index 18, which falls through to the default branch.
   */
  private static final String desc[] = { "00 VH Setting up VHR",
			"01 VH Getting VHR URI", "02 VH check resourcetype and live properties of VHR",
			"03 VH PROPPATCH / PROPFIND on VHR",
			"04 VH try locate-by-history report (wrong request URI)",
			"05 VH try locate-by-history report (wrong VHR reference)",
			"06 VH try locate-by-history report (successful)",
			"07 VH try locate-by-history report on parent resource (successful)",
			"08 VH try locate-by-history report on wrong collection (-> empty)",
			"09 VH copy VHR", "10 VH move VHR",
			"11 VH try expand-property report",
			"12 VH try rename of VCR",
			"13 VH test for presence of VHR",
			"14 VH delete VHR", "15 VH make sure it's not versioned anymore",
			"16 VH check DAV:version-history-collection-set",
			"17 VH OPTIONS/DAV:version-history-collection-set", "   VH cleanup"
	};
  /**
   *  The number of test cases supported
   */
  public static final int NrOfTests = desc.length;
 
  /**
   * Body of the initial PUT in step 0.
   */
  private final static String CONTENT_1 = "this is the content of the first version";

  /**
   * XPath expressions built once in the static block below with the default namespace bindings,
   * where the D prefix stands for DAV:.
   */
  private static DomPath DP_vhr_href =  null;
  private static DomPath DP_vhr_href2 =  null;
  private static DomPath DP_resourcetype_vhr =  null;
  private static DomPath DP_prop_root_version =  null;
  private static DomPath DP_prop_version_set = null;
  private static DomPath DP_props = null;
  static {
    // Only a propstat whose status text contains 200 qualifies, so a 404 propstat for a missing
    // version-history yields no match; step 15 relies on that to see zero hits.
    DP_vhr_href = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:version-history/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    // Follows the nesting of an expand-property result: checked-in, then its embedded response,
    // then version-history. It has no status filter, unlike the other paths.
    DP_vhr_href2 = new DomPath("/D:multistatus/D:response/D:propstat/D:prop/D:checked-in/D:response/D:propstat/D:prop/D:version-history/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    DP_resourcetype_vhr = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:resourcetype/D:version-history",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    DP_prop_root_version =  new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:root-version/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS );
    DP_prop_version_set =  new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:version-set/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS );
    // Matches every property element under a 200 propstat; step 3 expects exactly one, the bar:foo
    // dead property.
    DP_props = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/*",DomPath.DEFAULT_NAMESPACE_BINDINGS );
 }

  /**
   * Null until step 1 reads it from the server; every later step that addresses the version
   * history resource uses it unchanged.
   */
  private static String vhruri = null;
  private static String testColl = "/vhr";
  /**
   * Not final: step 12 appends "2" when the MOVE returns 201, so steps 13 to 17 address the moved
   * resource.
   */
  private static String testVcr = testColl + "/resource";

  /**
   * nr selects both the description and the switch branch in runTest; a value outside desc throws
   * ArrayIndexOutOfBoundsException here.
   */
  public VersionHistoryResourceTest(Integer nr) {
	    super(nr, desc[nr.intValue()]);
	  }

  protected void runTest() {
   	  if ( super.nr == 0 ) logIdentifier("VHR");
  	  // Reference file name for steps that compare the whole response document; steps 6 and 8 use
  	  // a "-B" variant of the same name for their second report.
  	  String respfile = "VHR-"+TWODIGITS.format(nr)+".txt";
  	  try
  	  { clear(request);
  	  	IResponse response;
  		switch ( nr )
  		{
  			case 0 : // set up basic structure
				request.setMethod("MKCOL");
				request.setURI(getLocalpart() + testColl );
				response = requester.perform(request);
				// 201 requires the collection to be newly created, so a /vhr left over from an
				// earlier run fails here.
				checkResponseCode(response,201);
				
  				clear(request);
  		    request.setMethod("PUT");
  		    request.setURI(getLocalpart() + testVcr);
  		    request.setBody(CONTENT_1);
  				response = requester.perform(request);
  				checkResponseCode(response,201);
				assertMethodAllowed(getLocalpart()+testVcr, "VERSION-CONTROL");
				  			    
				clear(request);
  		    request.setMethod("VERSION-CONTROL");
  		    request.setURI(getLocalpart() + testVcr);
  				response = requester.perform(request);
  				// Either 200 or 201 counts as success for putting the resource under version
  				// control.
  				checkResponseCode(response,200,201);

  				// version-control it again
  				clear(request);
  		    // Repeating VERSION-CONTROL on an already versioned resource must succeed as well,
  		    // with the same two accepted codes.
  		    request.setMethod("VERSION-CONTROL");
  		    request.setURI(getLocalpart() + testVcr);
  				response = requester.perform(request);
  				checkResponseCode(response,200,201);  				
  	  			break;
  					
  			case 1:
				clear(request);
  		    request.setMethod("PROPFIND");
  		    request.setHeader("Depth", "0");
			request.setURI(getLocalpart()+testVcr);
			request.setBody("<propfind xmlns='DAV:'><prop><version-history/></prop></propfind>");
			response = requester.perform(request);
			checkResponseCode(response,207);
			// The two numbers bound the match count, here exactly one href, otherwise the step
			// fails with the given message.
			Element href = (Element)DP_vhr_href.matchOrDie(response.getDocument(),1,1,"version-history/href not found").get(0);
			vhruri = DomElement.getText(href);  
			  // check consistency
			clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "0");
			request.setURI(getLocalpart()+testVcr);
			// Reaches the version history a second way, through the checked-in version, to check
			// that both routes name the same resource.
			request.setBody("<expand-property xmlns='DAV:'><property name='checked-in'><property name='version-history'/></property></expand-property>");
			response = requester.perform(request);
			checkResponseCode(response,207);
			href = (Element)DP_vhr_href2.matchOrDie(response.getDocument(),1,1,"version-history/href not found").get(0);
			String vhruri2 = DomElement.getText(href);
			// Plain string equality, so a relative href on one route and an absolute one on the
			// other fails this check.
			Assert.assertTrue("VCR and version references to VHR should match",vhruri.equals(vhruri2));
			break;

  			case 2:
				clear(request);
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				  // The href from step 1 is used as the request URI exactly as the server returned
				  // it.
				  request.setURI(vhruri);
				request.setBody("<propfind xmlns='DAV:'><prop><resourcetype/><version-set/><root-version/></prop></propfind>");
				response = requester.perform(request);
				checkResponseCode(response,207);
				DP_resourcetype_vhr.matchOrDie(response.getDocument(),1,1,"resourcetype/version-history not found");
				DP_prop_root_version.matchOrDie(response.getDocument(),1,1,"root-version/href not found");
				// The upper bound only has to be large, since version-set may list any number of
				// versions but must list at least one.
				DP_prop_version_set.matchOrDie(response.getDocument(),1,999999999,"version-set/href not found");
				break;
				
  			case 3:
  			
			clear(request);
  			request.setMethod("PROPPATCH");
  			request.setURI(vhruri);
  			// Sets a dead property in namespace bar on the version history resource; the PROPFIND
  			// below expects it back as the only 200 property.
  			request.setBody("<propertyupdate xmlns='DAV:'><set><prop><foo xmlns='bar'>xzy</foo></prop></set></propertyupdate>");
  			response = requester.perform(request);
  			checkResponseCode(response,207);

			clear(request);
  			request.setMethod("PROPFIND");
  			request.setHeader("Depth", "0");
  			request.setURI(vhruri);
  			request.setBody("<propfind xmlns='DAV:'><prop><foo xmlns='bar'/></prop></propfind>");
  			response = requester.perform(request);
  			checkResponseCode(response,207);
  			Assert.assertTrue(DP_props.matchNodes(response.getDocument()).length == 1);
  			break;

				case 4:
			// wrong request Uri
			clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "0");
				// With Depth 0 on the versioned resource itself the report must be refused with
				// 403.
				request.setURI(getLocalpart()+testVcr);
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop><resourcetype/></prop></locate-by-history>");
			response = requester.perform(request);
			checkResponseCode(response,403);

				clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "1");
				request.setURI(getLocalpart()+testVcr);
				// The same body with Depth 1 goes through checkMultistatus together with this
				// step's reference file.
				checkMultistatus("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop><resourcetype/></prop></locate-by-history>",respfile);
			break;

			case 5:
			// wrong  VHR reference
			clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "1");
			request.setURI(getLocalpart()+testColl);
				// The version-history-set names the versioned resource path instead of vhruri,
				// which must be refused with 403.
				request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+getLocalpart()+"/vhr/resource</href></version-history-set></locate-by-history>");
				response = requester.perform(request);
			checkResponseCode(response,403); 
			break;
			
			case 6:
			// correct VHR / parent
			clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "0");
			request.setURI(getLocalpart()+testColl);
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop><resourcetype/></prop></locate-by-history>");
			response = requester.perform(request);
			checkResponseCode(response, 207);
			// Depth 0 on the collection is compared with the reference file, and the Depth 1 run
			// below with the "-B" file.
			checkResponseDocument(response,respfile,null);

			clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "1");
			request.setURI(getLocalpart()+testColl);
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop><resourcetype/></prop></locate-by-history>");
			response = requester.perform(request);
			checkResponseCode(response, 207);
			checkResponseDocument(response,"VHR-"+TWODIGITS.format(nr)+"-B.txt" ,null);
			break;

				case 7:
				// locate-by-history on the parent resource of the version controlled resource
				clear(request);
				request.setMethod("REPORT");
				// The request targets the local root, which is the parent of /vhr; no Depth header
				// is set.
				request.setURI(getLocalpart());
				request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop/></locate-by-history>");
				response = requester.perform(request);
				checkResponseCode(response,207); 
				checkResponseCode(response, 207);
				checkResponseDocument(response,respfile,null);
			break;
			
			case 8:
			// wrong  collection reference
			clear(request);
				request.setMethod("MKCOL");
				// /vhr2 does not contain the versioned resource, so the reports below are compared
				// with reference files for that collection.
				request.setURI(getLocalpart() + testColl + "2" );
				response = requester.perform(request);
				checkResponseCode(response,201);

				clear(request);
			request.setMethod("REPORT");
			request.setURI(getLocalpart()+testColl+"2");
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop/></locate-by-history>");
			response = requester.perform(request);
			checkResponseCode(response, 207);
			checkResponseDocument(response,respfile,null);

				clear(request);
			request.setMethod("REPORT");
			request.setHeader("Depth", "1");
			request.setURI(getLocalpart()+testColl+"2");
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop/></locate-by-history>");
			response = requester.perform(request);
			checkResponseCode(response, 207);
			checkResponseDocument(response,"VHR-"+TWODIGITS.format(nr)+"-B.txt" ,null);
		
			clear(request); 
			request.setMethod("REPORT");
				// Depth infinity must be refused with 403 and the depth-infinity precondition
				// element in the error body.
				request.setHeader("Depth", "infinity");
			request.setURI(getLocalpart()+testColl+"2");
			request.setBody("<locate-by-history xmlns='DAV:'><version-history-set><href>"+vhruri+"</href></version-history-set><prop/></locate-by-history>");
			response = requester.perform(request);
				checkResponseCode(response,403);
				checkErrorElement(response,DavConditions.N_SAP_depth_infinity_allowed);			
			break;

			case 9:	// DAV:cannot-copy-history precondition
				clear(request);
			request.setMethod("COPY");
			request.setURI(vhruri);
			// The Destination is absolute, built from getBaseAndLocalpart, while the request URI
			// is vhruri as received.
			request.setHeader("Destination",getBaseAndLocalpart() + "/vhr/resource-copy");
			response = requester.perform(request);
				checkResponseCode(response,403);
				checkErrorElement(response,DavConditions.N_cannot_copy_history);
			break;

			case 10:	// DAV:cannot-rename-history precondition
			clear(request);
			request.setMethod("MOVE");
			request.setURI(vhruri);
			request.setHeader("Destination",getBaseAndLocalpart() + "/vhr/resource-move");
			response = requester.perform(request);
				checkResponseCode(response,403);
				checkErrorElement(response,DavConditions.N_cannot_rename_history);
			break;

			case 11:
			// expand-property report on the test collection
			clear(request);
			request.setMethod("REPORT");
			request.setURI(getLocalpart() + testColl);
			request.setHeader("depth", "1");
			request.setBody("<expand-property xmlns='DAV:'><property name='version-history'><property namespace='DAV:' name='version-set'><property name='version-name'/><property name='predecessor-set'/><property name='successor-set'/><property name='gibtsnicht' namespace='xyz'/></property></property></expand-property>");
			response = requester.perform(request);
			checkResponseCode(response,207);
			checkResponseDocument(response,respfile,null);
			break;

			case 12:
			// MOVE VCR
			clear(request); 
			request.setMethod("MOVE");
			request.setURI(getLocalpart()+testVcr);
			request.setHeader("Destination",getBaseAndLocalpart() + testVcr + "2");
			response = requester.perform(request);
				// Both outcomes pass: 201 renames the resource, so testVcr becomes
				// "/vhr/resource2" for later steps; any other status must be 409 carrying the
				// preserve-versioning-properties condition.
				if ( response.getStatus() == 201 ) testVcr = testVcr + "2";
				else checkStatusAndErrorElement(response, 409, DavConditions.N_preserve_versioning_properties);
			break;

			case 13:
				// check if VHR exists
				clear(request);
                request.setMethod("HEAD");
			request.setURI(vhruri);
			response = requester.perform(request);
			// After the copy, move and rename attempts, the version history resource must still
			// answer HEAD with 200.
			checkResponseCode(response, 200);
			break;
			
			case 14:
				// delete VHR
				clear(request);
                request.setMethod("DELETE");
			request.setURI(vhruri);
			response = requester.perform(request);
				// Deleting the version history resource must return 204; step 15 then checks the
				// effect on the versioned resource.
				checkResponseCode(response, 204);
				break;
			
			case 15:
				// make sure it's not versioned anymore
				clear(request);
  		    	request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
			request.setURI(getLocalpart()+testVcr);
			request.setBody("<propfind xmlns='DAV:'><prop><version-history/></prop></propfind>");
			response = requester.perform(request);
			checkResponseCode(response,207);
			// match rather than matchOrDie, since zero hits is the expected result here.
			List foo = DP_vhr_href.match(response.getDocument());
			Assert.assertTrue("version-history property still set", foo.size() == 0); 
				break;

			case 16:
			// retrieve the VHCs in which the VHR of testVcr must be contained
			Element vhcs = getProperty(getLocalpart()+testVcr, Consts.N_version_history_collection_set);
			Assert.assertTrue(vhcs != null);
			Set hrefs = DomElement.getHrefs(vhcs);
			Assert.assertTrue(hrefs.size() != 0);
			boolean foundParent = false;
			// Sets foundParent when vhruri starts with any listed href, that is when the version
			// history resource lies under that collection.
			for ( Iterator it = hrefs.iterator(); it.hasNext(); )
			{ String hr = (String)it.next();
			  // only use this if vhruri uses the parent collection structure of its VCR
			  foundParent |= vhruri.startsWith(hr);
			}
			break;
			
			case 17:
			// get DAV:version-history-collection-set
			clear(request);
  		    request.setMethod("OPTIONS");
			request.setURI(getLocalpart()+testVcr);
			// Asks for the response body to be parsed, so getDocument below can return the options
			// result.
			request.expectsResponseDocument(true);
			request.setBody("<options xmlns='DAV:'><version-history-collection-set/></options>");
			response = requester.perform(request);
			checkResponseCode(response,200);
			Assert.assertTrue(response.getDocument() != null);
			// The returned document's root must have a version-history-collection-set child.
			Assert.assertTrue(DomElement.hasChild(response.getDocument().getDocumentElement(),Consts.N_version_history_collection_set));				
			break;
			
				default:
			// cleanup 
				clear(request);
			// Deletes both test collections with 204 each; /vhr2 exists only when step 8 ran, and
			// testVcr is removed along with /vhr.
			request.setMethod("DELETE");
				request.setURI(getLocalpart() + testColl );
				response = requester.perform(request);
				checkResponseCode(response,204);

  				clear(request);
			request.setMethod("DELETE");
				request.setURI(getLocalpart() + testColl + "2" );
				response = requester.perform(request);
				checkResponseCode(response,204);
  		}
  		} catch ( Exception ex ) {
			// Any exception, including one from matchOrDie, becomes a test failure whose message
			// is the full stack trace.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
  	} 
}
