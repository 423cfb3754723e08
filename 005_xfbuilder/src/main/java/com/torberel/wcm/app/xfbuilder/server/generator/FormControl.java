package com.torberel.wcm.app.xfbuilder.server.generator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class FormControl implements IFormControl {
	
	private int m_Type = -1;
	
	private String m_ID = null;
	
	private HashMap m_Attributes = null;
	
	private LinkedList m_ItemList = null;
	
	private LinkedList m_Children = null;
	
	protected IFormControl m_Parent = null;
	
	public FormControl(){
		this(-1,null,null);
	}
	public FormControl(String ID){
		this(-1,ID,null);
	}	
	public FormControl(int Type){
		this(Type,null,null);
	}
	public FormControl(int Type, String ID){
		this(Type,ID,null);
	}
	public FormControl(int Type,HashMap Map){
		this(Type,null,Map);
	}
	public FormControl(int Type, String ID, HashMap Map){
		m_Type = Type;
		m_ID = ID;
		m_Attributes = Map;
	}
	
	/**
	 * setAttributes and setItemList store the caller's collections as passed, so clear empties
	 * those very collections. Every child is destroyed recursively before the parent link is cut.
	 */
	public void destroy() {
		m_ID = null;
		if (m_Attributes != null) {
			m_Attributes.clear();
			m_Attributes = null;
		}
		if (m_ItemList != null) {
			m_ItemList.clear();
			m_ItemList = null;
		}
		destroyAllChildren();
		m_Parent = null;
	}
	
	private void destroyAllChildren() {
		if (m_Children != null) {
			IFormControl control = null;
			for (Iterator it = m_Children.iterator(); it.hasNext(); ) {
				control = (IFormControl)it.next();
				control.destroy();
				control = null;
			}
			m_Children.clear();
			m_Children = null;
		}
	}
	
	public void setType(int value){
		m_Type = value;
	}
	public int getType(){
		return m_Type;
	}
	public void setID(String value){
		m_ID = value;
	}
	public String getID(){
		return m_ID;
	}
	/**
	 * A null key is ignored and a null value removes the key; otherwise the value replaces any
	 * earlier one.
	 */
	public void setAttribute(String key, String value){
		if(key == null)return;
		if(m_Attributes == null){
			m_Attributes = new HashMap();
		}
		if(m_Attributes.containsKey(key) || (value == null)){
			// no constraints --> remove first
			m_Attributes.remove(key);
		}
		if(value != null){
			m_Attributes.put(key,value);
		}
	}
	public String getAttribute(String key){
		if(m_Attributes != null && m_Attributes.containsKey(key)){
			return (String)m_Attributes.get(key);
		}
		return null;
	}
	public void setAttributes(HashMap Map){
		m_Attributes = Map;
	}
	public HashMap getAttributes(){
		return m_Attributes;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.app.xfbuilder.server.generator.IFormControl#setItemList(java.util.LinkedList)
	 */
	public void setItemList(LinkedList list) {
		m_ItemList = list;

	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.app.xfbuilder.server.generator.IFormControl#getItemList()
	 */
	public LinkedList getItemList() {
		return m_ItemList;
	}
	/* (non-Javadoc)
	 * @see com.torberel.wcm.app.xfbuilder.server.generator.IFormControl#getChildren()()
	 */
	public LinkedList getChildren() {
		return m_Children;
	}
	
	/**
	 * The child must be a FormControl because its parent link is set through the field directly.
	 */
	public void addChild(IFormControl Child){
		if(m_Children == null){
			m_Children = new LinkedList();
		}
		m_Children.add(Child);
		((FormControl)Child).m_Parent = this;
	}
	
	/**
	 * Only empties the list; removed controls keep their parent link and are not destroyed.
	 */
	public void clearChildren(){
		if(m_Children != null){
			m_Children.clear();
		}
	}

	/*(non-Javadoc)
	 * @see com.torberel.wcm.app.xfbuilder.server.generator.IFormControl#getParent()
	 */
	public IFormControl getParent() {
		return m_Parent;
	}
	
	public IXMLNode toDocument(){
		// With no parent a fresh XMLNode root is created and the control's element is added under
		// it; the returned node is that element, not the root.
		return toDocument(null);
	}
	
	public IXMLNode toDocument(IXMLNode parent){
		if(parent == null){
			// no parent given - build up the XMLNodeTree
			parent = new XMLNode();
		}
		IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null, Type2String());
		if((m_Attributes != null) && !m_Attributes.isEmpty()){
			String key = null;
			String value = null;
			// Every attribute, caption, help, hint and onevent included, becomes an XML attribute,
			// in HashMap iteration order, which is not defined.
			for (Iterator it = m_Attributes.keySet().iterator(); it.hasNext(); ) {
				key = (String)it.next();
				value = getAttribute(key);
				if(value != null){
					node.addAttribute(key,value);
				}
			}
			// TYPE_OUTPUT takes the caption as element text. Every other type gets a caption child
			// element.
			if(getAttribute("caption") != null){
				if(getType() == TYPE_OUTPUT){
					// caption of OUTPUT is element content
					node.setTextValue(getAttribute("caption"));
				} else {
					// all other controls have caption as child element
					node.addChild(IXMLNode.ELEMENT, null, "caption", getAttribute("caption"));
				}
			}
		}
		// help, hint and onevent are also emitted as child elements carrying the same text.
		if(getAttribute("help") != null){
			node.addChild(IXMLNode.ELEMENT, null, "help", getAttribute("help"));
		}
		if(getAttribute("hint") != null){
			node.addChild(IXMLNode.ELEMENT, null, "hint", getAttribute("hint"));
		}
		if(getAttribute("onevent") != null){
			node.addChild(IXMLNode.ELEMENT, null, "onevent", getAttribute("onevent"));
		}
		if(m_ItemList!= null){
			IValueItem vi = null;
			String value = null;
			String item = null;
			for (Iterator it = m_ItemList.iterator(); it.hasNext(); ) {
				vi = (IValueItem)it.next();
				value = vi.getValue();
				item = vi.getDisplayName();
				// Each IValueItem becomes an item element with a value attribute and its display
				// name as text; the list must hold only IValueItem objects or the cast fails.
				node.addChild(IXMLNode.ELEMENT, null, "item", item).addAttribute("value", value);
			}
		}
		if(getChildren() != null){
			IFormControl child = null;
			for (Iterator it = getChildren().iterator(); it.hasNext(); ) {
				child = (IFormControl)it.next();
				child.toDocument(node);
			}
		}
		return node;
	}
	
    public String Type2String() {
        return Type2String(getType());
    }

    /**
     * Maps the codes 0 to 9 to element names; any other code, including the default -1 of an
     * untyped control, yields "unknown".
     */
    public String Type2String(int type) {
        switch (type) {
            case 0 :
                return "groupbox";
            case 1 :
                return "output";
            case 2 :
                return "textbox";
            case 3 :
                return "image";
            case 4 :
                return "button";
            case 5 :
                return "exclusiveSelect";
            case 6 :
                return "multipleSelect";
            case 7 :
                return "submit";
            case 8 :
                return "form";
            case 9 :
                return "checkbox";
            default :
                return "unknown";
        }
    }
	
}
