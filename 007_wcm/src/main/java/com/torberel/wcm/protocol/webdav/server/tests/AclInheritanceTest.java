/*
 * Runs an ordered series of WebDAV access-control steps against a server as two users, checking
 * that ACLs set on a collection and on a version-controlled file show up on the file's version
 * history and checked-in version. Each instance runs one step chosen by its number, and values
 * found by earlier steps (principal URLs, the file's first ACL, version and history URIs) live in
 * static fields, so the steps must run in index order from 0 upward. Steps 1 and 2 find both
 * users' principal URLs, steps 3 to 8 create the collection and file and set and read their ACLs,
 * steps 9 to 13 enable versioning and compare ACLs, and the last index deletes what was created.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AclInheritanceTest extends TestMember
{

    /** testcasenames */
    private final static String[] desc =
    {
        "00 AI Setting up ACL",
        "01 AI PROPFIND principal-collection-set",
        "02 AI REPORT principal-match self, no props",
        "03 AI MKCOL new collection",
        "04 AI new collection, read user",
        "05 AI read user/write user",
        "06 AI read/write user",
        "07 AI PUT new file in acl controlled collection",
        "08 AI PROPFIND supported-privilege-set on file",
        "09 AI enable versioning on file",
        "10 AI PROPFIND supported-privilege-set on versionhistory",
        "11 AI PROPFIND supported-privilege-set on version",
        "12 AI revoke permissions, check inheritance",
        "13 AI PROPFIND supported-privilege-set on version after delete of VCR",
        "   AI cleanup"
    };
    
    public final static int NrOfTests = desc.length;

    /**
     * Selects every D:href directly under a multistatus response; step 2 uses it to read the
     * principals returned by each principal-match REPORT.
     */
    private final static DomPath DP_hrefs =
            new DomPath("/D:multistatus/D:response/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    
    private final static String COLLECTION = "/aclfolder";
    private final static String FILE = "/aclfolder/aclfile";

    /**
     * Hrefs of DAV:principal-collection-set found in step 1; step 2 iterates it, so it stays null
     * and step 2 cannot run until step 1 has.
     */
    private static Set principalCollectionSet = null;
    
    /**
     * Principal URL of the default requester's user, found in step 2 and written into every ACE
     * body this class sends.
     */
    private static String selfURI = null;
    /**
     * Principal URL of the second user, found in step 2; it receives read or read/write in
     * setReadOnly and setReadWrite.
     */
    private static String self2URI = null;
    /**
     * Version history URI found in step 9; when it is null, steps 10, 12 and 13 skip the checks
     * that need it.
     */
    private static String vhruri = null;
    /**
     * Checked-in version URI found in step 9, from the Location header or the DAV:checked-in
     * property; null makes steps 11, 12 and 13 skip their version checks.
     */
    private static String checkedInUri = null;
    /**
     * Serialized DAV:acl of the file captured in step 8 before versioning; steps 10 and 11 require
     * the history and version ACLs to equal it exactly.
     */
    private static String orgACLs = null;

    /**
     * Requester for the second user, fetched on the first runTest call and then shared by all
     * later instances through this static field; request2 is the request object sent with it.
     */
    private static IRequester requester2 = null;
    private static HttpRequest request2 = new HttpRequest();
    
    public AclInheritanceTest(Integer nr)
    {
        // The description is picked by step number, so a number outside 0 to 14 fails here with an
        // index error.
        super(nr, desc[nr.intValue()]);
    }

    // the actual test code is run here
    protected void runTest()
    {
        // The log identifier is written once, when the series starts.
        if (nr == 0) {
            logIdentifier("ACLINHERITANCE");
        }
        try {
            // The second user's requester is fetched here, before the switch, so every step, step
            // 0 included, has it ready.
            if (requester2 == null) {
                requester2 = getSecondRequester();
            }
            
            // Name of the expected-response file, built from the step number formatted with
            // THREEDIGITS; the PROPFIND steps pass it to checkMultistatus.
            String respfile = "ACLINHERITANCE-" + THREEDIGITS.format(nr) + ".txt";
            clear(request);
            clear(request2);
            IResponse response;
            switch(nr) {
                
                // Step 0 only needs the requester2 setup and logging above; a failure there throws
                // and is turned into a test failure by the catch below.
                case 0 : // setup needed for other requests
                    // always ok, failure will generate exception, so no test needed
                    break;
                    
                case 1 : // PROPFIND principal-collection-set -> look for user
                    {
                        // PROPFIND on the root of the local part reads
                        // DAV:principal-collection-set, and its hrefs are kept for step 2.
                        principalCollectionSet = DomElement.getHrefs(getProperty(getLocalpart()+'/', Consts.N_principal_collection_set));
                    }
                    break;
                    
                case 2 : // REPORT called by default user for DAV:self -> get uri
                    {
                        // Collects the principals matched across all principal collections for the
                        // default user, then clears and reuses the list for the second user.
                        List principals = new ArrayList();
                        for (Iterator it = principalCollectionSet.iterator(); it.hasNext();) {
                            String url = (String)it.next();
                            String base = getBase();
                            if (url.startsWith(base)) {
                                url = url.substring(base.length());
                            }
                            clear(request);
                            request.setMethod("REPORT");
                            request.setURI(url);
                            request.setHeader("Depth", "0");
                            // A principal-match REPORT with DAV:self at Depth 0 asks the server
                            // which principals in this collection the authenticated user is.
                            request.setBody("<principal-match xmlns='DAV:'><self/></principal-match>");
                            request.setContentType("text/xml");
                            response = requester.perform(request);
                            checkResponseCode(response, 207);
                            // should now contain the urls of the principals with DAV:self
                            Document doc = response.getDocument();
                            Assert.assertTrue("document missing", doc != null);
                            Node[] hrefs = DP_hrefs.matchNodes(doc);
                            for (int j = 0; j < hrefs.length; j++) {
                                principals.add(DomElement.getText(hrefs[j]));
                            }
                        } // for all base collections
                        // Exactly one principal must match across all collections; none, or
                        // matches in two collections, fail the step.
                        Assert.assertTrue("unexpected number of matching principals: "+principals,
                                    principals.size() == 1);
                        selfURI = (String)principals.get(0);
                        // new round for second user
                        principals.clear();
                        // Same lookup repeated through request2 and requester2, so the match is
                        // made for the second user's credentials.
                        for (Iterator it = principalCollectionSet.iterator(); it.hasNext();) {
                            String url = (String)it.next();
                            String base = getBase();
                            if (url.startsWith(base)) {
                                url = url.substring(base.length());
                            }
                            clear(request);
                            request2.setMethod("REPORT");
                            request2.setURI(url);
                            request2.setHeader("Depth", "0");
                            request2.setBody("<principal-match xmlns='DAV:'><self/></principal-match>");
                            request2.setContentType("text/xml");
                            response = requester2.perform(request2);
                            checkResponseCode(response, 207);
                            // should now contain the urls of the principals with DAV:self
                            Document doc = response.getDocument();
                            Assert.assertTrue("document missing", doc != null);
                            Node[] hrefs = DP_hrefs.matchNodes(doc);
                            for (int j = 0; j < hrefs.length; j++) {
                                principals.add(DomElement.getText(hrefs[j]));
                            }
                        } // for all base collections
                        Assert.assertTrue("unexpected number of matching principals for 2nd user: "+principals,
                                    principals.size() == 1);
                        self2URI = (String)principals.get(0);
                    }
                    break;                        
                    
                case 3 : // MKCOL as default user (create new folder)
                    {
                        clear(request);
                        request.setMethod("MKCOL");
                        // MKCOL must answer 201, so the collection may not exist when the series
                        // starts.
                        request.setURI(getLocalpart()+COLLECTION);
                        response = requester.perform(request);
                        checkResponseCode(response, 201);
                        
                        // PROPFIND on folder as default user
                        clear(request2);
                        // The PROPFIND for DAV:acl and DAV:owner is checked by checkMultistatus
                        // against the step's response file.
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+COLLECTION);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>", respfile);
                    }
                    break;

                case 4 : // ACL on folder -> read for 2nd user
                    {
                        // After this ACL the second user may only read the collection, while the
                        // default user keeps write-acl for the ACL requests of steps 5 and 6.
                        setReadOnly(COLLECTION);
                        
                        // PROPFIND on folder as default user - check new settings
                        clear(request);
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+COLLECTION);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>", respfile);
                    }
                    break;
                    
                case 5 : // ACL on folder as default user -> now read/write for selfURI
                    {
                        clear(request);
                        request.setMethod("ACL");
                        request.setURI(getLocalpart()+COLLECTION);
                        request.setHeader("Depth", "0");
                        request.setContentType("text/xml");
                        // Three ACEs, all for selfURI, grant read, write and write-acl; the second
                        // user is named in none of them after this request.
                        request.setBody(
                            "<acl xmlns='DAV:'>"+
                            "<ace>"+
                            "<principal>"+
                            "<href>"+selfURI+"</href>"+
                            "</principal>"+
                            "  <grant><privilege><read/></privilege></grant>"+
                            "</ace>"+
                            "<ace>"+
                            "<principal>"+
                            "<href>"+selfURI+"</href>"+
                            "</principal>"+
                            "  <grant><privilege><write/></privilege></grant>"+
                            "</ace>"+
                            "<ace>"+
                            "<principal>"+
                            "<href>"+selfURI+"</href>"+
                            "</principal>"+
                            "  <grant><privilege><write-acl/></privilege></grant>"+
                            "</ace>"+
                            "</acl>"                            
                        );
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                        
                        // ACL set - do PROPFIND as default user to check
                        clear(request);
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+COLLECTION);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>", respfile);
                    }
                    break;
                    
                case 6 : // ACL on folder as default user -> now read/write for 2nd user
                    {
                        // The second user now gets read and write on the collection; the default
                        // user keeps write-acl.
                        setReadWrite(COLLECTION);
                        
                        // PROPFIND on folder as default user
                        clear(request);
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+COLLECTION);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>", respfile);
                     }
                     break;
                    
                case 7 : // PUT file
                    {
                        // PUT file
                        clear(request);
                        request.setMethod("PUT");
                        // The file is created inside the ACL-controlled collection; 201 means it
                        // did not exist before.
                        request.setURI(getLocalpart()+FILE);
                        request.setContentType("text/plain");
                        request.setBody("this is a text file.");
                        response = requester.perform(request);
                        checkResponseCode(response, 201);

                        // PROPFIND on file as default user
                        clear(request);
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+FILE);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>", respfile);
                    }
                    break;
                    
                case 8 : // PROPFIND DAV:supported-privilege-set
                    {
                        // The file's DAV:acl is serialized now, before versioning, as the
                        // reference for steps 10 and 11.
                        orgACLs = DomSerializer.toString(getProperty(getLocalpart()+FILE, Consts.N_acl), false);
                        
                        clear(request);
                        request.setMethod("PROPFIND");
                        request.setURI(getLocalpart()+FILE);
                        request.setHeader("Depth", "0");
                        checkMultistatus(
                            "<propfind xmlns='DAV:'><prop><supported-privilege-set/></prop></propfind>", respfile);
                    }
                    break;
                    
                case 9 : // enable versioning
                    {
                        clear(request);
                        // VERSION-CONTROL on the file may answer 200 or 201, and the checked-in
                        // URI is looked up differently for each.
                        request.setMethod("VERSION-CONTROL");
                        request.setURI(getLocalpart()+FILE);
                        response = requester.perform(request);
                        checkResponseCode(response, 200, 201);
                        // On 201 the Location header gives the checked-in version; on 200 the URI
                        // is read from the file's DAV:checked-in property.
                        if (response.getStatus() == 201) {
                            checkedInUri = getRelativeUriFromLocationHeader(response);
                        }
                        else {
                            checkedInUri = getRelativeUriFromPropertyHrefs(
                                    getProperty(getLocalpart()+FILE, Consts.N_checked_in));
                        }
                        // get version history resource
                        Element vhelem = getProperty(getLocalpart()+FILE, Consts.N_version_history);
                        // The version history URI is read from the file's DAV:version-history
                        // property whatever the status was.
                        vhruri = getRelativeUriFromPropertyHrefs(vhelem);
                    }
                    break;

                case 10 : // compare DAV:acl on vhr with the file's
                    {
                        if (vhruri != null) {
                            // The history's ACL must equal the file's as serialized in step 8,
                            // character for character.
                            String got = DomSerializer.toString(getProperty(vhruri, Consts.N_acl), false);
                            Assert.assertTrue("expected ACLS: "+orgACLs+", got: "+got, orgACLs.equals(got));
                        }
                    }
                    break;

                case 11 : // compare DAV:acl on version with the file's
                    if (checkedInUri != null) {
                        String got = DomSerializer.toString(getProperty(checkedInUri, Consts.N_acl), false);
                        Assert.assertTrue("expected ACLS: "+orgACLs+", got: "+got, orgACLs.equals(got));
                    }
                    break;

                case 12 : // revoke permissions, check inheritance
                    // Checks that ACL changes on the file reach the version: read access for the
                    // second user is granted, checked with a GET, taken away and checked again,
                    // and the history and version ACLs must both change.
                    if (checkedInUri != null && vhruri != null) {
                        // reset ACLs to r/w on the file
                        setReadWrite(FILE);
                        // get old acl for version history - should now have r/w for self2
                        String origVhrACLs = DomSerializer.toString(getProperty(vhruri, Consts.N_acl), false);
                        // Both ACLs are captured while the file is read/write for the second user,
                        // so they can be compared after the restriction below.
                        String origVersionACLs = DomSerializer.toString(getProperty(checkedInUri, Consts.N_acl), false);
                        // second user should now be able to read the version
                        clear(request);
                        request.setMethod("GET");
                        request.setURI(checkedInUri);
                        // The GET is sent through requester2, so the 200 shows the second user can
                        // read the checked-in version.
                        response = requester2.perform(request);
                        checkResponseCode(response, 200);
                        // remove permissions on the file
                        setAllOnlyMyself(FILE);
                        // now second user should be denied reading
                        clear(request);
                        request.setMethod("GET");
                        request.setURI(checkedInUri);
                        response = requester2.perform(request);
                        // After the file's ACL is reduced to the default user alone, the same GET
                        // must give 403, showing the version follows the file's ACL.
                        checkResponseCode(response, 403);
                        // DAV:acl on vhr should now contain selfURI as principal
                        String got = DomSerializer.toString(getProperty(vhruri, Consts.N_acl), false);
                        // If the history or version ACL text is unchanged, the restriction on the
                        // file did not carry over and the step fails.
                        Assert.assertTrue("ACLs did not change on VHR: "+got, !origVhrACLs.equals(got));
                        // DAV:acl on version should now contain selfURI as principal
                        got = DomSerializer.toString(getProperty(checkedInUri, Consts.N_acl), false);
                        Assert.assertTrue("ACLs did not change on version: "+got, !origVersionACLs.equals(got));
                    }
                    break;    
                    
                case 13 : // delete VCR, check ACLs are preserved
                {
                    // some servers delete the VHR when the VCR is removed, others preserve it
                    if ( vhrPreserved() ) {
                        // ACLs are captured with the DAV:inherited element removed, so the
                        // comparison after deleting the file looks only at the ACE itself;
                        // removeInherited needs exactly one ACE.
                        String origVhrACLs = vhruri == null ? null :
                            DomSerializer.toString(removeInherited(getProperty(vhruri, Consts.N_acl)), false);
                        String origVersionACLs = checkedInUri == null ? null :
                            DomSerializer.toString(removeInherited(getProperty(checkedInUri, Consts.N_acl)), false);
                        // delete VCR
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(getLocalpart()+FILE);
                        response = requester.perform(request);
                        // Deleting the version-controlled file must give 204.
                        checkResponseCode(response, 204);
                        if (vhruri != null) {
                            clear(request);
                            request.setMethod("GET");
                            request.setURI(vhruri);
                            response = requester.perform(request);
                            // The history may be gone (404) or still present (200); only a present
                            // resource has its ACL compared with the one captured before the
                            // delete.
                            checkResponseCode(response, 200, 404);
                            if (response.getStatus() != 404) {
                                // still exists, compare ACLS
                                String got = DomSerializer.toString(
                                    removeInherited(getProperty(vhruri, Consts.N_acl)), false);
                                Assert.assertTrue("ACLs did change on VHR. Was: "+origVhrACLs+
                                    ", Got: "+got, origVhrACLs.equals(got));
                            }
                        }
                        if (checkedInUri != null) {
                            clear(request);
                            request.setMethod("GET");
                            request.setURI(checkedInUri);
                            response = requester.perform(request);
                            // The checked-in version is handled like the history: 404 is accepted,
                            // and if it still exists its ACL must be unchanged.
                            checkResponseCode(response, 200, 404);
                            if (response.getStatus() != 404) {
                                // still exists, compare ACLS
                                String got = DomSerializer.toString(
                                    removeInherited(getProperty(checkedInUri, Consts.N_acl)), false);
                                Assert.assertTrue("ACLs did change on version. Was: "+origVersionACLs+
                                    ", Got: "+got, origVersionACLs.equals(got));
                            }
                        }
                    }
                }
                break;
                
                default:
                    // return permissions to read/write whatever
                    setReadWrite(COLLECTION);
                    setReadWrite(FILE, true);
                    clear(request);
                    request.setMethod("DELETE");
                    // Deleting the collection must give 204.
                    request.setURI(getLocalpart()+COLLECTION);
                    response = requester.perform(request);
                    checkResponseCode(response, 204);
                    
                    // When the server keeps version histories, the history is not removed with the
                    // collection and is deleted on its own.
                    if (vhrPreserved()) {
                        // delete version history
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(vhruri);
                        response = requester.perform(request);
                        checkResponseCode(response, 204);
                    }
                    break;
            }
        }
        catch (Exception ex) {
            // Any exception, including an assertion error, is turned into a failure whose message
            // is the full stack trace.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
        
    }

    /** ACL read for principal 2, write-acl for principal 1 (self) */
    private void setReadOnly(String uri) throws WcmException
    {
        // Sends an ACL with two ACEs: read for the second user and write-acl for the default user,
        // so the default user can still change this resource's ACL afterwards; anything but 200
        // fails.
        clear(request);
        request.setMethod("ACL");
        request.setURI(getLocalpart()+uri);
        request.setContentType("text/xml");
        request.setBody(
            "<acl xmlns='DAV:'>"+
            "<ace>"+
            "<principal>"+
            "<href>"+self2URI+"</href>"+
            "</principal>"+
            "  <grant><privilege><read/></privilege></grant>"+
            "</ace>"+
            "<ace>"+
            "<principal>"+
            "<href>"+selfURI+"</href>"+
            "</principal>"+
            "  <grant><privilege><write-acl/></privilege></grant>"+
            "</ace>"+
            "</acl>"
        );
        IResponse response = requester.perform(request);
        checkResponseCode(response, 200);
        clear(request);
    }

    private void setReadWrite(String uri) throws WcmException
    {
        // Shorthand for the case where the resource must exist, so only 200 is accepted.
        setReadWrite(uri, false);
    }
    
    /** ACL read/write for principal 2, write-acl for principal 1 (self). mayBeAbsent is for file after delete of VCR */
    private  void setReadWrite(String uri, boolean mayBeAbsent) throws WcmException
    {
        clear(request);
        request.setMethod("ACL");
        request.setURI(getLocalpart()+uri);
        request.setContentType("text/xml");
        // Same shape as setReadOnly, except the second user's grant holds both read and write.
        request.setBody(
            "<acl xmlns='DAV:'>"+
            "<ace>"+
            "<principal>"+
            "<href>"+self2URI+"</href>"+
            "</principal>"+
            "  <grant><privilege><read/></privilege><privilege><write/></privilege></grant>"+
            "</ace>"+
            "<ace>"+
            "<principal>"+
            "<href>"+selfURI+"</href>"+
            "</principal>"+
            "  <grant><privilege><write-acl/></privilege></grant>"+
            "</ace>"+
            "</acl>"
        );
        IResponse response = requester.perform(request);
        // With mayBeAbsent a 404 is accepted too, for the cleanup run on a file that step 13 may
        // have deleted.
        if (mayBeAbsent) {
            checkResponseCode(response, 200, 404);
        }
        else {
            checkResponseCode(response, 200);
        }
        clear(request);
    }

    /**
     * Asserts the ACL has exactly one ACE and removes the first DAV:inherited child from it, if
     * there is one; the given element is changed in place and returned. For example an ACE holding
     * principal, grant and inherited keeps only principal and grant.
     */
    private Element removeInherited(Element doc)
    {
        List aces = DomElement.getChildren(doc, Consts.N_ace); 
        Assert.assertTrue(aces.size() == 1);
        Element ace = (Element)aces.get(0);
        List inherited = DomElement.getChildren(ace, Consts.N_inherited);
        if ( !inherited.isEmpty() ) {
            ace.removeChild((Element)inherited.get(0));
        }
        return doc;
    }

    /** ACL allow only for self */
    private void setAllOnlyMyself(String uri) throws WcmException
    {
        // Replaces the ACL with one ACE granting DAV:all to the default user; the second user is
        // no longer named, which gives the 403 expected in step 12.
        clear(request);
        request.setMethod("ACL");
        request.setURI(getLocalpart()+uri);
        request.setContentType("text/xml");
        request.setBody(
            "<acl xmlns='DAV:'>"+
            "<ace>"+
            "<principal>"+
            "<href>"+selfURI+"</href>"+
            "</principal>"+
            "  <grant><privilege><all/></privilege></grant>"+
            "</ace>"+
            "</acl>"
        );
        IResponse response = requester.perform(request);
        checkResponseCode(response, 200);
        clear(request);
    }

}
