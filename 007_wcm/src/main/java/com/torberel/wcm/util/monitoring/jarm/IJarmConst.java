package com.torberel.wcm.util.monitoring.jarm;

/**
 * This interface contains the constants which can be used as attribute values for a JARM Request.
 * Their hierarchy should reflect the hierarchy of Request Monitor hierarchy.
 * JArmInterface identifier <-> detail level <-> description
 *
 */
public interface IJarmConst
{
	/** Constant for EP:KM. User is not used*/
	public static final String KM = "EP:KM";

	/** Constant for com.sap.km. User is not used*/
	public static final String DEFAULT_REQUEST_ID = "com.sap.km";

    /** Constant for user ID. User ID will be generated automatically from the runtime context.*/
    public static final String DEFAULT_USER_ID = null;

	
	/**
	 * Constants for CM
	 */
	public static final String KM_CM = "EP:KM:CM";
	/**
	 * Ids form a hierarchy by appending ':'-separated segments to the parent id. For example,
	 * KM_CM_UI_UPLOAD_COPY extends KM_CM_UI_UPLOAD, which extends KM_CM_UI.
	 */
	public static final String KM_CM_UI = "EP:KM:CM:UI";
	public static final String KM_CM_UI_UPLOAD = "EP:KM:CM:UI:UPLOAD";
	public static final String KM_CM_UI_UPLOAD_COPY = "EP:KM:CM:UI:UPLOAD:COPY";
	public static final String KM_CM_UI_SENDTO = "EP:KM:CM:UI:SENDTO";
	public static final String KM_CM_UI_SENDTO_ATTACHMENT = "EP:KM:CM:UI:SENDTO:ATTACHMENT";
	public static final String KM_CM_UI_SENDTO_SEND = "EP:KM:CM:UI:SENDTO:SEND";

	/**
	 * Rendering has two levels below it, preparation and execution.
	 */
	public static final String KM_CM_RENDERING = "EP:KM:CM:RENDERING";
	public static final String KM_CM_RENDERING_PREP = "EP:KM:CM:RENDERING:PREP";
	public static final String KM_CM_RENDERING_EXEC = "EP:KM:CM:RENDERING:EXEC";

	public static final String KM_CM_SERVICE = "EP:KM:CM:SRV";
	public static final String KM_CM_SERVICE_INDEX = "EP:KM:CM:SRV";		// same value as KM_CM_SERVICE
	/**
	 * Because KM_CM_SERVICE_INDEX equals KM_CM_SERVICE, the index ids sit directly under SRV, with
	 * no segment of their own.
	 */
	public static final String KM_CM_SERVICE_INDEX_SEARCH = "EP:KM:CM:SRV:SEARCH";
	public static final String KM_CM_SERVICE_INDEX_TEXTMINE = "EP:KM:CM:SRV:TEXTMINE";
	public static final String KM_CM_SERVICE_INDEX_CLASSIF = "EP:KM:CM:SRV:CLASSIF";
	
	/**
	 * ICE under SRV is a separate branch from KM_CM_PROTOCOL_ICE, which sits under PROTOCOL.
	 */
	public static final String KM_CM_SERVICE_ICE = "EP:KM:CM:SRV:ICE";
	public static final String KM_CM_SERVICE_ICE_SEND = "EP:KM:CM:SRV:ICE:SEND";
	public static final String KM_CM_SERVICE_ICE_RECEIVE = "EP:KM:CM:SRV:ICE:RECEIVE";
	public static final String KM_CM_SERVICE_PIPELINE = "EP:KM:CM:SRV:PIPELINE";

	public static final String KM_CM_SERVICE_SUBSCR = "EP:KM:CM:SRV:SUBSCR";
	public static final String KM_CM_SERVICE_SUBSCR_HEVENT = "EP:KM:CM:SRV:SUBSCR:HEVENT";
	public static final String KM_CM_SERVICE_SUBSCR_HPOLL = "EP:KM:CM:SRV:SUBSCR:HPOLL";

    /**
     * The value segment is AINBOX, which differs from the AIX in the constant name.
     */
    public static final String KM_CM_SERVICE_AIX = "EP:KM:CM:SRV:AINBOX";
    public static final String KM_CM_SERVICE_AIX_DB = "EP:KM:CM:SRV:AINBOX:DB";
    

	public static final String KM_CM_PROTOCOL = "EP:KM:CM:PROTOCOL";
	public static final String KM_CM_PROTOCOL_ICE = "EP:KM:CM:PROTOCOL:ICE";

	/**
	 * Constants for Collaboration Module
	 */
	public static final String KM_COLL = "EP:KM:COLL";
	public static final String KM_COLL_UI = "EP:KM:COLL:UI";
	/**
	 * The service ids join COLLSRV and the service name with no ':'. They do not extend KM_COLL by
	 * a ':'-separated segment, and each other service id starts with KM_COLL_SERVICE only as a
	 * plain string prefix.
	 */
	public static final String KM_COLL_SERVICE = "EP:KM:COLLSRV";
	public static final String KM_COLL_SERVICE_ATTACHM = "EP:KM:COLLSRVATTACHM";
	public static final String KM_COLL_SERVICE_COMMENT = "EP:KM:COLLSRVCOMMENT";
	public static final String KM_COLL_SERVICE_DISCUS = "EP:KM:COLLSRVDISCUS";
	public static final String KM_COLL_SERVICE_FEEDBCK = "EP:KM:COLLSRVFEEDBCK";
	public static final String KM_COLL_SERVICE_PNOTE = "EP:KM:COLLSRVPNOTE";
	public static final String KM_COLL_SERVICE_RATING = "EP:KM:COLLSRVRATING";

	/**
	 * Constants for KM base
	 */
	public static final String KM_BASE = "EP:KM:BASE";
	/**
	 * All base ids extend KM_BASE by one ':' segment, except the runtime id, which sits under RM.
	 */
	public static final String KM_BASE_CRT = "EP:KM:BASE:CRT";
	public static final String KM_BASE_SERVICE = "EP:KM:BASE:SRV";
	public static final String KM_BASE_REPOSITORY = "EP:KM:BASE:RM";
	public static final String KM_BASE_REPOSITORY_RUNTIME = "EP:KM:BASE:RM:RT";
	public static final String KM_BASE_PROTOCOL = "EP:KM:BASE:PROTOCOL";

	public static final String KM_BASE_SECURITY = "EP:KM:BASE:SEC";

}
