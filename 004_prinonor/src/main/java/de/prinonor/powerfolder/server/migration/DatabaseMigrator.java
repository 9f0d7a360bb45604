/*
 * Brings a server database's table layout up to LATEST_VERSION by running SQL scripts from the
 * classpath and recording progress in a single SchemaVersion row. migrate() either builds a fresh
 * schema for an empty database or walks a fixed chain of steps. Each step is guarded by the stored
 * version and usually by a metadata probe of tables, columns or indexes. applyStep, the common
 * path, skips the step, only raises the version, or runs a dialect-specific script before raising
 * it. Every read and write uses short transactional sessions from the shared DatabaseManager, and
 * the version is re-read before each step, so the steps must run in ascending order.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.domain.SchemaVersion;
import de.prinonor.powerfolder.server.cache.DatabaseManager;
import de.prinonor.powerfolder.server.cache.DatabaseVersion;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Performs database migrations on server and sets schema layout version
 *
 */
public class DatabaseMigrator extends Loggable {
	/**
	 * Target of migrate, the version written for a freshly created schema, and the upper bound
	 * setSchemaVersion refuses to exceed; a new step must raise this together with its own target
	 * number.
	 */
	public static final int LATEST_VERSION = 184;

	/**
	 * Supplies every Hibernate session used here, plus dialect detection and schema export, so all
	 * probes and scripts hit the same database.
	 */
	private DatabaseManager sessionProvider;

	/**
	 * Constructor.
	 * <p>
	 * Migration must be started with "migrate".
	 */
	public DatabaseMigrator(DatabaseManager sessionProvider) {
		Reject.ifNull(sessionProvider, "Session provider");
		this.sessionProvider = sessionProvider;
	}

	/**
	 * Migrates the that held the data to latest known version
	 */
	public void migrate() throws MigrationException {
		// An empty database never runs the step chain: the initial scripts already produce the
		// newest layout, so the version jumps straight to LATEST_VERSION.
		if (isEmptyDatabase()) {
			// Perform initial migration when database is empty
			createInitialSchema();
			setSchemaVersion(LATEST_VERSION);
			logInfo("Created empty database layout");
			return;
		}
		// getSchemaVersion returns null both for a missing row and for a failed read; either way
		// the version is set to latest, and the check that follows then returns without running
		// any step.
		if (getSchemaVersion() == null) {
			// Well we do not know it yet. assume latest
			setSchemaVersion(LATEST_VERSION);
		}

		// Step by step method of the migration shall apply.

		if (getSchemaVersion().getVersion() == LATEST_VERSION) {
			logFine("Database layout is up to date (" + LATEST_VERSION + ")");
			return;
		}

		logInfo("Starting database migration from "
				+ getSchemaVersion().getVersion() + " to " + LATEST_VERSION);
		// From here the steps run in version order, each re-reading the stored version, so one run
		// can climb many versions. Example: a database at 140 gets 146 from this call, then 147
		// and 148 from the next two. Targets with no step are crossed by the following one: at
		// 148, migrateInvitationTable's guard (<= 149) passes and applyStep raises it to 150.
		migrateAccountTokensTable();

		// Version 146 --> 147
		// PFC-2455
		migrateTokenServiceInfo();
		// Version 146 --> 147 end

		// Version 147 --> 148
		// PFS-1979
		migrateAccountPermissionsIndex();
		// Version 147 --> 148 end

		// Version 149 --> 150
		// PFS-2008
		migrateInvitationTable();
		// Version 149 --> 150 end

		// Version 151 -> 152
		// PFS-2199
		migrateInitialLayout151();
		// Version 151 -> 152 end

		// Version 152 -> 153
		// PFS-2188
		migrateOrganizationJsonData();
		// Version 152 -> 153 end

		// Version 153 -> 154
		// PFS-2176
		migrateOrganizationRestrictToDomain();
		// Version 153 -> 154 end

		// Version 154 -> 155
		migrateSpecialIndexes();
		// Version 154 -> 155

		// Version 155 -> 156
		// PFS-869
		migrateFileLinkPublicPermission();
		// Version 155 -> 156 end

		// Version 156 -> 157
		// PFS-2392
		migratePrimaryKeys();
		// Version 156 -> 157 end

		// Version 157 -> 158
		// PFS-1645
		migrateOAuthTable();
		// Version 157 -> 158 end

		// Version 158 -> 159
		// PF-768
		migrateServerInfoValidation();
		// Version 158 -> 159 end

		// Version 159 -> 160
		// PF-526
		migrateAccountActivation();
		// Version 159 -> 160 end

		// Version 160 -> 161
		// PF-1289
		migrateServerInfoFederationVersion();
		// Version 160 -> 161 end

		// Version 161 -> 162
		// PF-1232
		migrateActivityItemTable();
		// Version 161 -> 162 end

		// Version 162 -> 163
		// PF-1232
		reapplyActivityItemForeignKeys();
		// Version 162 -> 163 end

		// Version 163 -> 164
		// PFS-2794
		migrateServerInfoLastUpTime();
		// Version 163 -> 164 end

		// Version 164 -> 165
		// PFS-2787
		dropJettySessionTables();
		// Version 164 -> 165 end

		// Version 165 -> 166
		// PFS-2881
		migrateAccountActivatedDatetime();
		// Version 165 -> 166 end

		// Version 166 -> 167
		// PFS-3029
		migrateAccountActivatedColumn();
		// Version 166 -> 167 end

		// Version 167 -> 168
		// PFS-3100
		migrateFolderSettingsStatistics();
		// Version 167 -> 168

		// Version 168 -> 169
		// PFS-3100
		initializeFolderSettingsStatistics();
		// Version 168 -> 169 end

		// Version 169 -> 170
		// PFS-3171
		migrateAccountMaxFolders();
		// Version 169 -> 170 end

		// Version 170 -> 171
		// PFS-3284
		migrateAccountEmailsIndex();
		// Version 170 -> 171 end

		// Version 171 -> 172
		// PFS-3500
		migrateOrganizationCustomFields();
		// Version 171 -> 172 end

		// Version 172 -> 173
		// PFS-3519
		migrateOrganizationColorFields172();
		// Version 172 -> 173 end

		// Version 173 -> 174
		// PFS-3519
		migrateOrganizationColorFields173();
		// Version 173 -> 174 end

		// Version 174 -> 175
		// PFS-3655
		migrateFolderSettingsBlocks();
		// Version 174 -> 175 end

		// Version 175 -> 176
		// PFS-3787
		migrateAudit();
		// Version 175 -> 176 end

		// Version 176 -> 177
		// PFS-3915
		migrateAccountTitle();
		// Version 176 -> 177 end

		// Version 177 -> 178
		// PFS-4074
		migrateAccount2fa();
		// Version 177 -> 178 end

		// Version 180 -> 181
		// PFS-4131
		migrateAccountRecoveryPhrase();
		// Version 180 -> 181 end

		// Version 181 -> 182
		// PFS-4386
		migrateAccountTwoFactorToken();
		// Version 181 -> 182 end

		// Version 182 -> 183
		// PFS-4512
		migrateFolderInfoVersion();
		// Version 182 -> 183 end

		// Version 183 -> 184
		// PFS-4512
		migrateFolderInfoParentPath();
		// Version 183 -> 184 end

		// End of Migration steps

		if (getSchemaVersion().getVersion() < LATEST_VERSION) {
			// Reaching this point below latest means some step left the version behind. A stored
			// value above LATEST_VERSION, which setSchemaVersion itself refuses to write, only
			// draws a warning.
			logSevere("Database migration failed. Layout version not latest version. Expected: "
					+ LATEST_VERSION
					+ ". Actual: "
					+ getSchemaVersion().getVersion()
					+ ". Trying to create/dump initial SQL schema: ");
			sessionProvider.exportSchema(true);
		} else if (getSchemaVersion().getVersion() > LATEST_VERSION) {
			logWarning("Database layout version is newer than expected. Expected: "
					+ LATEST_VERSION
					+ ". Actual: "
					+ getSchemaVersion().getVersion());
		}
	}

