package com.torberel.wcm.util.uuid;

/**
 * A random (version 4) universally unique id; toString gives the 36-character form
 * "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
 */
public class UUID
{
	private final java.util.UUID uuid;

	public UUID()
	{
		uuid = java.util.UUID.randomUUID();
	}

	public String toString()
	{
		return uuid.toString();
	}

	public boolean equals(Object other)
	{
		return other instanceof UUID && uuid.equals(((UUID) other).uuid);
	}

	public int hashCode()
	{
		return uuid.hashCode();
	}
}
