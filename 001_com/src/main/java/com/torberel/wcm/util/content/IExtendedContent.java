package com.torberel.wcm.util.content;

import java.io.InputStream;

/**
 * Interface to define method for the content of a resource in any format.
 * <br>
 * The IExtendedContent interface can deliver an inputstream for an atomic part of a resource.
 *
 */

public interface IExtendedContent
{
  /**
   * Get an inputstream on an atomic part of the resource.
   * @param atomicPart a string that denotes the atomic part
   * @return  InputStream  The inputstream for the atomic part
   * @exception ContentException
   */
  InputStream getInputStream(String atomicPart) throws ContentException;
}
