/*
 * Builds an editing panel from one schema type definition and lets the user switch restriction
 * facets on and off for a data object. The constructor walks the type element with echo, a small
 * state machine that adds a title, an info line and one checkbox plus text field row per facet,
 * and keeps a copy of the element as a template. setDataObject resets objects of another type, and
 * viewDataNode mirrors their facet elements into the rows. toggleFacet adds or removes facet
 * elements, switching between a plain type attribute and a simpleType/restriction node as the
 * active count leaves or reaches 0.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * DataObjectView for simple and derived types
 *
 *
 */

public class GenericDataObjectView extends DataObjectView implements FocusListener{

  //flavors
  public static final int simpleType = 1;
  public static final int complexType = 2;
  public static final boolean verbose = false;
  public static Category cat = Global.getLog("com.torberel.wcm.app.xfbuilder.data.GenericDataObjectView");

  // Document Nodes
  Node defaultNode;
  Node defaultSimpleNode;
  GenericDataObject dataObject;
  
  // Internal reference for facets
  Node restrictionPointer;
  /**
   * ViewDataType is the type that setDataObject resets objects to; the constructor sets it from
   * its name argument after echo, replacing any value echo stored for a complexType.
   */
  public String ViewDataType,ViewBaseType;
  
  //Hashtables for bindings Facets<->UI elements
  Hashtable NodeToUI = new Hashtable();
  /**
   * These four tables are filled together by addFacet: facet name to text field and back, and text
   * field to checkbox and back, so a row can be reached from its name, its field or its checkbox.
   */
  Hashtable UIToNode = new Hashtable();
  Hashtable CheckToText = new Hashtable();
  Hashtable TextToCheck = new Hashtable();

  int facetCounter=0;
  
  /**
   * Counts the facets present in the data node; toggleFacet converts to a plain type when it drops
   * to 0 and to a derived type when it leaves 0.
   */
  int activeFacets=0;
  // Standard Layout Manager
  GridBagLayout gb;

  //Titled Boarder definition
  public void setViewTitle(String title)
  {
    setBorder(BorderFactory.createTitledBorder(
   			      	             BorderFactory.createLoweredBevelBorder(),title+"(GenericView)"));
  }


  // Internal parsing for Stylesheet  
    int indent =2;
    int basicindent=2;
    int basicIndent=2;
    String state="Start";
    String typeName="xxx";
    String typeKind="xxx";
    
  /**
   * The label takes a full row, and the separator below it stretches across the panel with 5
   * pixels of extra height.
   */
  public void addInfo(String info)
  {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weighty = 1.0;
        
        JLabel label=new JLabel(info);
		gb.setConstraints(label,gbc);
		add(label);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.ipady = 5;
        
        JSeparator separator=new JSeparator(SwingConstants.HORIZONTAL);
		gb.setConstraints(separator,gbc);
		add(separator);


  }

  
  /**
   * The checkbox gets no spare width, so the text field ending the row absorbs it; the checkbox
   * starts checked until viewDataNode sets the real state. Field and checkbox both notify this
   * view, and actionPerformed tells them apart by source type.
   */
  public void addFacet(String facet)
{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx=0.0;
		gbc.weighty = 1.0;
        
        // Checkbox for selected facets
        JCheckBox checkBox = new JCheckBox(facet,true);
        checkBox.setName("element_active_"+facet);
		gb.setConstraints(checkBox,gbc);
		add(checkBox);
        checkBox.addActionListener(this);

        // input for facet-values		
        gbc.weightx=1.0;
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

        JTextField textField=new JTextField();
        textField.setName("element_value_"+facet);
		gb.setConstraints(textField,gbc);
		add(textField);
		textField.addActionListener(this);
		textField.addFocusListener(this);

        //Bind facet, checkbox and text field
        
        NodeToUI.put(facet,textField);
        UIToNode.put(textField,facet);
        TextToCheck.put(textField,checkBox);
        CheckToText.put(checkBox,textField);

        //Count facets
        this.facetCounter++;
  
  }
  
  public GenericDataObjectView()
  {

  }
  
	/**
	 * Each reset data object gets the helper's clone, so defaultNode stays available for
	 * toggleFacet to copy facets from.
	 */
	private Node createDataNode(){
		//Create deepCopy of default Element
		Node dataNode = XFDomHelperClient.getInstance().cloneNode(defaultNode);

		return dataNode;
	}


    /**
     * An object of another type is reset: for sequence or choice the clone's first child becomes
     * the append point and the element loses its type attribute; otherwise DerivedToSimple turns
     * the clone's restriction base into a plain type attribute. For example, a template
     * restriction with base "integer" leaves type="integer" and no facets.
     */
    public void setDataObject(AbstractDataObject dataobject) {
	    // save the data Object here....
	    dataObject=(GenericDataObject)dataobject;
		if (!dataObject.getDataType().equals(this.ViewDataType)) {
			// Type changed, re-init dataNode
			dataObject.getDataManager().setChanged();

			dataObject.setDataType(this.ViewDataType);
			dataObject.DataNode = createDataNode();
			if (ViewDataType.equalsIgnoreCase("sequence") || ViewDataType.equalsIgnoreCase("choice")) {
				dataObject.appendNode = dataObject.DataNode.getFirstChild();
				if (((Element)dataObject.ElementNode).hasAttribute("type")) {
					((Element)dataObject.ElementNode).removeAttribute("type");
				}
			} else {
				DerivedToSimple();
			}



		}

		viewDataNode();
    }
    
