/*
 * Runs a numbered sequence of checks against a WebDAV server's reporting extensions. Each instance
 * is built with a step number, and runTest switches on it to send REPORT, POST, PUT, MKCOL, LOCK
 * and other requests through the inherited requester, then asserts on status codes, expected
 * response documents and multistatus contents. Steps depend on each other: static flags recorded
 * in early steps (supported reports, internal links, locks, owner properties, a file-system
 * repository) decide which later steps run, and resources created early are reused and finally
 * removed. Steps therefore have to run in ascending order from 0, with the cleanup entry last. An
 * Exception thrown inside a step becomes a JUnit failure that carries its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * Each instance runs exactly one step, chosen by the Integer passed to the constructor. The fields
 * request, requester and nr, the user ids m_userid and m_userid2, and helpers such as
 * getLocalpart, clear, checkResponseCode, checkResponseDocument, getProperty and setProperty are
 * inherited. Because all instances share the static fields below, a fresh instance per step still
 * sees the state that earlier steps left behind.
 */
public class ReportingTest extends TestMember {
	/**
	 * Namespace of the report root elements wherever a body concatenates REP_NS, and of the
	 * lock-owner property. The report-schema steps spell the same namespace out literally, so a
	 * change here has to be repeated in those bodies.
	 */
	private final static String REP_NS = "http://torberel.com/xmlns/cm/reporting";
	/**
	 * Property probed on /reporting/ in step 8. If getProperty returns null for it, the
	 * property-search steps 8 and 9 send no report.
	 */
	private final static Name PN_modifiedby = new Name("http://torberel.com/xmlns/cm","modifiedby");
	/**
	 * Owner property used to carry user ids. Step 1 writes an id the server does not know into it
	 * on /reporting/, and steps 21, 22 and 27 depend on that value. Steps 28 and 29 write their
	 * own placeholder ids onto new resources so that a transfer can replace them.
	 */
	private final static Name PN_owner = new Name("http://torberel.com/xmlns/cm","owner");
	/**
	 * Multivalued property in the reporting namespace. Steps 22 and 27 store three values in it,
	 * one of them the unknown user id, and then check that a transfer removed that id from the
	 * serialized value.
	 */
	private final static Name PN_lock_owner = new Name(REP_NS,"lock-owner");
	/**
	 * Step descriptions indexed by step number. The constructor takes its description from here,
	 * so each entry's position is the number runTest switches on. The final unnumbered entry, at
	 * index 34, has no case of its own and reaches the default cleanup branch.
	 */
	private static final String[] desc = new String[] {
		"00 REPORTING get supported reports",
		"01 REPORTING set up test resources",
        "02 REPORTING get report schema for link-consistency",
		"03 REPORTING run link-consistency report",
		"04 REPORTING (REPORT) run link-consistency report, command delete",
		"05 REPORTING (POST) run link-consistency report, command delete",
	    "06 REPORTING run link-consistency report, check that link has been deleted",
        "07 REPORTING get report schema for user-resources",
	    "08 REPORTING run user-resources report (properties, owning user)",
	    "09 REPORTING run user-resources report (properties, alternate user)",
	    "10 REPORTING run user-resources report (locks)",
	    "11 REPORTING run user-resources report (privileges)",
	    "12 REPORTING user-resources set privileges, report again 1st user",
	    "13 REPORTING user-resources report again 2nd user (privileges)",
	    "14 REPORTING user-resources transfer privileges from user1 to user2",
	    "15 REPORTING user-resources report user1 (privileges)",
	    "16 REPORTING user-resources report user2 (privileges)",
	    "17 REPORTING delete acl resource",
	    "18 REPORTING check maxresults (parse error)",
	    "19 REPORTING check maxresults (0)",
	    "20 REPORTING get report schema for principal-consistency",
	    "21 REPORTING principal-consistency (properties)",
	    "22 REPORTING try to update DAV:owner property",
	    "23 REPORTING get report schema for resource-statistics",
	    "24 REPORTING get report schema for statemanagement",
	    "25 REPORTING check apply-to marshalling (bad href)",
	    "26 REPORTING LinkConsistency apply-to",
	    "27 REPORTING UserResources apply-to",
	    "28 REPORTING attempt user-in-property replacement in locked resource",
	    "29 REPORTING attempt user-in-property replacement in checked-in version-controlled resource",
	    "30 REPORTING run FSDB synchronization report",
	    "31 REPORTING create new file/folder in FS, run FSDB synchronization report",
	    "32 REPORTING remove file/folder in FS, run FSDB synchronization report",
	    "33 REPORTING replace file/folder by each other in FS, run FSDB synchronization report",
    	"   REPORTING cleanup"
    };
	/**
	 * Number of steps, 35 here: 34 numbered steps plus cleanup. A runner that creates instances 0
	 * to NrOfTests-1 reaches every case and ends with cleanup. A number at or above this count
	 * fails in the constructor with ArrayIndexOutOfBoundsException when desc is indexed.
	 */
	public static int NrOfTests = desc.length;
    
