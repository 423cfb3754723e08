package com.torberel.wcm.util.cache.cml;

/**
 * 
 * <p>
 * An instance of the inheriting class can be put as a value in 
 * the cache by using <code>put(String cacheRegion, String key, CachedEntry value)</code>
 * and can be retrieved from the cache by using 
 * <code>get(String cacheRegion, String key)</code>
 * </p>
 * <p>
 * It is suitable if you are not sure what type of object will 
 * be put in the cache (as a value) in this region. So instead of having 
 * a number of regions for each type of object, it is easier to have
 * only one region in which objects of different type can be put.
 * </p>
 * 
 */
public abstract class CachedEntry
{
	/**
	 * 
	 * An integer, which serves to indicate the age of the entry.
	 * It can be used to get know whether the value of the entry is
	 * newer than the value of other entry with the same key.
	 * 
	 */
	private int m_modifyCounter;
	
	/**
	 * 
	 * Public constructor.
	 * Allows to set a an integer as the modify counter of the object.
	 * 
	 * @param modifyCounter	a number to be set to the modify counter field.
	 */
	public CachedEntry(int modifyCounter)
	{
		// No range check is done, so any int is accepted. CACacheFacade.put compares counters with
		// <=, so a higher value counts as newer.
		m_modifyCounter = modifyCounter;
	}
	
	/**
	 * 
	 * Returns the value of the modify counter field.
	 * 
	 * @return a number, which represents the age of the entry.
	 */
	public int getModifyCounter()
	{
		// Immutable after construction; the counter is fixed for the life of the entry.
		return m_modifyCounter;
	}
}
