package com.torberel.wcm.repository.manager;

/**
 * A session of the archiving factory ({@link com.torberel.wcm.repository.IArchivingFactory}).
 */
public interface IArchivingSession
{
}
