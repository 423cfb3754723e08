/*
 * Creates collections and copies bundled classpath resources into the repository through a
 * resource factory and a fixed resource context. mkcol returns an existing collection or obtains a
 * new one. copy first resolves or creates the target collection, then creates or updates one child
 * per ClassResource, reading its content from the classpath. ResourceExceptions for individual
 * resources are logged and collected in a shared error map instead of stopping the run, so callers
 * check hadErrors or getErrors after copy.
 */
package com.torberel.wcm.protocol.webdav.repository.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IMutablePropertyMap;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.InvalidTargetException;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.RID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ResourceInitializer {
  private static final Location log = Location.getLocation( ResourceInitializer.class );
  private final IResourceFactory factory;
  private final IResourceContext context;
  /**
   * Maps each failed RID to its ResourceException. It grows across every copy call on this
   * instance and is never cleared here, and a repeated RID keeps only the last exception.
   */
  private final Map errors;

  public static ResourceInitializer getInstance( IResourceContext context ) throws ResourceException {
    return new ResourceInitializer( ResourceFactory.getInstance(), context );
  }

  private ResourceInitializer( IResourceFactory factory, IResourceContext context ) {
    this.factory = factory;
    this.context = context;
    this.errors = new HashMap();
  }
  public ICollection mkcol( RID rid ) throws ResourceException {
    return mkcol( rid, null );
  }

  /**
   * Looks the RID up first. Only when nothing exists is the three-argument lookup with true used,
   * and only then are props applied, so props are ignored for an existing resource. Null or empty
   * props set nothing. Throws InvalidTargetException when the resource exists but is not a
   * collection.
   */
  public ICollection mkcol( RID rid, IProperty[] props ) throws ResourceException {
    IResource res = factory.getResource( rid, context );
    if( res == null ) {
      res = factory.getResource( rid, context, true );
      if (props!=null && props.length>0){
        res.setProperties(Arrays.asList(props));
      }
    }
    if( !res.isCollection() )
      throw new InvalidTargetException( "resource exists, but is not a collection", rid );
    return (ICollection)res;
  }

  public void copy( RID targetCollection, boolean createTarget, ClassResource[] resources ) throws ResourceException {
    IResource res = null;
    if( createTarget )
      res = this.mkcol( targetCollection );
    else
      res = factory.getResource( targetCollection, context );
    if( res==null )
      throw new ResourceNotFoundException( targetCollection );
    if( !res.isCollection() )
      throw new InvalidTargetException( "target collection exists, but is not a collection", targetCollection );
    ICollection tcol = (ICollection)res;
    for( int i = 0; i < resources.length; i++ ) {
      ClassResource cr = resources[i];
      // Failures are handled per resource: a ResourceException here is recorded and the loop
      // continues with the next entry, while failures on the target collection above propagate to
      // the caller.
      try {
        IResource target = factory.getResource( targetCollection.add( cr.targetName ), context );
        IMutablePropertyMap pmap = null;
        if( cr.hidden ) {
          pmap = new MutablePropertyMap();
          pmap.put( Property.createHiddenProp( true ) );
        }
        if( target==null )
          target = tcol.createResource( cr.targetName, (IPropertyMap)pmap, new Content( cr.base.getResourceAsStream( cr.localName ), cr.contentType, -1L ) );
        else
          target.update( new Content( cr.base.getResourceAsStream( cr.localName ), cr.contentType, -1L ), (IPropertyMap)pmap );
      }
      catch( ResourceException ex ) {
        log.errorT( "exception creating resource " + ex.getMessage() + " - " + LoggingFormatter.extractCallstack( ex ) );
        errors.put( ex.getRID(), ex );
      }
    }
  }

  public boolean hadErrors() {
    return !errors.isEmpty();
  }

  public Map getErrors() {
    return Collections.unmodifiableMap( errors );
  }

  static Class loadClass( String name ) {
    try {
      return Class.forName( name );
    }
    catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
