// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// finds the systems of the landscape and the credentials of system types.
package com.torberel.wcm.service.landscape;

public interface ISystemFactory
{
    /**
     * The system with this id, null if the landscape has none.
     */
    public ISystem getSystem(String id);

    /**
     * The system this program runs on.
     */
    public ISystem getLocalSystem();

    public ISystemList getEmptySystemList();

    public ICredentialsFactory getCredentialsFactory();
}
