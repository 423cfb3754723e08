/*
 * Extends IUriMapperService with overloads that add an IResourceContext argument. Only RID,
 * IRidList and string-ID forms gain one, and no URI form or forceSingleIDMapping overload is
 * added. Because UriMapperServiceFactory.getInstance returns IUriMapperService, callers must check
 * for or cast to this interface to reach these methods.
 */
package com.torberel.wcm.service.urimapper;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

public interface IUriMapperService2 extends IUriMapperService
{

  String getConstantID(RID rid, IResourceContext rContext) throws WcmException;

  /**
   * The context is passed once for the whole IRidList, not once per element.
   */
  String[] getConstantIDs(IRidList ridList, IResourceContext rContext) throws WcmException;

  String getCreateConstantID(RID rid, IResourceContext rContext) throws WcmException;

  String[] getCreateConstantIDs(IRidList ridList, IResourceContext rContext) throws WcmException;

  RID getRIDFromConstantID(String actualID, IResourceContext rContext) throws WcmException;

  RID getGuidRIDFromRID(RID rid, IResourceContext rContext) throws WcmException;

  RID getRIDFromGuidRID(RID rid, IResourceContext rContext) throws WcmException;

  String getVariableID(RID rid, IResourceContext rContext) throws WcmException;

  String getCreateVariableID(RID rid, IResourceContext rContext) throws WcmException;

  /**
   * Resolving a variable ID back to a RID also takes the context here.
   */
  RID getRIDFromVariableID(String actualID, IResourceContext rContext) throws WcmException;

  String[] getVariableIDs(IRidList ridList, IResourceContext rContext) throws WcmException;

  void removeMultipleIDs(RID rid, IResourceContext rContext) throws WcmException;

  boolean removeSingleID(RID rid, IResourceContext rContext) throws WcmException;

  void renameMultipleIDs(RID sourceRid, RID destRid, IResourceContext rContext) throws WcmException;

  boolean renameSingleID(RID sourceRid, RID destRid, IResourceContext rContext) throws WcmException;

}
