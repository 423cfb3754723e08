/*
 * Holds a qualified name as a namespace plus a local name, written as "{namespace}name". Both
 * constructors build this string form and its hash once, so equals, hashCode and toString only
 * read stored fields. Names built either way compare equal when their string forms match.
 */
package com.torberel.wcm.util.name;

import java.io.Serializable;

public class Name implements IName, Serializable {

  private final String namespace;
  private final String name;
  private final String string;
  private final int hash;

  public Name(String namespace, String name) {

    // A null namespace becomes "", which getNamespaceOrNull turns back into null; new Name(null,
    // "x") prints as "{}x".
    this.namespace = (namespace == null) ? "" : namespace;
    this.name = name;
    this.string = "{" + this.namespace + "}" + this.name;
    this.hash = string.hashCode();
  }

  public Name(String prefixedName) throws Exception {

    // An empty string fails at charAt(0) with StringIndexOutOfBoundsException before this check.
    if (prefixedName.charAt(0) != '{') {
      throw new Exception("illegal format: "+prefixedName);
    }

    // Splitting uses the last '}', so "{a}b}c" yields namespace "a}b" and name "c".
    int rightBracket = prefixedName.lastIndexOf('}');

    if ( rightBracket < 0 ) {
      throw new Exception("illegal format: "+prefixedName);
    }

    this.namespace = prefixedName.substring(1, rightBracket);
    this.name = prefixedName.substring(rightBracket+1);
    // The input is kept unchanged, and it equals what the two-argument constructor would build
    // from the parsed parts.
    this.string = prefixedName;

    this.hash = string.hashCode();
  }



  ///////////////
  //
  // interface IName
  //
  ///////////////


  public final String getNamespace () {
    return namespace;
  }

  public final String getNamespaceOrNull () {
    return ("".equals(namespace)) ? null : namespace;
  }

  public final String getName () {
    return name;
  }



  ///////////////
  //
  // java.lang.Object methods
  //
  ///////////////

  public final boolean equals (Object other) {    

    if (other == null ) {
      return false;
    }
    if (! (other instanceof Name)) {
      return false;
    }

    // yes, we know it is an instance of Name

    // compare the cheap hash first, then the full string form
    if (hash != ((Name) other).hash) {
      return false;
    }
    return string.equals(((Name) other).string);
  }

  public final int hashCode () {
    return hash;
  }

  public final String toString () {
    return string;
  }
  
}