	/**
	 * Version 184 is checked inside applyStep, which skips once the database is there. The base
	 * name lacks .sql, so applyStep appends an underscore, the dialect tag and .sql.
	 */
	private void migrateFolderInfoParentPath() throws MigrationException {
		applyStep(isColumnMissing("FolderInfo", "parentPath"),
				"183_to_184_PFS-4512_FolderInfo_parent", 184);
	}

	/**
	 * Same pattern as the parentPath step: the version guard lives in applyStep, and the script
	 * name is completed with the dialect tag.
	 */
	private void migrateFolderInfoVersion() throws MigrationException {
		applyStep(isColumnMissing("FolderInfo", "version"),
				"182_to_183_PFS-4512_FolderInfo_version", 183);
	}

	/**
	 * The script runs only if twoFactorAuthenticationToken is absent from Account; otherwise the
	 * version is simply raised to 182.
	 */
	private void migrateAccountTwoFactorToken() throws MigrationException {
		applyStep(isColumnMissing("Account", "twoFactorAuthenticationToken"),
				"181_to_182_PFS-4386_Account_short_table", 182);
	}

	/**
	 * Also reached from 178, since no step targets 179 or 180: applyStep sees 178 < 181 and runs
	 * the script when the column is missing.
	 */
	private void migrateAccountRecoveryPhrase() throws MigrationException {
		applyStep(isColumnMissing("Account", "encodedRecoveryPhrase"),
				"180_to_181_PFS-4131_Account_recovery", 181);
	}

	/**
	 * Probes for a column literally named token_2fa; columnExists also tries its upper- and
	 * lower-case forms.
	 */
	private void migrateAccount2fa() throws MigrationException {
		applyStep(isColumnMissing("Account", "token_2fa"),
				"177_to_178_PFS-4074_Account_2fa", 178);
	}

	private void migrateAccountTitle() throws MigrationException {
		applyStep(isColumnMissing("Account", "title"),
				"176_to_177_PFS-3915_Account_title", 177);
	}

	/**
	 * The single & evaluates all eight probes. The script runs only when every audit column is
	 * missing on both tables. If even one exists, the step is counted as done and only the version
	 * is raised to 176.
	 */
	private void migrateAudit() throws MigrationException {
		applyStep(isColumnMissing("Account", "creationDate")
				& isColumnMissing("Account", "creationAccount")
				& isColumnMissing("Account", "modifiedDate")
				& isColumnMissing("Account", "modifiedAccount")
				& isColumnMissing("Organization", "creationDate")
				& isColumnMissing("Organization", "creationAccount")
				& isColumnMissing("Organization", "modifiedDate")
				& isColumnMissing("Organization", "modifiedAccount"),
				"175_to_176_PFS-3787_Audit", 176);
	}

