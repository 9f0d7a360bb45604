package de.prinonor.powerfolder.server.cache.db;

import org.hibernate.dialect.SQLServer2008Dialect;

/**
 * The Hibernate dialect for a Microsoft SQL Server database (2008 and newer).
 */
public class MsSqlDialect extends SQLServer2008Dialect {
}
