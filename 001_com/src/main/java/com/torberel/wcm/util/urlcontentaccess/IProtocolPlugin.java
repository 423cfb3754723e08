/*
 * Declares a protocol plugin that takes a URL string in init, then supplies the content stream and
 * its header fields.
 */
package com.torberel.wcm.util.urlcontentaccess;

import java.io.IOException;
import java.io.InputStream;

public interface IProtocolPlugin {
    public void init(String urlString)
            throws IOException;

    public InputStream getInputStream()
            throws IOException;

    public HeaderFields getHeaderFields()
            throws IOException;
}
