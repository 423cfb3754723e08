/*
 * Read-only view of a detected login form: its id, resolved action URI, HTTP method, encoding type
 * and inputs, plus building the HttpRequest that submits it with the given UserInfo.
 */
package com.torberel.wcm.protocol.webdav.html;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.List;

public interface IHTMLLogin {

  public String getID();

  public IHierarchicalUri getAction();

  public String getMethod();

  public String getEncType();

  public List getInputs();

  public HttpRequest createRequest(UserInfo fillins) throws ResourceException;

}
