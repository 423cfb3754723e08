package com.torberel.wcm.util.acl;

/**
Interface for group members and not fully resolvable group members
*/
public interface IUMPrincipalRaw
{
}