    /**
     * Each DP_*_report path matches a report element under D:supported-report/D:report by local
     * name only, in any namespace. Step 0 evaluates them against the supported-report-set property
     * to decide which report families later steps exercise.
     */
    private final static DomPath DP_cm_synchronization_report = new DomPath("D:supported-report/D:report/*[local-name()='cm.synchronize']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private final static DomPath DP_link_consistency_report = new DomPath("D:supported-report/D:report/*[local-name()='link-consistency']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private final static DomPath DP_user_resources_report = new DomPath("D:supported-report/D:report/*[local-name()='user-resources']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private final static DomPath DP_principal_consistency_report = new DomPath("D:supported-report/D:report/*[local-name()='principal-consistency']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private final static DomPath DP_resource_statistics_report = new DomPath("D:supported-report/D:report/*[local-name()='resource-statistics']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private final static DomPath DP_statemanagement_report = new DomPath("D:supported-report/D:report/*[local-name()='statemanagement']",DomPath.DEFAULT_NAMESPACE_BINDINGS);
    /**
     * Matches every element whose local name is displayname, at any depth and in any namespace.
     * Step 10 is the only step that passes a DomPath rather than null to checkResponseDocument.
     */
    private final static DomPath DP_displaynames = new DomPath("//*[local-name()='displayname']", DomPath.DEFAULT_NAMESPACE_BINDINGS);

    /**
     * Capability flags shared by all instances. Each starts false and is set by one early step (0,
     * 1, 8, 10 or 30), then read by later steps so that they skip work the server does not
     * support. A gated step run on its own therefore finds its flags false and skips its body.
     */
    private static boolean hasCmSynchronizationReport = false;
	private static boolean hasUserResourcesReport = false;
    private static boolean hasLinkConsistencyReport = false;
    private static boolean hasPrincipalConsistencyReport = false;
    private static boolean hasResourceStatisticsReport = false;
    private static boolean hasStatemanagementReport = false;
    /**
     * Set in step 1 from the status of creating the first internal link. It is true only for 201
     * Created and false when the server answers 501 Not Implemented.
     */
    private static boolean hasInternalLinks = false;
    /**
     * Set only inside step 10, and only when the user-resources report is supported. Otherwise it
     * stays false, which also switches off step 28.
     */
    private static boolean hasLocks = false;
    /**
     * Set in step 8 whether or not the user-resources report is supported, because the getProperty
     * probe runs before that step's condition is tested.
     */
    private static boolean hasModifiedByProps = false;
    /**
     * True only when step 1 could store the unknown user id in PN_owner and got status 200. Steps
     * 21, 22, 27, 28 and 29 all require it.
     */
    private static boolean hasOwnerProps = false;
    /**
     * Set only in step 30. It is true when a file-system-backed repository was found that both
     * keeps collections and runs in nosync mode. Steps 31 to 33 edit that repository's files
     * directly and need this flag.
     */
    private static boolean hasCmRepInFsdbNosyncMode = false;
    
    /**
     * Connection for the second requester. It is fetched lazily at the start of the first runTest
     * call, kept for all later instances, and used to send the requests of steps 15 and 16.
     */
    private static IRequester requester2 = null;    
    /**
     * Repository description found in step 30. Steps 31 to 33 build file paths from its basecoll,
     * so step 30 has to have set it, together with the nosync flag, before they run.
     */
    private static FSInteractionTest.FSBasedRepository FS;

	/**
	 * Passes the step number and its description to the base class. nr has to be a valid index
	 * into desc.
	 */
	public ReportingTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Builds and sends the requests for step super.nr and asserts on the answers. Checked
	 * exceptions from requests, direct file operations and parsing are collected by the catch at
	 * the end and turned into a failure.
	 */
	protected void runTest() {
		// Only step 0 logs the identifier, so it appears once per run of the sequence.
		if(super.nr==0) logIdentifier("REPORTING");
		try {
		// Name of this step's expected-response file: a fixed prefix, the step number formatted by
		// THREEDIGITS, and a .txt suffix. Only steps that call checkResponseDocument use it.
		String respfile = "REPORTING-" + THREEDIGITS.format(super.nr) + ".txt";
		IResponse response;
        // The second requester is obtained once and stored in the static field, so every later
        // instance shares the same connection instead of opening another.
        if (requester2 == null) {
            requester2 = getSecondRequester();
        }

        // Cases read and write the static flags, so what a case does depends on which earlier
        // cases have already run.
        switch(super.nr) {
			case 0:
                // Fetches the supported-report-set property of the test root. The assertion fails
                // this step if the property is missing. Each flag below is true only when the
                // matching report element appears in the returned list.
                Element reports = getProperty(getLocalpart(), Consts.N_supported_report_set);
                Assert.assertTrue(null!=reports);
                hasLinkConsistencyReport = DP_link_consistency_report.matches(reports);
                hasUserResourcesReport = DP_user_resources_report.matches(reports);
                hasPrincipalConsistencyReport = DP_principal_consistency_report.matches(reports);
                hasResourceStatisticsReport = DP_resource_statistics_report.matches(reports);
                hasStatemanagementReport = DP_statemanagement_report.matches(reports);
                hasCmSynchronizationReport = DP_cm_synchronization_report.matches(reports);
				break;
			case 1:
                // create resources
				clear(super.request);
                super.request.setMethod("MKCOL");
                // The /reporting/ collection created here is the URI of nearly every later report
                // and command, and the cleanup step deletes it.
                super.request.setURI(getLocalpart() + "/reporting/");
                response = super.requester.perform(super.request);
                checkResponseCode(response, HttpServletResponse.SC_CREATED);

				clear(super.request);
				// Creates the plain resource that step 10 locks, step 12 restricts and step 17
				// deletes; 201 Created is the only accepted status.
				super.request.setMethod("PUT");
                super.request.setURI(getLocalpart() + "/reporting/plain");
                response = super.requester.perform(super.request);
                checkResponseCode(response, HttpServletResponse.SC_CREATED);

                // check setting unknown user id to DAV:owner property (for test 21)
                DavStatus res = setProperty(getLocalpart()+"/reporting/", PN_owner,
                                            "id-of-unknown-user", false);
                // Only status 200 counts. Any other status leaves hasOwnerProps false and disables
                // every owner-dependent step later on.
                hasOwnerProps = res.getStatus() == HttpServletResponse.SC_OK;

                // create internal link
                clear(super.request);
                // MKRESOURCE with a propertyupdate body creates an internal link whose reftarget
                // points at /reporting/dangling, a path this class never creates, so the link has
                // no existing target for the link-consistency report to examine.
                super.request.setMethod("MKRESOURCE");
				super.request.setURI(getLocalpart() + "/reporting/link");
				super.request.setBody("<propertyupdate xmlns='DAV:'>"
									+ "<set>"
                                    + "<prop>"
									+ "<resourcetype>" + InternalLinksTest.ELEMENT_internal_link + "</resourcetype>"
									+ "<reftarget><href>" + getLocalpart() + "/reporting/dangling" + "</href></reftarget>"
									+ "</prop>"
									+ "</set>"
				                    + "</propertyupdate>");
				response = super.requester.perform(super.request);
				// Either 201 or 501 is accepted. Only 201 enables the internal-link steps 3 to 6
				// and 26.
				checkResponseCode(response,HttpServletResponse.SC_CREATED,HttpServletResponse.SC_NOT_IMPLEMENTED);
				hasInternalLinks = response.getStatus() == HttpServletResponse.SC_CREATED;

                // Logs the outcome so a run's log shows whether the link-dependent steps actually
                // did anything.
                logComment("internal-links:"+hasInternalLinks);

                // create 2nd internal link
                if (hasInternalLinks) {
                    clear(super.request);
                    super.request.setMethod("MKRESOURCE");
                    // The second link points at a relative target that climbs above the test root
                    // to a path never created here, which gives the report a second broken link in
                    // relative form. Its status is checked but changes no flag.
                    super.request.setURI(getLocalpart() + "/reporting/link2");
                    super.request.setBody("<propertyupdate xmlns='DAV:'>"
                                        + "<set>"
                                        + "<prop>"
                                        + "<resourcetype>" + InternalLinksTest.ELEMENT_internal_link + "</resourcetype>"
                                        + "<reftarget><href>../../../unknown/broken" + "</href></reftarget>"
                                        + "</prop>"
                                        + "</set>"
                                        + "</propertyupdate>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED, HttpServletResponse.SC_NOT_IMPLEMENTED);
                }

                break;
			case 2:
                // get report schema for link-consistency
                if (hasLinkConsistencyReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    // Every REPORT and POST in this class is sent to /reporting/ with Depth 0.
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<link-consistency xmlns='http://torberel.com/xmlns/cm/reporting'>"
                                        + "<report-schema xmlns='http://torberel.com/xmlns/cm/webdav'/>"
                                        + "</link-consistency>");
                    response = super.requester.perform(super.request);
                    // A report-schema request is answered with 200 and a body, not a 207
                    // multistatus. That body is compared with step 2's expected file.
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    checkResponseDocument(response, respfile, null);
                }
				break;
			case 3:
                // execute link-consistency report
                if (hasLinkConsistencyReport && hasInternalLinks) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // An empty link-consistency element runs the report with no parameters over
                    // the collection that holds the links from step 1. The 207 multistatus is
                    // compared with step 3's expected file.
                    super.request.setBody("<link-consistency xmlns='" + REP_NS + "'/>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    checkResponseDocument(response, respfile, null);
                }
				break;
            case 4:
                // execute link-consistency report with 'delete' command, check that it is refused with 400
                if (hasLinkConsistencyReport && hasInternalLinks) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    // No response document is expected because the request has to be refused: a
                    // delete command sent with REPORT must produce 400 Bad Request.
                    super.request.expectsResponseDocument(false);
                    super.request.setBody("<link-consistency xmlns='" + REP_NS +  "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>" +
                                        "<wd:commands><delete/></wd:commands>" +
                                        "</link-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_BAD_REQUEST);
                }
				break;
            case 5:
                // using POST for report with 'delete' command
                if (hasLinkConsistencyReport && hasInternalLinks) {
                    clear(super.request);
                    // Same body as step 4, but sent with POST and an explicit XML content type.
                    // Here the command is accepted and a 207 multistatus is returned. Steps 4 and
                    // 5 together check that the server refuses the command over REPORT and runs it
                    // over POST.
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setContentType("text/xml; charset=\"UTF-8\"");
                    super.request.setBody("<link-consistency xmlns='" + REP_NS +  "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>" +
                                        "<wd:commands><delete/></wd:commands>" +
                                        "</link-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 6:
                // execute link-consistency report to check that previous report run deleted the wasted link
                if (hasLinkConsistencyReport && hasInternalLinks) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Runs the report again after the delete in step 5 and compares the result
                    // with step 6's expected file. That comparison is the only check of the
                    // deletion; the link resource is not queried directly.
                    super.request.setBody("<link-consistency xmlns='" + REP_NS +  "'>" +
                                        "</link-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    checkResponseDocument(response, respfile, null);
                }
                break;


            case 7:
                // get report schema for user-resources
                if (hasUserResourcesReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<user-resources xmlns='http://torberel.com/xmlns/cm/reporting'>"
                                        + "<report-schema xmlns='http://torberel.com/xmlns/cm/webdav'/>"
                                        + "</user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    checkResponseDocument(response, respfile, null);
                }
				break;
            case 8:
                // execute user-resources report for 'modifiedby' property
                hasModifiedByProps = getProperty(getLocalpart()+"/reporting/", PN_modifiedby) != null;
                if (hasUserResourcesReport && hasModifiedByProps) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Searches property values for m_userid, the user whose requester created
                    // /reporting/ and its members in step 1.
                    super.request.setBody("<user-resources xmlns='http://torberel.com/xmlns/cm/reporting' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid + "</user><search-properties>true</search-properties></wd:params>"
                                        + "</user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 9:
                // execute user-resources report for 'modifiedby' property, use uid2 as search pattern
                if (hasUserResourcesReport && hasModifiedByProps) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Identical to step 8 except that the searched user is m_userid2. Its answer
                    // is compared with a separate expected file.
                    super.request.setBody("<user-resources xmlns='http://torberel.com/xmlns/cm/reporting' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid2 + "</user><search-properties>true</search-properties></wd:params>"
                                        + "</user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
				break;
            case 10:
                // check reporting for locks
                if (hasUserResourcesReport) {
                    clear(super.request);
                    super.request.setMethod("LOCK");
                    super.request.setURI(getLocalpart()+"/reporting/plain");
                    // Locks the plain resource from step 1 with lock info naming m_userid, so the
                    // report below has a lock held by that user to find.
                    super.request.setBody(LockTest.makeLockInfo(m_userid));
                    super.request.expectsResponseDocument(true);
                    response = super.requester.perform(super.request);
                    // 200 or 501 is accepted. A 501 leaves hasLocks false, which skips the report
                    // here and step 28 later.
                    checkResponseCode(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_NOT_IMPLEMENTED);
                    hasLocks = response.getStatus()==HttpServletResponse.SC_OK;
                    if (hasLocks) {
                        // The token has to be read from the LOCK answer before response is
                        // overwritten by the report's answer.
                        String lockToken = getLockToken(response);

                        clear(super.request);
                        super.request.setMethod("REPORT");
                        super.request.setHeader("Depth", "0");
                        super.request.setURI(getLocalpart() + "/reporting/");
                        super.request.expectsResponseDocument(true);
                        // The wd:scope element limits the search to /reporting/. Only locks are
                        // searched; property search is switched off explicitly.
                        super.request.setBody("<user-resources xmlns='http://torberel.com/xmlns/cm/reporting' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                            + "<wd:scope><href xmlns='DAV:'>" + getLocalpart()+"/reporting/" + "</href></wd:scope>"
                                            + "<wd:params><user>" + m_userid + "</user>"
                                            + "<search-locks>true</search-locks><search-properties>false</search-properties>"
                                            + "</wd:params></user-resources>");
                        // The report's answer is kept unchecked in response while the unlock below
                        // uses response2.
                        response = super.requester.perform(super.request);

                        // unlock before checking
                        clear(super.request);
                        super.request.setMethod("UNLOCK");
                        super.request.setURI(getLocalpart()+"/reporting/plain");
                        // The Lock-Token header carries the token in angle brackets, as WebDAV
                        // requires for this header. Unlocking before any assertion means that a
                        // failing report check still leaves the resource unlocked for the later
                        // steps.
                        super.request.setHeader("Lock-Token", "<"+lockToken+">");
                        IResponse response2 = super.requester.perform(super.request);
                        checkResponseCode(response2, HttpServletResponse.SC_NO_CONTENT);

                        checkResponseCode(response,207);
                        checkResponseDocument(response, respfile, DP_displaynames);
                    }
                }
                break;
            case 11:
                // check reporting for privileges
                if (hasUserResourcesReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Asks for privileges held by m_userid, with property search off. No ACL
                    // change has been made yet, so this is the baseline for step 12.
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "<search-properties>false</search-properties>"
                                        + "</wd:params></user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 12:
                // restrict all privileges on /reporting/plain to myself, then report user1
                if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
                    // A non-null AclTest.getSelfURI is the precondition for each ACL-based step
                    // from 12 to 17. setAllOnlyMyself receives the path relative to the test root,
                    // without the getLocalpart prefix, together with this instance.
                    AclTest.setAllOnlyMyself("/reporting/plain", this);

                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "<search-properties>false</search-properties>"
                                        + "</wd:params></user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                    
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // The second query names two user ids separated by a comma, foobar and
                    // m_userid. Its answer is compared against the same expected file name as the
                    // first query in this step.
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>foobar," + m_userid + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "<search-properties>false</search-properties>"
                                        + "</wd:params></user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 13:
                // execute user-resources report w.r.t. user2
                if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Unlike the neighbouring privilege queries, this one does not switch property
                    // search off, so the server's default for search-properties applies.
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid2 + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "</wd:params></user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 14:
                // transfer privileges from uid to uid2
				if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
					clear(super.request);
					// The transfer command is sent with POST. The user whose privileges are
					// searched is m_userid, and the replacement m_userid2 is named inside the
					// transfer's own wd:params, separate from the report's search parameters.
					super.request.setMethod("POST");
					super.request.setHeader("Depth", "0");
					super.request.setURI(getLocalpart() + "/reporting/");
					super.request.expectsResponseDocument(true);
					super.request.setContentType("text/xml");
					super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
										  + "<wd:params><search-privileges>true</search-privileges><search-properties>false</search-properties>"
										  + "<user>" + m_userid + "</user>" + "</wd:params>"
										  + "<wd:commands><transfer><wd:params><replacement>" + m_userid2
										  + "</replacement></wd:params></transfer></wd:commands></user-resources>");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 207);
					checkResponseDocument(response, respfile, null);
				}
                break;
            case 15:
                // execute user-resources report w.r.t. user1
                if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "<search-properties>false</search-properties>"
                                        + "</wd:params></user-resources>");
                    // Sent through requester2 instead of super.requester, as is step 16, after the
                    // transfer in step 14 has moved privileges to m_userid2.
                    response = requester2.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 16:
                // execute user-resources report w.r.t. user2
                if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><user>" + m_userid2 + "</user>"
                                        + "<search-privileges>true</search-privileges>"
                                        + "<search-properties>false</search-properties>"
                                        + "</wd:params></user-resources>");
                    response = requester2.perform(super.request);
                    checkResponseCode(response,207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 17:
                // delete the ACL resource using the second requester
                if (hasUserResourcesReport && (AclTest.getSelfURI() != null)) {
                    clear(super.request);
                    super.request.setMethod("DELETE");
                    super.request.setURI(getLocalpart() + "/reporting/plain");
                    // Calls getSecondRequester again instead of using the cached requester2.
                    // Expects 204 No Content when that connection deletes the resource whose
                    // privileges step 12 restricted and step 14 transferred.
                    response = getSecondRequester().perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT);
                }
                break;
                
            case 18:
                // negative test for wrong maxresults element
                if (hasLinkConsistencyReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // max-results carries a value that is not a number, so the report's parameters
                    // cannot be parsed.
                    super.request.setBody("<link-consistency xmlns='"+REP_NS+"'>" +
                                        "<max-results xmlns='http://torberel.com/xmlns/cm/webdav'>sasas</max-results>" +
                                        "</link-consistency>");
                    response = super.requester.perform(super.request);
                    // 422 Unprocessable Entity is the only accepted status, and no response
                    // document is compared.
                    checkResponseCode(response, 422);
                }
                break;
            case 19:
                // check maxresults of 0: no responses expected
                if (hasLinkConsistencyReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<link-consistency xmlns='" + REP_NS + "'>" +
                                        "<max-results xmlns='http://torberel.com/xmlns/cm/webdav'>0</max-results>" +
                                        "</link-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    // getChildren collects the D:response children of the multistatus root
                    // element. With max-results 0 there must be none, even though the status is
                    // still 207.
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    Assert.assertTrue(responses.size()==0);
                }
                break;
            case 20:
                // check report schema
                if(hasPrincipalConsistencyReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<principal-consistency xmlns='http://torberel.com/xmlns/cm/reporting'>" +
                                        "<report-schema xmlns='http://torberel.com/xmlns/cm/webdav'/>" +
                                        "</principal-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            
            case 21:
                // positive test for wrong owner property. Note: prerequisite is that resource
                // inside /reporting has /reporting as parent and DAV:owner prop on /reporting
                // set to unknown user.
                if (hasPrincipalConsistencyReport && hasOwnerProps) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<principal-consistency xmlns='" + REP_NS + "'/>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    // Exactly one D:response is accepted. Finding no response fails, and so does
                    // finding a second inconsistent principal reference under /reporting/.
                    Assert.assertTrue(responses.size()==1);
                }
                break;

            case 22:
                // check if user is replaced in rpt:lock-owner property
                if (hasUserResourcesReport && hasOwnerProps) {
                    // Writes three values, foo, bar and the unknown id, into the lock-owner
                    // property, with true as the fourth argument where the PN_owner calls pass
                    // false. Whether the server accepts this is recorded rather than asserted.
                    res = setProperty(getLocalpart()+"/reporting/",
                                                PN_lock_owner,
                                                Arrays.asList(new String[]{"foo", "bar", "id-of-unknown-user"}),
                                                true);
                    // The write counts as successful only when the status is 200 and no condition
                    // element came back. Otherwise the lock-owner checks at the end are skipped
                    // and only PN_owner is checked.
                    boolean canSetLockOwnerProp = res.getStatus()==HttpServletResponse.SC_OK && res.getCondition()==null;

                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setContentType("text/xml");
                    // The unknown id is both the searched user and the value to replace. The
                    // transfer replaces it with m_userid wherever the property search finds it.
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>" +
                                        "<wd:params><user>id-of-unknown-user</user><search-properties>true</search-properties></wd:params>" +
                                        "<wd:commands><transfer><wd:params><replacement>" + m_userid + "</replacement></wd:params></transfer></wd:commands>" +
                                        "</user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    // Exactly one D:response is expected. The code does not check which href that
                    // response names.
                    Assert.assertTrue(responses.size()==1);

                    Element owner = getProperty(getLocalpart()+"/reporting/", PN_owner);
                    // The owner on /reporting/ must now read exactly m_userid, which shows that
                    // the transfer rewrote the value step 1 stored there.
                    Assert.assertTrue("DAV:owner did not change", m_userid.equals(DomElement.getText(owner)));
                    if (canSetLockOwnerProp) {
                        Element lockowner = getProperty(getLocalpart()+"/reporting/", PN_lock_owner);

                        Assert.assertTrue("rpt:lock-owner property lost", lockowner!=null);
                        // The lock-owner element is serialized to a string, which must no longer
                        // contain the unknown id anywhere. The foo and bar values are not checked.
                        String ser = DomSerializer.toString(lockowner,false);
                        Assert.assertTrue("user id wasn' replaced: " + ser + "\n" +
                                          "Make sure that rpt:lock-owner is configured as multivalued property of 'user' type.",
                                         ser.indexOf("id-of-unknown-user")<0);
                    }
                }
                break;
            case 23:
                // check report schema
                if(hasResourceStatisticsReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Same report-schema pattern as steps 2, 7 and 20: the answer is 200 and is
                    // compared with this step's expected file.
                    super.request.setBody("<resource-statistics xmlns='http://torberel.com/xmlns/cm/reporting'>" +
                                        "<report-schema xmlns='http://torberel.com/xmlns/cm/webdav'/>" +
                                        "</resource-statistics>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 24:
                // check report schema
                if(hasStatemanagementReport) {
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Differs from step 23 only in the report root element.
                    super.request.setBody("<statemanagement xmlns='http://torberel.com/xmlns/cm/reporting'>" +
                                        "<report-schema xmlns='http://torberel.com/xmlns/cm/webdav'/>" +
                                        "</statemanagement>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    checkResponseDocument(response, respfile, null);
                }
                break;

			case 25:
				// check bad href
				if (hasLinkConsistencyReport) {
					clear(super.request);
					super.request.setMethod("REPORT");
					super.request.setHeader("Depth", "0");
					super.request.setURI(getLocalpart() + "/reporting/");
					super.request.expectsResponseDocument(true);
					// apply-to lists an absolute path that is never created here and an href with
					// a non-HTTP scheme. The server still has to answer 207, and the expected file
					// decides how each href is reported.
					super.request.setBody(
					  "<link-consistency xmlns:D='DAV:' xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
					  + "<wd:apply-to>"
					  + "<D:href>/gibtsnich</D:href>"
					  + "<D:href>ftp://blafasel</D:href>"
					  + "</wd:apply-to>"
					  + "</link-consistency>");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 207);
					checkResponseDocument(response, respfile, null);
				}
				break;

            case 26:
                // check apply-to marshalling: link-consistency
                if (hasLinkConsistencyReport && hasInternalLinks) {
                    clear(super.request);
                    super.request.setMethod("MKRESOURCE");
                    // A fresh dangling link and an ordinary plain resource give the apply-to list
                    // one broken link and one healthy resource.
                    super.request.setURI(getLocalpart() + "/reporting/brokenlink");
                    super.request.expectsResponseDocument(true);
                    super.request.setContentType("text/xml");
                    super.request.setBody("<propertyupdate xmlns='DAV:'>"
                                        + "<set>"
                                        + "<prop>"
                                        + "<resourcetype>" + InternalLinksTest.ELEMENT_internal_link + "</resourcetype>"
                                        + "<reftarget><href>" + getLocalpart() + "/reporting/dangling" + "</href></reftarget>"
                                        + "</prop>"
                                        + "</set>"
                                        + "</propertyupdate>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    clear(super.request);
                    super.request.setMethod("PUT");
                    super.request.setURI(getLocalpart() + "/reporting/plaintxt");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // The apply-to hrefs are bare names rather than full paths. The delete command
                    // is sent together with an apply-to list naming only these two resources.
                    super.request.setBody(
                      "<link-consistency xmlns:D='DAV:' xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                      + "<wd:apply-to>"
                      + "<D:href>plaintxt</D:href>"
                      + "<D:href>brokenlink</D:href>"
                      + "</wd:apply-to>"
                      + "<wd:commands><delete/></wd:commands>"
                      + "</link-consistency>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    checkResponseDocument(response, respfile, null);

                    clear(super.request);
                    super.request.setMethod("HEAD");
                    super.request.setURI(getLocalpart() + "/reporting/brokenlink");
                    response = super.requester.perform(super.request);
                    // HEAD on the link must return 404, which shows that the delete reached
                    // brokenlink. plaintxt is not checked afterwards.
                    checkResponseCode(response, HttpServletResponse.SC_NOT_FOUND);
                }
                break;
            case 27:
                // check user-in-property replacement w.r.t. apply-to: user-resources
                if (hasUserResourcesReport && hasOwnerProps) {
                    // Repeats step 22 with the target given through apply-to as the full
                    // /reporting/ path. The lock-owner values are written again first, because
                    // step 22 may already have replaced the unknown id.
                    res = setProperty(getLocalpart()+"/reporting/",
                                                PN_lock_owner,
                                                Arrays.asList(new String[]{"foo", "bar", "id-of-unknown-user"}),
                                                true);
                    boolean canSetLockOwnerProp = res.getStatus()==HttpServletResponse.SC_OK && res.getCondition()==null;

                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setContentType("text/xml");
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav' xmlns:D='DAV:'>" +
                                        "<wd:apply-to><D:href>"+getLocalpart()+"/reporting/"+"</D:href></wd:apply-to>" +
                                        "<wd:params><user>id-of-unknown-user</user><search-properties>true</search-properties></wd:params>" +
                                        "<wd:commands><transfer><wd:params><replacement>" + m_userid + "</replacement></wd:params></transfer></wd:commands>" +
                                        "</user-resources>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    List responses = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_response);
                    // As in step 22, exactly one D:response is accepted.
                    Assert.assertTrue(responses.size()==1); 

                    Element owner = getProperty(getLocalpart()+"/reporting/", PN_owner);
                    // PN_owner already became m_userid in step 22, so this check passes as long as
                    // the transfer leaves it at that value.
                    Assert.assertTrue("DAV:owner did not change", m_userid.equals(DomElement.getText(owner)));
                    if (canSetLockOwnerProp) {
                        Element lockowner = getProperty(getLocalpart()+"/reporting/", PN_lock_owner);

                        Assert.assertTrue("rpt:lock-owner property lost", lockowner!=null);
                        String ser = DomSerializer.toString(lockowner,false);
                        Assert.assertTrue("user id wasn't replaced: " + ser + "\n" +
                                          "Make sure that rpt:lock-owner is configured as multivalued property of 'user' type.",
                                         ser.indexOf("id-of-unknown-user")<0);
                    }
                }
                break;
            case 28:
                // check user-in-property replacement in LOCKed resources
                if (hasUserResourcesReport && hasLocks && hasOwnerProps) {
                    clear(super.request);
                    super.request.setMethod("PUT");
                    // A new resource that will carry the placeholder owner replace-me-locked. It
                    // needs hasLocks from step 10 because it has to be locked below.
                    super.request.setURI(getLocalpart() + "/reporting/plain-locked");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    // The owner write must succeed with 200 here; unlike step 1, this is asserted
                    // rather than recorded.
                    res = setProperty(getLocalpart() + "/reporting/plain-locked", PN_owner, "replace-me-locked", false);
                    Assert.assertTrue(res.getStatus()==HttpServletResponse.SC_OK);

                    clear(super.request);
                    super.request.setMethod("LOCK");
                    super.request.setURI(getLocalpart()+"/reporting/plain-locked");
                    // This LOCK must return 200. hasLocks from step 10 only shows that the server
                    // supports locking at all.
                    super.request.setBody(LockTest.makeLockInfo(m_userid));
                    super.request.expectsResponseDocument(true);
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_OK);
                    String lockToken = getLockToken(response);
                    
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setContentType("application/xml");
                    // Transfers replace-me-locked to m_userid2 while the resource is locked, using
                    // application/xml as the content type. The request carries no lock token, so
                    // the compared document shows how the server treats the locked resource.
                    super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:params><search-privileges>false</search-privileges><search-properties>true</search-properties>"
                                        + "<user>replace-me-locked</user>" + "</wd:params>"
                                        + "<wd:commands><transfer><wd:params><replacement>" + m_userid2
                                        + "</replacement></wd:params></transfer></wd:commands></user-resources>");
                    response = super.requester.perform(super.request);

                    // unlock before checking
                    clear(super.request);
                    // Released before the assertions, as in step 10, so the locked resource does
                    // not outlive a failed check. The transfer's answer stays in response.
                    super.request.setMethod("UNLOCK");
                    super.request.setURI(getLocalpart()+"/reporting/plain-locked");
                    super.request.setHeader("Lock-Token", "<"+lockToken+">");
                    IResponse response2 = super.requester.perform(super.request);
                    checkResponseCode(response2, HttpServletResponse.SC_NO_CONTENT);

                    checkResponseCode(response, 207);
                    checkResponseDocument(response, respfile, null);
                }
                break;
            case 29:
                // check user-in-property replacement in version-controlled resources
                // in checked-in status
                if (hasUserResourcesReport && hasOwnerProps) {
                    clear(super.request);
                    super.request.setMethod("PUT");
                    super.request.setURI(getLocalpart() + "/reporting/plain-vcr");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    // The placeholder owner replace-me-vcr is written before version control
                    // starts, so the resource is checked in with it.
                    res = setProperty(getLocalpart() + "/reporting/plain-vcr", PN_owner, "replace-me-vcr", false);
                    Assert.assertTrue(res.getStatus()==HttpServletResponse.SC_OK);

                    clear(super.request);
                    // Puts the new resource under version control. Any status other than 200 or
                    // 201 skips the rest of the step without failing.
                    super.request.setMethod("VERSION-CONTROL");
                    super.request.setURI(getLocalpart()+"/reporting/plain-vcr");
                    response = super.requester.perform(super.request);
                    if (response.getStatus()==HttpServletResponse.SC_OK || response.getStatus()==HttpServletResponse.SC_CREATED) {
                        clear(super.request);
                        super.request.setMethod("POST");
                        super.request.setHeader("Depth", "0");
                        super.request.setURI(getLocalpart() + "/reporting/");
                        super.request.expectsResponseDocument(true);
                        super.request.setContentType("application/xml");
                        // Transfers replace-me-vcr to m_userid2 on the resource that is now under
                        // version control.
                        super.request.setBody("<user-resources xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                            + "<wd:params><search-privileges>false</search-privileges><search-properties>true</search-properties>"
                                            + "<user>replace-me-vcr</user>" + "</wd:params>"
                                            + "<wd:commands><transfer><wd:params><replacement>" + m_userid2
                                            + "</replacement></wd:params></transfer></wd:commands></user-resources>");
                        response = super.requester.perform(super.request);
                        checkResponseCode(response, 207);
                        checkResponseDocument(response, respfile, null);

                        // check property checkedin on target resource
                        Element checkedIn = getProperty(getLocalpart()+"/reporting/plain-vcr", Consts.N_checked_in);
                        // The checked-in property has to be present after the report, so the
                        // transfer must not have left the resource checked out.
                        Assert.assertTrue("resource should be still checked-in after report execution", checkedIn!=null);
                    }
                }
                break;
            case 30:
                // The synchronization steps 30 to 33 need the cm.synchronize report and a suitable
                // file-system repository. This step discovers the repository and leaves it in FS
                // for the later steps.
                if (hasCmSynchronizationReport) {
                    // A temporary FSInteractionTest numbered 0 is prepared through
                    // FSTestSuite.init only so that discoverFileSystemRepository can be called. FS
                    // is null when no repository is found.
                    FSInteractionTest test = new FSInteractionTest(Integer.valueOf(0));
                    FSTestSuite fsts = new FSTestSuite();
                    fsts.init(test);
                    FS = test.discoverFileSystemRepository();

                    // All three conditions have to hold. A null FS short-circuits the check before
                    // its fields are read.
                    hasCmRepInFsdbNosyncMode = FS!=null && FS.keepsCollections && FS.nosync;
                    if (hasCmRepInFsdbNosyncMode) {
                        // synchronize "/reporting" resource with FSI repository and expect no reported resources
                        clear(super.request);
                        super.request.setMethod("REPORT");
                        super.request.setHeader("Depth", "0");
                        super.request.setURI(getLocalpart() + "/reporting/");
                        super.request.expectsResponseDocument(true);
                        // The scope is the test root, not /reporting/, and all three collect flags
                        // are on, so every kind of difference under the root is listed.
                        super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                            + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                            + "<wd:params>"
                                            + "<collect.differing>true</collect.differing>"
                                            + "<collect.new>true</collect.new>"
                                            + "<collect.lost>true</collect.lost>"
                                            + "</wd:params>"
                                            + "</cm.synchronize>");
                        response = super.requester.perform(super.request);
                        checkResponseCode(response, 207);
                        // The hrefs are taken from the multistatus. If the repository starts out
                        // of sync, those hrefs are synchronized once by POST and the report is run
                        // again, replacing this list. Only that second list must be empty.
                        List hrefs = getHrefsFromMultistatus(response.getDocument());

                        // execute synchronize again in case it has reported non-synchronized resources.
                        if (hrefs.size()>0) {
                            clear(super.request);
                            super.request.setMethod("POST");
                            super.request.setHeader("Depth", "0");
                            super.request.setURI(getLocalpart()+"/reporting/");
                            super.request.setContentType("text/xml");
                            super.request.expectsResponseDocument(true);
                            // Builds the apply-to list from the reported hrefs by string
                            // concatenation, one DAV: href element per entry, and asks the server
                            // to synchronize exactly those resources.
                            String body = "<cm.synchronize xmlns='"+ REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                            for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                                body += "<href xmlns='DAV:'>"+it.next()+"</href>";
                            }
                            body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                            super.request.setBody(body);
                            // Only the status of the synchronize POST is checked. The report that
                            // follows decides whether the repository is now in sync.
                            response = super.requester.perform(super.request);
                            checkResponseCode(response, 207);

                            clear(super.request);
                            super.request.setMethod("REPORT");
                            super.request.setHeader("Depth", "0");
                            super.request.setURI(getLocalpart() + "/reporting/");
                            super.request.expectsResponseDocument(true);
                            super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                                + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                                + "<wd:params>"
                                                + "<collect.differing>true</collect.differing>"
                                                + "<collect.new>true</collect.new>"
                                                + "<collect.lost>true</collect.lost>"
                                                + "</wd:params>"
                                                + "</cm.synchronize>");
                            response = super.requester.perform(super.request);
                            checkResponseCode(response, 207);
                            hrefs = getHrefsFromMultistatus(response.getDocument());
                        }

                        // multistatus should be empty
                        Assert.assertEquals("FSDB nosync repository contains resources that are not in sync: "+hrefs, 0, hrefs.size());
                    }
                }
                break;
            case 31:
                // add new sub-folder in FS-based repository; check out-of-sync
                if (hasCmSynchronizationReport && hasCmRepInFsdbNosyncMode) {
                    // create collections in /reporting resource
                    clear(super.request);
                    // Both collections are created through the server first, so the file-system
                    // changes below happen inside collections the repository already knows.
                    super.request.setMethod("MKCOL");
                    super.request.setURI(getLocalpart()+"/reporting/coll");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    clear(super.request);
                    super.request.setMethod("MKCOL");
                    super.request.setURI(getLocalpart()+"/reporting/coll2");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, HttpServletResponse.SC_CREATED);

                    // Waits one second between creating the collections and changing files
                    // directly. An interrupt only ends the wait early, and the step continues.
                    try { Thread.sleep(1000); } catch(InterruptedException ex) { ex.getMessage(); }

                    // create a folder and a file directly in the underlying file system
                    File tmp = new File(FS.basecoll.getPath() + "/reporting/coll/reporting_31");
                    Assert.assertTrue("Could not create test collection: "+tmp.getPath(), tmp.mkdir());
                    tmp = new File(FS.basecoll.getPath() + "/reporting/coll2/reporting_31");
                    Assert.assertTrue("Could not create test file: "+tmp.getPath(), tmp.createNewFile());

                    // report lost resources: none expected
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Collects only lost resources. Nothing has been removed, so the list has to
                    // be empty.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>false</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>true</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    List hrefs = getHrefsFromMultistatus(response.getDocument());

                    // multistatus should be empty
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 0, hrefs.size());



                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Collects only new resources. The directory and the file made above must be
                    // the two hits, listed by their server paths under getLocalpart().
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>false</collect.differing>"
                                        + "<collect.new>true</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // a folder and a file have been added in the FS, which are not known to FSDB yet
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    String expectedUri = getLocalpart()+"/reporting/coll/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));

                    // execute a second synchronize on resources reported as new before
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // Synchronizes exactly the two resources that were reported as new.
                    String body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    // The synchronize answer has to list the same two resources, so the command's
                    // multistatus names the resources it acted on.
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the synchronized resources are reported again
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));



