package com.zalmefen.lib.lang;

/**
 * Interface, which specializes a class
 * name filter
 *
 */

public interface ClassNameFilter {
    /**
     * Method, which decides, if a given class name is accepted.
     *
     * @param classname Class name, which acceptance shall be
     *   decided
     *
     * @return true, if the given class name is accepted, false
     *   if the checked name is rejected
     */
    public boolean accept(String classname);
}
