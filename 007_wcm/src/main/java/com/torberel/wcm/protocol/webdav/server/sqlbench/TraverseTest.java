/*
 * Walks the server tree starting at the localpart root. checkDirectory sends a PROPFIND with Depth
 * 1 and hands each DAV response element to checkNode. checkNode skips the listing's own entry and
 * passes each child to checkFile or to checkDirectory, depending on whether its resourcetype holds
 * a collection element. checkFile GETs the resource and counts the bytes it reads. The counters
 * are static and never reset, so they keep adding up across instances in the same JVM, and a
 * progress line is printed every 1000 entries.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IResponse;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Traverse the server tree using PROPFIND and GET
*/
public class TraverseTest extends TestMember {
	/** get the number of tests provided in this class	 */
	public static int NrOfTests = 1;
	/** counting directories and files */
	private static int sdirs, sfiles;
	/** counting bytes read in files */
	private static long sbytes;

	/** constructor	 */
	public TraverseTest(Integer nr) {
		super(nr, "PROPFIND");
	}

	/**
	 * Returns the first child whose local name matches, or null; text nodes have a null local name
	 * and so never match.
	 */
	private Node getChild(Node parent, String localname) {
		NodeList nl=parent.getChildNodes();
		Node m;
		for (int i=0; i<nl.getLength(); i++) {
			// text nodes have no local name
			if (localname.equals((m=nl.item(i)).getLocalName()))
				return m;
		}
		return null;
	}

	private void checkNode(String file, Node n) throws Exception {
		String href=getChild(n, "href").getFirstChild().getNodeValue();
		// If propstat, prop or resourcetype is absent, the next getChild call gets a null parent
		// and throws, and runTest reports that as a failure.
		boolean isCollection=(getChild(getChild(getChild(getChild(n, "propstat"), "prop"), "resourcetype"), "collection") != null);
		// A Depth 1 listing includes the directory itself, so skipping that entry stops endless
		// recursion; the strings must match exactly.
		if (href.equals(file))
			return;
		if (!isCollection)
			checkFile(href);
		else
			checkDirectory(href);
	}

	private void checkFile(String file) throws Exception {
		sfiles++;
		if ((sdirs+sfiles) % 1000 == 0) {
			System.out.println((sdirs+sfiles) + " entries (" + sdirs  + "/" + sfiles + ") with " + sbytes + " bytes checked");
		}
		clear(m_request);
		m_request.expectsResponseStream(true);
		m_request.setMethod("GET");
		m_request.setURI(file);
		IResponse response = m_requester.perform (m_request);
		// The stream is fetched before the status check so that the finally block still closes it
		// when the check fails.
		InputStream is = response.hasStream() ? response.getStream() : null;
		try {
			checkResponseCode(response, 200);
			if (is != null) {
				int l=0, i=0;
				byte[] buffer = new byte[8192];
				// Each read's count is added on the next pass, so the final -1 is never added; for
				// example, reads of 8192, then 100, then -1 give l=8292.
				while (i!=-1) {
					l += i;
					i = is.read(buffer);
				}
				sbytes += l;
			}
		} finally {
			if (is != null)
				is.close();
		}
	}

	private void checkDirectory(String file) throws Exception {
		sdirs++;
		if ((sdirs+sfiles) % 1000 == 0) {
			System.out.println((sdirs+sfiles) + " entries (" + sdirs  + "/" + sfiles + ") with " + sbytes + " bytes checked");
		}
		clear(m_request);
		m_request.setMethod("PROPFIND");
		m_request.setHeader("Depth", "1");
		m_request.setURI(file);
		IResponse response = m_requester.perform (m_request);
		checkResponseCode(response, 207);
		if (response.hasDocument()) {
			NodeList children = response.getDocument().getElementsByTagNameNS("DAV:", "response");
			for (int i=0; i<children.getLength(); i++) {
				checkNode(file, children.item(i));
			}
		}
	}

	/** run a single test in this test class	 */
	protected void runTest () {
		try {
			checkDirectory(m_localpart + "/");
		} catch (Exception ex) {
			StringWriter sw=new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail (sw.getBuffer().toString());
		}
		System.out.println("checked directories: " + sdirs);
		System.out.println("checked files:       " + sfiles);
		System.out.println("read contentbytes:   " + sbytes);
	}
}
