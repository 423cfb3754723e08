package com.torberel.wcm.repository;

import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class to store a list of selectors. This class can be used to
 * provide filtering of the result set according to selection criteria.
 *
 * The property names collected for the selectors are available via the
 * method getPropertyNameList().
 * 
 * A property list container class can check if all filters are passed via the
 * method check(...).
 */
public final class Selector {

  /**
   * specify AND type of selectors
   */
  public static final int SELECTOR_TYPE_AND = 1;

  /**
   * specify OR type of selectors
   */
  public static final int SELECTOR_TYPE_OR = 2;
  
  /** 
   * default selector that contains all [ PropertySelectorItem ] 
   * objects that must return true.
   */
  public static final Type SELECTOR_AND = new Type(SELECTOR_TYPE_AND, "Selector <AND>");

  /** 
   * default selector that contains all [ PropertySelectorItem ] 
   * objects where <b>at least one</b> <code>PropertySelectorItem.pass</code>
   * returns true.
   */
  public static final Type SELECTOR_OR = new Type(SELECTOR_TYPE_OR, "Selector <OR>");

  /**
   * Type's constructor is private, so SELECTOR_AND and SELECTOR_OR are the only possible values.
   */
  private Type selectorType      = SELECTOR_AND;
  private List list    = new ArrayList();
  private PropertyNameList nameList     = new PropertyNameList();
  private static Location log = Location.getLocation(Selector.class.getName());
  
  private static class Type {
    int type = 0;
    String desc = null;
    private Type(int type, String desc) {
      this.type = type;
      this.desc = desc;
    }
    public String toString() {
      return desc;
    }
  }
  
  /**
   * constructs an empty Selector of the specified type
   * @param type should be <code>Selector.SELECTOR_AND</code> or <code>Selector.SELECTOR_OR</code>;
   * if <code>null</code>, SELECTOR_AND is used
   */
  public Selector( Type type) {
    if ( type != null ) {
      this.selectorType = type;
    }
  }

  /**
   * constructs an empty Selector of the type SELECTOR_AND
   */
  public Selector() {
  }

  /**
   * creates a new PropertySelectorItem object from the data 
   * and adds it to the selector. 
   * 
   * @param include specifies if property must be included or not
   * @param property contains the property that can be used 
   * to initialize a new PropertySelectorItem
   */
  public void addSelector( boolean include, IProperty property) {

    if (  property == null ) {
      throw new NullPointerException("The parameter property must not be <null>");
    }
    
    PropertySelectorItem ps = new PropertySelectorItem( include, property);

    addSelector( ps);
  }
    
  /**
   * adds the specified PropertySelectorItem. Note that
   * a PropertySelectorItem can also contain a String array 
   * with display names  
   * 
   * @param selector
   */
  public void addSelector( PropertySelectorItem selector) {
    
    if (  selector == null ) {
      throw new NullPointerException("The parameter selector must not be <null>");
    }

    // The item and its property name are added together, keeping getPropertyNameList() in step
    // with the items added here.
    list.add(selector);
    nameList.add( selector.getPropertyName());
  }

  /**
   * adds the specified selector to the list of Selectors.
   * @param selector
   */
  public void addSelector( Selector selector) {
    
    if (  selector == null ) {
      throw new NullPointerException("The parameter selector must not be <null>");
    }

    // The nested selector is evaluated with its own AND/OR type when checked.
    list.add( selector);

    // Copies the nested selector's names as they are now; names added to it later do not appear in
    // this list.
    for (int i = 0; i < selector.getPropertyNameList().size(); i++) {
      nameList.add( selector.getPropertyNameList().get(i));
    }
  }


  /**
   * returns the selector type (SELECTOR_AND or SELECTOR_OR)
   * @return selector type
   */
  public Type getSelectorType() {
    return selectorType;
  }

  /**
   * checks if the filter is empty.
   * @return true if no entry was found
   */
  public boolean isEmpty() {
    return list.size() == 0;
  }

  /**
   * returns the PropertyNameList that contains all
   * property names collected from the selectors.
   * @return PropertyNameList
   */
  public PropertyNameList getPropertyNameList() {
    return nameList;
  }

  /**
   * returns the String representation of this selector.
   * @return String
   */
  public String toString() {
    return getSelectorType().toString() + list.toString();
  }

  /**
   * checks all selector items with AND logic and returns true
   * if all items pass.
   * @return true if all items pass
   */
  private boolean checkAnd( IPropertyMap properties) throws ResourceException {
    // Items are checked from last added to first. Checking stops at the first failing item, so
    // later items may not be evaluated. An empty list returns true.
    int sel_count = list.size()-1;
    boolean result = true;
    IProperty resProp = null;
    while ( result && (sel_count >= 0) ) {
      Object selectorItem = list.get(sel_count--);
      if ( selectorItem instanceof Selector ) {
        Selector selItem =(Selector)selectorItem;
        result = ((Selector)selectorItem).check(properties);
      } else {
        PropertySelectorItem selItem =(PropertySelectorItem)selectorItem; 
        // The item receives whatever the map returns for its name, including for a property the
        // resource lacks.
        resProp = properties.get( selItem.getPropertyName());
        result = selItem.pass(resProp);
      }
    }
    return result;
  }  

  /**
   * checks all selector items with OR logic and returns true
   * if at least one of the items passes.
   * @return true if at least one item passes
   */
  private boolean checkOr( IPropertyMap properties) throws ResourceException{
    // Checked from last added to first, stopping at the first passing item. An empty list returns
    // false.
    int sel_count = list.size()-1;
    boolean result = false;
    IProperty resProp = null;
    while ( ! result && (sel_count >= 0) ) {
      Object selectorItem = list.get(sel_count--);
      if ( selectorItem instanceof Selector ) {
        result = ((Selector)selectorItem).check(properties);
      } else {
        PropertySelectorItem selItem =(PropertySelectorItem)selectorItem; 
        resProp = properties.get( selItem.getPropertyName());
        result = selItem.pass(resProp);
      }
    }
    return result;
  }

  /**
   * checks all selector items with the specifed type and returns 
   * true if filter items pass. If no selector items were initialized,
   * an AND selector returns true and an OR selector returns false.
   * 
   * @param properties a PropertyMap that contains the properties 
   * that should be checked.
   * @return true if the filter items pass
   */
  public boolean check( IPropertyMap properties) throws ResourceException {
    
    if (  properties == null ) {
      throw new NullPointerException("The parameter properties must not be <null>");
    }
    
    switch (selectorType.type) {
      case SELECTOR_TYPE_AND : return checkAnd(properties);
      case SELECTOR_TYPE_OR : return checkOr(properties);
    }
    // Not reachable with the two existing types.
    return false;
  }
}
