package com.torberel.wcm.app.xfbuilder.client.util.soap;

import java.util.Vector;

/**
 * Represents a single timeout procedure.
 * This class extends Thread. All registered listeners will be notified if the
 * thread is not interrupted before the time has elapsed, by creating one instance
 * of a TimeoutEvent and calling the timeoutHappened method of all listeners. 
 */
public class Timeout extends Thread{
	/**
	 * Creates a new Timeout Thread.
	 * @param time number of milliseconds to wait for
	 */
	public Timeout(long time){
		this.timeout = time;
		this.listeners = new Vector();
	}
	public void run(){
		try{
			//Wait for the given amount of milliseconds if thread is not interrupted
			sleep(timeout);
			//Fire TimeoutEvent if Thread could wait the whole time
			fireTimeoutEvent();
		}catch (InterruptedException e){
			//The wait action was interrupted: No need to do something
			//Just return and finish without notifying any listeners
		}
	}
	/**
	 * Adds a listener who would like to be notified if a timeout
	 * occurs. <code>removeTimeoutListener</code> removes the listener
	 * from the listener list.
	 * @param l	The listener being added
	 */
	public void addTimeoutListener(TimeoutListener l){
		listeners.add(l);
	}
	/**
	 * Remove a listener from the listener list.
	 * This listener will no longer be notified if a timeout occurs
	 * @param l	The listener being removed
	 */		
	public void removeTimeoutListener(TimeoutListener l){
		listeners.remove(l);
	}
	/**
	 * Calls <code>timeoutHappened</code> on all listeners in the list.
	 *
	 */
	protected void fireTimeoutEvent(){
		if(event == null){
			//Created a new event here. No need to create a new event
			//on every fire
			event = new TimeoutEvent(this);
		}
		TimeoutListener[] lis = 
			(TimeoutListener[])listeners.toArray(new TimeoutListener[0]);
		for(int i=lis.length-1;i>=0;i--){
			lis[i].timeoutHappened(event);
		}
	}

	private Vector listeners;
	private TimeoutEvent event = null;
	private long timeout;
}
