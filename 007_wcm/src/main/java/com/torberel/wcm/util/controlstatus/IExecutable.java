package com.torberel.wcm.util.controlstatus;

//This interface represents a contract for the implementation of a component,
//which triggers an execution of particular actions defined thru a given 
//status.
public interface IExecutable extends IField {
}
