package com.torberel.wcm.util.html;

/**
 * Interface IHTMLElementStart
 *  
 */
public interface IHTMLElementStart extends IHTMLElement
{
    /**
     * Check if element is an empty element.
     * @return True when element is empty, false otherwise
     */
    boolean isEmpty();
    
    /**
     * Get attribute name at given index.
     * @param index Index of the attribute.
     * @return Name of the attribute.
     */
    String getNameOf(int index);

    /**
     * get number of attributes of current element.
     * @return number
     */
    int getNumberOfAttributes();
   
    /**
     * Retrieve index of attribute with given name.
     * @param name Name of the attribute to retrieve.
     * @return Index of attribute in this element
     */
    int getIndexOf(String name);

    /**
     * Retrieve attribute value at given index.
     * @param index Index to retrieve attribute from.
     * @return String value of attribute.
     */
    String getValueOf(int index);

    /**
     * Set attribute value at given index.
     * @param index Index to retrieve attribute from.
     * @param val New value to write to this index.
     */
    void setValueOf(int index, String val);

    /**
     * Remove an attribute
     * @param index index of the attribute to remove.
     */
    void removeAttribute(int index);
    
    /**
     * Add an attribute to the element
     * @param name attribute name to add
     * @param val attribute value to assign to attribute
     */
    void addAttribute(String name, String val) throws HTMLException;
}
