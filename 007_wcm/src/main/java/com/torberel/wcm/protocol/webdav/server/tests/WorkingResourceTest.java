/*
 * Runs one numbered step of a WebDAV versioning check sequence against a server, chosen by nr.
 * Because each step is its own instance, the steps share state through static fields: working
 * resource and working collection URIs, root and last version URIs, a flag for working-collection
 * support, and a map of version histories to remove at the end. Step 0 builds a collection with a
 * version-controlled file. Steps 1 to 13 exercise checkout and checkin of versions,
 * version-controlled resources and working collections, eclipsing, version-tree reports and
 * checkout preconditions. Any index past 13 falls into the cleanup branch, and steps must run in
 * ascending order because later ones read what earlier ones stored.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A test member to test basic WebDAV working resource functionality.
 *
 */
public class WorkingResourceTest extends TestMember
{
	/**
	 * One label per step; the array index is the step number passed to the constructor, and the
	 * array length sets NrOfTests. Adding a step needs both an entry here and a matching case in
	 * runTest. The unnumbered last entry has no case of its own and is handled by the default
	 * cleanup branch.
	 */
	private static final String[] desc = { 
	"00 WR Setting up WR", 
	"01 WR checkout WR from version, modify, checkin", 
	"02 WR checkout WR from version, modify, checkin-keep-checked-out, modify, checkin", 
	"03 WR checkout WR from vcr, modify, checkin", 
	"04 WR version-control collection", 
	"05 WR checkout collection version",
	"06 WR add plain resource to working collection, checkin",
	"07 WR checkout vc with apply-to-version and auto-update (first without fork-ok, then retry), delete vhr from wc, checkin",
	"08 WR undelete of vcr with eclipsed result",
	"09 WR delete eclipsing plain resource",
	"10 WR make sure VCR can be deleted while WR exists (plain)",
	"11 WR REPORT DAV:version-tree on both VCR and version",
	"12 WR checkout version which is already checked out by another vcr, checkout version with descendants",
    "13 WR checkout vcr from version with descendants, checkout vcr which is already checked out by another vcr",
	"   WR cleanup"
				};
	/**
	 * With 15 labels, valid step numbers are 0 to 14; any other number makes the constructor's
	 * array lookup throw ArrayIndexOutOfBoundsException.
	 */
	public static final int NrOfTests = desc.length;

	/**
	 * Unboxes nr to pick the label, so a null nr throws NullPointerException before the superclass
	 * is reached.
	 */
	public WorkingResourceTest(Integer nr)
	{
		super(nr,desc[nr.intValue()]);
	}
	
	// stuff used by more than one test case:
	private static String wrUri = null;
	/**
	 * Working collection from steps 5, 7 and 8; cleanup deletes it only when it is non-null,
	 * accepting 404 because a checkin may already have removed it.
	 */
	private static String wcUri = null;
    /**
     * Used only by step 10, which both creates and deletes this working resource within the same
     * step.
     */
    private static String wrUri2 = null;
	/**
	 * Set in step 0 to the root version of the file inside the collection and read by step 11;
	 * step 12 replaces it with the root version of the second file, and step 13 relies on that
	 * replacement.
	 */
	private static String rootVersion = null;
    /**
     * Set by the checkin in step 12, giving a successor of rootVersion; step 13 updates to it and
     * checks it out.
     */
    private static String lastVersion = null;
			
	/**
	 * Starts true and becomes false when step 4 gets 501 or step 5 gets 403 or 501; steps 5 to 9
	 * then skip their body, so they still pass on servers without working collections.
	 */
	private static boolean workingCollectionsSupported = true;
	
	/**
	 * Maps each version-controlled resource URI to its version-history URI, filled whenever the
	 * version-history property could be read. A repeated key replaces the old entry. Cleanup
	 * deletes every stored history.
	 */
	private static Map versionHistoryMap = new HashMap();
	
