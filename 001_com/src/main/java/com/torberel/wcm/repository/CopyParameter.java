/*
 * Carries the options of one copy as five flags and collects the first resource failure seen while
 * copying. The flags are set through the constructor, and each can be changed later through its
 * setter. The object is handed to IResource.copy, whose parameter is an ICopyParameter, and
 * afterwards getFirstResourceException gives what was recorded.
 */
package com.torberel.wcm.repository;

/**
 * The implementation of {@link ICopyParameter}: what a copy takes along and whether it may
 * overwrite. getFirstResourceException gives the first failure recorded during a copy that
 * ignores property failures.
 */
public class CopyParameter implements ICopyParameter
{
  private boolean overwrite;
  private boolean ignorePropertyFailures;
  private boolean copyChildren;
  private boolean copyInternalLinks;
  private boolean copyExternalLinks;
  /**
   * Null until setFirstResourceException is first called with a non-null exception, so a copy that
   * recorded no failure leaves the getter returning null.
   */
  private ResourceException firstResourceException = null;

  /**
   * Each flag is stored exactly as given, with no check that the combination makes sense.
   */
  public CopyParameter(boolean overwrite, boolean ignorePropertyFailures, boolean copyChildren,
                       boolean copyInternalLinks, boolean copyExternalLinks)
  {
    this.overwrite = overwrite;
    this.ignorePropertyFailures = ignorePropertyFailures;
    this.copyChildren = copyChildren;
    this.copyInternalLinks = copyInternalLinks;
    this.copyExternalLinks = copyExternalLinks;
  }

  public boolean getOverwrite()
  {
    return overwrite;
  }

  public boolean getIgnorePropertyFailures()
  {
    return ignorePropertyFailures;
  }

  public boolean getCopyChildren()
  {
    return copyChildren;
  }

  public boolean getCopyInternalLinks()
  {
    return copyInternalLinks;
  }

  public boolean getCopyExternalLinks()
  {
    return copyExternalLinks;
  }

  public ResourceException getFirstResourceException()
  {
    return firstResourceException;
  }

  /**
   * Keeps only the first exception given.
   */
  public void setFirstResourceException(ResourceException ex)
  {
    // A recorded exception is never replaced, so after failures A then B the getter returns A. A
    // null argument given while nothing is recorded leaves the field null, so the next non-null
    // exception is still kept.
    if (firstResourceException == null) firstResourceException = ex;
  }

  public void setCopyChildren(boolean copyChildren)
  {
    this.copyChildren = copyChildren;
  }

  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  public void setIgnorePropertyFailures(boolean ignorePropertyFailures)
  {
    this.ignorePropertyFailures = ignorePropertyFailures;
  }

  public void setCopyInternalLinks(boolean copyInternalLinks)
  {
    this.copyInternalLinks = copyInternalLinks;
  }

  public void setCopyExternalLinks(boolean copyExternalLinks)
  {
    this.copyExternalLinks = copyExternalLinks;
  }
}
