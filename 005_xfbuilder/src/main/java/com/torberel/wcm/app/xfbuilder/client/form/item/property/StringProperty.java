/*
 * Holds a string-valued property, taking all its behaviour from UntypedProperty.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import org.w3c.dom.Node;

class StringProperty extends UntypedProperty
{
  public StringProperty( FormItem it, Node n )
  {
    super( it, n );
  }
}
