/*
 * Turns a component event into a repository manager handle by looking up the added component by
 * URI through CrtSystem. Any other event type, or a component class not assignable to
 * IRepositoryManager, gives null.
 */
package com.torberel.wcm.repository.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.logging.LoggingFormatter;

public final class ComponentListenerHelper
{
	private static Location log = Location.getLocation(ComponentListenerHelper.class);
	
	public static IRepositoryManager repositoryManagerAdded ( ComponentEvent event )
	{
		IRepositoryManager mgr = null;
		
		if ( event.getType ().equals ( ComponentEvent.Type.COMPONENT_ADDED ) &&
			 IRepositoryManager.class.isAssignableFrom ( event.getComponentClass () ) )
		{
			try
			{
				mgr = ( IRepositoryManager ) CrtSystem.getInstance ().lookupComponentByUri ( event.getComponentUri () );
			}
			catch ( ComponentException ex )
			{
				// A failed lookup is logged with its call stack and the method returns null.
				log.errorT ( LoggingFormatter.extractCallstack ( ex ) );
			}
		}
		
		return mgr;
	}
}
