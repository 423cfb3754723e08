// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// one credential: a name and its properties.
package com.torberel.wcm.service.landscape;

import java.util.Enumeration;

public interface ICredential
{
    public String getName();

    public Enumeration getPropertyNames();

    public String getProperty(String name);
}
