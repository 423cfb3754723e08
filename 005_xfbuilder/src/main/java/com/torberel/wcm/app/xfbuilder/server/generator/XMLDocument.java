package com.torberel.wcm.app.xfbuilder.server.generator;

import com.sap.tc.logging.Location;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Holds header data and builds an XML node tree under m_Root. serialize returns only what
 * buildDocument has added.
 */
public class XMLDocument {

    protected static Location log = Location.getLocation(XMLDocument.class.getName());

    public static final String DEFAULT_DOCUMENT_VERSION = "3.3";
    public static final String DEFAULT_XMLVERSION = "1.0";
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFAULT_COPYRIGHT = "Copyright (c) Example Corp";
    public static final String NAMESPACE_SEP = ":";
    public static final String NAMESPACE_DEF = "xmlns:";
    
    private static final String TAG_XML = "xml";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_ENCODING = "encoding";

    // String document details
    private String m_XMLVersion = "";
    private String m_Encoding = "";
    private String m_DocDescription = "";
    private String m_DocCopyright = "";
    private String m_DocTypeString = "";
    private String m_DocCopyrightYear = "";
    private String m_DocAuthor = "";
    private String m_DocVersion = "";
    private String m_DocDate = "";
    private String m_Year = "";
    private String m_Month = "";
    private String m_Day = "";

    /**
     * Holds the namespace alias for this document's namespace
     */
    private String m_NameSpaceAlias = null;

    /**
     * Holds the namespace url for this document's namespace
     */
    private String m_NameSpaceURL = null;

    private Properties m_AdditionalNameSpaces = null;

    /**
     * Holds the first root element
     */
    private String m_RootElement = null;

    /**
     * All iNodes will be related to this node
     */
    protected IXMLNode m_Root = null;

    /**
     * Constructor, using default values
     * 
     */
    public XMLDocument() {
        this(DEFAULT_XMLVERSION, DEFAULT_ENCODING);
    }

    /**
     * Constructor
     * 
     * @param XMLVersion
     * @param Encoding
     */
    public XMLDocument(String XMLVersion, String Encoding) {
        // Null falls back to the defaults; an empty string is kept as given.
        m_XMLVersion = (XMLVersion == null) ? DEFAULT_XMLVERSION : XMLVersion;
        m_Encoding = (Encoding == null) ? DEFAULT_ENCODING : Encoding;

        // Create the root node
        m_Root = new XMLNode();
        m_Root.setType(IXMLNode.NODELISTONLY);

        // Set document Details
        initYearMonthAndDay();
        // Month and day are zero-padded, so the date is always in YYYY-MM-DD form.
        m_DocDate = m_Year + "-" + m_Month + "-" + m_Day;
        m_DocCopyrightYear = m_Year;
        m_DocCopyright = DEFAULT_COPYRIGHT;
        m_DocVersion = DEFAULT_DOCUMENT_VERSION;
    }

    /**
     * Destroy all attributes and iNodes
     * 
     */
    public void destroy() {
        m_XMLVersion = null;
        m_Encoding = null;
        m_DocDescription = null;
        m_DocCopyright = null;
        m_DocTypeString = null;
        m_DocCopyrightYear = null;
        m_DocAuthor = null;
        m_DocVersion = null;
        m_DocDate = null;

        m_Year = null;
        m_Month = null;
        m_Day = null;

        m_NameSpaceAlias = null;
        m_NameSpaceURL = null;

        if (m_AdditionalNameSpaces != null) {
            m_AdditionalNameSpaces.clear();
            m_AdditionalNameSpaces = null;
        }

        m_RootElement = null;

        if (m_Root != null) {
            m_Root.destroy();
            m_Root = null;
        }
    }

    public String getRootElement() {
        return (m_RootElement);
    }

    public void setRootElement(String RootElement) {
        m_RootElement = RootElement;
    }

    public String getNameSpaceAlias() {
        return (m_NameSpaceAlias);
    }

    public void setNameSpaceAlias(String NameSpaceAlias) {
        m_NameSpaceAlias = NameSpaceAlias;
    }

    public String getNameSpaceURL() {
        return (m_NameSpaceURL);
    }

    public void setNameSpaceURL(String NameSpaceURL) {
        m_NameSpaceURL = NameSpaceURL;
    }

    public String getXMLVersion() {
        return (m_XMLVersion);
    }

    public void setXMLVersion(String XMLVersion) {
        m_XMLVersion = XMLVersion;
    }

    public String getEncoding() {
        return (m_Encoding);
    }

    public void setEncoding(String Encoding) {
        m_Encoding = Encoding;
    }

    public String getDocumentDescription() {
        return (m_DocDescription);
    }

    public void setDocumentDescription(String Description) {
        m_DocDescription = Description;
    }

    public String getDocumentVersion() {
        return (m_DocVersion);
    }

    public void setDocumentVersion(String Version) {
        m_DocVersion = Version;
    }

