package com.torberel.wcm.environmenttest.ext.env.parser;

import com.torberel.wcm.environmenttest.base.env.IMutableTestEnvironment;
import com.torberel.wcm.environmenttest.base.test.IMutableTest;
import com.torberel.wcm.environmenttest.base.test.IMutableTestSuite;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestContainer;
import com.torberel.wcm.environmenttest.base.test.JavaEnvironmentTest;
import com.torberel.wcm.environmenttest.base.test.JavaScriptTest;
import com.torberel.wcm.environmenttest.base.test.SystemPropertyTest;
import com.torberel.wcm.environmenttest.base.test.TestSuite;
import com.torberel.wcm.environmenttest.base.util.UserQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class implements a parser for environment information files. It
 * reads a file from an input stream and adds all information to an
 * IMutableTestEnvironment.<br/>
 * <p>
 * The file format is as follows:
 * <br/>
 * All entries are loaded from a Properties object, so the property file
 * has to be ISO 8859-1 encoded. For multi language support only the
 * resource bundle id has to be stored in the file.
 * </p>
 * <p>
 * The property file starts with the following entries:
 * <ul>
 *  <li>The description of the environment. This is a simple 'description'
 *   entry.</li>
 *  <li>The localized description for the environment. This is indicated with
 *   the 'locDescription' entry. It is only used if the value starts with the
 *   special character '@'; the rest of the value is then looked up in the
 *   resource bundle. If it cannot be found there, the value is taken as it is.</li>
 *  <li>The resource bundle name for the localized description may be indicated
 *   with the 'resBundle' entry.</li>
 *  <li>A list of the user queries that are used in the test definitions can
 *   be added with the 'userqueries' entry. The list entries have to separated
 *   by commas. For each user query in this list a further entry in the
 *   property file has to exist:
 *   <br>The type of the query has to be indicated in entry 'userquery.id.type'
 *   where 'id' is the id of the user query as set in the 'userqueries' list.
 *   Valid values for the type entry are 'string', 'integer', 'boolean'.
 *   <br>In entry 'userquery.id.name' the name of the user query has to be set.
 *   This is the name that is shown to the user if this query should be asked by
 *   the test. This entry can again contains a reference to a resource bundle,
 *   for this the entry has to start with '@'. The resource bundle name is the
 *   one provided in the 'userquery.id.resBundle' entry.</li>
 *  <li>In some test cases the values for test constants have to be provided.
 *   For these constants a list must be provided in the 'constants' entry. For
 *   each constant in this list the entry 'constant.id.value' has to be provided.
 *   The value provided in this entry is then added as constant to the
 *   environment.</li>
 *  <li>The entry 'tests' provides all tests that are part of this environment</li>
 *  <li>After that for each test the entries from table 1 has to be provided.</li>
 * </ul>
 * </p>
 * <h3>Test definition entries (table 1)</h3>
 * <p>
 * For all simple, suite or custom tests a set of property entries
 * has to be provided. These entries are provided for each test in
 * the 'tests' entry. Table 2 shows an example of an test definition.
 * </p>
 * <table border="1">
 *  <caption>Table 1: Test definition entries</caption>
 *  <tr>
 *   <th>Entry</th>
 *   <th>Description</th>
 *  </tr>
 *  <tr>
 *   <td>test.id.type</td>
 *   <td>The type of the test in this entry, this has to be 'simple',
 *     'suite' or 'custom'.
 *     <ul>
 *      <li>Simple tests are one of the tests that are delivered with the EnvironmentTest
 *      framework. They only require script code or some other parameters to be run.</li>
 *      <li>Suite tests are tests that contain other tests, necessary for grouping tests.</li>
 *      <li>Custom tests cause to implement a new Java class for the test
 *       execution and result calculation.</li>
 *     </ul>
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.resBundle</td>
 *   <td>The name of the resource bundle the localized name of the test is
 *    looked up in. If the name cannot be found in that bundle, the value
 *    of the locName entry is kept.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.name</td>
 *   <td>The non-localized name of the test. This is a simple string that is
 *    used for identifying the test. If it is missing, the id is used.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.locName</td>
 *   <td>Value for the localized name of the test. This entry can be set to
 *    an id in the resource bundle (if it starts with '@'). If the locName
 *    entry contains NO '@', the value is used directly as a localized name.
 *    If the entry is missing, the name of the test is used.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.test</td>
 *   <td>Indicates the simple test to use for a simple test. Valid values are:
 *     <ul>
 *      <li>JavaScript</li>
 *      <li>SystemProperty</li>
 *      <li>JavaEnvironment</li>
 *     </ul>
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.class</td>
 *   <td>For custom tests the implementation class for the test has to be indicated
 *    with this entry. The class has to implement the IMutableTest interface and
 *    provide a public constructor with a String argument (the test id). If it
 *    implements IMutableTestSuite, the 'test.id.tests' entry is parsed, too.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.depends</td>
 *   <td>The tests that this test depends on can be listed in this entry.
 *    Only tests that are defined before this test are found.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.tests</td>
 *   <td>For a suite test the tests that belong to the suite are set
 *    in this entry.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.params</td>
 *   <td>Some tests require parameters to run properly, these are listed in this
 *    entry as a comma separated list of id. The values for the parameters can
 *    be entered in the 'test.id.param.name' entry. This does not create any
 *    user query for a parameter !
 *   </td>
 *  </tr>
 *  <tr>
 *   <td>test.id.param.name</td>
 *   <td>Each possible parameter of the test has this entry in the property
 *    file to allow the parameters to be configured. The value of these
 *    entries provides the value of the parameter.
 *   </td>
 *  </tr>
 * </table>
 * </p>
 * <table border="1">
 *  <caption>Table 2: Example of a test definition</caption>
 *  <tr>
 *   <th>Property file entry</th>
 *   <th>description</th>
 *  </tr>
 *  <tr>
 *   <td>description=Environment check</td>
 *   <td>The description of the test environment</td>
 *  </tr>
 *  <tr>
 *   <td>locDescription=@envcheck</td>
 *   <td>The key of the description of the environment in the resource bundle</td>
 *  </tr>
 *  <tr>
 *   <td>resBundle=envchecktest</td>
 *   <td>The name of the resource bundle</td>
 *  </tr>
 *  <tr>
 *   <td>userqueries=isUrl</td>
 *   <td>The user queries for the tests</td>
 *  </tr>
 *  <tr>
 *   <td>userquery.isUrl.type=string</td>
 *   <td>Type of the user query</td>
 *  </tr>
 *  <tr>
 *   <td>userquery.isUrl.resBundle=envchecktest</td>
 *   <td>The resource bundle to use for the name of the user query</td>
 *  </tr>
 *  <tr>
 *   <td>userquery.isUrl.name=@xisurl</td>
 *   <td>The key of the user query name in the resource bundle</td>
 *  </tr>
 *  <tr>
 *   <td>userquery.isUrl.default=false</td>
 *   <td>Default value of the query</td>
 *  </tr>
 *  <tr>
 *   <td>constants=isPortalActive</td>
 *   <td>A list of constants that are used in tests</td>
 *  </tr>
 *  <tr>
 *   <td>constant.isPortalActive.value=false</td>
 *   <td>The value of the constant</td>
 *  </tr>
 *  <tr>
 *   <td>tests=chkeula</td>
 *   <td>Contains a list of tests to start. Nesting of tests can be done with test
 *    suites</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.type=simple</td>
 *   <td>The test is a simple test, thus we need to provide the test id</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.resBundle=envchecktestenv</td>
 *   <td>The name of the resource bundle</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.name=chkeula</td>
 *   <td>The identifying name for this test</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.locName=@chkeula</td>
 *   <td>The translated (external) name for this test from the resource file with
 *    the chkeula key.</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.depends=chkstudio</td>
 *   <td>This test depends on the test chkstudio.</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.test=JavaScript</td>
 *   <td>This is a test to run JavaScript.</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.params=js</td>
 *   <td>The parameters needed for the test</td>
 *  </tr>
 *  <tr>
 *   <td>test.chkeula.param.js=
 * if (!com.torberel.wcm.System.isOS('NT')) {
 *    false;
 * }
 * else {
 *    var key = new WinRegKey(HKEY_LOCAL_MACHINE,'SOFTWARE\\Microsoft\\MS Setup (ACME)\\User Info');
 *    var sUser = new String(key.getValue('DefName'));
 *    var sCompany = new String(key.getValue('DefCompany'));
 *   
 *    var bFreeUser = sUser.toUpperCase() == 'KMUSER' && sCompany.toUpperCase() == 'KMCOMP';
 *    
 *    env['isPortalActive'] && !env['isUrl'] && bFreeUser;
 * }
 *           </td>
 *  </tr>
 * </table>
 * </p>
 * <p>
 * The file name cannot be entered in the property file !
 * </p>
 */
