// Stand-in for the property configuration service of the repository runtime (the runtime is not
// part of this code base): the property meta model, as the XML Forms Builder and the index
// management use it.
package com.torberel.wcm.service.propertyconfig;

import com.torberel.wcm.service.IService;

public interface IPropertyConfigurationService extends IService
{
    IMetaModel getMetaModel() throws PropertyConfigurationServiceException;
}
