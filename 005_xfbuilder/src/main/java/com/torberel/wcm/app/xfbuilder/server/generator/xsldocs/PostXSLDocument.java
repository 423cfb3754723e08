/*
 * Builds an XSL stylesheet that turns a request's parameter list into XML shaped by a tree of
 * element fields. Fields are supplied through setFieldList or addTargetField before buildDocument
 * is called. buildDocument registers the namespaces and opens an XSL template node for the
 * parameters tag. It then takes the first field as the root element and walks its children with
 * addElements. Each leaf becomes an element whose value is selected from the parameter whose name
 * is the slash-joined path of parameter names below the root.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.ElementField;
import com.torberel.wcm.app.xfbuilder.server.generator.IElementField;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>
 * Description: An XSL Document that is generates a Post for the Request,
 * returned by the Action gnerator
 * </p>
 * 
 */

public class PostXSLDocument extends XSLDocument {

	// Templare Tag and Attribute Definitions

	private static final String TAG_PARAMETERS = "parameters";

	private static final String TAG_PARAMETER = "parameter";

	private static final String ATTR_NAME = "name";

	private static final String ATTR_VALUE = "value";

	private static final String SCHEMA_NS_ALIAS = "xsi";

	private static final String SCHEMA_NS_URL = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Only the first entry is read by buildDocument, as the root element; its children form the
	 * tree that gets rendered.
	 */
	private LinkedList m_Fields = null;

	private String m_ProjectName = null;

	private String m_TargetNameSpaceAlias = null;

	private String m_TargetNameSpaceURL = null;

	private String m_SchemaLocation = null;

	private String m_SchemaNameSpaceURL = SCHEMA_NS_URL;

	/**
	 * These schema namespace defaults are used only when a schema location is set.
	 */
	private String m_SchemaNameSpaceAlias = SCHEMA_NS_ALIAS;

	// Constructor

	public PostXSLDocument() {
		super.setDocumentAuthor("XML Forms Builder");
		super.setDocumentDescription("Post XSL");
	}

	public PostXSLDocument(String XMLVersion) {
		super(XMLVersion);
	}

	public PostXSLDocument(String XMLVersion, String Encoding) {
		super(XMLVersion, Encoding);
	}

	public PostXSLDocument(String XMLVersion, String Encoding, String XSLVersion) {
		super(XMLVersion, Encoding, XSLVersion);
	}

	// Property Getters and Setters

	public String getProjectName() {
		return m_ProjectName;
	}

	public void setProjectName(String ProjectName) {
		this.m_ProjectName = ProjectName;
	}

	public String getTargetNameSpaceAlias() {
		return m_TargetNameSpaceAlias;
	}

	public void setTargetNameSpaceAlias(String TargetNameSpaceAlias) {
		this.m_TargetNameSpaceAlias = TargetNameSpaceAlias;
	}

	public String getTargetNameSpaceURL() {
		return m_TargetNameSpaceURL;
	}

	public void setTargetNameSpaceURL(String TargetNameSpaceURL) {
		this.m_TargetNameSpaceURL = TargetNameSpaceURL;
	}

	public String getSchemaLocation() {
		return m_SchemaLocation;
	}

	public void setSchemaLocation(String SchemaLocation) {
		this.m_SchemaLocation = SchemaLocation;
	}

	public String getSchemaNameSpaceAlias() {
		return m_SchemaNameSpaceAlias;
	}

	public void setSchemaNameSpaceAlias(String SchemaNameSpaceAlias) {
		this.m_SchemaNameSpaceAlias = SchemaNameSpaceAlias;
	}

	public String getSchemaNameSpaceURL() {
		return m_SchemaNameSpaceURL;
	}

	public void setSchemaNameSpaceURL(String SchemaNameSpaceURL) {
		this.m_SchemaNameSpaceURL = SchemaNameSpaceURL;
	}

	public void setFieldList(LinkedList FieldList) {
		this.m_Fields = FieldList;
	}

	public LinkedList getFieldList() {
		return this.m_Fields;
	}

	/**
	 * The element name doubles as the parameter name, so the XPath built later looks up a
	 * parameter with the same name as the element.
	 */
	public void addTargetField(String Name) {
		addTargetField(Name, Name);
	}

