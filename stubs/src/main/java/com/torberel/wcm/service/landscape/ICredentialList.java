// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// a list of credentials.
package com.torberel.wcm.service.landscape;

public interface ICredentialList
{
    public ICredentialListIterator iterator();
}
