package com.torberel.wcm.app.docapplet.util.uuid;

/**
 * A random unique id. toString gives the GUID text form
 * xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx (lower case hex digits).
 */
public class UUID
{
    private final java.util.UUID uuid;

    /**
     * Creates a new random id.
     */
    public UUID()
    {
        uuid = java.util.UUID.randomUUID();
    }

    public String toString()
    {
        return uuid.toString();
    }
}
