/*
 * Single method each channel implements to write one log entry.
 */
package com.torberel.wcm.util.log;

public interface IChannel
{
	public void log( String method, 
					 int level, 
					 Object message, 
					 Throwable throwable );
}
