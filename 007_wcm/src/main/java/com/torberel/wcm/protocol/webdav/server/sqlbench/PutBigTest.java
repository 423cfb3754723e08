package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
* Test the functionality of the PUT operation with a small and a big body
*/
public class PutBigTest extends TestMember {
	/**
	 * fns and desc are indexed by the same test number, so both arrays must keep the same length
	 * and order. NrOfTests is taken from desc.
	 */
	private static final String[] fns = { "/Big1", "/Big2" };
	private static final String[] desc ={ "00 PUT Big1",
										  "01 PUT Big2",
	};
	/** get the number of tests provided in this class	 */
	public static int NrOfTests = desc.length;
	/**
	 * 1024*1024 = 1,048,576 bytes, left all zero and shared by every instance. Only the size
	 * matters for the big PUT.
	 */
	private static final byte[] bigArray=new byte[1024*1024];

	/** constructor	 */
	public PutBigTest(Integer nr) {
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
				// 201 for a newly created resource or 200 for an overwritten one, so a rerun
				// against existing paths still passes.
				checkResponseCode(presponse, 201, 200);
				break;
			case 1:
				// Sent as a stream rather than a string body.
				m_request.setBody(new ByteArrayInputStream(bigArray));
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
