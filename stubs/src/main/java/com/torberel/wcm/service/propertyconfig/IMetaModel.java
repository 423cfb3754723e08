// Stand-in for the property configuration service of the repository runtime (the runtime is not
// part of this code base): the property meta model, as the XML Forms Builder and the index
// management use it.
package com.torberel.wcm.service.propertyconfig;

import com.torberel.wcm.repository.IPropertyName;

public interface IMetaModel
{
    IMetaGroupListIterator groupIterator();

    IMetaNameListIterator nameIterator();

    /** The meta name with this id, null if there is none. */
    IMetaName searchById(String id) throws PropertyConfigurationServiceException;

    /** The meta name of the property; a property not in the model gets one that is not modelled. */
    IMetaName searchByPropertyName(IPropertyName name) throws PropertyConfigurationServiceException;
}
