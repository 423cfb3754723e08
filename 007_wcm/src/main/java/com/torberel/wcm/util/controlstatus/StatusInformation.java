package com.torberel.wcm.util.controlstatus;

/**
 * The outcome of an action or of a validation of a control status, as an IControlStatus, an
 * ICondition or a field reports it. Implementations of those interfaces describe their outcome in
 * subclasses.
 */
public class StatusInformation
{
}
