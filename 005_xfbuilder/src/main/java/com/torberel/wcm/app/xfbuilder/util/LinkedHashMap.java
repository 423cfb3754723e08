package com.torberel.wcm.app.xfbuilder.util;

/**
 * A hash map that keeps the order in which its keys were put.
 */
public class LinkedHashMap extends java.util.LinkedHashMap {
}
