package com.torberel.wcm.repository;

import com.torberel.wcm.util.content.ContentException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The ResourceException is thrown by the repository API to indicate that
 * an error has occurred during the processing of a resource. The exception
 * generally contains a descriptive text that describes the cause of
 * the exception. It can also contain the ID of the resource on which the
 * exception occurred.
 * <p>
 * In contrast to the simple <code>Exception</code>, {@link ContentException}
 * gives the possibility to suppress the automatic logging of the exception.
 * Moreover, it also supports the chaining of <code>Throwable</code>.
 *
 * @see     com.torberel.wcm.util.content.ContentException
 */
public class ResourceException extends ContentException
{
	/**
	 * When set, message, resource ID, toString and stack-trace output all come from this wrapped
	 * exception instead of this object.
	 */
	com.sap.netweaver.bc.rf.common.exception.ResourceException modernResourceException = null;
	
  /**
   * The identifier of the resource on which this exception has occurred.
   */ 

  private RID rid = null;
  
  /**
   * Successor in a chain built by ResourceErrors; null at the end of a chain.
   */
  private ResourceException nextEx = null;

  public ResourceException(com.sap.netweaver.bc.rf.common.exception.ResourceException newResourceException)
  {
  	// Exceptions wrapped this way are created with logging switched off.
  	super(newResourceException, false);
  	modernResourceException = newResourceException;
  }
  
  /**
   * Constructs a ResourceException with null as its error detail message and
   * the logging feature enabled.
   */
  public ResourceException() { super(true); }

