/*
 * Runs a numbered series of WebDAV property checks against a server, one per test index, mostly
 * PROPPATCH requests, each often followed by a PROPFIND case that reads back what the previous
 * case wrote. The constructor takes the index and its description. runTest resets the shared
 * request to a PROPPATCH on Worddatei.doc and then branches on the index. Small string helpers
 * nest XML fragments into a propertyupdate body. Two static flags, set by cases 26 and 82, decide
 * whether later cases run at all. Many cases also rely on state left by earlier ones, so the cases
 * must run in ascending order within one class loader.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.xml.SimpleSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each instance runs exactly one case, chosen by the index handed to TestMember.
 */
public class ProppatchTest extends TestMember {

	/**
	 * Set once in the static initializer and read only by case 47, which uses it to find the
	 * no-namespace property element inside a multistatus response.
	 */
	private static DomPath DP_prop_nons = null;

	/**
	 * The array index is the test number, so entry 0 matches the no-op index 0. Its 85 entries
	 * cover cases 1 to 84.
	 */
	private static final String[] desc = { "00 PP (unused)", //
			"01 PP PROPPATCH DAV:getcontentlength", //
			"02 PP PROPPATCH DAV:getcontentlength und xyz:...", //
			"03 PP PROPPATCH set a new one", //
			"04 PP PROPFIND the new one", //
			"05 PP PROPPATCH set system property with wrong datatype", //
			"06 PP PROPPATCH set with xyz:whoAmI", //
			"07 PP PROPPATCH set with DAV:whoAmI", //
			"08 PP PROPPATCH set three new", //
			"09 PP PROPFIND the new props", //
			"10 PP PROPPATCH invalid xml", //
			"11 PP PROPFIND the new props (2)", //
			"12 PP PROPPATCH remove one", //
			"13 PP PROPFIND the new props (3)", //
			"14 PP PROPPATCH remove internal and added", //
			"15 PP PROPPATCH remove last added", //
			"16 PP PROPFIND the new props (4)", //
			"17 PP PROPPATCH remove DAV:getcontentlength", //
			"18 PP PROPPATCH remove xyz:getcontentlength", //
			"19 PP PROPPATCH remove xyz:getcontentlength (2)", //
			"20 PP PROPPATCH textfile", //
			"21 PP PROPFIND patched textfile", //
			"22 PP PROPPATCH with inherited xml:lang", //
			"23 PP PROPFIND with inherited xml:lang", //
			"24 PP PROPPATCH with inherited xml:base", //
			"25 PP PROPFIND with inherited xml:base", //
			"26 PP PROPPATCH with xsd:boolean", //
			"27 PP PROPFIND with xsd:boolean", //
			"28 PP PROPPATCH with xsd:int", //
			"29 PP PROPFIND with xsd:int", //
			"30 PP PROPPATCH with xsd:long", //
			"31 PP PROPFIND with xsd:long", //
			"32 PP PROPPATCH with xsd:date", //
			"33 PP PROPFIND with xsd:date", //
			"34 PP PROPPATCH with unparseable xsd:long", //
			"35 PP PROPPATCH with multiple xsd:long values", //
			"36 PP PROPFIND with multiple xsd:long values", //
			"37 PP PROPPATCH with multiple xsd:dateTime values", //
			"38 PP PROPFIND with multiple xsd:dateTime values", //
			"39 PP PROPPATCH with property name character outside ASCII", //
			"40 PP PROPFIND with property name character outside ASCII", //
			"41 PP PROPPATCH with unsupported property type", //
			"42 PP PROPPATCH with empty multivalued property", //
			"43 PP PROPFIND with empty multivalued property", //
			"44 PP PROPPATCH with multiple SAP-xmlmarkup values", //
			"45 PP PROPFIND with multiple SAP-xmlmarkup values", //
			"46 PP PROPPATCH with property in no namespace", //
			"47 PP PROPFIND with property in no namespace", //
			"48 PP cleanup of property in no namespace", //
			"49 PP PROPPATCH (resource) with umlaute in property value", //
			"50 PP PROPFIND (resource) with umlaute in property value", //
			"51 PP PROPPATCH (collection) with umlaute in property value", //
			"52 PP PROPFIND (collection) with umlaute in property value", //
			"53 PP PROPPATCH (collection) with empty namespace", //
			"54 PP PROPFIND (collection) with empty namespace", //
			"55 PP PROPPATCH case-sensitivity test", //
			"56 PP PROPFIND case-sensitivity test", //
			"57 PP PROPPATCH with unresolvable datatype", //
			"58 PP PROPFIND after patch with unresolvable datatype", //
			"59 PP PROPPATCH with unresolvable datatype (multivalued)", //
			"60 PP PROPFIND after patch with unresolvable datatype (multivalued)", //
			"61 PP PROPPATCH with unparseable xsd:boolean", //
			"62 PP sap:description", //
			"63 PP test DAV:displayname functionality", //
			"64 PP PROPPATCH a dead property with DAV:href content", //
			"65 PP REPORT expand-property", //
			"66 PP PROPPATCH DAV:ishidden", //
			"67 PP PROPPATCH dead property with high-end Unicode character value", //
			"68 PP PROPPATCH/FIND with flags", //
			"69 PP PROPPATCH large propertyname", //
			"70 PP PROPPATCH large property value for sap:description", //
			"71 PP invalid request", //
			"72 PP PROPFIND by prop incl dead-props", //
			"73 PP PROPPATCH with property value ending with whitespace", //
			"74 PP PROPPATCH with multiple SAP-expanded-name values", //
			"75 PP PROPFIND with multiple SAP-expanded-name values", //
			"76 PP PROPPATCH with single SAP-expanded-name value", //
			"77 PP PROPFIND with single SAP-expanded-name value", //
			"78 PP PROPPATCH with single SAP-mapped-rid value", //
			"79 PP PROPFIND with single SAP-mapped-rid value", //
			"80 PP PROPPATCH with single SAP-mapped-rid-list value", //
			"81 PP PROPFIND with single SAP-mapped-rid-list value", //
			"82 PP PROPPATCH with attribute", //
			"83 PP PROPPATCH with empty attribute value", //
			"84 PP PROPPATCH with empty sap:description" };

