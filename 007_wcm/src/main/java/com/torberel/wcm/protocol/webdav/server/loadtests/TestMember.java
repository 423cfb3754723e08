/*
 * Abstract JUnit base for load tests that drive two server endpoints side by side, with each side
 * holding its own factory, context, requester, request, base and local part. init stores both sets
 * and builds one HttpRequest per side. It resets each request through clear, which re-adds the
 * trace and HTTP extension headers, and then reads the status path and redirect switch from system
 * properties. Subclasses implement runTest, send the prepared requests and check the status with
 * checkResponseCode, which fails the test with the status and any response body.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;

public abstract class TestMember  extends TestCase
{
	// protocol
	protected int nr = 0;
	protected IRequesterFactory m_factory = null;
	protected IRequesterFactory m_factory2 = null;
	protected IContext m_context = null;
	protected IContext m_context2 = null;
	protected IRequester requester = null;
	protected IRequester m_requester2 = null;
	protected HttpRequest request = null;
	protected HttpRequest m_request2 = null;
	protected String m_base = null;
	protected String m_base2 = null;
	protected String localpart = null;
	protected String m_localpart2 = null;

	// status file
	public static final String FAILURE_EXT = ".failure";
	public static final String PROP_STATUS_PATH = "statusPath";
	protected String m_statusPath = null;

	public static final String HEADER_EXT = "Ext";
	public static final String HEADER_MAN = "Man";
	public static final String HEADER_OPT = "Opt";
	public static final String NS_HTTPEXT_CACHESERVER = "http://torberel.com/xmlns/cm/webdav/cache-server";
	public static final String NS_HTTPEXT_DEBUG = "http://torberel.com/xmlns/cm/webdav/debug";
	public static final Name HTTPEXT_N_NO_CACHE_REDIRECT = new Name( NS_HTTPEXT_CACHESERVER, "no-cache-redirect" );
	public static final Name HTTPEXT_N_PRETENDED_ADDRESS = new Name( NS_HTTPEXT_CACHESERVER, "pretended-address" );
	public static final Name HTTPEXT_N_SPECIFIC_EXPIRY = new Name( NS_HTTPEXT_CACHESERVER, "specific-expiry" );
	public static final Name HTTPEXT_N_TRACE = new Name( NS_HTTPEXT_DEBUG, "trace" );

	public static final String SERVLET_TRACE_HEADER = "x-greenbytes";
	public static final String SERVLET_TRACE_HEADER2 = "x-litmus";
	public static final String SERVLET_TRACE_HEADER3 = "x-litmus-second";
	public static final String RESOURCE_CONTEXT_PRINCIPAL_FAKE = "x-greenbytes-principal-fake";

	protected boolean m_allowRedirects;

	private String testName;
	
   /**
    * Unboxing nr throws NullPointerException when nr is null.
    */
   public TestMember( Integer nr, String name )
   {
	  super (name);
	  this.testName = name;
	  this.nr = nr.intValue();
   }


   public void clear( HttpRequest request)
   {
		 request.clear();
		 
		 // trace header identifying the running test
		 request.setHeader(
				 SERVLET_TRACE_HEADER,
				 testName + " [" + m_base + localpart + "]"
		 );

		 // Opt declares the trace namespace as an optional extension bound to prefix 00, so the
		 // following "00-trace" header belongs to it.
		 request.setHeader(HEADER_OPT,
				'\"' + HTTPEXT_N_TRACE.getNamespaceUri() + '\"'
						+ " ;ns=00");
		 request.setHeader("00-"
				 + HTTPEXT_N_TRACE.getLocalName(),
                 testName + " [" + m_base + localpart + "]");
		 
		 // Man declares the no-cache-redirect namespace as a mandatory extension under prefix 01.
		 // Its "01-no-cache-redirect" header has an empty value, so only its presence counts.
		 request.setHeader(HEADER_MAN,
                '\"' + HTTPEXT_N_NO_CACHE_REDIRECT.getNamespaceUri() + '\"'
                        + " ;ns=01");
		 request.setHeader("01-"
                 + HTTPEXT_N_NO_CACHE_REDIRECT.getLocalName(),
                 "");

   }
   
   /**
    * Must run before the test, since the requests and status path exist only after it.
    */
   public void init(IRequesterFactory   factory,
                    IContext            context,
                    IRequester          requester,
                    String              base,
                    String              localpart,
                    IRequesterFactory   factory2,
                    IContext            context2,
                    IRequester          requester2,
                    String              base2,
                    String              localpart2)
   {
      m_factory = factory;
      m_factory2 = factory2;
      m_context = context;
      m_context2 = context2;
      m_base = base;
      m_base2 = base2;
      this.localpart = localpart;
      this.m_localpart2 = localpart2;


	  this.requester = requester;
      m_requester2 = requester2;
      this.request = new HttpRequest(localpart);
	  m_request2 = new HttpRequest(m_localpart2);

	  // clear is called only after m_base and localpart are assigned, because it puts them into
	  // the trace header.
	  clear( request );
	  clear( m_request2 );
	  
	  request.setURI(localpart);
      m_request2.setURI(m_localpart2);

		// A fixed directory is used when the statusPath property is absent.
		m_statusPath = System.getProperty(PROP_STATUS_PATH, "c:/projects/WCM3/testcases/JUnitTestResults/");
		// Redirects are on only when the REDIRECTS property equals "true" in any case; when the
		// property is absent it defaults to "false".
		m_allowRedirects = "true".equalsIgnoreCase(System.getProperty("REDIRECTS", "false"));
			
		// Ensures a trailing slash so file names can be appended directly, e.g. "results" becomes
		// "results/".
		if (!m_statusPath.endsWith("/")) 
	    {
			m_statusPath += "/";
		}
   }

	/**
	 * -1 fills the unused slots; no HTTP status is negative, so it never matches.
	 */
	protected void checkResponseCode( IResponse response, int value )
	{
		checkResponseCode(response, value, -1, -1);
	}


	protected void checkResponseCode( IResponse response, int value1, int value2 )
	{
		checkResponseCode(response, value1, value2, -1);
	}


	/**
	 * Passes when the status equals any of the three values. The message lists value2 only if it
	 * is non-negative, and value3 only if value2 is too. Expecting 200 and 207 but getting 404
	 * yields "expected response codes (200, 207) got 404", followed by the pretty-printed body
	 * when the response has a document.
	 */
	protected void checkResponseCode( IResponse response, int value1, int value2, int value3 )
	{
		int code = response.getStatus();

		if (code != value1 && code != value2 && code != value3)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("expected response codes (").append(value1);
			if (value2 >= 0)
			{
				sb.append(", ").append(value2);
				if (value3 >= 0)
				{
					sb.append(", ").append(value3);
				}
			}
			sb.append(") got ").append(code);

			Document body = response.getDocument();
			if (body != null)
			{
				sb.append(" with body\n").append(DomSerializer.toString(body, true));
			}

			// Always fails here, carrying the built message.
			Assert.assertTrue(sb.toString(), false);
		}
	}

	/**
	 * Overrides TestCase.runTest, so JUnit runs this for the named test instead of looking up a
	 * method by name.
	 */
	protected abstract void runTest() throws Exception;
	
   /**
    * Prints the comment in braces without a line break, so consecutive comments run together on
    * one line.
    */
   protected void logComment(String comment) 
   {
   	  System.out.print("{" + comment + "}");
   }

}
