/*
 * Runs one step of a four-step WebDAV test, chosen by the step number given to the constructor.
 * Step 0 creates a collection and an empty target resource. Step 1 creates a flexlink to the
 * target via MKRESOURCE and puts the link under version control. Step 2 deletes the target, and
 * the last step removes everything. The steps share state through static fields, so they must run
 * in order: step 2 acts only if step 1 saw flexlink support, and cleanup deletes the version
 * histories that step 1 recorded.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * Test cases for versioned flexlinks.
 */
public class VersionedLinksTest extends TestMember {

    /**
     * The index of each entry is its step number, so the array length sets how many steps exist.
     * The last entry, index 3, is handled by the default branch of the switch.
     */
    final static private String[] desc = {
        "00 VL Setting up versioned links test",
        "01 VS create version controlled flexlink",
        "02 VS delete target of version controlled flexlink",
        "   VL cleanup"};

    public final static int NrOfTests = desc.length;

    /**
     * Set only by step 1 when MKRESOURCE returns 201 and never reset, so it stays true for the
     * later steps.
     */
    private static boolean supportsFlexLinks;
    private static String testCollection = "/versionedlinks";
    private static String linkTarget = testCollection + "/linktarget";
    private static String flexlinkResource = testCollection + "/linkresource";
   
    /**
     * Holds server-relative URIs read from the version-history property; being a set, it keeps
     * each URI once.
     */
    private static Set vhrs = new HashSet(); // all version history resources created by this test
   
    
    public VersionedLinksTest(Integer nr) {
        // nr must lie in 0..desc.length-1, or the array lookup throws.
        super(nr, desc[nr.intValue()]);
    }

    protected void runTest() {
        if (super.nr == 0) {
            super.logIdentifier("VL");
        }

        String name = new StringBuffer().append("VERSIONEDLINKS-")
            .append(super.TWODIGITS.format(super.nr)).append(".txt")
            .toString();

        IResponse result;

        try {
            super.clear(super.request);
            switch(super.nr) {
                    
            case 0:
                super.clear(super.request);
                super.request.setMethod("MKCOL");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(testCollection).toString());
                result = super.requester.perform(super.request);   
                super.checkResponseCode(result, 201);
             
                // create link target
                super.clear(super.request);
                super.request.setMethod("PUT");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(linkTarget).toString());
                
                result = super.requester.perform(super.request);   
                super.checkResponseCode(result, 201);
                break;
                
            case 1:
                // create flexlink resource
                super.clear(super.request);
                super.request.setMethod("MKRESOURCE");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(flexlinkResource).toString());
                super.request.setBody(
                    new StringBuffer()
                    .append("<propertyupdate xmlns='DAV:'>")
                    .append("<set>")
                    .append("<prop>")
                    .append("<resourcetype>").append(InternalLinksTest.ELEMENT_flex_link).append("</resourcetype>")
                    .append("<reftarget><href>").append(super.getLocalpart()).append(linkTarget).append("</href></reftarget>")
                    .append("</prop>")
                    .append("</set>")
                    .append("</propertyupdate>").toString());

                result = super.requester.perform(super.request);   
                // servers without flexlink support answer 501
                super.checkResponseCode(result, 201, 501);
                if(result.getStatus() == 201) {
                    supportsFlexLinks = true;
                }

                if(supportsFlexLinks) {
                    // put link resource under version control
                    super.clear(super.request);
                    super.request.setMethod("VERSION-CONTROL");
                    // Asks the server to apply VERSION-CONTROL to the link resource itself rather
                    // than to the resource it points at.
                    super.request.setHeader("Apply-To-Redirect-Ref", "T");

                    super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                         .append(flexlinkResource).toString());
                    
                    result = super.requester.perform(super.request);   
                    super.checkResponseCode(result, 201);

                    super.getRelativeUriFromLocationHeader(result);
                    // remember the version history of the link resource for cleanup
                    Element vhr = super.getProperty(new StringBuffer().append(super.getLocalpart()).append(flexlinkResource).toString(), Consts.N_version_history);
                    // If the server reports no version history, nothing is recorded and cleanup
                    // has no history to delete.
                    if(vhr != null)
                        vhrs.add(super.getRelativeUriFromPropertyHrefs(vhr));
                }
                
                break; 

            case 2:
                // Without flexlink support there is no link to test against, so the step passes
                // without sending a request; otherwise deleting the still-referenced target must
                // give 204.
                if(supportsFlexLinks) {
                    // remove the link target
                    super.clear(super.request);
                    super.request.setMethod("DELETE");
                    super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                         .append(linkTarget).toString());
                    result = super.requester.perform(super.request);   
                    super.checkResponseCode(result, 204);
                }
                
                break;

            // Cleanup deletes the link, the target and the collection, then the version histories.
            // 404 is accepted for the link and the target because either may be absent, for
            // example on a server that answered 501 or after step 2. The collection itself must
            // delete with 204.
            default:
                super.clear(super.request);
                super.request.setMethod("DELETE");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(flexlinkResource).toString());
                super.request.setHeader("Apply-To-Redirect-Ref", "T");
                result = super.requester.perform(super.request);   
                super.checkResponseCode(result, 204, 404);

                super.clear(super.request);
                super.request.setMethod("DELETE");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(linkTarget).toString());
                result = super.requester.perform(super.request);   
                super.checkResponseCode(result, 204, 404);

                super.clear(super.request);
                super.request.setMethod("DELETE");
                super.request.setURI(new StringBuffer().append(super.getLocalpart())
                                     .append(testCollection).toString());
                result = super.requester.perform(super.request);   
                super.checkResponseCode(result, 204);

                Iterator vhrIter = vhrs.iterator();
                while(vhrIter.hasNext()) {
                    String vhrUri = (String)vhrIter.next();
                    super.clear(super.request);
                    super.request.setMethod("DELETE");
                    // Each recorded history URI is sent as-is, without the local part prefix used
                    // by the other requests.
                    super.request.setURI(vhrUri);
                    result = super.requester.perform(super.request);   
                    super.checkResponseCode(result, 204, 404);
                }
               
                break;
            }
        } catch(Exception ex) {
            // Writing the trace into a string puts the full stack trace into the assertion message
            // of the test report.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
  

}
