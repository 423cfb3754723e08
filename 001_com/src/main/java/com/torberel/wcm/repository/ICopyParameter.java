package com.torberel.wcm.repository;

/**
 * The ICopyParameter is used to get more control about a copy action. 
 *
 */
public interface ICopyParameter {
  
  /**
   * Use this method to kwow if overwrite is set.
   * @return true is overwrite is set.
   */
  public boolean getOverwrite();

  /**
   * Use this method to kwow if ignore property errors is set.
   * @return true is ignore property errors is set.
   */
  public boolean getIgnorePropertyFailures();

  /**
   * Use this method to kwow if CopyChildren is set.
   * @return true is copy children is set.
   */
  public boolean getCopyChildren();

  /**
   * Use this method to kwow if internal links should be copied.
   * @return true is internal links should be copied.
   */
  public boolean getCopyInternalLinks();
  
  /**
   * Use this method to kwow if external links should be copied.
   * @return true is external links should be copied.
   */
  public boolean getCopyExternalLinks();


  /**
   * Use this method to get the first resource exception.
   * @return the resource exception.
   */
  public ResourceException getFirstResourceException();

  /**
   * If this flag is set, children will be copied.
   * @param copyChildren set the copy children flag
   */
  public void setCopyChildren(boolean copyChildren);

  /**
  * If this flag is set, all already existing resources will be overwriten.
  * @param overwrite set the overwriete flag
  */
  public void setOverwrite(boolean overwrite);

  /**
  * If this flag is set, all errors regarding an property assignement will be ignored.
  * @param ignorePropertyFailures set the ignore property failures flag
  */
  public void setIgnorePropertyFailures(boolean ignorePropertyFailures);

  /**
  * If this flag is set, internal links should be copied.
  * @param copyInternalLinks copy links flag
  */
  public void setCopyInternalLinks(boolean copyInternalLinks);
  
  /**
   * If this flag is set, external links should be copied.
   * @param copyExternalLinks copy links flag
   */
  public void setCopyExternalLinks(boolean copyExternalLinks);

}
