// Stand-in for the repository runtime's application properties service (the server runtime is not
// part of this code base): properties that applications keep for resources apart from the
// resources' own properties, held in memory by property name and RID, and found again by value.
// Started from cm.properties; offered at the repository managers of its service_manager_list.
package com.torberel.wcm.repository.service.appproperties;

import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.repository.service.AbstractRepositoryService;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.util.uri.RidSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class AppPropertiesRepositoryService extends AbstractRepositoryService implements IApplicationProperties
{
    public static final String TYPE = "AppPropertiesRepositoryService";

    /** "namespace name" -> (rid -> IAppProperty) */
    private final Map properties = new HashMap();

    public String getServiceType()
    {
        return TYPE;
    }

    private static String key(IPropertyName name)
    {
        return name.getNamespace() + " " + name.getName();
    }

    private synchronized Map byRid(IPropertyName name)
    {
        Map m = (Map) properties.get(key(name));
        if (m == null)
        {
            m = new TreeMap();
            properties.put(key(name), m);
        }
        return m;
    }

    public IAppProperty getProperty(IPropertyName name, RID rid) throws ResourceException
    {
        synchronized (this)
        {
            return (IAppProperty) byRid(name).get(rid.toString());
        }
    }

    public IAppProperty getProperty(IPropertyName name, RID rid, IResourceContext context) throws ResourceException
    {
        return getProperty(name, rid);
    }

    public IAppProperty getProperty(IPropertyName name, IResource resource) throws ResourceException
    {
        return getProperty(name, resource.getRID());
    }

    public IResourceAppPropertyMap getProperty(IPropertyName name, IRidList rids) throws ResourceException
    {
        final Map found = new HashMap();
        final Set keys = new HashSet();
        for (int i = 0; i < rids.size(); i++)
        {
            IAppProperty p = getProperty(name, rids.get(i));
            if (p != null)
            {
                found.put(rids.get(i).toString(), p);
                keys.add(rids.get(i));
            }
        }
        return new IResourceAppPropertyMap()
        {
            public boolean containsProperty(RID rid)
            {
                return found.containsKey(rid.toString());
            }

            public IAppProperty get(RID rid)
            {
                return (IAppProperty) found.get(rid.toString());
            }

            public IRidSet keySet()
            {
                return new RidSet(keys);
            }
        };
    }

    public IResourceAppPropertyMap getProperty(IPropertyName name, IRidList rids, IResourceContext context) throws ResourceException
    {
        return getProperty(name, rids);
    }

    public void setProperty(IAppProperty property, RID rid) throws ResourceException
    {
        synchronized (this)
        {
            byRid(property.getPropertyName()).put(rid.toString(), property);
        }
    }

    public void setProperty(IAppProperty property, RID rid, IResourceContext context) throws ResourceException
    {
        setProperty(property, rid);
    }

    public void setProperty(IAppProperty property, IResource resource) throws ResourceException
    {
        setProperty(property, resource.getRID());
    }

    public void deleteProperty(IPropertyName name, RID rid) throws ResourceException
    {
        synchronized (this)
        {
            byRid(name).remove(rid.toString());
        }
    }

    public void deleteProperty(IPropertyName name, RID rid, IResourceContext context) throws ResourceException
    {
        deleteProperty(name, rid);
    }

    public void deleteProperty(IPropertyName name, IResource resource) throws ResourceException
    {
        deleteProperty(name, resource.getRID());
    }

    /**
     * The RIDs whose property has a value that compares to the given one by the operator (LIKE: %
     * any characters, _ one character; REGEXP: a Java regular expression). Values compare as
     * strings. The properties are not kept per user, so userId selects nothing.
     */
    public IRidList search(IPropertyName name, String userId, String value, Operator operator, boolean ignoreCase) throws ResourceException
    {
        IRidList found = new RidList();
        List entries;
        synchronized (this)
        {
            entries = new ArrayList(byRid(name).entrySet());
        }
        Pattern pattern = null;
        if (Operator.LIKE.equals(operator))
        {
            StringBuffer re = new StringBuffer();
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (c == '%') re.append(".*");
                else if (c == '_') re.append('.');
                else re.append(Pattern.quote(String.valueOf(c)));
            }
            pattern = Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
        }
        else if (Operator.REGEXP.equals(operator))
        {
            pattern = Pattern.compile(value, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        }
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            IAppProperty p = (IAppProperty) e.getValue();
            List values = p.isMultivalued() ? p.getValues() : java.util.Collections.singletonList(p.getStringValue());
            for (Iterator v = values.iterator(); v.hasNext();)
            {
                Object o = v.next();
                if (o != null && matches(o.toString(), value, operator, ignoreCase, pattern))
                {
                    found.add(RID.getRID((String) e.getKey()));
                    break;
                }
            }
        }
        return found;
    }

    private static boolean matches(String have, String value, Operator operator, boolean ignoreCase, Pattern pattern)
    {
        if (pattern != null)
            return pattern.matcher(have).matches();
        int c = ignoreCase ? have.compareToIgnoreCase(value) : have.compareTo(value);
        if (Operator.EQUAL.equals(operator)) return c == 0;
        if (Operator.GREATER.equals(operator)) return c > 0;
        if (Operator.LESS.equals(operator)) return c < 0;
        if (Operator.LESS_OR_EQUAL.equals(operator)) return c <= 0;
        if (Operator.GREATER_OR_EQUAL.equals(operator)) return c >= 0;
        return false;
    }

    public IRidList search(IPropertyName name, String userId, String value, Operator operator, boolean ignoreCase, IResourceContext context) throws ResourceException
    {
        return search(name, userId, value, operator, ignoreCase);
    }
}
