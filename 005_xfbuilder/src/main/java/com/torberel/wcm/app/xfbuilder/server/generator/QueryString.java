/*
 * Builds the query part of an href from a map of name/value pairs, either as a plain string
 * through toString or as XSL nodes under a parent through addNodes. Callers fill the pairs with
 * setParameter and may pair a key with an XSL expression through setXSLParameter; addNodes then
 * writes that expression when it is non-empty and the fixed value otherwise. In addNodes, values
 * may carry placeholders (%attr%, $param$, %projectroot%, %xmlformsroot%, $imagepath) that are
 * replaced from the form control, XSL variables or image paths. Width, height, value key and value
 * index are only held for callers and do not change either output.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to generate Querystrings for XSL hrefs
 */
public class QueryString {
	private static final String SUBST_PROJECTROOT="%projectroot%";
	private static final String SUBST_XMLFORMSROOT="%xmlformsroot%";
	/**
	 * Query pairs; output order is whatever HashMap iteration gives, not necessarily the order
	 * setParameter was called in.
	 */
	private Map parameters;
	/**
	 * XSL expressions looked up by the same keys as parameters; a missing or empty entry means
	 * only the plain value is written.
	 */
	private Map xslparameters;
	/**
	 * Namespace prefix given to every XSL element addNodes creates; the constructor starts it as
	 * an empty string.
	 */
	private String ns;
	private String width;
	private String height;
	private String valueParameterKey;
	private String valueIndex;
	private String browserAction;
	/**
	 * Becomes true once setValueIndex is called and is never set back to false.
	 */
	private boolean arrayCall;
	
	public QueryString(String browserAction)
	{
		this.browserAction=browserAction;
		parameters=new HashMap();
		xslparameters=new HashMap();
		ns="";
		arrayCall=false;
	}
	public void setParameter(String key,String value)
	{
		parameters.put(key,value);
	}
	public void setXSLParameter(String key,String value)
	{
		xslparameters.put(key,value);
	}
	public void setNamespace(String ns)
	{
		this.ns=ns;
	}
	public void setWidth(String width)
	{
		this.width=width;
	}
	public void setHeight(String height)
	{
		this.height=height;
	}
	public String getWidth()
	{
		return this.width;
	}
	public String getHeight()
	{	
		return this.height;
	}
	
	public String getValueParameterKey() {
		return valueParameterKey;
	}
	
	public void setValueParameterKey(String valueParameterKey) {
		this.valueParameterKey = valueParameterKey;
	}
	
	public void setValueIndex(String index)
	{
		valueIndex=index;
		arrayCall=true;
	}
	
	public String getValueIndex()
	{
		return valueIndex;
	}
	
	public boolean isArrayCall()
	{
		return arrayCall;
	}
	
