package com.torberel.wcm.environmenttest.base.test;

/**
 * An exception that is thrown when a test wants to quit with a result different from OK.
 */
public class TestException extends RuntimeException {

    /**
     * Kept in its own field and returned by getNestedException. It is not passed to the
     * superclass.
     */
    private Throwable cause;
    private String locMsg;
    private String detailed;


    /* Constructors */

    TestException() {
        // The constructors are package-private, so only classes in this package can create this
        // exception.
        super();
    }

    TestException(String msg) {
        super(msg);
    }

    TestException(String msg, String locMsg) {
        super(msg);
        this.locMsg = locMsg;
    }

    TestException(String msg, String locMsg, String detailed) {
        super(msg);
        this.locMsg = locMsg;
        this.detailed = detailed;
    }

    TestException(Throwable t) {
        super();
        this.cause = t;
    }

    TestException(String msg, Throwable t) {
        super(msg);
        this.cause = t;
    }

    TestException(String msg, String locMsg, Throwable t) {
        super(msg);
        this.locMsg = locMsg;
        this.cause = t;
    }

    TestException(String msg, String locMsg, String detailed, Throwable t) {
        super(msg);
        this.locMsg = locMsg;
        this.detailed = detailed;
        this.cause = t;
    }


    /* public methods */

    /**
     * Returns a nested Throwable.
     *
     * @return The nested Throwable.
     */
    public Throwable getNestedException() {
        return cause;
    }

    /**
     * Returns the localized error message.
     *
     * @return The localized error message.
     */
    public String getLocalizedMessage() {
        // Falls back to the plain message, so callers still get text when no localized message was
        // supplied.
        if( locMsg != null )
            return locMsg;
        else
            return super.getLocalizedMessage();
    }

    /**
     * Returns a localized, detailed error message.
     * It may be <code>null</code>.
     *
     * @return a localized, detailed error message.
     */
    public String getDetailedLocalizedMessage() {
        return detailed;
    }

}
