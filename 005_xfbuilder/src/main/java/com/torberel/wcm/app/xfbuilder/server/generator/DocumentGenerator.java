/*
 * Generates the files of one forms project from its data schema, GUI model files and settings, and
 * writes each of them into the project folder in the repository. Construction picks a resource
 * handler, loads builder-wide postfixes, browser-control macros and global settings, parses the
 * schema and fills the inherited preferences document. buildAll then finds the form types, parses
 * the properties schema, reads the project's resource file, and writes resource XML, one XSL per
 * form type, the preference file, the template and the post XSL, gathering failures into one
 * GeneratorException. Fields such as m_ElementFields, m_FormTypes and m_FormControls are filled
 * lazily and carry state from one step to the next.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.PrefXMLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.ResourceXMLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.ResourceXMLDocumentCreator;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.TemplateXMLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.PostXSLDocument;
import com.torberel.wcm.app.xfbuilder.server.util.ConfigManager;
import com.torberel.wcm.app.xfbuilder.server.util.IXFBuilderResource;
import com.torberel.wcm.app.xfbuilder.server.util.XFDomHelperServer;
import com.torberel.wcm.app.xfbuilder.server.util.wcmXFBuilderResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.UserUtil;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.xmlforms.IXFService;
import com.torberel.wcm.service.xmlforms.XMLFormsLocator;
import com.torberel.wcm.service.xmlforms.XMLPreferences;
import com.torberel.wcm.util.regex.Pattern;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The generator is itself the project's preferences document: the setters it calls on super during
 * construction and form loading are what genPrefXML later serializes into the .pref file.
 */
public class DocumentGenerator extends PrefXMLDocument  {

	/**
	 * Shared logger for every instance; most read or parse failures are logged here and skipped
	 * instead of thrown.
	 */
	private static Location log	= Location	.getLocation(DocumentGenerator.class.getName());
    /**
     * Constant switch checked before every destroy call on the generated DOM documents; with it
     * true, each document is destroyed once it has been written.
     */
    private static final boolean DESTROY_ENABLED	= true ;

    /**
     * Control specific resource keys, checked against the fallback resource file
     */
    private static final int RESKEY_MODE_NEWCONTROLS = 0 ;

    /**
     * Resource keys with the uniform prefix lbl_
     */
    private static final int RESKEY_MODE_OLD = 1 ;
    
    /**
     * In the shown code only RESKEY_MODE_OLD and RESKEY_MODE_NEWCONTROLS are compared against, so
     * this mode gets the type-specific key prefixes like NEWCONTROLS but no reference resource
     * document.
     */
    private static final int RESKEY_MODE_NEW = 2 ;
    
    /**
     * Localized message texts for the locale chosen in the constructor, used for the messages
     * built in buildAll and updateLangDepResourceFiles.
     */
    ResourceBundle resbund ;

	private String m_tmpDir = null ;
	/**
	 * Compiled patterns added by setSkipTranslationPatterns; checkIgnoreLabels marks a label as
	 * not to translate when one of them matches the whole label.
	 */
	private Set m_localisationIgnore ;
	private String m_document_handler = null ;
	private String m_root_path = null ;
	private boolean m_xmlstandard = false ;
	private wcmXFBuilderResourceHandler m_ResHandler = null ;
	private XMLFormsLocator m_XMLFormsLocator = null ;
	private XMLPreferences m_XMLPreferences = null ;
	/**
	 * Element fields parsed from the data schema, with the schema root element first; null means
	 * not parsed yet, which is why setSchemaURL clears it to force a new parse.
	 */
	private LinkedList m_ElementFields = null ;
	private LinkedList m_propertiesFields = null ;
	/**
	 * Maps a form type name to the root control parsed from its GUI model file; only types whose
	 * model could be read have an entry, and destroy releases every control in it.
	 */
	private HashMap m_FormControls = null ;
	/**
	 * Form type names such as Edit or Show, filled only by initFormTypes; building all forms
	 * iterates this list, so it must be set before a build without a form type.
	 */
	private LinkedList m_FormTypes = null ;
	private String m_ProjectName = null ;
	private String m_SchemaRootName = null ;
	private String m_TargetNameSpaceAlias = null ;
	private String m_TargetNameSpaceURL = null ;
	private String m_XMLResourceCollectionURL = null ;
	private String m_LanguageResourceFileURL = null ;
	private String m_ProjectURL = null ;
	/**
	 * Cached together with m_ProjectURL by getProjectURL; it holds the project URL extended by the
	 * temp directory, or the plain project URL when there is none.
	 */
	private String m_ProjectURLWithTmp = null ;
	private String m_SchemaURL = null ;
	private String m_propertiesURL = null ;
	private String m_GUIModelURL = null ;
	private String m_ListGUIModelURL = null ;
	/**
	 * Semicolon-separated list of "xslName:caption" pairs for GUI models of class showform,
	 * rebuilt from empty on each initFormControls call and handed to setShowForms.
	 */
	private String m_showForms = null ;
	private String m_current_lang = "en" ;
	/**
	 * Build log level passed to each XSL document; initSuperPrefXML clamps the project setting to
	 * 0..3 and uses 1 when it is missing or not a number.
	 */
	private int m_loglevel = 1 ;
	private String m_imagePath = "" ;
	/**
	 * HTML output mode from the project setting, clamped to 0..2 and 0 when missing or not a
	 * number.
	 */
	private int m_htmloutput ;
	/**
	 * Entries of the form "path$displayProperty" collected by findRequiredValues from schema-bound
	 * controls; requiredPropertyValues holds the same for property-bound controls.
	 */
	private Set requiredSchemaValues ;
	private Set requiredPropertyValues ;
	private Locale m_locale ;
	private Set localisationIgnore ;
	/**
	 * Resource key mode from the project setting "resKeyMode"; 1 selects the uniform lbl_
	 * prefixes, any other value the control-specific prefixes, and 0 also attaches the reference
	 * resource.
	 */
	private int m_resKeyMode ;
	/**
	 * Parsed form of the project's own resource XML file, read in buildAll and used as reference
	 * for new resource documents in RESKEY_MODE_NEWCONTROLS; stays null when the file is absent or
	 * cannot be parsed.
	 */
	private ResourceXMLDocument m_refResource ;
	/**
	 * Resource XML is only generated and written when this is true; otherwise genResourceXML
	 * returns null and nothing is written.
	 */
	private boolean m_buildResourceXML = false ;
	/**
	 * Comma-separated form types, overridable by the preference form_types, and read by
	 * initFormTypes only in its m_xmlstandard branch.
	 */
	private String m_FormTypesString = "Edit,Show,Respond,ListEdit,ListShow" ;
	private String m_SchemaPostfix = "-Schema.xml" ;
	private String m_propertiesPostfix = "-Properties.xml" ;
	private String m_GUIModelPostfix = "-GUIModel" ; // getGUIModelURL appends the form type and ".xml", as initFormTypes reads the names
	private String m_ListGUIModelPostfix = "-GUIModelListEdit.xml" ;
	private String m_XSLPostPostfix = "-post.xsl" ;
	private String m_XSLCreatePostfix = "-html-create.xsl" ;
	private String m_XSLShowPostfix = "-html-show.xsl" ;
	private String m_XSLRespondPostfix = "-html-respond.xsl" ;
	private String m_XMLTemplatePostfix = "-template.xml" ;
	private String m_XMLTestDataPostfix = "-testdata.xml" ;
	private String m_XMLListTemplatePostfix = "list-head.xml" ;
	private String m_XSLListCreatePostfix = "list-html-create.xsl" ;
	private String m_XSLListShowPostfix = "list-html-show.xsl" ;
	private String m_DefaultPostPathPrefix = "/fs/" ;
	private String m_DefaultPostTestPathPrefix = "/fs/test/" ;
	private String m_DefaultPostExtension = "xml" ;
	private String m_DefaultLangResExtension = "xml" ;
	private String m_DefaultPostMimeType = "text/xml" ;
	private String m_ThisName = "XML Forms Document Builder" ;
	private String m_ThisVersion = "1.0" ;
	private String m_Author = "XML Forms Document Builder 1.0" ;
	private String m_DefaultLanguage = "en" ;
	private String m_PrefExtension = ".pref" ;
	private String m_SubmitLabel = "submit" ;
	private String m_CancelLabel = "cancel" ;
	private String m_ResetLabel = "reset" ;
	private String m_FormDescription = "<form description>" ;
	private String m_ResourceDesc = "Create Resource XML File for Form Project" ;
	private String m_PrefDesc = "Preferences for XLM Form Project" ;
	private String m_ListHeadingDesc = "XML List Heading for Form Project" ;
	private String m_XSLDesc = "XSL Transformation for Form Project" ;
	private String m_LangPrefDesc = "Language dependent Preferences for XML Form Project" ;
	private String m_TemplateDesc = "XML Template for Form Project" ;
	private String m_TestDataDesc = "XML Test Data Resource for Form Project" ;
	private String m_PostDesc = "Post Transformation for Form Project" ;
	private String m_CopyRight = "Copyright (c) SAP AG" ;
	/**
	 * The last generated document of each kind, kept so the build method that wrote it can destroy
	 * its DOM tree and drop the reference afterwards.
	 */
	private XMLDocument m_ListHeadingXMLDocument ;
	private XMLDocument m_PostXSLDocument ;
	private XMLDocument m_PrefLangXMLDocument ;
	private ResourceXMLDocument m_ResourceXMLDocument ;
	private XMLDocument m_TemplateXMLDocument ;
	private XMLDocument m_TestDataXMLDocument ;
	private XMLDocument m_XSLDocument ;
	/**
	 * Browser control macros from getBrowserControls, keyed by the action URL text of each browser
	 * entry; passed to every XSL document.
	 */
	private HashMap m_browserMap = null ;
	/**
	 * Key/value pairs read from the global settings file by getGlobalSettings; an empty map when
	 * that file is missing or cannot be parsed.
	 */
	private HashMap m_GlobalSettings = null ;
	private String m_errorImg = null ;
	private String m_errorClass = null ;

	/**
	 *  Construct a new DocumentGenerator for a new project
	 *
	 *  @param ProjectName The Name of the Project 
	 *  @throws GeneratorException
	 */
	public DocumentGenerator(String ProjectName) 
	                                        throws GeneratorException, XFResourceException {
		this(ProjectName, null, null, null) ;
	}

	/**
	 *  Construct a new DocumentGenerator for a new project
	 *
	 *  @param ProjectName The Name of the Project 
	 *  @param tmpDir The specification of the Temp Directory
	 *  @throws GeneratorException
	 */
	public DocumentGenerator(String ProjectName, String tmpDir) 
	                                        throws GeneratorException, XFResourceException {
		this(ProjectName, null, null, tmpDir) ;
	}

	/**
	 *  Construct a new DocumentGenerator for a new project.
	 *  Uses the given context for locale and repository access.
	 *
	 *  @param ProjectName The Name of the Project 
	 *  @param rescontext The context created from the WCM framework
	 *  @throws GeneratorException
	 */
	public DocumentGenerator(String ProjectName, IResourceContext rescontext) 
	                                        throws GeneratorException, XFResourceException {
		this(ProjectName, rescontext, null, null) ;
	}

	/**
	 *  Construct a new DocumentGenerator for a new project.
	 *  Uses the given context for locale and repository access.
	 *
	 *  @param ProjectName The Name of the Project 
	 *  @param rescontext The context created from the WCM framework
	 *  @param tmpDir The specification of the Temp Directory
	 *  @throws GeneratorException
	 */
	public DocumentGenerator(String ProjectName, IResourceContext rescontext, String tmpDir) 
	                                        throws GeneratorException, XFResourceException {
		this(ProjectName, rescontext, null, tmpDir) ;
	}