	/**
	 * Dispatches on nr; every request reuses the shared request object, and every outcome is
	 * checked by status code or assertion.
	 */
	protected void runTest()
	{
		// The identifier is logged once, at the first step of the sequence.
		if ( nr == 0 ) logIdentifier("WR");
		String collection = "/wrtest";
		String file       = collection + "/testfile";
        // The second file lies outside the collection, so deleting the collection does not remove
        // it; cleanup deletes it separately.
        String file2      = "/testfile2";
		
		try {
			IResponse response;
			Element vhr;
			// The request object is shared, so it is cleared before each use; otherwise a body or
			// header such as Depth, Destination or Overwrite from a previous request would leak
			// into the next one.
			clear(request);
			switch( nr )
			{
				case 0:	// setup collection (name here implies one member):
					clear(request);
					request.setMethod("MKCOL");
					request.setURI(getLocalpart()+collection);
					response = requester.perform(request);
					checkResponseCode(response,201);
					// setup file:
					clear(request);
					request.setMethod("PUT");
					request.setURI(getLocalpart()+file);
					request.setBody("created by test case 00 WR - xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
					response = requester.perform(request);
					checkResponseCode(response,201);
					// version-control:
					clear(request);
					request.setMethod("VERSION-CONTROL");
					request.setURI(getLocalpart()+file);
					response = requester.perform(request);
					checkResponseCode(response,201);
					// The Location header of the VERSION-CONTROL response is taken as the file's
					// first version; step 11 reports the version tree starting from it.
					rootVersion = getRelativeUriFromLocationHeader(response);
					// If the server exposes no version-history property, nothing is recorded and
					// cleanup has no history to delete for this file.
					vhr = getProperty(getLocalpart()+file,Consts.N_version_history);
					if ( vhr != null )
					{
						versionHistoryMap.put(getLocalpart()+file,getRelativeUriFromPropertyHrefs(vhr));
					}
                    break;
				// Checks out the version itself rather than the VCR, so the server creates a
				// separate working resource whose checked-out property must point back to exactly
				// that version. A null href here throws, and the catch block turns that into a
				// failure.
				case 1:// checkout version, proppatch, checkin:
					Element checkedin = getProperty(getLocalpart()+file,Consts.N_checked_in);
					String versionuri = getRelativeUriFromPropertyHrefs(checkedin);
					// checkout from that version:
					clear(request);
					request.setMethod("CHECKOUT");
					request.setURI(versionuri);
					response = requester.perform(request);
					checkResponseCode(response,201);
					wrUri = getRelativeUriFromLocationHeader(response);
					Element checkedout = getProperty(wrUri,Consts.N_checked_out);
					String tmp = getRelativeUriFromPropertyHrefs(checkedout);
					Assert.assertTrue(tmp.equals(versionuri));
					// proppatch comment:
					String comment = "from test case 01 WR";
					clear(request);
					request.setMethod("PROPPATCH");
					request.setURI(wrUri);
					request.setBody("<propertyupdate xmlns='DAV:'><set><prop><comment>"+comment+"</comment></prop></set></propertyupdate>");
					response = requester.perform(request);
					checkResponseCode(response,207);
					// checkin:
					clear(request);
					request.setMethod("CHECKIN");
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,201);
					// check comment:
					versionuri = getRelativeUriFromLocationHeader(response);
					Element com = getProperty(versionuri,Consts.N_comment);
					Assert.assertTrue(comment.equals(DomElement.getText(com)));
					// check that working resource is gone:
					clear(request);
					request.setMethod("HEAD");
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,404);
                    break;
				// Same flow as step 1, but with fork-ok. The checked-in version may already have a
				// successor from step 1, and step 12 shows that a checkout of such a version
				// without fork-ok is refused with 403.
				case 2:// checkout version, proppatch, checkin-keep-checked-out, proppatch, checkin
					checkedin = getProperty(getLocalpart()+file,Consts.N_checked_in);
					versionuri = getRelativeUriFromPropertyHrefs(checkedin);
					// checkout from that version:
					clear(request);
					request.setMethod("CHECKOUT");
					request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
					request.setURI(versionuri);
					response = requester.perform(request);
					checkResponseCode(response,201);
					wrUri = getRelativeUriFromLocationHeader(response);
					checkedout = getProperty(wrUri,Consts.N_checked_out);
					tmp = getRelativeUriFromPropertyHrefs(checkedout);
					Assert.assertTrue(tmp.equals(versionuri));
					// proppatch comment:
					comment = "from test case 02 WR";
					clear(request);
					request.setMethod("PROPPATCH");
					request.setURI(wrUri);
					request.setBody("<propertyupdate xmlns='DAV:'><set><prop><comment>"+comment+"</comment></prop></set></propertyupdate>");
					response = requester.perform(request);
					checkResponseCode(response,207);
					// checkin keeping checked out:
					clear(request);
					request.setMethod("CHECKIN");
					// keep-checked-out leaves the working resource in place after the new version
					// is created. The element in the server-specific namespace asks the response
					// body to carry the expected version URI, which is why a parsed response
					// document is requested.
					request.setBody("<checkin xmlns='DAV:'><fork-ok/><keep-checked-out/>"
                           +"<compute-expected-version-URI xmlns='http://torberel.com/xmlns/cm/webdav'/>"
                           +"</checkin>");
					request.expectsResponseDocument(true);
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,201);
                    Document doc = response.getDocument();
                    Assert.assertTrue(doc != null);
                    List uris = DomElement.getChildren(doc.getDocumentElement(),Consts.N_SAP_expected_version_URI);
                    // The response must contain exactly one expected-version-URI element, and that
                    // element must hold exactly one href.
                    Assert.assertTrue(uris.size() == 1); // returned exactly one expected version URI?
                    Assert.assertTrue(DomElement.getHrefs((Element)uris.get(0)).size() == 1);
					// check comment:
					versionuri = getRelativeUriFromLocationHeader(response);
					com = getProperty(versionuri,Consts.N_comment);
					Assert.assertTrue(comment.equals(DomElement.getText(com)));
					// check that checked out still exists and modify comment
					clear(request);
					request.setMethod("PROPPATCH");
					request.setURI(wrUri);
					request.setBody("<propertyupdate xmlns='DAV:'><set><prop><comment>"+comment+"++"+"</comment></prop></set></propertyupdate>");
					response = requester.perform(request);
					checkResponseCode(response,207);
					// final checkin:
					clear(request);
					request.setMethod("CHECKIN");
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,201);
					// check comment:
					versionuri = getRelativeUriFromLocationHeader(response);
					com = getProperty(versionuri,Consts.N_comment);
					Assert.assertTrue((comment+"++").equals(DomElement.getText(com)));
					// check that working resource is gone:
					clear(request);
					request.setMethod("HEAD");
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,404);
                    break;
				// Checks out the VCR with apply-to-version, so the server creates a working
				// resource instead of checking the VCR out in place. The working resource's
				// auto-update property must name the VCR. A working resource cannot itself be put
				// under version control.
				case 3:// checkout apply-to-version and fork-ok, proppatch, checkin:
					// checkout:
					clear(request);
					request.setMethod("CHECKOUT");
					request.setURI(getLocalpart()+file);
					request.setBody("<checkout xmlns='DAV:'><apply-to-version/><fork-ok/></checkout>");
					response = requester.perform(request);	// checkout-new-version
					checkResponseCode(response,201);
					wrUri = getRelativeUriFromLocationHeader(response);
					Element autoupdate = getProperty(wrUri,Consts.N_auto_update);
					String updateUri = getRelativeUriFromPropertyHrefs(autoupdate);
					Assert.assertTrue(updateUri.equals(getLocalpart()+file));
					assertMethodNotAllowed(wrUri,"VERSION-CONTROL");
					// proppatch comment:
					comment = "from test case 03 WR";
					clear(request);
					request.setMethod("PROPPATCH");
					request.setURI(wrUri);
					request.setBody("<propertyupdate xmlns='DAV:'><set><prop><comment>"+comment+"</comment></prop></set></propertyupdate>");
					response = requester.perform(request);
					checkResponseCode(response,207);
					// checkin:
					clear(request);
					request.setMethod("CHECKIN");
					request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
					request.setURI(wrUri);
					response = requester.perform(request);
					checkResponseCode(response,201);
					// check comment:
					com = getProperty(getLocalpart()+file,Consts.N_comment);
					Assert.assertTrue(com != null);
					Assert.assertTrue(comment.equals(DomElement.getText(com)));
                    break;
			    case 4:// Version-Control working collection:
					clear(request);
					request.setMethod("VERSION-CONTROL");
					request.setURI(getLocalpart()+collection);
					response = requester.perform(request);
					// Both 201 and 501 are accepted, and the status decides whether the
					// working-collection steps 5 to 9 run at all.
					checkResponseCode(response,201,501);
					workingCollectionsSupported = ( response.getStatus() == 201 );
					
					if ( workingCollectionsSupported )
					{
                  vhr = getProperty(getLocalpart()+collection,Consts.N_version_history);
                  if ( vhr != null )
                  {
                     versionHistoryMap.put(getLocalpart()+collection,getRelativeUriFromPropertyHrefs(vhr));
                  }
               }
                    break;
			    // Checks out the collection's checked-in version with fork-ok; 403 or 501 also
			    // disable the later working-collection steps. On success the working collection
			    // must be a collection, must be checked out, and its member testfile must still
			    // report a version-set property.
			    case 5:// checkout new version of working collection:
					if ( workingCollectionsSupported )
					{
						checkedin = getProperty(getLocalpart()+collection,Consts.N_checked_in);
						versionuri = getRelativeUriFromPropertyHrefs(checkedin);
						// checkout:
						clear(request);
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
						request.setURI(versionuri);
						response = requester.perform(request);
						checkResponseCode(response,201,403,501);
						workingCollectionsSupported = ( response.getStatus() == 201 );
						if ( workingCollectionsSupported )
						{
							wcUri = getRelativeUriFromLocationHeader(response);
							Element resourcetype = getProperty(wcUri,Consts.N_resourcetype);
							Assert.assertTrue(DomElement.hasChild(resourcetype,Consts.N_collection));
							checkedout = getProperty(wcUri,Consts.N_checked_out);
							Assert.assertTrue(checkedout != null);

							Element version_set_of_content = getProperty(wcUri+"/testfile",Consts.N_version_set);
							Assert.assertTrue(version_set_of_content!=null);
						}
					}
					// The outcome is logged in both cases, so a skipped step 6 to 9 can be told
					// apart from a passing one.
					logComment(workingCollectionsSupported?"working collections:yes":"working collections:no");
                    break;
			    // Adds a plain member to the working collection and checks it in. The new
			    // collection version's version-controlled-binding-set must hold exactly two child
			    // nodes, whose binding names are testfile and testfile2.
			    case 6:// add plain resource to working collection, checkin:
					if ( workingCollectionsSupported )
					{

						clear(request);
						request.setMethod("PUT");
						request.setURI(wcUri+"/testfile2");
						request.setBody("created by test case 06 WR - jdghsdsdsdhshdg");
						response = requester.perform(request);
						checkResponseCode(response,201);

						// checkin:
						clear(request);
						request.setMethod("CHECKIN");
						request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
						request.setURI(wcUri);
						response = requester.perform(request);
						checkResponseCode(response,201);

						versionuri = getRelativeUriFromLocationHeader(response);
						Element bindingSetElt = getProperty(versionuri, Consts.N_version_controlled_binding_set);
						Assert.assertTrue(bindingSetElt != null);
						Assert.assertTrue( bindingSetElt.getChildNodes().getLength() == 2);
						// The expected names minus the names read from the two bindings must leave
						// nothing. For example, {testfile, testfile2} minus {testfile2, testfile}
						// is empty regardless of order, while duplicate names from the server
						// would leave one expected name behind and fail.
						HashSet bindingSetRef = new HashSet();
						bindingSetRef.add("testfile");bindingSetRef.add("testfile2");
						Set bindingSetAct = new HashSet();
						Element binding1 = (Element) DomElement.getChildren(bindingSetElt, Consts.N_version_controlled_binding).get(0);
						Element binding2 = (Element) DomElement.getChildren(bindingSetElt, Consts.N_version_controlled_binding).get(1);
						bindingSetAct.add(DomElement.getText((Node) DomElement.getChildren(binding1, Consts.N_binding_name).get(0)));
				        bindingSetAct.add(DomElement.getText((Node) DomElement.getChildren(binding2, Consts.N_binding_name).get(0)));

						bindingSetRef.removeAll(bindingSetAct);

						Assert.assertTrue(bindingSetRef.isEmpty());

					}
                    break;
                // The first checkout of the VCR omits fork-ok and must be refused with 403, since
                // the collection's checked-in version already has a successor from step 6. The
                // retry with fork-ok must succeed and gives a new working collection with
                // auto-update.
                case 7:// CHECKOUT with apply-to-version and auto-update, delete member of wc, checkin:
				if ( workingCollectionsSupported )
					{
						// checkout:
						clear(request);
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><apply-to-version/></checkout>");
						request.setURI(getLocalpart()+collection);
						response = requester.perform(request);
						checkResponseCode(response,403);
						clear(request);
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><apply-to-version/><fork-ok/></checkout>");
						request.setURI(getLocalpart()+collection);
						response = requester.perform(request);
						checkResponseCode(response,201);
						wcUri = getRelativeUriFromLocationHeader(response);
						Element resourcetype = getProperty(wcUri,Consts.N_resourcetype);
						Assert.assertTrue(DomElement.hasChild(resourcetype,Consts.N_collection));
						checkedout = getProperty(wcUri,Consts.N_checked_out);
						Assert.assertTrue(checkedout != null);
						Element version_set_of_content = getProperty(wcUri+"/testfile",Consts.N_version_set);
						Assert.assertTrue(version_set_of_content!=null);
						// delete one file of working collection:
						clear(request);
						// Removing testfile from the working collection and checking it in must
						// remove the binding from the VCR as well, so HEAD on the collection
						// member returns 404.
						request.setMethod("DELETE");
						request.setURI(wcUri+"/testfile");
						response = requester.perform(request);
						checkResponseCode(response,204);
						// checkin:
						clear(request);
						request.setMethod("CHECKIN");
						request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
						request.setURI(wcUri);
						response = requester.perform(request);
						checkResponseCode(response,201);
						versionuri = getRelativeUriFromLocationHeader(response);
						// see if deleted resource really is not accessible any more:
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+collection+"/testfile");
						response = requester.perform(request);
						checkResponseCode(response,404);
						// Through auto-update, the VCR's checked-in property must now equal the
						// version just created by the checkin.
						Element vcCheckedIn = getProperty(getLocalpart()+collection,Consts.N_checked_in);
						String checkedInUri = getRelativeUriFromPropertyHrefs(vcCheckedIn);
						Assert.assertTrue(checkedInUri.equals(versionuri));
					}
					break;
                 // Builds an eclipsed binding. A plain testfile is put into the collection, where
                 // the binding is now free, and the VCR is checked out again. The collection's
                 // root version, which still binds testfile, is checked out as a second working
                 // collection, and its testfile is moved into the first one before checkin. The
                 // resulting version binds testfile to a version history while a plain resource
                 // holds the same name.
                 case 8:// UNDELETE:
				if ( workingCollectionsSupported )
					{

						checkedin = getProperty(getLocalpart()+collection,Consts.N_checked_in);
						Assert.assertTrue(checkedin != null);
						// create a plain file to bind (eclipsed)
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+collection+"/testfile");
						request.setBody("created by test case 08 WR - dsdsddsdsdsd");
						response = requester.perform(request);
						checkResponseCode(response,201);
						// undelete (make sure we actually get a working resource):
						clear(request);
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><apply-to-version/><fork-ok/></checkout>");
						request.setURI(getLocalpart()+collection);
						response = requester.perform(request);
						checkResponseCode(response,201);
						wcUri = getRelativeUriFromLocationHeader(response);
						Element versionHistory = getProperty(getLocalpart()+collection,Consts.N_version_history);
						String versionHistoryUri = getRelativeUriFromPropertyHrefs(versionHistory);
						Element rootvers = getProperty(versionHistoryUri,Consts.N_root_version);
						String rootVersionUri = getRelativeUriFromPropertyHrefs(rootvers);
						clear(request); // checkout root version:
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
						request.setURI(rootVersionUri);
						response = requester.perform(request);
						checkResponseCode(response,201);
						String wcUriRootVersion = getRelativeUriFromLocationHeader(response);
						Element rootVersionBindings = getProperty(rootVersionUri,Consts.N_version_controlled_binding_set);
						Assert.assertTrue(rootVersionBindings != null);
						List childList = DomElement.getChildren(rootVersionBindings,Consts.N_version_controlled_binding);
						Assert.assertTrue(!childList.isEmpty());
						Element rootVersionBinding = (Element)childList.get(0);
						Node bindingNameElt = (Node)DomElement.getChildren(rootVersionBinding,Consts.N_binding_name).get(0);
						String bindingName = DomElement.getText(bindingNameElt);
						Assert.assertTrue(bindingName.equals("testfile"));
						// move testfile to working copy with overwrite F:
						clear(request);
						request.setMethod("MOVE");
						// The Destination header needs a full URI, so the server base is prefixed
						// to the relative working-collection URI. With Overwrite set to F, a 201
						// also proves the target working collection had no testfile member yet.
						request.setHeader("Destination",getBase()+wcUri+"/testfile");
						request.setHeader("Overwrite","F");
						request.setURI(wcUriRootVersion+"/testfile");
						response = requester.perform(request);
						checkResponseCode(response,201);
						// delete working copy of the root version:
						clear(request);
						request.setMethod("DELETE");
						request.setURI(wcUriRootVersion);
						response = requester.perform(request);
						checkResponseCode(response,204);
						// checkin:
						clear(request);
						request.setMethod("CHECKIN");
						request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
						request.setURI(wcUri);
						response = requester.perform(request);
						checkResponseCode(response,201);
					}
					break;
                 // Checks the state left by step 8. The VCR's checked-in version must bind
                 // testfile, the collection's eclipsed-set must list testfile, and the path must
                 // resolve to the plain file, which has no checked-in property. After the plain
                 // file is deleted, the same path must show a checked-in property, meaning the
                 // eclipsed version-controlled member has reappeared.
                 case 9: // DELETE of eclipsing plain resource
				     if ( workingCollectionsSupported )
					 {
						 Element vcCheckedIn = getProperty(getLocalpart()+collection,Consts.N_checked_in);
						 String checkedInUri  = getRelativeUriFromPropertyHrefs(vcCheckedIn);
						 Element vcb          = getProperty(checkedInUri, Consts.N_version_controlled_binding_set);
						 Assert.assertTrue(vcb != null);
						 List vcbList = DomElement.getChildren(vcb, Consts.N_version_controlled_binding);
						 Assert.assertTrue(!vcbList.isEmpty());
						 Element bindingElt           = (Element) vcbList.get(0);
						 Node bindingNameElt           = (Node) DomElement.getChildren(bindingElt, Consts.N_binding_name).get(0);
						 String bindingName           = DomElement.getText(bindingNameElt);
						 Assert.assertTrue(bindingName.equals("testfile"));

	                     // check eclipsed-set on coll
						 Element ecb          = getProperty(getLocalpart()+collection, Consts.N_eclipsed_set);
						 Assert.assertTrue(ecb != null);
						 List ecbList = DomElement.getChildren(ecb, Consts.N_binding_name);
						 Assert.assertTrue(!ecbList.isEmpty());
						 Element eclipsedbindingElt = (Element) ecbList.get(0);
                         String eclipsedbindingName = DomElement.getText(eclipsedbindingElt);
	                     Assert.assertTrue(eclipsedbindingName.equals("testfile"));

						 // check no vc on plain file
                         String eclUri = getLocalpart() + collection + "/testfile";
                         Element eclUriCheckedIn = getProperty(eclUri,Consts.N_checked_in);
                 		 Assert.assertTrue(eclUriCheckedIn == null);

                         // delete plain file
						clear(request);
						request.setMethod("DELETE");
						request.setURI(eclUri);
						response = requester.perform(request);
 						checkResponseCode(response,204);

                           // check vc again
                         eclUriCheckedIn = getProperty(eclUri,Consts.N_checked_in);
                 		 Assert.assertTrue(eclUriCheckedIn != null);

                      }
                    break;
             // Runs regardless of working-collection support. A top-level file is
             // version-controlled and its version is checked out, and then the version history is
             // deleted while that working resource exists. The working resource must lose its
             // checked-out property but stay deletable, and the VCR must still be deletable
             // afterwards.
             case 10: // DELETE of VC of plain resource while working resource still exists
             {
                        String delfile = "/delete-plain";
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+delfile);
						request.setBody("created by test case 10 WR - dfsdjsddddddddddddddddddddddddddddd");
						response = requester.perform(request);
						checkResponseCode(response,201);

						clear(request);
						request.setMethod("VERSION-CONTROL");
						request.setURI(getLocalpart()+delfile);
						response = requester.perform(request);
						checkResponseCode(response,201);
						vhr = getProperty(getLocalpart()+delfile,Consts.N_version_history);
						if ( vhr != null )
						{
							// This history is deleted within the step itself, so cleanup later
							// sees it gone; that is why cleanup accepts 404 for histories.
							versionHistoryMap.put(getLocalpart()+delfile,getRelativeUriFromPropertyHrefs(vhr));
						}
						Element checkedIn = getProperty(getLocalpart()+delfile,Consts.N_checked_in);
						String checkedInUri = getRelativeUriFromPropertyHrefs(checkedIn);

			            clear(request); // checkout version:
						request.setMethod("CHECKOUT");
						request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
						request.setURI(checkedInUri);
						response = requester.perform(request);
						checkResponseCode(response,201);
						wrUri2 = getRelativeUriFromLocationHeader(response);

                        Element vhrElt = getProperty(checkedInUri, Consts.N_version_history);
                        Assert.assertTrue(vhrElt != null);
                        String vhrUri = getRelativeUriFromPropertyHrefs(vhrElt);

                        Assert.assertTrue(null != getProperty(wrUri2, Consts.N_checked_out));

                        // delete VHR, check working resource is no longer checked out
                        clear(request);
						request.setMethod("DELETE");
						request.setURI(vhrUri);
						response = requester.perform(request);
						checkResponseCode(response, 204);

                        Assert.assertTrue(null == getProperty(wrUri2, Consts.N_checked_out));

                        // delete working resource
                        clear(request);
						request.setMethod("DELETE");
						request.setURI(wrUri2);
						response = requester.perform(request);
						checkResponseCode(response, 204);

 						clear(request);
						request.setMethod("DELETE");
						request.setURI(getLocalpart()+delfile);
						response = requester.perform(request);
						checkResponseCode(response,204);
			}
                    break;

                    // Asks for the DAV:version-tree report with Depth 0, first on the file's root
                    // version from step 0 and then on the file's VCR. Both reports must list the
                    // same versions, so this step has to run before step 12 replaces rootVersion.
                    case 11:  // REPORT with DAV:version-tree on both the root version and the VCR

            {
                Set versions = new HashSet();
                clear(request);
                request.setMethod("REPORT");
                request.setURI(rootVersion);
                request.setHeader("Depth", "0");
                request.setBody("<version-tree xmlns='DAV:'>" +
                                   "<prop><predecessor-set/><successor-set/>"
                                + "</prop></version-tree>");
                response = requester.perform(request);
                checkResponseCode(response,207);

                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                // Collects the href of every response element; the set drops duplicates.
                Iterator it = responses.iterator();
                while(it.hasNext())
                {
                Element e = (Element) it.next();
                versions.add(getRelativeUriFromPropertyHrefs(e));
                }

                  clear(request);
                request.setMethod("REPORT");
                request.setURI(getLocalpart()+file);
                request.setHeader("Depth", "0");
                request.setBody("<version-tree xmlns='DAV:'>" +
                                   "<prop><predecessor-set/><successor-set/>"
                                + "</prop></version-tree>");
                response = requester.perform(request);
                checkResponseCode(response,207);

                responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                // Equal count plus containment of each href means the second report lists the same
                // versions as the first, provided its hrefs contain no duplicates.
                Assert.assertTrue(responses.size() == versions.size());
                Iterator it1 = responses.iterator();
                while(it1.hasNext())
                {
                 Element e = (Element) it1.next();
                 Assert.assertTrue(versions.contains(getRelativeUriFromPropertyHrefs(e)));
                }

            }
            break;

              // Creates and version-controls the second file, whose root version replaces
              // rootVersion. Without fork-ok, a second checkout of an already checked-out version
              // must fail with 403 and the checkout-of-checked-out-version precondition. After
              // that working resource is deleted, an in-place VCR checkout returns 200 because no
              // new resource is created. Its checkin yields lastVersion, a successor of the root,
              // so checking out the root then fails with the descendant precondition.
              case 12: // checkout version which is already checked out by other vcr, checkout version
                        // which has descendants
             {
                            clear(request);  // put file2
                            request.setMethod("PUT");
                            request.setURI(getLocalpart()+file2);
                            request.setBody("created by test case 12 WR - ###################################################");
                            response = requester.perform(request);
                            checkResponseCode(response,201);
                            clear(request);
                            request.setMethod("VERSION-CONTROL");
                            request.setURI(getLocalpart()+file2);
                            response = requester.perform(request);
                            checkResponseCode(response,201);
                            rootVersion = getRelativeUriFromLocationHeader(response);

                           vhr = getProperty(getLocalpart()+file2,Consts.N_version_history);
                           if ( vhr != null )
                           {
                              versionHistoryMap.put(getLocalpart()+file2,getRelativeUriFromPropertyHrefs(vhr));
                            }
                            clear(request);
                            request.setMethod("CHECKOUT");
                            request.setURI(rootVersion);
                            response = requester.perform(request);
                            checkResponseCode(response,201);
                            wrUri = getRelativeUriFromLocationHeader(response);

                             clear(request);
                            request.setMethod("CHECKOUT");
                            request.setURI(rootVersion);
                            response = requester.perform(request);
                            checkStatusAndErrorElement(response,403,
                                                      DavConditions.N_checkout_of_checked_out_version_is_discouraged);

                             clear(request);
                            request.setMethod("DELETE");
                            request.setURI(wrUri);
                            response = requester.perform(request);
                            checkResponseCode(response,204);
                             clear(request);
                        request.setMethod("CHECKOUT");
                            request.setURI(getLocalpart()+file2);
                            response = requester.perform(request);
                            checkResponseCode(response,200);
                            clear(request);
                        request.setMethod("CHECKIN");
                            request.setURI(getLocalpart()+file2);
                            response = requester.perform(request);
                            checkResponseCode(response,201);
                            lastVersion = getRelativeUriFromLocationHeader(response);
                           clear(request);
                            request.setMethod("CHECKOUT");
                            request.setURI(rootVersion);
                            response = requester.perform(request);
                            checkStatusAndErrorElement(response,403,
                                                      DavConditions.N_checkout_of_version_with_descendant_is_discouraged);
                }
               break;
              // Uses the versions from step 12. Updating the VCR back to the root version leaves
              // it on a version with a descendant, so an in-place checkout is refused. After
              // updating to lastVersion and checking out that version as a separate working
              // resource, an in-place VCR checkout is refused again because its checked-in version
              // is already checked out. The working resource is then deleted.
              case 13: // checkout vcr from version with descendants, checkout vcr whose version is already checked out
             {
                 clear(request);
                 request.setMethod("UPDATE");
                 request.setURI(getLocalpart()+file2);
                 request.setBody("<update xmlns='DAV:'>"+
                                 "<version><href>"+
                                 rootVersion+
                                 "</href></version></update>");
                 response = requester.perform(request);
                 checkResponseCode(response,207);
                 clear(request);
                 request.setMethod("CHECKOUT");
                 request.setURI(getLocalpart()+file2);
                 response = requester.perform(request);
                 checkStatusAndErrorElement(response,403,
                                            DavConditions.N_checkout_of_version_with_descendant_is_discouraged);

                 clear(request);
                 request.setMethod("UPDATE");
                 request.setURI(getLocalpart()+file2);
                 request.setBody("<update xmlns='DAV:'>"+
                                 "<version><href>"+
                                 lastVersion+
                                 "</href></version></update>");
                 response = requester.perform(request);
                 checkResponseCode(response,207);
                 clear(request);
                 request.setMethod("CHECKOUT");
                 request.setURI(lastVersion);
                 response = requester.perform(request);
                 checkResponseCode(response,201);
                 wrUri = getRelativeUriFromLocationHeader(response);
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart()+file2);
                response = requester.perform(request);
                checkStatusAndErrorElement(response,403,
                                          DavConditions.N_checkout_of_checked_out_version_is_discouraged);
                clear(request);
                request.setMethod("DELETE");
                request.setURI(wrUri);
                response = requester.perform(request);
                checkResponseCode(response,204);
            }
          break;
			 // Reached for every index past 13. Each delete also accepts 404, so cleanup still
			 // completes after skipped steps or resources that checkins already removed.
			 default: // Cleanup:
					if ( wcUri != null )
					{
						clear(request);
						request.setMethod("DELETE");
						request.setURI(wcUri);
						response = requester.perform(request);
						checkResponseCode(response,204,404);
					}
					clear(request);
					request.setMethod("DELETE");
					request.setURI(getLocalpart()+collection);
					response = requester.perform(request);
					checkResponseCode(response,204,404);

                   clear(request);
					request.setMethod("DELETE");
					request.setURI(getLocalpart()+file2);
					response = requester.perform(request);
					checkResponseCode(response,204,404);


					// If vhrPreserved() is true, histories must still be deletable (204 or 207),
					// with 404 allowed for those already removed, as in step 10. Otherwise each
					// history must already be gone once its resources were deleted, so only 404
					// passes.
					Iterator vhrIter = versionHistoryMap.values().iterator();
					while ( vhrIter.hasNext() )
					{
						String vhrUri = (String)vhrIter.next();
						clear(request);
						request.setMethod("DELETE");
						request.setURI(vhrUri);
						response = requester.perform(request);
						if ( vhrPreserved() )
							checkResponseCode(response,204,207,404);
						else
							checkResponseCode(response,404);
					}
					break;
			}             
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
}
