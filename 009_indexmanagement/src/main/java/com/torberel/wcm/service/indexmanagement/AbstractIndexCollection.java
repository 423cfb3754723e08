package com.torberel.wcm.service.indexmanagement;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Only addIndex adds entries: add(Object) is inherited from AbstractCollection and throws
 * UnsupportedOperationException.
 */
public class AbstractIndexCollection extends AbstractCollection
{
    private static Location log = Location.getLocation(AbstractIndexCollection.class.getName());


    protected Collection m_indexes = null;
    private String m_serviceId = null;
    /**
     * Filters the passed collection in place and keeps it as the backing store without copying, so
     * the caller sees the removals. An unmodifiable collection throws as soon as an inactive index
     * is found.
     */
    public AbstractIndexCollection(Collection indexes)
    {
        // store the serviceId, so you don't get it again and again
        if (indexes.size() > 0)
        {
            // For an empty collection this stays null until addIndex stores the service id of the
            // first active index added.
            m_serviceId = ((IIndex)indexes.iterator().next()).getServiceId();
        }
        // check the indexes if they are active. If not, then it won't be included in the collection.
        Iterator indexIt = indexes.iterator();
        IIndex index = null;
        while (indexIt.hasNext())
        {
            index = (IIndex)indexIt.next();
            if (!index.isActive())
            {
                if (log.beInfo())
                {
                    log.infoT("Index " + index.getIndexId() + " is not added to the index collection because it is not active.");
                }
                indexIt.remove();
            }
        }
        m_indexes = indexes;
    }
    public int size()
    {
        return m_indexes.size();
    }
    public Iterator iterator()
    {
        return m_indexes.iterator();
    }

    public void addIndex(IIndex index) throws WcmException
    {
        // check if the index is active. If not, then it shouldn't be added to the collection.
        if (index.isActive())
        {
            m_indexes.add(index);
            if (m_serviceId == null)
            {
                m_serviceId = index.getServiceId();
            }
        }
        else
        {
            // log info
            if (log.beInfo())
            {
                log.infoT("Index " + index.getIndexId() + " is not added to the index collection because it is not active.");
            }


        }
    }
    /**
     * Linear scan that returns the first index whose id equals indexId, or null if none matches.
     */
    public IIndex getIndex(String indexId)
    {
        Iterator it = m_indexes.iterator();
        IIndex returnIndex;
        while (it.hasNext())
        {
            returnIndex = (IIndex)it.next();
            if (returnIndex.getIndexId().equals(indexId))
                return returnIndex;
        }
        return null;
    }
}
