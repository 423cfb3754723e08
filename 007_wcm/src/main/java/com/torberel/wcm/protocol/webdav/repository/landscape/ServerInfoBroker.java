/*
 * Looks up a system by id through the landscape service and wraps it in a new ServerInfo on every
 * call; no result is cached here.
 */
package com.torberel.wcm.protocol.webdav.repository.landscape;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.landscape.ILandscapeService;
import com.torberel.wcm.service.landscape.ISystem;
import com.torberel.wcm.service.landscape.ISystemFactory;
import com.torberel.wcm.util.logging.LoggingFormatter;

public class ServerInfoBroker {
	private static final Location log = Location.getLocation(ServerInfoBroker.class);

	/**
	 * Returns null when the service or its system factory is unavailable, when the id is unknown,
	 * or when any exception occurs, such as a malformed server URI, which is logged. The method is
	 * synchronized on the class, so lookups run one at a time.
	 */
	public static synchronized IServerInfo getInfoAbout(String system_id) {
		try {
			ISystemFactory systemFactory = getSystemFactory();
			if (systemFactory != null) {
				ISystem m_system = systemFactory.getSystem(system_id);
				if (m_system != null) {
					return new ServerInfo(m_system, systemFactory);
				}
			}
		} catch (Exception ex) {
			log.errorT(new StringBuffer().append("retrieving system: ").append(system_id).append(" - ").append(LoggingFormatter.extractCallstack(ex)).toString());
		}
		return null;
	}

	private static ISystemFactory getSystemFactory() throws WcmException {
		ILandscapeService lservice = getService();
		if (lservice != null) {
			return lservice.getSystemFactory();
		}
		return null;
	}

	private static ILandscapeService getService() throws WcmException {
		return (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService("LandscapeService");
	}

}
