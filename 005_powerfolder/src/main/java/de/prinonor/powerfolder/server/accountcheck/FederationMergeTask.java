/*
 * Finds an account's email addresses on other federation servers. When this server ranks as the
 * better host, it takes over the account's folders, tokens and invitations from those servers.
 * Both isConditionMet and applyCondition honour an optional hour window. The condition is one
 * lookup per email. The apply step discovers all copies and fetches their details into a map keyed
 * by server. It then asks each server to convert its account and merges the returned JSON into the
 * local account and DAOs. Errors are logged per server and do not stop the others.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.AccountDiscovery.DiscoveryResult;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if there an account merge required in the federation.
 */
public class FederationMergeTask extends AccountChecker {
    /**
     * The discovery client is created once per task and used by both the check and the apply step.
     */
    private AccountDiscovery federationClient;

    /**
     * -1 means no hour window. endHour is read only when startHour is 0 or more.
     */
    private int startHour = -1;
    private int endHour;

    private FederationMergeTask(Controller controller) {
        super(controller);
        federationClient = new AccountDiscovery(getController());
    }

    /**
     * The nightly window runs from hour 20 through hour 6, wrapping past midnight.
     */
    public static FederationMergeTask createNightly(Controller controller) {
        FederationMergeTask task = new FederationMergeTask(controller);
        task.startHour = 20;
        task.endHour = 7;
        return task;
    }

    /**
     * Builds a task with no hour window, which runs at any time.
     */
    public static FederationMergeTask create(Controller controller) {
        FederationMergeTask task = new FederationMergeTask(controller);
        return task;
    }

    private boolean isWithinWindow() {
        if (startHour < 0) {
            // Always in execution window
            return true;
        }
        // Calendar.getInstance uses the default time zone, so the window follows the server's
        // local clock.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The two tests are joined with or, which matches a wrapping window: hour 22 passes by the
        // first test, hour 3 by the second, and hour 12 fails both.
        return hour >= startHour || hour < endHour;
    }

    @Override
    protected boolean isConditionNear(Account account) {
        // We can't tell
        return false;
    }

    @Override
    protected void warnNearCondition(Account account) {
        // Not available
    }

    @Override
    public boolean isConditionMet(Account account) {
        if (!isWithinWindow()) {
            return false;
        }

        // Admins are excluded before any remote lookup is made.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Admins are not merged in federation
            return false;
        }

        // Only the primary email is tested for blankness, but the lookup below covers the username
        // and all listed emails.
        if (StringUtils.isBlank(account.getEmail())) {
            return false;
        }