    public String getDocumentAuthor() {
        return (m_DocAuthor);
    }

    public void setDocumentAuthor(String Author) {
        m_DocAuthor = Author;
    }

    public String getDocumentCopyright() {
        return (m_DocCopyright);
    }

    public void setDocumentCopyright(String Copyright) {
        m_DocCopyright = Copyright;
    }

    public String getDocumentCopyrightYear() {
        return (m_DocCopyrightYear);
    }

    public void setDocumentCopyrightYear(String CopyrightYear) {
        m_DocCopyrightYear = CopyrightYear;
    }

    public String getDocumentTypeString() {
        return (m_DocTypeString);
    }

    public void setDocumentTypeString(String DocTypeString) {
        m_DocTypeString = DocTypeString;
    }

    /**
     * Serialize the content of this document into a String.
     */
    public String serialize() {
        return m_Root.toString();
    }

    /**
     * builds a properties table entry with a namespace alias, url pair
     */
    public void addNamespace(String alias, String url) {
        // An empty alias or URL is ignored without notice. Adding the same alias again replaces
        // its URL.
        if (false == isEmpty(alias) && false == isEmpty(url)) {
            if (null == m_AdditionalNameSpaces) {
                m_AdditionalNameSpaces = new Properties();
            }
            m_AdditionalNameSpaces.setProperty(alias, url);
        }
    }

    /**
	 * This will build the document object tree, using the contents of this object
	 */
    public IXMLNode buildDocument() {
        return buildDocument(m_RootElement);
    }

    /**
	 * This will build the document object tree using the given root element.
	 * Keep in mind that it will be stored in this object and will
	 * not be cleared.
	 * 
	 * @param RootElement
	 */
    public IXMLNode buildDocument(String RootElement) {
        // Each call appends another declaration, header and root element to m_Root, so build only
        // once per document.
        m_RootElement = RootElement;
        // Add the pre-<xml> node, containing the xml version and encoding
        // infomations
        IXMLNode node = m_Root.addChild(IXMLNode.HEADER, null, TAG_XML);
        node.addAttribute(ATTR_VERSION, m_XMLVersion);
        node.addAttribute(ATTR_ENCODING, m_Encoding);

        // Add the document definition comment
        m_Root.addChild(IXMLNode.COMMENT, null, null, buildCommentString());

        // The doctype is inserted as raw text and only when it has been set.
        if (isEmpty(m_DocTypeString) == false) {
            m_Root.addChild(IXMLNode.SIMPLETEXT, null, null, m_DocTypeString);
        }

        // Add the root element
        IXMLNode XMLRoot = m_Root.addChild(IXMLNode.ELEMENT, m_NameSpaceAlias, m_RootElement);

        // add the namespace information to the root element
        if (false == isEmpty(m_NameSpaceAlias) && false == isEmpty(m_NameSpaceURL)) {
            XMLRoot.addAttribute(XMLDocument.NAMESPACE_DEF + m_NameSpaceAlias, m_NameSpaceURL);
        }

        if (null != m_AdditionalNameSpaces) {
            // add additional namespaces
            Enumeration en = m_AdditionalNameSpaces.propertyNames();

            // Properties enumeration order is not defined, so the order of the namespace
            // attributes can vary.
            while (en.hasMoreElements()) {
                String alias = (String) en.nextElement();
                String url = (String) m_AdditionalNameSpaces.get(alias);
                if (null != alias && null != url) {
                    XMLRoot.addAttribute(XMLDocument.NAMESPACE_DEF + alias, url);
                }
            }
        }

        return XMLRoot;
    }

    /**
     * Build the header (Description) for the document
     * 
     * @return the header comment text with description, copyright, author and version lines
     */
    private String buildCommentString() {

        // Four lines with no newline after the last one. Unset fields print as "null" once destroy
        // has run.
        String comment = "";

        comment += "Description   " + m_DocDescription + "\n";
        comment += "Copyright     " + m_DocCopyright + " " + m_DocCopyrightYear + "\n";
        comment += "Author        " + m_DocAuthor + "\n";
        comment += "Version       " + m_DocVersion + " " + m_DocDate;

        return comment;
    }

    /**
     * set m_Year, m_Month and m_Day using a calendar instance
     */
    private void initYearMonthAndDay() {
        // Uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        m_Year = Integer.toString(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so +1 is needed; January gives 0, then "1", then "01".
        m_Month = Integer.toString(cal.get(Calendar.MONTH) + 1);

        if (m_Month.length() < 2) {
            m_Month = "0" + m_Month;
        }

        m_Day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (m_Day.length() < 2) {
            m_Day = "0" + m_Day;
        }

    }

    /**
     * This will return true if the submited string is null or empty ("")
     * 
     * @param str
     */
    protected static boolean isEmpty(String str) {
        // True for null or "", so callers need no separate null check.
        return (str == null || str.length() <= 0);
    }
}
