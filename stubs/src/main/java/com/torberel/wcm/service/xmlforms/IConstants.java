// Stand-in for the constants interface of the XML Forms runtime service (the runtime is not part
// of this code base). Its implementors use none of its members.
package com.torberel.wcm.service.xmlforms;

public interface IConstants
{
}
