package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.ResourceNameInvalidException;
import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
* The ExtensionDeniedException indicates, that a resource was not created, because the extension is not allowed.
* The Exception contains information about the resource and the denied extensions.
*/
public class ExtensionDeniedException extends InvalidNameException {

  private static final long serialVersionUID = 6157892630294672616L;

  /**
   * Used only when the RID of the resource cannot be read while the message is being built.
   */
  private static Location log = Location.getLocation(ExtensionDeniedException.class);
  /**
   * Create a new extension denied exception.
   * @param newMessage valid extension error message
   * @param nameInfo   nameinfo structure
   * @param res        resource for which the exception occured
   * @param includedExtensions the not allowed extensions included in this extensions-list are not allowed.
   * @param singleExtension     flag to signal if only one or several extensions are not allowed
   */
  public ExtensionDeniedException(String newMessage, NameInfo nameInfo, IResource res, String includedExtensions, boolean singleExtension) {
    super(newMessage, nameInfo);
    this.disallowedExt = includedExtensions;
    this.singleExtension = singleExtension;
    this.res = res;
  }

  /**
   * Create a new extension denied exception.
   * @param newEx      an base exception
   * @param nameInfo   nameinfo structure
   * @param res        resource for which the exception occured
   * @param includedExtensions the not allowed extensions included in this extensions-list are not allowed.
   * @param singleExtension     flag to signal if only one or several extensions are not allowed
   */
  public ExtensionDeniedException(ResourceNameInvalidException newEx, NameInfo nameInfo, IResource res, String includedExtensions, boolean singleExtension) {
    super(newEx, nameInfo);
    disallowedExt = includedExtensions;
    this.singleExtension = singleExtension;
    this.res = res;
  }

  public String getLocalizedMessage() {
    // Without a locale no bundle lookup can be done, so the fixed class name is returned.
    if ( getLocale() == null ) { 
      return "ExtensionDeniedException";
    }
    
    String rid = null; 
    try { 
      // Only the first RID segment appears in the message. res must be non-null here, because a
      // NullPointerException is not caught.
      rid = res.getRID().getFirstSegment();
    } catch (ResourceException e) {
      log.errorT("com.torberel.wcm.repository.ExtensionDeniedException.getLocalizedMessage()", "Failed to get the RID of the resource " + LoggingFormatter.extractCallstack(e));
      // Falls back to the bundle's "current" text, so the message is still built after the failure
      // is logged.
      rid = getBundle().getString("current", getLocale());
    }
    
    // determine which exception key must be used
    String errorKey = null;
    // singleExtension selects the singular key. Both keys take the same two arguments.
    if (singleExtension)
      errorKey = extension_forbidden_1;
    else
      errorKey = extension_forbidden;

    // look up message
    Object[] objArr = { rid, disallowedExt };
    // The argument order matters: the first is the RID segment and the second is the disallowed
    // extension list.
    return getBundle().getString(errorKey, getLocale(), objArr);
  }

  /**
   * Package-private, unlike the other fields, so classes in this package can read or change it.
   */
  boolean singleExtension = false;

  private String disallowedExt = null;

  private static final String extension_forbidden = "extension_forbidden";
  private static final String extension_forbidden_1 = "extension_forbidden_1";
}
