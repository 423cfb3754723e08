package com.torberel.wcm.util.jdbc.connectionpool;

import com.torberel.config.fwk.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Points the configuration at a fresh folder whose connection_pools plugin names an in-memory
 * database, so the tests use the shipped settings otherwise. It must run before the connection
 * pools are first used.
 */
public final class InMemoryPools {
  private static boolean done;

  public static synchronized void setUp() throws Exception {
    if (done) {
      return;
    }
    File root = Files.createTempDirectory("wcm-config").toFile();
    File plugins = new File(root, "local/cm/utilities");
    plugins.mkdirs();
    String xml = new String(Files.readAllBytes(new File(InMemoryPools.class.getResource("/wcmconfig/cm/utilities/connection_pools.xml").toURI()).toPath()), "UTF-8");
    xml = xml.replace("jdbc:wcm:sqlserver:./wcmdb/wcm;", "jdbc:wcm:sqlserver:mem:wcmtest;DB_CLOSE_DELAY=-1;");
    OutputStream out = new FileOutputStream(new File(plugins, "connection_pools.xml"));
    out.write(xml.getBytes("UTF-8"));
    out.close();
    // (re)sets up the configuration manager "local" in that folder, whether or not an earlier
    // test has used the configuration already
    Configuration.getInstance().initializeConfigManager(new File(root, "local").getPath());
    done = true;
  }
}
