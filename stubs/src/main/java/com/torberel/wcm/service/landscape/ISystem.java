// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// one system of the landscape: id, type and properties.
package com.torberel.wcm.service.landscape;

public interface ISystem
{
    public String getId();

    public String getType();

    /**
     * The value of a property of the system, null if unset.
     */
    public String getProperty(String name);
}
