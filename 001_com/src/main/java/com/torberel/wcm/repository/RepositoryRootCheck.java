/*
 * Tells whether a resource is its repository's top level: its RID is the root, or its path equals
 * the manager's prefix.
 */
package com.torberel.wcm.repository;

public final class RepositoryRootCheck
{
	private RepositoryRootCheck()
	{
		// empty
	}

	public static boolean isRepositoryRoot(com.torberel.wcm.repository.IResource res) throws com.torberel.wcm.repository.ResourceException
	{
		if (res == null)
		{
			throw new NullPointerException("The parameter res must not be <null>");
		}

		if (res.getRID().isRoot())
		{
			return true;
		}

		String prefix = res.getRepositoryManager().getPrefix();
		String parent = res.getRID().getPath();
		// Only an exact match counts: with prefix /docs, path /docs passes but /docs/a does not.
		return prefix.equals(parent);
	}
}
