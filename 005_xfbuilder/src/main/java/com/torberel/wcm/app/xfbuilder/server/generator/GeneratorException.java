/*
 * Carries a generator failure either as a plain message or cause, or as one of the integer error
 * codes below with optional extra text. For coded instances, getMessage looks up the code in a
 * switch to find a key in this package's Res resource bundle. The bundle is loaded for the
 * requested or default locale, and the extra text is appended after a space. Codes outside the
 * table, including the -1 left by the message and cause constructors, fall back to the superclass
 * message.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.torberel.wcm.WcmException;

import java.util.Locale;
import java.util.ResourceBundle;

public class GeneratorException extends WcmException
{
    /**
     * The bundle is cached together with lastLoc and reloaded only when a different Locale object
     * is passed.
     */
    ResourceBundle resbund;
    Locale         lastLoc = null;
    
    /*
    	this class is intended to display particular 
    	error messages via localised resources
    	
    */
    
    // #################################
    // keys for err messages (resource)
    // only this class and the resource file should
    // cope with it
    // #################################

   
    
    private static final String KEY_NO_ERROR               = "xmsg_no_error";
    /**
     * Each key must exist in the bundle, or ResourceBundle.getString throws
     * MissingResourceException.
     */
    private static final String KEY_ERR_CREATING_FOLDER    = "xmsg_err_Creating_folder";
    private static final String KEY_NO_REPOSITORY          = "xmsg_no_repository";
    private static final String KEY_NO_GUIMODELS           = "xmsg_err_no_guimodels";
    private static final String KEY_NO_SCHEMA              = "xmsg_err_no_schema";
    private static final String KEY_NO_PREFS               = "xmsg_err_no_prefs";
    private static final String KEY_NO_TEMPLATE            = "xmsg_err_no_template";
    private static final String KEY_NO_RESOURCEFILE        = "xmsg_err_no_resourcefile";
    private static final String KEY_NO_TRANSFORMATION      = "xmsg_err_no_transformation";
    private static final String KEY_NO_LISTTEMPLATE        = "xmsg_err_no_list_template";
    private static final String KEY_ERR_RESUPDATE          = "xmsg_err_resupdate";
    private static final String KEY_NO_CONTROLS            = "xmsg_err_no_controls";
    private static final String KEY_ERR_BUILD              = "xmsg_err_build";    
    private static final String KEY_ERR_SET_DISPLAY_NAME   = "xmsg_err_set_display_name";
    private static final String KEY_CANNOT_INSTANTIATE_LOCATOR = "xmsg_cant_instantiate_loca";
    
    
    // #################################
    // integer mappings for the error codes
    // ####################################
	public static final int NO_ERROR                    = 0; // no err msg defined 
	/**
	 * Each code has a case in getDescription that pairs it with the KEY_ constant of the same
	 * name; a new code needs a constant, a case and a resource entry.
	 */
	public static final int ERR_CREATING_FOLDER         = 1;
	public static final int NO_REPOSITORY               = 2;
	public static final int NO_GUIMODELS                = 3;
	public static final int NO_SCHEMA                   = 4;
	public static final int NO_PREFS                    = 5;
	public static final int NO_TEMPLATE                 = 6;
	public static final int NO_RESOURCEFILE             = 7;
	public static final int NO_TRANSFORMATION           = 8;
	public static final int NO_LISTTEMPLATE             = 9;
	public static final int ERR_RESUPDATE               = 10;
	public static final int NO_CONTROLS                 = 11;
	public static final int ERR_BUILD                   = 12;
	public static final int ERR_SET_DISPLAY_NAME        = 13;
	public static final int CANNOT_INSTANTIATE_LOCATOR  = 14;
    /**
     * Stays -1 for the constructors that take no code, which sends getDescription to its default
     * branch.
     */
    private int             m_ErrCode                   = -1;
    private String          m_msg                       = null;
    
    
    //  class methods 
    public GeneratorException()
    {
      super();
    }
    
    public GeneratorException(String msg)
    {
      super(msg);
    }

    public GeneratorException(String msg, Exception cause)
    {
      super(msg, cause);
    }
    
    public GeneratorException(Exception cause)
    {
      super(cause);
    }

    /**
     * No message is passed to the superclass; the text comes only from the bundle through
     * getDescription.
     */
    public GeneratorException(int ErrCode)
    {
      m_ErrCode = ErrCode;
      m_msg="";
    }


    public GeneratorException(int ErrCode,String msg)
    {
      m_ErrCode = ErrCode;
      m_msg = msg;
    }

    // return integer mapping err code    
    public int getErrCode()
    {
      return m_ErrCode;
    }
    

    public String getMessage()
    {
      return getMessage(Locale.getDefault());
    }
  
    public String getMessage(Locale loc)
    {
      return getDescription(loc);
    }
  
    
    // localized message for the error code, followed by the additional msg
    public String getDescription(Locale loc)
    { 
    	// The check compares identity, so an equal but distinct Locale object also reloads the
    	// bundle; the first call always loads it because lastLoc starts as null.
    	if (loc != lastLoc) 
    	{
      		// load resbundle 
      		// package corresponding to current package 
        	resbund = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.server.generator.Res",loc);
        	lastLoc = loc;
      	}

      	// when called without additional msg									
      	if(m_msg != null)
        {
  	  		// if additional msg is set append it 
          	if(m_msg.length() > 0)
          		m_msg =" "+m_msg;
        } else
      		m_msg = "";  
           
          // For example, new GeneratorException(NO_SCHEMA, "x.xsd") has code 4, matches case
          // NO_SCHEMA and returns the bundle text for xmsg_err_no_schema followed by " x.xsd".
          switch(m_ErrCode)
          {
          	case NO_ERROR:
    	        return    resbund.getString(KEY_NO_ERROR) + m_msg;
          	case ERR_CREATING_FOLDER:
        	    return    resbund.getString(KEY_ERR_CREATING_FOLDER) + m_msg;
          	case NO_REPOSITORY:
    	        return    resbund.getString(KEY_NO_REPOSITORY) + m_msg;
          	case NO_GUIMODELS:
            	return    resbund.getString(KEY_NO_GUIMODELS) + m_msg;
    		case NO_SCHEMA:
    		    return    resbund.getString(KEY_NO_SCHEMA) + m_msg;
			case NO_PREFS:
    		    return    resbund.getString(KEY_NO_PREFS) + m_msg;
    		case NO_TEMPLATE	:
    		    return    resbund.getString(KEY_NO_TEMPLATE) + m_msg;
			case NO_RESOURCEFILE:
    		    return    resbund.getString(KEY_NO_RESOURCEFILE) + m_msg;
			case NO_TRANSFORMATION:
    		    return    resbund.getString(KEY_NO_TRANSFORMATION) + m_msg;
			case NO_LISTTEMPLATE:
    		    return    resbund.getString(KEY_NO_LISTTEMPLATE) + m_msg;
    		case ERR_RESUPDATE:
    		    return    resbund.getString(KEY_ERR_RESUPDATE) + m_msg;
    		case NO_CONTROLS:
    		    return    resbund.getString(KEY_NO_CONTROLS) + m_msg;
    		case ERR_BUILD:
    		    return    resbund.getString(KEY_ERR_BUILD) + m_msg;
    		case ERR_SET_DISPLAY_NAME:
    		    return    resbund.getString(KEY_ERR_SET_DISPLAY_NAME) + m_msg;
			case  CANNOT_INSTANTIATE_LOCATOR:
				return    resbund.getString(KEY_CANNOT_INSTANTIATE_LOCATOR) + m_msg;
    		default: 
    			// For example, new GeneratorException("boom") has code -1 and a null m_msg that
    			// was turned into "", so it returns the superclass message unchanged.
    			return super.getMessage()+ m_msg;
    		}
        }
    }