  /**
   * Constructs a ResourceException with null as its error detail message and
   * the specified logging feature.
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(boolean log) { super(log); }

  /**
   * Constructs a ResourceException with null as its error detail message and
   * the logging feature enabled. Additionally you can pass the resource ID
   * to provide additional information about the exception cause.
   * @param resourceID an URI identifying the resource that throws the exception
   */
  public ResourceException(URI resourceID) { super(true); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with null as its error detail message and
   * the logging feature enabled. Additionally you can pass the resource ID
   * to provide additional information about the exception cause.
   * @param resourceID rid identifying the resource that throws the exception
   */
  public ResourceException(RID resourceID) { super(true); rid = resourceID; }

  /**
   * Constructs a ResourceException with null as its error detail message and
   * the specified logging feature. Additionally you can pass the resource ID
   * to provide additional information about the exception cause.
   * @param resourceID an URI identifying the resource that throws the exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(URI resourceID, boolean log) { super(log); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with null as its error detail message and
   * the specified logging feature. Additionally you can pass the resource ID
   * to provide additional information about the exception cause.
   * @param resourceID rid identifying the resource that throws the exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(RID resourceID, boolean log) { super(log); rid = resourceID; }

  /**
   * Constructs a ResourceException with the specified error detail message
   * and the logging feature enabled. Additionally you can pass the
   * resource ID to provide additional information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID an URI identifying the resource that throws the exception
   */
  public ResourceException(String msg, URI resourceID) { super(msg, true); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with the specified error detail message
   * and the logging feature enabled. Additionally you can pass the
   * resource ID to provide additional information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID rid identifying the resource that throws the exception
   */
  public ResourceException(String msg, RID resourceID) { super(msg, true); rid = resourceID; }

  /**
   * Constructs a ResourceException with the specified error detail message
   * and the specified logging feature. Additionally you can pass the
   * resource ID to provide additional information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID an URI identifying the resource that throws the exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, URI resourceID, boolean log) { super(msg, log); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with the specified error detail message
   * and the specified logging feature. Additionally you can pass the
   * resource ID to provide additional information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID rid identifying the resource that throws the exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, RID resourceID, boolean log) { super(msg, log); rid = resourceID; }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * Additionally you can pass the resource ID to provide additional
   * information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID an URI identifying the resource that throws the exception
   * @param ex Causing exception
   */
  public ResourceException(String msg, URI resourceID, Exception ex) { super(msg, ex); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * Additionally you can pass the resource ID to provide additional
   * information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID rid identifying the resource that throws the exception
   * @param ex Causing exception
   */
  public ResourceException(String msg, RID resourceID, Exception ex) { super(msg, ex); rid = resourceID; }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * Additionally you can pass the resource ID to provide additional
   * information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID an URI identifying the resource that throws the exception
   * @param ex Causing exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, URI resourceID, Exception ex, boolean log) { super(msg, ex, log); rid = RID.getRID(resourceID.toString()); }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * Additionally you can pass the resource ID to provide additional
   * information about the exception cause.
   * @param msg Message text describing the exception cause
   * @param resourceID rid identifying the resource that throws the exception
   * @param ex Causing exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, RID resourceID, Exception ex, boolean log) { super(msg, ex, log); rid = resourceID; }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * @param msg Message text describing the exception cause
   */
  public ResourceException(String msg) { super(msg); }

  /**
   * Constructs a ResourceException with the specified error detail message
   * and the specified logging feature.
   * @param msg Message text describing the exception cause
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, boolean log) { super(msg, log); }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * You can also pass a causing exception.
   * @param msg Message text describing the exception cause
   * @param ex Causing exception
   */
  public ResourceException(String msg, Exception ex) { super(msg, ex); }

  /**
   * Constructs a ResourceException with the specified error detail message.
   * You can also pass a causing exception  and specify the logging feature.
   * @param msg Message text describing the exception cause
   * @param ex Causing exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(String msg, Exception ex, boolean log) { super(msg, ex, log); }

  /**
   * Constructs a ResourceException with the specified Exception.
   * @param ex Causing exception
   */
  public ResourceException(Exception ex) { super(ex); }

  /**
   * Constructs a ResourceException with the specified Exception and the
   * specified logging feature.
   * @param ex Causing exception
   * @param log Indicates whether a log entry is added
   */
  public ResourceException(Exception ex, boolean log) { super(ex, log); }
  

  /** Set the next resource exception object (linking).
   *
   * @param nextEx
   */
  public void setNextResourceException(ResourceException nextEx)
  { 
    // Replaces the link rather than appending, so any exceptions after the old successor are cut
    // off.
    this.nextEx = nextEx; 
  }

	/** Returns the identifier of the resource where the exception occurred.
	 * 
	 * @return URI
	 */
	public URI getResourceID()
	{
		// The wrapped exception's RID takes precedence, and the local rid is ignored. A new URI is
		// built on each call.
		if (modernResourceException != null)
		{
			return modernResourceException.getRID() == null ? null 
														: new URI(modernResourceException.getRID().toString());
		}
		else
		{
			return rid == null ? null 
							: new URI(rid.toString());
		}
	}

	/** Returns the identifier of the resource where the exception occurred.
	 * 
	 * @return RID
	 */
	public RID getRID()
	{
		// Converted through its string form on each call, so the caller gets a fresh RID each
		// time.
		if (modernResourceException != null)
		{
			return modernResourceException.getRID() == null ? null 
														: RID.getRID(modernResourceException.getRID().toString());			
		}
		else
		{
			return rid;			
		}
	}
	

  /** Returns the next resource exception object.
   *
   * @return nextEx
   */
  public ResourceException getNextResourceException()
  {
    return nextEx;
  }

	/** Returns the description of the exception.
	 *
	 */
	public String getMessage()
	{
		if (modernResourceException != null)
		{
			return modernResourceException.getMessage();
		}
		else
		{
			return super.getMessage();
		}
	}
	
	/**
	 * Creates a localized description of this throwable.
	 *
	 * @return The localized description of this throwable.
	 */
	public String getLocalizedMessage()
	{
		if (modernResourceException != null)
		{
			return modernResourceException.getLocalizedMessage();
		}
		else
		{
			return super.getLocalizedMessage();
		}
	}

	/**
	 * Returns a short description of this throwable.
	 *
	 * @return a string representation of this throwable.
	 */
	public String toString()
	{
		if (modernResourceException != null)
		{
			return modernResourceException.toString();
		}
		else
		{
			return super.toString();
		}
	}

  /**
   * Prints the exception stacktrace to the standard error stream.
   */
  public void printStackTrace()
  {
		if (modernResourceException != null)
		{
			modernResourceException.printStackTrace();
		}
		else
		{
			super.printStackTrace();
	}
  }

  /**
   * Prints the exception stacktrace to a specified print stream.
   *
   * @param s a print stream to which the stack trace is to be written.
   */
  public void printStackTrace(PrintStream s)
  {
		if (modernResourceException != null)
		{
			modernResourceException.printStackTrace(s);
		}
		else
		{
			super.printStackTrace(s);
  }
  }

  /**
   * Prints the exception stacktrace to a specified print writer.
   *
   * @param s a writer to which the stack trace is to be written to.
   */
  public void printStackTrace(PrintWriter s)
  {
		if (modernResourceException != null)
		{
			modernResourceException.printStackTrace(s);
		}
		else
		{
			super.printStackTrace(s);
  }
  }
  
	/**
	 * Fills in the caller stack trace information of the throwable object.
	 *
	 * @return The throwable whose stack trace was filled in
	 */
	public Throwable fillInStackTrace()
	{
		// During construction the field is still null, because it is assigned only after the
		// superclass constructor returns, so the normal trace is filled in. Later calls fill in
		// and return the wrapped exception instead of this one.
		if (modernResourceException != null)
		{
			return modernResourceException.fillInStackTrace();
		}
		else
		{
			return super.fillInStackTrace();
		}
	}

}
