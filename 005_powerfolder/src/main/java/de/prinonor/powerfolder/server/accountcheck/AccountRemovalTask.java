/*
 * Removes and backs up the local folders charged to accounts whose subscription or activity ended
 * more than graceDays ago, and records each removal in a daily report file. isConditionMet decides
 * expiry through isAccountExpired. applyCondition then walks the charged folders and skips those
 * not joined here or whose local base is missing. It removes each remaining folder from the
 * repository and moves its directory to the deleted-folder area. The near-condition hooks never
 * fire.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes the folders charged to accounts that expired more than a grace
 * period ago.
 */
public class AccountRemovalTask extends AccountChecker {
    /**
     * Days added to the reference date before an account counts as expired. It is static and not
     * final, so every instance shares one value.
     */
    private static int graceDays = 60;
    private static final Logger LOG = Logger.getLogger(AccountRemovalTask.class
        .getName());

    /**
     * Report files are named prefix-yyyy-MM-dd-log.txt, which gives one file per calendar day.
     */
    public static final String REPORT_NAME_PREFIX = "ReportAccountsRemove";

    public AccountRemovalTask(Controller controller) {
        super(controller);
    }

    /**
     * No near condition is ever reported, so warnNearCondition has nothing to do.
     */
    @Override
    public boolean isConditionNear(Account account) {
        return false;
    }
    
    @Override
    protected void warnNearCondition(Account account) {
        
    }

    @Override
    public boolean isConditionMet(Account account) {
        boolean expired = isAccountExpired(account);
        return expired;
    }

    @Override
    protected void applyCondition(Account user) {
        removeAccountFolders(user);
    }

    /**
     * Totals the folders and bytes of only those folders actually removed, then writes a single
     * summary line if anything was removed.
     */
    protected final void removeAccountFolders(Account user) {
        int folders = 0;
        long bytes = 0L;
        for (FolderInfo fi : user.getFoldersCharged()) {
            // A null folder means the charged folder is not joined on this node, so there is
            // nothing local to remove.
            Folder f = fi.getFolder(getController());
            if (f == null) {
                // Not joined
                if (isFiner()) {
                    logFiner("Folder not joined: " + fi + ", user: "
                        + user);
                }
                continue;
            }
            // A missing local base is noted in the report but not counted in the totals.
            if (Files.notExists(f.getLocalBase())) {
                writeReport(f.getLocalBase()
                    + " does not exist. No need to move to backup.");
                continue;
            }
            // Remove the folder and move its files to backup
            getController().getFolderRepository().removeFolder(f, true);
            ServerFolderService.moveToDeletedFolderDir(getController(), fi, f.getLocalBase());
            // The size is the one the folder's statistic reports for this node.
            bytes += f.getStatistic().getSize(getController().getMySelf());
            ++folders;
        }
        
        // A report is written only when at least one folder was removed; otherwise the account
        // leaves no trace.
        if (folders > 0 || bytes > 0) {
            String report = "Removed " + Format.formatBytesShort(bytes) + " in "
                + folders + " folders of " + user.getUsername()
                + ", valid till " + user.getOSSubscription().getValidTill() + ", disabled at " + user.getOSSubscription().getDisabledUsageDate();
            logInfo(report);
            
            writeReport(report);
        }
    }

    /**
     * The first rule that applies wins. A validTill date applies to every account, pro or not. A
     * disabled-usage date applies only to non-pro accounts. A pro account with neither date never
     * expires. Any other account uses the later of its register and last-login dates. Example:
     * validTill 10 days ago with graceDays 60 gives an expiration 50 days ahead, so the result is
     * false.
     */
    private boolean isAccountExpired(Account account) {

        Date expiration = null;

        if (account.getOSSubscription().getValidTill() != null) {
            // Registered or not: rule for valixTill when set
            expiration = new Date(account.getOSSubscription().getValidTill()
                .getTime() + (1000L * 60 * 60 * 24 * graceDays));
        } else if (account.getOSSubscription().getDisabledUsageDate() != null &&
            !account.isProUser()) {
            // Unregistered or not: rule for disableUsageDate when set
            expiration = new Date(account.getOSSubscription()
                .getDisabledUsageDate().getTime()
                + (1000L * 60 * 60 * 24 * graceDays));
        } else if (account.isProUser()) {
            return false;
        } else {
            // Check of last login or create date
            Date d = account.getRegisterDate();
            if (d != null && account.getLastLoginDate() != null
                && account.getLastLoginDate().after(d)) {
                d = account.getLastLoginDate();
            }
            if (d != null) {
                // 1000L makes the whole product a long: 60 days is 5,184,000,000 ms, which would
                // overflow an int.
                expiration = new Date(d.getTime() + (1000L * 60 * 60 * 24 *
                    graceDays));
            } else {
                // No register date known
                expiration = new Date(System.currentTimeMillis()
                    + (1000L * 60 * 60 * 24 * graceDays));
            }
        }

        Date now = new Date();
        // The comparison is strict, so a check at exactly the expiration instant is not yet
        // expired.
        return now.after(expiration);
    }

    /**
     * Append text to the report.
     */
    public static synchronized void writeReport(String s) {
        OutputStreamWriter ow = null;
        OutputStream os = null;
        try {
            // The message is logged first, so it reaches the log even if the file write fails.
            LOG.info(s);
            String n = REPORT_NAME_PREFIX + '-'
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "-log.txt";
            Path file = LoggingManager.getDebugDir().resolve(n);
            // CREATE with APPEND starts a new file on the first write of a day and appends after
            // that. The static lock keeps concurrent lines from interleaving.
            os = Files.newOutputStream(file, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
            ow = new OutputStreamWriter(os);
            // Each line starts with a short timestamp and ends with a newline. The writer uses the
            // platform's default charset.
            ow.append(Format.formatDateShort(new Date(), false)).append(' ')
                .append(s).append('\n');
            ow.close();
            os.close();
        } catch (IOException e) {
            String text = "Unable to append to report file";
            LOG.log(Level.SEVERE, text, e);
            // The rethrown RuntimeException leaves removeAccountFolders at once, so any later
            // folders of that account are not processed in that run.
            throw new RuntimeException(text + ". " + e, e);
        }
    }

}
