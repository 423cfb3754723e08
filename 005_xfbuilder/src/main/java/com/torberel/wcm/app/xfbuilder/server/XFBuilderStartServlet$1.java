/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.torberel.wcm.app.xfbuilder.server;

class XFBuilderStartServlet$1 {
}
