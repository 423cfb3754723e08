/*
 * Stand-in for the read-only API's marker of exceptions raised because the system is in
 * read-only mode (outside code not in this commit).
 */
package com.sap.nw.kmc.readonly.api;

public interface IReadOnlyException {
}