	/**
	 *  Construct a new DocumentGenerator for a new project.
	 *  Uses the given context for locale and repository access.
	 *
	 *  @param ProjectName The Name of the Project 
	 *  @param rescontext The context created from the WCM framework
	 *  @param XMLResourceCollectionURL The XML resource collection URL
	 *                                  (optional) 
	 *  @param tmpDir The specification of the Temp Directory
	 *	@throws GeneratorException
	 */
	public DocumentGenerator(String ProjectName, IResourceContext rescontext, String XMLResourceCollectionURL, String tmpDir)	
	  											throws GeneratorException, XFResourceException {
        // The context locale is preferred; without a context, or when it has no locale, the JVM
        // default locale chooses the message bundle.
        Locale loc = null;
        if (rescontext != null) {
            loc = rescontext.getLocale();
        }
        if (loc == null) {
            // Container did not provide localized context
            loc = Locale.getDefault();
        }
        m_locale = loc;
        resbund = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.server.generator.Res", loc);

		try {
			// A failure with the given context is not fatal here: m_ResHandler is left null and
			// the default-context handler is tried once the locator is ready.
			m_ResHandler = new wcmXFBuilderResourceHandler(rescontext);
		}
		catch (XFResourceException e) {
			// Initialization of ResHandler with rescontext not successful. Try default
			log.warningT("Could not initialize ResourceHandler for user "+ UserUtil.getID(rescontext.getUserUME())+". Trying default context.");
			m_ResHandler = null;
		}

		m_ProjectName              = ProjectName ;
		m_tmpDir				   = tmpDir ;

		m_XMLResourceCollectionURL = XMLResourceCollectionURL ;

		m_document_handler         = "com.torberel.wcm.app.xfbuilder.server.util.wcmXFBuilderResourceHandler" ;

		try {
			// The locator supplies the forms root URL that every project URL is built from, so
			// without it construction stops with CANNOT_INSTANTIATE_LOCATOR.
			m_XMLFormsLocator = new XMLFormsLocator() ;
		}
		catch (Exception e) {
			log.errorT("Cannot init XMLFormsLocator: "+e.getMessage()) ;
			throw new GeneratorException(GeneratorException.CANNOT_INSTANTIATE_LOCATOR) ;
		}
		// Base of all URLs: project folders lie directly below it and the configuration folder is
		// found under the ConfigDir property.
		m_root_path = m_XMLFormsLocator.getXMLFormsURL() ;

		// Second attempt with the default context; if this also fails no repository access is
		// possible and construction ends in a GeneratorException.
		if (m_ResHandler == null) {
			try {
				m_ResHandler = new wcmXFBuilderResourceHandler() ;
				log.warningT("Initialized Resource Handler with default context") ;
			} catch (XFResourceException e) {
				// THis is an severe error, we cannot create our formproject
				log.errorT("Cannot init ResourceHandler: "+e.getMessage()) ;
	            throw new GeneratorException(14, e.getLocalizedMessage(rescontext.getLocale())) ;
			}
		}

		// Needs both m_root_path and a working m_ResHandler, so it can only run after both are set
		// above.
		m_browserMap = getBrowserControls(ProjectName) ;
		m_GlobalSettings = getGlobalSettings() ;
		m_localisationIgnore = new HashSet() ;
        // Fallback resource file is read in buildAll
        m_refResource = null ;
		// Taken from the JVM default locale, not from the context locale used for the message
		// bundle.
		m_current_lang			   = Locale.getDefault().getLanguage() ;
		// Order matters here. initPreferences may replace the file postfixes that getSchemaURL and
		// the other URL getters use. initElementFields sets m_SchemaRootName, which
		// initSuperPrefXML uses for the default list element names. If the schema yields no
		// fields, GeneratorException(NO_SCHEMA) escapes and construction fails.
		initPreferences() ;
		initElementFields() ;
		initSuperPrefXML() ;
	}

	/**
	 *  Destroy method, which removes internal DOM trees
	 */
	@Override
	public void destroy() {
		// The inherited preferences document is released first; the generator's own documents,
		// caches and form controls follow.
		super.destroy() ;
		if( DESTROY_ENABLED ) {
			if( m_ResourceXMLDocument != null ) {
				m_ResourceXMLDocument.destroy() ;
				m_ResourceXMLDocument = null ;
			}
			m_tmpDir				   = null ;
			m_document_handler         = null ;
			m_root_path                = null ;
			m_ProjectName              = null ;
			m_SchemaRootName           = null ;
			m_TargetNameSpaceAlias     = null ;
			m_TargetNameSpaceURL       = null ;
			m_XMLResourceCollectionURL = null ;
			m_LanguageResourceFileURL  = null ;
			m_ProjectURL               = null ;
			m_ProjectURLWithTmp        = null ;
			m_SchemaURL                = null ;
			m_GUIModelURL              = null ;
			m_ListGUIModelURL          = null ;
			m_current_lang             = null ;
			m_FormTypesString          = null ;
			m_SchemaPostfix            = null ;
			m_GUIModelPostfix          = null ;
			m_ListGUIModelPostfix      = null ;
			m_XSLPostPostfix           = null ;
			m_XSLCreatePostfix         = null ;
			m_XSLShowPostfix           = null ;
			m_XSLRespondPostfix        = null ;
			m_XMLTemplatePostfix       = null ;
			m_XMLTestDataPostfix       = null ;
			m_XMLListTemplatePostfix   = null ;
			m_XSLListCreatePostfix     = null ;
			m_XSLListShowPostfix       = null ;
			m_DefaultPostPathPrefix    = null ;
			m_DefaultPostTestPathPrefix    = null ;
			m_DefaultPostExtension     = null ;
			m_DefaultLangResExtension  = null ;
			m_DefaultPostMimeType      = null ;
			m_ThisName                 = null ;
			m_ThisVersion              = null ;
			m_Author                   = null ;
			m_DefaultLanguage          = null ;
			m_PrefExtension            = null ;
			m_SubmitLabel              = null ;
			m_CancelLabel              = null ;
			m_ResetLabel               = null ;
			m_FormDescription          = null ;
			m_ResourceDesc             = null ;
			m_PrefDesc                 = null ;
			m_ListHeadingDesc          = null ;
			m_XSLDesc                  = null ;
			m_LangPrefDesc             = null ;
			m_TemplateDesc             = null ;
			m_TestDataDesc             = null ;
			m_PostDesc                 = null ;
			m_CopyRight                = null ;
			m_ResHandler               = null ;
			m_XMLFormsLocator          = null ;
			m_XMLPreferences           = null ;
			m_refResource              = null;

			if( m_ElementFields != null ) {
				m_ElementFields.clear() ;
				m_ElementFields = null ;
			}
			if( m_propertiesFields != null ) {
				m_propertiesFields.clear() ;
				m_propertiesFields = null ;
			}
			if( m_FormTypes != null ) {
				m_FormTypes.clear() ;
				m_FormTypes = null ;
			}
			// Each parsed control tree is destroyed before the map is cleared, since clearing
			// alone would only drop the references.
			if( m_FormControls != null ) {
				Iterator it = m_FormControls.values().iterator() ;
				while( it.hasNext() ) {
					IFormControl fc = (IFormControl) it.next() ;
					fc.destroy() ;
				}
				m_FormControls.clear() ;
				m_FormControls = null ;
			}
		}
	}

