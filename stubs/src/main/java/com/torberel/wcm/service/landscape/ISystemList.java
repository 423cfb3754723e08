// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// a list of systems.
package com.torberel.wcm.service.landscape;

public interface ISystemList
{
    public int size();

    public boolean add(ISystem system);
}
