/*
 * Reads and writes the server's logging settings for the web settings page through the
 * ConfigSection save and fetch pair. save walks each key of the submitted JSON object and matches
 * it, ignoring case, against the console, file, syslog, transfer-log and web-request-dump entries.
 * It writes only values that differ from the stored ones, and reports CREATED when a written entry
 * needs a restart. fetch turns the stored values into "select" objects that flag which choice of
 * each dropdown is current. Both methods use the static LOG_LEVELS list that the constructor
 * fills.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging configuration for the server web interface
 * 
 */
public class LoggingConfig extends PFComponent implements ConfigSection {

    /**
     * Key under which the web form sends and receives the transfer log choice. Unlike the other
     * keys it has no single ConfigurationEntry behind it; it maps onto two ConfigurationProEntry
     * flags.
     */
    public static final String TRANSFERS_LOG_KEY = "log.transfers";
    /**
     * The three values of TRANSFERS_LOG_KEY. save compares them ignoring case, and fetch uses them
     * as the option names of the transfer select. DISABLED_VALUE also heads LOG_LEVELS, so
     * "disabled" is a level option as well.
     */
    private static final String DATABASE_VALUE = "database";
    private static final String CSV_VALUE = "csv";
    private static final String DISABLED_VALUE = "disabled";
    /**
     * Options offered for the console, file and syslog level selects, in display order; fetch
     * emits one boolean per entry. The array is static, so every instance shares it.
     */
    private static String[] LOG_LEVELS;

    public LoggingConfig(Controller controller) {
        super(controller);
        // Each constructor call replaces the shared array with a fresh one holding the same six
        // names, so fetch always finds it filled once any instance exists.
        LOG_LEVELS = new String[6];
        LOG_LEVELS[0] = DISABLED_VALUE;
        LOG_LEVELS[1] = "finer";
        LOG_LEVELS[2] = "fine";
        LOG_LEVELS[3] = "info";
        LOG_LEVELS[4] = "warning";
        LOG_LEVELS[5] = "severe";
    }

