package com.zalmefen.lib.lang;

/**
 * Minimum functionality of all loaders
 *
 */

public interface BasicLoader {
    /**
     * Returns a unique ID (an integer) of the current loader
     * @return Unique id
     */
    public int getLoaderId();

    /**
     * Returns unique name of the current loader
     * @return Unique loader name
     */
    public String getLoaderName();

    /**
     * Retrives raw class data for a given class name
     *
     * @param classname Class name, which class data will be retrived
     *
     * @return Byte array with virtual machine specific class data,
     *   null if the data could not be retrived
     */
    public byte[] getClassData(String classname);

    /**
     * The interface sets no format or null rule for this path; each loader decides what it
     * returns.
     */
    public String getSourcePath();
}
