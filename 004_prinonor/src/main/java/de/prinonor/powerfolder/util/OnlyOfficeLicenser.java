/*
 * Keeps a monthly CSV usage file in an "onlyoffice" directory under the maintenance folder, with
 * one row per user, keyed by a SHA-256 hash of the username. writeOnlyOfficeLicenseFile creates
 * the current month's file with a header row if it is missing. updateOnlyOfficeLicenseFile first
 * ensures the file exists, then reads every row and appends a row only when the user's hash is not
 * present yet. After each write, notifyChange asks the maintenance folder to scan the file. Both
 * public writers are synchronized on the instance, so through one instance a read and its append
 * never interleave with another update.
 */
package de.prinonor.powerfolder.util;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OnlyOfficeLicenser extends PFComponent {

    /**
     * Split on ';' into the six header cells; their order matches the values returned by
     * getLineValues. The CSVWriter is created with opencsv's defaults, so the semicolons only
     * divide the names here.
     */
    public static final String COLUMN_HEADER =
        "Product Code;Product;Usage Month;Customer ID;User Hash;Quantity";


    public OnlyOfficeLicenser(Controller controller) {
        super(controller);
    }


    /**
     * Does nothing when the file exists, so the header is written only once per monthly file.
     */
    public synchronized void writeOnlyOfficeLicenseFile() {
        Path file = getLicenseFilePath();
        if (!Files.exists(file)) {
            try {
                CSVWriter writer = new CSVWriter(new FileWriter(file.toString()));
                String[] header = COLUMN_HEADER.split(";");
                writer.writeNext(header);
                writer.close();
                // Called after close so the scan sees the finished file.
                notifyChange(file);
            } catch (IOException e) {
                logSevere("Could't write ONLYOFFICE license file. " + e);
            }
        }
    }


    /**
     * Announces the file change to the default server folder so the file gets
     * scanned.
     */
    private void notifyChange(Path path) {
        // This is the same folder whose local base getLicenseFilePath resolves against, so the
        // path lies inside it and can be mapped to a FileInfo with lookupInstance.
        Folder defaultFolder = ServerServices.getInstance(getController())
            .getServerFolder().getMaintenanceFolder();
        defaultFolder.scanChangedFile(FileInfoFactory.lookupInstance(
            defaultFolder, path));
    }


    public synchronized void updateOnlyOfficeLicenseFile(Account account) {
        // Creates the file with its header first so the read below finds a file; the nested call
        // re-enters the same monitor, since Java locks are reentrant.
        writeOnlyOfficeLicenseFile();
        Reject.ifNull(account, "Account is null.");
        Path file = getLicenseFilePath();
        String hash = getHash(account.getUsername());
        try {
            // The whole file, header included, is loaded into memory before searching.
            CSVReader reader = new CSVReader(new BufferedReader(new FileReader(file.toString())));
            List<String[]> list = reader.readAll();
            reader.close();
            int found = 0;
            // A row matches if any cell contains the hash, and the search stops at the first
            // match, so found ends as 0 or 1.
            for (String[] line : list) {
                boolean breakOut = false;
                for (String s: line) {
                    if (s.contains(hash)) {
                        found++;
                        breakOut = true;
                        break;
                    }
                }
                if (breakOut) {
                    break;
                }
            }
            // The FileWriter is opened in append mode so existing rows stay. A second update for
            // the same user in the same month finds the hash and writes nothing.
            if (found == 0) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file.toString(), true));
                CSVWriter writer = new CSVWriter(bufferedWriter);
                writer.writeNext(getLineValues(account));
                writer.close();
                notifyChange(file);
            }
        } catch (IOException e) {
            // On an I/O failure nothing is appended and the failure is only logged.
            logWarning("Could not update ONLYOFFICE license file. " + file + ": " + e);
        }
    }


    private String[] getLineValues(Account account) {
        Reject.ifNull(account, "Account is null.");
        Date now = new Date();
        // The usage month is the full month name in the default locale, then a space and the
        // four-digit year; unlike the file name, it is not lowercased.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        String month = monthFormat.format(now);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String year = yearFormat.format(now);
        String customerId = null;
        // An account outside any organization is billed by its own OID ("A:" + OID). Members are
        // billed by their organization ("O:" + organization OID), so all users of one organization
        // share a customer ID but keep separate user hashes.
        if (!account.isMemberOfOrganization()) {
            customerId = "A:" + account.getOID();
        } else {
            customerId = "O:" + account.getOrganizationOID();
        }

        // The quantity is always "1": each user gets one row per monthly file.
        return new String[]{
            "OO-1",
            "ONLYOFFICE Editors",
            month + " " + year,
            customerId,
            getHash(account.getUsername()),
            "1"
        };
    }


    private String getHash(String data) {
        StringBuilder sb = new StringBuilder();
        try {
            // The username is encoded as UTF-8 and hashed to 32 bytes, which gives 64 lowercase
            // hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] array = md.digest(data.getBytes("UTF-8"));
            for (byte b : array) {
                // Masking with 0xff turns the signed byte into 0..255: byte -1 becomes 255, giving
                // "ff"; byte 10 gives "a", padded below to "0a".
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // On failure the exception is logged and whatever was built is returned, which is an
            // empty string if the digest never ran.
            logWarning(e.toString(), e);
        }
        return sb.toString();
    }


    public Path getLicenseFilePath() {
        Date now = new Date();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        String month = monthFormat.format(now);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String year = yearFormat.format(now);
        // The name is built from the current month and year, so the first update in a new month
        // starts a new file, named onlyoffice_<lowercased month name>_<year>.csv.
        String fileName = "onlyoffice_" + month.toLowerCase() + "_" + year + ".csv";
        Path onlyOfficeLocation = ServerServices.getInstance(getController())
            .getServerFolder().getMaintenanceFolder().getLocalBase().resolve("onlyoffice");
        try {
            // Missing parent directories are created on demand. If that fails, it is only logged
            // and the path is still returned, so the later write fails with an IOException that
            // the caller logs.
            if (Files.notExists(onlyOfficeLocation)) {
                Files.createDirectories(onlyOfficeLocation);
            }
        } catch (IOException e) {
            logSevere("Could not create directory " + onlyOfficeLocation.toString() +
                " for ONLYOFFICE application on disk " + e);
        }
        return onlyOfficeLocation.resolve(fileName);
    }


}
