package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * The LinkLoopException class extends the ResourceException class and is thrown
 * when a loop within links is detected.
 */
public class LinkLoopException extends ResourceException
{
    /**
     * Null when built from a nested exception; every other constructor sets it from its
     * linkTargetRid argument.
     */
    private RID invalidLinkTarget = null;

    /* ********** constructors ********** */

    /**
    * Constructs a LinkLoopException with a default message.
    *
    * @param linkTargetRid the RID of the link target that caused the loop
    */
    public LinkLoopException(RID linkTargetRid) {
       super(false);
       invalidLinkTarget=linkTargetRid;
    }

    /**
    * Constructs a LinkLoopException with a user-defined message.
    *
    * @param msg the error message
    * @param linkTargetRid the RID of the link target that caused the loop
    */
    public LinkLoopException(String msg, RID linkTargetRid) {
       super(msg, false);
       invalidLinkTarget=linkTargetRid;
    }

    /**
    * Constructs a LinkLoopException with a user-defined error message and
    * the RID of the resource the error occured for.
    *
    * @param msg the error message
    * @param rid the RID of the resource that caused the exception
    * @param linkTargetRid the RID of the link target that caused the loop
    */
    public LinkLoopException(String msg, RID rid, RID linkTargetRid) {
       super(msg, rid, false);
       invalidLinkTarget=linkTargetRid;
    }

    /**
    * @param bcException The nested root exception
    */
    public LinkLoopException(com.sap.netweaver.bc.rf.common.namespace.LinkLoopException bcException) {
       // Leaves the link target null, so getLinkTargetRID returns null for exceptions wrapped this
       // way.
       super(bcException);
    }

    /**
    * @return The RID of the target object which caused the looping exception
    */
    public RID getLinkTargetRID() {
       // This is the RID where the loop was found. It is kept apart from the resource RID that the
       // three-argument constructor passes to the superclass.
       return invalidLinkTarget;
    }
}
