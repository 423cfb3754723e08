/*
 * Runs a numbered series of WebDAV PUT checks against a server, one check per instance, each
 * picked by its number in a single switch. Each check builds requests on the shared request
 * object, sends them through the requester and asserts on status codes, headers and bodies. Later
 * cases rely on resources and static fields that earlier cases leave behind, so the numbers must
 * run in ascending order. The final number removes what the series created. A private input stream
 * simulates an upload that breaks off partway.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.URICodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * One instance runs one case; the number passed to the constructor selects both the description
 * and the branch of runTest.
 */
public class PutTest extends TestMember {
  /**
   * Entries are indexed by test number. The last entry has no matching case, so it is handled by
   * the default branch that cleans up.
   */
  private static final String desc[] = { "00 PUT with improper URI no data",
                                         "01 PUT into new URI no data",
                                         "02 PUT into existing URI no data",
                                         "03 PUT with unknown collection no data",
                                         "04 PUT with improper URI with data",
                                         "05 PUT into new URI with data",
                                         "06 PUT into existing URI with data",
                                         "07 PUT with unknown collection with data",
                                         "08 PUT make new temporary collection",
                                         "09 PUT with special chars in name",
                                         "10 PUT propfind on result collection",
                                         "11 PUT with badly-encoded Euro sign (webfolder hack)",
                                         "12 PUT check change of ETAG",
                                         "13 PUT with \\uE8 in uri",
                                         "14 PUT overwrite with no content length header",
                                         "15 PUT overwrite/truncate",
                                         "16 PUT truncated",
                                         "17 PUT with uri containing trailing blanks",
                                         "18 PUT and GET with japanese characters in filename",
                                         "19 PUT conditional (when not present)",
                                         "20 PUT conditional (when present)",
                                         "21 PUT with '+' in uri",
                                         "22 PUT with if (tagged) condition on non-existing resource",
                                         "23 PUT with malformed If header",
                                         "24 PUT with leading space in name",
                                         "25 PUT with only 3 spaces in name",
  									    "26 PUT with Expect 100-continue header",
                                         "   PUT cleanup of created resources"
  };
  /**
   * Equals 28, so valid numbers run from 0 to 27 and number 27 is the cleanup run.
   */
  public static int NrOfTests= desc.length;

  /**
   * The number indexes desc directly. A value outside 0 to NrOfTests-1 throws an
   * ArrayIndexOutOfBoundsException, and a null Integer throws a NullPointerException.
   */
  public PutTest(Integer nr) {
    super(nr, desc[nr.intValue()]);
  }

  /**
   * These are static because each case runs in its own instance. Case 0 sets both fields and case
   * 12 reads them, so case 0 must run first in the same class loader or eTag is still null.
   */
  private static String eTag= null;
  private static long timer = 0;

