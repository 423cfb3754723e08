/*
 * Drives an IResultHandler over a test environment's tree in depth-first order and returns
 * whatever the handler built. The call order is always startEnvironment, then every root test in
 * enumeration order, then endEnvironment, then getResult.
 */
package com.torberel.wcm.environmenttest.ext.util;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

import java.util.Date;

public class ResultWriter
{

  public ResultWriter()
  {
    super();
  }
  
  public Object getResults(IResultHandler handler, ITestEnvironment env, Date start, Date end)
  {
    handler.startEnvironment(env, start, end);
    
    TestEnumeration en = env.getRootTests();
    while(en.hasMoreElements())
    {
      ITest t = en.nextTest();
      handleTest(handler, env, t);
    }

    handler.endEnvironment(env);
    
    return handler.getResult();
  }
  
  /**
   * Recurses into suites, so every startTestSuite is matched by an endTestSuite once all its
   * children have been handled. A plain test gets startTest followed at once by endTest.
   */
  private void handleTest(IResultHandler handler, ITestEnvironment env, ITest t)
  {
    if(t instanceof ITestSuite)
    {
      handler.startTestSuite((ITestSuite)t);
      
      TestEnumeration en = ((ITestSuite)t).getTests();
      while(en.hasMoreElements())
      {
        ITest ch = en.nextTest();
        handleTest(handler, env, ch);
      }
      
      handler.endTestSuite((ITestSuite)t);
    }
    else
    {
      handler.startTest(t);
      handler.endTest(t);
    }
  }

}
