/*
 * Imports a virtual taxonomy definition from a file URI and exposes its settings through getters
 * that return raw Lists, Strings, Integers and one IProperty.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.repository.IProperty;

import java.util.List;

public interface IVirtualTaxImporter
{
    /**
     * Declared to throw plain Exception, so callers must catch Exception broadly.
     */
    public void importVirtualTax(String fileUri) throws Exception;
    public List getAttrNameList();
    public List getAttrTypeList();
    public List getIndexIdList();
    public List getNamespaceList();
    public String getTaxName();
    public String getType();
    /**
     * Returned as a String, unlike getDocSeparationNumber and getFixedOrderLevels, which return
     * Integer.
     */
    public String getMaxNumOfFolderDocs();
    public String getGuidedNavStrategy();
    public List getQueryNameList();
    public List getQueryRidList();
    public List getQueryDefinitionNameList();
    public Integer getDocSeparationNumber();
    public List getTypePositionList();
    public List getAttributeDisplayNameList();
    public List getDistributionStrategyList();
    public List getOptimalRangeNumberStrings();
    public String getSeparationFolderName();
    public List getSeparatorList();
    /**
     * Also a String, not a boolean.
     */
    public String getNoIntermediateFolder();
    public Integer getFixedOrderLevels();
    public List getUseAllwaysIfSelectedList();
    public List getDisplayNameforUseAllwaysList();
    public List getWalkInQbtList();
    public List getAttributeDisplayNameSuffixList();
    public List getRangeDefinitionList();
    /**
     * The only getter here that returns a repository IProperty.
     */
    public IProperty getStartPlanProp();
    public List getNodeSuccessorList();
    public List getNodeLevelList();
    public List getComputeFeaturesList();
    public List getNumberOfFeaturesList();
    public List getNumberOfFeatureDocumentsList();
}