    /**
     * Each facet row is matched by tag name against the data node: a match fills the field from
     * its value attribute and checks the row, no match makes it read-only and unchecked. A null
     * data node disables every row and leaves restrictionPointer null.
     */
    public void viewDataNode() {

	    Element dataElement = (Element) dataObject.getDataNode() ;

        NodeList nodes;
        activeFacets=0;
        Enumeration facetKeys = NodeToUI.keys();
        // For all facets
        while (facetKeys.hasMoreElements()){
			String facet=(String)facetKeys.nextElement();
	        // Look for facet
			if (dataElement != null) {
				nodes =dataElement.getElementsByTagName(facet) ;
			}
			else {
				nodes = null;
			}
	        if (nodes!=null && nodes.getLength()!=0){
	            // Active facet
				((JTextField)NodeToUI.get(facet)).setText(((Element)nodes.item(0)).getAttributeNode("value").getValue());
	            activeFacets++;
	            enableFacet(facet);
	        }
	        else{
	            // facet not found?...then disable
	             disableFacet(facet);
	        }
        }
        
        
        //Find restriction element if facets are active
        // It is enough to search for active ones only
        if (this.activeFacets==0){
            restrictionPointer=null;
        }
        else{
            nodes=dataElement.getElementsByTagName("restriction");
            restrictionPointer=nodes.item(0);
        }
        
              
        
    }


	/**
	 * Recursive function to traverse through the stylesheet element
	 *
	 */
 private void echo(Node n)
  {

    PrintStream out=System.out;
    int type = n.getNodeType();

    switch (type)
    {
      case Node.ELEMENT_NODE:
      {
          	// Checks run in this order, so a complexType switches state from anywhere, every later
          	// element in ComplexRoot overwrites ViewDataType, a restriction counts only with
          	// children, and in Facets each element becomes a row.
          	if (state.equals ("Start") && n.getNodeName().equalsIgnoreCase("simpleType"))
          	{
              state="SimpleRoot";
          	}
          	else  if (n.getNodeName().equalsIgnoreCase("complextype"))
 					{
 						state="ComplexRoot";
 					}
 					else if (state.equalsIgnoreCase("ComplexRoot"))
 					{
 						ViewDataType=n.getNodeName();
 					
 					}
 					else if (n.getNodeName().equalsIgnoreCase("restriction") && n.hasChildNodes())
 					{
 						state="RestrictionNode";
 					}
 					else if (state.equalsIgnoreCase("Facets"))
 					{
 					   // Add Generic UI Elements here
               addFacet(n.getNodeName());
 					}

        //fire up attributes
        NamedNodeMap atts = n.getAttributes();
        indent+=2;
        for (int i=0;i<atts.getLength();++i)
        {
          Node att = atts.item(i);
          echo(att);
        }
        indent-=2;

        break;
      }
      case Node.ATTRIBUTE_NODE:
      {
        // Example: simpleType name="zip" holding restriction base="string" with length and pattern
        // yields the title "zip(GenericView)", the line "Base-Type: string" and rows for length
        // and pattern.
        if (state.equals("SimpleRoot"))
        {
          state="Title";
          setViewTitle(n.getNodeValue());
          ViewBaseType=n.getNodeValue();
        }
        else if (state.equalsIgnoreCase("RestrictionNode"))
        {
          state="Facets";
          addInfo("Base-Type: "+n.getNodeValue());
        }
        break;
      }
    }

    indent++;

    Node node = n.getFirstChild();
    while (node != null)
    {

      echo(node);
      node = node.getNextSibling();
    }

    indent--;
  }
  


	public GenericDataObjectView(Node element, String name)
	{
    //Find Classification of view
    this.typeName=((Element)element).getAttribute("name");
	  gb = new GridBagLayout();
	  setLayout(gb);

	  echo(element);
	  
	  //Create internal default element
		this.defaultNode=XFDomHelperClient.getInstance().cloneNode(element);


      this.ViewDataType=name;


	}






	/**
	 * Moves the element's type attribute into a new simpleType/restriction node in the main
	 * document; type="string" becomes restriction base="string", and restrictionPointer targets it
	 * for the facet toggleFacet appends next.
	 */
	private void SimpleToDerived() {
		  cat.info ("!!Simple2Derived Node ");
		  Element elementNode = (Element) dataObject.getElementNode();
		  String type = elementNode.getAttribute("type");
		  //set the derived
		  elementNode.removeAttribute("type");
		  dataObject.DataNode = dataObject.getDataManager().getEditorManager().getEditorModel().MainDocument.createElement("simpleType");

		  restrictionPointer = dataObject.getDataManager().getEditorManager().getEditorModel().MainDocument.createElement("restriction");
			((Element)restrictionPointer).setAttribute("base",type);
			dataObject.DataNode.appendChild(restrictionPointer);

	}
	
