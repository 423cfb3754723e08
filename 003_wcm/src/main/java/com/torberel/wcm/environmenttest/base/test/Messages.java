/*
 * Resource keys for the built-in texts in the bundle that BuiltInTest loads. BuiltInTest
 * implements this interface, so its subclasses use the names without qualification and pass them
 * to getBuiltInMessage, with MessageFormat arguments where the text has placeholders.
 */
package com.torberel.wcm.environmenttest.base.test;

interface Messages {

    public static final String RESKEY_MISSING_PARAMETER = "xmsg_missing_parameter";

    /**
     * Formatted with the running version first and the bound second; the max-version key uses the
     * same order.
     */
    public static final String RESKEY_MINVERSION = "xmsg_javaenv_minversion";

    public static final String RESKEY_MAXVERSION = "xmsg_javaenv_maxversion";

    public static final String RESKEY_RESVAL_INTEGER = "xmsg_resval_integer";

    public static final String RESKEY_RESVAL_BOOLEAN = "xmsg_resval_boolean";

    public static final String RESKEY_RESVAL_UNKN_DATATYPE = "xmsg_unkn_datatype";

    public static final String RESKEY_UNEXPECTED_RESULT = "xmsg_unexpected_result";

    public static final String RESKEY_JAVASCRIPT_EXCEPTION = "xmsg_javascript_exception";

    public static final String RESKEY_JAVASCRIPT_ERROR = "xmsg_javascript_error";

    public static final String RESKEY_NO_JAVASCRIPT_PROCESSOR = "xmsg_no_javascript_proc";

    public static final String RESKEY_WRONGVAL = "xmsg_javaprop_wrongval";

    public static final String RESKEY_CANT_PARSE_VERSION = "xmsg_cant_parse_version";

}
