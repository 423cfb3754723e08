package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is thrown if the setProperties method of a resource failed.
 * The individual results and errors are kept in a PropertyChangeResultCollection.
 */
public class SetPropertiesException extends ResourceException {
  /**
   * Set by every constructor and may be null; the printStackTrace overloads and
   * getPropertyChangeResults cope with that.
   */
  PropertyChangeResultCollection propChangeResults = null;

  /**
   * @param msg message
   * @param resourceID resourceID where the operation failed
   * @param propChangeResults collection of the PropertyChangeResult objects that contain the errors
   */
  public SetPropertiesException(String msg, URI resourceID, PropertyChangeResultCollection propChangeResults) {
    super(msg, resourceID, false);
    this.propChangeResults = propChangeResults;
  }

  /**
   * @param msg message
   * @param resourceID resourceID where the operation failed
   * @param propChangeResults collection of the PropertyChangeResult objects that contain the errors
   */
  public SetPropertiesException(String msg, RID resourceID, PropertyChangeResultCollection propChangeResults) {
    super(msg, resourceID, false);
    this.propChangeResults = propChangeResults;
  }

  /**
   * @param msg message
   * @param resourceID resourceID where the operation failed
   * @param propChangeResults collection of the PropertyChangeResult objects that contain the errors
   * @param rootCause root cause of this exception
   */
  public SetPropertiesException(String msg, RID resourceID, PropertyChangeResultCollection propChangeResults, Exception rootCause) {
    super(msg, resourceID, rootCause);
    this.propChangeResults = propChangeResults;
  }

  /**
   * @param propChangeResults collection of the PropertyChangeResult objects that contain the errors
  */
public SetPropertiesException(PropertyChangeResultCollection propChangeResults) {
    // Carries no message or resource id, only the per-property results.
    super(false);
    this.propChangeResults = propChangeResults;
  }

  /**
   * Getter for the PropertyChangeResultCollection. May be null.
   *
   * @return PropertyChangeResultCollection
   */
  public PropertyChangeResultCollection getPropertyChangeResults() {
    return propChangeResults;
  }

  /**
   * Print a stack trace to System.err
   */
  public void printStackTrace() {
    printStackTrace(System.err);
  }

  /**
   * Print a stack trace to given PrintStream. Informations about the containing exceptions in the propChangeResults are printed.
   *
   * @param s the PrintStream to be used.
   */
  public void printStackTrace(PrintStream s) {

    // The own trace comes first, then one entry per property result. The heading is printed even
    // when there are no results.
    super.printStackTrace(s);
    s.println("Contained exceptions are:");
    if (propChangeResults != null) {
      int i = 0;
      for (PropertyChangeResultIterator it = propChangeResults.iterator(); it.hasNext();) {
        // Entries are numbered from zero in iteration order, e.g. "#0 title : ".
        s.print("#" + i++ + " ");
        PropertyChangeResult result = it.next();
        s.print(result.getPropertyName() + " : ");
        // A result without an exception contributes only its property name.
        if (result.getResourceException() != null)
          result.getResourceException().printStackTrace(s);
      }
    }
  }

  /**
   * Print a stack trace to given PrintWriter. Informations about the containing exceptions in the propChangeResults are printed.
   *
   * @param s the PrintWriter to be used.
   */
  public void printStackTrace(PrintWriter s) {

    // Same output as the PrintStream overload, written to a PrintWriter.
    super.printStackTrace(s);
    s.println("Contained exceptions are:");
    if (propChangeResults != null) {
      int i = 0;
      for (PropertyChangeResultIterator it = propChangeResults.iterator(); it.hasNext();) {
        s.print("#" + i++ + " ");
        PropertyChangeResult result = it.next();
        s.print(result.getPropertyName() + " : ");
        if (result.getResourceException() != null)
          result.getResourceException().printStackTrace(s);
      }
    }
  }
}
