/*
 * Runs a numbered sequence of WebDAV SEARCH (DASL basicsearch) checks against a server. Each
 * instance runs one check, chosen by the number passed to the constructor. The early numbers build
 * a fixture tree under /dasl with MKCOL, PUT and property updates, probe which features the server
 * supports, and record the results in static flags and a static resource count. The later numbers
 * build basicsearch request bodies with buildBasic and the expr helpers, send them through
 * executeSearch, and compare the returned hrefs with the expected fixture paths. That shared state
 * is static and filled by earlier numbers, so the checks must run in ascending order, and the last
 * number deletes the whole tree.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dasl.BasicSearch;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.XMLMarkup;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.name.IName;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * Uses the inherited request, requester and nr fields. The single request object is reused for
 * every call and reset with clear first, so no step carries headers or a body over from an earlier
 * call.
 */
public class DaslTest extends TestMember {

	/**
	 * The index of each entry equals the step number that runTest handles. The last entry, index
	 * 58, has no case of its own and is served by the default branch, which removes the fixture
	 * tree.
	 */
	private static final String desc[] = { "00 DA Setting up Searching", "01 DA make dir structure",
			"02 DA create plain resources", "03 DA set dead properties", "04 DA set typed properties",
			"05 DA set large properties", "06 DA set multi-valued properties", "07 DA set SAP-live properties", "08 DA QSD",
			"09 DA supported-query-grammar-set", "10 DA empty where clause", "11 DA someEq mv success", "12 DA eq mv fail",
			"13 DA someLikeEq mv success", "14 DA like mv fail", "15 DA not(someEq)", "16 DA eq on long property values",
			"17 DA ge on long property values", "18 DA eq on internal description property", "19 DA like on internal description property",
			"20 DA gte on internal description property", "21 DA isdefined dead string", "22 DA eq dead string", "23 DA like dead string",
			"24 DA eq dead long", "25 DA eq dead long typed", "26 DA eq dead date", "27 DA eq dead date typed", "28 DA mixed dead types",
			"29 DA search on iscollection pseudo-prop", "30 DA is-collection operator", "31 DA eq DAV:getcontenttype",
			"32 DA like DAV:getcontenttype", "33 DA gte DAV:getcontenttype", "34 DA like DAV:getcontenttype when server persists encoding",
			"35 DA comparisons on DAV:getcontentlength", "36 DA sorted on DAV:getcontentlength", "37 DA getlastmodified </> yesterday",
			"38 DA creationdate </> yesterday", "39 DA contenttype not eq application/msword",
			"40 DA contenttype eq application/msword or text/plain", "41 DA contenttype eq application/msword and text/plain / eq application/vnd.excel",
			"42 DA query with wrong datatype for internal SAP property", "43 DA with quotes and problematic Unicode in literals",
			"44 DA getlastmodified > just before PUT", "45 DA scope != arbiter", "46 DA scope invalid", "47 DA find all versions of resources in scope",
			"48 DA find all VCRs and versions with specific length", "49 DA find dead property with trailing blank",
			"50 DA find description with trailing blank", "51 DA find application/mswword from root collection", "52 DA eq dead boolean typed",
			"53 DA is-defined on XML typed property", "54 DA like on XML typed property", "55 DA is-defined on multivalued string property",
			"56 DA sanity checks on and/or", "57 DA not(is-defined) or equals (plus sub-expressions)", "   DA cleanup" };

	/**
	 * Equals desc.length, 59, so valid constructor arguments run from 0 to 58.
	 */
	public static final int NrOfTests = desc.length;

	/**
	 * Shared by the static date helpers and by step 4, which parses the fixed date value stored on
	 * /dasl/4/date.
	 */
	private static final DateFormat DF = new DateFormat();

	/**
	 * Feature flags start false and are raised only by a setup step that proves support. A later
	 * step that depends on a flag does nothing when the flag stayed false, so a server lacking a
	 * feature still passes those steps. These fields are static, so they survive from the instance
	 * that sets them to the instances that read them.
	 */
	private static boolean supportsDead = false;
	/**
	 * Set in step 2 when DAV:creationdate of plain-u.txt comes back with non-empty text; it gates
	 * step 38.
	 */
	private static boolean supportsCreationDate = false; // don't know yet
	/**
	 * Set in step 4 when the typed date write returns 200 with no condition. It gates the typed
	 * comparisons in steps 25, 27, 52 and 57.
	 */
	private static boolean supportsTypedDead = false;
	/**
	 * Set in step 5 when the 10000-character value reads back unchanged; it gates steps 16 and 17.
	 */
	private static boolean supportsLargeString = false;
	/**
	 * Set in step 3 when VERSION-CONTROL answers 200 or 201; it gates steps 47 and 48.
	 */
	private static boolean supportsVersioning = false;
	/**
	 * Set in step 6 from the multi-valued long write; it gates steps 11 to 15 and, together with
	 * supportsDead, step 55.
	 */
	private static boolean supportsMv = false;
	/**
	 * Set in step 7 when the description write on sapdesc1 returns 200; it gates steps 18 to 20
	 * and 50.
	 */
	private static boolean supportsDesc = false;
	/**
	 * True when the stored DAV:getcontenttype of plain-u.txt still contains the ";" of the charset
	 * parameter it was sent with; it gates step 34.
	 */
	private static boolean persistsEncodingWithType = false;

	// depth constants
	private static int DEEP_INCLUDING_VERSIONS = -1;

	/**
	 * Takes the same namespace and local name as the repository description property. Searches on
	 * pDesc therefore address that server-side property rather than a dead property of the test's
	 * own namespace.
	 */
	private static Name pDesc = new Name(((IName) PropertyName.createDescription()).getNamespace(),
			((IName) PropertyName.createDescription()).getName());
	/**
	 * Dead property names in the "tc:" namespace. Each is set on one or a few fixture resources,
	 * so a search on it has a known result set. For example, pString lives only on /dasl/4/string
	 * until step 49 also writes it to mixed-string1 and mixed-string2.
	 */
	private static Name pString = new Name("tc:", "string");
	private static Name pVersString = new Name("tc:", "vers-string");
	private static Name pDate = new Name("tc:", "date");
	private static Name pLong = new Name("tc:", "long");
	private static Name pBoolean = new Name("tc:", "boolean");
	private static Name pLongString = new Name("tc:", "long-string");
	private static Name pMixed = new Name("tc:", "mixed");
	private static Name pMvLong = new Name("tc:", "mv-long");
	private static Name pMvString = new Name("tc:", "mv-string");
	private static Name pXml = new Name("tc:", "xml");

