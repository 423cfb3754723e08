/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torberel.wcm.util.acl.jdbc;

class JDBCDatabaseConnectionUncached$1 {
}
