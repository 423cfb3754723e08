package com.torberel.wcm.protocol.webdav.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two-generation cache. An entry that is not read is dropped after one to two generation periods.
 * Values that implement IDiscardable get discard() whenever they are dropped.
 */
public class DiscardingCache implements IGenerationCache, IDiscardable {
	private static Timer m_timer;

	/**
	 * One daemon timer is shared by all instances and created on first use. Being a daemon, it
	 * does not keep the JVM alive.
	 */
	private static final synchronized Timer getTimer() {
		if (m_timer == null) {
			m_timer = new Timer(true);
		}
		return m_timer;
	}
	private long m_generationTime;
	private Map m_generation1;
	private Map m_generation2;
	
	public DiscardingCache(long generationTime) {
		this(generationTime, new HashMap(), new HashMap());
	}
	
	public DiscardingCache(long generationTime, Map generation1, Map generation2) {
		m_generationTime = generationTime;
		m_generation1 = generation1;
		m_generation2 = generation2;
		// No task is registered yet, so this only stores the period.
		setGenerationTime(m_generationTime);
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.ISimpleMap#clear()
	 */
	public synchronized void clear() {
		clear(m_generation2);
		clear(m_generation1);
	}
	
	/**
	 * Calls discard() on every IDiscardable value before emptying the map.
	 */
	private synchronized void clear(Map map) {
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			Object value = ((Map.Entry)iter.next()).getValue();
			if(value instanceof IDiscardable) {
				((IDiscardable)value).discard();
			}
		}
		map.clear();
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.cache.IDiscardable#discard()
	 */
	public void discard() {
		// Cancelling also resets m_registered, so a later put schedules a new task.
		if(m_client != null) {
			m_client.cancel();
		}
		clear();
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.ISimpleMap#get(java.lang.Object)
	 */
	public synchronized Object get(Object key) {
		// A hit in the older generation moves into the newer one, so an entry that is read
		// survives the next step.
		Object value = m_generation1.get(key);
		if(value == null) {
			value = m_generation2.get(key);
			if(value != null) {
				put(key, value);
				m_generation2.remove(key);
			}
		}
		return(value);
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.cache.IGenerationCache#getGenerationTime()
	 */
	public synchronized long getGenerationTime() {
		return m_generationTime;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.ISimpleMap#put(java.lang.Object, java.lang.Object)
	 */
	public synchronized void put(Object key, Object value) {
		m_generation1.put(key, value);
		// Only the first put while unregistered schedules the step task.
		register();
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.ISimpleMap#remove(java.lang.Object)
	 */
	public synchronized void remove(Object key) {
		Object value = m_generation1.get(key);
		if(value == null) {
			value = m_generation2.get(key);
		}
		if(value != null) {
			if(value instanceof IDiscardable) {
				((IDiscardable)value).discard();
			}
			m_generation1.remove(key);
			m_generation2.remove(key);
		}
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.cache.IGenerationCache#setGenerationTime(long)
	 */
	public void setGenerationTime(long generationTime) {
		m_generationTime = generationTime;
		// The cancel override clears m_registered, which lets register() schedule a new task with
		// the new period.
		if(m_registered) {
			m_client.cancel();
			register();
		}
	}
	boolean m_registered;
	private TimerTask m_client;
	private void register() {
		if(!m_registered) {
			m_registered = true;
			m_client = new TimerTask() {
				/* (non-Javadoc)
				 * @see java.util.TimerTask#cancel()
				 */
				public boolean cancel() {
					m_registered = false;
					return super.cancel();
				}
				
				/* (non-Javadoc)
				 * @see java.util.TimerTask#run()
				 */
				public void run() {
					// The task stops once nothing is left in the older generation. The next put
					// restarts it.
					if(!stepGeneration()) {
						cancel();
					}
				}
			};
			getTimer().schedule(m_client, m_generationTime, m_generationTime);
		}
	}

	/**
	 * Example with period T: an entry put at 0 moves to the older generation at T and is discarded
	 * at 2T unless it is read in between.
	 */
	final synchronized boolean stepGeneration() {
		if(m_generation1.size() > 0 || m_generation2.size() > 0) {
			clear(m_generation2);
			Map tmp = m_generation2;
			m_generation2 = m_generation1;
			m_generation1 = tmp;
		}
		return m_generation2.size() != 0;
	}

}
