package com.torberel.wcm.service.mimehandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torberel.wcm.util.uri.RID;

import org.junit.Test;

/**
 * The MIME service comes from the service registry, as the factory hands it out, and answers from
 * its table by extension, MIME type and RID.
 */
public class MimeHandlerServiceTest
{
    @Test
    public void looksUpByExtensionTypeAndRid() throws Exception
    {
        IExtendedMimeHandlerService mimes = MimeHandlerServiceFactory.getInstance();
        assertEquals("application/pdf", mimes.getMimetypeForExtension("PDF"));
        assertArrayEquals(new String[] { "doc", "dot" }, mimes.getExtensionsForMimetype("application/msword"));
        assertEquals("doc", mimes.getMime("application/msword").getDefaultExtension());
        assertEquals("text/html", mimes.getMimetypeForRid(new RID("/documents/a/index.htm")));
        assertNull(mimes.getMimetypeForExtension("nosuchext"));
        // an extension-specific entry wins over the entry of its MIME type
        assertEquals("mime_doc.gif", mimes.get("letter.dot").getImage());
        assertEquals("mime_dot.gif", mimes.getImage("letter.dot"));
        assertEquals("Word template", mimes.getExtensionSpecific(new RID("/x/letter.dot")).getDescription());
    }
}