	private void migrateFolderSettingsBlocks() throws MigrationException {
		// Each branch passes a full name ending in .sql, so applyStep uses it as given and adds no
		// dialect suffix. The last branch serves any database that is not MySQL, MS SQL or
		// PostgreSQL.
		if (getSchemaVersion().getVersion() <= 174) {
			if (sessionProvider.isMySql()) {
				applyStep(isColumnMissing("FolderSettings", "blocks"),
						"174_to_175_PFS-3655_FolderSettings_blocks_MySQL.sql",
						175);
			} else if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("FolderSettings", "blocks"),
						"174_to_175_PFS-3655_FolderSettings_blocks_MSSQL.sql",
						175);
			} else if (sessionProvider.isPostgreSql()) {
				applyStep(isColumnMissing("FolderSettings", "blocks"),
						"174_to_175_PFS-3655_FolderSettings_blocks_PGSQL.sql",
						175);
			} else {
				applyStep(isColumnMissing("FolderSettings", "blocks"),
						"174_to_175_PFS-3655_FolderSettings_blocks_H2.sql", 175);
			}
		}
	}

	/**
	 * Probes the same color1 column as the 172 step; if that step added it, this one only raises
	 * the version.
	 */
	private void migrateOrganizationColorFields173() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 173) {
			if (sessionProvider.isMySql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"173_to_174_PFS-3519_Organization_color_fields_MySQL.sql",
						174);
			} else if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"173_to_174_PFS-3519_Organization_color_fields_MSSQL.sql",
						174);
			} else if (sessionProvider.isPostgreSql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"173_to_174_PFS-3519_Organization_color_fields_PGSQL.sql",
						174);
			} else {
				applyStep(isColumnMissing("Organization", "color1"),
						"173_to_174_PFS-3519_Organization_color_fields_H2.sql",
						174);
			}
		}
	}

	/**
	 * The first of two steps keyed on Organization.color1. Any database not matched by the three
	 * dialect checks gets the H2 script.
	 */
	private void migrateOrganizationColorFields172() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 172) {
			if (sessionProvider.isMySql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"172_to_173_PFS-3519_Organization_color_fields_MySQL.sql",
						173);
			} else if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"172_to_173_PFS-3519_Organization_color_fields_MSSQL.sql",
						173);
			} else if (sessionProvider.isPostgreSql()) {
				applyStep(isColumnMissing("Organization", "color1"),
						"172_to_173_PFS-3519_Organization_color_fields_PGSQL.sql",
						173);
			} else {
				applyStep(isColumnMissing("Organization", "color1"),
						"172_to_173_PFS-3519_Organization_color_fields_H2.sql",
						173);
			}
		}
	}

	/**
	 * The script runs only if custom1 is missing; its presence alone is taken as proof the whole
	 * step was applied.
	 */
	private void migrateOrganizationCustomFields() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 171) {
			if (sessionProvider.isMySql()) {
				applyStep(isColumnMissing("Organization", "custom1"),
						"171_to_172_PFS-3500_Organization_custom_fields_MySQL.sql",
						172);
			} else if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("Organization", "custom1"),
						"171_to_172_PFS-3500_Organization_custom_fields_MSSQL.sql",
						172);
			} else if (sessionProvider.isPostgreSql()) {
				applyStep(isColumnMissing("Organization", "custom1"),
						"171_to_172_PFS-3500_Organization_custom_fields_PGSQL.sql",
						172);
			} else {
				applyStep(isColumnMissing("Organization", "custom1"),
						"171_to_172_PFS-3500_Organization_custom_fields_H2.sql",
						172);
			}
		}
	}

	/**
	 * Probes by index name rather than column; queryIndex compares names ignoring case, so
	 * IDX_AE_ELM matches however the database stores it.
	 */
	private void migrateAccountEmailsIndex() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 170) {
			if (sessionProvider.isMySql()) {
				applyStep(
						!indexExists("Account_emails", "IDX_AE_ELM"),
						"170_to_171_PFS-3284_Account_emails_index_MySQL.sql",
						171);
			} else if (sessionProvider.isMsSql()) {
				applyStep(
						!indexExists("Account_emails", "IDX_AE_ELM"),
						"170_to_171_PFS-3284_Account_emails_index_MSSQL.sql",
						171);
			} else if (sessionProvider.isPostgreSql()) {
				applyStep(
						!indexExists("Account_emails", "IDX_AE_ELM"),
						"170_to_171_PFS-3284_Account_emails_index_PGSQL.sql",
						171);
			} else {
				applyStep(
						!indexExists("Account_emails", "IDX_AE_ELM"),
						"170_to_171_PFS-3284_Account_emails_index_H2.sql", 171);
			}
		}
	}

	/**
	 * Only MySQL and MS SQL have their own scripts; every other database, H2 included, runs the
	 * PGSQL script.
	 */
	private void migrateAccountMaxFolders() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 169) {
			if (sessionProvider.isMySql()) {
				applyStep(!columnExists("Account", "maxFolders"),
						"169_to_170_PFS-3171_Account_maxFolders_MySQL.sql",
						170);
			} else if (sessionProvider.isMsSql()) {
				applyStep(!columnExists("Account", "maxFolders"),
						"169_to_170_PFS-3171_Account_maxFolders_MSSQL.sql",
						170);
			} else {
				applyStep(!columnExists("Account", "maxFolders"),
						"169_to_170_PFS-3171_Account_maxFolders_PGSQL.sql",
						170);
			}
		}
	}

	/**
	 * The condition is inverted compared with the add step: the script runs only when usedStorage
	 * exists, because it fills columns the 167→168 step created. Without the column there is
	 * nothing to initialize, so only the version moves.
	 */
	private void initializeFolderSettingsStatistics() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 168) {
			if (sessionProvider.isMySql() || sessionProvider.isMsSql()) {
				applyStep(
						columnExists("FolderSettings", "usedStorage"),
						"168_to_169_PFS-3100_initialize_statistics_on_FolderSettings_MySQL.sql",
						169);
			} else {
				applyStep(
						columnExists("FolderSettings", "usedStorage"),
						"168_to_169_PFS-3100_initialize_statistics_on_FolderSettings_PGSQL.sql",
						169);
			}
		}
	}

	/**
	 * MS SQL shares the MySQL script here, while all other databases use the PGSQL one.
	 */
	private void migrateFolderSettingsStatistics() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 167) {
			if (sessionProvider.isMySql() || sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("FolderSettings", "usedStorage"),
						"167_to_168_PFS-3100_add_statistics_to_FolderSettings_MySQL.sql",
						168);
			} else {
				applyStep(
						isColumnMissing("FolderSettings", "usedStorage"),
						"167_to_168_PFS-3100_add_statistics_to_FolderSettings_PGSQL.sql",
						168);
			}
		}
	}

	/**
	 * Only MySQL needs a script for 167. Every other database is moved to 167 directly, without a
	 * probe.
	 */
	private void migrateAccountActivatedColumn() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 166) {
			if (sessionProvider.isMySql()) {
				applyStep(columnExists("Account", "activated"),
						"166_to_167_PFS-3029_modify_activated_column_MySQL.sql",
						167);
			} else {
				setSchemaVersion(167);
			}
		}
	}

	/**
	 * The condition is that the activated column exists, since the script changes an existing
	 * column rather than adding one.
	 */
	private void migrateAccountActivatedDatetime() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 165) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						columnExists("Account", "activated"),
						"165_to_166_PFS-2881_Datetime_type_for_account_activated_column_MSSQL.sql",
						166);
			} else if (sessionProvider.isMySql()) {
				applyStep(
						columnExists("Account", "activated"),
						"165_to_166_PFS-2881_Datetime_type_for_account_activated_column_MySQL.sql",
						166);
			} else {
				applyStep(
						columnExists("Account", "activated"),
						"165_to_166_PFS-2881_Datetime_type_for_account_activated_column_PGSQL.sql",
						166);
			}
		}
	}

	/**
	 * A single script for all dialects, and it runs only when both old tables exist. If either is
	 * gone, the step is skipped and the version becomes 165.
	 */
	private void dropJettySessionTables() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 164) {
			applyStep(
					tableExists("JettySessionIds")
							&& tableExists("JettySessions"),
					"164_to_165_PFS-2787_Drop_old_Jetty_Session_Table.sql", 165);
		}
	}

	private void migrateServerInfoLastUpTime() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 163) {
			if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("ServerInfo", "lastUpTime"),
						"163_to_164_PFS-2794_LastUpTime_ServerInfo_MSSQL.sql",
						164);
			} else {
				applyStep(
						isColumnMissing("ServerInfo", "lastUpTime"),
						"163_to_164_PFS-2794_LastUpTime_ServerInfo_MySQL_PGSQL.sql",
						164);
			}
		}
	}

	/**
	 * MS SQL servers whose version matches the VERSION_11 or VERSION_12 prefix get a separate
	 * script. createInitialSchema makes the same choice, so fresh and migrated databases end with
	 * the same constraints.
	 */
	private void reapplyActivityItemForeignKeys() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 162) {
			if (sessionProvider.isMsSql()) {
				DatabaseVersion version = sessionProvider.getDatabaseType();
				if (version.matchesVersionPrefix(DatabaseVersion.VERSION_11)
						|| version.matchesVersionPrefix(DatabaseVersion.VERSION_12)) {
					applyStep(
							tableExists("ActivityItem"),
							"162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL_2012.sql",
							163);
				} else {
					applyStep(tableExists("ActivityItem"),
							"162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL.sql",
							163);
				}
			} else if (sessionProvider.isMySql()) {
				applyStep(
						tableExists("ActivityItem"),
						"162_to_163_PF-1232_Reapply_foreign_key_constaints_MySQL.sql",
						163);
			} else {
				applyStep(
						tableExists("ActivityItem"),
						"162_to_163_PF-1232_Reapply_foreign_key_constaints.sql",
						163);
			}
		}
	}

	/**
	 * Creates the table only when no spelling of ActivityItem is found. Databases other than MS
	 * SQL and MySQL share the generic script.
	 */
	private void migrateActivityItemTable() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 161) {
			if (sessionProvider.isMsSql()) {
				applyStep(isTableMissing("ActivityItem"),
						"161_to_162_PF-1232_ActivityItem_MSSQL.sql", 162);
			} else if (sessionProvider.isMySql()) {
				applyStep(isTableMissing("ActivityItem"),
						"161_to_162_PF-1232_ActivityItem_MySQL.sql", 162);
			} else {
				applyStep(isTableMissing("ActivityItem"),
						"161_to_162_PF-1232_ActivityItem.sql", 162);
			}
		}
	}

	/**
	 * MySQL is not singled out, so it runs the PGSQL script along with every other database that
	 * is not MS SQL.
	 */
	private void migrateServerInfoFederationVersion() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 160) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						isColumnMissing("ServerInfo", "federationVersion"),
						"160_to_161_PF-1289_Federation_Version_MSSQL.sql", 161);
			} else {
				applyStep(
						isColumnMissing("ServerInfo", "federationVersion"),
						"160_to_161_PF-1289_Federation_Version_PGSQL.sql", 161);
			}
		}
	}

	/**
	 * MySQL and PostgreSQL share one script, and MS SQL has its own.
	 */
	private void migrateAccountActivation() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 159) {
			if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("Account", "activated"),
						"159_to_160_PF-526_Account_Registration_Activation_MSSQL.sql",
						160);
			} else {
				applyStep(
						isColumnMissing("Account", "activated"),
						"159_to_160_PF-526_Account_Registration_Activation_MySQL_PGSQL.sql",
						160);
			}
		}
	}

	/**
	 * Here && is used, so probing stops at the first column found. The script runs only if all
	 * three validation columns are absent.
	 */
	private void migrateServerInfoValidation() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 158) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						isColumnMissing("ServerInfo", "validationCode")
								&& isColumnMissing("ServerInfo",
										"validationReceived")
								&& isColumnMissing("ServerInfo",
										"validationSend"),
						"158_to_159_PF-768_Federated_Service_Validation_MSSQL.sql",
						159);
			} else {
				applyStep(
						isColumnMissing("ServerInfo", "validationCode")
								&& isColumnMissing("ServerInfo",
										"validationReceived")
								&& isColumnMissing("ServerInfo",
										"validationSend"),
						"158_to_159_PF-768_Federated_Service_Validation_MySQL_PGSQL.sql",
						159);
			}
		}
	}

	/**
	 * On MySQL and PostgreSQL the first applyStep already writes 158. The else branch that follows
	 * then calls applyStep again, which sees 158 >= 158 and skips, so only H2-like databases reach
	 * the generic script.
	 */
	private void migrateOAuthTable() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 157) {
			if (sessionProvider.isMySql() || sessionProvider.isPostgreSql()) {
				applyStep(isTableMissing("OAuth"),
						"157_to_158_PFS-1645_OAuth_MySQL_PGSQL.sql", 158);
			}

			if (sessionProvider.isMsSql()) {
				applyStep(isTableMissing("OAuth"),
						"157_to_158_PFS-1645_OAuth_MSSQL.sql", 158);
			} else {
				applyStep(isTableMissing("OAuth"),
						"157_to_158_PFS-1645_OAuth.sql", 158);
			}
		}
	}

	/**
	 * executeScriptAndSetVersion does no structure probe and no version check of its own, so the
	 * surrounding <= 156 guard is the only condition for these scripts.
	 */
	private void migratePrimaryKeys() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 156) {
			if (sessionProvider.isMySql() || sessionProvider.isPostgreSql()) {
				executeScriptAndSetVersion(
						"156_to_157_PFS-2392_Add_primary_keys_MySQL_PGSQL.sql",
						157);
			}

			if (sessionProvider.isMsSql()) {
				executeScriptAndSetVersion(
						"156_to_157_PFS-2392_Add_primary_keys_MSSQL.sql", 157);
			} else {
				executeScriptAndSetVersion(
						"156_to_157_PFS-2392_Add_primary_keys.sql", 157);
			}
		}
	}

	/**
	 * Every database except MS SQL uses the unsuffixed script.
	 */
	private void migrateFileLinkPublicPermission() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 155) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						isColumnMissing("FileLink", "publicPermission"),
						"155_to_156_PFS-869_Add_public_permission_to_FileLink_MSSQL.sql",
						156);
			} else {
				applyStep(
						isColumnMissing("FileLink", "publicPermission"),
						"155_to_156_PFS-869_Add_public_permission_to_FileLink.sql",
						156);
			}
		}
	}

	/**
	 * Only PostgreSQL needs these indexes; the others are moved to 155 unconditionally.
	 */
	private void migrateSpecialIndexes() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 154) {
			if (sessionProvider.isPostgreSql()) {
				executeScriptAndSetVersion(
						"154_to_155_PFS-2338_Add_Special_Indexes_PGSQL.sql",
						155);
			} else {
				// No changes for others
				setSchemaVersion(155);
			}
		}
	}

	private void migrateOrganizationRestrictToDomain()
			throws MigrationException {
		// The column probe guards both branches, so a database that already has
		// isRestrictedToDomain only gets its version raised.
		if (getSchemaVersion().getVersion() <= 153) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						isColumnMissing("Organization", "isRestrictedToDomain"),
						"153_to_154_PFS-2176_Add_Restrict_to_domain_Organization_MSSQL.sql",
						154);
			} else {
				applyStep(
						isColumnMissing("Organization", "isRestrictedToDomain"),
						"153_to_154_PFS-2176_Add_Restrict_to_domain_Organization.sql",
						154);
			}

		}
	}

	/**
	 * Adds jsonData on MS SQL with its own script and elsewhere with the shared one.
	 */
	private void migrateOrganizationJsonData() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 152) {
			if (sessionProvider.isMsSql()) {
				applyStep(isColumnMissing("Organization", "jsonData"),
						"152_to_153_PFS-2188_Add_JSON_Data_Organization_MSSQL.sql",
						153);
			} else {
				applyStep(isColumnMissing("Organization", "jsonData"),
						"152_to_153_PFS-2188_Add_JSON_Data_Organization.sql",
						153);
			}

		}
	}

	/**
	 * Bypasses applyStep. MySQL and H2-like databases run their script only if a marker index is
	 * missing, while PostgreSQL and MS SQL always run theirs. In every case the version is then
	 * set to 152.
	 */
	private void migrateInitialLayout151() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 151) {
			if (sessionProvider.isMySql()) {
				if (isIndexMissing("Account", "IDX_LDAPDN")) {
					executeSqlScript("151_to_152_PFS-2199_migrate-initial_MySQL.sql");
				}
			} else if (sessionProvider.isPostgreSql()) {
				executeSqlScript("151_to_152_PFS-2199_migrate-initial_PGSQL.sql");
			} else if (sessionProvider.isMsSql()) {
				executeSqlScript("151_to_152_PFS-2199_migrate-initial_MSSQL.sql");
			} else {
				if (isIndexMissing("Account_permissions", "FK8D0FC952CB263F2E")) {
					executeSqlScript("151_to_152_PFS-2199_migrate-initial.sql");
				}
			}
			setSchemaVersion(152);
		}
	}

	/**
	 * Reached from both 148 and 149, since no step targets 149; applyStep compares against 150
	 * itself.
	 */
	private void migrateInvitationTable() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 149) {
			if (sessionProvider.isMsSql()) {
				applyStep(isTableMissing("Invitation"),
						"149_to_150_PFS-2008_Add_Invitation_MSSQL.sql", 150);
			} else if (sessionProvider.isMySql()) {
				applyStep(isTableMissing("Invitation"),
						"149_to_150_PFS-2008_Add_Invitation_MySQL.sql", 150);
			} else {
				applyStep(isTableMissing("Invitation"),
						"149_to_150_PFS-2008_Add_Invitation.sql", 150);
			}

		}
	}

	/**
	 * Index existence is checked on Account_permissions under three spellings of the table name;
	 * the script runs only if IDX_AP_ELM is absent.
	 */
	private void migrateAccountPermissionsIndex() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 147) {
			if (sessionProvider.isMsSql()) {
				applyStep(
						isIndexMissing("Account_permissions", "IDX_AP_ELM"),
						"147_to_148_PFS-1979_Add_index_on_permissions_MSSQL.sql",
						148);
			} else {
				applyStep(
						isIndexMissing("Account_permissions", "IDX_AP_ELM"),
						"147_to_148_PFS-1979_Add_index_on_permissions.sql", 148);
			}

		}
	}

	/**
	 * The column probe runs once, before the dialect choice, because every branch uses the same
	 * answer.
	 */
	private void migrateTokenServiceInfo() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 146) {
			boolean isMissing = isColumnMissing("Token", "serviceInfo_id");
			if (sessionProvider.isMsSql()) {
				applyStep(isMissing, "146_to_147_PFC-2455_Token_service_MSSQL.sql",
						147);
			} else if (sessionProvider.isMySql()) {
				applyStep(isMissing, "146_to_147_PFC-2455_Token_service_MySQL.sql",
						147);
			} else {
				applyStep(isMissing, "146_to_147_PFC-2455_Token_service.sql", 147);
			}
		}
	}

	/**
	 * First step of the chain, so any version at or below 145 enters here. Example: at 140,
	 * applyStep sees 140 < 146, runs the dialect script if no Account_tokens table is found, and
	 * writes 146.
	 */
	private void migrateAccountTokensTable() throws MigrationException {
		if (getSchemaVersion().getVersion() <= 145) {
			if (sessionProvider.isMsSql()) {
				applyStep(isTableMissing("Account_tokens"),
						"145_to_146_PFC-2455_Account_tokens_MSSQL.sql", 146);
			} else if (sessionProvider.isMySql()) {
				applyStep(isTableMissing("Account_tokens"),
						"145_to_146_PFC-2455_Account_tokens_MySQL.sql", 146);
			} else {
				applyStep(isTableMissing("Account_tokens"),
						"145_to_146_PFC-2455_Account_tokens_PGSQL.sql", 146);
			}
		}
	}

	/**
	 * Runs the script unconditionally and raises the version; failures surface as
	 * MigrationException from executeSqlScript before the version is touched.
	 */
	private void executeScriptAndSetVersion(String scriptName, int version)
			throws MigrationException {
		executeSqlScript(scriptName);
		setSchemaVersion(version);
	}

	/**
	 * Skips the migration if not required (current db schema version already
	 * at or above the given version). If further migration required. Executes
	 * the given script name. And set the then new version layout.
	 */
	private int applyStep(boolean ifRequiredMigration, String scriptBaseName,
			int requiredMinVersion) throws MigrationException
	{
		// Three outcomes: the stored version is already at or past the target (return unchanged),
		// the structure probe says the work is done (raise the version only), or the script runs
		// and then the version is raised. Example: at 170 with target 171 and the flag true, the
		// script runs and 171 is written.
		int currentVersion = getSchemaVersion().getVersion();
		if (currentVersion >= requiredMinVersion) {
			logFine("Skipping migration to " + requiredMinVersion
					+ ". Current schema version already " + currentVersion
					+ ".");
			return currentVersion;
		}
		if (!ifRequiredMigration) {
			logInfo("Skipping migration to " + requiredMinVersion
					+ ". Database structure (Tables/Columns) already existing.");
			setSchemaVersion(requiredMinVersion);
			return requiredMinVersion;
		}

		// A script name that does not contain the target number is only logged; execution
		// continues with that script.
		if (!scriptBaseName.contains(String.valueOf(requiredMinVersion))) {
			logSevere("Database script does not contain new schema version "
					+ requiredMinVersion + ". Scrip base: " + scriptBaseName);
		}

		String sqlScriptFilename = scriptBaseName;
		// Only names without .sql get a suffix. Example: "foo" becomes "foo_MySQL.sql" on MySQL
		// and "foo_H2.sql" on a database matching none of the three dialects; "foo_" gains no
		// second underscore.
		if (!scriptBaseName.toLowerCase().endsWith(".sql")) {
			if (!sqlScriptFilename.endsWith("_")) {
				sqlScriptFilename += "_";
			}

			if (sessionProvider.isMySql()) {
				sqlScriptFilename += "MySQL";
			} else if (sessionProvider.isMsSql()) {
				sqlScriptFilename += "MSSQL";
			} else if (sessionProvider.isPostgreSql()) {
				sqlScriptFilename += "PGSQL";
			} else {
				sqlScriptFilename += "H2";
			}
			sqlScriptFilename += ".sql";
		}

		// The version is written only after the script succeeds, so a failing script leaves the
		// old version for the next attempt.
		executeSqlScript(sqlScriptFilename);
		setSchemaVersion(requiredMinVersion);
		return requiredMinVersion;
	}

	/**
	 * Execute the script given prefixed with migration/
	 */
	void executeSqlScript(String sqlScriptFilename) throws MigrationException {
		// Accepts a bare name or one already under migration/; both resolve to the same classpath
		// resource.
		String filename = sqlScriptFilename;
		if (!filename.startsWith("migration/")) {
			filename = "migration/" + sqlScriptFilename;
		}
		String sql;
		// Resolved through the current thread's context class loader, and the stream is closed by
		// try-with-resources before any SQL runs. A missing resource becomes a MigrationException
		// rather than a null read.
		try (InputStream sqlScript = Thread.currentThread()
				.getContextClassLoader().getResourceAsStream(filename)) {
			if (sqlScript == null) {
				throw new MigrationException("SQL Script '" + filename
						+ "' not found");
			}
			byte[] scriptContent = StreamUtils.readIntoByteArray(sqlScript);
			// The whole script is read into memory and decoded as UTF-8 before it is split into
			// statements.
			sql = new String(scriptContent, Convert.UTF8);
		} catch (IOException e) {
			throw new MigrationException("Unable to read SQL script '"
					+ filename + "'. " + e);
		}

		Session session = sessionProvider.openTransactionalSession();
		try {
			final String script = sql;
			final String path = filename;
			// Set as the lambda's last action, so it is true only after every statement ran and
			// the JDBC commit returned.
			final AtomicBoolean done = new AtomicBoolean(false);
			session.doWork(connection -> {
				PreparedStatement ps;
				String lastSql = null;
				try {
					// Autocommit is switched off so the statements share one JDBC transaction,
					// committed after the last one or rolled back on the first error.
					connection.setAutoCommit(false);

					// remove comments
					String sqls = script.replaceAll("#.*\\r\\n", "").trim()
							.replaceAll("#.*\\n", "").trim()
							.replaceAll("//.*\\r\\n", "").trim()
							.replaceAll("//.*\\n", "").trim().replaceAll(
									"--.*\\n", "").trim().replaceAll(
									"--.*\\r\\n", "").trim();

					// Before this split, each # , // or -- through the end of its line is removed,
					// even mid-line, so those markers cannot appear inside a literal. Every
					// semicolon then ends a statement. Example: "ALTER TABLE A ADD x INT; -- note"
					// becomes "ALTER TABLE A ADD x INT;", which splits into the statement and an
					// empty tail that the blank check skips.
					for (String sql1 : sqls.split(";")) {
						// Line breaks become spaces, so a statement written over several lines
						// reaches JDBC as one line.
						sql1 = sql1.replaceAll("\\n", " ").replaceAll("\\r",
								" ").trim();
						// Kept outside the loop so the error log can name the statement that was
						// running when the exception came.
						lastSql = sql1;
						if (!StringUtils.isBlank(sql1) && !sql1.startsWith("#"))
						{
							ps = connection.prepareStatement(sql1);
							ps.execute();
							ps.close();
						}
					}
					connection.commit();
				} catch (SQLException | RuntimeException e) {
					logWarning("Error while executing SQL Script '" + path
							+ "':\nSQL: " + lastSql + "\nScript: " + script
							+ "\n" + e);
					connection.rollback();
					throw e;
				}
				logFine("Successfully executed SQL Script '" + path + "'");
				logFiner(script);
				done.set(true);
			});
			// The Hibernate session is committed separately from the connection commit above;
			// after it, done tells whether the script actually finished.
			sessionProvider.commitSession(session);

			if (!done.get()) {
				throw new MigrationException("Unable to complete SQL script '"
						+ filename + "'");
			}
		} catch (Exception e) {
			// Every failure, including the incomplete-script exception thrown just above, rolls
			// back the session and is rethrown as a MigrationException naming the script.
			sessionProvider.rollbackSession(session);
			throw new MigrationException(
					"Exception while executing SQL script '" + filename + "': "
							+ e.getMessage(), e);
		}
	}

	/**
	 * @return TRUE if the database looks completely empty. Probably just
	 *         created
	 */
	private boolean isEmptyDatabase() {
		Session session = sessionProvider.openTransactionalSession();
		try {
			// The version table stands in for the whole schema. Three spellings are tried because
			// table names are matched as the database stored them.
			boolean hasAnyTable = queryTable(session, "SCHEMAVERSION")
					|| queryTable(session, "SchemaVersion")
					|| queryTable(session, "schemaversion");
			boolean empty = !hasAnyTable;
			return empty;
		} catch (Exception e) {
			logWarning("Unable to get meta data from database to detect table layout: "
					+ e);
			// If metadata cannot be read, the database counts as empty only when no version row
			// can be loaded either.
			return getSchemaVersion() == null;
		} finally {
			sessionProvider.commitSession(session);
		}
	}

	/**
	 * @return the current schema version. NULL if not set
	 */
	SchemaVersion getSchemaVersion() {
		Session session = sessionProvider.openTransactionalSession();
		try {
			// Loads all SchemaVersion rows, but only the first is used; an empty list and a failed
			// query both yield null.
			@SuppressWarnings("unchecked")
			List<SchemaVersion> versions = session.createCriteria(
					SchemaVersion.class).list();
			if (versions.isEmpty()) {
				return null;
			}
			return versions.get(0);
		} catch (Exception e) {
			logWarning("Unable to get schema version of database: " + e);
			return null;
		} finally {
			sessionProvider.commitSession(session);
		}
	}

	/**
	 * Set the schema version to an exact number
	 */
	void setSchemaVersion(int layoutVersion) throws MigrationException {
		// Re-reads the row in its own session instead of caching it, so each call works on the
		// value the previous step committed.
		SchemaVersion schemaVersion = getSchemaVersion();
		boolean newVersion = schemaVersion == null;
		if (newVersion) {
			// A missing row is created with 0 and then immediately set to the requested version
			// before it is persisted.
			schemaVersion = new SchemaVersion(0);
		} else if (schemaVersion.getVersion() != layoutVersion) {
			logInfo("Migrated database version layout from "
					+ schemaVersion.getVersion() + " to " + layoutVersion);
		}
		// Checked after the log line, so an over-limit request is logged as a migration before
		// being refused; nothing is written in that case.
		if (layoutVersion > LATEST_VERSION) {
			throw new MigrationException(
					"Illegal migration step. Latest supported schema version: "
							+ LATEST_VERSION
							+ ". Wanted to migrated to version "
							+ layoutVersion);
		}
		schemaVersion.setVersion(layoutVersion);
		Session session = sessionProvider.openTransactionalSession();
		try {
			// A new row is persisted, while an existing one was loaded in an earlier, closed
			// session and is therefore merged.
			if (newVersion) {
				session.persist(schemaVersion);
			} else {
				session.merge(schemaVersion);
			}
			sessionProvider.commitSession(session);
		} catch (Exception e) {
			sessionProvider.rollbackSession(session);
			throw new MigrationException(
					"Exception while setting database schema version to "
							+ layoutVersion + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Generates the initial/empty schema to the database
	 */
	private void createInitialSchema() throws MigrationException {
		logInfo("Checking/Creating database schema");
		// The schema export runs first. The dialect's initial script follows, then the same
		// foreign-key script that the 162→163 step uses, so a fresh database matches a fully
		// migrated one.
		sessionProvider.exportSchema(true);
		// The MS SQL version-prefix check picks the same foreign-key script variant as
		// reapplyActivityItemForeignKeys.
		if (sessionProvider.isMsSql()) {
			executeSqlScript("initial_MSSQL.sql");
			if (sessionProvider.getDatabaseType().matchesVersionPrefix(DatabaseVersion.VERSION_11)
					|| sessionProvider.getDatabaseType().matchesVersionPrefix(DatabaseVersion.VERSION_12))
			{
				executeSqlScript("162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL_2012.sql");
			} else {
				executeSqlScript("162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL.sql");
			}
		} else if (sessionProvider.isMySql()) {
			executeSqlScript("initial_MySQL.sql");
			// The long-index script runs only if the initial MySQL script did not already create
			// IDX_LDAPDN.
			if (!indexExists("Account", "IDX_LDAPDN")) {
				executeSqlScript("initial_MySQL_long_indexes.sql");
			}
			executeSqlScript("162_to_163_PF-1232_Reapply_foreign_key_constaints_MySQL.sql");
		} else if (sessionProvider.isPostgreSql()) {
			executeSqlScript("initial_PGSQL.sql");
			executeSqlScript("162_to_163_PF-1232_Reapply_foreign_key_constaints.sql");
		} else {
			executeSqlScript("initial.sql");
			executeSqlScript("162_to_163_PF-1232_Reapply_foreign_key_constaints.sql");
		}

	}

	private boolean isColumnMissing(String tableName, String columnName) {
		return !columnExists(tableName, columnName);
	}

	/**
	 * @return true if the table columns already exists
	 */
	private boolean columnExists(String tableName, String columnName) {
		Session session = sessionProvider.openTransactionalSession();
		try {
			// Tries every combination of original, upper- and lower-case table and column names
			// (nine lookups), since metadata lookups match names as the database stored them; the
			// first hit wins.
			if (queryColumn(session, tableName, columnName)) {
				return true;
			}
			if (queryColumn(session, tableName, columnName.toUpperCase())) {
				return true;
			}
			if (queryColumn(session, tableName, columnName.toLowerCase())) {
				return true;
			}
			if (queryColumn(session, tableName.toUpperCase(), columnName)) {
				return true;
			}
			if (queryColumn(session, tableName.toUpperCase(), columnName
					.toUpperCase()))
			{
				return true;
			}
			if (queryColumn(session, tableName.toUpperCase(), columnName
					.toLowerCase()))
			{
				return true;
			}
			if (queryColumn(session, tableName.toLowerCase(), columnName)) {
				return true;
			}
			if (queryColumn(session, tableName.toLowerCase(), columnName
					.toUpperCase()))
			{
				return true;
			}
			if (queryColumn(session, tableName.toLowerCase(), columnName
					.toLowerCase()))
			{
				return true;
			}

			return false;
		} catch (Exception e) {
			logWarning("Unable to get meta data from database to detect column: "
					+ e);
			// A metadata failure reads as "column absent", which makes isColumnMissing true and
			// lets applyStep run its script.
			return false;
		} finally {
			sessionProvider.commitSession(session);
		}
	}

	private boolean queryColumn(Session session, String tableName,
			String columnName) throws HibernateException
	{
		final AtomicBoolean exists = new AtomicBoolean(false);
		session.doWork(connection -> {
			DatabaseMetaData metaData = connection.getMetaData();
			// Null catalog and schema search every schema visible to the connection; the names are
			// JDBC patterns, and any returned row counts as found.
			ResultSet rs = metaData
					.getColumns(null, null, tableName, columnName);
			boolean found = rs.next();
			exists.set(found);
			rs.close();
		});
		return exists.get();
	}

	/**
	 * @return true if the table is missing
	 */
	private boolean isTableMissing(String tableName) {
		return !tableExists(tableName);
	}

	/**
	 * @return true if the table already exists
	 */
	private boolean tableExists(String tableName) {
		Session session = sessionProvider.openTransactionalSession();
		try {
			// Tries the name as given, upper-cased and lower-cased, and returns on the first
			// match.
			if (queryTable(session, tableName)) {
				return true;
			}
			if (queryTable(session, tableName.toUpperCase())) {
				return true;
			}
			if (queryTable(session, tableName.toLowerCase())) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logWarning("Unable to get meta data from database to detect table layout: "
					+ e);
			// On failure the table counts as absent, so isTableMissing answers true.
			return false;
		} finally {
			sessionProvider.commitSession(session);
		}
	}

	private boolean queryTable(Session session, final String tableName)
			throws HibernateException
	{
		final AtomicBoolean exists = new AtomicBoolean(false);
		session.doWork(connection -> {
			DatabaseMetaData metaData = connection.getMetaData();
			// The name is a JDBC pattern in which '_' matches any single character, so each
			// returned row is compared ignoring case before it counts as found.
			ResultSet rs = metaData.getTables(null, null, tableName, null);
			while (rs.next()) {
				String tableNameFound = rs.getString("TABLE_NAME");
				if (tableNameFound.equalsIgnoreCase(tableName)) {
					exists.set(true);
					break;
				}
			}
			rs.close();
		});
		return exists.get();
	}

	private boolean isIndexMissing(String tableName, String indexName) {
		return !indexExists(tableName, indexName);
	}

	/**
	 * @return true if the index already exists
	 */
	boolean indexExists(final String tableName, final String indexName) {
		Session session = sessionProvider.openTransactionalSession();
		try {
			// Only the table name is varied; the index name is matched ignoring case inside
			// queryIndex.
			if (queryIndex(session, tableName, indexName)) {
				return true;
			}
			if (queryIndex(session, tableName.toLowerCase(), indexName)) {
				return true;
			}
			if (queryIndex(session, tableName.toUpperCase(), indexName)) {
				return true;
			}

			return false;
		} catch (Exception e) {
			logWarning(
					"Unable to get meta data from database to detect index layout: "
							+ e, e);
			sessionProvider.rollbackSession(session);
			return false;
		} finally {
			sessionProvider.commitSession(session);
		}
	}

	private boolean queryIndex(Session session, final String tableName,
			final String indexName) throws HibernateException
	{
		final AtomicBoolean exists = new AtomicBoolean(false);
		session.doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				DatabaseMetaData metaData = connection.getMetaData();
				// unique=false asks for all indexes, not only unique ones, and approximate=false
				// asks for exact statistics; some drivers may return null, which counts as not
				// found.
				ResultSet rs = metaData.getIndexInfo(null, null, tableName,
					false, false);
				if (rs == null) {
					exists.set(false);
					return;
				}
				while (rs.next()) {
					String idx = rs.getString("INDEX_NAME");
					if (idx != null && idx.equalsIgnoreCase(indexName)) {
						exists.set(true);
						break;
					}
				}
				rs.close();
			}
		});
		return exists.get();
	}
}
