package com.torberel.wcm.environmenttest.base.test;

import java.util.Date;

/**
 * A constant class for the different states of a test.
 */
public final class TestResult implements Cloneable {

    /**
     * States are compared by id only. The constructor is private, so every result is one of these
     * six constants or a clone of one.
     */
    public static final TestResult NOT_STARTED = new TestResult( 0 );
    public static final TestResult RUNNING = new TestResult( 1 );
    public static final TestResult OK = new TestResult( 2 );
    public static final TestResult INIT_FAILED = new TestResult( 3 );
    public static final TestResult TEST_FAILED = new TestResult( 4 );
    public static final TestResult FINISH_FAILED = new TestResult( 5 );

    private int id;
    private String msg;
    private String locMsg;
    private String detailed;
    private Date start;
    private Date end;
    private Throwable t;


    /* static factory method */
    public static TestResult getResult( TestResult state, Date start, Date end, String msg, String locMsg, String detailed, Throwable t ) {
        // With no details at all, the shared constant itself is returned. Otherwise a copy carries
        // the details, so the constants stay unchanged.
        if( t != null || msg != null || locMsg != null || detailed != null || start != null || end != null ) {
            try{
                state = (TestResult)state.clone();
            }
            catch( CloneNotSupportedException ignored ){ return state; }
            state.start = start;
            state.end = end;
            state.msg = msg;
            state.locMsg = locMsg;
            state.detailed = detailed;
            state.t = t;
        }
        return state;
    }

    /* Constructor */
    private TestResult( int id ) {
        this.id = id;
        this.start = null;
        this.end = null;
        this.msg = null;
        this.locMsg = null;
        this.detailed = null;
        this.t = null;
    }


    /* public methods */
    
    /**
     * Gets the ID of the test state.
     *
     * @return a constant id.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the start of the execution.
     *
     * @return The time of the start of the test execution.
     */
    public Date getStart() {
        return start;
    }

    /**
     * Gets the end of the execution.
     *
     * @return The time of the end of the execution.
     */
    public Date getEnd() {
        return end;
    }

    /**
     * Gets an exception message that has caused a state different from OK.
     * This exception message is typically a message from the {@link TestException}.
     *
     * @return an exception message.
     */
    public String getMessage() {
        return msg;
    }

    /**
     * Gets a localized exception message that has caused a state different from OK.
     * This exception message is typically a message from the {@link TestException}.
     *
     * @return a localized exception message.
     */
    public String getLocalizedMessage() {
        return locMsg!= null ? locMsg : msg;
    }

    /**
     * Gets a localized, detailed exception message that has caused a state different from OK.
     * It may be <code>null</code>.
     *
     * @return a localized, detailed exception message.
     */
    public String getDetailedLocalizedMessage() {
        return detailed;
    }

    /**
     * Gets an exception that has caused a state different from OK.
     * This exception is typically a nested exception from the TestException.
     *
     * @return an exception.
     */
    public Throwable getCause() {
        return t;
    }

    /* overrides the equals method */
    public boolean equals( Object obj ) {
        // Object.equals is identity, and obj is not a TestResult here. So this branch always
        // returns false, also for null.
        if( !(obj instanceof TestResult ))
            return super.equals(obj);
        // A clone with messages and times equals its constant, so OK.equals(result) works for
        // results built by getResult.
        return id == (( (TestResult)obj ).id);
    }

    /* overrides the hashCode method */
    public int hashCode() {
        // This matches equals: equal ids give equal hash codes.
        return id;
    }

    /* overrides the clone method */
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field shallowly, including start and end. Messages, dates and
        // the throwable are shared, not copied.
        TestResult res = (TestResult)super.clone();
        res.id = this.id;
        res.msg = this.msg;
        res.locMsg = this.locMsg;
        res.detailed = this.detailed;
        res.t = this.t;
        return res;
    }

}
