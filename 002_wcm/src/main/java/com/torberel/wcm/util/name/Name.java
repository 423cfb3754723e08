/*
 * Immutable namespace-qualified name whose text form is "{namespace}name". Both constructors
 * normalise the namespace to a non-null value and precompute an XOR hash that equals and hashCode
 * share, while toString builds the braced form lazily unless the parsing constructor already
 * stored it.
 */
package com.torberel.wcm.util.name;

import java.io.Serializable;

import org.w3c.dom.Node;

public class Name implements IName, Serializable {
  private final String namespace;
  private final String name;
  /**
   * Cached braced form, filled by the parsing constructor or on the first toString call.
   */
  private String string=null;
  private final int hash;


  public Name(String namespace, String name) {
		this.namespace = (namespace==null)?"":namespace;
		this.name      = name;
    // A null namespace becomes "", so Name(null,"a") equals Name("","a"); a null name throws
    // NullPointerException here.
    this.hash      = this.name.hashCode() ^ this.namespace.hashCode();
	}

  public Name(String  prefixedName) throws Exception {
		if (prefixedName.charAt(0)!='{')
      throw new Exception("illegal format: "+prefixedName);
    
    // The last '}' splits the input, so "{a}b}c" gives namespace "a}b" and name "c".
    int rightBracket=prefixedName.lastIndexOf('}');
    if (rightBracket<0)
      throw new Exception("illegal format: "+prefixedName);
      
    this.namespace = prefixedName.substring(1, rightBracket);
		this.name      = prefixedName.substring(rightBracket+1);
    this.string    = prefixedName;
    this.hash      = this.name.hashCode() ^ this.namespace.hashCode();
	}


  /**Factory method, currently always creates a new instance
   */
  public static final Name get(String namespace, String name) {
    return new Name(namespace,name);
  }

  public static final Name get(String prefixedName) throws Exception {
    return new Name(prefixedName);
  }
  
  public final String getNamespace() {
		return this.namespace;
	}
  
  public final String getNamespaceOrNull() {
		// Maps the normalised "" namespace back to null.
		return this.namespace.length()==0?null:this.namespace;
	}

  public final String getName() {
		return this.name;
	}
	
  public final boolean equals(Object other) {
    if (other==null) return false;
    if (!(other instanceof Name))
      return false;
    
    Name otherName=(Name)other;
    // Comparing the precomputed hash first rejects most unequal names cheaply; the field checks
    // settle hash collisions such as a swapped namespace and name.
    return this.hash==otherName.hash && 
      this.name.equals(otherName.name) &&
      this.namespace.equals(otherName.namespace);
  }

  public boolean equalsNode(Node node) {
    if (node==null) return false;
    String ns2=node.getNamespaceURI();
    if (ns2==null) ns2="";
    return namespace.equals(ns2) 
      && name.equals(node.getLocalName());
  }

  public final int hashCode() {
    return this.hash;
  }
  

  public final String toString() {
    if (this.string==null) {
      StringBuffer b=new StringBuffer(this.namespace.length()+this.name.length()+2);
      b.append("{");
      b.append(this.namespace);
      b.append("}");
      b.append(this.name);
      this.string=b.toString();
    }
    return this.string;
  }

}
