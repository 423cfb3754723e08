// Stand-in for the property configuration service of the repository runtime (the runtime is not
// part of this code base): the property meta model, as the XML Forms Builder and the index
// management use it.
package com.torberel.wcm.service.propertyconfig;

import java.util.Locale;

public interface IMetaName
{
    String getId();

    String getNamespace();

    String getName();

    /** String, Integer, Boolean, Date, Time, Timestamp, ... */
    String getType();

    IMetaGroup getGroup();

    boolean isModelled();

    boolean isHidden();

    boolean isMandatory();

    boolean isReadonly();

    boolean isMultiValued();

    boolean hasAllowedValues();

    String[] getAdditionalMetaTags();

    String getLabel(Locale locale);
}
