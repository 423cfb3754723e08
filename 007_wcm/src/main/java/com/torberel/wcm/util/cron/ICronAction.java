package com.torberel.wcm.util.cron;

/**
 * Interface for classes implementing cron actions
 *
 */
public interface ICronAction
{
  /** 
   * executed by the cron class. parameter may be used for identification of job to perform
   * @param theParam the part of the line after the schedule specification
   */
  public void execute( String theParam );
}
