-- Tables and procedure of the JDBC ACL manager (JDBCDatabaseConnectionUncached), for the H2
-- database behind the connection pool's stand-in driver (MS SQL Server mode). The script can run
-- on every new connection (INIT=RUNSCRIPT FROM 'classpath:...' in the pool URL): it creates only
-- what is missing.

-- owners of the ACLs: one row per application and ACL manager
CREATE TABLE IF NOT EXISTS wcm_app_acl_manager_appl (
  ID INT IDENTITY(1,1) PRIMARY KEY,
  app NVARCHAR(127) NOT NULL,
  manager NVARCHAR(127) NOT NULL
);

-- ACLs; RID is the escaped ACL ID, RIDStart its first 900 characters, Seg1..Seg10 the hashes of
-- its path segments, locking_user '' while unlocked
CREATE TABLE IF NOT EXISTS wcm_app_acl_acl (
  OwnerID INT NOT NULL,
  Hash INT,
  RID NVARCHAR(4000) NOT NULL,
  RIDStart NVARCHAR(900),
  object_type NVARCHAR(127),
  locking_user NVARCHAR(255),
  change_level BIGINT DEFAULT 0 NOT NULL,
  Seg1 INT, Seg2 INT, Seg3 INT, Seg4 INT, Seg5 INT, Seg6 INT, Seg7 INT, Seg8 INT, Seg9 INT, Seg10 INT
);
CREATE INDEX IF NOT EXISTS wcm_app_acl_acl_rid ON wcm_app_acl_acl (OwnerID, Hash);

-- ACL entries; principal_type 100 user, 101 group, 102 role
CREATE TABLE IF NOT EXISTS wcm_app_acl_acl_entry (
  ID INT IDENTITY(1,1) PRIMARY KEY,
  OwnerID INT NOT NULL,
  Hash INT,
  RID NVARCHAR(4000) NOT NULL,
  RIDStart NVARCHAR(900),
  principal_name NVARCHAR(255) NOT NULL,
  principal_type INT NOT NULL,
  sort_index INT DEFAULT 0 NOT NULL,
  is_negative SMALLINT DEFAULT 0 NOT NULL,
  is_propagated SMALLINT DEFAULT 0 NOT NULL,
  permission_name NVARCHAR(127) NOT NULL
);
CREATE INDEX IF NOT EXISTS wcm_app_acl_acl_entry_rid ON wcm_app_acl_acl_entry (OwnerID, Hash);

-- owners of the ACLs (principals who may change them)
CREATE TABLE IF NOT EXISTS wcm_app_acl_owner (
  OwnerID INT NOT NULL,
  Hash INT,
  RID NVARCHAR(4000) NOT NULL,
  RIDStart NVARCHAR(900),
  principal_name NVARCHAR(255) NOT NULL,
  principal_type INT NOT NULL
);
CREATE INDEX IF NOT EXISTS wcm_app_acl_owner_rid ON wcm_app_acl_owner (OwnerID, Hash);

-- permissions, the permissions each object type supports, and the members of composite permissions
CREATE TABLE IF NOT EXISTS wcm_app_acl_perm (
  OwnerID INT NOT NULL,
  permission_name NVARCHAR(127) NOT NULL,
  is_predefined SMALLINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS wcm_app_acl_supp_perm (
  OwnerID INT NOT NULL,
  permission_name NVARCHAR(127) NOT NULL,
  object_type NVARCHAR(127) NOT NULL
);
CREATE TABLE IF NOT EXISTS wcm_app_acl_perm_member (
  OwnerID INT NOT NULL,
  permission_name NVARCHAR(127) NOT NULL,
  member_name NVARCHAR(127) NOT NULL
);

-- one counter, raised by every change
CREATE TABLE IF NOT EXISTS wcm_acl_version (
  counter BIGINT NOT NULL
);
INSERT INTO wcm_acl_version (counter) SELECT 0 WHERE NOT EXISTS (SELECT * FROM wcm_acl_version);

-- {CALL wcm_acl_insert_entry(?,?,?,?,?,?,?,?,?,?,?)}: inserts an ACL entry; the new entry ID is the
-- result, read as the OUT parameter 1 (its IN value is ignored). Then owner, hash, RID, RIDStart,
-- principal name, principal type tag, sort index, negative, propagated, permission name.
CREATE ALIAS IF NOT EXISTS wcm_acl_insert_entry AS $$
int insertEntry(java.sql.Connection conn, Integer newID, int owner, int hash, String rid, String ridStart,
    String principalName, int principalType, int sortIndex, boolean negative, boolean propagated,
    String permissionName) throws java.sql.SQLException {
  java.sql.PreparedStatement st = conn.prepareStatement(
      "INSERT INTO wcm_app_acl_acl_entry (OwnerID, Hash, RID, RIDStart, principal_name, principal_type,"
      + " sort_index, is_negative, is_propagated, permission_name) VALUES (?,?,?,?,?,?,?,?,?,?)",
      java.sql.Statement.RETURN_GENERATED_KEYS);
  try {
    st.setInt(1, owner);
    st.setInt(2, hash);
    st.setString(3, rid);
    st.setString(4, ridStart);
    st.setString(5, principalName);
    st.setInt(6, principalType);
    st.setInt(7, sortIndex);
    st.setInt(8, negative ? 1 : 0);
    st.setInt(9, propagated ? 1 : 0);
    st.setString(10, permissionName);
    st.executeUpdate();
    java.sql.ResultSet keys = st.getGeneratedKeys();
    return keys.next() ? keys.getInt(1) : -1;
  } finally {
    st.close();
  }
}
$$;