	/**
	 * The list is created lazily, so the first call makes the first added field the root element.
	 */
	public void addTargetField(String ElementName, String ParameterName) {
		if (this.m_Fields == null) {
			this.m_Fields = new LinkedList();
		}
		this.m_Fields.add(new ElementField(ElementName, ParameterName));
	}

	// Build Document

	@Override
	public IXMLNode buildDocument() {

		// The target namespace is declared only when both alias and URL are non-empty; with either
		// one missing, elements are added with the bare alias and no declaration.
		if (!isEmpty(m_TargetNameSpaceAlias) && !isEmpty(m_TargetNameSpaceURL)) {
			super.addNamespace(m_TargetNameSpaceAlias, m_TargetNameSpaceURL);
		}
		// This uses the configured schema namespace alias and URL.
		if (!isEmpty(m_SchemaLocation)) {
			// The schema namespace itself is registered only when a schema location is present,
			// whatever alias and URL are configured.
			super.addNamespace(m_SchemaNameSpaceAlias, m_SchemaNameSpaceURL);
		}
		IXMLNode root = super.buildDocument();
		IXMLNode node = super.buildXSLNode(root, XSL_TEMPLATE, TAG_PARAMETERS);

		IElementField ef = null;

		// A null or empty list reaches the warning below.
		if (m_Fields != null && !m_Fields.isEmpty()) {
			// get the root element
			ef = (IElementField) m_Fields.getFirst();
		}

		if (ef != null) {
			// The root field's own parameter name does not enter any path, because addElements
			// starts with an empty parent path.
			node = node.addChild(m_TargetNameSpaceAlias, ef.getName());
			if (!isEmpty(m_TargetNameSpaceAlias) && !isEmpty(m_TargetNameSpaceURL)) {
				node.addAttribute("xmlns:" + m_TargetNameSpaceAlias, m_TargetNameSpaceURL);
			}
			if (!isEmpty(m_SchemaLocation)) {
				node.addAttribute("xmlns:" + m_SchemaNameSpaceAlias, m_SchemaNameSpaceURL);
				node.addAttribute(m_SchemaNameSpaceAlias + ":noNamespaceSchemaLocation", m_SchemaLocation);
			}
			addElements(node, ef.getChildren(), m_TargetNameSpaceAlias, "");
		} else {
			// The template node is still returned, left empty without a root element.
			log.warningT("no schema fields supplied for post xsl generation");
		}
		return root;
	}

	/**
	 * The parent path either is empty or ends with "/", so each parameter name can be appended
	 * directly.
	 */
	private void addElements(IXMLNode parent, LinkedList elements, String nsalias, String parentxpath) {
		if (parent == null || (elements == null || elements.isEmpty()))
			return;
		Iterator it = elements.iterator();
		while (it.hasNext()) {
			IElementField ef = (IElementField) it.next();
			if (ef.getChildren() == null || ef.getChildren().isEmpty()) {
				// A leaf with an empty element name or a null parameter name is skipped silently.
				if (!isEmpty(ef.getName()) && ef.getParameterName() != null) {
					String newxpath = isEmpty(parentxpath) ? ef.getParameterName() : parentxpath + ef.getParameterName();
					// For example, a branch with parameter name "addr" and a leaf with parameter
					// name "city" give newxpath "addr/city" and select
					// //parameter[name='addr/city']/value.
					String xpath = "//" + TAG_PARAMETER + "[" + ATTR_NAME + "='" + newxpath + "']/" + ATTR_VALUE;
					IXMLNode child = super.buildXSLNode(parent.addChild(nsalias, ef.getName()), XSL_VALUE_OF, xpath);
					// avoid autmatic getElements
					child.setDecoration(false);
				}
			} else {
				// get the path from the root and point to the parameter
				String newxpath = isEmpty(parentxpath) ? ef.getParameterName() + "/" : parentxpath + ef.getParameterName() + "/";
				// The branch element is always created, even when all of its leaves are skipped
				// later, which leaves an empty element.
				addElements(parent.addChild(nsalias, ef.getName()), ef.getChildren(), nsalias, newxpath);
			}
		}
	}

}
