// Stand-in for the locator of the XML Forms runtime (the runtime is not part of this code base):
// where in the repository the XML Forms projects live. The value is the "Preferences" property of
// the configurable "XmlForms" of the config plugin /cm/xml_forms (shipped default:
// wcmconfig/cm/xml_forms.xml), the same setting the XML Forms Builder reads.
package com.torberel.wcm.service.xmlforms;

import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;

public class XMLFormsLocator
{
    private final String url;

    public XMLFormsLocator() throws Exception
    {
        IConfigPlugin plugin = Configuration.getInstance().getConfigManager(IConfigClientContext.createNewerContext(null))
                .getConfigPlugin("/cm/xml_forms");
        IMutableConfigurable[] configurables = plugin == null ? null : plugin.getConfigurables("XmlForms", true);
        String value = configurables == null || configurables.length == 0 ? null : configurables[0].getPropertyValue("Preferences");
        if (value == null) throw new Exception("no XML Forms root in /cm/xml_forms");
        url = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** The repository path (RID) of the XML Forms root, without a trailing slash. */
    public String getXMLFormsURL()
    {
        return url;
    }
}
