/*
 * Reports an invalid resource name and picks its localized message from a type code. The locale
 * comes from the attached resource's context, then the current access context, then the JVM
 * default, and is cached once found. With no resource attached there is no locale and the plain
 * message is returned. Subclasses reuse getLocale, getBundle, res and the current key to build
 * their own messages.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.context.AccessContextFactory;
import com.sap.netweaver.bc.rf.common.context.IAccessContext;
import com.sap.netweaver.bc.rf.common.namespace.ResourceNameInvalidException;
import com.sap.netweaver.bc.rf.util.context.ContextUnavailableException;
import com.sap.tc.logging.Location;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.Locale;

public class InvalidNameException extends ResourceException {

  /**
   * The serial version UID
   */
  private static final long serialVersionUID = 6762431692811124417L;
  /**
   * Type codes read by getLocalizedMessage; the field defaults to -1, which matches none of them.
   */
  public final static int EMPTY_NAME = 0;
  public final static int TRAILING_LEADING_SPACES = 1;
  public final static int INVALID_NAME = 2;
  public final static int TOO_LONG_NAME = 3;
  public final static int CHARACTER_SEQUENCE_FORBIDDEN = 4;


  private final static String empty_name = "empty_name";
  private final static String trailing_leading_spaces = "trailing_leading_spaces";
  private final static String invalid_name = "invalid_name";
  private final static String too_long_name = "too_long_name";

  private final static String character_sequence_forbidden = "character_sequence_forbidden";
  
  /**
   * Protected so subclasses can look up a fallback prefix under this key.
   */
  protected final static String current = "current";
  
  private final static String defaultMessage = "Invalid character in resource name";

  /**
   * Stays -1 when a two-argument constructor is used, so getLocalizedMessage then returns
   * defaultMessage.
   */
  int type = -1;
  /**
   * Defaults to "" so the INVALID_NAME and CHARACTER_SEQUENCE_FORBIDDEN messages always get a
   * non-null argument when no string is supplied.
   */
  String invalidString = "";

  /**
   * Transient, so the name info is not serialized with the exception.
   */
  transient NameInfo ni = null;

  private static Location log = Location.getLocation(InvalidNameException.class);
  private static final ResourceBundles bundle = ResourceBundles.getBundle(InvalidNameException.class.getName());

  /**
   * Protected and set by the five-argument constructors or by subclasses; getLocale depends on it.
   */
  protected IResource res = null;
  private Locale loc;

  /**
   * Creates a new InvalidNameException
   *
   * @param msg the error message
   *
   */
  public InvalidNameException(String msg, NameInfo ni) {
    super(msg, false);
    this.ni = ni;
  }

  public InvalidNameException(ResourceNameInvalidException newEx, NameInfo ni) {
    super(newEx);
    this.ni = ni;
  }
  
  public InvalidNameException(String msg, NameInfo ni, int type, IResource res, String invalidString) {
    super(msg, false);
    this.ni = ni;
    this.type = type;
    this.res = res;
    this.invalidString = invalidString;
  }

  public InvalidNameException(ResourceNameInvalidException newEx, NameInfo ni, int type, IResource res, String invalidString) {
    super(newEx);
    this.ni = ni;
    this.type = type;
    this.res = res;
    this.invalidString = invalidString;
  }

  public NameInfo getNameInfo() {
    return ni;
  }
    
  protected Locale getLocale() 
  {
  	// Returns the cached locale, so after the first resolution later calls ignore changes to the
  	// resource or access context.
  	if (loc != null) {
  		return loc;
  	}
	  // Without a resource there is no locale, and the caller falls back to the exception's own message.
	  if (res == null) return null;	  
	  // The resource's own context locale is tried first.
	  loc = res.getContext().getLocale();
  	if (loc == null) {
  		try {
  			// Falls back to the locale of the current access context.
  			IAccessContext con = AccessContextFactory.getInstance().getContext();
  			if (con != null)
  				loc = con.getLocale();
  		}
  		catch (ContextUnavailableException e) {
  			// A missing access context is logged at debug level only and does not stop the
  			// fallback.
  			if (log.beDebug()) log.debugT("InvalidNameException - can't get locale for resource "+res+". Using the default locale.");
  		}
  		// The JVM default is the last fallback, so the result is non-null whenever res is set.
  		if (loc == null)
  			loc = Locale.getDefault();
  	}
    return loc; 
  }

  protected static ResourceBundles getBundle() 
  {
    return bundle; 
  }

  public String getLocalizedMessage()
  {
    // Without a locale this returns the message given at construction, or defaultMessage if there
    // is none.
    if (getLocale() == null) return getMessage() != null ? getMessage() : defaultMessage;

    switch (type) {
      case EMPTY_NAME: {
        return getBundle().getString(empty_name, getLocale());
      }
      case TRAILING_LEADING_SPACES: {
        return getBundle().getString(trailing_leading_spaces, getLocale());
      }
      case INVALID_NAME: {
        // This type and CHARACTER_SEQUENCE_FORBIDDEN pass invalidString as a message argument; the
        // other three types use the bundle text alone.
        return getBundle().getString(invalid_name, getLocale(), invalidString);
      }
      case TOO_LONG_NAME: {
        return getBundle().getString(too_long_name, getLocale());
      }
      case CHARACTER_SEQUENCE_FORBIDDEN: {
        return getBundle().getString(character_sequence_forbidden, getLocale(), invalidString);
      }
      default: {
        // Reached for type -1 or any code outside 0 to 4, and returns the fixed English text.
        return defaultMessage;
      }
    }
  }
}
