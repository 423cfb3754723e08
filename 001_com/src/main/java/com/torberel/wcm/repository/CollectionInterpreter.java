/*
 * Static helpers that first check that the given collection is not null and then pass all other
 * arguments unchanged to the ICollection method of the same shape, returning its result. A null
 * collection raises IllegalArgumentException before any call is made. The other arguments are not
 * checked here, so their rules are those of the collection. No state is kept between calls.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.OrderType;
import com.torberel.wcm.util.uri.URL;

/**
 * The Collection interpreter tries to handle compatibility problems, that exists betwen different implemenatation of the Collection interface
 */
public class CollectionInterpreter {
  /**
   * The four createLink overloads differ only in whether position and ignorePropertyFailures are
   * given. Each maps to the ICollection overload with the same parameter list, and any exception
   * the collection throws reaches the caller unchanged.
   */
  public static IResource createLink(ICollection collection, String name, URL targetURL, LinkType linkType, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException {
    if(collection == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    return collection.createLink(name, targetURL, linkType, properties);
  }
  
  public static IResource createLink(ICollection collection, String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException {
    if(collection == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    return collection.createLink(name, targetURL, linkType, position, properties);
  }

  public static IResource createLink(ICollection collection, String name, URL targetURL, LinkType linkType, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException {
    if(collection == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    return collection.createLink(name, targetURL, linkType, properties, ignorePropertyFailures);
  }

  public static IResource createLink(ICollection collection, String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException {
    if(collection == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    return collection.createLink(name, targetURL, linkType, position, properties, ignorePropertyFailures);
  }

  /**
   * Returns the order type as reported by the collection itself. No default is used.
   */
  public static OrderType getOrderType(ICollection instance) throws ResourceException {
    if(instance == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    return instance.getOrderType();
  }

  /**
   * The type is passed on as given, including null. The further exceptions
   * ICollection.setOrderType declares reach the caller through this throws clause.
   */
  public static void setOrderType(ICollection instance, OrderType type) throws ResourceException {
    if(instance == null) {
      throw new IllegalArgumentException("Parameter ICollection must not be null");
    }
    instance.setOrderType(type);
  }
}
