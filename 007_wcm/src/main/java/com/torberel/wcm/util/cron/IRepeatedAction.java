package com.torberel.wcm.util.cron;

/**
 * interface that has to be implemented for repeated actions, for details see the methods
 * @see com.torberel.wcm.util.cron.Crontab#registerRepeatedAction
 *
 */
public interface IRepeatedAction {
	
 /**
  * call-back to called every time the action should be executed
  * @param theParam parameter passed by the caller
  */
	public void executeRepeatedAction( Object theParam );
}
