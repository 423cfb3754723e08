/*
 * Builds the JUnit suite for the WebDAV load tests and picks one test class by the "suite" system
 * property, which defaults to "crawl" and is matched ignoring case. The suite title joins
 * MyTestSuite's host and base URI. MyTestSuite.SetUp runs before the chosen class is wrapped by
 * MyTestSuite.suite with a label. Each class is loaded by name once and cached in a static field.
 * A suite name that matches no branch returns an empty suite.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class AllTests extends TestCase
{
	public AllTests(String name)
	{
		super(name);
	}

	public static final String DEFAULT_SUITE = "WebDav Load Tests";

	public static TestSuite suite() throws Exception
	{
		TestSuite suite = new TestSuite("Webdav Load Test at '" + MyTestSuite.getHost() + MyTestSuite.getBaseURI() + "'");
		String suitename = System.getProperty("suite", "crawl");
		// Runs after the title has read host and base URI, and before any test class is handed to
		// MyTestSuite.suite.
		MyTestSuite.SetUp();
		if (suitename.equalsIgnoreCase("get"))
		{
			// Each branch loads its class by name only while the matching cache field is still
			// null, so later calls to suite() reuse the cached Class.
			suite.addTest(MyTestSuite.suite(getTestClass == null ? getTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.GetTest") : getTestClass, "GET"));
		}
		else if (suitename.equalsIgnoreCase("bigcollection"))
		{
			suite.addTest(MyTestSuite.suite(bigCollectionTestClass == null ? bigCollectionTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.BigCollectionTest") : bigCollectionTestClass, "BigCollection"));
		}
		else if (suitename.equalsIgnoreCase("wild"))
		{
			suite.addTest(MyTestSuite.suite(wildTestClass == null ? wildTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.WildTest")
					: wildTestClass, "WildTest"));
		}
		else if (suitename.equalsIgnoreCase("crawl"))
		{
			suite.addTest(MyTestSuite.suite(crawlTestClass == null ? crawlTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.CrawlTest")
					: crawlTestClass, "Crawl"));
		}
		else if (suitename.equalsIgnoreCase("batchreport"))
		{
			suite.addTest(MyTestSuite.suite(batchReportTestClass == null ? batchReportTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.BatchReportTest") : batchReportTestClass, "Batch Report"));
		}
		else if (suitename.equalsIgnoreCase("crawlcopy"))
		{
			suite.addTest(MyTestSuite.suite(crawlCopyTestClass == null ? crawlCopyTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.CrawlCopyTest") : crawlCopyTestClass, "CrawlCopy"));
		}
		else if (suitename.equalsIgnoreCase("copyreport"))
		{
			suite.addTest(MyTestSuite.suite(copyReportClass == null ? copyReportClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.CopyReport") : copyReportClass, "CopyReport"));
		}
		else if (suitename.equalsIgnoreCase("nav"))
		{
			suite.addTest(MyTestSuite.suite(navigationTestClass == null ? navigationTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.NavigationTest") : navigationTestClass, "NavigationTest"));
		}
		else if (suitename.equalsIgnoreCase("putsize"))
		{
			suite.addTest(MyTestSuite.suite(putSizeTestClass == null ? putSizeTestClass = classForName("com.torberel.wcm.protocol.webdav.server.loadtests.PutSizeTest") : putSizeTestClass, "PutSizeTest"));
		}
		// Unknown suite names, such as "put", fall through every branch and return the suite with
		// no tests in it.
		return suite;
	}

	/**
	 * Class caches filled lazily by suite(); each stays null until its branch is taken once.
	 */
	static Class getTestClass;
	static Class bigCollectionTestClass;
	static Class wildTestClass;
	static Class crawlTestClass;
	static Class batchReportTestClass;
	static Class crawlCopyTestClass;
	static Class copyReportClass;
	static Class navigationTestClass;
	static Class putSizeTestClass;

	/**
	 * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
	 * original message, so the ternary expressions above need no try block.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
