/*
 * Runs an ordered series of WebDAV BIND checks against a test server, one step per instance, with
 * the step number choosing a branch of runTest. Step 0 creates the /binds collection and its
 * member file. Later steps add a second binding "second" to the same resource and check that
 * properties, content, etags and locks are shared through both paths, and the last step deletes
 * everything. Each step relies on the server state left by earlier ones, so the steps must run in
 * number order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class BindTest extends TestMember {

    /**
     * Step descriptions indexed by test number; the array length fixes how many steps exist, and
     * the final unnumbered entry is reached through the default branch of runTest.
     */
    private static final String[] desc =
    {
        "00 BIND (setup)",
        "01 BIND check allow header",
        "02 BIND create second bind",
        "03 BIND check number of childs in collection",
        "04 BIND check resource-ids of both binds",
        "05 BIND check parent-sets of both binds",
        "06 BIND PUT to one bind, check both etags",
        "07 BIND PROPPATCH to one bind, PROPFIND on the other",
        "08 BIND LOCK on one bind, discover lock on other",
        "09 BIND make sure that second bind can be renamed",
        "10 BIND cleanup lock",
        "11 BIND copy collection containing two binds",
        "12 BIND UNBIND original bind, check remaining bind",
        "13 BIND bind unmapped resource",
        "14 BIND cyclic bind",
        "15 BIND to collection, try to create loop using MOVE",
        "   BIND cleanup"};

    /**
     * Number of instances a runner must create, one for each number from 0 to NrOfTests - 1; here
     * that is 17, so instance 16 runs the cleanup.
     */
    public static int NrOfTests = desc.length;

    public BindTest(Integer nr)
    {
        // nr must be a valid index into desc, otherwise the lookup throws
        // ArrayIndexOutOfBoundsException.
        super(nr, desc[nr.intValue()]);
    }

    /**
     * Static so the value survives between instances, since step 8 stores it and step 10 uses it;
     * while it is null, step 10 skips the UNLOCK.
     */
    private static String locktoken = null;

    protected void runTest()
    {
        // Only step 0 logs the identifier, once for the whole group.
        if (nr == 0)
            logIdentifier("BIND");
        
        try
        {
        	// Name of the expected-response file for this step, built from the step number; only
        	// step 11 uses it.
        	String respfile = "BIND-" + TestMember.THREEDIGITS.format(nr) + ".txt";

            IResponse response;
            switch (nr)
            {
                case 0 :
                {
                    // clear resets the shared request before each new request, so headers and
                    // bodies from the previous request do not carry over.
                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart() + "/binds");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);
    
    
                    clear(request);
                    // A PUT with no body creates the member file that the later binds point to;
                    // 201 confirms it did not exist yet.
                    request.setMethod("PUT");
                    request.setURI(getLocalpart() + "/binds/file");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);
                    break;
                }
                case 1 :
                {
                    // The collection must list BIND among its allowed methods before any bind is
                    // tried.
                    assertMethodAllowed(getLocalpart() + "/binds/", "BIND");
                    break;
                }
                case 2 :
                {
                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setHeader("Depth", "1");
                    request.setURI(getLocalpart() + "/binds/");
                    response = requester.perform(request);
                    checkResponseCode(response, 207);
    
                    // A Depth 1 PROPFIND answers for the collection itself plus each member, so 2
                    // responses mean the collection and only file.
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    Assert.assertTrue(responses.size() == 2);
    
                    clear(request);
                    request.setMethod("BIND");
                    request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
                    request.setURI(getLocalpart() + "/binds/");
                    // The BIND goes to the parent collection: segment is the new member name and
                    // href the existing resource, so this adds /binds/second as a second path to
                    // /binds/file; the resource-context header is sent with every BIND in this
                    // class.
                    request.setBody("<bind xmlns='DAV:'><segment>second</segment><href>" + getLocalpart() + "/binds/file" + "</href></bind>");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);
    
                    clear(request);
                    request.setMethod("BIND");
                    // With Overwrite F and the segment already taken, the server must refuse with
                    // 409 and the can-overwrite condition instead of replacing the binding.
                    request.setHeader("overwrite", "F");
                    request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
                    request.setURI(getLocalpart() + "/binds/");
                    request.setBody("<bind xmlns='DAV:'><segment>second</segment><href>" + getLocalpart() + "/binds/file" + "</href></bind>");
                    response = requester.perform(request);
                    checkStatusAndErrorElement(response, 409, DavConditions.N_can_overwrite);
    
                    clear(request);
                    request.setMethod("BIND");
                    request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
                    request.setURI(getLocalpart() + "/binds/");
                    // The same BIND without Overwrite F replaces the existing binding, so the
                    // server answers 204 instead of 201.
                    request.setBody("<bind xmlns='DAV:'><segment>second</segment><href>" + getLocalpart() + "/binds/file" + "</href></bind>");
                    response = requester.perform(request);
                    checkResponseCode(response, 204);
                    break;
                }
                case 3 :
                {
                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setHeader("Depth", "1");
                    request.setURI(getLocalpart() + "/binds/");
                    response = requester.perform(request);
                    checkResponseCode(response, 207);
    
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    // Three responses are the collection plus file and second; the message
                    // subtracts one to report members only, e.g. 4 responses would report 3
                    // childs.
                    Assert.assertTrue("should have 2 childs, but has: " + (responses.size() - 1), responses.size() == 3);
                    break;
    
                }
                case 4 :
                {
                    Element r1 = getProperty(getLocalpart() + "/binds/file", Consts.N_resource_id);
                    Element r2 = getProperty(getLocalpart() + "/binds/second", Consts.N_resource_id);
                    // Both paths must report the same resource-id; the elements are compared by
                    // their serialized text.
                    Assert.assertTrue(DomSerializer.toString(r1, false).equals(DomSerializer.toString(r2, false)));
                    break;
                }
                case 5 :
                {
                    // parent-set lists the bindings of the resource, so it must be the same seen
                    // through either path.
                    Element r1 = getProperty(getLocalpart() + "/binds/file", Consts.N_parent_set);
                    Element r2 = getProperty(getLocalpart() + "/binds/second", Consts.N_parent_set);
                    Assert.assertTrue(DomSerializer.toString(r1, false).equals(DomSerializer.toString(r2, false)));
                    break;
                }
                case 6 :
                {
                    clear(request);
                    request.setMethod("PUT");
                    request.setBody("bind content");
                    request.setURI(getLocalpart() + "/binds/file");
                    response = requester.perform(request);
                    // The file already exists, so this overwriting PUT expects 200 instead of 201.
                    checkResponseCode(response, 200);
    
                    Element r1 = getProperty(getLocalpart() + "/binds/file", Consts.N_getetag);
                    Element r2 = getProperty(getLocalpart() + "/binds/second", Consts.N_getetag);
                    // Changing the content through one path must change the etag seen through the
                    // other, since both name one resource.
                    Assert.assertTrue(DomSerializer.toString(r1, false).equals(DomSerializer.toString(r2, false)));
                    break;
                }
                case 7 :
                {
                    // The comment is written through file and read back through second.
                    setProperty(getLocalpart() + "/binds/file", Consts.N_comment, "xyz", false, 200);
    
                    Element r1 = getProperty(getLocalpart() + "/binds/second", Consts.N_comment);
                    Assert.assertTrue(DomElement.getText(r1).equals("xyz"));
                    break;
                }
                case 8 :
                {
                    clear(request);
                    request.setMethod("LOCK");
                    request.setHeader("Timeout", "Infinite");
                    // Exclusive write lock with an infinite timeout.
                    request.setBody("<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype><owner>foobar</owner></lockinfo>");
                    request.setURI(getLocalpart() + "/binds/file");
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
    
                    // The Lock-Token header value carries angle brackets while the href inside
                    // lockdiscovery does not, so the comparison below wraps the href in "<" and
                    // ">".
                    locktoken = response.getHeader("lock-token");
                    Element r1 = getProperty(getLocalpart() + "/binds/second", Consts.N_lockdiscovery);
                    List al = DomElement.getChildren(r1, Consts.N_activelock);
                    // Exactly one active lock with exactly one token must be visible through the
                    // other path.
                    Assert.assertTrue(al.size() == 1);
                    List lt = DomElement.getChildren((Element) al.get(0), Consts.N_locktoken);
                    Assert.assertTrue(lt.size() == 1);
                    Set lthrefs = DomElement.getHrefs((Element) lt.get(0));
                    Assert.assertTrue(lthrefs.size() == 1);
                    Assert.assertTrue(("<" + (String) lthrefs.iterator().next() + ">").equals(locktoken));
                    break;
                }
                case 9 :
                {
                    // Renames second to second2 and back while the lock from step 8 is still held,
                    // since step 10 releases it; each MOVE must give 201, and the original name is
                    // restored for later steps.
                    clear(request);
                    request.setMethod("MOVE");
                    request.setURI(getLocalpart() + "/binds/second");
                    request.setHeader("Destination", getLocalpart() + "/binds/second2");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);
    
                    clear(request);
                    request.setMethod("MOVE");
                    request.setURI(getLocalpart() + "/binds/second2");
                    request.setHeader("Destination", getLocalpart() + "/binds/second");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);
                    break;
                }
                case 10 :
                {
                    // Unlocks only when step 8 stored a token, so a failed step 8 does not also
                    // fail this step.
                    if (locktoken != null)
                    {
                        clear(request);
                        request.setMethod("UNLOCK");
                        request.setHeader("lock-token", locktoken);
                        request.setURI(getLocalpart() + "/binds/file");
                        response = requester.perform(request);
                        checkResponseCode(response, 204);
                    }
    
                    break;
                }
                
				case 11 : 
				{
					// Deep copy of the collection to /binds2; the PROPFIND then fetches parent-set
					// for the copy and its members, and checkResponseDocument compares the result
					// with the file named in respfile.
					clear(request);
					request.setMethod("COPY");
					request.setURI(getLocalpart() + "/binds");
					request.setHeader("Depth", "Infinity");
					request.setHeader("Destination", getLocalpart() + "/binds2");
					response = requester.perform(request);
					checkResponseCode(response, 201);

					clear(request);
					request.setMethod("PROPFIND");
					request.setURI(getLocalpart() + "/binds2");
					request.setHeader("Depth", "1");
					request.setBody("<propfind xmlns='DAV:'><prop><parent-set/></prop></propfind>");
					response = requester.perform(request);
					checkResponseCode(response, 207);
					
					checkResponseDocument(response, respfile, null);
					break;
				}

				case 12 :
				{
					clear(request);
					// UNBIND removes only the file binding from the collection; the HEAD then
					// shows the resource still answers through second.
					request.setMethod("UNBIND");
					request.setURI(getLocalpart() + "/binds/");
					request.setBody("<unbind xmlns='DAV:'><segment>file</segment></unbind>");
					response = requester.perform(request);
					checkResponseCode(response, 200);
	
					clear(request);
					request.setMethod("HEAD");
					request.setURI(getLocalpart() + "/binds/second");
					response = requester.perform(request);
					checkResponseCode(response, 200);
					break;
				}

				case 13 :
				{
					clear(request);
					request.setMethod("BIND");
					request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
					request.setURI(getLocalpart() + "/binds/");
					// Binding to an href that maps to nothing must fail with 409 and
					// bind-source-exists.
					request.setBody("<bind xmlns='DAV:'><segment>teststetststs</segment><href>" + getLocalpart() + "/binds/doesnotexist" + "</href></bind>");
					response = requester.perform(request);
					checkResponseCode(response, 409);
					checkErrorElement(response, DavConditions.N_bind_source_exists);
					break;
				}
				
				case 14 :
				{
					clear(request);
					request.setMethod("BIND");
					request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
					request.setURI(getLocalpart() + "/binds/");
					// Binding /binds into itself as "loop" would create a cycle, which must be
					// refused with 403 and cycle-allowed.
					request.setBody("<bind xmlns='DAV:'><segment>loop</segment><href>" + getLocalpart() + "/binds/" + "</href></bind>");
					response = requester.perform(request);
					checkStatusAndErrorElement(response, 403, DavConditions.N_cycle_allowed);
					break;
				}

				case 15 :
				{
					clear(request);
					request.setMethod("BIND");
					request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
					// Adds /binds2 at the root as another binding of /binds; 204 is accepted as
					// well as 201 because /binds2 may already exist from the copy in step 11.
					request.setURI(getLocalpart() + "/");
					request.setBody("<bind xmlns='DAV:'><segment>binds2</segment><href>" + getLocalpart() + "/binds/" + "</href></bind>");
					response = requester.perform(request);
					checkResponseCode(response, 201, 204);

					clear(request);
					request.setMethod("MOVE");
					request.setURI(getLocalpart() + "/binds2");
					// Moving /binds2 to /binds/binds2 would place the collection inside itself, so
					// the server must refuse with 403 and cycle-allowed.
					request.setHeader("Destination", getLocalpart() + "/binds/binds2");
					response = requester.perform(request);
					checkStatusAndErrorElement(response, 403, DavConditions.N_cycle_allowed);

					// clean up
					clear(request);
					request.setMethod("UNBIND");
					request.setURI(getLocalpart() + "/");
					request.setBody("<unbind xmlns='DAV:'><segment>binds2</segment></unbind>");
					response = requester.perform(request);
					// The unbind may be refused with 403, in which case the error body must carry
					// unbind-source-exists.
					checkResponseCode(response, 200, 403);
					if (response.getStatus() == 403) {
						checkErrorElement(response, DavConditions.N_unbind_source_exists);
					}
					break;
				}

                default :
                {
                    // cleanup, clean in both cases since we cannot know how far this test case
                    // came without failing
                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart() + "/binds");
                    response = requester.perform(request);
                    // Each DELETE accepts 404 as well as 204, so a collection that is already gone
                    // does not fail this step.
                    checkResponseCode(response, 204, 404);
    
                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart() + "/binds2");
                    response = requester.perform(request);
                    checkResponseCode(response, 204, 404);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, including an IO failure from the requester, becomes a test failure
            // whose message is the full stack trace.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