	/**
	 * Equals desc.length, which is 85, so valid test numbers run from 0 to 84.
	 */
	public static int NrOfTests = desc.length;

	/**
	 * The index must lie in 0..NrOfTests-1, or the desc lookup throws
	 * ArrayIndexOutOfBoundsException. A null Integer throws from intValue.
	 */
	public ProppatchTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	static {
		// The D: prefix in the path is resolved through DomPath.DEFAULT_NAMESPACE_BINDINGS. no-ns
		// has no prefix, so it only matches an element in no namespace.
		DP_prop_nons = new DomPath(
				"/D:multistatus/D:response/D:propstat/D:prop/no-ns",
				DomPath.DEFAULT_NAMESPACE_BINDINGS);
	}

	/**
	 * Each helper declares xmlns='DAV:' on its own element, so helpers can nest in any order and
	 * every wrapper stays in DAV:. Elements inside prop that have no xmlns of their own, such as
	 * getcontentlength, inherit DAV:. Content is pasted in unescaped and must already be
	 * well-formed XML.
	 */
	private String propertyupdate(String content) {
		return "<propertyupdate xmlns='DAV:'>" + content + "</propertyupdate>";
	}

	/**
	 * Used for removals, for example remove(prop("<test xmlns='xyz:'/>")). Case 71 calls it
	 * without a prop wrapper on purpose.
	 */
	private String remove(String content) {
		return "<remove xmlns='DAV:'>" + content + "</remove>";
	}

	/**
	 * The xml:base on set is inherited by the properties inside it. Only case 24 uses it.
	 */
	private String setWithBase(String content) {
		return "<set xmlns='DAV:' xml:base='http://testhost.example'>" + content
				+ "</set>";
	}

	/**
	 * The xml:lang='fr' on set is inherited by the properties inside it. Only case 22 uses it.
	 */
	private String setWithLang(String content) {
		return "<set xmlns='DAV:' xml:lang='fr'>" + content + "</set>";
	}

	private String set(String content) {
		return "<set xmlns='DAV:'>" + content + "</set>";
	}

	private String prop(String content) {
		return "<prop xmlns='DAV:'>" + content + "</prop>";
	}

	/**
	 * Becomes true only in case 26, after its typed PROPPATCH check returns without throwing.
	 * Cases 27-38, 41-45, 57-61, 66 and 74-81 do nothing while it is false, so they pass without
	 * checking anything unless case 26 ran first in the same class loader.
	 */
	private static boolean supportsTypes = false;

	/**
	 * Becomes true only when case 82 reads back its dead property with the anotherattr attribute
	 * still on it. It gates case 83.
	 */
	private static boolean supportsAttributes = false;