  /**
   * Set in case 25 and read by the cleanup run, which only deletes the three-space resource when
   * this flag is true.
   */
  private static boolean createdSpaceResource;
  protected void runTest() {
    if(nr==0) {
       String testlogidentifier= "PUT";
       logIdentifier(testlogidentifier);
    }
    // The name is built for every case but is only passed on in case 10, to checkMultistatus.
    String filename= "PUT-"+ THREEDIGITS.format(nr) +".txt";

    try {
    // PUT is the default method, so the simple cases below only set a URI and maybe a body. Cases
    // that need other methods clear and reset the request themselves.
    clear(request);
    request.setMethod("PUT");
    IResponse r;
    String res;
    switch (nr) {
      case (0): { //PUT with improper URI with no data
        // Does three things: records the time, creates /etagtest and stores its ETag for case 12.
        // Only then does it send the PUT that is actually tested, aimed at the collection URI
        // itself, which must be refused with 409 or 405.
        timer = System.currentTimeMillis();
        // Testparts are: etagtest, time
        request.clear();
        request.setMethod("PUT");
        request.setBody("Dies ist der alte Body!");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/etagtest").toString());
        r= requester.perform(request);
        checkResponseCode(r, 201);
        request.clear();
        request.setMethod("HEAD");
        request.setHeader("Translate", "f");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/etagtest").toString());
        r= requester.perform(request);
        eTag=r.getHeader("Etag");
        Assert.assertTrue(eTag!=null);
        // Clearing drops the body and the Translate header, so the final PUT goes out with no
        // data, as the description says.
        request.clear();
        request.setMethod("PUT");
        request.setURI(getLocalpart());
        r= requester.perform(request);
        checkResponseCode(r, 409, 405);
        break;
      }
      case (1): { //PUT into new URI no data
        // Creates /abc.xyz. Cases 2, 14 and 15 rewrite it later, so they depend on this case
        // succeeding.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
        r= requester.perform(request);
        checkResponseCode(r, 201);
        break;
      }
      case (2): { //PUT into existing URI no data
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
        request.setContentType("text/plain");
        r= requester.perform(request);
        // The same URI as case 1, so the resource exists. An empty overwrite may answer 200 or
        // 204, but never 201.
        checkResponseCode(r, 200,204);
        break;
      }
      case (3): { //PUT with unknown collection no data
        // Neither /a nor /a/b was ever created. The server may answer 404, 409 or 412, but it must
        // not create the intermediate collections.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/a/b/c.xyz").toString());
        r= requester.perform(request);
        checkResponseCode(r, 404, 409, 412);
        break;
      }
      case (4): { //PUT with improper URI with data
        requester.close();
        request.setBody("Dies ist der Body!");
        request.setURI(getLocalpart());
        r= requester.perform(request);
        checkResponseCode(r, 409, 405);
        break;
     }
      case (5): { //PUT into new URI with data
        request.setBody("Dies ist der Body!");
        // Creates /abcd.xyz, which case 6 overwrites; unlike case 2, case 6 accepts only 200.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abcd.xyz").toString());
        r= requester.perform(request);
        checkResponseCode(r, 201);
        break;
      }
      case (6): { //PUT into existing URI with data
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abcd.xyz").toString());
        request.setBody("Dies ist der Body!");
        request.setContentType("text/plain");
        r= requester.perform(request);
        checkResponseCode(r, 200);
        break;
      }
      case (7): { //PUT with unknown collection with data
        request.setBody("Dies ist der Body!");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/a/b/c.xyz").toString());
        r= requester.perform(request);
        checkResponseCode(r, 404, 409, 412);
        break;
      }
      case (8): { //PUT make new temporary collection
        request.setMethod("MKCOL");
        // Creates /tmp, which cases 9 and 10 write into and list.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/tmp").toString());
        r= requester.perform(request);
        checkResponseCode(r, 201);
        break;
      }
      case (9): { //PUT with special chars in name
        String names[]= { "$test.txt",
                            "~test.txt",
                            ".test.txt",
                            "test%.txt",
                            "test%20.txt",
                        };
        // Each name is encoded before it goes into the URI, so for example the % in test%.txt
        // reaches the server escaped. The responses are not checked here; case 10 lists the
        // collection afterwards.
        for (int i= 0; i<names.length; i++) {
          String name= URICodec.Encode(names[i]);
          clear(request);
          request.setMethod("PUT");
          request.setBody("Dies ist der Body!");
          request.setURI(new StringBuffer().append(getLocalpart()).append("/tmp/").append(name).toString());
          r= requester.perform(request);
        }
        break;
      }
      case (10): { //PUT propfind on result collection
        request.setMethod("PROPFIND");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/tmp").toString());
        request.setHeader("Depth", "1");
        // A Depth 1 PROPFIND asks for resourcetype on /tmp and its direct members, which includes
        // the files case 9 wrote.
        r= checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>", filename);
        break;
      }
      case (11): { //PUT with badly-encoded Euro sign (sigh)
        request.setBody("Dies ist der Body!");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/Euro-\u0080").toString());
        r= requester.perform(request);
        checkResponseCode(r, 201);
        // lookup
        clear(request);
        request.setMethod("HEAD");
        request.setURI(new StringBuffer().append(getLocalpart()).append(URICodec.Encode("/Euro-\u20ac")).toString());
        r= requester.perform(request);
        Assert.assertTrue(r.getStatus()==200);
        break;
      }
      case (12): { //PUT check change of ETAG
        // Testparts are: etagtest, time
        if(System.currentTimeMillis() < timer+1000) {
          Thread.sleep(1000);
        }
        clear(request);
        request.setMethod("PUT");
        request.setBody("Dies ist der neue Body!");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/etagtest").toString());
        r= requester.perform(request);
        checkResponseCode(r, 200, 201);
        clear(request);
        request.setMethod("HEAD");
        request.setHeader("Translate", "f");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/etagtest").toString());
        r= requester.perform(request);
        // Compares against the ETag saved by case 0, ignoring case; the assertion fails if the
        // header is unchanged.
        Assert.assertTrue(new StringBuffer().append("ETag was: ").append(eTag).append(" and did not change").toString(),
                          !(eTag.equalsIgnoreCase(r.getHeader("Etag"))));
        break;
      }
     case (13): { //PUT with \u00E8 in uri
        clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/uri-\u00e8test").toString());
        request.setBody("Dies ist der Body!");
        r= requester.perform(request);
        checkResponseCode(r, 200, 201);
        // check resource
        clear(request);
        request.setMethod("HEAD");
        request.setHeader("Translate", "f");
        request.setURI(new StringBuffer().append(getLocalpart()).append(URICodec.EncodePath("/uri-\u00e8test")).toString());
        r= requester.perform(request);
        checkResponseCode(r, 200);
        break;
      }
      case (14): { //PUT overwrite with no content length header
      	{
	        clear(request);
	        request.setMethod("PUT");
	        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
	        // Seven bytes are sent through a stream with no length given up front. The HEAD below
	        // must then report Content-Length 7.
	        byte[] byt = {1, 2, 3, 4, 5, 6, 7};
	        request.setBody(new ByteArrayInputStream(byt));
	        r= requester.perform(request);
	        checkResponseCode(r, 200, 201);
	        // check resource
     		clear(request);
	        request.setMethod("HEAD");
	        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
	        request.setHeader("Translate", "f");
	        // no content encoding, so the Content-Length is the raw size
	        request.setHeader("Accept-Encoding", "");
	        r= requester.perform(request);
	        checkResponseCode(r, 200);
	    	Assert.assertTrue("content-length missing", r.getHeader("Content-Length")!=null);
	        Assert.assertTrue("7".equals(r.getHeader("Content-Length").trim()));
        }
        break;
      }
      case (15): { //PUT overwrite/truncate
        clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
        // Overwrites the seven bytes from case 14 with three bytes. GET must return exactly abc
        // with length 3, which proves the old tail was cut off rather than left behind.
        request.setBody("abc");
        r= requester.perform(request);
        checkResponseCode(r, 200, 201);
        // check resource
     		clear(request);
        request.setMethod("GET");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abc.xyz").toString());
        request.setHeader("Translate", "f");
        request.expectsResponseStream(true);
        r= requester.perform(request);
        checkResponseCode(r, 200);
    		Assert.assertTrue("content-length missing", r.getHeader("Content-Length")!=null);
        Assert.assertTrue("3".equals(r.getHeader("Content-Length").trim()));
        res= getContent(r.getStream());
        Assert.assertTrue("abc".equals(res));
        break;
      }
      case (16): { //PUT truncated
      	{
      		final int len = 1000000;
      		final int truncateAt = 100000;
      		boolean gotExc = false;
	        clear(request);
	        request.setMethod("PUT");
	        request.setURI(new StringBuffer().append(getLocalpart()).append("/truncated").toString());
	        // The header promises 1,000,000 bytes, but the generator closes the requester after
	        // 100,000. The PUT therefore has to fail on the client side with a WcmException.
	        request.setHeader("content-length", new StringBuffer().append("").append(len).toString());
	    	request.setBody(new DataGenerator(0, len, requester, truncateAt));
	        try {
	        	r= requester.perform(request);
	        } catch (WcmException ex) {
	        	// connection abort is expected
	        	gotExc = true;
	        }
	    	// make sure we got an exception
	        Assert.assertTrue("expected exception not thrown", gotExc); 
	        // no affected resource should exist
     		clear(request);
	        request.setMethod("HEAD");
	        request.setURI(new StringBuffer().append(getLocalpart()).append("/truncated").toString());
	        r= requester.perform(request);
	        // A 404 shows that the broken upload left no partial resource under /truncated.
	        checkResponseCode(r, 404);
        }
        break;
      }
      case (17): { //PUT with uri containing trailing blanks
        clear(request);
        request.setMethod("PUT");
        // The encoded trailing blank must be refused with 403 or 409 and a name-allowed error
        // element. /abcde.xyz is still in the cleanup list, in case the server stored the resource
        // anyway.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/abcde.xyz%20").toString());
        request.setBody("abcde");
        r= requester.perform(request);
      	checkResponseCode(r, 403, 409);
      	checkErrorElement(r, DavConditions.N_name_allowed);
        break;
      }
     case (18): { //PUT with japanese characters in filename
      	{
        clear(request);
        request.setMethod("PUT");
        // The percent escapes are sent unchanged in both the PUT and the GET, so the round trip
        // shows the server maps this escaped name to one resource.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/2-1_CRM%e3%83%9e%e3%82%b9%e3%82%bf%e2%91%a2%e8%a3%bd%e5%93%81.txt").toString());
        request.setBody("abc");
        r= requester.perform(request);
        checkResponseCode(r, 200, 201);
        // check resource
        clear(request);
        request.setMethod("GET");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/2-1_CRM%e3%83%9e%e3%82%b9%e3%82%bf%e2%91%a2%e8%a3%bd%e5%93%81.txt").toString());
        request.setHeader("Translate", "f");
        request.expectsResponseStream(true);
        r= requester.perform(request);
        checkResponseCode(r, 200);
  		  Assert.assertTrue("content-length missing", r.getHeader("Content-Length")!=null);
        Assert.assertTrue("3".equals(r.getHeader("Content-Length").trim()));
        res= getContent(r.getStream());
        Assert.assertTrue("abc".equals(res));
        }
        break;
      }
      case (19): { //PUT conditional (when not present)
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/when-not-present").toString());
        // If-None-Match: * lets the first PUT create the resource. The second PUT carries the same
        // header and must get 412 because the resource now exists.
        request.setHeader("if-none-match", "*");
        request.setBody("abc");
        r= requester.perform(request);
        checkResponseCode(r, 201, 200);
        // update should fail
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/when-not-present").toString());
        request.setHeader("if-none-match", "*");
        request.setBody("def");
        r= requester.perform(request);
        checkResponseCode(r, 412);
        break;
      }
      case (20): { //PUT conditional (when present)
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/when-present").toString());
        // If-Match: * on a resource that does not exist yet must give 412. A plain PUT then
        // creates it with 201, and the same conditional PUT must now succeed with 200.
        request.setHeader("if-match", "*");
        request.setBody("abc");
        r= requester.perform(request);
        checkResponseCode(r, 412);
        // create
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/when-present").toString());
        request.setBody("abc");
        r= requester.perform(request);
        checkResponseCode(r, 201);
        // update
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/when-present").toString());
        request.setHeader("if-match", "*");
        request.setBody("def");
        r= requester.perform(request);
        checkResponseCode(r, 200);
        break;
      }
      case (21): { //PUT with '+' in uri
      	clear(request);
        request.setMethod("PUT");
        // The + is sent literally. The lookup uses the path-encoded form, and both must resolve to
        // the same resource.
        request.setURI(new StringBuffer().append(getLocalpart()).append("/uri+test").toString());
        request.setBody("Dies ist der Body!");
        r= requester.perform(request);
        checkResponseCode(r, 200, 201);
        // check resource
        clear(request);
        request.setMethod("HEAD");
        request.setHeader("Translate", "f");
        request.setURI(new StringBuffer().append(getLocalpart()).append(URICodec.EncodePath("/uri+test")).toString());
        r= requester.perform(request);
        checkResponseCode(r, 200);
        break;
      }
      case (22): { //PUT with if (tagged) condition on non-existing resource
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/foobar").toString());
        request.setHeader("Translate", "F");
        // The tagged If list names a resource that was never created. The case expects a
        // multistatus answer rather than a plain error code.
        request.setHeader("if", new StringBuffer().append("<").append(getLocalpart())
        	.append("/gibtesnicht> ([\"some-etag\"])").toString());
        r= requester.perform(request);
        // this should result in a multistatus response
        checkResponseCode(r, 207);
        break;
      }
      case (23): { //PUT with malformed If header
         clear(request);
         request.setMethod("PUT");
         request.setURI(new StringBuffer().append(getLocalpart()).append("/Worddatei.doc").toString());
         request.setHeader("Translate", "F");
         // The list lacks its opening parenthesis before the bracket. The server must reject it
         // with 400 and the matching error element.
         request.setHeader("if", new StringBuffer().append("<").append(getLocalpart()).append("/gibtesnicht> [\"some-etag\"])").toString());
        r= requester.perform(request);
        checkResponseCode(r, 400);
    	checkErrorElement(r, DavConditions.N_SAP_legal_if_header_value);
        break;
      }
   case (24): { //PUT with leading space in name
       {
         clear(request);
         request.setMethod("PUT");
         request.setURI(new StringBuffer().append(getLocalpart()).append("/%20uritest").toString());
         request.setBody("Dies ist der Body!");
         r= requester.perform(request);
         // Either refusing or creating the resource is accepted. The HEAD that follows must agree
         // with whatever the server chose: 200 if it was created, 404 if it was refused.
         checkResponseCode(r, 403,201);
         boolean created = (r.getStatus() == 201);
         clear(request);
         request.setMethod("HEAD");
         request.setHeader("Translate", "f");
         request.setURI(new StringBuffer().append(getLocalpart()).append("/%20uritest").toString());
         r= requester.perform(request);
         checkResponseCode(r,created ? 200 : 404);
         break;
       }
      }
      case (25): { //PUT with only spaces in name
        {
          clear(request);
          request.setMethod("PUT");
          // A name of three encoded spaces must be refused with 403, and the HEAD must then find
          // nothing.
          request.setURI(new StringBuffer().append(getLocalpart()).append("/%20%20%20").toString());
          request.setBody("Dies ist der Body!");
          r= requester.perform(request);
          checkResponseCode(r, 403);
          createdSpaceResource = true;
          clear(request);
          request.setMethod("HEAD");
          request.setHeader("Translate", "f");
          request.setURI(new StringBuffer().append(getLocalpart()).append("/%20%20%20").toString());
          r= requester.perform(request);
          checkResponseCode(r, 404);
          break;
        }
       }
      case (26): //PUT with Expect 100-continue header
      	clear(request);
        request.setMethod("PUT");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/Expect.txt").toString());
        // Asks the server to confirm with an interim 100 before the body is sent; the end result
        // must still be 201.
        request.setHeader("Expect","100-continue");
        request.setBody("this is a test body which should only be send after an 100");
        request.setContentType("text/plain");
        r= requester.perform(request);
        checkResponseCode(r, 201);
        break;
      default: { //PUT cleanup of created resources
         // Accepting 204 or 404 lets cleanup pass even when an earlier case failed before it
         // created its resource. Deleting /tmp is the only step here that reaches the files case 9
         // wrote inside it.
         String urlstrips[]= { "/tmp",
                               "/abc.xyz",
                               "/abcd.xyz",
                               "/abcde.xyz",
                               "/Euro-\u0080",
                               "/etagtest",
                               "/uri-%c3%a8test",
                               "/when-present",
                               "/when-not-present",
                               "/uri+test",
                               "/%20uritest",
                               "/2-1_CRM%e3%83%9e%e3%82%b9%e3%82%bf%e2%91%a2%e8%a3%bd%e5%93%81.txt",
                               "/Expect.txt"
        };
        for (int i=0; i<urlstrips.length; i++) {
          clear(request);
          request.setMethod("DELETE");
          request.setURI(new StringBuffer().append(getLocalpart()).append(urlstrips[i]).toString());
          r= requester.perform(request);
          checkResponseCode(r, 204, 404);
        }
        clear(request);
        request.setMethod("DELETE");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/truncated").toString());
        r= requester.perform(request);
        // The broken upload from case 16 may leave the server answering DELETE with 500. That is
        // tolerated only when the response carries the I/O error condition.
        if (r.getStatus() == 500) {
        	checkErrorElement(r, DavConditions.N_SAP_io_error);
        } else {
        	checkResponseCode(r, 204, 404);
        }
        
        if(createdSpaceResource) {
       	clear(request);
        request.setMethod("DELETE");
        request.setURI(new StringBuffer().append(getLocalpart()).append("/%20%20%20").toString());
        r= requester.perform(request);
        checkResponseCode(r, 204,200,404);
        }

      }
      break;
    }
    }catch(Exception ex) {
       // Exceptions such as WcmException, IOException or the InterruptedException from the sleep
       // in case 12 become a test failure, with the stack trace as its message. Assertion failures
       // are Errors, so they are not caught here and pass through unchanged.
       ex.printStackTrace (System.err);
       StringWriter sw= new StringWriter();
       ex.printStackTrace(new PrintWriter(sw));
       Assert.fail(sw.getBuffer().toString());
    }

  }
  
