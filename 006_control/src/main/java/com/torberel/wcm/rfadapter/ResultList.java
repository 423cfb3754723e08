package com.torberel.wcm.rfadapter;

import java.util.ArrayList;

/**
 * The messages (results) of a UI operation, in the order they were added.
 */
public class ResultList extends ArrayList
{
  public ResultList()
  {
  }
}
