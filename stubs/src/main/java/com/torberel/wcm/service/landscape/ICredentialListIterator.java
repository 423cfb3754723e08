// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// iterates a credential list.
package com.torberel.wcm.service.landscape;

public interface ICredentialListIterator
{
    public boolean hasNext();

    public ICredential next();
}