  /**
   * Returns null for a null stream. Otherwise it reads the stream to its end in 64 KB chunks,
   * closes it and decodes the bytes with the platform default charset.
   */
  private String getContent(InputStream is) throws IOException {
  	if (is == null) {
  		return null;
  	}
    byte[] buffer = new byte[65536];
    int read;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while ((read = is.read(buffer)) != -1) {
  	  bos.write(buffer, 0, read);
    };
	is.close();
  	return bos.toString();
  }
  
  /**
   * Stream of a constant byte that closes the requester once truncateAt bytes
   * have been read, simulating an aborted upload.
   */
 private class DataGenerator extends InputStream {
  	/**
  	 * The byte value returned on every read; case 16 passes 0.
  	 */
  	private int pattern;
  	/**
  	 * The total number of bytes delivered before read returns -1.
  	 */
  	private int length;
  	private int position;
  	private IRequester req;
  	private int truncateAt;
  	
  	/**
  	 * Each generator starts at position 0, so an instance is good for a single upload only.
  	 */
  	public DataGenerator (int pattern, int length, IRequester req, int truncateAt) {
  		this.pattern = pattern;
  		this.length = length;
  		this.position = 0;
  		this.req = req;
  		this.truncateAt = truncateAt;
  	}
  	/**
  	 * Only the single-byte read is overridden, so InputStream's bulk reads also pass through here
  	 * one byte at a time. With a length of 1,000,000 and a cut-off of 100,000, the first 100,000
  	 * calls just return the pattern. The 100,001st call and every call after it close the
  	 * requester before returning, which is what makes the upload fail.
  	 */
  	public int read() {
  		if (position >= truncateAt) {
  			req.close();
  		}
  		if (position++ < length) {
  			return pattern;
  		} else {
  			return -1;
  		}
  	}
  }
  
}
