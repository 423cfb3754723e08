package com.torberel.wcm.environmenttest.base.util;

import com.torberel.wcm.environmenttest.base.test.ITest;

import java.util.Vector;

/**
 * List of {@link com.torberel.wcm.environmenttest.base.test.ITest ITest objects}.
 */
public class TestList {

    /**
     * Keeps insertion order and accepts null and duplicate tests. TestSuite checks results in this
     * order, and a duplicate is checked twice.
     */
    private Vector vec;

    /* Constructor */

    /**
     * Creates a new empty TestList object.
     */
    public TestList() {
        vec = new Vector();
    }


    /* public methods */

    /**
     * Adds the {@link com.torberel.wcm.environmenttest.base.test.ITest ITest object} to this TestList.
     *
     * @param t the {@link com.torberel.wcm.environmenttest.base.test.ITest ITest object}.
     */
    public void addTest(ITest t) {
        vec.addElement(t);
    }

    /**
     * Removes all ITest objects from this TestList.
     */
    public void clear() {
        vec.removeAllElements();
    }

    /**
     * Returns whether this TestList contains no {@link com.torberel.wcm.environmenttest.base.test.ITest ITest objects}.
     *
     * @return <code>true</code> if this TestList contains no components; <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return vec.isEmpty();
    }

    /**
     * Returns a specific element in this TestList.
     *
     * @param idx the index of the desired element.
     * @return an {@link com.torberel.wcm.environmenttest.base.test.ITest ITest object} at position <code>idx</code>.
     */
    public ITest getTest(int idx) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException from Vector.elementAt.
        return (ITest) vec.elementAt(idx);
    }

    /**
     * Returns an enumeration of the {@link com.torberel.wcm.environmenttest.base.test.ITest ITest objects} in this TestList.
     *
     * @return an enumeration of the ITest objects in this TestList.
     */
    public TestEnumeration getTests() {
        // Enumerates the live vector, not a snapshot. Tests added or cleared during enumeration
        // change what is returned.
        return new TestEnumerationImpl(vec.elements());
    }

    /**
     * Returns the length of this TestList.
     *
     * @return the length of this TestList.
     */
    public int size() {
        return vec.size();
    }

}
