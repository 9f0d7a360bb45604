-- The indexes that a new database gets beside the tables that the schema export creates from the
-- mapped classes. Read by DatabaseMigrator on an empty database (H2 and other databases without a
-- script of their own). One statement per ";", no ";" inside a statement.
CREATE INDEX IF NOT EXISTS IDX_USERNAME ON Account (username);
CREATE INDEX IF NOT EXISTS IDX_LDAPDN ON Account (ldapDN);
CREATE INDEX IF NOT EXISTS IDX_ACCOUNT_EMAILS ON Account_emails (element);
CREATE INDEX IF NOT EXISTS IDX_ACCOUNT_PERMISSIONS ON Account_permissions (element);
CREATE INDEX IF NOT EXISTS IDX_AGROUP_PERMISSIONS ON AGroup_permissions (element);
