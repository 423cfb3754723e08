// Stand-in for the property configuration service of the repository runtime (the runtime is not
// part of this code base). Registered as "PropertyConfigurationService" in
// com/torberel/wcm/service/services.properties. The meta model is read from the configuration:
//   /cm/services/properties_metadata/groups  configurables of class PropertyGroup:
//        name (the group id), label, hidden
//   /cm/services/properties_metadata         configurables of class PropertyMetadata:
//        name (the meta name id), namespace, property (default: the id), type (default String),
//        group, label, hidden, mandatory, readonly, multivalued, allowedvalues and metatags
//        (comma-separated)
// (shipped defaults: wcmconfig/cm/services/properties_metadata*.xml).
package com.torberel.wcm.service.propertyconfig;

import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.service.AbstractService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PropertyConfigurationService extends AbstractService implements IPropertyConfigurationService
{
    private MetaModel model;

    public synchronized IMetaModel getMetaModel() throws PropertyConfigurationServiceException
    {
        if (model == null)
        {
            try
            {
                IConfigManager cm = Configuration.getInstance().getConfigManager(IConfigClientContext.createNewerContext(null));
                model = new MetaModel(configurables(cm, "/cm/services/properties_metadata/groups", "PropertyGroup"),
                        configurables(cm, "/cm/services/properties_metadata", "PropertyMetadata"));
            }
            catch (Exception x)
            {
                throw new PropertyConfigurationServiceException("meta model not read: " + x);
            }
        }
        return model;
    }

    private static IMutableConfigurable[] configurables(IConfigManager cm, String plugin, String cls) throws Exception
    {
        IConfigPlugin p = cm.getConfigPlugin(plugin);
        IMutableConfigurable[] c = p == null ? null : p.getConfigurables(cls, true);
        return c == null ? new IMutableConfigurable[0] : c;
    }

    private static String[] list(String value)
    {
        if (value == null || value.trim().length() == 0) return new String[0];
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) items[i] = items[i].trim();
        return items;
    }

    private static final class Group implements IMetaGroup
    {
        final String id;
        final String label;
        final boolean hidden;

        Group(String id, String label, boolean hidden)
        {
            this.id = id;
            this.label = label;
            this.hidden = hidden;
        }

        public String getId() { return id; }
        public boolean isHidden() { return hidden; }
        public String getLabel(Locale locale) { return label; }
    }

    private static final class Name implements IMetaName
    {
        String id, namespace, name, type = "String", label;
        IMetaGroup group;
        boolean modelled, hidden, mandatory, readonly, multivalued;
        String[] allowedValues = new String[0], metaTags = new String[0];

        public String getId() { return id; }
        public String getNamespace() { return namespace; }
        public String getName() { return name; }
        public String getType() { return type; }
        public IMetaGroup getGroup() { return group; }
        public boolean isModelled() { return modelled; }
        public boolean isHidden() { return hidden; }
        public boolean isMandatory() { return mandatory; }
        public boolean isReadonly() { return readonly; }
        public boolean isMultiValued() { return multivalued; }
        public boolean hasAllowedValues() { return allowedValues.length > 0; }
        public String[] getAdditionalMetaTags() { return metaTags; }
        public String getLabel(Locale locale) { return label; }
    }

    private static final class MetaModel implements IMetaModel
    {
        private final Map groups = new LinkedHashMap();
        private final Map names = new LinkedHashMap();

        MetaModel(IMutableConfigurable[] g, IMutableConfigurable[] n)
        {
            for (int i = 0; i < g.length; i++)
            {
                String id = g[i].getPropertyValue("name");
                groups.put(id, new Group(id, value(g[i], "label", id), Boolean.valueOf(g[i].getPropertyValue("hidden")).booleanValue()));
            }
            for (int i = 0; i < n.length; i++)
            {
                IMutableConfigurable c = n[i];
                Name m = new Name();
                m.id = c.getPropertyValue("name");
                m.modelled = true;
                m.namespace = value(c, "namespace", "");
                m.name = value(c, "property", m.id);
                m.type = value(c, "type", "String");
                m.label = value(c, "label", m.name);
                m.group = (IMetaGroup) groups.get(c.getPropertyValue("group"));
                m.hidden = Boolean.valueOf(c.getPropertyValue("hidden")).booleanValue();
                m.mandatory = Boolean.valueOf(c.getPropertyValue("mandatory")).booleanValue();
                m.readonly = Boolean.valueOf(c.getPropertyValue("readonly")).booleanValue();
                m.multivalued = Boolean.valueOf(c.getPropertyValue("multivalued")).booleanValue();
                m.allowedValues = list(c.getPropertyValue("allowedvalues"));
                m.metaTags = list(c.getPropertyValue("metatags"));
                names.put(m.id, m);
            }
        }

        private static String value(IMutableConfigurable c, String name, String fallback)
        {
            String v = c.getPropertyValue(name);
            return v == null || v.length() == 0 ? fallback : v;
        }

        public IMetaGroupListIterator groupIterator()
        {
            final Iterator it = new ArrayList(groups.values()).iterator();
            return new IMetaGroupListIterator()
            {
                public boolean hasNext() { return it.hasNext(); }
                public IMetaGroup next() { return (IMetaGroup) it.next(); }
            };
        }

        public IMetaNameListIterator nameIterator()
        {
            final Iterator it = new ArrayList(names.values()).iterator();
            return new IMetaNameListIterator()
            {
                public boolean hasNext() { return it.hasNext(); }
                public IMetaName next() { return (IMetaName) it.next(); }
            };
        }

        public IMetaName searchById(String id)
        {
            return (IMetaName) names.get(id);
        }

        public IMetaName searchByPropertyName(IPropertyName pn)
        {
            for (Iterator it = names.values().iterator(); it.hasNext();)
            {
                Name m = (Name) it.next();
                if (m.namespace.equals(pn.getNamespace() == null ? "" : pn.getNamespace()) && m.name.equals(pn.getName())) return m;
            }
            Name m = new Name();
            m.id = pn.getName();
            m.namespace = pn.getNamespace();
            m.name = pn.getName();
            m.label = pn.getName();
            return m;
        }
    }
}
