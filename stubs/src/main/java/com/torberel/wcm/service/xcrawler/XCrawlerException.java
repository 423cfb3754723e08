// Stand-in for the runtime's crawler service (the server runtime is not part of this code base):
// a crawler failed or could not be reached.
package com.torberel.wcm.service.xcrawler;

import com.torberel.wcm.WcmException;

public class XCrawlerException extends WcmException
{
    public XCrawlerException(String message)
    {
        super(message);
    }

    public XCrawlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
