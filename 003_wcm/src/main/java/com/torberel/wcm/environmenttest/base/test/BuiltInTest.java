/*
 * Adds configurable success and failure messages on top of AbstractTest. init loads the built-in
 * message bundle, reads custom plain and localized messages for success, init failure, test
 * failure and finish failure, resolves localized ones of the form "@key" from an optional
 * resBundle, and reads one combine mode per message kind. Subclasses pass their own built-in text
 * to the prepare methods when failing and call setSuccessMessage on success; getMessage then
 * merges built-in and custom text by the chosen mode. init must run before any of these, since it
 * sets the bundle and the modes.
 */
package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

abstract class BuiltInTest extends AbstractTest implements Messages {

    /**
     * Combine modes, chosen per message kind by parameters such as message.failure.builtin: keep
     * the built-in text when present, put it before or after the custom text, or show only the
     * custom text.
     */
    private static final int PREFER = 0;

    private static final int PREPEND = 1;

    private static final int APPEND = 2;

    private static final int HIDE = 3;

    private ResourceBundle builtInMessages;

    /**
     * The custom messages come from parameters; the two builtIn success fields are set only by
     * setSuccessMessage.
     */
    private String builtInSuccessMessage, locBuiltInSuccessMessage, msgSuccess, msgInitFailed, msgFailed, msgFinishFailed, locMsgSuccess, locMsgInitFailed, locMsgFailed, locMsgFinishFailed;

    private int builtInSuccess, builtInInitFailed, builtInFailed, builtInFinishFailed;

    public BuiltInTest(String id) {
        super(id);
    }

    public void init(ITestEnvironment env) {
        super.init(env);
        String resBundleName = "com.torberel.wcm.environmenttest.base.test.messages";
        try {
            // A missing bundle ends init through fail, which throws.
            builtInMessages = ResourceBundle.getBundle(resBundleName); // could throw a MissingResourceException!
        }
        catch (MissingResourceException e) {
            fail("Resource Bundle " + resBundleName + " is missing.");
        }
        // From here on parameters are read raw, with no %query% substitution.
        resBundleName = getParameter("resBundle");
        locMsgSuccess = getParameter("locmessage.success");
        locMsgInitFailed = getParameter("locmessage.initfailure");
        locMsgFailed = getParameter("locmessage.failure");
        locMsgFinishFailed = getParameter("locmessage.finishfailure");
        msgSuccess = getParameter("message.success");
        msgInitFailed = getParameter("message.initfailure");
        msgFailed = getParameter("message.failure");
        msgFinishFailed = getParameter("message.finishfailure");
        if (resBundleName != null) {
            ResourceBundle res = null;
            try {
                // A missing custom bundle is ignored, and then any "@key" values stay unchanged.
                res = ResourceBundle.getBundle(resBundleName);
            }
            catch (MissingResourceException e) {
            }
            if (res != null) {
                // Only localized messages starting with "@" are looked up: "@ok" becomes
                // res.getString("ok"), and an unknown key leaves "@ok" as it was.
                if (locMsgSuccess != null && locMsgSuccess.startsWith("@")) {
                    String key = locMsgSuccess.substring(1);
                    try {
                        locMsgSuccess = res.getString(key);
                    }
                    catch (MissingResourceException e) {
                    }
                }
                if (locMsgInitFailed != null && locMsgInitFailed.startsWith("@")) {
                    String key = locMsgInitFailed.substring(1);
                    try {
                        locMsgInitFailed = res.getString(key);
                    }
                    catch (MissingResourceException e) {
                    }
                }
                if (locMsgFailed != null && locMsgFailed.startsWith("@")) {
                    String key = locMsgFailed.substring(1);
                    try {
                        locMsgFailed = res.getString(key);
                    }
                    catch (MissingResourceException e) {
                    }
                }
                if (locMsgFinishFailed != null && locMsgFinishFailed.startsWith("@")) {
                    String key = locMsgFinishFailed.substring(1);
                    try {
                        locMsgFinishFailed = res.getString(key);
                    }
                    catch (MissingResourceException e) {
                    }
                }
            }
        }


        // Initialize message format
        builtInSuccess = getMessageFormat("message.success.builtin");
        builtInInitFailed = getMessageFormat("message.initfailure.builtin");
        builtInFailed = getMessageFormat("message.failure.builtin");
        builtInFinishFailed = getMessageFormat("message.finishfailure.builtin");
    }

    /**
     * Example with PREPEND: built-in "Version too old." and custom " See setup." give "Version too
     * old. See setup." with no separator added; if either is null the other is returned, and both
     * null give null. HIDE returns the custom text even when null. The final null is reached only
     * for a format outside 0 to 3, which getMessageFormat never returns.
     */
    private String getMessage(String builtIn, String custom, int format) {
        switch (format) {
            case PREFER:
                if (builtIn != null)
                    return builtIn;
                return custom;
            case PREPEND:
                if ((builtIn != null) && (custom != null))
                    return builtIn + custom;
                else if (builtIn != null)
                    return builtIn;
                else
                    return custom;
            case APPEND:
                if ((builtIn != null) && (custom != null))
                    return custom + builtIn;
                else if (builtIn != null)
                    return builtIn;
                else
                    return custom;
            case HIDE:
                return custom;
        }
        return null;
    }

    public String getSuccessMessage() {
        // The built-in part stays null until a subclass calls setSuccessMessage, so before that
        // only message.success shows.
        return getMessage(builtInSuccessMessage, msgSuccess, builtInSuccess);
    }

    public String getLocalizedSuccessMessage() {
        return getMessage(locBuiltInSuccessMessage, locMsgSuccess, builtInSuccess);
    }

    protected String prepareLocInitMessage(String builtIn) {
        return getMessage(builtIn, locMsgInitFailed, builtInInitFailed);
    }

    protected String prepareLocTestMessage(String builtIn) {
        return getMessage(builtIn, locMsgFailed, builtInFailed);
    }

    protected String prepareLocFinishMessage(String builtIn) {
        return getMessage(builtIn, locMsgFinishFailed, builtInFinishFailed);
    }

    protected String prepareInitMessage(String builtIn) {
        return getMessage(builtIn, msgInitFailed, builtInInitFailed);
    }

    protected String prepareTestMessage(String builtIn) {
        return getMessage(builtIn, msgFailed, builtInFailed);
    }

    protected String prepareFinishMessage(String builtIn) {
        return getMessage(builtIn, msgFinishFailed, builtInFinishFailed);
    }

    protected void setSuccessMessage(String msg, String locMsg) {
        builtInSuccessMessage = msg;
        locBuiltInSuccessMessage = locMsg;
    }

    /**
     * Absent or unrecognized values, including other casing such as "Prefer", select PREPEND.
     */
    private int getMessageFormat(String paramKey) {
        final String val = getParameter(paramKey);
        if ("prefer".equals(val)) {
            return PREFER;
        }
        if ("prepend".equals(val)) {
            return PREPEND;
        }
        if ("append".equals(val)) {
            return APPEND;
        }
        if ("hide".equals(val)) {
            return HIDE;
        }
        return PREPEND;
    }

    /**
     * With params null the bundle text is returned unformatted, so apostrophes and braces in it
     * are not treated as MessageFormat syntax; getString throws MissingResourceException for an
     * unknown key.
     */
    protected String getBuiltInMessage(String resKey, Object[] params) {
        if (params != null) {
            String str = builtInMessages.getString(resKey);
            return MessageFormat.format(str, params);
        }
        else
            return builtInMessages.getString(resKey);
    }
}
