package com.torberel.wcm.app.xfbuilder.client.data;

import org.w3c.dom.Node;

public interface AbstractDataObject {
    
    /**
     * Values for getSubTree and setSubTree, naming the tree an object belongs to. NOTYPE is also
     * the data type given to a fresh default object.
     */
    public static final String NOTYPE = "notype";
    public static final String SCHEMATREE = "schematree";
    public static final String PROPERTYTREE = "propertytree";
    public static final String NAMESPACETREE = "namespacetree";
    
    /**
     * These static Integers represent the Type of this Object:
     * SIMPLE stands for a Type referenced by its type-attribute
     * SIMPLE_DERIVED stands for a Type derived from a simple-basetype
     * COMPLEX stands for complexly-structured type
     * UNKNOWN means that Factory couldn't determine the Type
     * or it only hasn't yet been determined.
     */

    static final int SIMPLE = 0;
    static final int SIMPLE_DERIVED = 1;
    static final int COMPLEX = 2;
    static final int UNKNOWN =3;
    /**
     * SUBTREE through PROPERTYGROUP extend the four codes described above. getNodeType and
     * setNodeType use the whole range 0 to 7.
     */
    static final int SUBTREE = 4;
    static final int NAMESPACE = 5;
    static final int PROPERTY = 6;
    static final int PROPERTYGROUP = 7;
    
    public boolean isMandatory();
    public boolean isReadOnly();
    public boolean isMultiValued();
    public boolean hasValueList();
    
    public String getDataType();    
    public void setDataType(String dataType);
    
    public String getSubTree();   // we need to distinguish between the different trees
    public void setSubTree(String tree);
    
    /**
     * Returns one of the int codes above. Node2Gdo starts at UNKNOWN and keeps it when the element
     * has neither a type attribute nor a child.
     */
    public int getNodeType();
    public void setNodeType(int Type);
    
    
    
    public Node getDataNode();   //returns the node with the name- und dataType-Attribute
    public Node getElementNode(); // wrapping DataNode, when DataType was determined
    public Node getAppendNode();   //returns either the simple/complexType node, there must not be such
    public Node getRawNode();   //return the Node (usually the xs:element-node) used to build the object
    
}