	/**
	 * Before the switch, every call resets the method, the URI and the Depth header on the shared
	 * request. Each case then changes only what differs from that default.
	 */
	protected void runTest() {
		// Index 0 only logs the identifier. The switch has no case 0, so nothing else runs.
		if (super.nr == 0) {
			super.logIdentifier("PP");
		}
		// The expected-response file name comes from the test number. Cases 6, 7 and 11 instead
		// name PROPPATCH-003.txt and PROPPATCH-009.txt directly, so their responses are checked
		// against the same files as cases 3 and 9.
		String respfile = "PROPPATCH-" + THREEDIGITS.format(nr) + ".txt";
		// Asks for xyz:test, xyz:test2 and bar:foo, the properties written in cases 3 and 8. Cases
		// 9, 11, 13 and 16 reuse this body to observe the state after each set or remove.
		String test3 = "<propfind xmlns='DAV:'><prop><test xmlns='xyz:'/><test2 xmlns='xyz:'/><foo xmlns='bar'/></prop></propfind>";

		try {
			IResponse response;

			request.setMethod("PROPPATCH");
			request.setURI(getLocalpart() + "/Worddatei.doc");
			// Removing Depth keeps a PROPPATCH from carrying a Depth header that an earlier
			// PROPFIND set on the same request object.
			request.removeHeader("Depth");

			switch (nr) {

			// getcontentlength has no xmlns here, so it lands in DAV: and names the live property,
			// not a dead one.
			case 1:
				checkMultistatus(propertyupdate(set(prop("<getcontentlength>"
						+ "Not allowed" + "</getcontentlength>"))), respfile);

				break;

			// Puts the live DAV:getcontentlength and the dead xyz:darfnichtsein into one set, so
			// the expected file covers how the server reports the two together.
			case 2:
				checkMultistatus(propertyupdate(set(prop("<getcontentlength>" + "Not allowed"
						+ "</getcontentlength>" + "<darfnichtsein xmlns='xyz:'>"
						+ "This is not allowed" + "</darfnichtsein>"))),
						respfile);

				break;

			// Writes the dead property xyz:test. Case 4 reads it back, case 12 removes it, and
			// case 20 writes the same property on the text file.
			case 3:
				checkMultistatus(propertyupdate(set(prop("<test xmlns='xyz:'>"
						+ "Dies ist der erste Test" + "</test>"))), respfile);
				break;

			case 4:

				// The read cases switch the same request to PROPFIND and use Depth 0, so only the
				// target resource itself is reported.
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><test xmlns='xyz:'/></prop></propfind>",
						respfile);

				break;

			// Targets the text file with a hidden element in the torberel.com namespace. Only the
			// 207 status is checked here, not the per-property results.
			case 5:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setMethod("PROPPATCH");
				request
						.setBody(propertyupdate(set(prop("<hidden xmlns='http://torberel.com/xmlns/cm'>foobar</hidden>"))));
				response = requester.perform(request);
				checkResponseCode(response, 207);
				break;

			case 6:
				// Adds a whoAmi element in xyz: as a sibling of set, directly inside
				// propertyupdate. The expected result is case 3's file, so that element must not
				// change the outcome.
				checkMultistatus(propertyupdate(set(prop("<test xmlns='xyz:'>"
						+ "Dies ist der erste Test" + "</test>")) + "<whoAmi  "
						+ "xmlns='xyz:'/>"), "PROPPATCH-003.txt");
				break;

			case 7:
				// This whoAmi has no xmlns, so it falls in DAV:. The new value of xyz:test must
				// still give case 3's response.
				checkMultistatus(propertyupdate(set(prop("<test xmlns='xyz:'>"
						+ "Dies ist der erste erneut modifizierte Test"
						+ "</test>")) + "<whoAmi/>"), "PROPPATCH-003.txt");
				break;

			case 8:
				// test2 holds mixed content. Its nested name elements carry their own namespaces,
				// and ZZZ is bound on the same element that uses it for an attribute. foo carries
				// xml:lang='de'. Case 9 reads both back.
				checkMultistatus(propertyupdate(set(prop(
						"<foo xmlns='bar' xml:lang='de'>" + "Versuch"
								+ "</foo>"
								+ "<test2 xmlns='xyz:'>"
								+ "<name>"
								+ "Mustermann"
								+ "<abc:name xmlns:abc='abc:' ZZZ:dasAttribut="
								+ "'AttributWert' xmlns:ZZZ='def:'>"
								+ "Max" + "</abc:name>" + "</name>"
								+ "Dies ist der dritte Test!" + "</test2>"))),
						respfile);

				break;

			case 9:
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(test3, respfile);

				break;

			case 10:

				// The def: prefix on dasAttribut is never declared, so the body is not
				// namespace-well-formed. The server must answer 400 with the
				// request-body-wellformed condition, and case 11 then confirms that nothing was
				// stored.
				request
						.setBody(propertyupdate(set(prop("<test2 xmlns='xyz:'>"
								+ "<name>"
								+ "Mustermann"
								+ "<name xmlns='abc:' def:dasAttribut='AttributWert'>"
								+ "Moritz" + "</name>" + "</name>"
								+ "Dies ist der vierte Test!" + "</test2>"))));
				response = requester.perform(request);
				checkStatusAndErrorElement(response, 400,
						DavConditions.N_SAP_request_body_wellformed);

				break;

			case 11:
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				// Reuses case 9's expected file, so the failed request in case 10 must have left
				// test2 exactly as case 8 wrote it.
				checkMultistatus(test3, "PROPPATCH-009.txt");
				break;

			case 12:
				// Removes xyz:test. Case 13 checks that only test2 and foo remain.
				checkMultistatus(propertyupdate(remove(prop("<test xmlns='xyz:'/>"))), respfile);
				break;

			case 13:
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(test3, respfile);
				break;

			case 14:
				// Asks in one request to remove the dead xyz:test2 and the live
				// DAV:getcontentlength, so the expected file captures the combined result.
				checkMultistatus(propertyupdate(remove(prop("<test2 xmlns='xyz:'/>"
						+ "<getcontentlength/>"))), respfile);

				break;

			case 15:
				// Removes xyz:test2 on its own. Case 16 then reads the three-property query again.
				checkMultistatus(propertyupdate(remove(prop("<test2 xmlns='xyz:'/>"))),
						respfile);

				break;

			case 16:
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(test3, respfile);
				break;

			case 17:
				// Removing the live DAV:getcontentlength on its own.
				checkMultistatus(propertyupdate(remove(prop("<getcontentlength/>"))), respfile);
				break;

			case 18:

				request.setMethod("PROPPATCH");
				// xyz:getcontentlength shares its local name with the live property but lives in
				// another namespace, so the server must treat it as a separate dead property.
				request
						.setBody(propertyupdate(set(prop("<getcontentlength xmlns='xyz:'>"
								+ "123" + "</getcontentlength>"))));
				response = requester.perform(request);
				// There is no break here, so control runs on into case 19's removal. That removal
				// is checked against respfile, which still names case 18's file.
				Assert.assertTrue(response.getStatus() == 207);
				// continues with the removal done in case 19

			case 19:
				// When this runs as case 19 right after case 18, the property is already gone, so
				// this checks how a second removal of the same property is answered.
				checkMultistatus(propertyupdate(remove(prop("<getcontentlength xmlns='xyz:'/>"))),
						respfile);
				break;

			case 20:
				// Writes the same property and value as case 3, this time on UTF8.TXT. Case 21
				// reads it back.
				request.setURI(getLocalpart() + "/UTF8.TXT");
				checkMultistatus(propertyupdate(set(prop("<test xmlns='xyz:'>"
						+ "Dies ist der erste Test" + "</test>"))), respfile);
				break;

			case 21:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><test xmlns='xyz:'/></prop></propfind>",
						respfile);

				break;

			case 22:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// The julian property takes xml:lang='fr' from the enclosing set. Case 23 reads
				// back whether the language is kept.
				checkMultistatus(propertyupdate(setWithLang(prop("<julian xmlns='withlang'>"
						+ "Versuch" + "</julian>"))), respfile);
				break;

			case 23:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><julian xmlns='withlang'/></prop></propfind>",
						respfile);
				break;

