/*
 * Declares lookups over the property names that make up a variant context: each name's type and
 * value array, a membership test, a default context, and a check of a given context map.
 */
package com.torberel.wcm.repository.variants;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Map;

public interface IVariantContextInfo {
    
    IPropertyNameList listNames() throws WcmException;
    
    PropertyType getType(IPropertyName name) throws WcmException;
    
    Object[] getValues(IPropertyName name) throws WcmException;
    
    Object[] getValuesSubSet(IPropertyName name, Map values) throws WcmException;
    
    boolean hasProperty(IPropertyName prop) throws WcmException;
    
    /**
     * Rejects a context with InvalidVariantContextException, a ResourceException, apart from
     * general WcmException failures.
     */
    void validateContext(IPropertyMap context) throws InvalidVariantContextException, WcmException;
    
    IPropertyMap getDefaultContext() throws WcmException;
    
}
