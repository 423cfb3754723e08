package com.torberel.wcm.util.controlstatus;

import com.torberel.wcm.WcmException;

import java.util.List;

//This interface represents a contract for the implementation of an object, that controls the 
//status of another object. This is usually done in terms of controlling its 
//states, content and actions.
public interface IControlStatus {

    /**
     * An action can be triggered either by the executable itself or by its ID.
     */
    public StatusInformation execute(IExecutable executable)
            throws WcmException;

    public StatusInformation execute(String actionID) throws WcmException;

    public IField getField(FieldIdentifier id);

    public IExecutable getAction(FieldIdentifier id);

    public List getFields();

    public List getActions();

    public StatusInformation getStatusInformation();

    public String getID();

    /**
     * ControlStatusService calls this when adding, replacing any earlier ID.
     */
    public void setID(String id);

}