	/**
	 * Holds 1000 copies of "1234567890", 10000 characters in all, built once in the static block.
	 * Step 5 stores it and step 16 uses it as the eq literal.
	 */
	private static String longStringVal;

	static {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 1000; i++) {
			sb.append("1234567890");
		}
		longStringVal = sb.toString();
	}

	/**
	 * Counts every resource created in steps 1 and 2: 7 collections plus 21 documents, 28 after a
	 * full setup. The all-resources and all-but-n assertions compare against this count, so a new
	 * fixture that does not increment it breaks those checks.
	 */
	private static int totalResources = 0;
	/**
	 * Zero-length expectation passed to checkResultSet when a search must return no hrefs.
	 */
	private static String[] empty = new String[0];

	/**
	 * Listed parent first, so each MKCOL in step 1 finds its parent collection already created.
	 * /dasl/ is also the search scope, and it appears among the results whenever collections
	 * match.
	 */
	private static String[] collections = { "/dasl/", "/dasl/1/", "/dasl/2/", "/dasl/3/", "/dasl/4/", "/dasl/5/", "/dasl/6/" };

	/**
	 * nr indexes desc, so an argument outside 0..58 throws ArrayIndexOutOfBoundsException here,
	 * before any request is sent.
	 */
	public DaslTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Runs only the step selected by nr. Any exception thrown by a helper or a request is caught
	 * at the end and turned into a test failure, so a step either passes or fails and never
	 * propagates an error.
	 */
	protected void runTest() {
		if (super.nr == 0) {
			logIdentifier("DA");
		}
		try {
			IResponse response;
			// Only step 8 uses this name, passing it to checkMultistatus as the reference for the
			// response it receives.
			String respfile = "DASL-" + THREEDIGITS.format(super.nr) + ".txt";
			switch (super.nr) {
				case 0:
					// Step 0 requires SEARCH to be an allowed method at the local part before any
					// later step relies on it.
					assertMethodAllowed(getLocalpart(), "SEARCH");
					break;
				case 1:
					// Step 1 creates each collection in array order and requires 201 every time. A
					// failure aborts the step before the counter is incremented, so totalResources
					// counts only collections that were actually created.
					for (int i = 0; i < collections.length; i++) {
						clear(super.request);
						super.request.setMethod("MKCOL");
						super.request.setURI(getLocalpart() + collections[i]);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 201);
						totalResources++;
					}
					break;
				case 2:
					// Step 2 PUTs zero-filled bodies of the given length, so DAV:getcontentlength
					// of the first five documents becomes 123456, 0, 8323, 8324 and 434. Steps 35
					// and 36 depend on these exact numbers. A null type sends no content-type
					// header at all.
					putBody("/dasl/1/word.doc", "application/msword", 123456);
					totalResources++;
					putBody("/dasl/1/excel.xls", "application/vnd.ms-excel", 0);
					totalResources++;
					putBody("/dasl/1/plain.txt", "text/plain", 8323);
					totalResources++;
					putBody("/dasl/1/plain-u.txt", "text/plain; charset=UTF-8", 8324);
					totalResources++;
					putBody("/dasl/1/no-ext", null, 434);
					totalResources++;
					putBody("/dasl/1/mv-long", null, 0);
					totalResources++;
					putBody("/dasl/1/mv-string", null, 0);
					totalResources++;
					putBody("/dasl/1/mv-string-empty", null, 0);
					totalResources++;
					putBody("/dasl/2/long-string-1", null, 0);
					totalResources++;
					putBody("/dasl/2/long-string-2", null, 0);
					totalResources++;
					putBody("/dasl/3/sapdesc1", null, 0);
					totalResources++;
					putBody("/dasl/3/sapdesc2", null, 0);
					totalResources++;
					putBody("/dasl/4/boolean", null, 0);
					totalResources++;
					putBody("/dasl/4/string", null, 0);
					totalResources++;
					putBody("/dasl/4/date", null, 0);
					totalResources++;
					putBody("/dasl/4/long", null, 0);
					totalResources++;
					putBody("/dasl/4/xml", null, 0);
					totalResources++;
					putBody("/dasl/5/mixed-integer", null, 0);
					totalResources++;
					putBody("/dasl/5/mixed-string1", null, 0);
					totalResources++;
					putBody("/dasl/5/mixed-string2", null, 0);
					totalResources++;
					putBody("/dasl/6/versioned", null, 0);
					totalResources++;
					// use some resource to check
					Element ct = getProperty(getLocalpart() + "/dasl/1/plain-u.txt", Consts.N_getcontenttype);
					persistsEncodingWithType = (DomElement.getText(ct).indexOf(";") >= 0);
					// Reuses ct for the creation date. A null element or empty text leaves
					// supportsCreationDate false.
					ct = getProperty(getLocalpart() + "/dasl/1/plain-u.txt", Consts.N_creationdate);
					supportsCreationDate = (ct != null && (DomElement.getText(ct).length() > 0));
					break;
				case 3:
					// Step 3: a 200 from this dead-property write is the only test for
					// dead-property support. The value "property _%" deliberately holds both like
					// wildcards, so step 23 can check escaping and step 22 can check that eq
					// treats them literally.
					DavStatus stat = setProperty(getLocalpart() + "/dasl/4/string", pString, "property _%", false);
					if (stat.getStatus() == 200) {
						supportsDead = true;
						logComment("dead");
					}
					if (supportsDead) {
						// Versioning is probed only when dead properties work, because the
						// versioned resource first receives pVersString. Steps 47 and 48 then look
						// for that property and for DAV:version-name across the checked-in
						// resource and its version.
						stat = setProperty(getLocalpart() + "/dasl/6/versioned", pVersString, "foobar", false);
						supportsVersioning = versionControl("/dasl/6/versioned");
					}
					break;
				case 4:
					if (supportsDead) {
						// Step 4: status 200 alone does not set supportsTypedDead. A returned
						// condition also leaves it false, since it shows the typed date was not
						// accepted as such. The writes after it must each return 200, or the step
						// fails.
						stat = setProperty(getLocalpart() + "/dasl/4/date", pDate, DF.parseISO8601("2002-12-17T12:00:00Z"), true);
						if (stat.getStatus() == 200 && stat.getCondition() == null) {
							supportsTypedDead = true;
							logComment("typed");
						}
						stat = setProperty(getLocalpart() + "/dasl/4/long", pLong, new Long(-123456789), true);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/4/boolean", pBoolean, Boolean.TRUE, true);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/4/xml", pXml, new XMLMarkup("<xml xmlns='tc:'><foobar>foobar</foobar></xml>"),
								true);
						Assert.assertTrue(stat.getStatus() == 200);
						// These three writes put values of different types under one name, pMixed:
						// the integer 2 and the strings "1" and "A". Step 28 runs a range query
						// across them.
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-integer", pMixed, new Integer(2), false);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string1", pMixed, "1", false);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string2", pMixed, "A", false);
						Assert.assertTrue(stat.getStatus() == 200);
					}
					break;
				case 5:
					// Step 5 stores the 10000-character value on long-string-1 and its first 10
					// characters on long-string-2. Only the read-back of the long one decides
					// support, so a server that truncates the value leaves steps 16 and 17
					// skipped.
					stat = setProperty(getLocalpart() + "/dasl/2/long-string-1", pLongString, longStringVal, false);
					stat = setProperty(getLocalpart() + "/dasl/2/long-string-2", pLongString, "1234567890", false);
					// check some resource
					Element p = getProperty(getLocalpart() + "/dasl/2/long-string-1", pLongString);
					// Requires exact equality with the stored value. A null p, meaning the
					// property is absent, also leaves the flag false.
					if (p != null && DomElement.getText(p).equals(longStringVal)) {
						supportsLargeString = true;
						logComment("ls");
					}
					break;
				case 6:
					// Step 6 gives mv-long the values [-1, 42]; the status and absence of a
					// condition on that write decide supportsMv. mv-string gets two strings and
					// mv-string-empty an empty list. Step 55 still expects the empty-list resource
					// to count as having the property defined.
					ArrayList vals = new ArrayList();
					vals.add(new Long(-1));
					vals.add(new Long(42));
					stat = setProperty(getLocalpart() + "/dasl/1/mv-long", pMvLong, vals, true);
					if (stat.getStatus() == 200 && stat.getCondition() == null) {
						supportsMv = true;
						logComment("mv");
					}
					vals = new ArrayList();
					vals.add("abcde");
					vals.add("fghij");
					stat = setProperty(getLocalpart() + "/dasl/1/mv-string", pMvString, vals, true);
					vals = new ArrayList();
					stat = setProperty(getLocalpart() + "/dasl/1/mv-string-empty", pMvString, vals, true);
					break;
				case 7:
					// Step 7 gives sapdesc1 a sentence and sapdesc2 the value "RISK". Only the
					// first write's status sets supportsDesc. These two values drive the case and
					// wildcard expectations of steps 18 to 20.
					stat = setProperty(getLocalpart() + "/dasl/3/sapdesc1", pDesc, "There is a risk in doing this", false);
					setProperty(getLocalpart() + "/dasl/3/sapdesc2", pDesc, "RISK", false);
					if (stat.getStatus() == 200) {
						supportsDesc = true;
					}
					break;
				case 8:
					// query for query-schema: use existing resource
					clear(super.request);
					super.request.setMethod("SEARCH");
					super.request.setURI(getLocalpart());
					checkMultistatus("<query-schema-discovery xmlns='DAV:'><basicsearch><from><scope><href>" + getLocalpart() + "/"
							+ "</href><depth>infinity</depth></scope></from></basicsearch>" + "</query-schema-discovery>", respfile);
					break;
				case 9:
					// Step 9 requires exactly one basicsearch grammar at this path inside the
					// supported-query-grammar-set property. OPTIONS on /dasl must then advertise
					// DAV:basicsearch in its DASL header.
					Element sqgs = getProperty(getLocalpart(), Consts.N_supported_query_grammar_set);
					DomPath bs = new DomPath("D:supported-query-grammar/D:grammar/D:basicsearch", DomPath.DEFAULT_NAMESPACE_BINDINGS);
					Assert.assertTrue(bs.matchNodes(sqgs).length == 1);
					clear(super.request);
					super.request.setMethod("OPTIONS");
					super.request.setURI(getLocalpart() + "/dasl");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200);
					String dasl = response.getHeader("dasl");
					Assert.assertTrue(dasl.indexOf("DAV:basicsearch") >= 0);
					break;
				case 10:
					// empty <where>
					String body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, null, null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					List hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue(hrefs.size() == totalResources);
					break;
				case 11:
					// someEq
					if (supportsMv) {
						// Step 11: someEq matches when any single value equals the literal.
						// mv-long holds [-1, 42], so the literal 42 selects it.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, nestString(
								BasicSearch.N_SAP_someEq, prop(pMvLong) + literal("42")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/1/mv-long");
					}
					break;
				case 12:
					if (supportsMv) {
						// Step 12: plain eq against the same multi-valued property must match
						// nothing, even though 42 is one of its values.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pMvLong, "42"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
					}
					break;
				case 13:
					if (supportsMv) {
						// Step 13: someLike with "%bc%%" matches "abcde" in mv-string. The doubled
						// % still stands for any run of characters, including an empty one.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, nestString(
								BasicSearch.N_SAP_someLike, prop(pMvString) + literal("%bc%%")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/1/mv-string");
					}
					break;
				case 14:
					if (supportsMv) {
						// Step 14: plain like on the multi-valued string finds nothing, the same
						// split between some- and plain operators as in steps 11 and 12.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, nestString(BasicSearch.N_like,
								prop(pMvString) + literal("%bc%%")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
					}
					break;
				case 15:
					if (supportsMv) {
						// Step 15 expects only mv-string-empty. It has pMvString but no value
						// equal to "abcde". Resources without pMvString are not part of the
						// expected result, and mv-string is excluded because one of its values
						// matches.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(nestString(
								BasicSearch.N_SAP_someEq, prop(pMvString) + literal("abcde"))), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/1/mv-string-empty");
					}
					break;
				case 16:
					if (supportsLargeString) {
						// Step 16: eq with the full 10000-character literal must select
						// long-string-1 only, not long-string-2, which holds just the 10-character
						// prefix.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pLongString, longStringVal),
								null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/2/long-string-1");
					}
					break;
				case 17:
					if (supportsLargeString) {
						// Step 17 compares strings. Both stored values begin with "1234" and
						// continue beyond it, so each sorts at or after the literal "1234", and
						// both are expected.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, nestString(BasicSearch.N_gte,
								prop(pLongString) + literal("1234")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, new String[] { getLocalpart() + "/dasl/2/long-string-1", getLocalpart() + "/dasl/2/long-string-2" });
					}
					break;
				case 18:
					if (supportsDesc) {
						// Step 18: eq on the description is case-sensitive unless
						// casesensitive='0' is given. "RISK" matches sapdesc2 both ways, while
						// "risk" matches it only when case is ignored. sapdesc1 never matches,
						// because eq compares the whole value.
						String[] expect = { getLocalpart() + "/dasl/3/sapdesc2" };
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pDesc, "RISK"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, expect);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEqIgnoreCase(pDesc, "RISK"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, expect);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pDesc, "risk"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEqIgnoreCase(pDesc, "risk"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, expect);
					}
					break;
				case 19:
					if (supportsDesc) {
						// live property
						String[] expectBoth = { getLocalpart() + "/dasl/3/sapdesc1", getLocalpart() + "/dasl/3/sapdesc2" };
						// Step 19: "There is a risk in doing this" contains "is" but not "IS", and
						// "RISK" contains "IS" but not "is". So each case-sensitive pattern
						// selects one resource, and the caseless form selects both.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pDesc, "%is%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/3/sapdesc1");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pDesc, "%is%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, expectBoth);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pDesc, "%IS%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/3/sapdesc2");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pDesc, "%IS%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, expectBoth);
					}
					break;
				case 20:
					if (supportsDesc) {
						// Step 20: the sentence on sapdesc1 starts with "T", so it is at or after
						// "T". "RISK" starts with "R", which sorts before "T", so only sapdesc1 is
						// expected.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(pDesc, "T"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/3/sapdesc1");
					}
					break;
				case 21:
					// dead - is-defined
					if (supportsDead) {
						// Step 21: the isdefined and is-defined element forms must both find
						// /dasl/4/string, the only holder of pString at this point. The negation
						// must return the other 27 resources without any error condition.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprIsDefinedOldSyntax(pString), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// new syntax
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprIsDefined(pString), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// neither conditions nor exceptions are expected for DAV:not(is-defined())
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprIsDefined(pString)), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return all resources in scope but one, but didn't", hrefs.size() == (totalResources-1));
					}
					break;
				case 22:
					// dead - eq
					if (supportsDead) {
						// Step 22: eq takes "_" and "%" literally, so the exact stored value
						// "property _%" matches. A differently cased literal matches only with
						// casesensitive='0'.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pString, "property _%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// case sensitivity
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pString, "pRoPeRty _%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEqIgnoreCase(pString,
								"pRoPeRty _%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
					}
					break;
				case 23:
					// Step 23 matches patterns against "property _%". In "p_ope_ty \_\%" each bare
					// _ matches one character (the r), while the escaped \_ and \% match the
					// literal underscore and percent. Each Java "\\" yields one backslash in the
					// request body.
					if (supportsDead) {
						// dead - like
						// escaped _
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pString, "p_ope_ty \\_\\%"), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// case insensitive
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pString,
								"p_ope_ty \\_\\%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// all containing er
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pString, "%er%"), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// single char, then er
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pString, "_er%"), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						// After a single leading character, the value continues with "ro", not
						// "er", so "_er%" matches nothing even when case is ignored.
						checkResultSet(response, empty);
						// case sensitive
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pString, "%ER%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pString, "%er%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pString, "%ER%"), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/string");
						// invalid escape sequence
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(pString, "\\ "), null,
								0);
						// The pattern here is a backslash followed by a space, which is not a
						// valid escape, so the server must reject the query with 422. The SEARCH
						// is sent by hand because executeSearch accepts only 207.
						clear(super.request);
						super.request.setMethod("SEARCH");
						super.request.setURI(getLocalpart());
						super.request.setBody(body);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 422);
					}
					break;
				case 24:
					// Step 24: eq "-123456789" matches the Long stored in step 4. not(eq) must
					// return nothing, because the only holder matches and resources without pLong
					// do not appear.
					if (supportsDead) {
						// dead - eq typed values
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pLong, "-123456789"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/long");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprEq(pLong, "-123456789")), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
					}
					break;
				case 25:
					// Step 25: lte "-123456788" hits only if the values are compared as numbers,
					// since -123456789 < -123456788. As strings, "-123456789" sorts after
					// "-123456788" because of the last digit (9 > 8), and the resource would be
					// missed.
					if (supportsTypedDead) {
						// positive test: supported
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLessEq(pLong, "-123456788"), null,
								0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/long");
					}
					break;
				case 26:
					// Step 26: eq with the same ISO 8601 text that was parsed and stored in step 4
					// must select /dasl/4/date, and its negation must return nothing.
					if (supportsDead) {
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pDate, "2002-12-17T12:00:00Z"),
								null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/date");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprEq(pDate, "2002-12-17T12:00:00Z")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
					}
					break;
				case 27:
					// Step 27: the stored time is 12:00 and the literal is 13:00 on the same day,
					// so lte matches only when the values are compared as dates.
					if (supportsTypedDead) {
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLessEq(pDate, "2002-12-17T13:00:00Z"),
								null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/date");
					}
					break;
				case 28:
					// range test: assumes an order "integer < string"
					if (supportsDead) {
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(pMixed, "1"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, new String[] { getLocalpart() + "/dasl/5/mixed-integer", getLocalpart() + "/dasl/5/mixed-string1",
								getLocalpart() + "/dasl/5/mixed-string2" });
					}
					break;
				// Step 29: the iscollection pseudo-property with "1" must yield exactly the seven
				// collections. With "0" it must yield only non-collections, and any other value,
				// here "2", must yield nothing.
				case 29:
					// "is-collection" as pseudoproperty: may not be contained
					// in resultset
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(BasicSearch.N_iscollection, "1"), null,
							0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/", getLocalpart() + "/dasl/1/", getLocalpart() + "/dasl/2/",
							getLocalpart() + "/dasl/3/", getLocalpart() + "/dasl/4/", getLocalpart() + "/dasl/5/", getLocalpart() + "/dasl/6/" });
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(BasicSearch.N_iscollection, "0"), null,
							0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					// Collections were created with a trailing "/" in step 1, so a trailing slash
					// is how this check tells a collection apart.
					List resultlist = getHrefsFromMultistatus(response.getDocument());
					Iterator it = resultlist.iterator();
					while (it.hasNext()) {
						String uri = it.next().toString();
						Assert.assertTrue("result set contains collection: " + uri, !uri.endsWith("/"));
					}
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(BasicSearch.N_iscollection, "2"),
							null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					break;
				// Step 30 repeats the collection split using the is-collection operator. It checks
				// the negation the same way, by rejecting any href that ends in "/".
				case 30:
					// is-collection operator: contain collection, but not
					// resource
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, "<is-collection xmlns='DAV:'/>", null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/", getLocalpart() + "/dasl/1/", getLocalpart() + "/dasl/2/",
							getLocalpart() + "/dasl/3/", getLocalpart() + "/dasl/4/", getLocalpart() + "/dasl/5/", getLocalpart() + "/dasl/6/" });
					body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot("<is-collection xmlns='DAV:'/>"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					resultlist = getHrefsFromMultistatus(response.getDocument());
					it = resultlist.iterator();
					while (it.hasNext()) {
						String uri = it.next().toString();
						Assert.assertTrue("result set contains collection: " + uri, !uri.endsWith("/"));
					}
					break;
				// Step 31: eq on DAV:getcontenttype is case-sensitive by default, so
				// "application/MSWord" finds nothing until casesensitive='0' is set.
				case 31:
					// getcontenttype eq
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(Consts.N_getcontenttype,
							"application/msword"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, getLocalpart() + "/dasl/1/word.doc");
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(Consts.N_getcontenttype,
							"application/MSWord"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEqIgnoreCase(Consts.N_getcontenttype,
							"application/MSWord"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, getLocalpart() + "/dasl/1/word.doc");
					break;
				// Step 32: the four underscores in the pattern match exactly "word".
				// "application/vnd.ms-excel" does not start with "application/ms", so only
				// word.doc is expected. This step selects getcontenttype instead of resourcetype.
				case 32:
					// getcontenttype like
					body = buildBasic("<getcontenttype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(Consts.N_getcontenttype,
							"application/ms____"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, getLocalpart() + "/dasl/1/word.doc");
					break;
				// Step 33: values between "a" and "b" are the "application/..." types, while
				// "text/plain" sorts after "b". The not(like) removes any type containing
				// "/octet-stream", leaving word.doc and excel.xls. This uses the three-operand
				// and.
				case 33:
					// getcontenttype gte
					body = buildBasic("<getcontenttype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprAnd(exprGreaterEq(
							Consts.N_getcontenttype, "a"), exprLessEq(Consts.N_getcontenttype, "b"), exprNot(exprLike(Consts.N_getcontenttype,
							"%/octet-stream%"))), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/word.doc", getLocalpart() + "/dasl/1/excel.xls" });
					break;
				// Step 34: "text/plain%" matches both text files. "text/plain%;%" needs the kept
				// ";", so only plain-u.txt matches. The caseless charset pattern also finds only
				// plain-u.txt.
				case 34:
					// content-type: search on charset as well
					if (persistsEncodingWithType) {
						String[] single = { getLocalpart() + "/dasl/1/plain-u.txt" };
						String[] both = { getLocalpart() + "/dasl/1/plain.txt", getLocalpart() + "/dasl/1/plain-u.txt" };
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(Consts.N_getcontenttype,
								"text/plain%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, both);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(Consts.N_getcontenttype,
								"text/plain%;%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, single);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLikeIgnoreCase(Consts.N_getcontenttype,
								"%;%charset=UTF-8%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, single);
					}
					break;
				// Step 35 uses the lengths from step 2. eq 8323 selects plain.txt, and gte 8324
				// selects plain-u.txt (8324) and word.doc (123456). The range 1 to 10000 selects
				// 8324, 8323 and 434. Zero-length resources fail gte 1.
				case 35:
					// getcontentlength comparisons
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(Consts.N_getcontentlength, "8323"),
							null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, getLocalpart() + "/dasl/1/plain.txt");
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_getcontentlength,
							"8324"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/plain-u.txt", getLocalpart() + "/dasl/1/word.doc" });
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprAnd(exprLessEq(Consts.N_getcontentlength,
							"10000"), exprGreaterEq(Consts.N_getcontentlength, "1")), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/plain-u.txt", getLocalpart() + "/dasl/1/plain.txt",
							getLocalpart() + "/dasl/1/no-ext" });
					break;
				// Step 36: the nresults limit trims the sorted list. Descending with limit 4 gives
				// 123456, 8324, 8323, 434. Ascending with limit 3 gives 434, 8323, 8324, which
				// drops word.doc. The expected arrays are listed in the required order.
				case 36:
					// sorted result: sort on DAV:getcontentlength values
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_getcontentlength, "1"),
							"<order><prop><getcontentlength/></prop><descending/></order>", 4);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkSortedResultSet(response, new String[] { getLocalpart() + "/dasl/1/word.doc", getLocalpart() + "/dasl/1/plain-u.txt",
							getLocalpart() + "/dasl/1/plain.txt", getLocalpart() + "/dasl/1/no-ext" });
					// reversed
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_getcontentlength, "1"),
							"<order><prop><getcontentlength/></prop><ascending/></order>", 3);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkSortedResultSet(response, new String[] { getLocalpart() + "/dasl/1/no-ext", getLocalpart() + "/dasl/1/plain.txt",
							getLocalpart() + "/dasl/1/plain-u.txt" });
					break;
				// Step 37: every fixture was written during this run, so gte a time 24 hours ago
				// must return all 28 resources, and lte that time must return none.
				case 37:
					// getlastmodified </>
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_getlastmodified,
							yesterday()), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue("expected " + totalResources + " resources, got: " + hrefs.size(), hrefs.size() == totalResources);
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLessEq(Consts.N_getlastmodified,
							yesterday()), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					break;
				case 38:
					// creationdate </>
					if (supportsCreationDate) {
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_creationdate,
								yesterdayISO()), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected " + totalResources + " resources, got: " + hrefs.size(), hrefs.size() == totalResources);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLessEq(Consts.N_creationdate,
								yesterday()), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, empty);
					}
					break;
				// Step 39: not(eq msword) expects the 20 documents other than word.doc. The seven
				// collections are not in the expected set.
				case 39:
					// contenttype not eq application/msword
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprEq(Consts.N_getcontenttype,
							"application/msword")), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/excel.xls", getLocalpart() + "/dasl/1/plain.txt",
							getLocalpart() + "/dasl/1/plain-u.txt", getLocalpart() + "/dasl/1/no-ext", getLocalpart() + "/dasl/1/mv-long",
							getLocalpart() + "/dasl/1/mv-string", getLocalpart() + "/dasl/1/mv-string-empty", getLocalpart() + "/dasl/2/long-string-1",
							getLocalpart() + "/dasl/2/long-string-2", getLocalpart() + "/dasl/3/sapdesc1", getLocalpart() + "/dasl/3/sapdesc2",
							getLocalpart() + "/dasl/4/string", getLocalpart() + "/dasl/4/date", getLocalpart() + "/dasl/4/long",
							getLocalpart() + "/dasl/4/boolean", getLocalpart() + "/dasl/4/xml", getLocalpart() + "/dasl/5/mixed-integer",
							getLocalpart() + "/dasl/5/mixed-string1", getLocalpart() + "/dasl/5/mixed-string2", getLocalpart() + "/dasl/6/versioned" });
					break;
				// Step 40: or over the two application types selects both word.doc and excel.xls.
				case 40:
					// or
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprOr(exprEq(Consts.N_getcontenttype,
							"application/msword"), exprEq(Consts.N_getcontenttype, "application/vnd.ms-excel")), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/word.doc", getLocalpart() + "/dasl/1/excel.xls" });
					break;
				// Step 41: one single-valued property cannot equal two different values at once,
				// so the and is empty. A type that no resource has is empty too.
				case 41:
					// and
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprAnd(exprEq(Consts.N_getcontenttype,
							"application/msword"), exprEq(Consts.N_getcontenttype, "application/vnd.ms-excel")), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					// non-existing value
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(Consts.N_getcontenttype, "wrxwrx"), null,
							0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					break;
				// Step 42: an unparseable date literal for DAV:getlastmodified must still produce
				// a 207 multistatus rather than an error status.
				case 42:
					// query for getlastmodified="abc" --> expect multistatus
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprGreaterEq(Consts.N_getlastmodified, "abc"),
							null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResponseCode(response, 207);
					break;
				// Step 43: the literal holds both quote characters and non-ASCII letters and must
				// reach the server intact. No resource has this content type, and no resource has
				// the dead property "dead" in namespace "foobar", so both results are empty.
				case 43:
					// umlauts and single quotes
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(Consts.N_getcontenttype,
							"\'\"ÄÖÜäöü-ß\u20ac"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(new Name("foobar", "dead"),
							"\'\"ÄÖÜäöü-ß\u20ac"), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, empty);
					break;
				// Step 44 reads plain.txt's own last-modified value and uses plain.txt itself as
				// the scope. gte that exact value must include the resource, so the comparison has
				// to be inclusive and the value must survive the round trip.
				case 44:
					Element lm = getProperty(getLocalpart() + "/dasl/1/plain.txt", Consts.N_getlastmodified);
					Assert.assertTrue("DAV:getlastmodified present", lm != null);
					String lastmodOfPlainText = DomElement.getText(lm);
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl/1/plain.txt", Integer.MAX_VALUE, exprGreaterEq(
							Consts.N_getlastmodified, lastmodOfPlainText), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					checkResultSet(response, getLocalpart() + "/dasl/1/plain.txt");
					break;
				case 45:
					// Step 45: the request-URI is the local part while the scope stays /dasl. The
					// count must still equal totalResources, so the scope, not the request-URI,
					// decides what is searched.
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, null, null, 0);
					response = executeSearch(getLocalpart(), body);
					hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue(hrefs.size() == totalResources);
					break;
				case 46:
					// Step 46: a scope that is not a resource must be rejected with 403 and the
					// search-scope-valid condition. The request is built by hand because
					// executeSearch accepts only 207.
					body = buildBasic("<resourcetype/>", "DAV:invalidscope", Integer.MAX_VALUE, null, null, 0);
					clear(super.request);
					super.request.setMethod("SEARCH");
					super.request.setURI(getLocalpart());
					super.request.setBody(body);
					response = super.requester.perform(super.request);
					checkResponseCode(response, 403);
					checkErrorElement(response, DavConditions.N_search_scope_valid);
					break;
				case 47:
					// include versions and search for DAV:version-name
					if (supportsVersioning) {
						// Step 47: depth DEEP_INCLUDING_VERSIONS makes buildBasic emit infinity
						// plus include-versions. Exactly one href carrying DAV:version-name is
						// expected, with /dasl/6/versioned the only resource put under version
						// control.
						body = buildBasic("<version-name/>", getLocalpart() + "/dasl", DEEP_INCLUDING_VERSIONS, exprIsDefined(Consts.N_version_name),
								null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected 1 resources, got: " + hrefs.size(), hrefs.size() == 1);
					}
					break;
				case 48:
					// include versions and search for content
					if (supportsVersioning) {
						// Step 48: pVersString was set before VERSION-CONTROL, so both the
						// version-controlled resource and its version carry it, and exactly 2
						// hrefs are expected.
						body = buildBasic(pVersString.getEmptyTag(), getLocalpart() + "/dasl", DEEP_INCLUDING_VERSIONS, exprIsDefined(pVersString),
								null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected 2 resources, got: " + hrefs.size(), hrefs.size() == 2);
					}
					break;
				case 49:
					// dead: trailing blank in value
					if (supportsDead) {
						// Step 49 writes pString as "Test" and "Test " onto the two mixed-string
						// resources, and eq must keep the trailing blank significant. From here on
						// pString exists on three resources.
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string1", pString, "Test", false);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string2", pString, "Test ", false);
						Assert.assertTrue(stat.getStatus() == 200);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pString, "Test"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/5/mixed-string1");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pString, "Test "), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/5/mixed-string2");
					}
					break;
				case 50:
					// chosen "is-defined" as positive test
					if (supportsDesc) {
						// Step 50: after these writes the description is defined on sapdesc1,
						// sapdesc2, mixed-string1 and mixed-string2. That gives 4 for is-defined
						// and 28 - 4 = 24 for its negation.
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string1", pDesc, "bar", false);
						Assert.assertTrue(stat.getStatus() == 200);
						stat = setProperty(getLocalpart() + "/dasl/5/mixed-string2", pDesc, "bar ", false);
						Assert.assertTrue(stat.getStatus() == 200);
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pDesc, "bar"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/5/mixed-string1");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pDesc, "bar "), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/5/mixed-string2");
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprIsDefined(pDesc)), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected " + (totalResources - 4) + " resources, got: " + hrefs.size(),
								hrefs.size() == (totalResources - 4));
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprIsDefined(pDesc), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected 4 resources, got: " + hrefs.size(), hrefs.size() == 4);
					}
					break;
				// Step 51 uses the local part plus "/.." as both scope and request-URI, so the
				// search runs over the parent. It looks for application/msword under another
				// namespace's contenttype property and expects at least 2 hits, each of which must
				// start with the local part or its parent path.
				case 51:
					// basicsearch with relative scope (".." as last segment)
					// search after application/msword
					body = buildBasic("<resourcetype/>", getLocalpart() + "/..", Integer.MAX_VALUE, exprEq(new Name(
							"http://torberel.com/xmlns/cm", "contenttype"), "application/msword"), null, 0);
					response = executeSearch(getLocalpart() + "/..", body);
					hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue("expected at least 2 resources, got: " + hrefs, hrefs.size() >= 2);
					// every href must belong to the repository
					it = hrefs.iterator();
					String lp = getLocalpart();
					// The parent path is everything before the last "/", so a local part "/a/b"
					// gives the root "/a".
					String root = lp.substring(0, lp.lastIndexOf("/"));
					while (it.hasNext()) {
						String s = (String) it.next();
						if (!s.startsWith(lp) && !s.startsWith(root)) {
							Assert.fail(s + " doesn't belong to repository " + root);
						}
					}
					break;
				case 52:
					// positive test
					if (supportsTypedDead) {
						// Step 52: the Boolean.TRUE stored in step 4 must match the literal "1".
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pBoolean, "1"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/boolean");
					}
					break;
				case 53:
					if (supportsDead) {
						// Step 53: the XML-valued property counts as defined on /dasl/4/xml, and
						// its negation must return the remaining 27 resources without an error
						// condition.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprIsDefined(pXml), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/xml");
						// neither conditions nor exceptions are expected for DAV:not(is-defined())
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprIsDefined(pXml)), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return all resources in scope but one, but didn't", hrefs.size() == (totalResources-1));
					}
					break;
				case 54:
					// not supported
					if (supportsDead) {
						// Step 54: although the stored markup contains "foobar", like "%oo%" must
						// return zero hrefs for the XML-typed property.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprLike(pXml, "%oo%"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("expected 0 resources, got: " + hrefs.size(), hrefs.size() == 0);
					}
					break;
				case 55:
					if (supportsDead && supportsMv) {
						// Step 55: both holders of pMvString count as defined, including
						// mv-string-empty with its empty list. That leaves 28 - 2 = 26 for the
						// negation.
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprIsDefined(pMvString), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, new String[] { getLocalpart() + "/dasl/1/mv-string", getLocalpart() + "/dasl/1/mv-string-empty" });
						body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprIsDefined(pMvString)), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return all resources in scope but one, but didn't", hrefs.size() == (totalResources-2));
					}
					break;
				case 56:
					// Step 56: a contradiction (collection and not collection) must return
					// nothing, and a tautology (collection or not collection) must return all 28
					// resources.
					body = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprAnd(exprIsCollection(), exprNot(exprIsCollection())), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue("should return no resources", hrefs.size() == 0);
					body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprOr(exprIsCollection(), exprNot(exprIsCollection())), null, 0);
					response = executeSearch(getLocalpart() + "/dasl", body);
					hrefs = getHrefsFromMultistatus(response.getDocument());
					Assert.assertTrue("should return all resources", hrefs.size() == totalResources);
					break;
				case 57:
					// positive test
					if (supportsTypedDead) {
						// Step 57: only /dasl/4/boolean has pBoolean, holding true. or(not
						// defined, eq 1) covers all 28 resources. With eq 0 the holder drops out,
						// leaving 27. not(eq 1) is empty, because the only holder equals 1 and
						// resources without the property do not appear.
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprOr(exprNot(exprIsDefined(pBoolean)), exprEq(pBoolean, "1")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return all " + totalResources + " resources, but returned " + hrefs.size(), hrefs.size() == totalResources);
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprOr(exprNot(exprIsDefined(pBoolean)), exprEq(pBoolean, "0")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return all resources but one", hrefs.size() == (totalResources -1));
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprEq(pBoolean, "1"), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						checkResultSet(response, getLocalpart() + "/dasl/4/boolean");
						body  = buildBasic("<resourcetype/>", getLocalpart() + "/dasl", Integer.MAX_VALUE, exprNot(exprEq(pBoolean, "1")), null, 0);
						response = executeSearch(getLocalpart() + "/dasl", body);
						hrefs = getHrefsFromMultistatus(response.getDocument());
						Assert.assertTrue("should return empty result", hrefs.size() == 0);
					}
					break;
				default:
					// Cleanup for step 58: a single DELETE of /dasl removes the whole fixture tree
					// and must return 204.
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + "/dasl");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 204);
			}
		} catch (Exception ex) {
			// The full stack trace becomes the failure message, so the report shows where inside
			// the step the exception arose.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * PUTs length zero bytes, which sets DAV:getcontentlength to length, and adds a content-type
	 * header only when type is non-null. Any status other than 201 fails the step, so the target
	 * must not exist yet.
	 */
	private void putBody(String name, String type, int length) throws WcmException {
		clear(super.request);
		super.request.setMethod("PUT");
		super.request.setURI(getLocalpart() + name);
		super.request.setBody(new ByteArrayInputStream(new byte[length]));
		if (type != null) {
			super.request.setHeader("content-type", type);
		}
		IResponse response = super.requester.perform(super.request);
		checkResponseCode(response, 201);
	}

	/**
	 * Returns a flag instead of asserting. A server without versioning therefore only disables
	 * steps 47 and 48 rather than failing step 3.
	 */
	private boolean versionControl(String name) throws WcmException {
		clear(super.request);
		super.request.setMethod("VERSION-CONTROL");
		super.request.setURI(getLocalpart() + name);
		IResponse response = super.requester.perform(super.request);
		return (response.getStatus() == 200 || response.getStatus() == 201);
	}

	/**
	 * Assembles a DAV:searchrequest around one basicsearch. A null select becomes allprop, and
	 * where and orderby are inserted as raw XML only when non-null. A positive limit adds
	 * nresults. For example, ("<resourcetype/>", "/r/dasl", Integer.MAX_VALUE, null, null, 0)
	 * produces a resourcetype select over /r/dasl at depth infinity with no where, orderby or
	 * limit.
	 */
	private static String buildBasic(String select, String href, int depth, String where, String orderby, int limit) {
		StringBuffer sb = new StringBuffer();
		// Maps 1 to "1" and 0 to "0". Every other value becomes "infinity", including
		// Integer.MAX_VALUE and DEEP_INCLUDING_VERSIONS (-1).
		String depthString = (depth == 1) ? "1" : ((depth == 0) ? "0" : "infinity");
		sb.append("<searchrequest xmlns='DAV:'>");
		sb.append("  <basicsearch>");
		sb.append("    <select>");
		if (select != null) {
			sb.append("      <prop>");
			sb.append("        ").append(select);
			sb.append("      </prop>");
		} else {
			sb.append("<allprop/>");
		}
		sb.append("    </select>");
		sb.append("    <from>");
		sb.append("      <scope>");
		// The href is inserted as given, so it must already be valid XML text.
		sb.append("        <href>").append(href).append("</href>");
		sb.append("        <depth>").append(depthString).append("</depth>");
		// Only -1 adds include-versions inside the scope element.
		if (depth == DEEP_INCLUDING_VERSIONS) {
			sb.append("<include-versions/>");
		}
		sb.append("      </scope>");
		sb.append("    </from>");
		if (where != null) {
			sb.append("    <where>");
			sb.append("      ").append(where);
			sb.append("    </where>");
		}
		if (orderby != null) {
			sb.append("    <orderby>");
			sb.append("      ").append(orderby);
			sb.append("    </orderby>");
		}
		if (limit > 0) {
			sb.append("    <limit>");
			sb.append("      <nresults>").append(limit).append("</nresults>");
			sb.append("    </limit>");
		}
		sb.append("  </basicsearch>");
		sb.append("</searchrequest>");
		return sb.toString();
	}

	/**
	 * Produces an empty element for an operator without operands, as exprIsCollection uses it.
	 */
	private String nestString(Name name) {
		return name.getEmptyTag();
	}

	/**
	 * Wraps contents in the start and end tags produced by Name. For example,
	 * nestString(BasicSearch.N_not, x) gives the not start tag, then x, then the not end tag.
	 */
	private String nestString(Name name, String contents) {
		return name.getStartTag() + contents + name.getEndTag();
	}

	private String exprAnd(String first, String second) {
		return nestString(BasicSearch.N_and, first + second);
	}

	private String exprAnd(String first, String second, String third) {
		return nestString(BasicSearch.N_and, first + second + third);
	}

	/**
	 * Emits the prop operand before the literal, the order the comparison operators here always
	 * use. For example, exprEq(pString, "Test") gives eq containing prop(pString) followed by
	 * literal("Test").
	 */
	private String exprEq(Name propname, String lit) {
		return nestString(BasicSearch.N_eq, prop(propname) + literal(lit));
	}

	private String exprGreaterEq(Name propname, String lit) {
		return nestString(BasicSearch.N_gte, prop(propname) + literal(lit));
	}

	/**
	 * Written by hand so it can carry casesensitive='0'; it declares the DAV: namespace on the eq
	 * element itself.
	 */
	private String exprEqIgnoreCase(Name propname, String lit) {
		return "<eq xmlns='DAV:' casesensitive='0'>" + prop(propname) + literal(lit) + "</eq>";
	}

	private String exprIsCollection() {
		return nestString(BasicSearch.N_is_collection);
	}

	private String exprIsDefined(Name propname) {
		return nestString(BasicSearch.N_is_defined, prop(propname));
	}

	/**
	 * Uses the isdefined element name, while exprIsDefined uses is-defined. Step 21 checks that
	 * the server accepts both.
	 */
	private String exprIsDefinedOldSyntax(Name propname) {
		return nestString(BasicSearch.N_isdefined, prop(propname));
	}

	private String exprLessEq(Name propname, String lit) {
		return nestString(BasicSearch.N_lte, prop(propname) + literal(lit));
	}

	private String exprLike(Name propname, String lit) {
		return nestString(BasicSearch.N_like, prop(propname) + literal(lit));
	}

	private String exprLikeIgnoreCase(Name propname, String lit) {
		// Written by hand to carry caseless='yes', with the DAV: namespace declared on the like
		// element.
		return "<like xmlns='DAV:' caseless='yes'>" + prop(propname) + literal(lit) + "</like>";
	}

	private String exprNot(String contents) {
		return nestString(BasicSearch.N_not, contents);
	}

	private String exprOr(String first, String second) {
		return nestString(BasicSearch.N_or, first + second);
	}

	/**
	 * The literal text is inserted as given. Quotes are fine inside element text, but a "<" or "&"
	 * would change the XML structure.
	 */
	private String literal(String lit) {
		return nestString(BasicSearch.N_literal, lit);
	}

	/**
	 * Wraps the property's empty tag in a DAV:prop element, giving the first operand of every
	 * comparison.
	 */
	private String prop(Name propname) {
		return nestString(Consts.N_prop, propname.getEmptyTag());
	}

	/**
	 * Asserts 207 before returning. Steps that expect another status, such as 403 or 422, send
	 * their SEARCH directly instead.
	 */
	private IResponse executeSearch(String requesturi, String body) throws Exception {
		clear(super.request);
		super.request.setMethod("SEARCH");
		super.request.setURI(requesturi);
		super.request.setBody(body);
		IResponse response = super.requester.perform(super.request);
		checkResponseCode(response, 207);
		return response;
	}

	/**
	 * Wraps a single expected href in an array and delegates to the array overload.
	 */
	private void checkResultSet(IResponse resp, String uri) throws Exception {
		String[] uris = new String[1];
		uris[0] = uri;
		checkResultSet(resp, uris);
	}

	/**
	 * Two-href form of the same delegation.
	 */
	private void checkResultSet(IResponse resp, String uri1, String uri2) throws Exception {
		String[] uris = new String[2];
		uris[0] = uri1;
		uris[1] = uri2;
		checkResultSet(resp, uris);
	}

	/**
	 * Subtracts 86400000 ms, 24 hours, from now and formats the result as an HTTP date, the form
	 * compared against DAV:getlastmodified.
	 */
	private static String yesterday() {
		return DF.formatHTTP(new Date(System.currentTimeMillis() - 86400000l));
	}

	/**
	 * Same 24-hour offset, formatted as ISO 8601 to match DAV:creationdate in step 38.
	 */
	private static String yesterdayISO() {
		return DF.formatISO8601(new Date(System.currentTimeMillis() - 86400000l));
	}
}
