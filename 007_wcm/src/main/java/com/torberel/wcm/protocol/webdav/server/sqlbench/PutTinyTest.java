package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
* Test the functionality of the PUT operation with tiny bodies
*/
public class PutTinyTest extends TestMember {
	private static final String[] fns = { "/tiny1", "/tiny2", "/tiny3", "/tiny4" };
	private static final String[] desc = {"00 PUT tiny1",
										  "01 PUT tiny2",
										  "02 PUT tiny3",
										  "03 PUT tiny4"
	};
	/** get the number of tests provided in this class	 */
	public static int NrOfTests = desc.length;

	/** constructor	 */
	public PutTinyTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/** run a single test in this test class	 */
	protected void runTest () {
		try {
			clear(m_request);
			m_request.setMethod("PUT");
			// Every test number sends this same body; only the target path differs.
			m_request.setBody("Dies ist ein kleiner Inhalt!");
			m_request.setURI(m_localpart + fns[nr]);
			// All four numbers behave alike. A number outside 0..3 already fails in the
			// constructor when indexing desc.
			switch (nr) {
			case 0:
			case 1:
			case 2:
			case 3:
				IResponse presponse = m_requester.perform (m_request);
				checkResponseCode(presponse, 201, 200);
				break;
			}
		} catch (Exception ex) {
			// Any exception, including a failed request, becomes an assertion failure that carries
			// the full stack trace as its message.
			StringWriter sw=new StringWriter();
			ex.printStackTrace (new PrintWriter(sw));
			Assert.fail (sw.getBuffer().toString());
		}
	}
}
