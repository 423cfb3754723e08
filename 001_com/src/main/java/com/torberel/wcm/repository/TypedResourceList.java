package com.torberel.wcm.repository;

import com.torberel.wcm.WcmException;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource list that carries a type and optional property bags per resource.
 * The type information is a String.
 */
public class TypedResourceList extends ResourceList implements ITypedResourceList {
  private String listType;
  private Map props;

  /**
   * Constructor.
   *
   * @param resourceList A ResourceList whose resources the new list contains
   */
  public TypedResourceList(ResourceList resourceList) {
    // The list type stays null and no property bags exist until they are set.
    super(resourceList);
  }

  /**
   * Constructor.
   *
   * @param listType Type to be set as property to the list. The type is a String.
   */
  public TypedResourceList(String listType) {
    super();
    this.listType = listType;
  }

  /**
   * Removes the given resource from the list. It removes also the according typedPropertyBags
   *
   * @param resource resource to be removed
   * @return true if the resource was contained in the list, else false.
   */
  public boolean remove(IResource resource) {
    boolean b;
    b = super.remove(resource);
    // Drop the bag as well, so a removed resource does not keep its properties.
    if (props != null)
      props.remove(resource);
    return b;
  }

  /**
   * Removes the element at the given position from the list. It removes also the according typedPropertyBags
   *
   * @param index position
   */
  public IResource remove(int index) {
    IResource r;
    r = super.remove(index);
    // A null element removes no bag.
    if (props != null && r != null)
      props.remove(r);
    return r;
  }

  public String getType() {
    return listType;
  }

  public void setType(String listType) {
    this.listType = listType;
  }


  public Map getPropertyBag(IResource res) {
    if (res != null && props != null) {
      // Returns null when the resource has no bag or no bag was ever set.
      Map retMap = (Map)props.get(res);
      if (null != retMap)
        return retMap;
    }
    return null;
  }

  public void setPropertyBag(IResource res, Map propertyBag) throws WcmException {
    // Both arguments are required; null fails with NullPointerException, not WcmException.
    if (res == null) {
      throw new NullPointerException("resource is null");
    } else if (propertyBag == null) {
      throw new NullPointerException("propertyBag is null");
    } else if (props == null) {
      // The bag map is created lazily on the first call.
      props = new HashMap();
    } else if (!containsResource(res)) {
      throw new WcmException("The resource is not contained in the list: " + res.getRID());
    }

    // Replaces any bag already stored for this resource.
    props.put(res, propertyBag);
  }

}