	/**
	 * Reverses SimpleToDerived: the base of the data node's first child becomes the type
	 * attribute, the data node is dropped, the element's first child is removed and appendNode
	 * points at the element.
	 */
	private void DerivedToSimple() {
  	  cat.info ("!!Derived2Simple Node ");

  	  Element elementNode = (Element) dataObject.getElementNode();
	  String val = ((Element)dataObject.getDataNode().getFirstChild()).getAttribute("base");
  	  elementNode.setAttribute("type",val);
  	  dataObject.DataNode=null;
  	  if (elementNode.hasChildNodes())
  	    elementNode.removeChild(elementNode.getFirstChild());
  	  restrictionPointer=null;
  	  dataObject.appendNode = elementNode;


	}


    private void disableFacet(String facet)
    {
        JTextField textField=(JTextField)NodeToUI.get(facet);
        JCheckBox checkBox=(JCheckBox)TextToCheck.get(textField);
        
        textField.setEditable(false);
        textField.repaint();
        checkBox.setSelected(false);

    }

    private void enableFacet(String facet)
    {
        JTextField textField=(JTextField)NodeToUI.get(facet);
        JCheckBox checkBox=(JCheckBox)TextToCheck.get(textField);
        
        textField.setEditable(true);
        textField.repaint();
        checkBox.setSelected(true);

    }

    /**
     * Example: with type="string", checking maxLength at count 0 first builds restriction
     * base="string", then appends the template's maxLength, giving count 1; unchecking removes it,
     * the count returns to 0 and type="string" comes back. A missing facet element on removal is
     * only logged.
     */
    public void toggleFacet(JCheckBox cb){

        Node n=null;
        NodeList nodes=null;
        Node dataNode = dataObject.getDataNode();
        
        JTextField tf = (JTextField)CheckToText.get(cb);
        if (!cb.isSelected()){

            
            // Facet has to be removed
	        tf.setEditable(false);
            tf.repaint();


			nodes = ((Element)dataNode).getElementsByTagName((String)UIToNode.get(tf));
            n=nodes.item(0); 
        
	        try {
		        if (n==null)
		            throw new XFormsException("Node not found");
		        n.getParentNode().removeChild(n);
	        }
	        catch (Exception e)
	        {
					EditorManager.getEditorLog().error("Facets:"+activeFacets+"Name+"+UIToNode.get(tf),e);
	        }
      
          this.activeFacets--;
          // Check for last facet to be removed...convert to simple type
          if (this.activeFacets==0) {
            DerivedToSimple();
            
          }
        
        }
        else
        {
            //when no facet is active, convert from simple to derived type
            tf.setEditable(true);
            tf.repaint();
            
            if (activeFacets==0)
            {
              SimpleToDerived();
              
            }
            //Reconstruct Node
			nodes = ((Element)defaultNode).getElementsByTagName((String)UIToNode.get(tf));
            // The inserted element carries the template's attributes; the field's text reaches it
            // on its next action or focus loss.
            Node insertNode=XFDomHelperClient.getInstance().cloneNode(nodes.item(0));
            restrictionPointer.appendChild(insertNode);
            this.activeFacets++;
            
        
        
        }
    
        return;
    }
	
	public void focusLost(FocusEvent e) {
		actionPerformed(new ActionEvent(e.getSource(), 0, null));
	}
	
	public void focusGained(FocusEvent e) {}	
	
    public void actionPerformed(ActionEvent e){
    String nodeStr;
    Node n2;

		//Test where the event came from
		Node dataNode = dataObject.getDataNode();
	    // Editable fields write their text into the value attribute of the first facet element
	    // with their name; read-only fields belong to inactive facets and are skipped. Any other
	    // source is treated as a facet checkbox.
	    if (e.getSource() instanceof JTextField) {

     	JTextField tf = (JTextField)e.getSource();
      //Save changes here
      if (tf.isEditable())
      {
          dataObject.getDataManager().setChanged();
          // Look if the node is found
          nodeStr=(String)UIToNode.get(tf);
          n2=((Element)dataNode).getElementsByTagName(nodeStr).item(0);
          ((Element)n2).setAttribute("value",tf.getText());
      }
    } else {

    	dataObject.getDataManager().setChanged();
		JCheckBox cb = (JCheckBox)e.getSource();

    	toggleFacet(cb);
    }
    
    }

		/**
		 * CheckToText keys are the checkboxes and its values the text fields, so the two loops
		 * cover every facet row.
		 */
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			Enumeration checks = CheckToText.keys();
			while (checks.hasMoreElements()) {
				((JCheckBox)checks.nextElement()).setEnabled(enabled);
			}
			Enumeration texts = CheckToText.elements();
			while (texts.hasMoreElements()) {
				((JTextField)texts.nextElement()).setEnabled(enabled);
			}
    }	//setEnabled

}