	public void setXMLResourceCollectionURL( String URL ) {
		m_XMLResourceCollectionURL = URL ;
	}
	public String getXMLResourceCollectionURL() {
		return m_XMLResourceCollectionURL ;
	}
	public String getProjectName() {
		return m_ProjectName ;
	}
	/**
	 *  Sets the Project URL.
	 *  @param URL The absolute URL to the Project.
	 */
	public void setProjectURL( String URL ) {
		// Once a URL is set here, getProjectURL no longer derives URLs from the root path and
		// project name.
		m_ProjectURL = URL ;
	}
	public void setTmpDir( String dir ) {
		// getProjectURL caches its results on first use, and the constructor already triggers that
		// use, so a later change here leaves those cached URLs as they are.
		m_tmpDir = dir ;
	}
	public String getTmpDir() {
		return m_tmpDir ;
	}
	/**
	 *  Returns the Project URL with temp dir.
	 */
	public String getProjectURL() {
		return getProjectURL(true) ;
	}	
	/**
	 *  Returns the Project URL.
	 *  @param withtmp if URL of temp must be given
	 */
	public String getProjectURL(boolean withtmp) {
		// Both URLs are computed together on first use; with root R, project P and temp dir T the
		// result is "R/P/T" with temp and "R/P" without, and without a temp dir both are "R/P".
		if( m_ProjectURL == null ) {
			m_ProjectURLWithTmp = m_tmpDir == null ? m_root_path+"/"+m_ProjectName 
											: m_root_path+"/"+m_ProjectName+"/"+m_tmpDir ;
			m_ProjectURL = m_root_path+"/"+m_ProjectName ;
		}
		return withtmp ? m_ProjectURLWithTmp : m_ProjectURL ;
	}
	/**
	 *  Sets the Schema URL and resets the parsed element fields.
	 *  @param URL The absolute URL to the Schema.
	 */
	public void setSchemaURL( String URL ) {
		m_SchemaURL = URL ;
		m_ElementFields = null ;
	}
	public String getSchemaURL() {
		if( m_SchemaURL == null ) {
			// Built from the temp-dir URL, so with root R, project P and temp T the default is
			// "R/P/T/P-Schema.xml", unless a preference changed the postfix.
			m_SchemaURL = getProjectURL() +'/'+ getProjectName()+ m_SchemaPostfix ;
		}
		return m_SchemaURL ;
	}
	public String getPropertiesURL() {
		if( m_propertiesURL == null ) {
			// Cached after the first call like the schema URL, but no setter resets it.
			m_propertiesURL = getProjectURL() +'/'+ getProjectName()+ m_propertiesPostfix ;
		}
		return m_propertiesURL ;
	}
	public String getGUIModelURL(String FormType) {
		if (FormType == null)
			FormType = "" ;
		// The form type is appended after the postfix: type Edit gives ".../P-GUIModelEdit.xml",
		// and a null type gives ".../P-GUIModel.xml".
		return getProjectURL() +'/'+ getProjectName()+ m_GUIModelPostfix + FormType+ ".xml" ;
	}
	public void setGUIPostfix(String postfix) {
	    m_GUIModelPostfix = postfix ;
	}
	public String getGUIModelPostfix() {
	    return m_GUIModelPostfix ;
	}
	/**
	 *  if true, building an resource xml file will enforced.
	 *  @param value the flag if true a xml resource file will created.
	 */
	public void setBuildResourceXML(boolean value) {
		// Must be set before buildFormXSLs to have the resource XML file written at all.
		m_buildResourceXML = value ;
	}
	/**
	 *  get the flag for creating a xml resource file.
	 *  @return the value of the flag.
	 */
	public boolean getBuildResourceXML() {
		return m_buildResourceXML ;
	}
	/**
	 *  Sets the TargetNameSpaceAlias.
	 *  @param alias The alias for the TagetNameSpace.
	 */
	public void setTargetNameSpaceAlias( String alias ) {
		m_TargetNameSpaceAlias = alias ;
	}
	public String getTargetNameSpaceAlias( ) {
		return m_TargetNameSpaceAlias;
	}
	/**
	 *  Sets the TargetNameSpaceURL.
	 *  @param url the url of the TargetNameSpace
	 */
	public void setTargetNameSpaceURL( String url ) {
		m_TargetNameSpaceURL = url ;
	}
	public String getTargetNameSpaceURL( ) {
		return m_TargetNameSpaceURL;
	}
	/**
	 *  Gets the build logging level.
	 *  @return the level of build logging
	 */
	public int getBuildLogLevel() {
		return m_loglevel ;
	}		
	/**
	 *  Sets the logging parameter which overwrites the setting in the preferences.
	 *
	 *  @param value the value for the logging level (between 0 and 3)
	 */
	public void setBuildLogLevel( int value ) {
		// Stored as given without the clamping initSuperPrefXML applies, and it replaces the level
		// read from the project settings during construction.
		m_loglevel = value ;
	}		
	/**
	 *  Starts the Document generator. Dependent to the schema and the GUI model
	 *  it creates a generic xml template, the html create form, html reply form,
	 *  html show form and the post XSL transformation.
	 *  @throws GeneratorException
	 */
	public void buildAll() throws GeneratorException  {
		// Each step runs in its own try block, so a failing step adds its localized message here
		// and the remaining steps still run.
		StringBuffer msgs = new StringBuffer() ;
		try {
			// Determines the form types that buildFormXSLs and getReferenceResourceFile iterate;
			// on failure m_FormTypes keeps its previous value.
			initFormTypes() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}

		try {
			// Returns at once when the constructor already parsed the schema; it only parses again
			// after setSchemaURL cleared the fields.
			initElementFields() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		try {
			initPropertiesFields() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		// Initialize m_refResource		
		try {
		    // Read before buildFormXSLs writes the file of the same name, so the reference holds
		    // the project's existing keys; every failure here is only logged and leaves the
		    // reference as it was.
		    m_refResource = getReferenceResourceFile() ;
		}
		catch (ResourceXMLDocumentCreator.IllegalStateException e) {
	        log.errorT("ResourceXMLDocumentCreator went into an unexpected state, when it encountered the element " 
	                +e.getMessage()+" in fallback resource file of project "+m_ProjectName) ;
		}
		catch (ResourceXMLDocumentCreator.UnexpectedElementException e) {
	        log.warningT("The element "+e.getMessage()+" was not expected at this position in fallback resource file of project "+m_ProjectName) ;
		}
		catch (ResourceXMLDocumentCreator.TextWithoutKeyException e) {
	        log.warningT("Fallback resource file of project "+m_ProjectName+" contains a TEXT tag without key.") ;
		}
		catch (XFResourceException e) {
            log.warningT("Cannot read fallback resource file of project "+m_ProjectName+":"+e.getMessage()) ;
		}
		catch (ParserConfigurationException e) {
            log.errorT("Cannot configure XML parser to parse fallback resource file of project "+m_ProjectName) ;
		}
		catch (SAXException e) {
            log.warningT("Error parsing fallback resource file of project "+m_ProjectName+":"+e.getMessage()) ;
		}
		catch (IOException e) {
            log.warningT("IOException parsing fallback resource file of project "+m_ProjectName+":"+e.getMessage()) ;
		}
		try {
			// The XSLs come before the preferences because loading the GUI models sets form
			// parameters, the show-form list and the required values on the inherited document
			// that buildFormPreferences serializes.
			buildFormXSLs( msgs ) ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		try {
			buildFormPreferences() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		boolean reposerror = false ;
		if( reposerror ) {
				msgs.append("   >>> ") ;
				msgs.append(resbund.getString("xmsg_check_project_options")) ;
				msgs.append("\n\n") ;
		}
		
		try {
			// The template and the post XSL depend only on the schema fields, not on the GUI
			// models.
			buildTemplateXML() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		try {
			buildPostXSL() ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		catch (GeneratorException e) {
			msgs.append(e.getMessage(m_locale)+"\n") ;
		}
		try {
			// Renames the project folder when its stored name differs from the project name, for
			// example only in letter case.
			testCaseInsensitive(getProjectName()) ;
		}
		catch (XFResourceException e) {
			msgs.append(e.getLocalizedMessage(m_locale)+"\n") ;
		}
		try {
			// Asks the forms service to drop its cached state for this project; any failure is
			// logged and does not fail the build.
			IXFService service =(IXFService) ResourceFactory.getInstance().getServiceFactory().getService("XMLFormsService");
			if (service != null)
				service.invalidateProjects(getProjectName());
			else 
				log.warningT("No XML Forms Service getService gives null!");
		} catch (Exception ex) {
			log.warningT("XML Forms Service reloadAllFormTypes call failed! Error was: "+ex.getMessage());
		}
		// Only thrown once every step has run, so all collected messages are reported together.
		if (msgs.length() > 0) {
			throw new GeneratorException("\n"+msgs.toString());
		}
	}

	/**
	 *  Creates and writes the POST XSL Transformation template
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildPostXSL() throws XFResourceException, GeneratorException  {
		// Parses the schema if it is not yet cached; without schema fields a
		// GeneratorException(NO_SCHEMA) stops the method before anything is written.
		initElementFields() ;
		InputStream is = genPostXSL() ;
		// The resource name is the postxsl preference, by default the project name plus
		// "-post.xsl", set in initSuperPrefXML.
		createOrUpdateResource(super.getPostXSL(), is) ;
		try {
			is.close() ;
		}
		catch (IOException e) {}
		// The DOM kept by genPostXSL is no longer needed once its bytes are written.
		if( m_PostXSLDocument != null ) {
			if( DESTROY_ENABLED ) m_PostXSLDocument.destroy() ;
			m_PostXSLDocument = null ;
		}
	}

	/**
	 *  Creates and writes a XML Test Data template according to the schema file.
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildTestDataXML() throws XFResourceException, GeneratorException  {
		initElementFields() ;
		InputStream is = genTemplateXML(true) ;
		// Same generator as the template but with the test data description, stored under the test
		// data name from the preferences.
		createOrUpdateResource(super.getTestData(), is) ;
		try {
			is.close() ;
		}
		catch (IOException e) {}
		if( m_TestDataXMLDocument != null ) {
			if( DESTROY_ENABLED ) m_TestDataXMLDocument.destroy() ;
			m_TestDataXMLDocument = null ;
		}
	}

	/**
	 *  Creates and writes a XML template according to the schema.
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildTemplateXML() throws XFResourceException, GeneratorException  {
		initElementFields() ;
		InputStream is = genTemplateXML() ;
		// Written under the create-template name from the preferences, by default the project name
		// plus "-template.xml".
		createOrUpdateResource(super.getCreateTemplate(), is) ;
		try {
			is.close() ;
		}
		catch (IOException e1) {}
		if( m_TemplateXMLDocument != null ) {
			if( DESTROY_ENABLED ) m_TemplateXMLDocument.destroy() ;
			m_TemplateXMLDocument = null ;
		}
	}

	/**
	 *  Creates and writes the FORM XSL Transformations according to the GUI model.
	 *  @param msgs The buffer, where the warnings should be stored.
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildFormXSLs( StringBuffer msgs ) throws XFResourceException, GeneratorException  {
		buildFormXSLs(msgs, null) ;
	}

	/**
	 *  Creates and writes the FORM XSL Transformations according to the GUI model.
	 *  @param msgs The buffer, where the warnings should be stored.
	 *  @param ftype the specified formtype          
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildFormXSLs( StringBuffer msgs, String ftype ) throws XFResourceException, GeneratorException  {
		// The GUI models must be loaded first, since both the resource XML and each XSL read the
		// controls from m_FormControls.
		initFormControls(ftype) ;
		// XML Resource Files
		InputStream resxml = genResourceXML(ftype) ;
		// A null stream means resource XML building is switched off or no form control was loaded.
		if( resxml != null ) {
			// Written as project name plus ".xml", the same file getReferenceResourceFile reads as
			// the reference on the next build.
			createOrUpdateResource(m_ProjectName+".xml", resxml);
			try {
				resxml.close();
			}
			catch (IOException e) {}
		}
        // A given form type builds only that form; without one every type in m_FormTypes is built,
        // which needs initFormTypes to have run.
        if (ftype != null) {
		    // Build single form
            buildFormXSL(ftype, msgs) ;
		} else {
		    // Build all forms
            Iterator it = m_FormTypes.iterator() ;
            while( it.hasNext() ) {
                String ft = (String) it.next() ;
				buildFormXSL(ft, msgs);
            }
		}
	}
	
	/**
	 *  Creates and writes one FORM XSL Transformation according to the GUI model.
	 *  @param ftype the specified formtype          
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	private void buildFormXSL(String ftype, StringBuffer msgs) throws XFResourceException, GeneratorException {
				// Form types starting with "List" also get the list heading template before their
				// XSL is written.
				if (ftype != null &&(ftype.startsWith("List"))) {
					InputStream is = genListHeadingXML();
					createOrUpdateResource(super.getListTemplate(), is);
					try {
						is.close();
					}
					catch (IOException e1) {
					}
					if (m_ListHeadingXMLDocument != null) {
						if (DESTROY_ENABLED)
							m_ListHeadingXMLDocument.destroy();
						m_ListHeadingXMLDocument = null ;
					}
				}
					// The XSL name comes from the inherited preferences; without one the type is
					// skipped with only a warning.
					if (super.getXSLName(ftype) != null) {
						InputStream is = genXSL(ftype, msgs);
						if (is == null) {
							log.warningT("No document generated for XSL type " + ftype);
							return;
						}
						createOrUpdateResource(super.getXSLName(ftype), is);
						if (m_XSLDocument != null) {
							if (DESTROY_ENABLED)
								m_XSLDocument.destroy();
						  m_XSLDocument = null ;
						}
						try {
							is.close();
						} catch (IOException e1) {
						}
					} else
						log.warningT("No XSL resource name for XSL type " + ftype);
	}

	/**
	 *  Creates and writes the form specific preferences.
	 *  @throws XFResourceException
	 *  @throws GeneratorException
	 */
	public void buildFormPreferences() throws XFResourceException, GeneratorException  {
		// Property File
		InputStream is = genPrefXML() ;
		// The name is the project name plus the pref extension, ".pref" unless the builder
		// preferences set another.
		createOrUpdateResource(m_ProjectName + m_PrefExtension, is) ;
		try {
			is.close() ;
		}
		catch (IOException e1) {}
		if( m_PrefLangXMLDocument != null ) {
			if( DESTROY_ENABLED ) m_PrefLangXMLDocument.destroy() ;
			m_PrefLangXMLDocument = null ;
		}
	}

	//----------------------------------------------------------
	//--------------------   private methods  ------------------
	//----------------------------------------------------------

	private InputStream genPostXSL() throws XFResourceException, GeneratorException {
		if( m_ElementFields == null ) initElementFields() ;
		// POST XSLDocument
		PostXSLDocument doc = new PostXSLDocument() ;
		m_PostXSLDocument = doc ;
		doc.setDocumentAuthor( m_Author ) ;
		doc.setDocumentCopyright( m_CopyRight ) ;
		doc.setDocumentDescription( m_PostDesc +" "+ m_ProjectName ) ;
		doc.setFieldList( m_ElementFields ) ;
		// Points at the schema below the root path without the temp directory: root R, project P
		// gives "R/P/P-Schema.xml".
		doc.setSchemaLocation(m_root_path+'/'+m_ProjectName+'/'+m_ProjectName+ m_SchemaPostfix);
		doc.setTargetNameSpaceAlias(m_TargetNameSpaceAlias) ;
		doc.setTargetNameSpaceURL(m_TargetNameSpaceURL) ;
		doc.setProjectName(m_ProjectName);
		doc.buildDocument() ;
		try {
			// Serialized in the document's own encoding; if the JVM does not support it, the
			// platform default encoding is used instead. The other generators follow the same
			// pattern.
			return new ByteArrayInputStream(doc.serialize().trim().getBytes( doc.getEncoding() )) ;
		} catch (java.io.UnsupportedEncodingException e) {
			return new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
		}
	}
	private InputStream genTemplateXML() throws XFResourceException, GeneratorException {
		return genTemplateXML(false) ;
	}
	private InputStream genTemplateXML(boolean istestdata) 
	                                        throws XFResourceException, GeneratorException {
		if( m_ElementFields == null ) initElementFields() ;
		TemplateXMLDocument doc = new TemplateXMLDocument() ;
		m_TemplateXMLDocument = doc ;
		doc.setDocumentAuthor( m_Author ) ;
		doc.setDocumentCopyright( m_CopyRight ) ;
		if( istestdata ) {
			doc.setDocumentDescription( m_TestDataDesc +" "+ m_ProjectName ) ;
		}
		else {
			doc.setDocumentDescription( m_TemplateDesc +" "+ m_ProjectName ) ;
		}
		if(m_TargetNameSpaceAlias != null && m_TargetNameSpaceURL != null) {
			doc.setNameSpaceAlias(m_TargetNameSpaceAlias);
			doc.setNameSpaceURL(m_TargetNameSpaceURL) ;
		}
		// The template root is the schema root element, or the project name when the schema gave
		// none.
		if (isEmpty (m_SchemaRootName))
			doc.setRootElement(m_ProjectName);
		else
			doc.setRootElement(m_SchemaRootName) ;
		doc.setElementFields( m_ElementFields ) ;
		doc.buildDocument() ;
		try {
			return new ByteArrayInputStream(doc.serialize().trim().getBytes( doc.getEncoding() )) ;
		} catch (java.io.UnsupportedEncodingException e) {
			return new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
		}
	}

	/**
	 * Serializes the inherited preferences document, that is this object, with everything the
	 * setters during construction and form loading put into it.
	 */
	private InputStream genPrefXML() {
		// Property XMLDocument
		super.buildDocument() ;
		try {
			return new ByteArrayInputStream(super.serialize().trim().getBytes( super.getEncoding() )) ;
		} catch (java.io.UnsupportedEncodingException e) {
			return new ByteArrayInputStream(super.serialize().trim().getBytes()) ;
		}
	}

	private InputStream genXSL( String ftype, StringBuffer sb )
	                                                throws GeneratorException {		
		// XSL XMLDocument
		CreateXSLDocument doc = new CreateXSLDocument(m_ProjectName, m_tmpDir) ;
		m_XSLDocument = doc ;
		doc.setProjectName(m_ProjectName) ;
		doc.setProjectDisplayName(this.getDisplayName()) ;
		doc.setSchemaRootName(m_SchemaRootName) ;
		doc.setXMLFormsURL(m_root_path);
		doc.setDocumentAuthor( m_Author ) ;
		doc.setDocumentCopyright( m_CopyRight ) ;
		doc.setDocumentDescription( ftype +" "+m_XSLDesc+" "+ m_ProjectName ) ;
		doc.setFormType( ftype ) ;
		doc.setElementFields( m_ElementFields ) ;
		doc.setPropertiesFields( m_propertiesFields ) ;
		doc.setBrowserControls(m_browserMap) ;
		doc.setXSLName(getXSLName(ftype)) ;
		doc.setListElement(getListElement()) ;
		doc.setListItemElement(getListItemElement()) ;
		doc.setResourceXML(m_ResourceXMLDocument) ;
		// An empty project image path, the default when the project settings have none, is passed
		// as null.
		String imgPath = "".equals(m_imagePath) ? null : m_imagePath ;
		doc.setProjectImagePath(imgPath) ;
		// The global image path is taken from the configuration manager when one exists, and an
		// empty value counts as no path.
		ConfigManager				scm	= ConfigManager.getInstance()		;
		String globalImagePath = null;
		if (scm != null) {
			globalImagePath	= scm.getXMLFormsPath()					;
			// empty string means null
			if(globalImagePath != null && "".equals(globalImagePath))
				globalImagePath	= null ;
		}
		doc.setGlobalImagePath(globalImagePath) ;
		if (!isEmpty(m_errorImg))
			doc.setErrorImageURL(m_errorImg);
 		if (!isEmpty(m_errorClass)) 
 			doc.setErrorClass(m_errorClass) ;
		 //add namespaces
		 doc.addNamespace("xf", "http://www.torberel.com/wcm/app/xmlforms");
		 doc.addNamespace("stringutils", "com.sap.security.core.server.csi.util.StringUtils");
		 if(m_TargetNameSpaceAlias != null && m_TargetNameSpaceURL != null)
		     doc.addNamespace(m_TargetNameSpaceAlias, m_TargetNameSpaceURL);
		// Only form types whose GUI model initFormControls could load have an entry here.
		if( m_FormControls.containsKey(ftype) ) {
			doc.setLogLevel(m_loglevel);
			doc.setHtmlOutput(m_htmloutput);
			// These window parameters were stored on the show and create XSL names by
			// initWindowOpenParameters while the GUI models were loaded.
			doc.setShowWindowParameters(getFormParameter(getShowXSL(), "openwinparams"));
			doc.setEditWindowParameters(getFormParameter(getCreateXSL(), "openwinparams"));
			IFormControl fc = (IFormControl) m_FormControls.get(ftype) ;
			doc.buildDocument( fc ) ;
			// Warnings from building this form go into the caller's buffer, which buildAll turns
			// into its final exception.
			String sl = doc.getBuildLog() ;
			if( sl!= null && sl.length() > 0 ) sb.append(sl+"\n") ;
			try {
				return new ByteArrayInputStream(doc.serialize().trim().getBytes( doc.getEncoding() )) ;
			} catch (java.io.UnsupportedEncodingException e) {
				return new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
			}
		}
		else {
			log.warningT("XSL document type "+ftype+" has no controls! Nothing build.") ;
			// A form type with no loaded control ends in GeneratorException(NO_CONTROLS), and no XSL is
			// written for it.
			throw new GeneratorException(GeneratorException.NO_CONTROLS, m_ProjectName+ftype+".xsl") ;
		}
	}

	private InputStream genListHeadingXML () {
		// list heading XMLDocument
		XMLDocument doc = new XMLDocument() ;
		m_ListHeadingXMLDocument = doc ;
		doc.setDocumentAuthor( m_Author ) ;
		doc.setDocumentCopyright( m_CopyRight ) ;
		doc.setDocumentDescription(m_ListHeadingDesc+" " + m_ProjectName);
		if(m_TargetNameSpaceAlias != null && m_TargetNameSpaceURL != null) {
			doc.addNamespace(m_TargetNameSpaceAlias, m_TargetNameSpaceURL);
		}
		doc.setNameSpaceAlias("xf") ;
		doc.setNameSpaceURL("http://www.torberel.com/wcm/app/xmlforms") ;
		// A leading namespace alias is stripped, so "xf:P_list" builds the element "P_list"; a
		// name starting with ":" is kept as is.
		if (super.getListElement().indexOf(":") > 0){
		    // starts with namespace alias? ? remove
		    doc.buildDocument( super.getListElement().substring(getListElement().indexOf(":")+1));
		        }
		else	
			doc.buildDocument( super.getListElement() );
		try {
			return new ByteArrayInputStream(doc.serialize().trim().getBytes( doc.getEncoding() )) ;
		} catch (java.io.UnsupportedEncodingException e) {
			return new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
		}
	}
	
/**
 * Returns null when building is switched off or no controls are loaded, which
 * createOrUpdateResource treats as nothing to write; otherwise it collects keys for every form, or
 * only for ftype when given.
 */
private InputStream genResourceXML ( String ftype ) {
	// resource XMLDocument
	if( !m_buildResourceXML ) return null ;
	if( m_FormControls == null || m_FormControls.isEmpty() ) return null ;
	ResourceXMLDocument doc = new ResourceXMLDocument() ;
	m_ResourceXMLDocument = doc ;
	// Only in RESKEY_MODE_NEWCONTROLS does the new document get the project's existing resource
	// file as reference.
	if (m_resKeyMode == RESKEY_MODE_NEWCONTROLS) {
		doc.setReference(m_refResource);
	}
	doc.setDocumentAuthor( m_Author ) ;
	doc.setDocumentCopyright( m_CopyRight ) ;
	doc.setDocumentDescription( m_ResourceDesc+ " " + m_ProjectName ) ;
	doc.setProject(m_ProjectName);
	doc.setResponsible(m_Author);
	// The project display name gets one global key, tit_global_displayName, or
	// lbl_global_displayName in old mode, and is always marked for translation.
	if (getDisplayName() != null && !"".equals(getDisplayName())) {
		if (m_resKeyMode == RESKEY_MODE_OLD) {
			doc.addResource("lbl_global_displayName", getDisplayName(), checkIgnoreLabels("true", getDisplayName()));
		} else {
			doc.addResource("tit_global_displayName", getDisplayName(), checkIgnoreLabels("true", getDisplayName()));
		}
	}
	// An empty or null form type means all loaded forms contribute their keys.
	if( isEmpty(ftype) ) {
		Iterator it = m_FormControls.keySet().iterator() ;
		while( it.hasNext() ) {
			String key = (String) it.next() ;
			IFormControl fc = (IFormControl) m_FormControls.get( key ) ;
			String guid = fc.getAttribute("id") ;
			// Reset for each form so the group state of the previous form tree does not carry
			// over.
			insideControlSelector = false ;
			findLabels(fc, doc) ;
			// add display name of form
			String caption = fc.getAttribute("displayName") ;
			String check = fc.getAttribute("translate_displayName") ;
			// The form caption is added when it is non-empty or explicitly marked for translation;
			// a form with id "abc" gets "tit_global_abc_dn", or "lbl_global_abc_dn" in old mode.
			if( "true".equals(check) || (caption != null && !"".equals(caption))) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					doc.addResource("lbl_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
				} else {
					doc.addResource("tit_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
				}
			}
		} // end of while( it.hasNext() )
	} // end of if( ftype )
	else {
	    IFormControl fc = (IFormControl) m_FormControls.get(ftype) ;
	    if( fc != null ) {
			String guid = fc.getAttribute("id") ;
			findLabels((IFormControl) m_FormControls.get( ftype ), doc) ;
			// add display name of form
			String caption = fc.getAttribute("displayName") ;
			String check = fc.getAttribute("translate_displayName") ;
			if( "true".equals(check) || (caption != null && !"".equals(caption))) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					doc.addResource("lbl_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
				} else {
					doc.addResource("tit_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
				}
			}
	    }

	}
	doc.buildDocument() ;
	try {
		return new ByteArrayInputStream(doc.serialize().trim().getBytes( doc.getEncoding() )) ;
	} catch (java.io.UnsupportedEncodingException e) {
		return new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
	}
} // end of private void genResourceXML ()

/**
 * Shared by the recursive findLabels calls: set on entering a groupbox of class groupcontrol and
 * cleared on leaving it, so output controls below it are treated as labels.
 */
private boolean insideControlSelector = false ; // true while inside a group control

/**
 * Walks one control tree depth first and adds a key for each caption, hint, title, link text and
 * item, each prefixed by text kind and key mode; the result is the OR of every addResource result,
 * including those of all children.
 */
private boolean findLabels( IFormControl fc, ResourceXMLDocument doc ) {
	boolean ret = false ;
	// Track whether the control lies inside a group control
	if( fc.getType() == IFormControl.TYPE_GROUPBOX
	    && "groupcontrol".equals(fc.getAttribute("class")) ) {
		insideControlSelector = true ;
	}
	// Controls without an ID add no keys but their children are still visited; longer IDs are cut
	// to 13 characters, so "customerAddressLine1" becomes "customerAddre" and IDs alike in their
	// first 13 characters share keys.
	if( fc.getID() != null && fc.getID().length() > 0 ) {
		// ID
		String id = fc.getID() ;
		// shorten long ID's to 13 characters
		if (id.length() > 13)
			id = id.substring (0,13);
		if( fc.getAttribute("caption") != null ) {
			String cap, check ;
		switch( fc.getType() ) {
			// Output controls bound by schemaRef or propertyRef are skipped unless they lie inside
			// a group control or are marked for translation. In new modes the prefix is lbl_ for a
			// linkedControl, lnk_ for an href, otherwise msg_; an output with href "x" and id
			// "info" gives "lnk_info".
			case IFormControl.TYPE_OUTPUT :
				String prefix;
				cap = fc.getAttribute("caption") ;
				check = fc.getAttribute("translate_caption");
				// Labels of bound controls are only added inside a group control
				// or when explicitly marked for translation.
				if ( insideControlSelector || "true".equals(check) 
					 || (isEmpty(fc.getAttribute("schemaRef")) && isEmpty(fc.getAttribute("propertyRef"))) ) {	    
					if (!isEmpty(cap)) {
						if (m_resKeyMode == RESKEY_MODE_OLD) {
							prefix = "lbl_"; 
						} else {
							// Control specifc resource keys
							if (isEmpty(fc.getAttribute("linkedControl"))) {
								if (isEmpty(fc.getAttribute("href"))) {
									prefix = "msg_";
								} else {
									// Control is a link
									prefix = "lnk_";
								}
							} else {
								prefix = "lbl_";
							}
						}
						ret |= doc.addResource( prefix+""+id, cap, checkIgnoreLabels(check, cap) ) ;
					}
				}
				break ;
			// Plain text boxes carry no key; only the browser class adds its caption, as a but_
			// key in new modes.
			case IFormControl.TYPE_TEXTBOX :
					// Only browser-class controls of TYPE_TEXTBOX carry a translatable caption.
					if( "browser".equals(fc.getAttribute("class")) ) {
						String cap1 = fc.getAttribute("caption") ;
						String check1 = fc.getAttribute("translate_caption") ;
						if( !isEmpty(cap1) ) {
							if (m_resKeyMode == RESKEY_MODE_OLD) {
								ret |= doc.addResource("lbl_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
							} else {
								ret |= doc.addResource("but_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
							}
						}
					}
				break;
			// Button captions get the but_ prefix in new modes, so id "send" gives "but_send"; old
			// mode uses "lbl_send".
			case IFormControl.TYPE_BUTTON :
				cap = fc.getAttribute("caption") ;
				check = fc.getAttribute("translate_caption") ;
				if( !isEmpty(cap) ) {
					if (m_resKeyMode == RESKEY_MODE_OLD) {
						ret |= doc.addResource( "lbl_"+id, cap, checkIgnoreLabels(check, cap) ) ;
					} else {
						ret |= doc.addResource( "but_"+id, cap, checkIgnoreLabels(check, cap) ) ;
					}
				}
				break ;
			// TYPE_FORM controls contribute no caption key. Their hint, title and other texts below
			// are still collected.
			case IFormControl.TYPE_FORM : 
				break ;
			// The class attribute separates radio sets, whose captions get rbl_, from checkbox
			// sets, whose captions get ckl_; old mode uses lbl_ for both.
			case IFormControl.TYPE_CHECKBOX :
				if( "radio".equals(fc.getAttribute("class")) ) {
					// radio set control
					cap = fc.getAttribute("caption") ;
					check = fc.getAttribute("translate_caption") ;
					if( !isEmpty(cap) ) {
						if (m_resKeyMode == RESKEY_MODE_OLD) {
							ret |= doc.addResource("lbl_"+id, cap, checkIgnoreLabels(check, cap)) ;
						} else {
							ret |= doc.addResource("rbl_"+id, cap, checkIgnoreLabels(check, cap)) ;
						}
					}
				}
				else {
					// checkbox set control
					String cap1 = fc.getAttribute("caption") ;
					String check1 = fc.getAttribute("translate_caption") ;
					if( !isEmpty(cap1) ) {
						if (m_resKeyMode == RESKEY_MODE_OLD) {
							ret |= doc.addResource("lbl_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
						} else {
							ret |= doc.addResource("ckl_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
						}
					}
				}
				break ;
			// All other control types keep the lbl_ prefix in every mode.
			default :
				String cap1 = fc.getAttribute("caption") ;
				String check1 = fc.getAttribute("translate_caption") ;
				if( !isEmpty(cap1) ) {
					if (m_resKeyMode == RESKEY_MODE_OLD) {
						ret |= doc.addResource("lbl_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
					} else {
						ret |= doc.addResource("lbl_"+id, cap1, checkIgnoreLabels(check1, cap1)) ;
					}
				}
		}
		}
		// Hints get the H_ infix; a control with id "start", class "tsdate" and a hint also gets
		// "_date___" and "_time___" keys with the same text, as "msg_H_start",
		// "msg_H_start_date___" and "msg_H_start_time___".
		if( fc.getAttribute("hint") != null ) {
			if( !isEmpty(fc.getAttribute("hint")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_H_"+id, fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
				} else {
					ret |= doc.addResource("msg_H_"+id, fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
				}
				//date and time hints for date fields
				if (fc.getAttribute("class") != null)  {
					if (fc.getAttribute("class").startsWith("ts")) {
						if (m_resKeyMode == RESKEY_MODE_OLD) {
							ret |= doc.addResource("lbl_H_"+id+"_date___", fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
							ret |= doc.addResource("lbl_H_"+id+"_time___", fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
						} else {
							ret |= doc.addResource("msg_H_"+id+"_date___", fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
							ret |= doc.addResource("msg_H_"+id+"_time___", fc.getAttribute("hint"), checkIgnoreLabels(fc.getAttribute("translate_hint"), fc.getAttribute("hint")) );
						}
					}
				}
			}
		}
		// Titles, link descriptions and alternates use the tol_ prefix in new modes with the
		// infixes T_, LD_ and A_; each is added only when non-empty and takes its own translate_
		// attribute.
		if( fc.getAttribute("title") != null ){
			if( !isEmpty(fc.getAttribute("title")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_T_"+id, fc.getAttribute("title"), checkIgnoreLabels(fc.getAttribute("translate_title"), fc.getAttribute("title")) );
				} else {
					ret |= doc.addResource("tol_T_"+id, fc.getAttribute("title"), checkIgnoreLabels(fc.getAttribute("translate_title"), fc.getAttribute("title")) );
				}
			}
		}
		if( fc.getAttribute("title_date") != null ){
			if( !isEmpty(fc.getAttribute("title_date")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_T_"+id+"_date___", fc.getAttribute("title_date"), checkIgnoreLabels(fc.getAttribute("translate_title_date"), fc.getAttribute("title_date")) );
				} else {
					ret |= doc.addResource("tol_T_"+id+"_date___", fc.getAttribute("title_date"), checkIgnoreLabels(fc.getAttribute("translate_title_date"), fc.getAttribute("title_date")) );
				}
			}
		}
		if( fc.getAttribute("title_time") != null ){
			if( !isEmpty(fc.getAttribute("title_time")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_T_"+id+"_time___", fc.getAttribute("title_time"), checkIgnoreLabels(fc.getAttribute("translate_title_time"), fc.getAttribute("title_time")) );
				} else {
					ret |= doc.addResource("tol_T_"+id+"_time___", fc.getAttribute("title_time"), checkIgnoreLabels(fc.getAttribute("translate_title_time"), fc.getAttribute("title_time")) );
				}
			}
		}
		
		if( fc.getAttribute("linkdesc") != null ) {
			if( !isEmpty(fc.getAttribute("linkdesc")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_LD_"+id, fc.getAttribute("linkdesc"), checkIgnoreLabels(fc.getAttribute("translate_linkdesc"), fc.getAttribute("linkdesc")) );
				} else {
					ret |= doc.addResource("tol_LD_"+id, fc.getAttribute("linkdesc"), checkIgnoreLabels(fc.getAttribute("translate_linkdesc"), fc.getAttribute("linkdesc")) );
				}
			}
		}
		
		if( fc.getAttribute("alternate") != null ) {
			if( !isEmpty(fc.getAttribute("alternate")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_A_"+id, fc.getAttribute("alternate"), checkIgnoreLabels(fc.getAttribute("translate_alternate"), fc.getAttribute("alternate")) );
				} else {
					ret |= doc.addResource("tol_A_"+id, fc.getAttribute("alternate"), checkIgnoreLabels(fc.getAttribute("translate_alternate"), fc.getAttribute("alternate")) );
				}
			}
		}
		if( fc.getAttribute("linkdesc_date") != null ) {
			// for date fields
			if( !isEmpty(fc.getAttribute("linkdesc_date")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_LD_"+id+"_date___", fc.getAttribute("linkdesc_date"), checkIgnoreLabels(fc.getAttribute("translate_linkdesc_date"), fc.getAttribute("linkdesc_date")) );
				} else {
					ret |= doc.addResource("tol_LD_"+id+"_date___", fc.getAttribute("linkdesc_date"), checkIgnoreLabels(fc.getAttribute("translate_linkdesc_date"), fc.getAttribute("linkdesc_date")) );
				}
			}
		}
		// Date and time button texts reuse the plain ID with a "_date___" or "_time___" suffix,
		// for example "but_start_date___".
		if( fc.getAttribute("buttontext_date") != null ) {
			// for date fields
			if( !isEmpty(fc.getAttribute("buttontext_date")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_"+id+"_date___", fc.getAttribute("buttontext_date"), checkIgnoreLabels(fc.getAttribute("translate_buttontext_date"), fc.getAttribute("buttontext_date")) );
				} else {
					ret |= doc.addResource("but_"+id+"_date___", fc.getAttribute("buttontext_date"), checkIgnoreLabels(fc.getAttribute("translate_buttontext_date"), fc.getAttribute("buttontext_date")) );
				}
			}
		}
		if( fc.getAttribute("buttontext_time") != null ) {
			// for time fields
			if( !isEmpty(fc.getAttribute("buttontext_time")) ) {
				if (m_resKeyMode == RESKEY_MODE_OLD) {
					ret |= doc.addResource("lbl_"+id+"_time___", fc.getAttribute("buttontext_time"), checkIgnoreLabels(fc.getAttribute("translate_buttontext_time"), fc.getAttribute("buttontext_time")) );
				} else {
					ret |= doc.addResource("but_"+id+"_time___", fc.getAttribute("buttontext_time"), checkIgnoreLabels(fc.getAttribute("translate_buttontext_time"), fc.getAttribute("buttontext_time")) );
				}
			}
		}
		// For Radio, Checkbox, Listcbox and Select ItemList
		ret |= findOptionLabels( fc, doc ) ;
	}
	// Children are visited whether or not this control had an ID, so keys of nested controls are
	// found below ID-less containers.
	if( fc.getChildren() != null ) {
		Iterator it = fc.getChildren().iterator() ;
		while( it.hasNext() ) {
			IFormControl child = (IFormControl) it.next() ;
			ret |= findLabels( child, doc ) ;
		}
	}
	// Leaving the group control clears the flag that was set when entering it at the top of this
	// method.
	if( fc.getType() == IFormControl.TYPE_GROUPBOX
	    && "groupcontrol".equals(fc.getAttribute("class")) ) {
		insideControlSelector = false ;
	}
	return ret ;
}

/**
 *  For Radio, Checkbox, Listbox and Select ItemList
 */
private boolean findOptionLabels( IFormControl fc, ResourceXMLDocument doc ) {
	// Adds one key per item display name of a radio, checkbox or select list and ORs together what
	// addResource reports.
	boolean ret = false ;
	// Controls without items contribute nothing.
	if( fc.getItemList() == null || fc.getItemList().isEmpty() ) return ret ;
	String id = fc.getID() ;
	Iterator it = fc.getItemList().iterator() ;
	// The index counts every item, including ones with an empty display name, so keys follow item
	// positions: items "Yes", "", "No" on id "q" give "lst_q_1" and "lst_q_3". The full ID is used
	// here, not the 13-character form.
	int i = 1 ;
	while( it.hasNext() ) {
		IValueItem item = (IValueItem) it.next() ;
		String dn = item.getDisplayName() ;
		if( !isEmpty(dn) ) {
			if (m_resKeyMode == RESKEY_MODE_OLD) {
				ret |= doc.addResource( "lbl_"+id+"_"+String.valueOf(i), dn, checkIgnoreLabels(item.getTranslateDisplayName(), dn) ) ;
			} else {
				ret |= doc.addResource( "lst_"+id+"_"+String.valueOf(i), dn, checkIgnoreLabels(item.getTranslateDisplayName(), dn) ) ;
			}
		}
		i++ ;
	}
	return ret ;
}

/**
 * Returns true when a label should be marked as not to translate. An explicit "false" gives true
 * and an explicit "true" gives false before any pattern is checked; a null label gives false;
 * otherwise a full match against any skip pattern, such as "\d+" against "42", gives true.
 */
private boolean checkIgnoreLabels(String translate, String lbl) {
	// explicitly marked as not to translate
	if ("false".equals(translate)) {
		return true;
	}
	// explicitly marked for translation
	if ("true".equals(translate)) {
		return false;
	}
	if (lbl == null) {
		return false;
	}
	// Default Behavior check pattern list
	Iterator it = m_localisationIgnore.iterator();
	while(it.hasNext()) {
		Pattern p = (Pattern) it.next();
		if (p.matcher(lbl).matches()) {
			return true;
		}
	}
	return false;
}
/**
 *  Initializes the XML preference file
 */
private void initSuperPrefXML() throws XFResourceException {
	// Project settings are optional; without the settings file an empty preferences object is
	// used, so every value below falls back to its default.
	XMLPreferences pprefs = getProjectPreferences(m_ProjectName);
	if (pprefs != null) {
		// Values are read from below the Properties root of the project settings file.
		pprefs.setRoot("Properties") ;
	} else {
		pprefs = new XMLPreferences();
	}
	// The root name used for default list elements falls back to the project name when the schema
	// gave no root element.
	String rootname = m_SchemaRootName;
	if (isEmpty(rootname))
		rootname = m_ProjectName;
	super.setFormName(m_ProjectName);
	
	String value = null;
	value = pprefs.get ("author");
	if (isEmpty(value))
		value = m_Author;
	super.setDocumentAuthor(value) ;
	value = pprefs.get ("useguids");
	if (!isEmpty(value)) {
	    super.setUseGUIDMapping(Boolean.valueOf(value));
    }
	value = pprefs.get ("copyright");
	if (isEmpty(value))
		value = m_CopyRight;
	super.setDocumentCopyright( value ) ;
	value = pprefs.get ("description");
	if (isEmpty(value))
		value = m_PrefDesc +" " + m_ProjectName;
	super.setDocumentDescription(value) ;	
	value = pprefs.get ("title");

	if (!isEmpty(value)) super.setDisplayName(value);
	// Namespace prefix for the default list item element, empty when no target namespace alias is
	// set.
	String ns = PrefXMLDocument.isEmpty(m_TargetNameSpaceAlias)? "" : m_TargetNameSpaceAlias+":" ;
	value = pprefs.get ("creattemplate");

	if (isEmpty(value))
		value = 	m_ProjectName+m_XMLTemplatePostfix;
	super.setCreateTemplate(value);
	value = "";
	if (isEmpty(value))
		value = 	m_ProjectName+m_XMLTestDataPostfix;
	super.setTestData(value) ;
	// A value not ending in ".xsl" is passed through the inherited getXSLName, the same mapping
	// used for form types; the list and show XSL settings below are handled the same way.
	value = pprefs.get ("editxsl");
	if (isEmpty(value))
		value = m_ProjectName+ m_XSLCreatePostfix;
	else if( !value.endsWith(".xsl") )
		value = getXSLName(value) ;
	super.setCreateXSL(value) ;
	// With alias "ns" and schema root "Person" the defaults are "ns:Person" for the list item and
	// "xf:Person_list" for the list element.
	value = pprefs.get ("listitemelement");
	if (isEmpty(value))
		value = 			ns+rootname;
	super.setListItemElement(value);
	value = pprefs.get ("listelement");
	if (isEmpty(value))
		value = "xf:"+	rootname+"_list";
	super.setListElement(value);
	value = pprefs.get ("listtemplate");
	if (isEmpty(value))
		value = 			m_ProjectName+ m_XMLListTemplatePostfix; // Relative URL to Template from XML Form project dir
	super.setListTemplate(value);
	value = pprefs.get ("listxsl");
	if (isEmpty(value))
		value = m_ProjectName+ m_XSLListCreatePostfix;
	else if( !value.endsWith(".xsl") )
		value = getXSLName(value) ;
	super.setListCreateXSL(value);
	value = pprefs.get ("listshowxsl");
	if (isEmpty(value))
		value = m_ProjectName+ m_XSLListShowPostfix;
	else if( !value.endsWith(".xsl") )
		value = getXSLName(value) ;
	super.setListShowXSL(value);
	value = pprefs.get ("postext");
	if (isEmpty(value))
		value = m_DefaultPostExtension;
	super.setPostExt(value) ;
	value = pprefs.get ("postmimetype");
	if (isEmpty(value))
		value = m_DefaultPostMimeType;
	super.setPostMimeTyp(value);
	value = pprefs.get ("postpath");
	if (!isEmpty(value)) 
			super.setPostPath(value);
	value = pprefs.get ("resourcetype");
	if (isEmpty(value))
		value = "";
	super.setResType(value);	
	value = pprefs.get ("posttestpath");
	if (!isEmpty(value)) 
		super.setPostTestPath(value);
	value = pprefs.get ("postxsl");
	if (isEmpty(value))
		value = m_ProjectName+ m_XSLPostPostfix;
	super.setPostXSL(value) ;
	
	value = pprefs.get ("respondxsl");
	// not set per default
	super.setRespondXSL(value);
		
	value = pprefs.get ("showxsl");		
	if (isEmpty(value))
		value = m_ProjectName+ m_XSLShowPostfix;
	else if( !value.endsWith(".xsl") )
		value = getXSLName(value) ;		
	super.setShowXSL(value);
	value = pprefs.get ("templatepath");
	if (isEmpty(value))
		value = getProjectURL();
	super.setTemplatesPath(value);
	value = pprefs.get ("langresourceext");
	if (isEmpty(value))
		value = m_DefaultLangResExtension;
	super.setLangResourceExt(value);	
	// The error image and error class are passed to the XSL documents only when non-empty; the
	// image path may be empty, which genXSL turns into null.
	m_errorImg = pprefs.get ("errorImg");
	m_errorClass = pprefs.get ("errorclass");	
	value = pprefs.get ("imagePath");
	if (value == null)
		value = "";
	m_imagePath = value;
	// Clamped to 0..3: "7" gives 3, "-2" gives 0, and a missing or non-numeric value gives 1.
	value = pprefs.get ("buildloglevel");	
	if( !isEmpty(value)) {
		try {
			m_loglevel = Integer.parseInt(value);
			if (m_loglevel > 3) {
				m_loglevel = 3;
			}
			else if (m_loglevel < 0) {
				m_loglevel = 0;
			}
		}
		catch (NumberFormatException ex) {
			m_loglevel = 1;
		}
	} 
	else {
		m_loglevel = 1;
	}		
 
	// A missing value makes Integer.parseInt throw NumberFormatException, so a missing value gives
	// 0 like a non-numeric one; "5" is clamped to 2.
	value = pprefs.get ("htmloutput");
	try {
		m_htmloutput = Integer.parseInt(value);
		if (m_htmloutput < 0) {
			m_htmloutput = 0;
		}
		if (m_htmloutput > 2) {
			m_htmloutput = 2;
		}
	} catch (NumberFormatException e) {
		m_htmloutput	= 0;
	}
	// The parsed number is not range-checked; any value other than 1 selects the control-specific
	// prefixes, and only 0 also uses the reference resource.
	value = pprefs.get ("resKeyMode");	
	if( !isEmpty(value)) {
		try {
			m_resKeyMode = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			m_resKeyMode	= RESKEY_MODE_NEWCONTROLS;
		}
	} else {
		// default mode
		m_resKeyMode = RESKEY_MODE_NEWCONTROLS;
	}
	
}

/**
* get properties from the project settings file
* 
*/ 
private XMLPreferences getProjectPreferences (String pname) throws XFResourceException {
	// Reads the project-name plus "-ProjectSettings.xml" file below the project URL; returns null
	// for an empty name, a missing file or a parse or read error, which initSuperPrefXML treats as
	// no settings.
	XMLPreferences prefs = null;
	if (pname != null && pname.length() > 0) {
		InputStream is = null ;
		try {
			is = getResourceContent(getProjectURL()+'/'+
					                                     m_ProjectName+"-ProjectSettings.xml");
			if( is == null ) return null ;
			prefs = new XMLPreferences();
			// The stream is closed in the finally block on every path, including after a parse
			// error.
			prefs.add(is);
		} catch (SAXException e) {
		   log.warningT("could not parse properties. Using defaults!!") ;
		   return null ;
		} catch (IOException e) {
			log.warningT("no project properties found. Using defaults!!") ;
			return null ;

		} finally {
			try {
				if( is != null ) is.close();
			}
			catch (IOException e1) {}
		}
     }
	return prefs;
}

private void createOrUpdateResource( String ResName, InputStream is) 
				throws XFResourceException, GeneratorException {
	createOrUpdateResource(ResName, is, true) ;
}

private void createOrUpdateResource( String ResName, InputStream is, boolean withtmp) 
										throws XFResourceException, GeneratorException {
	// A null stream is skipped silently, which is how a disabled resource XML build ends up
	// writing nothing.
	if( is == null ) return ;
	IXFBuilderResource res = null ;
	String url = getProjectURL(withtmp)+"/"+ResName ;
	// The URL is the project URL, by default with the temp directory, plus the resource name; if
	// no resource comes back the write fails with ERR_RESUPDATE.
	res = m_ResHandler.getResource(url, true);
	if( res != null ) {
		String name = res.getName() ;
		// When the stored name differs from the requested one, for example only in letter case,
		// the resource is renamed to the requested name first.
		if( !ResName.equals(name) ) res.rename(ResName) ;
		// Every generated file is stored as text/xml, whatever its extension.
		res.setMimeType( "text/xml" ) ;
		res.setContent( is ) ;
	}
	else {
		log.errorT("resource "+url+" not found or not created") ;
		throw new GeneratorException(GeneratorException.ERR_RESUPDATE,url) ;
	}
}

/**
 * Returns null, with a warning, when the resource does not exist or cannot be loaded; a returned
 * stream must be closed by the caller.
 */
private InputStream getResourceContent(String URI) throws XFResourceException {
	if( m_ResHandler.existResource(URI) ) {
		// get resource
		IXFBuilderResource res = m_ResHandler.getResource(URI, false);
		if( res == null ) {
			log.warningT("resource \""+URI.trim()+"\" could not be loaded !!!") ;
			return null ;
		}
		return res.getContentStream();
	}
	log.warningT("resource \""+URI.trim()+"\" does not exist !!!") ;
	return null ;
}

private void initElementFields() throws XFResourceException, GeneratorException {
	// Cached: the schema is parsed only once until setSchemaURL clears the fields.
	if( m_ElementFields != null ) return ;
	SchemaParse sp = new SchemaParse() ;
	InputStream is = getResourceContent( getSchemaURL() ) ;
	try {
		m_ElementFields = sp.getElementFieldList(is ) ;
	}
	finally {
		try {
			if( is != null ) is.close() ;
		}
		catch (IOException e1) {}
	}
	// An unreadable schema or one without fields ends in GeneratorException(NO_SCHEMA); the
	// constructor lets this escape, buildAll records it as a message.
	if( m_ElementFields == null || m_ElementFields.isEmpty() || m_ElementFields.getFirst() == null ) {
		throw new GeneratorException( GeneratorException.NO_SCHEMA ) ;
	}
    // The first parsed field is taken as the schema root; its name becomes the schema root name
    // and, when non-empty, the form name.
    IElementField ef = (IElementField) m_ElementFields.getFirst() ;
    m_SchemaRootName = ef.getName() ;
	if( !isEmpty(m_SchemaRootName) ) super.setFormName(m_SchemaRootName);
}

private void initPropertiesFields() throws XFResourceException, GeneratorException {
	// Cached like the element fields, but an empty result is accepted without an exception.
	if( m_propertiesFields != null ) return ;
	SchemaParse sp = new SchemaParse() ;
	InputStream is = getResourceContent( getPropertiesURL() ) ;
	try {
		m_propertiesFields = sp.getElementFieldList(is ) ;
	}
	finally {
		try {
			if( is != null ) is.close() ;
		}
		catch (IOException e1) {}
	}
}

private void initFormControls( String ftype ) throws XFResourceException  {
	// The map is kept between calls, while the show-form list and the required value sets start
	// empty on every call.
	if( m_FormControls == null ) m_FormControls = new HashMap() ;
	m_showForms = "" ;
	requiredSchemaValues = new HashSet() ;
	requiredPropertyValues = new HashSet() ;
	// if given ftype will be set independent
	// from preferences list.
	if( ftype != null ) {
		// A single requested type is parsed only once and, unlike the loop below, does not update
		// the required values or the show-form list.
		if( m_FormControls.containsKey(ftype) ) return ;
		IFormControl fc = initFormControl(ftype) ;
		if( fc != null ) {
		    findRequiredValues(fc) ;
		    m_FormControls.put( ftype, fc ) ;
		}
		return ;
	}
	// Every configured type is parsed again and replaces its previous entry; types without a GUI
	// model file get no entry.
	Iterator it = m_FormTypes.iterator() ;
	while( it.hasNext() ) {
		String form = (String)it.next() ;
		IFormControl fc = initFormControl(form) ;
		if( fc != null ) {
		    findRequiredValues(fc) ;
		    m_FormControls.put( form, fc ) ;
		}
	}
	// Joined only after all forms were walked, so the inherited preferences receive the union of
	// all forms' required values.
	updateRequiredValues() ;
	super.setShowForms(m_showForms) ;
}

private IFormControl initFormControl( String ftype ) throws XFResourceException {
	// Returns null when the GUI model file for this type is missing, so the caller leaves the type
	// out.
	String guimurl = getGUIModelURL(ftype);
	InputStream is = getResourceContent( guimurl );
	if( is == null )  return null ;
	GUIModelParse gmp = new GUIModelParse() ;
	IFormControl fc ;
	try {
		fc = gmp.getFormControls(is ) ;
	}
	finally {
		try {
			is.close();
		}
		catch (IOException e) {}
	}
	// window open parameters and HTML fragment for the form's XSL
	initWindowOpenParameters(getXSLName(ftype), fc);
	initHTMLFragment(getXSLName(ftype), fc);
	// form GUID as form parameter
	String guid =fc. getAttribute("id");
	super.setFormParameter(getXSLName(ftype),"formguid", guid) ;
	// Show forms are listed as "xslName:caption"; without a displayName the caption is the XSL
	// name without ".xsl", so "X.xsl" gives "X.xsl:X", and a second form is appended after a ";".
	if( "showform".equalsIgnoreCase(fc.getAttribute("class")) ) {
		if( m_showForms.length() > 0 ) m_showForms = m_showForms + ";";
		String guimname = getXSLName(ftype);
		String caption = fc.getAttribute("displayName") ;
		if (caption == null || "".equals(caption)) {
		    caption = guimname ;
		    if( caption.endsWith(".xsl") )
		        caption = caption.substring(0, caption.length()-4) ;
		}
		m_showForms = m_showForms + guimname + ":" + caption ;
	}
	return fc ;
}

private void initPreferences() throws XFResourceException {
	// Builder-wide preferences come from DocumentGenerator.xml in the configuration folder;
	// without it every postfix, label and description keeps its field default.
	InputStream in = getResourceContent(m_root_path+"/"+Global.getProperty("ConfigDir")+"/DocumentGenerator.xml") ;
	if( in == null ) return ;
	m_XMLPreferences = new XMLPreferences() ;
	try {
		m_XMLPreferences.add(in) ;
	}
	catch (IOException e) {
		log.warningT("document builder preference reading failed for "+getProjectURL()+"/DocumentGenerator.xml"+
											". Error was: "+e.getMessage()) ;
	}
	catch (SAXException e) {
		log.warningT("document builder preference reading failed for "+getProjectURL()+"/DocumentGenerator.xml"+
											". Error was: "+e.getMessage()) ;
	}
	try {
		in.close() ;
	}
	catch (IOException e) {}
	// Mapping runs even after a read error, using whatever values were added before it.
	mapPreferences() ;
}

private void mapPreferences() {
	// All keys are read below the documentgenerator root; if it holds no value at all, every
	// default stays.
	m_XMLPreferences.setRoot("documentgenerator");
	if (!m_XMLPreferences.existsAnyValueForCurrentRoot()) {
		return ;
	}
	String value = null;
	value = m_XMLPreferences.get("form_types");
	// Each setting replaces its default only when it is non-empty.
	if (!PrefXMLDocument.isEmpty(value)) {
		m_FormTypesString = value ;
	}
	value = m_XMLPreferences.get("schema_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_SchemaPostfix = value ;
	}
	value = m_XMLPreferences.get("properties_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_propertiesPostfix = value ;
	}
	value = m_XMLPreferences.get("guimodel_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_GUIModelPostfix = value ;
	}
	value = m_XMLPreferences.get("guimodellist_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ListGUIModelPostfix = value ;
	}
	value = m_XMLPreferences.get("xslpost_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLPostPostfix = value ;
	}
	value = m_XMLPreferences.get("xslcreate_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLCreatePostfix = value ;
	}
	value = m_XMLPreferences.get("xslshow_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLShowPostfix = value ;
	}
	value = m_XMLPreferences.get("xslrespond_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLRespondPostfix = value ;
	}
	value = m_XMLPreferences.get("xmltemplate_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XMLTemplatePostfix = value ;
	}
	value = m_XMLPreferences.get("xmltestdata_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XMLTestDataPostfix = value ;
	}
	value = m_XMLPreferences.get("xmllisttemplate_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XMLListTemplatePostfix = value ;
	}
	value = m_XMLPreferences.get("xsllistcreate_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLListCreatePostfix = value ;
	}
	value = m_XMLPreferences.get("xsllistshow_postfix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLListShowPostfix = value ;
	}
	value = m_XMLPreferences.get("post_path_prefix");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_DefaultPostPathPrefix = value ;
	}
	value = m_XMLPreferences.get("post_extension");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_DefaultPostExtension = value ;
	}
	value = m_XMLPreferences.get("langresource_extension");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_DefaultLangResExtension = value ;
	}
	value = m_XMLPreferences.get("post_mimetype");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_DefaultPostMimeType = value ;
	}
	value = m_XMLPreferences.get("submit_label");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_SubmitLabel = value ;
	}
	value = m_XMLPreferences.get("cancel_label");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_CancelLabel = value ;
	}
	value = m_XMLPreferences.get("reset_label");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ResetLabel = value ;
	}
	value = m_XMLPreferences.get("form_description");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_FormDescription = value ;
	}
	value = m_XMLPreferences.get("pref_extension");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_PrefExtension = value ;
	}
	value = m_XMLPreferences.get("docbuilder_name");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ThisName = value ;
	}
	value = m_XMLPreferences.get("docbuilder_version");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ThisVersion = value ;
	}
	// The author is rebuilt from name and version whenever any builder preference exists: name
	// "Gen" and version "2" give "Gen 2".
	m_Author = m_ThisName+" "+m_ThisVersion ;
	value = m_XMLPreferences.get("copyright");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_CopyRight = value ;
	}
	value = m_XMLPreferences.get("default_language");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_DefaultLanguage = value ;
	}
	value = m_XMLPreferences.get("resource_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ResourceDesc = value ;
	}
	value = m_XMLPreferences.get("preferences_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_PrefDesc = value ;
	}
	value = m_XMLPreferences.get("listheader_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_ListHeadingDesc = value ;
	}
	value = m_XMLPreferences.get("xsl_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_XSLDesc = value ;
	}
	value = m_XMLPreferences.get("langpref_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_LangPrefDesc = value ;
	}
	value = m_XMLPreferences.get("template_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_TemplateDesc = value ;
	}
	value = m_XMLPreferences.get("testdata_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_TestDataDesc = value ;
	}
	value = m_XMLPreferences.get("post_desc");
	if (!PrefXMLDocument.isEmpty(value)) {
		m_PostDesc = value ;
	}
}

private void testCaseInsensitive (String prjId) throws XFResourceException {
	// Looks up the folder at getProjectURL(), which includes the temp directory when one is set,
	// and renames it to prjId whenever its name differs.
	IXFBuilderResource res = m_ResHandler.getResource(getProjectURL()) ;
      
	 if(!prjId.equals(res.getName())){
		res.rename(prjId); 
	}
}
	

private void initFormTypes() throws XFResourceException, GeneratorException {
	
	if (m_xmlstandard) {
		StringTokenizer st = new StringTokenizer(m_FormTypesString, ",") ;
		if( st.countTokens() <= 0 ) return ;
		m_FormTypes = new LinkedList() ;
		while( st.hasMoreTokens() ) m_FormTypes.add(st.nextToken()) ;
	} else {
		// Form types are derived from file names below the project URL: for project P,
		// "P-GUIModelEdit.xml" gives Edit and "P-GUIModel.xml" gives an empty type name.
		String PREFIX = m_ProjectName + "-GUIModel" ;
		String url = getProjectURL() ;
		LinkedList files = m_ResHandler.getChildrens(url, false) ;
		if( files != null && !files.isEmpty() ) {
			m_FormTypes = new LinkedList() ;
			Iterator it = files.iterator() ;
			while( it.hasNext() ) {
				String file = (String) it.next() ;
				if( file.startsWith(PREFIX) && file.endsWith(".xml") ) {
					String model = file.substring(PREFIX.length(), file.length()-4) ;
					// Names containing "-internal" or a further dot are left out, so
					// "P-GUIModelEdit-internal.xml" and "P-GUIModelEdit.v2.xml" give no type.
					if( model.indexOf("-internal") < 0 && model.indexOf(".") < 0 )m_FormTypes.add( model ) ;
				}
			}
		}
	}
	// GeneratorException(NO_GUIMODELS) when no form type was found, either because no file matched or the
	// list was empty.
	if( m_FormTypes == null || m_FormTypes.isEmpty() ) throw new GeneratorException( GeneratorException.NO_GUIMODELS ) ;
}

private HashMap getGlobalSettings() {
	// Any failure leaves an empty map, so the global settings are optional.
	HashMap ret = new HashMap();
	Node root = null ;
	try {
		IXFBuilderResource res = m_ResHandler.getResource( m_root_path+"/"+Global.getProperty("ConfigDir")+"/Global-Settings.xml" ) ;
		if( res != null ) {
			InputStream in = res.getContentStream() ;
			if( in != null ) {
				try {
					 root = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement() ;
				}
				finally {
					try {
						in.close() ;
					}catch (IOException e) {}
				}
			}
		}
	} catch (XFormsException e) {
		log.warningT("Cannot parse global settings: "+e.getMessage());
		if (e.getInnerException() != null) {
			log.warningT(e.getInnerException().getClass().getName()+" - "+e.getInnerException().getMessage());
		}
		root = null;
	}
	if (root != null) {
		Element properties = (Element) root ;
		NodeList propertyList = properties.getChildNodes();
		// Each child node becomes a key with the value of its first child, so
		// "<timeout>30</timeout>" gives timeout -> "30" and an empty element gives an empty value.
		for (int i =0; i < propertyList.getLength();i++) {
			Node n = propertyList.item(i);
			String key = n.getNodeName();
			String value = "";
			Node valNode = n.getFirstChild();
			if ( valNode != null) {
				value = valNode.getNodeValue() ;
			}
			ret.put(key,value);
		}
	}
	return ret;
} 
/* Reads the browser control macros, project specific if present,
 * otherwise the global ones.
 * @param projID Not Null !!! can be empty
 */
private HashMap getBrowserControls(String projID) {
	HashMap ret = new HashMap();
	Node root = null ;
	try {
		IXFBuilderResource res = null ;
		// A browser controls file in the project folder wins over the one in the configuration
		// folder; both use the name from the BrowserControls property.
		String localBrowseControls = m_root_path+"/"+projID+"/"+Global.getProperty("BrowserControls");
		if (m_ResHandler.existResource(localBrowseControls)) {
			res = m_ResHandler.getResource(localBrowseControls) ;			
		} else {
			res = m_ResHandler.getResource( m_root_path+"/"+Global.getProperty("ConfigDir")+
											"/"+Global.getProperty("BrowserControls") ) ;
		}
		if( res != null ) {
			InputStream in = res.getContentStream() ;
			if( in != null ) {
				try {
					root = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement() ;
				}
				finally {
					try {
						in.close() ;
					}catch (IOException e) {}
				}
			}
		}
	} catch (XFormsException e) {
		log.warningT("Cannot parse browser controls specification: "+e.getMessage());
		if (e.getInnerException() != null) {
		    log.warningT(e.getInnerException().getClass().getName()+" - "+e.getInnerException().getMessage());
		}
		root = null;
	}
	if (root != null) {
		// Now create a map for browser controls
		Element rootelt = (Element) root ;
		// Each browser element becomes one QueryString, filled from its first action, width,
		// height, valueParameter and valueIndex descendants; width and height stay null when
		// absent.
		NodeList browsers = rootelt.getElementsByTagName("browser");
		if (browsers != null) {
			for (int i = 0; i < browsers.getLength(); i++) {
				Element browser = (Element) browsers.item(i);
				String actionText = "";
				String wText = null;
				String hText = null;
				NodeList nl = null;
				//  <action>http://browser.example/select</action>				
				nl = browser.getElementsByTagName("action");
				if (nl != null && nl.getLength() > 0) {
					Node action = nl.item(0);
					if (action.hasChildNodes()) {
						actionText =  action.getFirstChild().getNodeValue();
					}
				}
				
				QueryString queryStr = new QueryString(actionText);
				//  <width>400</width>
				nl = browser.getElementsByTagName("width");
				if (nl != null && nl.getLength() > 0) {
					Node w =  nl.item(0);
					if (w.hasChildNodes()) {
						wText =  w.getFirstChild().getNodeValue();;
					}
				}
				queryStr.setWidth(wText);
				nl = browser.getElementsByTagName("height");
			//  <height>500</height> 
				if (nl != null && nl.getLength() > 0) {
					Node h =  nl.item(0);
					if (h.hasChildNodes()) {
						hText =  h.getFirstChild().getNodeValue();
					}
				}
				queryStr.setHeight(hText);
			//  <valueParameter>aufruf</valueParameter>
				nl = browser.getElementsByTagName("valueParameter");
				if (nl != null && nl.getLength() > 0) {
					Node h =  nl.item(0);
					if (h.hasChildNodes()) {
						hText =  h.getFirstChild().getNodeValue();
						queryStr.setValueParameterKey(hText);
					}
				}
			//  <valueIndex>30</valueIndex>
				nl = browser.getElementsByTagName("valueIndex");
				if (nl != null && nl.getLength() > 0) {
					Node h =  nl.item(0);
					if (h.hasChildNodes()) {
						hText =  h.getFirstChild().getNodeValue();
						queryStr.setValueIndex(hText);
					}
				}
			// <parameter>
				NodeList parameters = browser.getElementsByTagName("parameter") ;
				// Parameters with an empty key are skipped; the xslparam attribute of the value
				// element is stored under the same key, empty when absent.
				for (int j = 0; j< parameters.getLength(); j++) {
					Element param = (Element) parameters.item(j);
					String key = "";
					String value = "";
					String xslparam ="";
					// <key>mode</key>
					nl = param.getElementsByTagName("key");
					if (nl != null && nl.getLength() > 0) {
						Node keyNode =  nl.item(0);
						if (keyNode.hasChildNodes()) {
							key =  keyNode.getFirstChild().getNodeValue();
						}
					}
					nl = param.getElementsByTagName("value");
					if (nl != null && nl.getLength() > 0) {
						Node valueNode =  nl.item(0);
						if (valueNode.hasChildNodes()) {
							value =  valueNode.getFirstChild().getNodeValue();
						}
						// get attribute
						if (((Element)valueNode).hasAttribute("xslparam")) {
							xslparam =  ((Element)valueNode).getAttribute("xslparam");
						}
					}
					if (!key.equals("")) {
						queryStr.setParameter(key, value);
						queryStr.setXSLParameter(key, xslparam);
					}
				}
				// Entries are keyed by action text, so a later browser with the same action, or
				// several without one, replace the earlier entry.
				ret.put(actionText, queryStr);
			}
		}
	}
	return ret ;
}
	

private void findRequiredValues( IFormControl root ) {
	// Only controls whose displayAs is set and not "value" add entries; the whole tree is walked
	// recursively.
	String displayProp = root.getAttribute("displayAs");
	if( displayProp != null && !"".equals(displayProp)
	    && !"value".equals(displayProp) ){
		String mailtoProp = null;
	    // For "mailto:{name}/mail" the prefix is removed, the first "/" after the "}" splits the
	    // rest, and both "{name}" and "mail" are recorded as display properties.
	    if( displayProp.startsWith("mailto:") ) {
	        displayProp = displayProp.substring("mailto:".length());
	        int brIdx = displayProp.indexOf("}");
	        int slIdx = displayProp.indexOf("/", brIdx+1);
	        if (slIdx > 0) {
	            mailtoProp = displayProp.substring(slIdx+1);
	            displayProp = displayProp.substring(0, slIdx);
	        }
	    }
	    String ref = root.getAttribute("schemaRef");
	    // The "/DataSchema/" prefix and the next path step are dropped: schemaRef
	    // "/DataSchema/Person/address/street" with displayAs "fullName" gives
	    // "address/street$fullName". Without a further "/" nothing is added.
	    if( ref != null && ref.length() > "/DataSchema/".length()) {
	        ref = ref.substring("/DataSchema/".length());
	        int idx = ref.indexOf('/') ;
	        if( idx >= 0 ) {
	            ref = ref.substring(idx+1) ;
	            requiredSchemaValues.add(ref+'$'+displayProp) ;
	            if (mailtoProp != null)
	                requiredSchemaValues.add(ref+'$'+mailtoProp) ;
	        }
	    }
	    // Only the "/Properties/" prefix is dropped here: propertyRef "/Properties/owner" with
	    // displayAs "fullName" gives "owner$fullName".
	    ref = root.getAttribute("propertyRef") ;
	    if( ref != null && ref.length() > "/Properties/".length()) {
	        ref = ref.substring("/Properties/".length());
			requiredPropertyValues.add(ref+'$'+displayProp) ;
	        if (mailtoProp != null)
				requiredPropertyValues.add(ref+'$'+mailtoProp) ;
	    }
	}
	if (root.getChildren() != null) {
		Iterator it = root.getChildren().iterator() ;
		while( it.hasNext() ) {
			IFormControl fc = (IFormControl) it.next() ;
			findRequiredValues( fc ) ;
		}
	}
}

/**
 * Joins each set with ";" in the set's iteration order, for example "a$x;b$y", and stores an empty
 * string for an empty set.
 */
private void updateRequiredValues() {
	StringBuffer val = null;
	Iterator iter = requiredSchemaValues.iterator();
	while (iter.hasNext()) {
		String str = (String) iter.next();
		if (val == null) {
		    val = new StringBuffer(str) ;
		}
		else {
		    val.append(";"+str) ;
		}
	}
	setRequiredSchemaValues(val != null ? val.toString() : "");
	val = null;
	Iterator iter1 = requiredPropertyValues.iterator();
	while (iter1.hasNext()) {
		String str = (String) iter1.next();
		if (val == null) {
		    val = new StringBuffer(str) ;
		}
		else {
		    val.append(";"+str) ;
		}
	}
	setRequiredPropertyValues(val != null ? val.toString() : "");
}

private String[] findLangDepResourceFiles() throws XFResourceException {
    Vector ret = new Vector() ;
    // Matches per-language resource files named with one or two underscores and letters only: for
    // project Demo, "Demo_de.xml" and "Demo__fr.xml" match, "Demo.xml" and "Demo_de1.xml" do not.
    Pattern p = Pattern.compile("^"+getProjectName()+"_[A-Za-z]+\\.xml$") ;
    Pattern p2 = Pattern.compile("^"+getProjectName()+"__[A-Za-z]+\\.xml$") ;
    String url = getProjectURL() ;
    LinkedList files = m_ResHandler.getChildrens(url, false) ;
    Iterator it = files.iterator() ;
    while( it.hasNext() ) {
        String fName = (String) it.next() ;
        if( p.matcher(fName).matches() ) {
            ret.add( fName );
        } else if( p2.matcher(fName).matches() ) {
            ret.add( fName );
        }
    }
    return (String[]) ret.toArray(new String[ret.size()]) ;
}

private String[] findUnmatchedPropertiesFiles() throws XFResourceException {
    String[] xmls = findLangDepResourceFiles() ;
    List xmllist = Arrays.asList(xmls) ;
    Vector ret = new Vector() ;
    Pattern p = Pattern.compile("^"+getProjectName()+"_[A-Za-z]+\\.properties$") ;
    String url = getProjectURL() ;
    LinkedList files = m_ResHandler.getChildrens(url, false) ;
    Iterator it = files.iterator() ;
    while( it.hasNext() ) {
        String fName = (String) it.next() ;
        if( p.matcher(fName).matches() ) {
            // A properties file counts as matched when the XML file with the same base name
            // exists: "Demo_de.properties" is checked against "Demo_de.xml".
            String xmlName = fName.substring(0, fName.length()-"properties".length())+"xml" ;
            if( !xmllist.contains(xmlName) ) 
                ret.add( fName );
        }
    }
    return (String[]) ret.toArray(new String[ret.size()]) ;
}

/**
 * Adds the keys of every loaded form to an existing language document and returns true when any
 * addResource call reports true, which the caller treats as a change worth writing.
 */
private boolean upateResources(ResourceXMLDocument doc) {
	boolean ret = false ;
    if (getDisplayName() != null && !"".equals(getDisplayName())) {
        if (m_resKeyMode == RESKEY_MODE_OLD) {
            ret |= doc.addResource("lbl_global_displayName", getDisplayName(), checkIgnoreLabels("true", getDisplayName()));
        } else {
            ret |= doc.addResource("tit_global_displayName", getDisplayName(), checkIgnoreLabels("true", getDisplayName()));
        }
    }
	Iterator it = m_FormControls.keySet().iterator() ;
	while( it.hasNext() ) {
		String key = (String) it.next() ;
		IFormControl fc = (IFormControl) m_FormControls.get( key ) ;
		String guid = fc.getAttribute("id") ;
		insideControlSelector = false ;
		ret |= findLabels(fc, doc) ;
		// add display name of form
		String caption = fc.getAttribute("displayName") ;
		String check = fc.getAttribute("translate_displayName") ;
		// Unlike genResourceXML, a form caption is added only when non-empty; the translate flag
		// alone does not add it.
		if( caption != null && !"".equals(caption)) {
            if (m_resKeyMode == RESKEY_MODE_OLD) {
                ret |= doc.addResource("lbl_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
            } else {
                ret |= doc.addResource("tit_global_"+guid+"_dn", caption, checkIgnoreLabels(check, caption));
            }
		}
	} // end of while( it.hasNext() )
	return ret;
}

/**
 *  Reads the project's fallback resource file.
 * @return the generated resource XML doc. Null, if no fallback resource file exists.
 */
private ResourceXMLDocument getReferenceResourceFile()
        throws ResourceXMLDocumentCreator.IllegalStateException,
           ResourceXMLDocumentCreator.UnexpectedElementException,
           ResourceXMLDocumentCreator.TextWithoutKeyException,
           ParserConfigurationException, SAXException, IOException,
           XFResourceException {
    // Reads the project-name plus ".xml" file below the temp-dir project URL and parses it with
    // the current form type names; returns null when the file does not exist.
    InputStream in = getResourceContent(getProjectURL()+'/'+getProjectName()+".xml") ;
    if( in != null ) {
        try {
            // m_FormTypes must already be filled, since its names are handed to the creator.
            ResourceXMLDocumentCreator creator = new ResourceXMLDocumentCreator((String[]) m_FormTypes.toArray(new String[0])) ;
            return creator.createDocument(in) ;
        }
        finally {
            try {in.close();} catch (IOException e) {}
        }
    }
    return null ;
}
/**
 * @return the collected error messages, or null if there are none.
 * @throws XFResourceException 
 */
public String updateLangDepResourceFiles(Locale loc) throws XFResourceException {
	// Collects one localized message per failed file and returns null when all files were read and
	// written without problems.
	StringBuffer msg = null ;
	String[] langDepResourceFiles = findLangDepResourceFiles() ;
	// Each language file is handled on its own, so a failure with one file does not stop the
	// others.
	for( int i=0; i<langDepResourceFiles.length; i++ ) {
	    InputStream in ;
	    try {
	        in = getResourceContent(getProjectURL()+'/'+langDepResourceFiles[i]) ;
	    }
	    catch (XFResourceException e) {
	        in = null ;
	        log.warningT("Cannot read resource file "+langDepResourceFiles[i]+": "+e.getMessage()) ;
	        String m = resbund.getString("xmsg_cannot_read_xmlres") ;
	        m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getLocalizedMessage(loc)}) ;
	        if( msg != null ) msg.append("\n"+m) ;
	        else msg = new StringBuffer(m) ;
	    }
	    if( in != null) {
	        ResourceXMLDocumentCreator creator = new ResourceXMLDocumentCreator((String[]) m_FormTypes.toArray(new String[0])) ;
	        ResourceXMLDocument doc = null ;
	        try {
			    doc = creator.createDocument(in) ;
			    // The resource document from the last genResourceXML call serves as reference; it
			    // is null when no resource XML was built.
			    doc.setReference(m_ResourceXMLDocument) ;
	        }
	        catch (ResourceXMLDocumentCreator.IllegalStateException e) {
	            log.errorT("ResourceXMLDocumentCreator went into an unexpected state, when it encountered the element " 
	                    +e.getMessage()+" in "+langDepResourceFiles[i]+".") ;
		        String m = resbund.getString("xmsg_langdep_illegal_state") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getMessage()}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        catch (ResourceXMLDocumentCreator.UnexpectedElementException e) {
		        log.warningT("The element "+e.getMessage()+" was not expected at this position in "+langDepResourceFiles[i]+".") ;
		        String m = resbund.getString("xmsg_langdep_unexp_elt") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getMessage()}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        catch (ResourceXMLDocumentCreator.TextWithoutKeyException e) {
		        log.warningT("The file "+langDepResourceFiles[i]+" contains a TEXT tag without key.") ;
		        String m = resbund.getString("xmsg_langdep_text_wo_key") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i]}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        catch (ParserConfigurationException e) {
		        log.errorT("Cannot configure XML parser to parse "+langDepResourceFiles[i]+".") ;
		        String m = resbund.getString("xmsg_langdep_couldnt_confi") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i]}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        catch (SAXException e) {
		        log.warningT("Error parsing language dependent resource file "+langDepResourceFiles[i]+":"+e.getMessage()) ;
		        String m = resbund.getString("xmsg_langdep_saxerror") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getMessage()}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        catch (IOException e) {
		        log.warningT("IOException parsing language dependent resource file "+langDepResourceFiles[i]+":"+e.getMessage()) ;
		        String m = resbund.getString("xmsg_langdep_ioerror") ;
        		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getMessage()}) ;
		        if( msg != null ) msg.append("\n"+m) ;
		        else msg = new StringBuffer(m) ;
	        }
	        finally {
	            try {in.close();} catch (IOException e) {}
	        }
			// A file is written back only when it parsed and upateResources reported a change, so
			// unchanged files are left untouched.
			boolean changed = doc != null && upateResources(doc) ;
			if( doc != null && changed ) {
			    doc.buildDocument() ;
			    InputStream docIn ;
				try {
					docIn = new ByteArrayInputStream(doc.serialize().trim().getBytes(doc.getEncoding() )) ;
				} catch (java.io.UnsupportedEncodingException e) {
					docIn = new ByteArrayInputStream(doc.serialize().trim().getBytes()) ;
				}
			    try {
    		        createOrUpdateResource(langDepResourceFiles[i], docIn) ;
		        }
		        catch (XFResourceException e) {
			        log.warningT("Cannot write XML Resource File "+langDepResourceFiles[i]+": "+e.getMessage()) ;
			        String m = resbund.getString("xmsg_cannot_write_xmlres") ;
            		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getLocalizedMessage(loc)}) ;
			        if( msg != null ) msg.append("\n"+m) ;
			        else msg = new StringBuffer(m) ;
		        }
		        catch (GeneratorException e) {
			        log.warningT("Cannot write XML Resource File "+langDepResourceFiles[i]+": "+e.getMessage()) ;
			        String m = resbund.getString("xmsg_cannot_write_xmlres") ;
            		m = MessageFormat.format(m, new Object[]{langDepResourceFiles[i], e.getMessage(loc)}) ;
			        if( msg != null ) msg.append("\n"+m) ;
			        else msg = new StringBuffer(m) ;
		        }
		        finally {
		            try {docIn.close();}catch (IOException e) {}
		        }
			}
	    }
	}
	return msg != null ? msg.toString() : null ;
}

