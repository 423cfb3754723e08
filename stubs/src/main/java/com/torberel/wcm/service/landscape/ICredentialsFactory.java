// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// the credentials (logon fields) that the systems of a type need.
package com.torberel.wcm.service.landscape;

public interface ICredentialsFactory
{
    /**
     * The credentials of systems of this type (empty if there are none).
     */
    public ICredentialList getCredentials(String systemType);
}
