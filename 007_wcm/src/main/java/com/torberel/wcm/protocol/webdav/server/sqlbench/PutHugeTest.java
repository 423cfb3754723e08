package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
* Test the functionality of the PUT operation with a small body and a body read from a file
*/
public class PutHugeTest extends TestMember {
	/**
	 * fns and desc are paired by test number and must keep the same length and order.
	 */
	private static final String[] fns = { "/HUGE1", "/HUGE2" };
	private static final String[] desc ={ "00 PUT HUGE1",
										  "01 PUT HUGE2",
	};
	/** get the number of tests provided in this class	 */
	public static int NrOfTests = desc.length;

	/** constructor	 */
	public PutHugeTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/** run a single test in this test class	 */
	protected void runTest () {
		try {
			// reset the request
			clear(m_request);
			// create a request URI
			m_request.setMethod("PUT");
			m_request.setURI(m_localpart + fns[nr]);
			// analyze
			IResponse presponse = null;
			switch (nr) {
			case 0:
				m_request.setBody("klein");
				presponse = m_requester.perform (m_request);
				// Accepts 201 (created) or 200 (replaced), so the test can be repeated.
				checkResponseCode(presponse, 201, 200);
				break;
			case 1:
				// The body is read from the absolute file path /HUGE on the machine running the
				// test. If that file is absent, the exception becomes a test failure with its
				// stack trace.
				m_request.setBody(new FileInputStream("/HUGE"));
				presponse = m_requester.perform (m_request);
				checkResponseCode(presponse, 201, 200);
				break;
			}
		} catch (Exception ex) {
			StringWriter sw=new StringWriter();
			ex.printStackTrace (new PrintWriter(sw));
			Assert.fail (sw.getBuffer().toString());
		}
	}
}
