package com.torberel.wcm.app.xfbuilder.util;

/**
 * A hash set that keeps the order in which its elements were added.
 */
public class LinkedHashSet extends java.util.LinkedHashSet {
}
