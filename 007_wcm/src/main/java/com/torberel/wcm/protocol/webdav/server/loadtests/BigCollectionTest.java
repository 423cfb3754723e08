/*
 * Runs six numbered WebDAV steps against a large collection under localpart, with the step chosen
 * by nr and each step checking its expected status code. Step 0 creates the collection, step 1
 * PUTs many copies of a bundled text resource into it, and step 2 lists it with a Depth 1
 * PROPFIND. Step 3 copies it to a second collection, step 4 deletes that copy, and any other index
 * deletes the original. Each step acts on what the earlier steps created. Any exception fails the
 * test with its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class BigCollectionTest extends TestMember
{
	public BigCollectionTest(Integer nr)
	{
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest()
	{
		try
		{
			clear(request);
			IResponse response;
			switch (nr)
			{
			case 0:
				{
					// MKCOL
					request.setMethod("MKCOL");
					// The request URI is relative to the requester's base, while the COPY
					// destination below is built from m_base.
					request.setURI(localpart + COL);
					response = requester.perform(request);
					checkResponseCode(response, 201);
					break;
				}
			case 1:
				{
					// Put files
					putFiles(localpart + COL);
					break;
				}
			case 2:
				{
					// PROPFIND
					request.setMethod("PROPFIND");
					request.setURI(localpart + COL);
					request.setHeader("Depth", "1");
					request.setBody("<propfind xmlns='DAV:'><allprop/></propfind>");
					response = requester.perform(request);
					checkResponseCode(response, 207);
					break;
				}
			case 3:
				{
					// COPY
					request.setMethod("COPY");
					request.setURI(localpart + COL);
					// Destination must be an absolute URI, so m_base is prefixed to the local
					// path.
					request.setHeader("Destination", m_base + localpart + COL2);
					response = requester.perform(request);
					checkResponseCode(response, 201);
					break;
				}
			case 4:
				{
					// DELETE Copy
					request.setMethod("DELETE");
					request.setURI(localpart + COL2);
					response = requester.perform(request);
					checkResponseCode(response, 204);
					break;
				}
			// Covers index 5 and any higher index, removing the original collection.
			default:
				{
					// DELETE
					request.setMethod("DELETE");
					request.setURI(localpart + COL);
					response = requester.perform(request);
					checkResponseCode(response, 204);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * Reads the classpath resource next to this class into memory once, then PUTs it m_numfiles
	 * times as rfc0.txt, rfc1.txt and so on, each expecting 201. A new ByteArrayInputStream per
	 * request is needed because each PUT consumes its body stream.
	 */
	private void putFiles(String coluri) throws Exception
	{
		InputStream is = getClass().getResourceAsStream("bigc.input.copyme");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			copy(is, bos);
		}
		finally
		{
			is.close();
		}
		byte[] content = bos.toByteArray();
		for (int i = 0; i < m_numfiles; i++)
		{
			// Clears headers left by the previous PUT before setting this one.
			clear(request);
			request.setMethod("PUT");
			request.setURI(coluri + "/rfc" + i + ".txt");
			request.setContentType("text/plain");
			request.setContentLength(content.length);
			ByteArrayInputStream bis = new ByteArrayInputStream(content);
			request.setBody(bis);
			IResponse response = requester.perform(request);
			checkResponseCode(response, 201);
		}
	}

	private void copy(InputStream is, OutputStream os) throws IOException
	{
		// Copies in 64 KiB blocks until read returns -1; the streams are left open for the caller.
		byte[] buffer = new byte[65536];
		int read;
		while ((read = is.read(buffer)) != -1)
		{
			os.write(buffer, 0, read);
		}
	}

	private static final String[] desc;
	static
	{
		desc = new String[] {
				"00 BC MKCOL big collection", //
				"01 BC PUT into big collection", //
				"02 BC PROPFIND big collection", //
				"03 BC COPY big collection", //
				"04 BC DELETE copy of big collection", //
				"BC cleanup" };
	}

	/**
	 * Six steps, matching the entries in desc.
	 */
	public static int NrOfTests = desc.length;

	private static final String COL = "/bigcollection";
	private static final String COL2 = "/big2";
	/**
	 * Number of files PUT in step 1, named rfc0.txt through rfc2999.txt.
	 */
	private static int m_numfiles = 3000;
}
