/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torberel.wcm.util.controlstatus;

class ControlStatusService$1 {
}