                    // check synchronization of differing resources, which were not
                    // reported new yet
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Differing resources have not been collected so far. Both parent collections
                    // are expected, because their contents in the file system each gained an
                    // entry.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>true</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the parent collections of the new resources are reported as differing
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));

                    // execute synchronize again on all differing resources
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // Synchronizes both parent collections. As with the new resources, the answer
                    // lists the two it acted on.
                    body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the synchronized collections are reported again
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                }
                break;
            case 32:
                // remove new sub-folder in FS-based repository; check out-of-sync
                if (hasCmSynchronizationReport && hasCmRepInFsdbNosyncMode) {
                    // Removes the directory and the file created in step 31. File.delete on the
                    // directory succeeds only because it is empty.
                    File tmp = new File(FS.basecoll.getPath() + "/reporting/coll/reporting_31");
                    Assert.assertTrue("Could not delete test collection: "+tmp.getPath(), tmp.delete());
                    tmp = new File(FS.basecoll.getPath() + "/reporting/coll2/reporting_31");
                    Assert.assertTrue("Could not delete test file: "+tmp.getPath(), tmp.delete());

                    // 1. execute synchronize to detect new resources in FS not known in FSDB:
                    // none should have been added yet
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // The new-resources list has to stay empty after the removal, because nothing
                    // has been added since step 31 synchronized.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>false</collect.differing>"
                                        + "<collect.new>true</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    List hrefs = getHrefsFromMultistatus(response.getDocument());

                    // multistatus should still be empty
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 0, hrefs.size());





                    // 2. execute synchronize to detect deleted resources in FS still known by FSDB
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Collects lost resources. Both removed entries are still known to the
                    // repository and have to be reported.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>false</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>true</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // two resources have been removed in the FS, that should be reported as out-of-sync
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    String expectedUri = getLocalpart()+"/reporting/coll/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));


                    // 3. synchronize resources reported as lost w.r.t. FS data
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // Synchronizes the two lost entries, and the answer again lists both.
                    String body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);
                    checkResponseCode(response ,207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the two removed resources are reported again
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2/reporting_31";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));



                    // 4. check synchronization of differing resources
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // As in step 31, the parents coll and coll2 are reported as differing and are
                    // then synchronized below.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>true</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the parent collections of the removed resources are reported as differing
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));

                    // execute synchronize to clean up all differing resources
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // Synchronizes the two parents; the answer has to name both again.
                    body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);

                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the synchronized collections are reported again
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll2";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                }
                break;
            case 33:
                // replace folder by a file in FS collection; check out-of-sync
                if (hasCmSynchronizationReport && hasCmRepInFsdbNosyncMode) {
                    // resource to test with: /reporting/coll
                    File tmp = new File(FS.basecoll.getPath() + "/reporting/coll");
                    // /reporting/coll can be deleted as a directory only because step 32 emptied
                    // it. A file with the same name then takes its place.
                    Assert.assertTrue("Could not delete test collection: "+tmp.getPath(), tmp.delete());
                    Assert.assertTrue("Could not create test file: "+tmp.getPath(), tmp.createNewFile());

                    // execute synchronize to detect changed resource in FS compared to FSDB
                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Collects only differing resources. The new and lost flags stay off even
                    // though a directory disappeared and a file appeared at the same path.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>true</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    List hrefs = getHrefsFromMultistatus(response.getDocument());

                    // the locally deleted collection "/reporting/coll" should be reported as well as its parent "/reporting"
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    // The parent is matched as getLocalpart() plus /reporting without a trailing
                    // slash, unlike the request URI.
                    String expectedUri = getLocalpart()+"/reporting";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));


                    // execute synchronize again on differing resources
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // Synchronizes both differing entries, and the answer must name both.
                    String body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // again both resources should be reported
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));



                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    // Repeats the differing-only report after synchronization. Once the repository
                    // has been updated, no differing resource may remain.
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>true</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response, 207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // multistatus should be empty, because changed resources has 
                    // been synchronized with FSDB properly
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 0, hrefs.size());
                    // The file at /reporting/coll is replaced by a folder again. The REPORT below
                    // then expects both /reporting and /reporting/coll to differ again.
                    Assert.assertTrue("Could not delete test file: "+tmp.getPath(), tmp.delete());
                    Assert.assertTrue("Could not create test collection: "+tmp.getPath(), tmp.mkdir());



                    clear(super.request);
                    super.request.setMethod("REPORT");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.expectsResponseDocument(true);
                    super.request.setBody("<cm.synchronize xmlns='" + REP_NS + "' xmlns:wd='http://torberel.com/xmlns/cm/webdav'>"
                                        + "<wd:scope><href xmlns='DAV:'>" + getLocalpart() + "</href></wd:scope>"
                                        + "<wd:params>"
                                        + "<collect.differing>true</collect.differing>"
                                        + "<collect.new>false</collect.new>"
                                        + "<collect.lost>false</collect.lost>"
                                        + "</wd:params>"
                                        + "</cm.synchronize>");
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());

                    // both resources should be out of sync again
                    Assert.assertEquals("Unexpected resources found out of sync: "+hrefs, 2, hrefs.size());
                    expectedUri = getLocalpart()+"/reporting";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));
                    expectedUri = getLocalpart()+"/reporting/coll";
                    Assert.assertTrue("Prepared new file not reported as out of sync:"+expectedUri, hrefs.contains(expectedUri));

                    // execute synchronize again on differing resources
                    clear(super.request);
                    super.request.setMethod("POST");
                    super.request.setHeader("Depth", "0");
                    super.request.setURI(getLocalpart() + "/reporting/");
                    super.request.setContentType("text/xml");
                    super.request.expectsResponseDocument(true);
                    // The final synchronize brings the repository back in line with the file
                    // system, where /reporting/coll is a directory again, before cleanup deletes
                    // /reporting/.
                    body = "<cm.synchronize xmlns='"+REP_NS+"' xmlns:wd='http://torberel.com/xmlns/cm/webdav'><wd:apply-to>";
                    for (Iterator it=hrefs.iterator(); it.hasNext(); ) {
                        body += "<href xmlns='DAV:'>"+ it.next() +"</href>";
                    }
                    body += "</wd:apply-to><wd:commands><synchronize/></wd:commands></cm.synchronize>";
                    super.request.setBody(body);
                    response = super.requester.perform(super.request);
                    checkResponseCode(response,207);
                    hrefs = getHrefsFromMultistatus(response.getDocument());
                }
                break;
            
            
            
            
            // Cleanup runs for the last desc entry and for any other number without a case. It is
            // the only branch that has no capability check.
            case 99:
			default:
                clear(super.request);
                super.request.setMethod("DELETE");
				super.request.setURI(getLocalpart() + "/reporting/");
				response = super.requester.perform(super.request);
				// 204 or 404 is accepted, so cleanup also passes when /reporting/ was never
				// created or is already gone. DELETE on a WebDAV collection also removes
				// everything the steps placed inside it.
				checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
		}
		} catch (Exception ex) {
			// The stack trace goes to standard error and is also copied into the failure message,
			// so the cause shows in the JUnit report. Assertion failures are Errors rather than
			// Exceptions, so they pass through this catch unchanged.
			ex.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}

	}
}