public class EnvironmentParser implements ParserConstants {
	
	
	/**
	 * Maps each test id to its test object, filled as tests are parsed. A depends entry can
	 * therefore resolve only tests parsed earlier. The map is cleared at the end of addTests.
	 */
	private Hashtable tests;
	private PrintStream errorStream = null;
	
	/**
	 * Parses the property file from the stream and adds all
	 * entries to the environment which is given.
	 * @param in the stream
	 * @param env the test environment to be added
	 * @throws IOException if there is an IOException on the stream
	 */
	public void addTests(InputStream in, IMutableTestEnvironment env) throws IOException {
		// list for test lookup
		tests = new Hashtable();
		// load properties from stream
		Properties p = new Properties();
		// Properties.load reads the stream as ISO 8859-1. The stream is not closed here.
		p.load(in);

		// The description may be absent; null is passed on unchanged.
		String desc = p.getProperty(DESCRIPTION);
		env.setDescription(desc);
		String locDesc = p.getProperty(LOCALIZED_DESCRIPTION);
		// The localized description is set only when the value starts with '@'. A plain value or a
		// missing entry leaves it unset. If the bundle or the key is missing, the full '@key' text
		// is kept.
		if (locDesc != null && locDesc.startsWith(PREFIX_RESKEY)) {
			String resBundleName = p.getProperty(RESBUNDLE);
			if (resBundleName != null) {
				try {
					ResourceBundle bundle = 
					  ResourceBundle.getBundle(resBundleName);
					// Drops the prefix before the lookup, e.g. "@envcheck" is looked up as key
					// "envcheck".
					locDesc = bundle.getString(locDesc.substring(PREFIX_RESKEY.length()));
				}
				catch (MissingResourceException e) {
					// cannot find the resource - just leave the
					// resource key in there
					int i = 0;
				}
			}
			env.setLocalizedDescription(locDesc);
		}

		// add constants for the environment
		String constList = p.getProperty(CONSTANTS);
		if ( constList != null ) {
			// StringTokenizer skips empty tokens but keeps spaces. "a,,b" yields a and b, while
			// "a, b" yields "a" and " b".
			StringTokenizer cids = new StringTokenizer(constList,",");
			
			while ( cids.hasMoreTokens() ) {
				String key = cids.nextToken();
				// A constant with no value entry is added with a null value.
				String val = p.getProperty(CONSTANT + key + CONSTANT_VALUE);

				env.addConstant(key, val);
			}
		}
		
		// add user queries for the environment
		String queryList = p.getProperty(USERQUERIES);
		if (queryList != null) {
			StringTokenizer qids = new StringTokenizer(queryList, ",");
			
			// read all user query entries for this id
			while (qids.hasMoreTokens()) {
				String qid = qids.nextToken();
				String qType = p.getProperty( USERQUERY + qid + USERQUERY_TYPE);
				String qResBundle = p.getProperty( USERQUERY + qid + USERQUERY_RESBUNDLE);
				// The name falls back to the query id, and the default value to the empty string,
				// for every type.
				String qName = p.getProperty( USERQUERY + qid + USERQUERY_NAME, qid);
				String qDefault = p.getProperty( USERQUERY + qid + USERQUERY_DEFAULT, "");
			
				// The lookup runs only when the '@' prefix and a bundle name are both present.
				// Without a bundle, the '@' text is shown unchanged.
				if (qName.startsWith(PREFIX_RESKEY) && qResBundle != null) {
					try {
						ResourceBundle resb = ResourceBundle.getBundle(qResBundle);
						qName = resb.getString( qName.substring( PREFIX_RESKEY.length()));
					}
					catch (MissingResourceException e) {
						// cannot find the resource - just leave the
						// resource key in there
						int i = 0;
					}
				}
				
				// create user query object (1 = integer, 2 = boolean, 0 = string)
				int type;
				// Any other type, including a missing or misspelled one, becomes a string query.
				// These codes must match those used by UserQueryDialog.
				if ( USERQUERY_TYPE_INT.equals(qType) ) { 
					type = UserQuery.TYPE_INTEGER; 
				}
				else if (  USERQUERY_TYPE_BOOLEAN.equals( qType) ) { 
					type = UserQuery.TYPE_BOOLEAN; 
				}
				else { 
					type = UserQuery.TYPE_STRING; 
				}
				
				UserQuery q = new UserQuery(qid, qName, qDefault, type);
			
				// add user query to the environment
				env.addUserQuery(q);
			}
		}
		
		// add all tests to the environment with their dependencies
		parseTests(p, TESTS, env, env );
		
		// Clears the lookup so ids from this file cannot resolve dependencies in a later call.
		tests.clear();
	}
	
	
	/**
	 * Parses the test definitions in the property file starting with the ids of tests
	 * stored in the listKey.
	 * Adds the tests to the environment and adds the newly created tests to the
	 * target as well. This target can either be the environment itself or a test suite.
	 */
	private void parseTests(Properties p, String listKey, IMutableTestEnvironment env,
	  ITestContainer target ) {
		// Recursive. Suites call back with the key "test.<id>.tests", e.g. "test.main.tests". A
		// missing list key adds nothing.
		String testList = p.getProperty(listKey);
		
		if (testList != null) {
			StringTokenizer tids = new StringTokenizer(testList, ",");
			
			// read all test entries for each id
			while (tids.hasMoreTokens()) {
				// create correct test object
				IMutableTest test = null;
				// get all entries for current test id from file
				String tid = tids.nextToken();
				String tType = p.getProperty(TEST + tid + TEST_TYPE);
				String tResBundle = p.getProperty(TEST + tid + TEST_RESBUNDLE);
				String tName = p.getProperty(TEST + tid +TEST_NAME, tid);
				// locName falls back to the name, and the name falls back to the id.
				String tLocName = p.getProperty(TEST + tid + TEST_LOCALIZED_NAME, tName);
				String tDepends = p.getProperty(TEST + tid + TEST_DEPENDS);
				String tParams = p.getProperty(TEST + tid + TEST_PARAMS);
				
				// check test type
				if (TEST_TYPE_SIMPLE.equals(tType)) {
					// simple test are handled inside the library
					String tTest = p.getProperty(TEST + tid + TEST_TEST);
					
					if (TEST_SIMPLE_JAVASCRIPT.equals(tTest)) {
						test = new JavaScriptTest(tid);
					}
					else if (TEST_SIMPLE_SYSTEMPROP.equals(tTest)) {
						test = new SystemPropertyTest(tid);
					}
					else if (TEST_SIMPLE_JAVAENV.equals(tTest)) {
						test = new JavaEnvironmentTest(tid);
					}
					else {
						// Each continue drops only this test; the later ids in the list are still
						// parsed.
						writeError("The simple test {0} must be a JavaScript, System Property, " +
						  "or Java Environment test", new Object[] {tid});
						continue;
					}
				}
				else if (TEST_TYPE_CUSTOM.equals(tType)) {
					// custom tests are handled by a class that is provided
					String tClass = p.getProperty(TEST + tid + TEST_CLASS);
					
					// A custom test without a class entry produces no test and writes no error.
					if (tClass != null) {
						// first the class
						Class c;
						Constructor constr;
						
						try {
							// Class.forName uses this class's loader, so the test class must be
							// visible to that loader.
							c = Class.forName(tClass);
						}
						catch (ClassNotFoundException e) {
							writeError("Test class {0} cannot be found", new Object[] {tClass});
							continue;
						}
						// then the constructor
						try {
							// getConstructor finds only a public constructor that takes a single
							// String.
							constr = c.getConstructor(new Class[] {String.class});
						}
						catch (SecurityException e) {
							writeError("Cannot lookup class {0} for constructor", new Object[] {tClass});
							continue;
						}
						catch (NoSuchMethodException e) {
							writeError("Constructor with String argument does not exist",
							  new Object[] {tClass});
							continue;
						}
						
						// now create instance
						try {
							// The ClassCastException catch below covers classes that construct
							// fine but do not implement IMutableTest.
							test = (IMutableTest)constr.newInstance(new Object[] {tid});
						}
						catch (IllegalArgumentException e) {
							writeError("Cannot instantiate class {0}, parameter {1} " +
							  "must be of type String", new Object[] {tClass, tid});
							continue;
						}
						catch (InstantiationException e) {
							writeError("The class {0} cannot be instantiated, it is an " + 
							  "abstract class", new Object[] {tClass});
							continue;
						}
						catch (IllegalAccessException e) {
							writeError("The constructor in class {0} is not accessible",
							  new Object[] {tClass});
							continue;
						}
						catch (InvocationTargetException e) {
							writeError("An error occured while creating test {0}",
							  new Object[] {tid});
							// Prints the exception thrown inside the constructor, not the
							// reflective wrapper around it.
							writeThrowable(e.getTargetException());
							continue;
						}
						catch (ClassCastException e) {
							writeError("The class {0} does not implement the ITest interface",
							  new Object[] {tClass});
							continue;
						}
						
						// now see if we are a test suite
						if (test instanceof IMutableTestSuite) {
							// The nested tests are parsed and registered before this suite. The
							// suite's own depends entry can therefore name its children, but the
							// children cannot depend on the suite.
							IMutableTestSuite suite = (IMutableTestSuite)test;
							// parse these tests, too
							parseTests(p, TEST + tid + TEST_TESTS, env, suite);
						}
						
					}
				}
				else if (TEST_TYPE_SUITE.equals(tType)) {
					// test suites contain further tests
					TestSuite suite = new TestSuite(tid);
					// As with custom suites, the children are registered before the suite itself.
					test = suite;
					
					// parse these tests
					parseTests(p, TEST + tid + TEST_TESTS, env, suite);
				}
				else {
					writeError("The type for test {0} must be one of simple, suite, or custom",
					  new Object[] {tid});
					continue;
				}
				
				if (test != null) {
					
					// common properties for all test types
					
					// localized name
					if (tLocName.startsWith(PREFIX_RESKEY) && tResBundle != null) {
						// Same rule as the description: the '@' text stays if the bundle or the
						// key is missing.
						try {
							ResourceBundle resb = ResourceBundle.getBundle(tResBundle);
							tLocName = resb.getString( tLocName.substring( PREFIX_RESKEY.length()));
						}
						catch (MissingResourceException e) {
							// cannot find the resource - just leave the
							// resource key in there
							int i = 0;
						}
					}
					test.setName(tName);
					test.setLocalizedName(tLocName);
					
					
					// add dependencies
					if (tDepends != null) {
						StringTokenizer dep = new StringTokenizer(tDepends, ",");
						
						while (dep.hasMoreTokens()) {
							String dId;
							dId = dep.nextToken();
							
							// Unknown or later-defined ids are ignored silently; no error is
							// written.
							ITest dependsOn = (ITest)tests.get(dId);
							
							if (dependsOn != null) {
								env.addDependency(test, dependsOn);
							}
						}
					}
					
					
					
					// add parameters
					if (tParams != null) {
						StringTokenizer par = new StringTokenizer(tParams, ",");
						
						while (par.hasMoreTokens()) {
							String key = par.nextToken();
							
							// Parameter keys are used as written, e.g. "js" reads
							// "test.chkeula.param.js". Listed parameters with no entry are
							// skipped.
							String value = p.getProperty(TEST + tid + TEST_PARAM + key);
							if (value != null) {
								test.setParameter(key, value);
							}
						}
					}
					
					// The test is registered only after its name, dependencies and parameters are
					// set. A duplicate id replaces the earlier entry, so later depends entries
					// resolve to the newest test.
					tests.put(tid, test);
					// target is the environment at the top level, or the enclosing suite. Every
					// test, nested or not, is also passed to env.addTestToEnvironment.
					target.addTest(test);
					env.addTestToEnvironment(test);		
				}
			}
		}
	}


	/**
	 * Use this method to show errors and warnings during parsing
	 * on the stream. If the error stream is not set, nothing
	 * happens
	 * @param s the stream to write to or null
	 */
	public void setErrorStream(PrintStream s) {
		errorStream = s;
	}
	
	
	/**
	 * Writes a message to the error stream if the stream is set.
	 * @param str the message
	 * @param params any parameters, can be null
	 */
	private void writeError( String str, Object[] params) {
		// Without a stream, all parse errors are dropped silently.
		if (errorStream != null) {
			String msg;
			if (params != null) {
				// MessageFormat treats single quotes and braces in the pattern specially. The
				// messages here contain no quotes.
				msg = MessageFormat.format(str, params);
			}
			else {
				msg = str;
			}
			errorStream.println(msg);
		}
	}
	
	/**
	 * Writes a throwable to the error stream if the stream is set.
	 * @param t the throwable
	 */
	private void writeThrowable( Throwable t) {
		if (errorStream != null) {
			t.printStackTrace(errorStream);
		}
	}
}
