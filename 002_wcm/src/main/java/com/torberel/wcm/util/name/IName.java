package com.torberel.wcm.util.name;

/**
 * A qualified name made of a namespace and a local name. The two namespace getters differ only in
 * how a missing namespace is reported.
 */
public interface IName {

  /**Namespace: is never <code>null</code>, but may be <code>""</code>
  */
  String getNamespace();
  
  
  /**Namespace: 
   * is 
   * <dl>
   * <dt><code>null</code> in case of not existing referenced namespace</dt>
   * <dd>this method is useful to differentiate between <code>""</code> namespaces and not existing namespaces of references or moniker names analoog to <code>org.w3c.dom.Node.getNamespaceURI()</code> which can be used in a <code>org.w3c.dom.Node.setPrefix(<b>null</b>)</code></dd>
   * <dt><code>""</code> in case of existing namespace with undefined value</dt>
   * <dd></dd>   
   * </dl>
  */
  String getNamespaceOrNull();

  /**Name
  */
  String getName();
   

}
