package com.torberel.wcm.environmenttest.ext.env.parser;

/**
 * Defines the property keys and values that are used by the parser
 */
interface ParserConstants {
	// constants for enviroment
	public final static String DESCRIPTION = "description";
	/**
	 * Top-level keys, read directly from the properties.
	 */
	public final static String LOCALIZED_DESCRIPTION = "locDescription";
	public final static String RESBUNDLE = "resBundle";
	public final static String USERQUERIES = "userqueries";
	public final static String TESTS = "tests";
	public final static String CONSTANTS = "constants";
	
	// constants for user queries
	public final static String USERQUERY = "userquery."; /* plus the id */
	/**
	 * Key parts are joined around an id. E.g. USERQUERY + "isUrl" + USERQUERY_TYPE gives
	 * "userquery.isUrl.type".
	 */
	public final static String USERQUERY_TYPE = ".type";
	public final static String USERQUERY_RESBUNDLE = ".resBundle";
	public final static String USERQUERY_NAME = ".name";
	public final static String USERQUERY_DEFAULT = ".default";
	
	// constants for constants :-)
	public final static String CONSTANT = "constant."; /* plus the id */
	public final static String CONSTANT_VALUE = ".value";
	
	// constants for test
	public final static String TEST = "test."; /* plus the id */
	public final static String TEST_TYPE =  ".type";
	public final static String TEST_RESBUNDLE = ".resBundle";
	public final static String TEST_NAME = ".name";
	public final static String TEST_LOCALIZED_NAME = ".locName";
	public final static String TEST_DEPENDS = ".depends";
	public final static String TEST_TEST = ".test";
	public final static String TEST_CLASS = ".class";
	public final static String TEST_TESTS = ".tests";
	public final static String TEST_PARAMS =  ".params";
	/**
	 * The trailing dot lets the parameter id follow directly, e.g. "test.chkeula.param.js".
	 */
	public final static String TEST_PARAM = ".param."; /* plus the paramId */
	
	// constants for user query types
	public final static String USERQUERY_TYPE_STRING = "string";
	/**
	 * Type values are compared with equals, so they are case-sensitive.
	 */
	public final static String USERQUERY_TYPE_INT = "integer";
	public final static String USERQUERY_TYPE_BOOLEAN = "boolean";
	
	// constants for test types
	public final static String TEST_TYPE_SIMPLE = "simple";
	public final static String TEST_TYPE_CUSTOM = "custom";
	public final static String TEST_TYPE_SUITE = "suite";
	
	// constants for simple test types
	public final static String TEST_SIMPLE_JAVASCRIPT = "JavaScript";
	public final static String TEST_SIMPLE_SYSTEMPROP = "SystemProperty";
	public final static String TEST_SIMPLE_JAVAENV = "JavaEnvironment";
	
	/**
	 * Marks a value as a resource bundle key. The prefix is stripped before the lookup.
	 */
	public final static String PREFIX_RESKEY = "@";
}