        Collection<String> emails = collectAccountEmails(account);
        for (String email : emails) {
            DiscoveryResult e = federationClient.lookupAccount(email);
            // Returns true on the first email that some server knows, without checking the rest.
            if (!e.isNotFound()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyCondition(Account account) {
        // The window is checked again because apply may run after it has closed; in that case
        // nothing is merged.
        if (!isWithinWindow()) {
            return;
        }
        if (isFine()) {
            logFine(account.getEmail()
                + ": Checking for duplicate accounts in federation");
        }
        // The primary email's local result is the baseline compared against the best entry for
        // every email.
        DiscoveryResult thisServer = federationClient.lookupAccount(account.getEmail());
        Date lastLogin = account.getLastLoginDate() != null
            ? account.getLastLoginDate()
            : account.getRegisterDate();
        FederatedAccountService merger = new FederatedAccountService(getController());
        Map<ServerInfo, JSONObject> responseToMerge = new HashMap<ServerInfo, JSONObject>();
        Collection<String> allEmails = collectAccountEmails(account);
        // With no usable address, nothing is discovered and the account is left unchanged.
        if (allEmails.isEmpty()) {
            return;
        }
        for (String email : allEmails) {
            List<DiscoveryResult> entries = federationClient.discoverAccounts(email, true);
            if (isFine()) {
                logFine(email + ": Retrieved results: " + entries);
            }
            if (entries.isEmpty()) {
                // Nothing to merge with
                continue;
            }
            // This email proceeds only if the local result compares greater than the first
            // discovered entry. Equal or lower skips it, as the log text below states.
            boolean moreCurrentActiveToOtherService = thisServer
                .compareTo(entries.get(0)) > 0;
            // We are not the latest active.
            if (!moreCurrentActiveToOtherService) {
                logInfo(email
                    + ": This service is not best hoster. Found better: "
                    + entries.get(0));
                continue;
            }

            for (DiscoveryResult entry : entries) {
                // An entry without a server refers to this server's own account.
                if (entry.server == null) {
                    // Local account
                    continue;
                }
                if (isFine()) {
                    logFine(email + ": Processing result: " + entry);
                }
                try {
                    // Details that fail or come back null leave that server out of the map, so no
                    // merge is attempted with it. A server found through two emails keeps the last
                    // details fetched.
                    JSONObject json = merger.fetchAccountDetails(entry.server, email);
                    if (json != null) {
                        responseToMerge.put(entry.server, json);
                    } else {
                        logWarning(email
                            + ": Not considering merge in federation. Did not receive a valid response from "
                            + entry.server);
                    }
                } catch (Exception e) {
                    logWarning(email
                        + ": Federation Account merge failed: Unable to retrieve account details from "
                        + entry.server + ". " + e);
                }
            }
        }
        // Nothing was fetched, so the account stays untouched.
        if (responseToMerge.isEmpty()) {
            if (isFine()) {
                logFine(account.getEmail()
                    + ": No account merge in federation required");
            }
            return;
        }

        for (ServerInfo otherServer : responseToMerge.keySet()) {
            JSONObject otherDetails = responseToMerge.get(otherServer);

            JSONObject mergeResult = null;
            boolean changed = false;
            try {
                // The other server converts its account using the username and id it reported. A
                // null result skips that server without logging.
                mergeResult = merger.convertAccount(otherServer,
                    otherDetails.getString("username"),
                    otherDetails.getString("id"));
                if (mergeResult == null) {
                    continue;
                }

                // Re-use token if not expired.
                String updatedToken = mergeResult.getString("access_token");
                String existingToken = account.getToken(otherServer);
                if (StringUtils.isNotBlank(updatedToken)
                    && !Token.isExpired(updatedToken)) {
                    account.setToken(otherServer, updatedToken);
                    changed = true;
                    logInfo(account + ": Received new access token for "
                        + otherServer + ": " + Token.extractId(updatedToken));
                } else if (StringUtils.isNotBlank(existingToken)
                    && !Token.isExpired(existingToken)) {
                    // Re-use
                    logInfo(account + ": Re-using existing token to access "
                        + otherServer + ": " + Token.extractId(existingToken));
                } else {
                    // No updated or existing token found
                    logWarning(account + ": No valid access-token found for "
                        + otherServer);
                }

                // Take over folders.
                JSONArray folders = mergeResult.getJSONArray("folders");
                // Counts only permissions newly granted here, not folders the account already had.
                int foldersGranted = 0;

                for (int i = 0; i < folders.length(); i++) {
                    JSONObject folderInfoJSON = folders.getJSONObject(i);
                    String folderId = folderInfoJSON.getString("ID");
                    String folderName = folderInfoJSON.getString("name");
                    String permissionName = folderInfoJSON
                        .getString("permission");
                    FolderInfo folderInfo = FolderInfoFactory.lookupInstance(
                        folderId, folderName);
                    FolderSettings fs = ServerServices.getInstance(getController()).getFolderSettingsDAO()
                        .findById(folderId);
                    // Folders stored in the cloud but not in the federation are skipped: no
                    // permission is granted and their settings are untouched.
                    if (fs != null && fs.isStoredInCloud()
                        && !fs.isStoredInFederation()) {
                        // Skip local hosted folders
                        logFine(fs.getFolder() + ": Stored local, not in federation for " + account);
                        continue;
                    }
                    // Default settings for an unknown folder are stored only by the server
                    // takeover below.
                    if (fs == null) {
                        fs = FolderSettings.createDefaultSettings(folderInfo, getController());
                    }
                    // An unknown permission name makes valueOf throw IllegalArgumentException,
                    // which the RuntimeException handler catches. That ends the merge with this
                    // server.
                    FolderPermission perm = FolderPermission.get(folderInfo,
                        AccessMode.valueOf(permissionName));
                    if (!account.hasPermission(perm)) {
                        account.grant(perm);
                        foldersGranted++;
                        changed = true;
                    }

                    // Take over server
                    if (!otherServer.equals(fs.getServer())) {
                        // Settings are stored right away, independent of the account store at the
                        // end.
                        fs.setServer(otherServer);
                        ServerServices.getInstance(getController()).getFolderSettingsDAO().store(fs);
                        changed = true;
                    }
                }
                // Any failure in the token list, including a missing tokens key, is only logged at
                // fine level, and the merge continues with invitations.
                try {
                    JSONArray tokens = mergeResult.getJSONArray("tokens");
                    for (int i = 0; i < tokens.length(); i++) {
                        JSONObject tokenInfoJSON = tokens.getJSONObject(i);
                        String serviceId = tokenInfoJSON.getString("fedService");
                        String token = tokenInfoJSON.getString("token");
                        ServerInfo si = ServerServices.getInstance(getController()).getServerInfoDAO().findByID(serviceId);
                        // Replaces the token for a known service only when the local one has
                        // expired and the offered one has not.
                        if (si != null && Token.isExpired(account.getToken(si))
                            && !Token.isExpired(token)) {
                            account.setToken(si, token);
                            changed = true;
                        }
                    }
                } catch (Exception e) {
                    logFine(account.getUsername()
                        + ": Unable to take over tokens of federated service. "
                        + e);
                }

                // Also invitations
                JSONArray invitations = mergeResult.getJSONArray("invitations");
                int invitationsGranted = 0;
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject invitationInfoJSON = invitations.getJSONObject(i);
                    JSONObject folderInfoJSON = invitationInfoJSON
                        .getJSONObject("folder");
                    String folderName = folderInfoJSON.getString("name");
                    FolderInfo folderInfo = FolderInfoFactory.lookupInstance(
                        folderInfoJSON.getString("ID"), folderName);
                    // The folder info is stored before the duplicate check, so it is kept even
                    // when the invitation is skipped.
                    ServerServices.getInstance(getController()).getFolderInfoDAO().store(folderInfo);
                    FolderPermission perm = FolderPermission.get(folderInfo,
                        AccessMode.valueOf(folderInfoJSON.getString("permission")));
                    String invitationId = invitationInfoJSON.getString("ID");
                    Invitation invitation = ServerServices.getInstance(getController()).getInvitationDAO()
                        .findById(invitationId);
                    // A known invitation ID is skipped, so repeated runs do not duplicate
                    // invitations.
                    if (invitation != null) {
                        // Already taken..
                        continue;
                    }
                    invitation = new Invitation(perm, invitationId);
                    // The sender is optional. A missing recipient makes getString throw
                    // JSONException, which ends this server's merge.
                    if (invitationInfoJSON.has("sender")) {
                        invitation.setSender(invitationInfoJSON
                            .getString("sender"));
                    }
                    invitation.setRecipient(invitationInfoJSON
                        .getString("recipient"));
                    invitation.setServer(otherServer);
                    ServerServices.getInstance(getController()).getInvitationDAO().store(invitation);
                    invitationsGranted++;
                    changed = true;
                }
                // The note counts all invitations offered, not just those newly stored. It is
                // added only if the notes do not already contain the same text, so identical
                // repeat merges do not pile up notes.
                if (changed) {
                    String note = "Now hosted here. Granted " + foldersGranted
                        + "(" + invitations.length() + ") folders from "
                        + otherServer.getWebUrl();
                    if (account.getNotes() == null
                        || !account.getNotes().contains(note)) {
                        account.addNotesWithDate(note);
                    }
                    ServerServices.getInstance(getController()).getAccountDAO().store(account);
                    // The log uses info level when something was newly granted, and fine level
                    // otherwise.
                    if (foldersGranted + invitationsGranted > 0) {
                        logInfo(account
                            + ": Merged accounts in federation. Granted "
                            + foldersGranted + "(" + invitationsGranted
                            + ") folders from " + otherServer.getWebUrl());
                    } else {
                        // Still merged , but folders previously granted
                        logFine(account
                            + ": Merged accounts in federation. Granted "
                            + foldersGranted + "(" + invitationsGranted
                            + ") folders from " + otherServer.getWebUrl());
                    }
                }
                if (isFine()) {
                    logFine(account.getEmail() + ": Response from "
                        + otherServer + ": " + mergeResult);
                }
            } catch (IOException e) {
                // Folder settings and invitations already stored for this server stay stored after
                // a failure. Grants made on the account object reach the DAO only if a later store
                // call runs. The loop then continues with the next server.
                logWarning(account.getEmail()
                    + ": Federation Account merge failed: Error while executing at "
                    + otherServer + ". " + e + ". JSON: " + mergeResult);
            } catch (JSONException e) {
                logWarning(account.getEmail()
                    + ": Federation Account merge failed: Error while executing at "
                    + otherServer + ". " + e + ". JSON: " + mergeResult);
            } catch (RuntimeException e) {
                logWarning(account.getEmail()
                    + ": Federation Account merge failed: Error while executing at "
                    + otherServer + ". " + e + ". JSON: " + mergeResult);
            }
        }
    }

    /**
     * @return the username if it is an email address and all emails of the
     *         account.
     */
    private Collection<String> collectAccountEmails(Account account) {
        // The set drops duplicates, so a username that also appears among the emails is looked up
        // once. The username is added only if it is a valid email. The result is empty when it is
        // not and the account lists no emails.
        Collection<String> emails = new HashSet<String>();
        if (MailSender.isValidEmail(account.getUsername())) {
            emails.add(account.getUsername());
        }
        emails.addAll(account.getEmails());
        return emails;
    }
}