    @Override
    public StatusCode save(JSONObject jsonObject) {

        // Stays OK unless some key yields a non-OK status; the last such status wins.
        StatusCode resultCode = StatusCode.OK;

        // Each submitted key is handled on its own, and a key that fails does not stop the rest.
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {

            // Reset for each key, so a restart flag from one key is carried forward only through
            // resultCode.
            StatusCode statusCode = StatusCode.OK;
            try {
                String configKey = (String) iterator.next();
                // Trimmed before comparison, so " info " and "info" count as the same value.
                String configValue = jsonObject.getString(configKey).trim();

                // Logging
                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_ACTIVE_THREADS
                        .getConfigKey())
                    && ConfigurationEntry.LOG_ACTIVE_THREADS
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_ACTIVE_THREADS
                            .getValue(getController()))) {
                    // Written only when three things hold: the key matches, the stored value is
                    // not null, and the new value differs ignoring case. So a case-only change
                    // such as "INFO" to "info" is not saved, and an entry whose stored value is
                    // null cannot be set from here.
                    ConfigurationEntry.LOG_ACTIVE_THREADS.setValue(
                        getController(), configValue);
                    // CREATED tells the caller this entry only takes effect after a restart; each
                    // entry block below follows the same compare-then-write pattern.
                    statusCode = ConfigurationEntry.LOG_ACTIVE_THREADS
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_CONSOLE
                        .getConfigKey())
                    && ConfigurationEntry.LOG_LEVEL_CONSOLE
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_CONSOLE
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_LEVEL_CONSOLE.setValue(
                        getController(), configValue);
                    statusCode = ConfigurationEntry.LOG_LEVEL_CONSOLE
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_FILE_DELETE_DAYS
                        .getConfigKey())
                    && ConfigurationEntry.LOG_FILE_DELETE_DAYS
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_FILE_DELETE_DAYS
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_FILE_DELETE_DAYS.setValue(
                        getController(), configValue);
                    statusCode = ConfigurationEntry.LOG_FILE_DELETE_DAYS
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_FILE_ROTATE
                        .getConfigKey())
                    && ConfigurationEntry.LOG_FILE_ROTATE
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_FILE_ROTATE
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_FILE_ROTATE.setValue(getController(),
                        configValue);
                    statusCode = ConfigurationEntry.LOG_FILE_ROTATE
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_FILE
                        .getConfigKey())
                    && ConfigurationEntry.LOG_LEVEL_FILE
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_FILE
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_LEVEL_FILE.setValue(getController(),
                        configValue);
                    statusCode = ConfigurationEntry.LOG_LEVEL_FILE
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                // Syslog
                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_CONNECTION
                        .getConfigKey())
                    && ConfigurationEntry.LOG_SYSLOG_CONNECTION
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_CONNECTION
                            .getValue(getController()))) {
                    // Syslog connection, host, level and port follow the same compare-then-write
                    // rule as the logging entries above.
                    ConfigurationEntry.LOG_SYSLOG_CONNECTION.setValue(
                        getController(), configValue);
                    statusCode = ConfigurationEntry.LOG_SYSLOG_CONNECTION
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_HOST
                        .getConfigKey())
                    && ConfigurationEntry.LOG_SYSLOG_HOST
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_HOST
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_SYSLOG_HOST.setValue(getController(),
                        configValue);
                    statusCode = ConfigurationEntry.LOG_SYSLOG_HOST
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_SYSLOG
                        .getConfigKey())
                    && ConfigurationEntry.LOG_LEVEL_SYSLOG
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_SYSLOG
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_LEVEL_SYSLOG.setValue(
                        getController(), configValue);
                    statusCode = ConfigurationEntry.LOG_LEVEL_SYSLOG
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                if (configKey
                    .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_PORT
                        .getConfigKey())
                    && ConfigurationEntry.LOG_SYSLOG_PORT
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_PORT
                            .getValue(getController()))) {
                    ConfigurationEntry.LOG_SYSLOG_PORT.setValue(getController(),
                        configValue);
                    statusCode = ConfigurationEntry.LOG_SYSLOG_PORT
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                // Transfers logs
                if (configKey.equalsIgnoreCase(TRANSFERS_LOG_KEY)) {
                    // The transfer log choice is one of three options stored as two booleans.
                    // "database" sets the SQL flag and clears CSV, "csv" does the reverse, and
                    // "disabled" clears both; any other value changes nothing.
                    if (configValue.equalsIgnoreCase(DATABASE_VALUE)) {
                        // Acts only when the SQL flag exists and is currently false, so
                        // re-submitting "database" while it is already on leaves both flags and
                        // the status untouched.
                        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                            .getValue(getController()) != null
                            && !ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                                .getValueBoolean(getController())) {
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                                .setValue(getController(), Boolean.TRUE
                                    .toString());
                            // Cleared in the same step as the SQL flag is set, so this path does
                            // not leave both sinks on.
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                                .setValue(getController(), Boolean.FALSE
                                    .toString());
                            // Only the SQL entry's restart flag decides the status, even though
                            // the CSV entry was written too.
                            statusCode = ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                                .isRestartRequired() ? StatusCode.CREATED
                                : StatusCode.OK;
                        }
                    } else if (configValue.equalsIgnoreCase(CSV_VALUE)) {
                        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                            .getValue(getController()) != null
                            && !ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                                .getValueBoolean(getController())) {
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                                .setValue(getController(), Boolean.TRUE
                                    .toString());
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                                .setValue(getController(), Boolean.FALSE
                                    .toString());
                            // Status comes from the CSV entry's restart flag alone.
                            statusCode = ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                                .isRestartRequired() ? StatusCode.CREATED
                                : StatusCode.OK;
                        }
                    } else if (configValue.equalsIgnoreCase(DISABLED_VALUE)) {
                        // Clears both flags without checking their current values and leaves
                        // statusCode at OK, so choosing "disabled" never raises the result to
                        // CREATED.
                        ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                            .setValue(getController(), Boolean.FALSE
                                .toString());
                        ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                            .setValue(getController(), Boolean.FALSE
                                .toString());
                    }
                }

                // Dump web requests
                if (configKey
                    .equalsIgnoreCase(ConfigurationServerEntry.WEB_DUMP_REQUESTS
                        .getConfigKey())
                    && ConfigurationServerEntry.WEB_DUMP_REQUESTS
                        .getValue(getController()) != null
                    && !configValue
                        .equalsIgnoreCase(ConfigurationServerEntry.WEB_DUMP_REQUESTS
                            .getValue(getController()))) {
                    // The dump-requests server entry uses the same compare-then-write rule.
                    ConfigurationServerEntry.WEB_DUMP_REQUESTS.setValue(
                        getController(), configValue);
                    statusCode = ConfigurationServerEntry.WEB_DUMP_REQUESTS
                        .isRestartRequired() ? StatusCode.CREATED
                        : StatusCode.OK;
                }

                // Any non-OK status from this key becomes the result. So one change that needs a
                // restart, among several submitted keys, makes the whole save report CREATED.
                if (statusCode != StatusCode.OK) {
                    resultCode = statusCode;
                }
            } catch (JSONException e) {
                // A key whose value getString cannot return is logged and skipped. Earlier and
                // later keys are still saved, and the result is not marked as failed.
                logWarning("Failed to parse JSON file while saving logging configuration: "
                    + e.getMessage());
            }

        }

        return resultCode;
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        // Adds one entry per setting to the caller's object and returns that same object. A
        // JSONException stops the remaining entries, but what was already added is returned.
        try {
            // CONSOLE LOGGING LEVEL
            String logLevelConsole = ConfigurationEntry.LOG_LEVEL_CONSOLE
                .getValue(getController());
            // A blank stored level is shown as "disabled", because "DISABLED" is lower-cased below
            // and then matches LOG_LEVELS[0].
            if (StringUtils.isBlank(logLevelConsole)) {
                logLevelConsole = "DISABLED";
            }
            // Normalised so the select matches whatever the stored case or padding. Example:
            // stored " WARNING" becomes "warning", giving warning=true and the other five options
            // false; a value outside LOG_LEVELS yields all six false.
            logLevelConsole = logLevelConsole.toLowerCase().trim();
            JSONObject loggingSelect = new JSONObject();
            for (String setting : LOG_LEVELS) {
                if (logLevelConsole.equalsIgnoreCase(setting)) {
                    loggingSelect.put(setting, true);
                } else {
                    loggingSelect.put(setting, false);
                }
            }
            // Shape sent to the page: the entry's config key maps to an object whose "select"
            // holds one boolean per option, e.g. "info": true.
            jsonObject
                .put(ConfigurationEntry.LOG_LEVEL_CONSOLE.getConfigKey(),
                    new JSONObject().put("select", loggingSelect));

            // FILE LOGGING LEVEL
            String logLevelFile = ConfigurationEntry.LOG_LEVEL_FILE
                .getValue(getController());
            if (StringUtils.isBlank(logLevelFile)) {
                logLevelFile = "DISABLED";
            }
            // The file level uses the same normalisation and select building as the console level.
            logLevelFile = logLevelFile.toLowerCase().trim();
            JSONObject fileSelect = new JSONObject();
            for (String setting : LOG_LEVELS) {
                if (logLevelFile.equalsIgnoreCase(setting)) {
                    fileSelect.put(setting, true);
                } else {
                    fileSelect.put(setting, false);
                }
            }
            jsonObject.put(ConfigurationEntry.LOG_LEVEL_FILE.getConfigKey(),
                new JSONObject().put("select", fileSelect));

            // SYSLOG CONNECTION TYPE
            JSONObject connectionSelect = new JSONObject();
            // UDP and TCP are exact, case-sensitive matches, while TCP/TLS is chosen by any stored
            // value containing "TLS". A stored "TCP/TLS" thus shows TCP/TLS true and TCP false.
            connectionSelect.put("UDP",
                "UDP".equals(ConfigurationEntry.LOG_SYSLOG_CONNECTION
                    .getValue(getController())));
            connectionSelect.put("TCP",
                "TCP".equals(ConfigurationEntry.LOG_SYSLOG_CONNECTION
                    .getValue(getController())));
            connectionSelect.put("TCP/TLS", ConfigurationEntry.LOG_SYSLOG_CONNECTION
                .getValue(getController()).contains("TLS"));
            jsonObject.put(ConfigurationEntry.LOG_SYSLOG_CONNECTION
                .getConfigKey(), new JSONObject().put("select", connectionSelect));

            // SYSLOG LOGGING LEVEL
            String logLevelSyslog = ConfigurationEntry.LOG_LEVEL_SYSLOG
                .getValue(getController());
            if (StringUtils.isBlank(logLevelSyslog)) {
                logLevelSyslog = "DISABLED";
            }
            // The syslog level uses the same rule as the other level selects.
            logLevelSyslog = logLevelSyslog.toLowerCase().trim();
            JSONObject syslogSelect = new JSONObject();
            for (String setting : LOG_LEVELS) {
                if (logLevelSyslog.equalsIgnoreCase(setting)) {
                    syslogSelect.put(setting, true);
                } else {
                    syslogSelect.put(setting, false);
                }
            }
            jsonObject
                .put(ConfigurationEntry.LOG_LEVEL_SYSLOG.getConfigKey(),
                    new JSONObject().put("select", syslogSelect));

            // TRANSFER LOGS
            JSONObject transferSelect = new JSONObject();
            // The transfer select comes from the two flags, not from a stored choice. database and
            // csv mirror their flags, and disabled is true only when both are false; if both flags
            // are true, two options are flagged.
            boolean monitorSql = ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL
                .getValueBoolean(getController());
            boolean monitorCsv = ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV
                .getValueBoolean(getController());
            transferSelect.put(DATABASE_VALUE, monitorSql);
            transferSelect.put(CSV_VALUE, monitorCsv);
            transferSelect.put(DISABLED_VALUE, !monitorSql && !monitorCsv);
            jsonObject
                .put(TRANSFERS_LOG_KEY, new JSONObject().put("select",
                    transferSelect));

        } catch (JSONException e) {
            // The failure is only logged, and the caller gets the partly filled object back.
            logWarning("Failed to write JSON object while fetching logging. Reason: "
                + e.getMessage());
        }

        return jsonObject;
    }

}