/**
 * Builds a window.open feature string from the GUI model flags: toolbar "true" and scrollbars
 * "false" give "toolbar=yes,scrollbars=no". Any value other than "true", ignoring case, gives
 * "no", and statusbar maps to "status".
 */
private void initWindowOpenParameters(String name, IFormControl fc) {
    StringBuffer params = new StringBuffer();
	boolean found = false;
	if (!isEmpty(fc.getAttribute("toolbar"))) {
		String val = ("true".equalsIgnoreCase(fc.getAttribute("toolbar"))) ? "yes" : "no";
		if (found)params.append(",");
		params.append("toolbar="+val);
		found = true;
	}
	if (!isEmpty(fc.getAttribute("statusbar"))) {
		String val = ("true".equalsIgnoreCase(fc.getAttribute("statusbar"))) ? "yes" : "no";
		if (found)params.append(",");
		params.append("status="+val);
		found = true;
	}
	if (!isEmpty(fc.getAttribute("menubar"))) {
		String val = ("true".equalsIgnoreCase(fc.getAttribute("menubar"))) ? "yes" : "no";
		if (found)params.append(",");
		params.append("menubar="+val);
		found = true;
	}
	if (!isEmpty(fc.getAttribute("resizable"))) {
		String val = ("true".equalsIgnoreCase(fc.getAttribute("resizable"))) ? "yes" : "no";
		if (found)params.append(",");
		params.append("resizable="+val);
		found = true;
	}
	if (!isEmpty(fc.getAttribute("scrollbars"))) {
		String val = ("true".equalsIgnoreCase(fc.getAttribute("scrollbars"))) ? "yes" : "no";
		if (found)params.append(",");
		params.append("scrollbars="+val);
		found = true;
	}
	// The parameter is stored only when at least one flag was set, so forms without flags have no
	// openwinparams.
	if (found) {
		super.setFormParameter(name, "openwinparams", params.toString());
	}
	
}

private void initHTMLFragment(String name, IFormControl fc) {
	// The HTML fragment is copied unchanged into the form parameters under the form's XSL name
	// when present.
	if (!isEmpty(fc.getAttribute("htmlfragment"))) {
		super.setFormParameter(name,"htmlfragment",fc.getAttribute("htmlfragment"));
	}
}

public void setSkipTranslationPatterns(String[] patterns) {
    // Patterns are added to those already present; a null array adds nothing.
    if (patterns != null) {
	    for (int i = 0; i < patterns.length; i++) {
	        try {
	            // Each pattern is normalized before compiling, and one that fails to compile is
	            // dropped without a message while the rest are still added.
	            Pattern p = Pattern.compile(XFDomHelperServer.getInstance().normalize(patterns[i]));
	            m_localisationIgnore.add(p);
	        }
	        catch (com.torberel.wcm.util.regex.PatternSyntaxException e) {
	            // do not add broken patterns
	        }
	    }
    }
}
}
