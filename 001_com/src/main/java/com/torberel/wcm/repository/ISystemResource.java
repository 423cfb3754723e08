package com.torberel.wcm.repository;

/**
 * Marker interface identifying repository internal resources.
 */
public interface ISystemResource {

}
