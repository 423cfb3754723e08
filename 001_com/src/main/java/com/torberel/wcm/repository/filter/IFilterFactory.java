/*
 * Registers and unregisters pairs of manager and filter class names, optionally with configuration
 * properties. Each call may throw WcmException.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;

import java.util.Properties;

public interface IFilterFactory
{
	public void register(String managerClass, String filterClass) throws WcmException;
	public void register(String managerClass, String filterClass, Properties configProperties) throws WcmException;
	public void unregister(String managerClass, String filterClass) throws WcmException;
}
