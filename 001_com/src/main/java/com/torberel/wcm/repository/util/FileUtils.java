package com.torberel.wcm.repository.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * File path helpers for file system based repositories.
 */
public class FileUtils
{
  /**
   * Replaces the host name of a network path ("\\host\share\dir" or "//host/share/dir") with the
   * host's IP address. Other paths and null are returned unchanged.
   *
   * @throws UnknownHostException if the host name can't be resolved
   */
  public static String convertHostnameToIPaddr(String path) throws UnknownHostException
  {
    if (path == null || !(path.startsWith("\\\\") || path.startsWith("//")))
      return path;
    int end = 2;
    while (end < path.length() && path.charAt(end) != '\\' && path.charAt(end) != '/')
      end++;
    String host = path.substring(2, end);
    if (host.length() == 0)
      return path;
    return path.substring(0, 2) + InetAddress.getByName(host).getHostAddress() + path.substring(end);
  }
}
