package com.torberel.wcm.environmenttest.base.env;

/**
 * The cause is kept in its own field and not passed to the superclass, so read it through
 * getNestedException.
 */
public class CommandProcessorException extends Exception {
    private Throwable cause;

    public CommandProcessorException(String msg) {
        super(msg);
    }

    public CommandProcessorException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    public CommandProcessorException(Throwable cause) {
        super();
        this.cause = cause;
    }

    /**
     * Get the exception that caused this, if any
     * @return nested exception, or null if not present
     */
    public Throwable getNestedException() { return cause; }
}
