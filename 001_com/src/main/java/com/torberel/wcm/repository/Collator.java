package com.torberel.wcm.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The collator is a list of comparison criterias. The comparison runs over a 
 * list of criterias until a criteria says, "Resource i is greater than resource k".
 * So a comparison criteria contains the property name which is used and the sorting direction (ascending or descending). 
 * There are no restrictions concerning property names, except that at least one property
 * name must be given.
 * 
 * @see ICollection#getChildren(Selector, Collator, IPropertyNameList)
 */
 
public class Collator {
  
  public Collator() {
    // Raw lists hold PropertyCollatorItem entries and their property names, kept in insertion
    // order.
    list = new ArrayList();
    nameList = new PropertyNameList();
  }
  
 /**
   * Appends a comparison criteria to the list.
   * @param name comparison criteria, not <code>null</code>.
   * @param ascending <code>true</code>, if the comparison criteria is in natural order, use descending order otherwise.
   * @exception NullPointerException is thrown if <code>name</code> is <code>null</code>.
   */
  public void addCriteria(IPropertyName name, boolean ascending){
    if(name == null) {
      throw new NullPointerException("The parameter name must not be <null>");
    }     
    
    PropertyCollatorItem pc = new PropertyCollatorItem(ascending, name);
    // The duplicate check relies on PropertyCollatorItem equality. An equal criterion is dropped,
    // and its name is then not added to nameList either.
    if (!list.contains(pc)) {
      list.add(pc);      
      nameList.add(name);
    }
    
  }

 /**
   * Appends another comparison criteria to the list.
   * @param pc PropertyCollator not <code>null</code>.
   * @exception NullPointerException is thrown if <code>pc</code> is <code>null</code>.
   * @see PropertyCollatorItem
   */
  public void addCriteria(PropertyCollatorItem pc){
    if(pc == null) {
      throw new NullPointerException("The parameter PropertyCollator must not be <null>");
    }     
    
    if (!list.contains(pc)) {
      list.add(pc);
      nameList.add(pc.getPropertyName());
    }
  }

  /**
   * @return the list of property names. 
   * @see #getPropertyCollatorItemList().
   */
  public PropertyNameList getPropertyNameList() {
    // Returns the live list, so changes made by the caller show up in this collator.
    return this.nameList;
  }
  
  /**
   * @return the list of criterias, with the most 
   * important comparison criteria is at the first time.
   */
  public List getPropertyCollatorItemList(){
    // Returns a copy, so callers cannot change the criteria through it. The first item added is
    // the most important.
    return new ArrayList(this.list);
  }

  public String toString() {
    return list.toString();
  }
  
 
  private List list = null;
  private PropertyNameList nameList = null;
}
