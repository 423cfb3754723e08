/*
 * Declares the contract of the service registered under SERVICE_ID that maps resources, named by
 * RID or URI, to string IDs of two kinds, constant and variable, and resolves such IDs back to a
 * URI or RID. Lookups come in get and getCreate forms. Batch forms take an IRidList and return a
 * String array. The remove, rename and forceSingleIDMapping methods change stored mappings, and
 * every method may throw WcmException.
 */
package com.torberel.wcm.service.urimapper;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public interface IUriMapperService extends IService
{

  /**
   * UriMapperServiceFactory.getInstance passes this key to ServiceFactory to find the
   * implementation.
   */
  String SERVICE_ID = "UriMapperService";

  String getConstantID(RID rid) throws WcmException;

  String getConstantID(URI uri) throws WcmException;

  /**
   * The batch lookup takes one IRidList and answers with a String array rather than a list type.
   */
  String[] getConstantIDs(IRidList ridList) throws WcmException;

  String getCreateConstantID(RID rid) throws WcmException;

  String[] getCreateConstantIDs(IRidList ridList) throws WcmException;

  String getCreateConstantID(URI uri) throws WcmException;

  URI getUriFromConstantID(String actualID) throws WcmException;

  RID getRIDFromConstantID(String actualID) throws WcmException;

  RID getGuidRIDFromRID(RID rid) throws WcmException;

  RID getRIDFromGuidRID(RID rid) throws WcmException;

  String getVariableID(URI uri) throws WcmException;

  String getVariableID(RID rid) throws WcmException;

  String getCreateVariableID(URI uri) throws WcmException;

  String getCreateVariableID(RID rid) throws WcmException;

  URI getUriFromVariableID(String actualID) throws WcmException;

  RID getRIDFromVariableID(String actualID) throws WcmException;

  String[] getVariableIDs(IRidList ridList) throws WcmException;

  void removeMultipleIDs(URI uri) throws WcmException;

  void removeMultipleIDs(RID rid) throws WcmException;

  /**
   * The Single forms report their outcome as a boolean, unlike removeMultipleIDs and
   * renameMultipleIDs, which return nothing.
   */
  boolean removeSingleID(URI uri) throws WcmException;

  boolean removeSingleID(RID rid) throws WcmException;

  void renameMultipleIDs(URI sourceUri, URI destUri) throws WcmException;

  void renameMultipleIDs(RID sourceRid, RID destRid) throws WcmException;

  boolean renameSingleID(URI sourceUri, URI destUri) throws WcmException;

  boolean renameSingleID(RID sourceRid, RID destRid) throws WcmException;

  void forceSingleIDMapping(RID rid, String mappedID) throws WcmException;

  /**
   * Takes a string flag next to the mapped ID, whereas the two-argument overload takes none.
   */
  void forceSingleIDMapping(RID rid, String mappedID, String constantOrVariableFlag) throws WcmException;

}
