/*
 * Records property changes and the values they replace, so that a set of edits to form items can
 * be applied or undone as one unit. Each recorded entry holds the item, the item's parent at
 * recording time, a key and a value. commit replays the change list and rollback replays the
 * old-state list, both in insertion order. Afterwards each switches to the form holding the last
 * processed item, refreshes the tree, selects the touched items, and rebuilds the level-order
 * traversal only if some item was moved.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.util.Vector;

public class SetPropertyTransaction
{
  private Category logCat = Global.getLog( this );
  Vector changes = new Vector();
  Vector oldState = new Vector();
  FormManager theFormManager = null;

  public SetPropertyTransaction( FormManager mngr )
  {
    theFormManager = mngr;
  }

  public void addPropertyChange( FormItem item, String key, Object value )
  {
    // The parent is captured now so that commit can put the item back under it if the item has
    // moved since.
    changes.add( new Object[] { item, item.getParent(), key, value } );
  }

  public void addOldPropertyState( FormItem item, String key, Object value )
  {
    oldState.add( new Object[] { item, item.getParent(), key, value } );
  }

  public void commit()
  {
    FormItem it = null;
    FormItem parent = null;
    String key = null;
    Object value = null;
    Object[] ctrans = null;
    Vector v = new Vector();

    boolean hierarchyChanged = false;
    // Entries are applied in the order they were added, so a later entry for the same item and key
    // wins.
    for ( int i = 0; i < changes.size(); i++ )
    {
      ctrans = ( Object[] ) changes.get( i );
      it = ( FormItem ) ctrans[ 0 ];
      // v collects each touched item once, in first-touch order, and becomes the new selection.
      if ( !v.contains( it ) ) v.add( it );

      parent = ( FormItem ) ctrans[ 1 ];
      // An item with no current parent is a root and is never re-parented.
      if ( it.getParent() != null )
      {
        if ( !it.getParent().equals( parent ) )
        {
          parent.add( it );
          hierarchyChanged = true;
        }
      }

      key = ( String ) ctrans[ 2 ];
      value = ctrans[ 3 ];

      it.setProperty( key, value, true );
    }

    // Only the last processed item decides the active form; an empty change list leaves it null
    // and skips the switch.
    if ( it != null )
    {
      FormItem form = getRootFormOf( it );
      if ( theFormManager.getFormModel().getRootGroup() != form )
        theFormManager.setActiveForm( form.getProperty( "caption" ).getStringValue() );
    }

    theFormManager.updateTree();
    theFormManager.setSelectedItems( v );

    // The traversal is rebuilt only when at least one item was re-attached to its recorded parent.
    if ( hierarchyChanged )
      theFormManager.getFormModel().updateLevelOrderTraversal();
  }

  public void rollback()
  {
    FormItem it = null;
    FormItem parent = null;
    String key = null;
    Object value = null;
    Object[] ctrans = null;
    Vector v = new Vector();

    boolean hierarchyChanged = false;
    // Mirrors commit, using the values captured before the change.
    for ( int i = 0; i < oldState.size(); i++ )
    {
      ctrans = ( Object[] ) oldState.get( i );
      it = ( FormItem ) ctrans[ 0 ];
      if ( !v.contains( it ) ) v.add( it );

      parent = ( FormItem ) ctrans[ 1 ];
      if ( it.getParent() != null )
      {
        if ( !it.getParent().equals( parent ) )
        {
          parent.add( it );
          hierarchyChanged = true;
        }
      }

      key = ( String ) ctrans[ 2 ];
      value = ctrans[ 3 ];
      
      it.setProperty( key, value, true );
    }

    if ( it != null )
    {
      FormItem form = getRootFormOf( it );
      if ( theFormManager.getFormModel().getRootGroup() != form )
        theFormManager.setActiveForm( form.getProperty( "caption" ).getStringValue() );
    }

    theFormManager.updateTree();
    theFormManager.setSelectedItems( v );
    
    if ( hierarchyChanged )
      theFormManager.getFormModel().updateLevelOrderTraversal();
  }

  /**
   * Climbs getParent links until one returns null, so the result is the top of the item's tree.
   */
  private FormItem getRootFormOf( FormItem it )
  {
    while ( it.getParent() != null )
    {
      it = ( FormItem ) it.getParent();
    }
    return it;
  }
}
