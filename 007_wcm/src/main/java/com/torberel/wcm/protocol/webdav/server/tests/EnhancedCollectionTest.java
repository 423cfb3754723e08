/*
 * Drives a WebDAV server through numbered steps that check enhanced-collection behaviour. Once the
 * flag property is set on a collection, non-collection members that already exist or are created,
 * copied or moved into it must come under version control, while member collections stay
 * unversioned. Each instance runs the single step chosen by its number. The steps share static
 * state (support flag, recorded dates, lock token, collected version-history hrefs), so they must
 * run once each, in ascending order from 0 to the final cleanup step. Cleanup deletes both
 * containers and every version history gathered along the way.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;

public
class EnhancedCollectionTest extends TestMember
{
	/**
	 * Step descriptions indexed by step number; the array length becomes NrOfTests, so a new step
	 * needs both an entry here and a matching case in runTest. The last entry, index 25, has no
	 * case of its own and lands in the default branch, which is the cleanup.
	 */
	private final static String[] desc = {
		"00 EC setup (create container collection)",
		"01 EC create child resource",
		"02 EC create child collection",
		"03 EC make sure container not versioned",
		"04 EC make sure child resource not versioned",
		"05 EC make sure child collection not versioned",
		"06 EC set enhanced flag",
		"07 EC make sure container and collection member still non-versioned",
		"08 EC make sure child resource is versioned",
		"09 EC add new child",
		"10 EC make sure new child is versioned",
		"11 EC add new child collection",
		"12 EC make sure new child collection is not versioned",
		"13 EC copy into enhanced collection",
		"14 EC make sure new child is versioned",
		"15 EC copy collection into enhanced collection",
		"16 EC make sure new child collection is not versioned",
		"17 EC move into enhanced collection",
		"18 EC make sure new child is versioned",
		"19 EC move collection into enhanced collection",
		"20 EC make sure new child collection is not versioned",
		"21 EC lock/put/proppatch/unlock, then check # of versions",
		"22 EC SEARCH for enhanced collections",
		"23 EC set enhanced flag to false",
		"24 EC SEARCH for enhanced collections",
		"   EC cleanup", 
	};
	/**
	 * Equals desc.length, 26 here, so valid step numbers run from 0 to 25.
	 */
	public static int NrOfTests = desc.length;
	/**
	 * Set only in step 0. When false, every step except 24 and cleanup returns without sending
	 * requests.
	 */
	public static boolean  ecSupport, notUnset;
	/**
	 * Set in step 21 from the LOCK response and nulled right after a successful UNLOCK. It is
	 * still non-null at cleanup only if step 21 stopped between LOCK and UNLOCK, and cleanup then
	 * sends it with the DELETE.
	 */
	public static String locktoken;

	public static final String CONTENT1 = "initial content";
	public static final String CONTENT2 = "this is also an initial content";
	/**
	 * Version-history hrefs gathered in steps 8, 10, 14, 18 and 21; being a set, the same href
	 * added twice is deleted only once during cleanup.
	 */
	public static Set vhrs = new HashSet();
	
	/**
	 * Recorded in step 4, before the flag is set, and compared in steps 8 and 9; dates are
	 * compared only as the string form of the property's first child node.
	 */
	static String orgCreationDate;
	static String orgModificationDate;
	/**
	 * Last-modified value of novers.txt after it came under version control in step 8; step 9
	 * requires a later PUT to change it again.
	 */
	static String modification1;		

	public
	EnhancedCollectionTest (Integer nr)
	{
		// The number picks both the description and the branch taken in runTest; a number outside
		// 0..25 makes the desc lookup throw.
		super(nr, desc[nr.intValue()]);
	}

	protected 
	void runTest ()
	{
		if ( super.nr == 0 ) logIdentifier("EC");

		// Same namespace and local name as the property tested in the SEARCH built by
		// getEnhancedCollections.
		Name pec = new Name("http://torberel.com/xmlns/cm", "enhancedcollection");

		try {
			IResponse response;
			Element   prop;

			switch ( super.nr) {
			// Setup: besides the container under test, builds sourcecontainer with a body-less
			// resource and a subcollection, which later serve as COPY and MOVE sources.
			case 0:
				clear(super.request);
				super.request.setMethod("MKCOL");
				super.request.setURI(getLocalpart()+"/enhancedcol");
				response = super.requester.perform(super.request);
				checkResponseCode(response,201);

				clear(super.request);
				super.request.setMethod("MKCOL");
				super.request.setURI(getLocalpart()+"/sourcecontainer");
				response = super.requester.perform(super.request);
				checkResponseCode(response,201);
				
				clear(super.request);
				super.request.setMethod("PUT");
				super.request.setURI(getLocalpart()+"/sourcecontainer/plainsrc");
				response = super.requester.perform(super.request);
				checkResponseCode(response,201);
				
				clear(super.request);
				super.request.setMethod("MKCOL");
				super.request.setURI(getLocalpart()+"/sourcecontainer/colsrc");
				response = super.requester.perform(super.request);
				checkResponseCode(response,201);

				// Support is detected by whether the freshly created collection reports this
				// property at all; every later step except 24 and cleanup depends on it.
				prop = getProperty(getLocalpart()+"/enhancedcol",pec);
				ecSupport = (prop != null);
				logComment("enhancedcollections:"+ecSupport);

				break;
				
			case 1:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("PUT");
					super.request.setURI(getLocalpart()+"/enhancedcol/novers.txt");
					super.request.setBody(CONTENT1);
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 2:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart()+"/enhancedcol/novers");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 3:
				if ( ecSupport ) {				
					prop = getProperty(getLocalpart()+"/enhancedcol",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;
				
			case 4:
				if ( ecSupport ) {
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
					
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
							Consts.N_creationdate);
					// Only taken before the flag is set, so step 8 can show that placing the
					// resource under version control keeps its creation date but changes its
					// modification date.
					orgCreationDate = prop.getChildNodes().item(0).toString();
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
							Consts.N_getlastmodified);
					orgModificationDate = prop.getChildNodes().item(0).toString();
				}
				break;
			case 5:
				if ( ecSupport ) {
					prop = getProperty(getLocalpart()+"/enhancedcol/novers",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;
			
			case 6:
				if ( ecSupport ) {
					// wait so that the modification date differs afterwards
					try { Thread.sleep(2000); } catch (InterruptedException ignore) {};
					// Reading the property back must yield the text "true", confirming the server
					// stored the flag before the later steps rely on it.
					setProperty(getLocalpart()+"/enhancedcol",
								pec, Boolean.TRUE, true);
					
					prop = getProperty(getLocalpart()+"/enhancedcol", pec);
					Assert.assertTrue(DomElement.getText(prop).equals("true"));
				}
				break;
			case 7:
				if ( ecSupport ) {
					prop = getProperty(getLocalpart()+"/enhancedcol",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
					
					prop = getProperty(getLocalpart()+"/enhancedcol/novers",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;
				
			case 8:
				// A member that existed before the flag was set must now report DAV:checked-in.
				if ( ecSupport ) { // single TEXT resource is versioned
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
									 Consts.N_checked_in);
					Assert.assertNotNull(prop);
                    // The checked-in href points at the version; a HEAD on it must report the
                    // length of CONTENT1, 15 bytes for "initial content", showing the version
                    // holds the resource's content.
                    String versionURI = getRelativeUriFromPropertyHrefs(prop);

					clear(super.request);
					super.request.setMethod("HEAD");
					super.request.setURI(versionURI);
					response = super.requester.perform(super.request);

					checkResponseCode(response,200);
					Assert.assertTrue("contentlength of version ("+response.getContentLength()+ ") has not expected length " + CONTENT1.length(),
									  response.getContentLength() == CONTENT1.length());

					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
									 Consts.N_version_history);
					vhrs.add(getRelativeUriFromPropertyHrefs(prop));	
					
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
					Consts.N_creationdate);
					String creation = prop.getChildNodes().item(0).toString();
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
					Consts.N_getlastmodified);
					modification1 = prop.getChildNodes().item(0).toString();
					
					Assert.assertEquals("creation date of VCR may not change", orgCreationDate, creation);
					// The modification date must differ from step 4's value; the sleep in step 6
					// keeps the two timestamps from falling in the same second.
					Assert.assertFalse("modification date of VCR has to change but didn't", orgModificationDate.equals(modification1));
					
					
				}
				break;
				
			case 9:
				// A new member must be created (201), while a PUT over the existing versioned
				// member must succeed as an update (200).
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("PUT");
					super.request.setURI(getLocalpart()+"/enhancedcol/vers.txt");
					super.request.setBody(CONTENT2);
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);

					// wait so that the modification date differs afterwards
					try { Thread.sleep(2000); } catch (InterruptedException ignore) {};
					
					clear(super.request);
					super.request.setMethod("PUT");
					super.request.setURI(getLocalpart()+"/enhancedcol/novers.txt");
					super.request.setBody(CONTENT2);
					response = super.requester.perform(super.request);
					checkResponseCode(response,200);
					
					// check creation&modification dates of VCR
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
					Consts.N_creationdate);
					String creation = prop.getChildNodes().item(0).toString();
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
					Consts.N_getlastmodified);
					String modification = prop.getChildNodes().item(0).toString();
					
					Assert.assertEquals("creation date of VCR may not change", orgCreationDate, creation);
					Assert.assertFalse("modification date of VCR has to be different from orginal one but isn't", orgModificationDate.equals(modification));	
					// Compared against both earlier dates, so the update in this step must move
					// the modification date again beyond step 8's value.
					Assert.assertFalse("modification date of VCR has to change but didn't", modification1.equals(modification));	
					
				}
				break;

			case 10:
				if ( ecSupport ) { // new TEXT resource is versioned
					prop = getProperty(getLocalpart()+"/enhancedcol/vers.txt",
									 Consts.N_checked_in);
					Assert.assertNotNull(prop);
                    String versionURI = getRelativeUriFromPropertyHrefs(prop);

					clear(super.request);
					super.request.setMethod("HEAD");
					super.request.setURI(versionURI);
					response = super.requester.perform(super.request);
					checkResponseCode(response,200);
					// CONTENT2, "this is also an initial content", is 31 bytes, so the version of
					// vers.txt must report that length.
					Assert.assertTrue("contentlength of version ("+response.getContentLength()+ ") has not expected length " + CONTENT2.length(),
									  response.getContentLength() == CONTENT2.length());

					prop = getProperty(getLocalpart()+"/enhancedcol/vers.txt",
									 Consts.N_version_history);
					vhrs.add(getRelativeUriFromPropertyHrefs(prop));			
				}
				break;

			case 11:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart()+"/enhancedcol/col");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			// Even with the flag set, a new member collection must not report DAV:checked-in.
			case 12: // but collection is still non-versioned
				if ( ecSupport ) {				
					prop = getProperty(getLocalpart()+"/enhancedcol/col",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;


			case 13:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("COPY");
					super.request.setURI(getLocalpart()+"/sourcecontainer/plainsrc");
 					// The request URI uses the local part only, while the Destination header is
 					// built from base and local part.
 					super.request.setHeader("Destination", getBaseAndLocalpart()+"/enhancedcol/plaindest");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 14:
				// A resource copied into the flagged container must come under version control
				// like a newly created one.
				if ( ecSupport ) { // copied source is also version controlled
					prop = getProperty(getLocalpart()+"/enhancedcol/plaindest",
									 Consts.N_checked_in);
					Assert.assertNotNull(prop);
					prop = getProperty(getLocalpart()+"/enhancedcol/plaindest",
									 Consts.N_version_history);
					vhrs.add(getRelativeUriFromPropertyHrefs(prop));
				}
				break;

			case 15:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("COPY");
					super.request.setURI(getLocalpart()+"/sourcecontainer/colsrc");
 					super.request.setHeader("Destination", getBaseAndLocalpart()+"/enhancedcol/coldest");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 16:
				if ( ecSupport ) {						
					prop = getProperty(getLocalpart()+"/enhancedcol/coldest",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;

			case 17:
				if ( ecSupport ) {
					clear(super.request);
					// Runs after the COPY of step 13, which leaves plainsrc in place, so the same
					// source can now be moved.
					super.request.setMethod("MOVE");
					super.request.setURI(getLocalpart()+"/sourcecontainer/plainsrc");
 					super.request.setHeader("Destination", getBaseAndLocalpart()+"/enhancedcol/plaindestmv");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 18:
				if ( ecSupport ) { // moved source is also version controlled
					prop = getProperty(getLocalpart()+"/enhancedcol/plaindestmv",
									 Consts.N_checked_in);
					Assert.assertNotNull(prop);
					prop = getProperty(getLocalpart()+"/enhancedcol/plaindestmv",
									 Consts.N_version_history);
					vhrs.add(getRelativeUriFromPropertyHrefs(prop));
				}
				break;

			case 19:
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("MOVE");
					super.request.setURI(getLocalpart()+"/sourcecontainer/colsrc");
 					super.request.setHeader("Destination", getBaseAndLocalpart()+"/enhancedcol/coldestmv");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);
				}
				break;

			case 20:
				if ( ecSupport ) {
					prop = getProperty(getLocalpart()+"/enhancedcol/coldestmv",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
				}
				break;

			// LOCK on an unmapped URL must create the resource (201); the PUT that follows may
			// answer 200 or 201, and both PUT and PROPPATCH carry the token in an If header.
			case 21: // lock/put/proppatch/unlock on new file -- exactly one version
				if ( ecSupport ) {
					clear(super.request);
					super.request.setMethod("LOCK");
					super.request.setURI(getLocalpart()+"/enhancedcol/lockput");
					super.request.setBody("<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype></lockinfo>");
					response = super.requester.perform(super.request);
					checkResponseCode(response,201);

					locktoken = TestMember.getLockToken(response);
					Assert.assertTrue(locktoken != null);

					clear(super.request);
					super.request.setMethod("PUT");
					super.request.setURI(getLocalpart()+"/enhancedcol/lockput");
					super.request.setHeader("if","(<"+locktoken+">)");
					super.request.setBody( "foobar");
					response = super.requester.perform(super.request);
					checkResponseCode(response,200,201);

					clear(super.request);
					super.request.setMethod("PROPPATCH");
					super.request.setURI(getLocalpart()+"/enhancedcol/lockput");
					super.request.setHeader("if","(<"+locktoken+">)");
					super.request.setBody("<propertyupdate xmlns='DAV:'><set><prop><foobar/></prop></set></propertyupdate>");
					response = super.requester.perform(super.request);
					checkResponseCode(response,207);

					clear(super.request);
					super.request.setMethod("UNLOCK");
					super.request.setURI(getLocalpart()+"/enhancedcol/lockput");
					// UNLOCK takes the token in a Lock-Token header wrapped in angle brackets, not
					// in an If header.
					super.request.setHeader("lock-token","<"+locktoken+">");
					response = super.requester.perform(super.request);
					checkResponseCode(response,204);
					locktoken = null;

					Assert.assertTrue("resource not under version control",
									  null != getProperty(getLocalpart()+"/enhancedcol/lockput",
														Consts.N_checked_in));
					prop = getProperty(getLocalpart()+"/enhancedcol/lockput",
									 Consts.N_version_history);
					// When the resource reports a version history, its DAV:version-set must list
					// exactly one href, so the locked PUT and PROPPATCH together must leave a
					// single version. Without the property the count check is skipped.
					if (prop != null) {
						String href = getRelativeUriFromPropertyHrefs(prop);
						prop = getProperty(href, Consts.N_version_set);
						Assert.assertTrue("DAV:version-set present on VHR", prop != null);
						int cnt = DomElement.getChildren(prop, Consts.N_href).size();
						Assert.assertTrue("should have one version after UNLOCK, but has "+cnt, cnt == 1);
						vhrs.add(href);
					}
				}
				break;

			// Under the local part, only the flagged container may match; its member collections
			// (col, coldest, coldestmv) must not.
			case 22:
				List enhanced;
				if ( ecSupport ) {
					enhanced = getEnhancedCollections(getLocalpart());
					Assert.assertTrue(enhanced.size() == 1);
				}
				break;

			case 23:
				// After clearing the flag, the container must stay unversioned and the member that
				// was versioned must stop reporting DAV:checked-in.
				if ( ecSupport ) {
					setProperty(getLocalpart()+"/enhancedcol",
								pec,Boolean.FALSE,true);
					prop = getProperty(getLocalpart()+"/enhancedcol", pec);
					Assert.assertTrue(DomElement.getText(prop).equals("false"));
					prop = getProperty(getLocalpart()+"/enhancedcol",
									 Consts.N_checked_in);
					Assert.assertNull(prop);
					prop = getProperty(getLocalpart()+"/enhancedcol/novers.txt",
									 Consts.N_checked_in);
					Assert.assertNull("child still version-controlled", prop);
				}
				break;

			// Runs whether or not the flag is supported, so the server must answer the SEARCH with
			// 207; the result must be empty, either because the flag was cleared in step 23 or
			// because it never existed.
			case 24:
				enhanced = getEnhancedCollections(getLocalpart());
				Assert.assertTrue(enhanced.size() == 0);
				break;
				
			default:
				// Cleanup: deleting the container accepts 204 or 200 and takes its members with
				// it.
				clear(super.request);
				super.request.setMethod("DELETE");
				super.request.setURI(getLocalpart()+"/enhancedcol");
				// Only needed when step 21 left the member lockput locked, since DELETE would
				// otherwise meet that lock.
				if ( locktoken != null ) {
					super.request.setHeader("If","<"+getLocalpart()+"/enhancedcol/lockput>(<"+locktoken+">)");
				}
				response = super.requester.perform(super.request);
				checkResponseCode(response,204,200);

				clear(super.request);
				super.request.setMethod("DELETE");
				super.request.setURI(getLocalpart()+"/sourcecontainer");
				response = super.requester.perform(super.request);
				checkResponseCode(response,204,200);

				for( Iterator it=vhrs.iterator(); it.hasNext(); ) {
					String uri = it.next().toString();
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(uri);
					response = super.requester.perform(super.request);
					// Each collected version history is deleted directly; the expected status is
					// 204 when vhrPreserved() reports true and 404 otherwise.
					checkResponseCode(response,vhrPreserved()?204:404);
				}
				break;
			}
		}
		catch (Exception ex){
			// Assert failures are JUnit Errors rather than Exceptions and pass through uncaught;
			// any other exception, such as a failed request or a null property dereferenced, is
			// turned into a test failure carrying its stack trace.
			ex.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * Issues a SEARCH rooted at base with infinite depth for collections whose enhanced-collection
	 * property equals the literal 1, requires a 207 multistatus and returns the hrefs it lists;
	 * steps 22 and 24 check only the list's size.
	 */
	private List
	getEnhancedCollections(String base) throws WcmException
	{
		clear(super.request);
		super.request.setMethod("SEARCH");
		super.request.setURI(base);
		super.request.expectsResponseDocument(true);
		super.request.setContentType("application/xml");
		super.request.setBody(
							  "<searchrequest xmlns='DAV:'><basicsearch><select><prop><resourcetype/></prop></select><from><scope><href>"+
							  base+
							  "</href><depth>infinity</depth></scope></from>"+
							  "<where>"+
							  "<and>"+
							  "<is-collection/>"+
							  "<eq><prop><enhancedcollection xmlns='http://torberel.com/xmlns/cm'/></prop><literal>1</literal></eq>"+
							  "</and>"+
							  "</where>"+
							  "</basicsearch></searchrequest>");
		IResponse response = super.requester.perform(super.request);
		
		checkResponseCode(response, 207);
		return getHrefsFromMultistatus(response.getDocument());
	}
}
