/*
 * Walks the server's user and group model through WebDAV properties and reports, each test number
 * building on values an earlier one left in static fields. Test 1 reads the principal collections
 * from the root collection, test 2 asks each of them which principal is the current user, and test
 * 3 reads that principal's group memberships. Tests 4 and 5 check that each group lists the user
 * back and that parent sets exist. Tests 0 and 6 only log or do nothing; if an earlier test
 * failed, a later one meets a null field and the exception is reported as a failure with its stack
 * trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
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

public class UmRepTest
    extends TestMember
{
    private static final String[] desc = {
        "00 UM setup",
        "01 UM get principal collection set",
        "02 UM find self URI",
        "03 UM check group-member-ship",
        "04 UM check group containment",
        "05 UM check parent-set property",
        "   UM cleanup"
    };
    /** Number of test methods to perform */
    public static int NrOfTests=desc.length;


    public UmRepTest(Integer nr)
    {
        super(nr,desc[nr.intValue()]);
    }

    /**
     * Hrefs from DAV:principal-collection-set, filled by test 1 and iterated by test 2.
     */
    private static Set principalCollections = null;
    /**
     * Href of the principal matching the current user, set by test 2 and read by tests 3 to 5.
     */
    private static String self = null;
    /**
     * Hrefs of the groups the current user belongs to, taken from DAV:group-membership in test 3
     * and visited one by one in test 4.
     */
    private static Set selfGroups = null;

    protected void runTest()
    {
        if (nr==0) logIdentifier("UM");

        try {
            switch(nr) {
            case 1:
                // Read on the tester's root collection; a missing property gives null and fails
                // the first assertion.
                Element pcs = getProperty(getLocalpart()+"/", Consts.N_principal_collection_set);
                Assert.assertTrue("principal-collection-set not found",pcs != null);
                principalCollections = DomElement.getHrefs(pcs);
                Assert.assertTrue("there should be at least one principal collection href in DAV:principal-collection-set",!principalCollections.isEmpty());
                break;
            case 2:
                // Matches from all principal collections are pooled, so exactly one match must
                // exist across all of them, not one per collection.
                List principals = new ArrayList();
                Iterator it = principalCollections.iterator();
                while(it.hasNext()) {
                    String url = it.next().toString();
                    clear(request);
                    request.setMethod("REPORT");
                    request.setURI(url);
                    request.setHeader("Depth", "0");
                    // The body asks only for the principal that is the current user (DAV:self),
                    // and the answer must be a 207 multistatus.
                    request.setBody("<principal-match xmlns='DAV:'><self/></principal-match>");
                    request.setContentType("text/xml");
                    IResponse response = requester.perform(request);
                    checkResponseCode(response, 207);
                    Document doc = response.getDocument();
                    Assert.assertTrue("document missing",doc != null);
                    List hrefs = getHrefsFromMultistatus(doc);
                    Iterator it2 = hrefs.iterator();
                    while(it2.hasNext()) 
                        principals.add(it2.next());
                }

                Assert.assertTrue("unexpected number of matching principals: "+principals,principals.size() == 1);
                // This string is later compared with hrefs from group-member-set, so the
                // membership check in test 4 needs both to use the same href form.
                self = (String)principals.get(0);
                break;
            case 3:
                Element gms = getProperty(self, Consts.N_group_membership);
                Assert.assertTrue("DAV:group-membership must be present on "+self,gms != null);
                selfGroups = DomElement.getHrefs(gms);
                Assert.assertTrue("current user is supposed to be member of at least one group/role, response was: "+DomSerializer.toString(gms, true),!selfGroups.isEmpty());
                break;
            case 4:
                // Reuses the iterator variable from test 2, now over the groups from test 3.
                it = selfGroups.iterator();
                while(it.hasNext()) {
                    String url = it.next().toString();
                    Element gm = getProperty(url, Consts.N_group_member_set);
                    Assert.assertTrue("DAV:group-member-set must be present on "+url, gm != null);
                    Set members = DomElement.getHrefs(gm);
                    // contains uses string equality against the href stored in test 2.
                    Assert.assertTrue("current user should be listed as member of DAV:group-member-set of "+url+", response was: "+DomSerializer.toString(gm, true),members.contains(self));
                    Element ps = getProperty(url, Consts.N_parent_set);
                    Assert.assertTrue("DAV:parent-set must be present on "+url, ps != null);
                }
                break;
            case 5:
                // The user's own principal must carry DAV:parent-set as well, not only its groups.
                Element ps = getProperty(self, Consts.N_parent_set);
                Assert.assertTrue("DAV:parent-set must be present on "+self, ps != null);
                break;
            default:
                // nothing special to do.
            }
        } catch (Exception ex) {
            // The stack trace goes into the failure message so the report shows which request or
            // property lookup broke.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
