/*
 * Declares one set of credentials tied to requesters. They are set up for an authorization type,
 * optionally forced pre-emptive, and applied to a request for a realm. The response arrives
 * through got, and start and end of use are marked per requester.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;

public interface ICredentials {

    public String getName();

	public boolean apply(IRequester requester, String realm, IRequest request, String authorizationType) throws WcmException;

	public boolean setup(IRequester requester, String authorizationType) throws WcmException;

	public boolean setup(IRequester requester, String authorizationType, boolean forcePreEmptive) throws WcmException;

	public void got(IRequester requester, IResponse response) throws WcmException;

	public void startUse(IRequester requester);

	public void endUse(IRequester requester);

	public boolean canTriggerAuthentication(IRequester testRequester);

}
