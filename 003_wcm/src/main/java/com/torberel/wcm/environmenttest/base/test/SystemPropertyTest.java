package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

/**
 * Built-In Test to test if a given Java System property has a given value.
 */
public class SystemPropertyTest extends BuiltInTest {

    /* parameter name constants */
   
    public static final String PARAM_PROPERTY_NAME = "propertyName";
    /**
     * Both parameters are read before checking, but only the first missing one is reported. If
     * propertyName is absent, resultValue is not checked.
     */
    public static final String PARAM_RESULT_VALUE = "resultValue";


    /* fields */
    
    private String propertyName;
    private String resultValue;


    /* Constructor */

    /**
     * Creates a new SystemPropertyTest object.
     *
     * @param id test id.
     */
    public SystemPropertyTest( String id ) {
        super(id);
    }


    /* methods */

    /**
     * Initialises the BuiltInTest.
     *
     * @param env The test environment.
     *
     * @see com.torberel.wcm.environmenttest.base.test.BuiltInTest#init
     */
    public void init(ITestEnvironment env) {
        super.init(env);
        propertyName = getParameter(env, PARAM_PROPERTY_NAME);
        resultValue = getParameter(env, PARAM_RESULT_VALUE);
        if (propertyName == null)
            fail(
                prepareInitMessage("The parameter \"" + PARAM_PROPERTY_NAME + "\" is missing"),
                prepareLocInitMessage(
                    getBuiltInMessage("xmsg_missing_parameter", new Object[] { PARAM_PROPERTY_NAME })
                )
            );
        else if (resultValue == null)
            fail(
                prepareInitMessage("The parameter \"" + PARAM_RESULT_VALUE +"\" is missing"),
                prepareLocInitMessage(
                    getBuiltInMessage("xmsg_missing_parameter", new Object[] { PARAM_RESULT_VALUE })
                )
            );
    }


    /**
     * Tests if the System property has the expected value.
     *
     * @param env The test environment.
     */
    public void test(ITestEnvironment env) {

        // An unset property yields null. Null never equals resultValue and appears as "null" in
        // the failure text.
        String value = System.getProperty(propertyName);
        // resultValue is the receiver, so a null property value cannot throw here. This relies on
        // init having found both parameters.
        if (!resultValue.equals(value))
            fail(
                prepareTestMessage(
                    "System property " + propertyName + " is \"" + value + "\", it is expected to be \"" + resultValue + "\""
                ),
                prepareLocTestMessage(
                    getBuiltInMessage("xmsg_javaprop_wrongval", new Object[] { propertyName, value, resultValue })
                )
            );

        // If the test has not finished so far without an error then it is OK.
        setSuccessMessage(
            "Value of system property " + propertyName + " is \"" + resultValue + "\"",
            getBuiltInMessage("xmsg_system_prop_success", new Object[] { propertyName, resultValue })
        );
    }

}
