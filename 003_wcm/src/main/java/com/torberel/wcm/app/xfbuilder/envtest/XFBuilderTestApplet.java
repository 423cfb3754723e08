package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.UserQuery;
import com.torberel.wcm.environmenttest.ext.awt.AwtTestApplet;

public class XFBuilderTestApplet extends AwtTestApplet {
  
  // methods ==================================================================
  
  public void init() {
    // Runs after super.init(), and only when env is set and the applet was loaded over http or
    // https.
    super.init();
    // Replace the value of 'server' user query with the codebase host address, if the codebase uses http or https.
    //  By this trick the user does not need to type the server address again.
    if (env != null && ("http".equalsIgnoreCase(getCodeBase().getProtocol()) //$NON-NLS-1$
                     || "https".equalsIgnoreCase(getCodeBase().getProtocol()))) { //$NON-NLS-1$
      StringBuffer server = new StringBuffer();
      server.append(getCodeBase().getProtocol() + "://" + getCodeBase().getHost()); //$NON-NLS-1$ 
      if (getCodeBase().getPort() > 0) {
        server.append(":" + String.valueOf(getCodeBase().getPort())); //$NON-NLS-1$ 
      }
      UserQuery q;
      for (QueryEnumeration en = env.getUserQueries(); en.hasMoreElements(); ) {
        q = en.nextQuery();
        // Only the first query keyed "server" is overwritten.
        if ("server".equals(q.getKey())) { //$NON-NLS-1$
          q.setValue(server.toString());
          break;
        }
      }
    }
  }
}
