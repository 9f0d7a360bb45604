/*
 * Compares each account's used space with its OS subscription storage size. At 90 percent it marks
 * the subscription as warned and mails a warning once. At 100 percent it disables sync, marks the
 * subscription usage-disabled, and mails the owner once. If configured, it also mails the
 * read-write members of the owner's folders. The warned and disabled dates on the subscription are
 * the state that stops repeat mails. Both tests skip migrating accounts and accounts whose
 * AccountDetails are null or unknown.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.velocity.VelocityContext;

/**
 * Warns at a given percentage used of the Cloud space and sends message.
 * Optionally notifies members of shared folders that usage is exceeded.
 */
public class StorageQuotaNotifier extends AccountChecker {

    /**
     * Threshold in percent; usage exactly at it already counts as near.
     */
    public static final int QUOTA_WARNING_PERCENT = 90;

    public StorageQuotaNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public boolean isConditionNear(Account account) {

        // If already notified then return
        if (account.getOSSubscription().isWarnedUsage()) {
            return false;
        }

        // Skip accounts in STARTED state.
        if (ServiceMigrator.getAccountMigrationStatus(account)
                == ServiceMigrator.MigrationStatus.STARTED) {
            return false;
        }

        // Details are fetched on each call; null or unknown details leave the account unwarned.
        AccountDetails ad = AccountDetailsFactory.getDetails(getController(),
                account);
        if (ad == null) {
            return false;
        }

        // If cannot read the AccountDetails info then return
        if (ad.isUnknown()) {
            return false;
        }

        // Exceeded user's percentage?
        double percentUsed = (double) ad.getSpaceUsed() * 100
                / (double) account.getOSSubscription().getStorageSize();
        // Example: 900 used of 1000 gives 90.0, which is enough. With storage size 0 the double
        // division gives Infinity for any positive use (true) and NaN for zero use (false),
        // without an exception.
        return percentUsed >= QUOTA_WARNING_PERCENT;
    }

    @Override
    protected void warnNearCondition(Account account) {

        // If already notified then return
        if (account.getOSSubscription().isWarnedUsage()) {
            return;
        }

        try {
            // The warning is marked and saved before any mail is attempted, so a mail failure or
            // missing email consent still counts as warned.
            account.getOSSubscription().setWarnedUsageDate(new Date());
            storeAccount(account);

            // A storage size of 0 also suppresses the mail, although the warned date is already
            // stored.
            if (account.isSendEmail() && account.getOSSubscription().getStorageSize() > 0) {
                // Not going to save here, it has just been done. Going to send an email.
                EmailTemplate en = EmailTemplate.CLOUD_USAGE_WARNING;
                VelocityContext context = createMailContext(account);
                Translator t = Translator.findOrCreate(null,
                        ServerServices.getInstance(getController()).getServerFolder()
                                .createWebInterfaceClassLoader(), account);
                context.put("t", t);
                context.put("language", account.getLanguage());
                sendMessage(createMessage(account, t.get("mail.os_usage_warning.subject"),
                        en.render(getController(), context, account)));
                logInfo("High usage warning sent to " + account);
            }
        } catch(MessagingException e) {
            logSevere("Unable to send mail", e);
        } catch (UnsupportedEncodingException e) {
            logSevere("Unable to send mail", e);
        }
    }

    @Override
    public boolean isConditionMet(Account account) {

        // If already notified then return true.
        if (account.getOSSubscription().isDisabledUsage()) {
            // Stays true whatever the current usage, so applyCondition runs again on each met
            // check and disables sync again.
            return true;
        }

        // Skip accounts in STARTED state.
        if (ServiceMigrator.getAccountMigrationStatus(account)
                == ServiceMigrator.MigrationStatus.STARTED) {
            return false;
        }

        // Met when used space reaches the storage size: 1000 used of 1000 already counts, and with
        // storage size 0 any known usage is met.
        AccountDetails ad = AccountDetailsFactory.getDetails(getController(), account);
        if (ad == null) {
            return false;
        }

        // If cannot read the AccountDetails info then return
        if (ad.isUnknown()) {
            return false;
        }

        // Exceeded user's quota?
        return ad.getSpaceUsed() >= account.getOSSubscription().getStorageSize();
    }

