/*
 * Runs a configured script through the environment's "JavaScript" command processor and compares
 * the result with an expected value. init reads command, resultValue and resultType with %query%
 * substitution, fails on the first missing one, and converts resultValue to a String, Integer or
 * Boolean matching resultType. test evaluates the command, fails with a message when the result
 * differs or the processor throws, and records a success message otherwise. init must run first,
 * because test uses the fields it sets.
 */
package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.CommandProcessorException;
import com.torberel.wcm.environmenttest.base.env.ICommandProcessor;
import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

/**
 * Test implementation for JavaScript. 
 * 
 * The following parameters are used by this Test:
 * <ul>
 * <li><strong>message.success</strong>: The success message</li>
 * <li><strong>command</strong>: The command to be executed</li>
 * <li><strong>resultValue</strong>: The expected value</li>
 * <li><strong>resultType</strong>: The return data type</li>
 * </ul>
 * Possible value for the return data type are "String", "Integer" and "Boolean".<br>
 * <strong>Note:</strong>A JavaScript command processor needs to be available in the test environment.<br>
 */
public class JavaScriptTest extends BuiltInTest {

    /**
     * The command name key. <i>String</i>
     */
    public static final String PARAM_COMMAND = "command";

    /** The expected result. <i>String</i> */
    public static final String PARAM_RESULT_VALUE = "resultValue";

    /** The value type. <i>String</i> */
    public static final String PARAM_RESULT_TYPE = "resultType";

    private static final String TYPE_STRING = "String";

    private static final String TYPE_BOOLEAN = "Boolean";

    private static final String TYPE_INTEGER = "Integer";

    private String command;

    private String resultType;

    /**
     * Typed by resultType as String, Integer or Boolean, and not null once init has succeeded.
     */
    private Object expectedValue;

    public JavaScriptTest(String id) {
        super(id);
    }

    public void init(ITestEnvironment env) {
        super.init(env);

        command = getParameter(env, PARAM_COMMAND);
        String resultValue = getParameter(env, PARAM_RESULT_VALUE);
        resultType = getParameter(env, PARAM_RESULT_TYPE);

        // Checked in this order, so only the first missing parameter is reported.
        if (command == null) {
            fail(prepareInitMessage("The parameter \"command\" is missing"), prepareLocInitMessage(getBuiltInMessage(RESKEY_MISSING_PARAMETER, new Object[] { PARAM_COMMAND })));
            return;
        }

        if (resultValue == null) {
            fail(prepareInitMessage("The parameter \"resultValue\" is missing"), prepareLocInitMessage(getBuiltInMessage(RESKEY_MISSING_PARAMETER, new Object[] { PARAM_RESULT_VALUE })));
            return;
        }

        if (resultType == null) {
            fail(prepareInitMessage("The parameter \"resultType\" is missing"), prepareLocInitMessage(getBuiltInMessage(RESKEY_MISSING_PARAMETER, new Object[] { PARAM_RESULT_TYPE })));
            return;
        }
        if (TYPE_STRING.equals(resultType)) {
            expectedValue = resultValue;
        } else if (TYPE_INTEGER.equals(resultType)) {
            try {
                // Accepts an optional sign and decimal digits such as "-42"; "4.0" or a value
                // outside the int range fails here.
                expectedValue = new Integer(resultValue);
            } catch (NumberFormatException e) {
                fail(prepareInitMessage("The expected result value is not a valid integer value"), prepareLocInitMessage(getBuiltInMessage(RESKEY_RESVAL_INTEGER, null)));
                return;
            }
        } else if (TYPE_BOOLEAN.equals(resultType)) {
            // Case-sensitive: "True" is rejected.
            if ("true".equals(resultValue)) {
                expectedValue = Boolean.TRUE;
            } else if ("false".equals(resultValue)) {
                expectedValue = Boolean.FALSE;
            } else {
                fail(prepareInitMessage("The expected result value is not a valid boolean value"), prepareLocInitMessage(getBuiltInMessage(RESKEY_RESVAL_BOOLEAN, null)));
                return;
            }
        } else {
            // Any other type name, including lower-case "string", fails.
            fail(prepareInitMessage(resultType + " is not a valid data type"), prepareLocInitMessage(getBuiltInMessage(RESKEY_RESVAL_UNKN_DATATYPE, new Object[] { resultType })));
        }
    }

    public void test(ITestEnvironment env) {
        // A missing processor of that name is a test failure, not an init failure.
        ICommandProcessor cp = env.getCommandProcessor("JavaScript");
        if (cp != null) {
            Object res = null;
            try {
                res = cp.evaluate(command);
                // fail throws, so a mismatch skips the success message below.
                if (!compareValues(expectedValue, res)) {
                    fail(prepareTestMessage("The JavaScript command evaluated to " + ((res != null) ? res.toString() : "null") + ", but the expected value was " + expectedValue.toString()), prepareLocTestMessage(
                            getBuiltInMessage(RESKEY_UNEXPECTED_RESULT, new Object[] { ((res != null) ? res.toString() : "null"), expectedValue.toString() })));
                }
            } catch (CommandProcessorException e) {
                // The nested exception's message, when present, replaces the wrapper's, and the
                // nested exception is passed on as the cause.
                Throwable cause = e.getNestedException();
                String msg = e.getMessage();
                if (cause != null) {
                    if (cause.getMessage() != null) {
                        msg = cause.getMessage();
                    }
                    fail(prepareTestMessage("An exception of type " + cause.getClass().getName() + " with message " + msg + " occured during JavaScript processing"), prepareLocTestMessage(getBuiltInMessage(
                            RESKEY_JAVASCRIPT_EXCEPTION, new Object[] { cause.getClass().getName(), msg })), cause);
                } else {
                    fail(prepareTestMessage("An error with message \"" + msg + "\" occured during JavaScript processing"), prepareLocTestMessage(getBuiltInMessage(RESKEY_JAVASCRIPT_ERROR, new Object[] { msg })), e);
                }
            }
            // Reached only when evaluation returned a matching value, since every failure path
            // throws.
            setSuccessMessage("The JavaScript command evaluated to the expected value " + res, getBuiltInMessage("xmsg_javascript_success", new Object[] { (res != null) ? res.toString() : "null" }));
        } else {
            fail(prepareTestMessage("There is no JavaScript command processor available in the current test environment"), prepareLocTestMessage(getBuiltInMessage(RESKEY_NO_JAVASCRIPT_PROCESSOR, null)));
        }
    }

    /**
     * Equality depends on the result's runtime type: for Integer the result must itself be an
     * Integer, so a Long or Double with the same number does not match, and for Boolean any
     * non-Boolean result fails. Two nulls would match, but init sets expectedValue for every
     * accepted type.
     */
    private boolean compareValues(Object o1, Object o2) {
        if (o1 == null) {
            return (o2 == null);
        }
        if (o2 == null) {
            return false;
        }
        if (TYPE_STRING.equals(resultType)) {
            return ((String) o1).equals(o2);
        }
        if (TYPE_INTEGER.equals(resultType)) {
            return ((Integer) o1).equals(o2);
        }
        if (!(o2 instanceof Boolean)) {
            return false;
        }
        boolean b1 = ((Boolean) (o1)).booleanValue();
        boolean b2 = ((Boolean) (o2)).booleanValue();
        String s1 = String.valueOf(b1);
        String s2 = String.valueOf(b2);
        return s1.equals(s2);
    }

}
