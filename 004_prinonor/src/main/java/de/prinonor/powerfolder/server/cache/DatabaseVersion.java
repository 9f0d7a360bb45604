/*
 * Names the database kinds the server supports, each tied to the Hibernate dialect class used for
 * it, with UNKNOWN having none. fromJdbcUrl picks a kind from a JDBC URL. Each constant also
 * carries a mutable version string set at runtime. Because enum constants are single instances,
 * that version is shared by every user of the constant in the JVM.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.server.cache.db.MsSqlDialect;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the meta data of the server's underlying database.
 *
 */
public enum DatabaseVersion {
    /**
     * UNKNOWN has no dialect, so getDialectClass returns null and getDialectName returns an empty
     * string.
     */
    UNKNOWN(null),
    H2(H2Dialect.class),
    MYSQL(MySQL5InnoDBDialect.class),
    MS_SQL(MsSqlDialect.class),
    POSTGRESQL(PostgreSQLDialect.class),
    ORACLE(Oracle10gDialect.class);

    /**
     * Major version prefixes meant for matchesVersionPrefix.
     */
    public static String VERSION_13 = "13";
    public static String VERSION_12 = "12";
    public static String VERSION_11 = "11";
    public static String VERSION_10 = "10";

    /**
     * Null until setVersion is called.
     */
    private String version;
    private Class<? extends Dialect> dialectClass;

    DatabaseVersion(Class<? extends Dialect> klass) {
        this.dialectClass = klass;
    }

    /**
     * Replaces the value for every holder of this constant.
     */
    public void setVersion(@NotNull String version) {
        this.version = version;
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    @Nullable
    public Class<? extends Dialect> getDialectClass() {
        return dialectClass;
    }

    /**
     * Returns the name of the dialect
     * @return the dialect or empty String, never null.
     */
    public @NotNull String getDialectName() {
        if (dialectClass == null) {
            return "";
        }
        return dialectClass.getName();
    }

    /**
     * Returns false while no version is set.
     */
    public boolean matchesVersionPrefix(@NotNull String hadVersion) {
        if (version == null) {
            return false;
        }
        // Plain prefix test. Example: version "12.1.0" matches VERSION_12 ("12"), and also "1".
        return version.startsWith(hadVersion);
    }

    public static @NotNull DatabaseVersion fromJdbcUrl(@NotNull String url) {
        if (url.contains("mysql")) {
            return MYSQL;
        } else if (url.contains("h2")) {
            return H2;
        } else if (url.contains("sqlserver")) {
            return MS_SQL;
        } else if (url.contains("postgresql")) {
            return POSTGRESQL;
        } else {
            // URLs matching none of the four substrings, including oracle ones, give UNKNOWN.
            return UNKNOWN;
        }
    }
}