			case 24:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				// Two set elements in one update. The first rewrites withlang:julian without
				// xml:lang, and the second writes withbase:julian under a set that carries
				// xml:base. Case 25 reads both.
				checkMultistatus(propertyupdate(set(prop("<julian xmlns='withlang'>"
						+ "lang removed" + "</julian>"))
						+ setWithBase(prop("<julian xmlns='withbase'>"
								+ "Versuch 2" + "</julian>"))), respfile);
				break;

			case 25:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><julian xmlns='withlang'/><julian xmlns='withbase'/></prop></propfind>",
						respfile);
				break;

			case 26:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				// Uses xsi:type with xsd:boolean. The flag below is set only if this check passes,
				// because a failing check throws into the catch first.
				checkMultistatus(propertyupdate(set(prop("<julian xmlns='testboolean' "
						+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
						+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
						+ "xsi:type='xsd:boolean'>" + "true</julian>"))),
						respfile);
				supportsTypes = true;
				logComment("typed-properties:yes");
				break;

			case 27:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testboolean'/></prop></propfind>",
							respfile);
				}
				break;

			case 28:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Passes 012345, with a leading zero, as xsd:int. Case 29 shows how the stored
					// value is reported back.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns='testint' "
							+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xsi:type='xsd:int'>" + "012345</julian>"))),
							respfile);
				}
				break;

			case 29:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testint'/></prop></propfind>",
							respfile);
				}
				break;

			case 30:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Binds the XML Schema namespace to the prefix xs instead of xsd, so the type
					// must be resolved by namespace, not by prefix. The value is negative, has a
					// leading zero, and fits in a 64-bit long.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns='testlong' "
							+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xs='http://www.w3.org/2001/XMLSchema' "
							+ "xsi:type='xs:long'>"
							+ "-0987654321987654</julian>"))), respfile);
				}
				break;

			case 31:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testlong'/></prop></propfind>",
							respfile);
				}
				break;

			case 32:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Uses xsd:dateTime with a +01:00 offset. Case 33 reads back how the offset is
					// reported.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns='testdate' "
							+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xsi:type='xsd:dateTime'>"
							+ "2001-07-28T10:00:00+01:00</julian>"))),
							respfile);
				}
				break;

			case 33:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testdate'/></prop></propfind>",
							respfile);
				}
				break;

			case 34:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// The leading x makes the content unparseable as a long, so the expected file
					// holds the server's rejection.
					checkMultistatus(
							propertyupdate(set(prop("<julian xmlns='testlongfail' "
									+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xmlns:xs='http://www.w3.org/2001/XMLSchema' "
									+ "xsi:type='xs:long'>"
									+ "x-0987654321987654</julian>"))), respfile);
				}
				break;

			case 35:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// A SOAP-encoded array: xsi:type is soap-enc:Array, arrayType declares
					// xsd:long[2], and there are two xsd:long items, -42 and 17. The default
					// namespace testlongs is declared on julian itself, so julian is in testlongs.
					checkMultistatus(
							propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
									+ "xsi:type='soap-enc:Array' xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' soap-enc:arrayType='xsd:long[2]' xmlns='testlongs'>"
									+ "<xsd:long>-42</xsd:long>"
									+ "<xsd:long>17</xsd:long></julian>"))),
							respfile);
				}
				break;

			case 36:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testlongs'/></prop></propfind>",
							respfile);
				}
				break;

			case 37:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Three dateTime items follow a blank and an XML comment. The first item is
					// unprefixed, so it sits in testdates and not in XML Schema, while the other
					// two use xsd.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' "
							+ "soap-enc:arrayType='xsd:dateTime[3]' "
							+ "xsi:type='soap-enc:Array' xmlns='testdates'> "
							+ "<!-- intentional whitespace for test-->"
							+ "<dateTime>2001-01-01T12:34:56Z</dateTime>"
							+ "<xsd:dateTime>1965-12-23T00:00:00Z</xsd:dateTime>"
							+ "<xsd:dateTime>2001-07-01T12:34:56Z</xsd:dateTime></julian>"))),
							respfile);
				}
				break;

			case 38:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testdates'/></prop></propfind>",
							respfile);
				}
				break;

			case 39:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				checkMultistatus(propertyupdate(set(prop("<julian-\u00df xmlns='charset'></julian-\u00df>"))),
						respfile);
				break;

			case 40:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><julian-\u00df xmlns='charset'/></prop></propfind>",
						respfile);
				break;

			case 41:

				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// The type lies in a namespace other than XML Schema, so the server meets a
					// datatype it has no support for.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns='testunknown' "
							+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:myxsd='mailto:someone@mail.example' "
							+ "xsi:type='myxsd:unknown'>"
							+ "true</julian>"))), respfile);
				}
				break;

			case 42:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// arrayType declares zero items and julian has no children, so this is an
					// empty multivalued property. Case 43 reads it back.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
							+ "xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' "
							+ "soap-enc:arrayType='xsd:dateTime[0]' "
							+ "xsi:type='soap-enc:Array' xmlns='testdates-empty'>"
							+ "</julian>"))),
							respfile);
				}
				break;

			case 43:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testdates-empty'/></prop></propfind>",
							respfile);
				}
				break;

			case 44:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Two markup items. The first mixes a child element with text, and the second
					// is plain text. Case 45 reads them back.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:sd='http://torberel.com/xmlns/cm/datatypes' "
							+ "xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' "
							+ "soap-enc:arrayType='sd:markup[2]' "
							+ "xsi:type='soap-enc:Array' xmlns='testmarkups'>"
							+ "<sd:markup><green attr='foobar'/>bytes</sd:markup>"
							+ "<sd:markup>FOOBAR</sd:markup></julian>"))),
							respfile);
				}
				break;

			case 45:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testmarkups'/></prop></propfind>",
							respfile);
				}
				break;

			case 46:
				// The PUT creates the resource (201 expected). clear then resets the request, so
				// the PROPPATCH starts from a fresh request on the same URI.
				request.setMethod("PUT");
				request.setURI(getLocalpart() + "/no-ns.TXT");
				response = requester.perform(request);
				checkResponseCode(response, 201);

				request.clear();
				request.setURI(getLocalpart() + "/no-ns.TXT");
				request.setMethod("PROPPATCH");
				// xmlns='' puts no-ns in no namespace, which is why case 47 looks it up with the
				// DomPath prepared in the static initializer.
				request.setBody(propertyupdate(set(prop("<no-ns xmlns=''>"
						+ "Versuch" + "</no-ns>"))));
				request.expectsResponseDocument();
				response = requester.perform(request);
				checkResponseCode(response, 207);

				break;

			case 47:
				request.setURI(getLocalpart() + "/no-ns.TXT");

				request.setMethod("PROPFIND");
				request.setHeader("Depth", "0");
				request
						.setBody("<propfind xmlns='DAV:'><prop><no-ns xmlns=''/></prop></propfind>");
				request.expectsResponseDocument();
				response = requester.perform(request);
				checkResponseCode(response, 207);
				// matchOrDie fails with the given message when the path does not match. The first
				// match must then hold the text Versuch written in case 46.
				Element el = (Element) DP_prop_nons.matchOrDie(response.getDocument(), 1, 1,
						"property no-ns not found").get(0);
				Assert.assertTrue("invalid content: " + DomElement.getText(el),
						"Versuch".equals(DomElement.getText(el)));

				break;

			case 48:
				// Deletes the resource created in case 46 and expects 204, so later runs start
				// without it.
				request.setMethod("DELETE");
				request.setURI(getLocalpart() + "/no-ns.TXT");
				response = requester.perform(request);
				checkResponseCode(response, 204);
				break;

			case 49:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				checkMultistatus(
						propertyupdate(set(prop("<stefan xmlns='http://testhost.example/test'>"
								+ "D\u00f6ser Test ben\u00fctzt \u00e4inige \u00dcml\u00e4\u00f6ute mit \u00df."
								+ "</stefan>"))), respfile);
				break;

			case 50:
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><stefan xmlns='http://testhost.example/test'/></prop></propfind>",
						respfile);

				break;

			case 51:
				// Same property and value as case 49, written this time on the /voll resource,
				// which the descriptions call a collection.
				request.setURI(getLocalpart() + "/voll");

				checkMultistatus(
						propertyupdate(set(prop("<stefan xmlns='http://testhost.example/test'>"
								+ "D\u00f6ser Test ben\u00fctzt \u00e4inige \u00dcml\u00e4\u00f6ute mit \u00df."
								+ "</stefan>"))), respfile);
				break;

			case 52:
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/voll");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><stefan xmlns='http://testhost.example/test'/></prop></propfind>",
						respfile);

				break;

			case 53:

				request.setURI(getLocalpart() + "/voll");

				// stefan in no namespace is a different property from the stefan in the testhost
				// namespace written in case 51. Case 54 reads it.
				checkMultistatus(propertyupdate(set(prop("<stefan xmlns=''>"
						+ "test" + "</stefan>"))), respfile);
				break;

			case 54:
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/voll");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><stefan xmlns=''/></prop></propfind>",
						respfile);

				break;

			case 55:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				// Three prop blocks in one set. The names differ only in the case of the local
				// name or of the namespace, so all three must be stored as separate properties.
				// Case 56 reads all three.
				checkMultistatus(propertyupdate(set(prop("<a xmlns='cs-test'>"
						+ "lowercase property name" + "</a>")
						+ prop("<A xmlns='cs-test'>" + "uppercase property name"
								+ "</A>")
						+ prop("<a xmlns='CS-TEST'>" + "uppercase property namespace"
								+ "</a>"))), respfile);
				break;

			case 56:
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setHeader("Depth", "0");
				checkMultistatus(
						"<propfind xmlns='DAV:'><prop><a xmlns='cs-test'/><A xmlns='cs-test'/><a xmlns='CS-TEST'/></prop></propfind>",
						respfile);

				break;

			case 57:
				// verify we don't patch if value is unknown
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");
					// Unlike case 41, the myxsd prefix is never declared in this body, so xsi:type
					// cannot be resolved at all.
					checkMultistatus(
							propertyupdate(set(prop("<julian xmlns='unresolvable-datatype' "
									+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xsi:type='myxsd:unknown'>"
									+ "true</julian>"))), respfile);
				}
				break;

			case 58:
				// make sure there has been no partial patching
				if (supportsTypes) {
					request.setMethod("PROPFIND");
					request.setURI(getLocalpart() + "/UTF8.TXT");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='unresolvable-datatype'/></prop></propfind>",
							respfile);
				}
				break;

			case 59:
				// verify we don't patch if value is multivalued and unknown
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");
					// The myxsd prefix is undeclared here too, and arrayType says zero items while
					// one x item is present.
					checkMultistatus(
							propertyupdate(set(prop("<julian xmlns='unresolvable-datatype-mv' "
									+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' "
									+ "soap-enc:arrayType='myxsd:foo[0]' xsi:type='soap-enc:Array'><x>"
									+ "true</x></julian>"))), respfile);
				}
				break;

			case 60:
				// make sure there has been no partial patching
				if (supportsTypes) {
					request.setMethod("PROPFIND");
					request.setURI(getLocalpart() + "/UTF8.TXT");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='unresolvable-datatype-mv'/></prop></propfind>",
							respfile);
				}
				break;

			case 61:
				// verify we don't patch if value is unparseable
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");
					// Empty content cannot be parsed as xs:boolean.
					checkMultistatus(
							propertyupdate(set(prop("<julian xmlns='testboolfail' "
									+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xmlns:xs='http://www.w3.org/2001/XMLSchema' "
									+ "xsi:type='xs:boolean'>" + "</julian>"))),
							respfile);
				}
				break;

			case 62:
				request.setURI(getLocalpart() + "/UTF8.TXT");

				// Writes sap:description in the torberel.com namespace with a short text. Case 70
				// tests the limit on a long value.
				checkMultistatus(
						propertyupdate(set(prop("<sap:description xmlns:sap='http://torberel.com/xmlns/cm'>"
								+ "this is a small description"
								+ "</sap:description>"))), respfile);
				break;

			case 63: {
				// If DAV:displayname can already be read, the server is logged as having a fixed
				// displayname, and this break leaves the switch without trying to change it.
				Element prop = getProperty(getLocalpart() + "/UTF8.TXT", Consts.N_displayname);
				if (prop != null) {
					logComment("displayname:fixed");
					break;
				}

				// The request is reset before the PROPPATCH is built. The value is then read back,
				// and it must be exactly Something else.
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				checkMultistatus(
						propertyupdate(set(prop("<displayname>Something else</displayname>"))),
						respfile);
				
				prop = getProperty(getLocalpart() + "/UTF8.TXT", Consts.N_displayname);
				Assert.assertTrue(prop != null);
				Assert.assertTrue(DomElement.getText(prop).equals("Something else"));
				logComment("displayname:settable");
				break;
			}
			case 64:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// hreftest sits in no namespace. It holds two DAV:href children, one of them
				// pointing at Worddatei.doc on this server, plus an empty element and text. Case
				// 65 expands it.
				checkMultistatus(propertyupdate(set(prop("<hreftest xmlns='' xmlns:d='DAV:'>"
						+ "<d:href>http://gibts.nicht/abc</d:href>" + "<d:href>"
						+ getLocalpart() + "/Worddatei.doc" + "</d:href>"
						+ "<something-else />" + "text content"
						+ "</hreftest>"))), respfile);
				break;

			case 65:
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setMethod("REPORT");
				// An expand-property REPORT for hreftest. It asks for getcontentlength and
				// getcontenttype, with no namespace attribute, of the resources the hrefs written
				// in case 64 point to.
				checkMultistatus(
						"<expand-property xmlns='DAV:'>"
								+ "<property namespace='' name='hreftest'>"
								+ "<property name='getcontentlength'/>"
								+ "<property name='getcontenttype'/>"
								+ "</property></expand-property>", respfile);
				break;

			case 66:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");
					request.setMethod("PROPPATCH");
					// ishidden carries no xmlns, so it lies in DAV:. It is sent with xsi:type
					// xsd:boolean.
					request
							.setBody("<propertyupdate xmlns='DAV:'>"
									+ "<set><prop>"
									+ "<ishidden "
									+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
									+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
									+ "xsi:type='xsd:boolean'>"
									+ "true"
									+ "</ishidden>"
									+ "</prop></set>" + "</propertyupdate>");
					response = requester.perform(request);
					checkResponseCode(response, 207);
					// Counts the properties listed under a propstat whose status contains 200.
					// Exactly one means the set was accepted. Otherwise nothing more is checked.
					DomPath DP_ok_props = new DomPath(
							"/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/*",
							DomPath.DEFAULT_NAMESPACE_BINDINGS);
					boolean isok = (DP_ok_props.match(response.getDocument())
							.size() == 1);
					if (isok) {
						Element ishidden = getProperty(getLocalpart() + "/UTF8.TXT",
								Consts.N_ishidden);
						String val = DomElement.getText(ishidden);
						// Both true and 1 are valid xsd:boolean forms, so either one is accepted.
						Assert.assertTrue(val.equals("true")
								|| val.equals("1"));
					}
				}
				break;
			case 67:
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// &#x10000; is the first code point beyond the 16-bit range. A Java String stores
				// it as a surrogate pair, so the value read back must have length 2.
				request.setBody(propertyupdate(set(prop("<unicodetest xmlns=''>&#x10000;</unicodetest>"))));
				response = requester.perform(request);
				checkResponseCode(response, 207);
				Element utest = getProperty(getLocalpart() + "/UTF8.TXT",
						new Name(null, "unicodetest"));
				// The property is removed before any assertion runs, so it is gone even when a
				// check below fails.
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				request.setBody(propertyupdate(remove(prop("<unicodetest xmlns=''/>"))));
				response = requester.perform(request);
				checkResponseCode(response, 207);
				Assert.assertTrue(utest != null);
				String val = DomElement.getText(utest);
				Assert.assertTrue(val.length() == 2);
				// 0x10000 = 65536, so escaping the pair must give one numeric reference, &#65536;,
				// not two.
				Assert.assertTrue(SimpleSerializer.escape(val, false)
						.equalsIgnoreCase("&#65536;"));
				break;
			case 68: {
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// The empty property hidden sits in no namespace and carries a sap:hidden
				// attribute in the torberel.com webdav namespace. The read-back must keep that
				// attribute with the value true.
				request
						.setBody(propertyupdate(set(prop("<hidden xmlns='' sap:hidden='true' xmlns:sap='http://torberel.com/xmlns/cm/webdav'/>"))));
				response = requester.perform(request);
				checkResponseCode(response, 207);
				// utest is the variable declared in case 67. All cases of a switch share one
				// scope, so here it is only reassigned.
				utest = getProperty(getLocalpart() + "/UTF8.TXT", new Name(null, "hidden"));
				Assert.assertTrue(utest != null);
				Assert.assertTrue(utest.getAttributeNS(
						"http://torberel.com/xmlns/cm/webdav", "hidden").equals("true"));

				break;
			}
			case 69: {
				// The name is x plus 50 copies of 0123456789, which is 501 characters.
				StringBuffer ln = new StringBuffer("x");
				for (int i = 0; i < 50; i++) {
					ln.append("0123456789");
				}
				Name pn = new Name(null, ln.toString());
				DavStatus ds = setProperty(getLocalpart() + "/UTF8.TXT", pn, "abc", false);
				// The server may accept the long name (200) or reject it with 403 and the
				// property-name-valid condition. On 200 the property must also be readable.
				Assert.assertTrue(ds.getStatus() == 200
						|| (ds.getStatus() == 403 && ((com.torberel.wcm.util.name.Name) ds.getCondition()).equals(
								DavConditions.N_SAP_property_name_valid)));
				if (ds.getStatus() == 200) {
					Assert.assertTrue(null != getProperty(getLocalpart() + "/UTF8.TXT",
							pn));
				}
				break;
			}
			case 70: {
				// The value is x plus 120 copies of 0123456789, which is 1201 characters.
				StringBuffer ln = new StringBuffer("x");
				for (int i = 0; i < 120; i++) {
					ln.append("0123456789");
				}
				// The name is built from the namespace and local name that
				// PropertyName.createDescription returns, turned into a webdav Name.
				Name pn = new Name(
						((IName) PropertyName.createDescription())
								.getNamespaceOrNull(),
						((IName) PropertyName.createDescription()).getName());
				DavStatus ds = setProperty(getLocalpart() + "/Worddatei.doc", pn,
						ln.toString(), false);
				// Either 200, after which the property must be readable, or 403 with the
				// property-value-fits condition is accepted.
				Assert.assertTrue(ds.getStatus() == 200
						|| (ds.getStatus() == 403 && ((com.torberel.wcm.util.name.Name) ds.getCondition()).equals(
								DavConditions.N_SAP_property_value_fits)));
				if (ds.getStatus() == 200) {
					Assert.assertTrue(null != getProperty(getLocalpart() + "/Worddatei.doc",
							pn));
				}
				break;
			}
			case 71:
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// foobar sits directly inside remove, with no prop wrapper, so the server must
				// answer 400.
				request.setBody(propertyupdate(remove("<foobar xmlns=''/>")));
				response = requester.perform(request);
				checkResponseCode(response, 400);
				break;

			case 72: {
				// The dead property is set first, so the PROPFIND below has at least one dead
				// property to report.
				Name pn = new Name("xyz:", "test");
				setProperty(getLocalpart() + "/Worddatei.doc", pn, "test", false);
				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				request.setHeader("depth", "0");
				// Asks for resourcetype by name and adds a dead-props element. The result must
				// contain both the live property and the dead one.
				request.setBody("<propfind xmlns='DAV:'><prop><resourcetype/></prop><dead-props/></propfind>");
				response = requester.perform(request);
				checkResponseCode(response, 207);
				DomPath dp_props = new DomPath(
						"/D:multistatus/D:response/D:propstat/D:prop/*",
						DomPath.DEFAULT_NAMESPACE_BINDINGS);
				// The map's keys are the property names in the response. Both checks look them up
				// by key.
				Map elems = dp_props.matchFirstNames(response.getDocument());
				Assert.assertTrue("result must contain resourcetype", elems
						.containsKey(Consts.N_resourcetype));
				Assert.assertTrue("result must contain " + pn
						+ " (dead property)", elems.containsKey(pn));
				break;
			}
			case 73: {
				// The value ends in a blank. It is compared exactly with the first child's node
				// value, so a server that trims the value fails. A property with no child would
				// throw, and the catch turns that into a failure.
				final String valSet = "test ";
				final Name pn = new Name("xyz:",
						"trailingblank");
				setProperty(getLocalpart()
						+ "/Worddatei.doc", pn, valSet, false);

				Element property = getProperty(getLocalpart()
						+ "/Worddatei.doc", pn);
				Assert.assertTrue(property != null);
				String valGet = property.getFirstChild().getNodeValue();
				Assert.assertTrue(("wrong property value: '" + valGet
						+ "', should be '" + valSet + "'"), valSet.equals(valGet));
				break;
			}
			
			case 74:
				
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Two items in the {namespace}local form. The second has empty braces.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:sd='http://torberel.com/xmlns/cm/datatypes' "
							+ "xmlns:soap-enc='http://schemas.xmlsoap.org/soap/encoding/' "
							+ "soap-enc:arrayType='sd:expanded-name[2]' "
							+ "xsi:type='soap-enc:Array' xmlns='testexpnames'>"
							+ "<sd:expanded-name>{green}bytes</sd:expanded-name>"
							+ "<sd:expanded-name>{}bytes</sd:expanded-name></julian>"))),
							respfile);
				}
				break;
			
			case 75:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testexpnames'/></prop></propfind>",
							respfile);
				}
				break;
				
			case 76:
				
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// A single expanded-name value. Case 77 reads it back.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:sd='http://torberel.com/xmlns/cm/datatypes' "
							+ "xsi:type='sd:expanded-name' xmlns='testexpname'>"
							+ "{green}bytes</julian>"))),
							respfile);
				}
				break;
			
			case 77:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testexpname'/></prop></propfind>",
							respfile);
				}
				break;
				
			case 78:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// A single mapped-rid value given as a relative DAV:href. Case 79 reads it
					// back.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:sd='http://torberel.com/xmlns/cm/datatypes' "
							+ "xsi:type='sd:mapped-rid' xmlns='testmappedrid'>"
							+ "<href xmlns='DAV:'>rel</href>"
							+ "</julian>"))),
							respfile);
				}
				break;
				
			case 79:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");
					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testmappedrid'/></prop></propfind>",
							respfile);
				}
				break;
				
			case 80:
				if (supportsTypes) {
					request.setURI(getLocalpart() + "/UTF8.TXT");

					// Relative and absolute hrefs, with query strings and a percent-escape. &amp;
					// is the XML escape for & inside the query.
					checkMultistatus(propertyupdate(set(prop("<julian xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
							+ "xmlns:sd='http://torberel.com/xmlns/cm/datatypes' "
							+ "xsi:type='sd:mapped-rid-list' xmlns='testmappedridlist'>"
							+ "<href xmlns='DAV:'>rel</href>"
							+ "<href xmlns='DAV:'>rel?foo=bar</href>"
							+ "<href xmlns='DAV:'>" + getLocalpart() + "/absolut%65" + "</href>" 
							+ "<href xmlns='DAV:'>" + getLocalpart() + "/absolute?foo=bar&amp;foo2=bar2" + "</href>"
							+ "</julian>"))),
							respfile);
				}
				break;
				
			case 81:
				if (supportsTypes) {
					// Reads back the four hrefs written in case 80.
					request.setURI(getLocalpart() + "/UTF8.TXT");
					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><julian xmlns='testmappedridlist'/></prop></propfind>",
							respfile);
				}
				break;
				
			case 82: {
				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + "/UTF8.TXT");
				// anotherattr has no prefix, so it belongs to no namespace. getNamedItem below
				// finds it by that plain name.
				request
						.setBody(propertyupdate(set(prop("<theprop xmlns='foo' anotherattr='bar' >foobar</theprop>"))));
				response = requester.perform(request);
				checkResponseCode(response, 207);
				Element e = getProperty(getLocalpart() + "/UTF8.TXT",
						new Name("foo", "theprop"));
				Assert.assertTrue(e != null);

				NamedNodeMap nnm = e.getAttributes();
				// If the attribute is missing, that is not a failure. Only when it is present is
				// its value checked and supportsAttributes set.
				if (nnm != null) {
					Node n = nnm.getNamedItem("anotherattr");
					if (n != null) {
						logComment("property-attributes:yes");
						supportsAttributes = true;
						Assert
								.assertTrue("attribute value should be 'bar' but is "
										+ n.getNodeValue(), n.getNodeValue()
										.equals("bar"));
					}
				}
				break;
			}
			case 83:
				if (supportsAttributes) {
					clear(request);
					request.setMethod("PROPPATCH");
					request.setURI(getLocalpart() + "/UTF8.TXT");
					// The attributes cover an empty value, a single blank, and a leading and a
					// trailing blank. The same request object then switches to PROPFIND so the
					// expected file shows how each value comes back.
					request
							.setBody(propertyupdate(set(prop("<theprop xmlns='foo' emptyattr='' "
									+ "anotherattr='bar' blankattr=' ' leadblank=' lead' trailblank='trail '>foobar</theprop>"))));
					response = requester.perform(request);
					checkResponseCode(response, 207);

					request.setMethod("PROPFIND");
					request.setHeader("Depth", "0");
					checkMultistatus(
							"<propfind xmlns='DAV:'><prop><theprop xmlns='foo'/></prop></propfind>",
							respfile);
				}
				break;

			case 84: {
				final String valSet = "";
				final Name pn = new Name("http://torberel.com/xmlns/cm",
						"description");
				// An empty value for sap:description.
				setProperty(getLocalpart()
						+ "/Worddatei.doc", pn, valSet, false);

				Element property = getProperty(getLocalpart()
						+ "/Worddatei.doc", pn);
				if (property == null) {
					// empty sap:description is not supported
					break;
				}
				// When the property is present, its text must be exactly the empty string.
				Assert.assertTrue("property value should be '" + valSet
						+ "' but is '" + DomElement.getText(property) + "'", DomElement
						.getText(property).equals(valSet));
				break;
			}
			}

		} catch (Exception e) {
			// Any exception from any case, checked or not, ends up here. The stack trace goes to
			// stderr and also into the failure message.
			e.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}

	}
}