    @Override
    protected void applyCondition(Account account) {
        // Disabled first and on every call, including after the mail went out in an earlier run.
        account.disableSync(getController());

        if (account.getOSSubscription().isDisabledUsage()) {
            // Already emailed.
            return;
        }

        // The date is set and saved before mailing, so a failed mail is not retried.
        account.getOSSubscription().setDisabledUsageDate(new Date());
        storeAccount(account);

        sendExceededUsageEmail(account);

        // Member mails go out only when MAIL_SEND_EXCEEDED_QUOTA_MEMBER is true, and only in the
        // run that first sets the disabled date.
        if (ConfigurationServerEntry.MAIL_SEND_EXCEEDED_QUOTA_MEMBER.getValueBoolean(getController())) {
            notifySharedFolderMembers(account);
        }
    }

    private void sendExceededUsageEmail(Account account) {
        try {
            // Skipped without email consent or with storage size 0, matching the warning mail.
            if (account.isSendEmail() && account.getOSSubscription().getStorageSize() > 0) {
                EmailTemplate en = EmailTemplate.CLOUD_USAGE_EXCEEDED;
                VelocityContext context = createMailContext(account);
                Translator t = Translator.findOrCreate(null,
                        ServerServices.getInstance(getController()).getServerFolder()
                                .createWebInterfaceClassLoader(), account);
                context.put("t", t);
                context.put("language", account.getLanguage());
                sendMessage(createMessage(account, t.get("mail.os_usage_exceeded.subject"),
                        en.render(getController(), context, account)));
                logInfo("Exceeded usage info sent to " + account);
            }
        } catch (UnsupportedEncodingException | MessagingException e) {
            logSevere("Unable to send mail", e);
        }
    }

    /**
     * Notify members with write permission on the owner's folders that the
     * owner's storage is exceeded.
     */
    private void notifySharedFolderMembers(Account owner) {
        logInfo("Notify accounts  that account" + owner.getUsername() + " storage is exceeded ");

        AccountDAO accountDAO = ServerServices.getInstance(getController()).getAccountDAO();

        // Grouped by member account, so each member gets one mail listing all affected folders;
        // grouping depends on Account equals and hashCode.
        Map<Account, List<FolderInfo>> memberAccounts = new HashMap<>();
        // Only folders on which the owner has owner permission are considered.
        owner.getFolders().stream()
                .filter(owner::hasOwnerPermission)
                .collect(Collectors.toList())
                .forEach(folderInfo -> {
                    Collection<Account> accounts = accountDAO.findAllByFolder(folderInfo);
                    // The owner is dropped so that only other accounts are mailed about the
                    // owner's quota.
                    accounts.remove(owner);
                    accounts.forEach(a -> {
                        // Only members with read-write permission on that folder are collected;
                        // read-only members get no mail.
                        if (a.hasPermission(FolderPermission.readWrite(folderInfo))) {
                            // getOrDefault plus put creates a member's list on first sight.
                            // Example: a member on folders A and B ends with [A, B].
                            List<FolderInfo> folderList = memberAccounts.getOrDefault(a, new ArrayList<>());
                            folderList.add(folderInfo);
                            memberAccounts.put(a, folderList);
                        }
                    });
                });

        // One mail per collected member; a member whose mail fails does not stop the others,
        // because sendSharedFolderUsageEmail catches its own errors.
        memberAccounts.forEach((a, folderList) -> sendSharedFolderUsageEmail(a, owner, folderList));
    }


    private void sendSharedFolderUsageEmail(Account account, Account ownerAccount, List<FolderInfo> folderList) {
        try {
            // Log-only string such as "[a,b]", built from the folder ids.
            String folderListIds = folderList.stream()
                    .map(FolderInfo::getId)
                    .map(Object::toString)
                    .collect(Collectors.joining(",", "[", "]"));

            logInfo("Send email to " + account.getUsername()
                    + " about folders " + folderListIds);

            EmailTemplate en = EmailTemplate.CLOUD_USAGE_EXCEEDED_MEMBER;
            // The base context comes from the owner, while the username, Translator, language and
            // recipient come from the member. The username is escaped with escapeXSite before it
            // reaches the template.
            VelocityContext context = createMailContext(ownerAccount);
            context.put("username", VelocityTools.escapeXSite((account.getUsername())));
            context.put("folders", folderList);
            Translator t = Translator.findOrCreate(null,
                    ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), account);
            context.put("t", t);
            context.put("language", account.getLanguage());
            sendMessage(createMessage(account, t.get("mail.os_shared_folder_usage_exceeded.subject"),
                    en.render(getController(), context, account)));
            logInfo("Exceeded usage info sent to " + account);
        } catch (UnsupportedEncodingException e) {
            logSevere("Unable to send mail", e);
        } catch (MessagingException e) {
            logSevere("Unable to send mail", e);
        }
    }

}
