package com.torberel.wcm.repository;

/**
 * The completed resource list is returned, if the execution of an request 
 * ends up in a partically finished request. The resources contained are in the
 * state, in which all operations are executed sucesfully. Operations, which
 * could not be executed, are marked in the singe exception list of the exception.
 *
 */

public interface ICompletedResourceList extends IResourceList {

}