	/**
	 * Gives ?k1=v1&k2=v2 with keys and values appended as they are, and an empty string when there
	 * are no pairs.
	 */
	public String toString() {
		boolean first=true;
		StringBuffer ret=new StringBuffer();
		Iterator it=parameters.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry e=(Map.Entry)it.next();
			if(first)
			{
				ret.append('?');
				first=false;
			}
			else ret.append('&');
			ret.append(e.getKey().toString());
			ret.append('=');
			ret.append(e.getValue().toString());
		}
		return ret.toString();
	}
	
	/**
	 * Writes the same query string as XSL output under parent, using "&amp;" as the separator. It
	 * always appends an "ext_params_<browserAction>" block at the end, even when no parameters
	 * exist.
	 */
	public void addNodes(CreateXSLDocument doc, IXMLNode parent,IFormControl subst, String imagePath, String projectImagePath) {
		boolean first=true;
		Iterator it=parameters.entrySet().iterator();
		int count=0;
		int projectCount=0;
		while(it.hasNext())
		{
			Map.Entry e=(Map.Entry)it.next();
			if(first)
			{
				// The first pair opens with ? and later pairs with &amp;, the escaped ampersand
				// that XSL text needs.
				parent.addChild(IXMLNode.SIMPLETEXT,null,null,"?"+e.getKey().toString()+"=");
				first=false;
			}
			else
				parent.addChild(IXMLNode.SIMPLETEXT,null,null,"&amp;"+e.getKey().toString()+"=");
			
			// Target for the value: parent itself, or the otherwise branch when an XSL expression
			// exists for this key.
			IXMLNode node=parent;
			
			String xslparam=(String)xslparameters.get(e.getKey());
			// With key id and XSL expression @id, this writes choose/when test @id!='' holding
			// value-of @id, and the value below goes into otherwise.
			if(xslparam!=null && !"".equals(xslparam)){
				IXMLNode choose=node.addChild(IXMLNode.ELEMENT, ns,"choose" );
				IXMLNode when = choose.addChild(IXMLNode.ELEMENT, ns,"when" );
				when.addAttribute("test",xslparam+"!=''");
				IXMLNode v=when.addChild(IXMLNode.ELEMENT, ns,"value-of" );
				v.addAttribute("select",xslparam);
				node = choose.addChild(IXMLNode.ELEMENT, ns,"otherwise" );
			}
			
			String value = e.getValue().toString();
			// A value wrapped in percent signs names an attribute of subst and is replaced only
			// when that attribute exists, so %projectroot% with no such attribute stays literal
			// and reaches the prefix checks below.
			if(value.length()>1 && value.startsWith("%") && value.endsWith("%"))
			{
				String attr=value.substring(1,value.length()-1);
				if(subst.getAttribute(attr)!=null)
					value=subst.getAttribute(attr);
			}
			// $name$ becomes value-of $name and is registered with doc as a used XSL parameter;
			// continue skips the text write at the end of the loop.
			if( value.length()>1 && value.startsWith("$") && value.endsWith("$") ){
				String paramName = value.substring(1,value.length()-1);
				doc.addUsedXslParameter(paramName);
				IXMLNode v=node.addChild(IXMLNode.ELEMENT, ns,"value-of");
				v.addAttribute("select","$"+paramName);
				continue;
			}
			else if(value.startsWith(SUBST_PROJECTROOT))
			{
				// At transform time $projectroot wins when non-empty; otherwise the project image
				// path, then imagePath, then /documents is written.
				IXMLNode choose=node.addChild(IXMLNode.ELEMENT, ns,"choose" );
				IXMLNode when = choose.addChild(IXMLNode.ELEMENT, ns,"when" );
				when.addAttribute("test","$projectroot!=''");
				IXMLNode v=when.addChild(IXMLNode.ELEMENT, ns,"value-of" );
				v.addAttribute("select","$projectroot");
				IXMLNode other = choose.addChild(IXMLNode.ELEMENT, ns,"otherwise");
				if(projectImagePath!=null)
				{
					// Each path has its own count. The escaped path is stored back in the
					// variable, so later entries reuse it without escaping it again.
					if(++projectCount < 2)
					{
						projectImagePath = escapeApos(projectImagePath);
					}
					other.addChild(IXMLNode.SIMPLETEXT, null, null, projectImagePath);
				}
				else if(imagePath!=null)
				{
					// count is shared with the xmlformsroot branch, so imagePath is escaped once,
					// by whichever branch reaches it first.
					if(++count < 2)
					{
						imagePath = escapeApos(imagePath);
					}
					other.addChild(IXMLNode.SIMPLETEXT, null, null, imagePath);
				}
				else
					other.addChild(IXMLNode.SIMPLETEXT, null, null, "/documents");
				// Only the prefix is dropped, so %projectroot%/img/a.gif leaves /img/a.gif to be
				// written after the root.
				value=value.substring(SUBST_PROJECTROOT.length());
			}
			else if(value.startsWith(SUBST_XMLFORMSROOT)) 
			{
				if(imagePath!=null)
				{
					if(++count < 2)
					{
						imagePath = escapeApos(imagePath);
					}
					node.addChild(IXMLNode.SIMPLETEXT, null, null, imagePath);
				}
				else 
					node.addChild(IXMLNode.SIMPLETEXT, null, null, "/documents");
				
				value=value.substring(SUBST_XMLFORMSROOT.length());
			}
			else if(value.startsWith("$imagepath" )) {
					IXMLNode child= node.addChild(IXMLNode.ELEMENT,ns,"value-of");
					child.addAttribute("select","$imagepath");
					// Drops 10 characters, the length of $imagepath, so $imagepath/x.gif leaves
					// /x.gif.
					value = value.substring("imagepath".length()+1);		
             }
            node.addChild(IXMLNode.SIMPLETEXT,null, null, value);
		}
		
		// first still true means no pair was written, so the external parameters must open the
		// query with ?.
		String queryChar = (first) ? "?" : "&amp;";
		String extParamName = "ext_params_" + browserAction;
		doc.addUsedXslParameter(extParamName);
		// The block appears only when ext_params_<browserAction> is set and non-empty at transform
		// time.
		IXMLNode ifNode = doc.buildXSLNode(parent, XSLDocument.XSL_IF, "$" + extParamName + " and $" + extParamName + "!=''");
		ifNode.addChild(IXMLNode.SIMPLETEXT, null, null, queryChar);
		doc.buildXSLNode(ifNode, XSLDocument.XSL_VALUE_OF, "$"+extParamName);
	}
	/**
	 * Puts a backslash before each apostrophe, so it's becomes it\'s; all other characters pass
	 * through.
	 */
	private String escapeApos(String path) {
		StringBuffer out = new StringBuffer();

		int len = path.length();

		for (int i=0; i<len;i++) {
			char ch = path.charAt(i);
			switch (ch) {
				case '\'': {
					out.append("\\'");
					break;
				}
				default: {
					out.append(ch);
				}
			}
		}

		return out.toString();
	}


}
