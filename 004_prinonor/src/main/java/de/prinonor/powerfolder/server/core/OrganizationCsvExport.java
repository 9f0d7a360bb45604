/*
 * Writes organization details to a CSV file through CsvLogWriter, using a single fixed column
 * list. Each static column object gives a header and turns one OrganizationDetails into a string
 * cell. A details entry flagged with isNoOrganization still produces a row: the name is "-", and
 * columns that need the organization object are left empty, while users, storage and reseller data
 * come straight from the details. export sets the preamble, writes the collection, logs any
 * exception and closes the writer in a finally block.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.message.clientserver.OrganizationDetails;
import de.prinonor.powerfolder.pro.csv.CsvLogWriter;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows export of many organization details to a CSV file.
 */
public class OrganizationCsvExport {

    private static CsvLogWriter.LogColumn<OrganizationDetails> nameColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "name";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // The no-organization row is marked "-" in the name column, since there is no
            // organization object to read a name from.
            if (orgDetails.isNoOrganization())
            {
                return "-";
            }
            return orgDetails.getOrganization().getName();
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> notesColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "notes";
        }

        @Override
        public String getValue(OrganizationDetails orgDetails) {
            if (orgDetails.isNoOrganization())
            {
                return "";
            }
            // Blank notes become an empty cell; otherwise only "\n" is replaced with a space, so
            // any "\r" characters stay in the text.
            if (StringUtils.isBlank(orgDetails.getOrganization().getNotes())) {
                return "";
            }
            // Replace line feeds in the notes with spaces.
            return orgDetails.getOrganization().getNotes().replace("\n", " ");
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> usersColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "users";
        }

        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // User count comes from the details object, so the no-organization row gets a count
            // too.
            return String.valueOf(orgDetails.getUsers());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> maxUsersColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "max_users";
        }

        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Maximum users exists only on a real organization; the no-organization row gets an
            // empty cell.
            if (orgDetails.isNoOrganization())
            {
                return "";
            }
            return String.valueOf(orgDetails.getOrganization().getMaxUsers());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> storageGbColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "storage_gb";
        }

        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Bytes are converted to whole GiB by integer division, so fractions are truncated:
            // 5,368,709,120 bytes gives 5, while 1,073,741,823 bytes gives 0.
            return String.valueOf(orgDetails.getAssignedSpace() / 1024L / 1024L / 1024L);
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> maxStorageGbColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "max_storage_gb";
        }

        @Override
        public String getValue(OrganizationDetails orgDetails) {
            if (orgDetails.isNoOrganization())
            {
                return "";
            }
            // Subscription storage limit in GB, read from the organization's subscription; empty
            // for the no-organization row.
            return String.valueOf(orgDetails.getOrganization().getOSSubscription().getStorageSizeGB());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> validFromColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "valid from";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // The || short-circuits, so for the no-organization row getOrganization is never
            // dereferenced; a null start date also gives an empty cell.
            if (orgDetails.isNoOrganization() ||
                    orgDetails.getOrganization().getOSSubscription().getValidFrom() == null)
            {
                return "";
            }
            // Uses the one-argument formatDateShort, unlike the account export, which passes an
            // extra flag.
            return Format.formatDateShort(orgDetails.getOrganization().getOSSubscription().getValidFrom());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> validTillColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "valid till";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Same guard as the start date: no organization or no end date gives an empty cell.
            if (orgDetails.isNoOrganization() ||
                    orgDetails.getOrganization().getOSSubscription().getValidTill() == null)
            {
                return "";
            }
            return Format.formatDateShort(orgDetails.getOrganization().getOSSubscription().getValidTill());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> isResellerColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "is reseller";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Written as "true" or "false" via String.valueOf.
            return String.valueOf(orgDetails.isResellerOrg());
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> resellerColumn = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "reseller";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Reseller text is built entirely by the details object; no null check is done here.
            return orgDetails.getResellersAsString();
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> custom1Column = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "custom1";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Custom fields are guarded by a null check on getOrganization rather than on
            // isNoOrganization; either missing case gives an empty cell.
            if (orgDetails.getOrganization() == null ||
                    orgDetails.getOrganization().getCustomFields().getCustom1() == null)
            {
                return "";
            }
            return orgDetails.getOrganization().getCustomFields().getCustom1();
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> custom2Column = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "custom2";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Same guard and empty-cell rule for the second custom field.
            if (orgDetails.getOrganization() == null ||
                    orgDetails.getOrganization().getCustomFields().getCustom2() == null)
            {
                return "";
            }
            return orgDetails.getOrganization().getCustomFields().getCustom2();
        }
    };

    private static CsvLogWriter.LogColumn<OrganizationDetails> custom3Column = new CsvLogWriter.LogColumn<OrganizationDetails>() {
        @Override
        public String getHeader() {
            return "custom3";
        }
        @Override
        public String getValue(OrganizationDetails orgDetails) {
            // Same guard and empty-cell rule for the third custom field.
            if (orgDetails.getOrganization() == null ||
                    orgDetails.getOrganization().getCustomFields().getCustom3() == null)
            {
                return "";
            }
            return orgDetails.getOrganization().getCustomFields().getCustom3();
        }
    };

    /**
     * Private constructor; only the static export method is meant to be used.
     */
    private OrganizationCsvExport(){

    }

    /**
     * Triggers export of many organization details to the CSV file at the specified location.
     * May pass in a preamble to be written at the start of the file.
     */
    public static void export(Path csvFilePath,
                              Collection<OrganizationDetails> organizationDetailsList,
                              String preamble) {
        // A null path is rejected before the writer is created.
        Reject.ifNull(csvFilePath, "File is null");
        // Unlike the account export, there is no feature-dependent layout; every file uses
        // getColumns.
        CsvLogWriter<OrganizationDetails> clw = new CsvLogWriter<>(
                csvFilePath, getColumns());
        clw.setPreamble(preamble);
        try {
            clw.write(organizationDetailsList);
        } catch (Exception e) {
            // Write failures are logged as SEVERE and swallowed, so the caller sees no exception.
            Logger.getAnonymousLogger().log(Level.SEVERE,
                    "Unable to write to " + csvFilePath + ". " + e, e);
        } finally {
            // The writer is closed whether or not the write threw.
            clw.close();
        }
    }

    /**
     * @return the columns to write to the CSV file.
     */
    private static List<CsvLogWriter.LogColumn<OrganizationDetails>> getColumns() {
        // Column order in the file follows this list: the reseller text comes before the "is
        // reseller" flag, and notes is the last field.
        List<CsvLogWriter.LogColumn<OrganizationDetails>> columns = new ArrayList<CsvLogWriter.LogColumn<OrganizationDetails>>();
        columns.add(nameColumn);
        columns.add(usersColumn);
        columns.add(maxUsersColumn);
        columns.add(storageGbColumn);
        columns.add(maxStorageGbColumn);
        columns.add(validFromColumn);
        columns.add(validTillColumn);
        columns.add(resellerColumn);
        columns.add(isResellerColumn);
        columns.add(custom1Column);
        columns.add(custom2Column);
        columns.add(custom3Column);
        columns.add(notesColumn);
        return columns;
    }

}
