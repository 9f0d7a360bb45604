/*
 * Writes a collection of account details to a CSV file through CsvLogWriter. Each static column
 * object supplies a fixed header and turns one AccountDetails into a string cell. export picks one
 * of two ordered column lists depending on whether Feature.INTERNAL_USE is enabled, then hands
 * that list, the preamble and the collection to the writer. It logs any exception from the write
 * and closes the writer in a finally block. The internal-use list adds the device count and the
 * auto-renew device value, and places notes before the three custom fields instead of after them.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.csv.CsvLogWriter;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows export of many account details to a CSV file.
 */
public class AccountCsvExport {

    /**
     * Username of the account, taken unchanged from the account object.
     */
    private static CsvLogWriter.LogColumn<AccountDetails> usernameColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "username";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            return accountDetails.getAccount().getUsername();
        }
    };

    /**
     * Registration date, passed through formatDate, so a missing date becomes an empty cell
     * instead of failing.
     */
    private static CsvLogWriter.LogColumn<AccountDetails> registrationDateColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "registration date";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            return formatDate(accountDetails.getAccount().getRegisterDate());
        }
    };

    /**
     * Last login date, also passed through formatDate, so an account that never logged in gets an
     * empty cell.
     */
    private static CsvLogWriter.LogColumn<AccountDetails> lastLoginDateColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "last login date";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            return formatDate(accountDetails.getAccount().getLastLoginDate());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> lastLoginFromColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "last login from";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Nick of the member the last login came from, or an empty string when no such member
            // is recorded, so the cell is never the text "null".
            return accountDetails.getAccount().getLastLoginFrom() == null ? "" : accountDetails.getAccount().getLastLoginFrom().nick;
        }
    };

    /**
     * Number of devices currently attached to the account, written as a decimal count; only the
     * internal-use column list includes it.
     */
    private static CsvLogWriter.LogColumn<AccountDetails> devicesColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "devices";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            return String.valueOf(accountDetails.getAccount().getDevices().size());
        }
    };

    /**
     * Writes the account's auto-renew device value under the header "maxdevices"; only the
     * internal-use column list includes it.
     */
    private static CsvLogWriter.LogColumn<AccountDetails> maxDevicesColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "maxdevices";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            return String.valueOf(accountDetails.getAccount().getAutoRenewDevices());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> serverColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "server";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Name of the server the account is assigned to, or an empty string when the account
            // has no server.
            return accountDetails.getAccount().getServer() != null ?
                    accountDetails.getAccount().getServer().getName() : "";
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> proUserColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "pro user";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Pro status as a single letter, "y" for pro users and "n" otherwise, so spreadsheet
            // filters can match on one character.
            return accountDetails.getAccount().isProUser() ? "y" : "n";
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> bookedSizeDescriptionColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "booked size";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Human-readable description of the account's subscription, or the literal "-broken-"
            // when the account has no subscription object.
            return accountDetails.getAccount().getOSSubscription() != null ?
                    accountDetails.getAccount().getOSSubscription().getDescription() : "-broken-";
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> bookedSizeBytesColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "booked size";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Raw storage size of the subscription as a plain number, the machine-readable partner
            // of the description column before it.
            return String.valueOf(accountDetails.getAccount().getOSSubscription().getStorageSize());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> foldersColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "folders";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Number of folders the account holds, as a decimal count.
            return String.valueOf(accountDetails.getAccount().getFolders().size());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> totalSizeFormattedColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "total size";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Used space in human-readable form via Format.formatBytes, for people reading the
            // sheet.
            return Format.formatBytes(accountDetails.getSpaceUsed());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> totalSizeBytesColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "total size";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Same used space as a plain byte count, so the value can be sorted or summed
            // numerically.
            return String.valueOf(accountDetails.getSpaceUsed());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> archiveSizeColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "archive size";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Archive size from the details object, written as a plain number with no formatting.
            return String.valueOf(accountDetails.getArchiveSize());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> osValidTillColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "OS valid till";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // End of subscription validity, formatted by formatDate, so a missing date gives an
            // empty cell.
            return formatDate(accountDetails.getAccount().getOSSubscription().getValidTill());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> osDisabledUsageColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "OS disabled usage";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Date on which usage was disabled under the subscription, empty when none is set.
            return formatDate(accountDetails.getAccount().getOSSubscription().getDisabledUsageDate());
        }
    };


    private static CsvLogWriter.LogColumn<AccountDetails> osDisabledExpiredColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "OS disabled expired";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Date on which the account was disabled because the subscription expired, empty when
            // none is set.
            return formatDate(accountDetails.getAccount().getOSSubscription().getDisabledExpirationDate());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> osWarnedUsageColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "OS warned usage";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Date of the usage warning under the subscription, empty when none is set.
            return formatDate(accountDetails.getAccount().getOSSubscription().getWarnedUsageDate());
        }
    };


    private static CsvLogWriter.LogColumn<AccountDetails> osWarnedExpiredColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "OS warned expired";
        }
        @Override
        public String getValue(AccountDetails accountDetails) {
            // Date of the expiry warning under the subscription, empty when none is set.
            return formatDate(accountDetails.getAccount().getOSSubscription().getWarnedExpirationDate());
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> notesColumn = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "notes";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Null notes are written as an empty cell so the row keeps its column count without a
            // "null" string.
            if (accountDetails.getAccount().getNotes() == null) {
                return "";
            }
            return accountDetails.getAccount().getNotes();
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> custom1Column = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "custom1";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Same null-to-empty rule as notes, applied to the first custom field.
            if (accountDetails.getAccount().getCustom1() == null) {
                return "";
            }
            return accountDetails.getAccount().getCustom1();
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> custom2Column = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "custom2";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Same null-to-empty rule, applied to the second custom field.
            if (accountDetails.getAccount().getCustom2() == null) {
                return "";
            }
            return accountDetails.getAccount().getCustom2();
        }
    };

    private static CsvLogWriter.LogColumn<AccountDetails> custom3Column = new CsvLogWriter.LogColumn<AccountDetails>() {
        @Override
        public String getHeader() {
            return "custom3";
        }

        @Override
        public String getValue(AccountDetails accountDetails) {
            // Same null-to-empty rule, applied to the third custom field.
            if (accountDetails.getAccount().getCustom3() == null) {
                return "";
            }
            return accountDetails.getAccount().getCustom3();
        }
    };

    /**
     * Private constructor; the class is used only through its static export method and holds no
     * instance state.
     */
    private AccountCsvExport(){

    }

    /**
     * Triggers export of many account details to the CSV file at the specified location.
     * May pass in a preamble to be written at the start of the file.
     */
    public static void export(Path csvFilePath,
                              Collection<AccountDetails> accountDetailsList,
                              String preamble) {
        // Rejects a null path before any writer is built, so a missing target fails fast instead
        // of being logged as a write error.
        Reject.ifNull(csvFilePath, "File is null");
        CsvLogWriter<AccountDetails> clw;
        // The feature flag selects the column set once per call; every row in one file therefore
        // shares the same layout.
        if (Feature.INTERNAL_USE.isEnabled()) {
            clw = new CsvLogWriter<>(
                    csvFilePath, getInternalUseColumns());
        } else {
            clw = new CsvLogWriter<>(
                    csvFilePath, getColumns());
        }
        // Preamble is set before write, so it appears ahead of the data rows.
        clw.setPreamble(preamble);
        try {
            clw.write(accountDetailsList);
        } catch (Exception e) {
            Logger.getAnonymousLogger().log(Level.SEVERE,
                    "Unable to write to " + csvFilePath + ". " + e, e);
        } finally {
            // Closing in finally releases the writer whether the write succeeded or threw.
            clw.close();
        }
    }

    /**
     * @return the columns to write to the CSV file.
     */
    private static List<CsvLogWriter.LogColumn<AccountDetails>> getColumns() {
        // List order is column order in the file: username becomes the first field, server the
        // second, and so on down to notes in the last field.
        List<CsvLogWriter.LogColumn<AccountDetails>> columns = new ArrayList<CsvLogWriter.LogColumn<AccountDetails>>();
        columns.add(usernameColumn);
        columns.add(serverColumn);
        columns.add(registrationDateColumn);
        columns.add(lastLoginDateColumn);
        columns.add(lastLoginFromColumn);
        columns.add(proUserColumn);
        columns.add(bookedSizeDescriptionColumn);
        columns.add(bookedSizeBytesColumn);
        columns.add(totalSizeFormattedColumn);
        columns.add(totalSizeBytesColumn);
        columns.add(archiveSizeColumn);
        columns.add(foldersColumn);
        columns.add(osValidTillColumn);
        columns.add(osWarnedExpiredColumn);
        columns.add(osDisabledExpiredColumn);
        columns.add(osWarnedUsageColumn);
        columns.add(osDisabledUsageColumn);
        columns.add(custom1Column);
        columns.add(custom2Column);
        columns.add(custom3Column);
        columns.add(notesColumn);
        return columns;
    }

    /**
     * @return the columns to write to the CSV file.
     */
    private static List<CsvLogWriter.LogColumn<AccountDetails>> getInternalUseColumns() {
        // Internal-use layout: adds devices and maxdevices after "last login from", and moves
        // notes ahead of custom1 to custom3.
        List<CsvLogWriter.LogColumn<AccountDetails>> columns = new ArrayList<CsvLogWriter.LogColumn<AccountDetails>>();
        columns.add(usernameColumn);
        columns.add(serverColumn);
        columns.add(registrationDateColumn);
        columns.add(lastLoginDateColumn);
        columns.add(lastLoginFromColumn);
        columns.add(devicesColumn);
        columns.add(maxDevicesColumn);
        columns.add(proUserColumn);
        columns.add(bookedSizeDescriptionColumn);
        columns.add(bookedSizeBytesColumn);
        columns.add(totalSizeFormattedColumn);
        columns.add(totalSizeBytesColumn);
        columns.add(archiveSizeColumn);
        columns.add(foldersColumn);
        columns.add(osValidTillColumn);
        columns.add(osWarnedExpiredColumn);
        columns.add(osDisabledExpiredColumn);
        columns.add(osWarnedUsageColumn);
        columns.add(osDisabledUsageColumn);
        columns.add(notesColumn);
        columns.add(custom1Column);
        columns.add(custom2Column);
        columns.add(custom3Column);
        return columns;
    }

    /**
     * Renders a short formatted date for the date, or an empty string if it is null.
     */
    private static String formatDate(Date date) {
        // Null dates become an empty string, which lets every date column handle unset values
        // without its own check.
        if (date == null) {
            return "";
        }
        // Non-null dates are delegated to Format.formatDateShort, so the output format is decided
        // there.
        return Format.formatDateShort(date, false);
    }
}
