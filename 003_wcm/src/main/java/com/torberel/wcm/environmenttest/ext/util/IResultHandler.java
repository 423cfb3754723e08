/*
 * Callback contract for turning one test environment's results into output: startEnvironment
 * opens, start/end pairs follow for each test and suite in the nesting order ResultWriter walks,
 * endEnvironment closes, and getResult then returns what was built.
 */
package com.torberel.wcm.environmenttest.ext.util;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;

import java.util.Date;

public interface IResultHandler
{
  public void startEnvironment(ITestEnvironment env, Date start, Date end);
  public void endEnvironment(ITestEnvironment env);
  public void startTest(ITest t);
  public void endTest(ITest t);
  public void startTestSuite(ITestSuite t);
  public void endTestSuite(ITestSuite t);
  public void setParameter(String name, Object value);
  public Object getResult();
}
