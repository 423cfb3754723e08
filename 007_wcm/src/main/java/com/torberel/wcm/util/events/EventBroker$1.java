/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torberel.wcm.util.events;

class EventBroker$1 {
}
