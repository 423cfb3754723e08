/*
 * Builds a JUnit suite of WebDAV protocol tests whose contents depend on what the server under
 * test advertises. suite() creates an FSTestSuite factory and calls setUp on it. It then sends an
 * OPTIONS probe through getFeatures to the base URI and to a file below it, and wraps the DAV and
 * Allow headers in OptionsSet objects. Their supportsFeature and supportsMethod answers decide
 * which addTest calls run. addTest also filters by the "cases" system property through readCases,
 * and each test class is resolved on first use through classForName and cached in a static field.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Acts only as the JUnit entry point: the constructor passes the name to TestCase, and the static
 * suite() method does all the work.
 */
public class AllTests extends TestCase {
    /**
     * initialize logging and tracing
     */
    private static final Location log =
        Location.getLocation(
                                                AllTests.allTestsClass != null ? AllTests.allTestsClass 
                             : (allTestsClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.AllTests")));  

	/**
	 * Used when the "suite" system property is unset; any other flavour is also copied into the
	 * "statusFlavour" property by suite().
	 */
	public static final String DEFAULT_SUITE = "WDServlet";

      public AllTests(String name) {
        super(name);
    }

    /**
     * Returns null when "cases" is unset or empty, which addTest treats as no filter. Otherwise it
     * splits on commas and whitespace and uppercases each token, so "-Dcases=get, lo" gives {GET,
     * LO}. A value made only of separators, such as " , ", gives an empty set, and then no test is
     * added at all.
     */
    private static Set readCases() {
        String cases = System.getProperty("cases", null);
        if (cases != null && cases.length() > 0) {
            StringTokenizer tok = new StringTokenizer(cases, ", \t\n\r");
            Set s = new HashSet();
            while (tok.hasMoreTokens()) {
                s.add(tok.nextToken().toUpperCase());
            }
            // Wrapped as unmodifiable because callers only test membership.
            return Collections.unmodifiableSet(s);
        } else {
            return null;
        }
    }

    /**
     * Reads the property again on every call, so each suite name is checked against the same
     * filter. Both sides are uppercased, which makes the match case-insensitive. factory.suite(c,
     * name) builds the actual sub-suite for the class.
     */
    private static void addTest(TestSuite suite, String name, Class c, FSTestSuite factory) {
        Set cases = readCases();
        if (cases == null || cases.contains(name.toUpperCase())) {
            suite.addTest(factory.suite(c, name));
        }
    }

    /**
     * Build the test suite.
     *
     * @return the test suite
     */
    public static TestSuite suite() throws Exception {
        // Any Exception thrown while building is turned into Assert.fail carrying the full stack
        // trace, so the failure shows up in the test runner. Assert.fail throws, so the final
        // return null is not reached in practice.
        try {
            log.debugT("building test suite");

            FSTestSuite factory = new FSTestSuite();
            String base = factory.getBaseURI();
            String host = factory.getHost();
            // The flavour appears in the suite title and is published as "statusFlavour" only when
            // it differs from the default.
            String flavour = System.getProperty("suite", DEFAULT_SUITE);
            // The content test is added only when this is exactly "yes"; any other value,
            // including "YES", leaves it out.
            String testContent = System.getProperty("testContent", "no");
            // Only checked for null below; the value itself is not used in this method.
            String servletPath = System.getProperty("servletPath", null);
            if (!flavour.equals(DEFAULT_SUITE)) {
                System.setProperty("statusFlavour", flavour);
            }
            TestSuite suite =
                new TestSuite("DAV-compliance " + flavour + " at '" + host + base + "'");
            // Called before the first OPTIONS probe, so the probes and every added test share the
            // factory's requester and settings.
            factory.setUp(true);
            
            // Null when the probe fails or lacks a DAV header; in that case only the RS, OPTIONS
            // and TR suites can be added.
            OptionsSet baseSet = getFeatures(base, factory);

            // repository status is the first test in the suite
	        addTest(suite, "RS", repositoryManagerStatusTestClass != null ? repositoryManagerStatusTestClass 
	                            : (repositoryManagerStatusTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.RepositoryManagerStatusTest")), factory);
            
            // Errors here, including the NoClassDefFoundError that classForName can throw, are
            // printed and swallowed, so the DAV tests below are still added.
            try {
	            addTest(suite, "OPTIONS", optionsTestClass != null ? optionsTestClass 
	                            : (optionsTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.OptionsTest")), factory);
	
	            addTest(suite, "TR", traceTestClass != null ? traceTestClass 
	                            : (traceTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.TraceTest")), factory);
            }
			catch (Exception ex) {
			    ex.printStackTrace(System.err);
			}
			catch (Throwable t) {
			    t.printStackTrace(System.err);
			}
			
			// dav tests
            OptionsSet fileSet =
                getFeatures(base+"/ANSI.TXT", factory);
            // Falls back to the base result, so whenever baseSet is non-null, fileSet is non-null
            // too. The block below relies on this when it calls fileSet without a null check.
            if (fileSet == null) {
                fileSet = baseSet;
            }

            // Prints both option sets for diagnosis only; it does not change which tests are
            // added.
            if (base.startsWith("/wcm/docs/dav/") && fileSet != null && !fileSet.supportsFeature("version-history")) {
                System.out.println("base options: " + baseSet);
                System.out.println("file options: " + fileSet);
            }
            if (baseSet != null) {
            // general RFC2518
                addTest(suite, "PROPFIND", propfindTestClass != null ? propfindTestClass 
                        : (propfindTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.PropfindTest")), factory);
                // Either the collection or the file may list PROPPATCH in its Allow header; one of
                // them is enough.
                if (baseSet.supportsMethod("PROPPATCH") || fileSet.supportsMethod("PROPPATCH")) {
	            addTest(suite, "PROPPATCH", proppatchTestClass != null ? proppatchTestClass 
	                            : (proppatchTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ProppatchTest")), factory);
                }
	            addTest(suite, "MKCOL", mkColTestClass != null ? mkColTestClass 
                            : (mkColTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.MkColTest")), factory);
	
	            addTest(suite, "HEAD", headTestClass != null ? headTestClass 
                            : (headTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.HeadTest")), factory);
	
	            addTest(suite, "POST", postTestClass != null ? postTestClass 
                            : (postTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.PostTest")), factory);
            
	            addTest(suite, "GET", getTestClass != null ? getTestClass 
                            : (getTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.GetTest")), factory);
	
	            addTest(suite, "PUT", putTestClass != null ? putTestClass 
                            : (putTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.PutTest")), factory);
	
	            addTest(suite, "COPY", copyTestClass != null ? copyTestClass 
                            : (copyTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.CopyTest")), factory);
	
	            addTest(suite, "MOVE", moveTestClass != null ? moveTestClass 
                            : (moveTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.MoveTest")), factory);
                // The same LOCK condition later gates the OL suite as well.
                if (baseSet.supportsMethod("LOCK") || fileSet.supportsMethod("LOCK")) {
	            addTest(suite, "LO", lockTestClass != null ? lockTestClass 
                            : (lockTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.LockTest")), factory);
	            addTest(suite, "SL", sharedLockTestClass != null ? sharedLockTestClass 
                            : (sharedLockTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.SharedLockTest")), factory);
	            addTest(suite, "DL", deepLockTestClass != null ? deepLockTestClass 
                            : (deepLockTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.DeepLockTest")), factory);
                }
	            addTest(suite, "DEL", deleteTestClass != null ? deleteTestClass 
                            : (deleteTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.DeleteTest")), factory);
	
                // Both feature spellings are accepted. Because matching is by substring, any DAV
                // token that contains one of these words also counts.
                if (baseSet.supportsFeature("ordered-collections") || baseSet.supportsFeature("ordering")) {
	            addTest(suite, "OC", orderedCollectionTestClass != null ? orderedCollectionTestClass 
                            : (orderedCollectionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.OrderedCollectionTest")), factory);
	            addTest(suite, "OP", orderpatchTestClass != null ? orderpatchTestClass 
                            : (orderpatchTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.OrderpatchTest")), factory);
                }
                if (baseSet.supportsFeature("redirectrefs")) {
	            addTest(suite, "RF", redirectrefTestClass != null ? redirectrefTestClass 
                            : (redirectrefTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.RedirectrefTest")), factory);
                }
                // IL needs ordering support together with redirectrefs, so it is added only when
                // both the OC/OP and RF gates pass.
                if ((baseSet.supportsFeature("ordering") || baseSet.supportsFeature("ordered-collections"))
                    && baseSet.supportsFeature("redirectrefs")) {
                    addTest(suite, "IL", internalLinksTestClass != null ? internalLinksTestClass 
                            : (internalLinksTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.InternalLinksTest")), factory);
                }
    
                // DeltaV tests
                if (baseSet.supportsFeature("version-control") ||
                    fileSet.supportsFeature("version-control")) {
	            // Gated on "version-control" from either probe. A substring match means a server
	            // that advertises only "version-controlled-collection" also passes this gate.
	            addTest(suite, "VS", versionTestClass != null ? versionTestClass
	                            : (versionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.VersionTest")), factory);
                    addTest(suite, "EC", enhancedCollectionTestClass != null ? enhancedCollectionTestClass 
                    				: (enhancedCollectionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.EnhancedCollectionTest")), factory);
                    if (baseSet.supportsFeature("redirectrefs")) {
	                addTest(suite, "VL", versionedLinksTestClass != null ? versionedLinksTestClass 
                                : (versionedLinksTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.VersionedLinksTest")), factory);
                    }
                }
                // Version-history support is judged only from the file probe, which is the base
                // probe if the file probe failed.
                if (fileSet.supportsFeature("version-history")) {
	            addTest(suite, "VH", versionHistoryResourceTestClass != null ? versionHistoryResourceTestClass 
                            : (versionHistoryResourceTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.VersionHistoryResourceTest")), factory);
                }
                if (fileSet.supportsFeature("version-controlled-collection")) {
                    addTest(suite, "VC", versionedCollectionTestClass != null ? versionedCollectionTestClass 
                            : (versionedCollectionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.VersionedCollectionTest")), factory);
                }
                if (fileSet.supportsFeature("update")) {
                    addTest(suite, "UP", updateTestClass != null ? updateTestClass 
                            : (updateTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.UpdateTest")), factory);
                }
                // "DASL" is normally not a header token; getFeatures appends it when the Allow
                // header mentions SEARCH.
                if (baseSet.supportsFeature("DASL")) {
                    addTest(suite, "DA", daslTestClass != null ? daslTestClass 
                            : (daslTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.DaslTest")), factory);
                }
                // access control
                if (baseSet.supportsFeature("access-control")) {
                    addTest(suite, "ACL", aclTestClass != null ? aclTestClass 
                            : (aclTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.AclTest")), factory);
                    // AI needs both access-control on the base and version-history on the file.
                    if (fileSet.supportsFeature("version-history")) {
                        addTest(suite, "AI", aclInheritanceTestClass != null ? aclInheritanceTestClass 
                                : (aclInheritanceTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.AclInheritanceTest")), factory);
                    }
                    addTest(suite, "UM", umRepTestClass != null ? umRepTestClass 
                            : (umRepTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.UmRepTest")), factory);
                }
                // servlet actions
                if (servletPath != null) {
                    // Only the presence of the servletPath property matters here.
                    addTest(suite, "SA", servletActionsTestClass != null ? servletActionsTestClass 
                            : (servletActionsTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ServletActionsTest")), factory);
                }
                // MS Office locking
                if (baseSet.supportsMethod("LOCK") || fileSet.supportsMethod("LOCK")) {
	            addTest(suite, "OL", msOfficeLockTestClass != null ? msOfficeLockTestClass 
                            : (msOfficeLockTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.MsOfficeLockTest")), factory);
                }
                // content tests
                if (testContent.equals("yes")) {
	            // Added only when the testContent property is exactly "yes".
	            addTest(suite, "CT", contentTestClass != null ? contentTestClass 
                            : (contentTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ContentTest")), factory);
                }
                if (fileSet.supportsFeature("working-resource")) {
	            addTest(suite, "WR", workingResourceTestClass != null ? workingResourceTestClass 
                            : (workingResourceTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.WorkingResourceTest")), factory);
                }
                // BIND shows up in the Allow header only if the server honours the extra header
                // that getFeatures sends.
                if (baseSet.supportsMethod("BIND") || fileSet.supportsMethod("BIND")) {
                    addTest(suite, "BIND", bindTestClass != null ? bindTestClass 
                            : (bindTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.BindTest")), factory);
                }
                if (baseSet.supportsFeature("workspace")) {
                    addTest(suite, "WS", workspaceTestClass != null ? workspaceTestClass 
                            : (workspaceTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.WorkspaceTest")), factory);
                }
                // URM, ETAG, REPORTING, SE and XY are added whenever the base probe succeeded,
                // subject only to the "cases" filter.
                addTest(suite, "URM", uriToResourceMappingTestClass != null ? uriToResourceMappingTestClass 
	                            : (uriToResourceMappingTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.UriToResourceMappingTest")), factory);
                addTest(suite, "ETAG", entityTagTestClass != null ? entityTagTestClass 
	                            : (entityTagTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.EntityTagTest")), factory);
                addTest(suite, "REPORTING", reportingTestClass != null ? reportingTestClass 
	                            : (reportingTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ReportingTest")), factory);
                // This check comes from FSInteractionTest itself rather than from the OPTIONS
                // results.
                if (FSInteractionTest.hasCollectionsInFS()) {
                    // tests if file system access can be used on server
                    addTest(suite, "FSI", fsInteractionTestClass != null ? fsInteractionTestClass 
                                : (fsInteractionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.FSInteractionTest")), factory);
                }
                addTest(suite, "SE", servletEngineTestClass != null ? servletEngineTestClass 
	                            : (servletEngineTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ServletEngineTest")), factory);
                addTest(suite, "XY", xythosClientTestClass != null ? xythosClientTestClass 
	                            : (xythosClientTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.XythosClientTest")), factory);
            }

            // The order of the addTest calls above is the run order, with RS first.
            return suite;
        }
        catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
        return null;
    }

    /**
     * Sends OPTIONS to the URI and returns null if the status is not 200, if the DAV header is
     * missing, or if the request fails with WcmException. Any other exception propagates to the
     * catch in suite().
     */
    private static OptionsSet getFeatures(String uri, FSTestSuite factory) {
        try {
            IRequester rq = factory.getRequester();
            HttpRequest hrq = new HttpRequest(uri);
            hrq.setMethod("OPTIONS");
            // Extra request header with the fixed value "allow-bind-method=yes", sent with every
            // probe.
            hrq.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
            IResponse response = rq.perform(hrq);
            // Only exactly 200 counts; a redirect or 204 yields null, and the related tests are
            // skipped.
            if (response.getStatus() == 200) {
                String protocolFeatures = response.getHeader("DAV");
                if (protocolFeatures != null) {
                    String methods = response.getHeader("Allow");
                    // The search is case-sensitive and runs before OptionsSet uppercases the
                    // methods. For example, DAV "1, 2" with Allow "OPTIONS, SEARCH" gives features
                    // "1, 2, DASL".
                    if (methods != null && methods.indexOf("SEARCH") >= 0) {
                        protocolFeatures = protocolFeatures + ", " + "DASL";
                    }
                    // methods may be null here, and OptionsSet then reports that no method is
                    // supported.
                    return new OptionsSet(methods, protocolFeatures);
                }
            }
        }
        catch (WcmException ex) {
            ex.printStackTrace(System.err);
        }
        return null;
    }

    /**
     * Holds the raw Allow and DAV header strings and answers questions by substring search,
     * without parsing them into tokens.
     */
    private static class OptionsSet {
        private final String features;
        private final String methods;
        public OptionsSet(String methods, String features) {
            // Only the methods are uppercased, so supportsMethod ignores case while
            // supportsFeature stays case-sensitive.
            this.methods   = methods != null ? methods.toUpperCase() : null;
            this.features  = features;
        }
        /**
         * Matches any substring. With features "1, 2, ordered-collections", asking for "ordered"
         * or "collections" also returns true.
         */
        public boolean supportsFeature(String feature) {
            return (features != null) && (features.indexOf(feature) >= 0);
        }
        public boolean supportsMethod(String method) {
            // Also a substring test: Allow "GET, UNBIND" makes supportsMethod("BIND") true.
            return (methods != null) && (methods.indexOf(method.toUpperCase()) >= 0);
        }
        /**
         * A missing header prints as "null", which keeps the diagnostic output in suite()
         * readable.
         */
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("OptionSet[");
            buff.append(features).append(", ");
            buff.append(methods);
            buff.append("]");
            return buff.toString();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. Because that is an
     * Error, the catch(Exception) in suite() does not intercept it; only the Throwable catch
     * around OPTIONS and TR does.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * These cache fields start as null, and each is filled the first time its ternary in suite()
	 * or the log initializer calls classForName. Later uses reuse the cached Class.
	 */
	static Class allTestsClass;
	static Class repositoryManagerStatusTestClass;
	static Class optionsTestClass;
	static Class traceTestClass;
	static Class propfindTestClass;
	static Class proppatchTestClass;
	static Class mkColTestClass;
	static Class headTestClass;
	static Class postTestClass;
	static Class getTestClass;
	static Class putTestClass;
	static Class copyTestClass;
	static Class moveTestClass;
	static Class lockTestClass;
	static Class sharedLockTestClass;
	static Class deepLockTestClass;
	static Class deleteTestClass;
	static Class orderedCollectionTestClass;
	static Class orderpatchTestClass;
	static Class redirectrefTestClass;
	static Class internalLinksTestClass;
	static Class versionTestClass;
	static Class enhancedCollectionTestClass;
	static Class versionedLinksTestClass;
	static Class versionHistoryResourceTestClass;
	static Class versionedCollectionTestClass;
	static Class updateTestClass;
	static Class daslTestClass;
	static Class aclTestClass;
	static Class aclInheritanceTestClass;
	static Class umRepTestClass;
	static Class servletActionsTestClass;
	static Class msOfficeLockTestClass;
	static Class contentTestClass;
	static Class workingResourceTestClass;
	static Class bindTestClass;
	static Class workspaceTestClass;
	static Class uriToResourceMappingTestClass;
	static Class entityTagTestClass;
	static Class reportingTestClass;
	static Class fsInteractionTestClass;
	static Class servletEngineTestClass;
	static Class xythosClientTestClass;
}
