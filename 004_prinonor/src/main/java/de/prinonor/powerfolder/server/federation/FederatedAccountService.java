/*
 * Keeps local accounts, proxy accounts and folder permissions in step with federated partner
 * servers. It handles incoming federation requests and it also broadcasts local changes to
 * partners. Incoming calls such as setFolderPermission, updateAccountDetails,
 * processAccountDeletion and mergeFederatedAccounts change state through the shared ServerServices
 * data store. The send, fetch and validate methods build JSON parameters and post them through
 * doPost, either to every validated federation service or to one partner. Remote users get proxy
 * accounts, which are looked up by OID, then by username, and are created only when neither
 * matches. The details JSON written by buildAccountDetailsJson carries the keys that
 * applyAccountDetails reads, and an inner listener turns the removal of local accounts into
 * deletion broadcasts.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.server.directory.LdapAccountImporter;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.folder.ServerSecurityService;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FederatedAccountService extends BaseServiceManager {

    /**
     * Field initializers run after the super constructor returns, so getController() already
     * yields the controller passed to the constructor when this lookup runs.
     */
    private ServerServices dataStore = ServerServices.getInstance(getController());

    private AccountDiscovery delegate;

    /**
     * Shared empty sentinel that fetchAccountDetails returns on a 404. Callers can compare against
     * it to tell "not found on the partner" apart from null, which means the request failed or
     * gave no body.
     */
    public static final JSONObject NOT_FOUND_RESULT = new JSONObject();

    public FederatedAccountService(Controller controller) {
        super(controller);
        delegate = new AccountDiscovery(controller);
    }

    /**
     * Sets the effective folder permission. If {@code "DELETE"} is passed as
     * permission, the method behaves like an "unpermitted folder removal".
     *
     */
    public int setFolderPermission(@NotNull String permission, @NotNull String folderId, @NotNull Account account) {
        // Any value other than the exact string DELETE is later parsed as an AccessMode name. For
        // example "READ" grants read access. "NO_ACCESS" revokes access but, unlike DELETE, keeps
        // the proxy folder settings and invitations.
        boolean removeFromProxy = "DELETE".equals(permission);

        FolderInfo folderInfo = dataStore.getFolderInfoDAO().findById(folderId);
        if (folderInfo == null) {
            // Unknown folder IDs end here with 404 before any session binding happens, so this
            // path needs no cleanup from the finally block.
            return HttpServletResponse.SC_NOT_FOUND;
        }

        // The cast expects the locally registered SecurityService handler to be the server
        // implementation; any other type throws ClassCastException before the try block.
        ServerSecurityService securityService = (ServerSecurityService) ServerPlugin.findInstance(getController()).getHandlerRegistry().getLocalService(SecurityService.class);

        try {
            if (removeFromProxy) {
                // Remove permission, invitations and proxy-folder settings.

                // Bind the account to the session.
                SessionAuth.bindAccount(account);

                // The removal runs with the affected account itself bound to the session. It
                // revokes access by writing a NO_ACCESS permission rather than by deleting the
                // permission entry.
                securityService.setFolderPermissionInternal(account.createInfo(), folderInfo, FolderPermission.get(folderInfo, AccessMode.NO_ACCESS), true);

                FolderSettings folderSettings = dataStore.getFolderSettingsDAO().findById(folderInfo.getId());
                // Invitations and folder settings are deleted only when the settings exist and are
                // marked as stored in federation. Otherwise only the permission write above has
                // happened, a warning is logged, and the call still reports 200.
                if (folderSettings != null && folderSettings.isStoredInFederation()) {
                    // Every invitation stored for this folder is deleted one by one before the
                    // settings object itself is deleted.
                    dataStore.getServerSettingsDAO().findByFolder(folderInfo).forEach(invitation -> dataStore.getServerSettingsDAO().delete(invitation));

                    dataStore.getFolderSettingsDAO().delete(folderSettings);

                    logInfo( account.getEmail() + ": Successfully removed permissions/invitations " + folderInfo);
                } else {
                    logWarning(account.getEmail() + ": Failed to delete proxy folder settings object: " + folderInfo);
                }

                return HttpServletResponse.SC_OK;

            } else {
                // Bind the admin account to the session.
                SessionAuth.bindAccount(ServerSecurityManager.forController(getController()).getSystemAccount());

                // Enum.valueOf throws IllegalArgumentException for any string that is not an
                // AccessMode constant, so an unexpected permission value propagates to the caller;
                // the finally block still clears the session.
                AccessMode accessMode = AccessMode.valueOf(permission);
                // READ and READ_WRITE are written as a FolderPermission for the folder while the
                // system account bound above is active.
                if (accessMode == AccessMode.READ || accessMode == AccessMode.READ_WRITE) {

                    securityService.setFolderPermissionInternal(account.createInfo(), folderInfo, FolderPermission.get(folderInfo, accessMode), true);

                    logInfo( account.getEmail() + ": Successfully changed permission on " + folderInfo + " to " + permission);
                    return HttpServletResponse.SC_OK;
                } else {
                    // NO_ACCESS is applied the same way. Every other AccessMode constant is
                    // refused with 403 and nothing is written.
                    if (accessMode == AccessMode.NO_ACCESS) {
                        securityService.setFolderPermissionInternal(account.createInfo(), folderInfo, FolderPermission.get(folderInfo, accessMode), true);

                        logInfo( account.getEmail() + ": Successfully changed permission on " + folderInfo + " to " + permission);
                        return HttpServletResponse.SC_OK;
                    }

                    return HttpServletResponse.SC_FORBIDDEN;
                }
            }
        } finally {
            // Runs on every return and on every exception after the try starts, so neither the
            // account nor the system account stays bound once this call ends.
            SessionAuth.clearSession();
        }
    }

    /**
     * Applies details pushed for a proxy account. Only federated accounts may be changed, and any
     * other account gets 403 with nothing modified. Fields are set in memory first and the account
     * is stored only at the end. A failed avatar save therefore returns 500 without storing,
     * although the in-memory object already carries the new values and cleared mail list.
     */
    public int updateAccountDetails(@NotNull Account account, @NotNull String username, String title, String firstname, String surname, String telephone, String mails, String avatar) {
        if (!account.isFederatedAccount()) {
            return HttpServletResponse.SC_FORBIDDEN;
        }

        account.setUsername(username);
        account.setTitle(title);
        account.setFirstname(firstname);
        account.setSurname(surname);
        account.setTelephone(telephone);

        String[] mailArray = mails.split("\\s*,\\s*");
        account.clearEmails();

        for (String mail : mailArray) {
            if (StringUtils.isNotBlank(mail)) {
                account.addEmail(mail);
            }
        }

        // A blank avatar value leaves the existing avatar files untouched; only a non-blank value
        // replaces them through saveAvatar.
        if (StringUtils.isNotBlank(avatar)) {
            // Avatar image is Base64 encoded.
            try {
                saveAvatar(avatar, account);
            } catch (IOException e) {
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }

        dataStore.getAccountCache().store(account);

        logInfo( account.getEmail() + ": Successfully changed details");

        return HttpServletResponse.SC_OK;
    }

    /**
     * Removes remaining permissions (folders) and invitations for an account
     * and server.
     *
     */
    public int processAccountDeletion(@NotNull Account account, @NotNull ServerInfo server) {
        if (isFine()) {
            logFine( account.getEmail() + ": processAccountDeletion");
        }

        // Access tokens for this server are removed for every kind of account before the branch
        // below. The boolean only decides whether to log.
        boolean tokensRemoved = removeAccessTokens(account, server);
        if (tokensRemoved) {
            logInfo( account.getEmail() + ": Successfully removed access tokens for " + server);
        }

        // For a local account, only its ties to the given server are cut: folder permissions are
        // revoked and matching invitations removed. A federated proxy account is deleted from the
        // account cache outright instead. Every path returns 200.
        if (!account.isFederatedAccount()) {

            int removedAccess = removeFolderPermissions(account, server);
            int removedInv = removeInvitations(account, server);

            // Logs only when the combined count from both helpers is positive, for example 2
            // folders and 0 invitations gives one line reporting 2 and 0.
            if ((removedAccess + removedInv) > 0) {
                logInfo(account.getEmail() + ": Successfully removed " + removedAccess + " folder permissions and "
                        + removedInv + " invitations for " + server);
            }
        } else {
            dataStore.getAccountCache().delete(account);

            logInfo( account.getEmail() + ": Successfully deleted Proxy from " + server);
        }

        return HttpServletResponse.SC_OK;
    }

    /**
     * Merges a federated proxy account into a target account.
     *
     */
    public StatusCode mergeFederatedAccounts(@NotNull ServerInfo server, @NotNull String proxyAccountID, String proxyAccountMail, String mergeAccountId, String mergeAccountUsername) {
        // Only allow merge of federation "proxy accounts"
        Account sourceAccount = dataStore.getAccountCache().findByOID(proxyAccountID);
        // Each lookup tries the OID first and falls back to the username, here matched against the
        // proxy mail.
        if (sourceAccount == null) {
            sourceAccount = dataStore.getAccountCache().findByUsername(proxyAccountMail);
        }

        if (sourceAccount == null) {
            // Account not known.
            return StatusCode.NOT_FOUND;
        }

        // Only a federated proxy account may be the merge source; a local account as source yields
        // FORBIDDEN and nothing changes.
        if (!sourceAccount.isFederatedAccount()) {
            return StatusCode.FORBIDDEN;
        }

        Account targetAccount = dataStore.getAccountCache().findByOID(mergeAccountId);
        if (targetAccount == null) {
            targetAccount = dataStore.getAccountCache().findByUsername(mergeAccountUsername);
        }

        // An existing target must also be federated. A local target yields FORBIDDEN before any
        // account is created or merged.
        if (targetAccount != null && !targetAccount.isFederatedAccount()) {
            return StatusCode.FORBIDDEN;
        }

        // With no target found, a new one is created with mergeAccountId as OID and
        // mergeAccountUsername as username. It is activated now, bound to the calling server, and
        // stored before the merge runs.
        if (targetAccount == null) {
            targetAccount = AccountFactory.createAccountWithLanguage(getController(), mergeAccountId);
            targetAccount.setUsername(mergeAccountUsername);
            targetAccount.setActivationDate(new Date());
            targetAccount.setServer(server);

            dataStore.getAccountCache().store(targetAccount);
        }

        // The source is passed as the single element of the array of accounts merged into the
        // target.
        dataStore.getAccountCache().merge(targetAccount, new Account[] {sourceAccount});

        logInfo(proxyAccountMail + ": Federated merge successful for account " + mergeAccountUsername + " hosted on " + server);
        return StatusCode.OK;
    }

    /**
     * Compares the given token with the stored secret of the specified account.
     *
     */
    public boolean verifyAccessToken(@NotNull ServerInfo partnerServer, @NotNull Account proxyAccount, @NotNull String tokenHashed) {
        // The token map is keyed by the partner server. A missing entry yields false without any
        // comparison, and the cast expects stored values to be strings.
        String secret = (String) proxyAccount.getTokens().get(partnerServer);

        // LoginUtil.matches compares the stored secret, as characters, with the hashed token sent
        // by the partner; both a missing secret and a mismatch give false.
        return secret != null && LoginUtil.matches(secret.toCharArray(), tokenHashed);
    }

    /**
     * Creates a proxy account for folder invitations.
     *
     */
    public Account createRecipientAccount(@NotNull ServerInfo server, @NotNull JSONObject jsonEntry) throws JSONException {

        // getString throws JSONException when "id" or "username" is missing, and the exception
        // propagates to the caller.
        final String oid = jsonEntry.getString("id");
        final String mail = jsonEntry.getString("username");

        // The result may be an existing account found by OID or username, or a new account; this
        // method does not store either one.
        Account proxyAccount = findOrCreateProxyAccount(server, oid, mail, jsonEntry);

        if (proxyAccount != null) {
            logInfo( proxyAccount + ": Created proxy recipient account hosted at " + proxyAccount.getServer().getName());
        }

        return proxyAccount;
    }

    /**
     * Creates a proxy account for the sender of a remote invitation.
     *
     */
    Account createProxySenderAccount(@NotNull Invitation2 invitation) {
        // Same lookup-or-create path as createRecipientAccount, fed with the invitation's sender
        // ID, sender username, sender details and server.
        final String oid = invitation.getSenderId();
        final String mail = invitation.getSenderUsername();
        final JSONObject details = invitation.getSenderDetails();

        Account proxyAccount = findOrCreateProxyAccount(invitation.getServer(), oid, mail, details);

        if (proxyAccount != null) {
            logInfo( proxyAccount + ": Created proxy sender account hosted at " + proxyAccount.getServer().getName());
        }

        return proxyAccount;
    }

    /**
     * Returns an existing account unchanged when the OID or the username matches, without applying
     * details or checking whether it is federated. Otherwise it builds a new account with the
     * given OID and the mail as username, activated now, and applies details when they are given.
     * The new account is not stored here; findAccountByEmail stores it itself. The method either
     * returns an account or throws, so it never returns null.
     */
    private Account findOrCreateProxyAccount(ServerInfo server, String id, @NotNull String mail, JSONObject accountDetails) {
        Account proxyAccount = null;

        // Look for existing account by ID first, otherwise by mail address.
        if (StringUtils.isNotBlank(id)) {
            // Blank or null IDs skip the OID lookup, which is the case for the null ID passed by
            // findAccountByEmail.
            proxyAccount = dataStore.getAccountCache().findByOID(id);
        }

        if (proxyAccount == null) {
            proxyAccount = dataStore.getAccountCache().findByUsername(mail);
        }

        if (proxyAccount != null) {
            return proxyAccount;
        } else {
            // Create new Proxy Account
            proxyAccount = AccountFactory.createAccountWithLanguage(getController(), id);
            proxyAccount.setUsername(mail);
            proxyAccount.setActivationDate(new Date());

            // A null server, as passed by findAccountByEmail, leaves the account's server unset.
            if (server != null) {
                proxyAccount.setServer(server);
            }

            if (accountDetails != null) {
                // Errors while applying details are swallowed, so the account is still returned.
                // How much was applied depends on where applyAccountDetails stopped.
                try {
                    applyAccountDetails(proxyAccount, accountDetails);
                } catch (JSONException | IOException e) {
                    // Details could not be set.
                }
            }

            return proxyAccount;
        }
    }

    /**
     * Broadcasts a permission change for one account and folder to every validated federation
     * service. Failures are only logged per server: the loop continues, nothing is retried and
     * nothing is returned to the caller.
     */
    public void sendPermissionChange(@NotNull Account account, @NotNull FolderInfo folder, @NotNull String permission) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", account.getOID());
            params.put("mail", account.getEmail());
            params.put("permission", permission);
            params.put("folder", folder.getId());
        } catch (JSONException e) {
            logWarning("Failed to create JSON object for federation change permission request: " + e);
            return;
        }

        // Every partner receives the same parameter object built above.
        for (ServerInfo serverInfo : dataStore.getCacheRegistry().findValidatedFederationServices()) {
            FederationUrlBuilder url = new FederationUrlBuilder(serverInfo, "federationAccountsPath").withAction("changePermissionAction");
            if (url == null) {
                logInfo("Account sync not supported for federation version: " + serverInfo.getFederationVersion() + " at " + serverInfo + ". Not sending request.");
                continue;
            }

            HttpResponse response = doPost(url, params);

            // A null response is treated as unreachable. 400 and 401 are logged at info level, 404
            // only at fine level, 200 silently, and any other status as a warning.
            if (response == null) {
                logWarning("Unexpected response after sending federated change permission request to " + serverInfo + " . Reason: Service not reachable.");
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_BAD_REQUEST) {
                logInfo(account + ": Account or " + folder + " not found on " + serverInfo + ". Not sending federated change permission request. Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                logInfo(serverInfo + " is refusing connections from this service. The service has NOT added you as a federated partner. Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
                // Ignore
                logFine(account  + ". sendPermissionChange: Not found on " + serverInfo + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                // Ok
            } else {
                logWarning("Unexpected response after sending federated change permission request to " + serverInfo + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            }
        }
    }

    /**
     * Pushes the account's current profile to every validated federation service, including all
     * mail addresses and the 256 avatar as Base64. A JSON or avatar read error aborts before any
     * request is sent to any partner.
     */
    public void sendAccountDetailsChange(@NotNull Account account) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", account.getOID());
            params.put("mail", account.getEmail());
            params.put("username", account.getUsername());
            params.put("title", account.getTitle());
            params.put("firstname", account.getFirstname());
            params.put("surname", account.getSurname());
            params.put("telephone", account.getTelephone());
            // The text form of the mail collection is parsed into a JSONArray instead of building
            // the array element by element.
            params.put("mails", new JSONArray(account.getEmails().toString()));
            Path avatar = getAvatarPath(account);
            String base64 = null;
            if (Files.exists(avatar)) {
                // Avatars are saved as bytes -> Base64
                byte[] avatarBytes = Files.readAllBytes(avatar);
                base64 = Base64.encodeBase64String(avatarBytes);
            }
            // An empty string, not null, marks "no avatar"; updateAccountDetails treats a blank
            // avatar as no change.
            params.put("avatar", base64 != null ? base64 : "");
        } catch (JSONException e) {
            logWarning("Failed to create JSON object for federation account sync request: " + e);
            return;
        } catch (IOException e) {
            logWarning("Failed to read avatar image for " + account);
            return;
        }

        // Same per-partner loop and status handling as sendPermissionChange, with account-specific
        // log messages.
        for (ServerInfo partner : dataStore.getCacheRegistry().findValidatedFederationServices()) {
            FederationUrlBuilder url = new FederationUrlBuilder(partner, "federationAccountsPath").withAction("changeDetailsAction");
            if (url == null) {
                logInfo("Account sync not supported for federation version: " + partner.getFederationVersion() + " at " + partner + ". Not sending request.");
                continue;
            }

            HttpResponse response = doPost(url, params);

            if (response == null) {
                logWarning("Unexpected response after sending federated change account details request to " + partner + " . Reason: Service not reachable.");
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_BAD_REQUEST) {
                logInfo(account + ": Account not found at " + partner + ". Not sending federated change account details request. Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                logInfo(partner + " is refusing connections from this service. The service has NOT added you as a federated partner. Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
                // Ignore
                logFine(account.getEmail() + ". sendAccountDetailsChange: Not found on " + partner + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                // Ok
            } else {
                logWarning(account + ": Unexpected response after sending federated change account details request to " + partner + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            }
        }
    }

    /**
     * Tells every validated partner that a local account is gone, sending only its OID and mail.
     */
    public void sendAccountDeletion(@NotNull Account account) {
        if (isFine()) {
            logFine( account.getEmail() + ": sendAccountDeletion");
        }

        JSONObject params = new JSONObject();
        try {
            params.put("id", account.getOID());
            params.put("mail", account.getEmail());
        } catch (JSONException e) {
            logWarning(account.getEmail() + ": Failed to create JSON object for federation account sync request: " + e);
            return;
        }

        for (ServerInfo serverInfo : dataStore.getCacheRegistry().findValidatedFederationServices()) {
            FederationUrlBuilder url = new FederationUrlBuilder(serverInfo, "federationAccountsPath").withAction("accountDeletionAction");
            if (url == null) {
                logInfo(account.getEmail() + ": Account sync not supported for federation version: " + serverInfo.getFederationVersion() + " at " + serverInfo + ". Not sending request.");
                continue;
            }

            // 400 and 404 are ignored without logging, 401 is logged at info level, 200 is silent,
            // and other statuses produce a warning.
            HttpResponse response = doPost(url, params);

            if (response == null) {
                logWarning(account.getEmail() + ": Unexpected response after sending federated account deletion request to " + serverInfo + " . Reason: Service not reachable.");
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_BAD_REQUEST) {
                // Ignore
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
                // Ignore
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                logInfo(account.getEmail() + ": " + serverInfo + " is refusing connections from this service. The service has NOT added you as a federated partner. Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                // Ok
            } else {
                logWarning(account.getEmail() + ": Unexpected response after sending federated account deletion request to " + serverInfo + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            }
        }
    }

    /**
     * Fetches the details of account from server.
     *
     */
    public JSONObject fetchAccountDetails(@NotNull ServerInfo otherServer, @NotNull String mail) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        try {
            params.put("mail", mail);
        } catch (JSONException e) {
            logWarning(mail + ": Failed to create JSON object for federation account details request: " + e);
            return null;
        }

        // Asks one partner rather than all partners, so the outcome can be returned to the caller.
        FederationUrlBuilder url = new FederationUrlBuilder(otherServer, "federationAccountsPath").withAction("getDetailsAction");
        if (url == null) {
            logInfo(mail + ": Account sync not supported for federation version: " + otherServer.getFederationVersion() + " at " + otherServer + ". Not sending request.");
            return null;
        }

        HttpResponse response = doPost(url, params);

        // Results are null when the partner is unreachable, on an unexpected status or on an empty
        // body, NOT_FOUND_RESULT on 404, and otherwise the parsed body. A body that is not a JSON
        // object throws JSONException from the constructor, and reading the body may throw
        // IOException.
        if (response == null) {
            logWarning(mail + ": Unexpected response after sending federation request to " + otherServer + " . Reason: Service not reachable.");
            return null;
        } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
            logFine(mail + ": Not found on " + otherServer);
            return NOT_FOUND_RESULT;
        } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
            // Ok
        } else {
            // For unexpected statuses the response body, if present, is read and appended to the
            // warning.
            logWarning(mail + ": Unexpected response after sending federation account details request for " + mail + " to " + otherServer + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase() + ": " + (response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : ""));
            return null;
        }

        if (response.getEntity() == null) {
            return null;
        }

        String entity = EntityUtils.toString(response.getEntity());
        if (StringUtils.isNotBlank(entity)) {
            return new JSONObject(entity);
        }

        return null;
    }

    /**
     * Sends mergeAccounts requests for current user.
     *
     */
    public void mergeProxyAccounts(@NotNull Account mergeAccount, @NotNull String... proxyAccountMails) {
        // successful counts every 200 per pair of mail and server. With 2 mails and 3 partners all
        // answering 200, the log reports 6 against a total of 2.
        int successful = 0;
        for (String mail : proxyAccountMails) {
            JSONObject params = new JSONObject();
            try {
                params.put("proxyAccountMail", mail);
                params.put("mergeAccountID", mergeAccount.getOID());
                params.put("mergeAccountUsername", mergeAccount.getUsername());
            } catch (JSONException e) {
                logWarning("Failed to create JSON object for sending merge accounts request", e);
                // This return exits the whole method, which skips the remaining mails and the
                // summary log.
                return;
            }

            for (ServerInfo serverInfo : dataStore.getCacheRegistry().findValidatedFederationServices()) {
                // Each proxy mail is sent to every validated partner, and this sender has no null
                // check on the builder before posting.
                FederationUrlBuilder url = new FederationUrlBuilder(serverInfo, "federationAccountsPath").withAction("mergeAccounts");

                HttpResponse response = doPost(url, params);

                if (response == null) {
                    logWarning("Unexpected response after sending federation request to " + serverInfo + " . Reason: Service not reachable.");
                } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    successful++;
                } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
                    // Ignore
                } else {
                    logWarning("Unexpected response after sending merge account request for " + mail + " to " + serverInfo + " . Status code : " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
                }
            }
        }

        if (successful > 0) {
            logInfo("Successfully merged " + successful + " (" + proxyAccountMails.length + ") remote proxy accounts.");
        }
    }

    /**
     * Validates a given Token by sending a hashed secret to the account
     * host.
     *
     */
    public Boolean validateRemoteToken(@NotNull Account account, Token token) {
        // These guards run before any network work. The account must be a federated proxy because
        // the request goes to the server stored on the account.
        Reject.ifNull(account, "Account");
        Reject.ifFalse(account.isFederatedAccount(), "Account must be federated/proxy account");
        Reject.ifNull(token, "Token");

        if (isFine()) {
            logFine(account + ": sendTokenValidationRequest to " + account.getServer() + ". " + token);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("id", account.getOID());
            params.put("mail", account.getEmail());
            // The token's secret is sent under the key tokenHashedSalted, and verifyAccessToken on
            // the partner compares it with LoginUtil.matches.
            params.put("tokenHashedSalted", token.getSecret());
        } catch (JSONException e) {
            logWarning(account.getEmail() + ": Failed to create JSON object for sendTokenValidationRequest: " + e);
            return null;
        }

        // Sent only to the account's own server, not to all partners.
        FederationUrlBuilder url = new FederationUrlBuilder(account.getServer(), "federationAccountsPath").withAction("accountTokenValidationAction");

        HttpResponse response = doPost(url, params);

        // Tri-state result: true on 200, false on 404, and null when the JSON build fails, the
        // partner is unreachable or any other status comes back. Callers must handle null
        // separately from false.
        if (response == null) {
            logWarning(account.getEmail() + ": Unexpected response sendTokenValidationRequest to " + account.getServer() + " . Reason: Service not reachable.");
        } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
            return true;
        } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
            return false;
        } else {
            logWarning(account.getEmail() + ": Unexpected response sendTokenValidationRequest to " + account.getServer() + " . " + response.getStatusLine().getStatusCode());
        }

        return null;
    }

    /**
     * Fetches details to target account using a remote server.
     *
     */
    public JSONObject convertAccount(@NotNull ServerInfo otherServer, @NotNull String mail, String remoteUser) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        try {
            params.put("mail", mail);
            // remoteUser is sent as id only when it is not blank; otherwise the partner gets the
            // mail alone.
            if (StringUtils.isNotBlank(remoteUser)) {
                params.put("id", remoteUser);
            }
        } catch (JSONException e) {
            logWarning(mail + ": Failed to create JSON object for federation account details request: " + e);
            return null;
        }

        FederationUrlBuilder url = new FederationUrlBuilder(otherServer, "federationAccountsPath").withAction("convertAccount");
        if (url == null) {
            logInfo(mail + ": Federated account merge not supported for federation version: " + otherServer.getFederationVersion() + " at " + otherServer + ". Not sending request.");
            return null;
        }

        HttpResponse response = doPost(url, params);

        // Unlike fetchAccountDetails, a 404 gets no special result and, like every other status
        // except 200, gives null.
        if (response == null) {
            logWarning(mail + ": Unexpected response after sending federation request to " + otherServer + " . Reason: Service not reachable.");
            return null;
        } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
            // Ok
        } else {
            logWarning(mail + ": Unexpected response after sending federation account merge request for " + mail + " to " + otherServer + " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            return null;
        }

        if (response.getEntity() == null) {
            return null;
        }

        // A 200 with a blank body yields null, so callers cannot tell it apart from a failed
        // request.
        String entity = EntityUtils.toString(response.getEntity());
        if (StringUtils.isNotBlank(entity)) {
            return new JSONObject(entity);
        }

        return null;
    }

    /**
     * Returns a JSON representation of the given Account.
     *
     */
    public JSONObject buildAccountDetailsJson(@NotNull Account account) {
        // The avatar is read from the 256 path, the same file that saveAvatar writes and
        // size-checks.
        Path avatar = getAvatarPath(account);

        JSONObject details = new JSONObject();

        try {
            String base64 = null;
            if (Files.exists(avatar)) {
                byte[] avatarBytes = Files.readAllBytes(avatar);
                base64 = Base64.encodeBase64String(avatarBytes);
            }

            // Blank text fields become empty strings and missing dates become 0, so every key is
            // always present. For example, an account that never logged in gets lastLogin 0, while
            // registered holds epoch milliseconds. Any avatar or JSON error gives null rather than
            // partial JSON.
            details.put("id", account.getOID());
            details.put("username", account.getUsername());
            details.put("title", StringUtils.isNotBlank(account.getTitle()) ? account.getTitle() : "");
            details.put("firstname", StringUtils.isNotBlank(account.getFirstname()) ? account.getFirstname() : "");
            details.put("surname", StringUtils.isNotBlank(account.getSurname()) ? account.getSurname() : "");
            details.put("telephone", StringUtils.isNotBlank(account.getTelephone()) ? account.getTelephone() : "");
            // An empty mail list is written as an empty array instead of parsing the collection's
            // text.
            details.put("mails", account.getEmails().size() > 0 ? new JSONArray(account.getEmails().toString()) : new JSONArray());
            details.put("avatar", base64 != null ? base64 : "");
            details.put("lastLogin", account.getLastLoginDate() != null ? account.getLastLoginDate().getTime() : 0);
            details.put("registered", account.getRegisterDate() != null ? account.getRegisterDate().getTime() : 0);

            return details;
        } catch (IOException | JSONException e) {
            logWarning(account.getEmail() + ": Failed to create account details JSON object. Reason: " + e);
            return null;
        }
    }

    /**
     * Tokens are matched by account OID and server ID. The method returns true only if at least
     * one was found, and processAccountDeletion uses that only to decide whether to log.
     */
    private boolean removeAccessTokens(@NotNull Account account, @NotNull ServerInfo server) {
        // Remove all access tokens for account.
        Collection<Token> tokens = dataStore.getServerLicenseStore().findByAccountAndService(account.getOID(), server.getId());
        tokens.forEach(token -> dataStore.getServerLicenseStore().delete(token));
        return !tokens.isEmpty();
    }

    /**
     * Revokes access by calling setFolderPermission with the string form of NO_ACCESS for each
     * folder found for the account and server. Each call binds and clears the session on its own.
     * Returns the number of folder settings found.
     */
    private int removeFolderPermissions(@NotNull Account account, @NotNull ServerInfo server) {
        // Remove all memberships for account.
        Collection<FolderSettings> folderSettings = dataStore.getFolderSettingsDAO().findByAccountAndServer(account, server);
        for (FolderSettings settings : folderSettings) {
            setFolderPermission(AccessMode.NO_ACCESS.toString(), settings.getFolder().getId(), account);
        }
        return folderSettings.size();
    }

    /**
     * Deletes only invitations whose server equals the given one. Invitations with a null server
     * or another server are kept.
     */
    private int removeInvitations(@NotNull Account account, @NotNull ServerInfo server) {
        // Remove Invitations.
        Collection<Invitation> stored = dataStore.getServerSettingsDAO().findByAccount(account);
        for (Invitation invitation : stored) {
            if (invitation.getServer() != null && invitation.getServer().equals(server)) {
                dataStore.getServerSettingsDAO().delete(invitation);
            }
        }
        return stored.size();
    }

    /**
     * Tries to find account by a given mail address.
     *
     */
    public Account findAccountByEmail(@NotNull String email) {
        String trimmedMail = email.trim().toLowerCase();

        // Lookups run in order: email, then username if the address is valid, then creating a
        // proxy for the SHIBBOLETH authenticator, then LDAP. Each later step runs only while no
        // account has been found.
        Account account = dataStore.getAccountCache().findByEmail(trimmedMail);

        if (account == null && MailSender.isValidEmail(trimmedMail)) {
            account = dataStore.getAccountCache().findByUsername(trimmedMail);
        }

        boolean shibboleth = AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.SHIBBOLETH);

        // A new account is created only when the SHIBBOLETH authenticator is in the chain and the
        // session cache holds an entry for the address. It gets no server and no details and is
        // stored right away.
        if (account == null && shibboleth && dataStore.getSessionCache().exists(trimmedMail)) {
            // Account does not exist - create Shibboleth account
            account = findOrCreateProxyAccount(null, null, trimmedMail, null);

            if (account != null) {
                dataStore.getAccountCache().store(account);
            }
        }

        // LDAP is consulted last and only when the LDAP client is enabled; it may import and store
        // an account.
        if (account == null && LdapClient.isEnabled(getController())) {
            // Try LDAP
            account = findLdapAccount(trimmedMail);
        }

        return account;
    }

    @NotNull
    private Path getAvatarPath(@NotNull Account account) {
        AvatarFiles avatarFiles = AvatarFiles.getInstance(getController());
        // Always the 256 variant; the 32 variant is written only by saveAvatar.
        return avatarFiles.getAvatarPath(account.getOID(), 256);
    }

    /**
     * Replaces both avatar files of the account from a Base64 image. Both old files are deleted
     * before decoding, so an oversized image leaves the account with no avatar rather than the
     * previous one.
     */
    private void saveAvatar(@NotNull String avatarAsBase64, @NotNull Account account) throws IOException {
        Path avatar = AvatarFiles.getInstance(getController()).getAvatarPath(account.getOID(), 256);
        Path lanAvatar = AvatarFiles.getInstance(getController()).getAvatarPath(account.getOID(), 32);

        if (Files.exists(avatar)) {
            Files.delete(avatar);
        }

        if (Files.exists(lanAvatar)) {
            Files.delete(lanAvatar);
        }

        // The decoded bytes go through a temp file because scaleImage works on paths, and the same
        // source is scaled twice.
        byte[] decoded = Base64.decodeBase64(avatarAsBase64);
        Path tmpSource = Files.createTempFile("tempfile", null);
        Files.write(tmpSource, decoded);
        // The large avatar is scaled to 150 by 150 into the 256 path, and the small one later to
        // 24 by 24 into the 32 path.
        AvatarFiles.getInstance(getController()).scaleImage(tmpSource, avatar, 150, 150);

        // The limit is 100 * 1024 = 102400 bytes, checked after scaling. Above it, both avatar
        // files and the temp file are removed and the method returns normally, so callers see no
        // error and only a warning is logged.
        if (Files.size(avatar) > 100 * 1024) {
            // Normal avatar must be max 100kByte.
            Files.deleteIfExists(avatar);
            Files.deleteIfExists(lanAvatar);
            Files.deleteIfExists(tmpSource);
            logWarning(account.getEmail() + ": Avatar file to large. Not setting avatar file for " + account);
            return;
        }

        // Create lan avatar thumbnail image
        AvatarFiles.getInstance(getController()).scaleImage(tmpSource, lanAvatar, 24, 24);
        Files.deleteIfExists(tmpSource);
    }

    /**
     * Every key is read before any setter runs, so a missing key throws JSONException with the
     * account unchanged. Mails are added to the existing list rather than replacing it, unlike in
     * updateAccountDetails. The avatar is saved last, so an IOException there leaves the text
     * fields and mails already applied.
     */
    private void applyAccountDetails(@NotNull Account account, @NotNull JSONObject accountDetails) throws JSONException, IOException {
        String title = accountDetails.getString("title");
        String firstname = accountDetails.getString("firstname");
        String surname = accountDetails.getString("surname");
        String telephone = accountDetails.getString("telephone");
        // Avatar image is Base64 encoded.
        String avatarBase64 = accountDetails.getString("avatar");
        JSONArray mailsArray = accountDetails.getJSONArray("mails");

        // Blank values are normalized to empty strings, matching how buildAccountDetailsJson
        // writes them.
        account.setTitle(StringUtils.isNotBlank(title) ? title : "");
        account.setFirstname(StringUtils.isNotBlank(firstname) ? firstname : "");
        account.setSurname(StringUtils.isNotBlank(surname) ? surname : "");
        account.setTelephone(StringUtils.isNotBlank(telephone) ? telephone : "");

        for (int i = 0; i < mailsArray.length(); i++) {
            account.addEmail(mailsArray.getString(i));
        }

        if (StringUtils.isNotBlank(avatarBase64)) {
            // Avatar image is Base64 encoded.
            saveAvatar(avatarBase64, account);
        }
    }

    /**
     * Only FolderPermission entries count, so other permission types do not keep a proxy account.
     * Without one, processAccountDeletion removes its tokens for its server and deletes it from
     * the account cache.
     */
    private void syncFederatedPermissions(@NotNull Account account) {
        if (account.isFederatedAccount()) {

            boolean hasFolderPermission = account.getPermissions().stream().anyMatch(p -> p instanceof FolderPermission);

            // No folder permission remaining -> remove proxy account.
            if (!hasFolderPermission) {
                processAccountDeletion(account, account.getServer());
            }
        }
    }

    /**
     * Removes federated proxy accounts without remaining folder permissions.
     *
     */
    public void syncFederatedAccounts(Collection<Account> federatedAccounts) {

        // Null or empty input is a no-op.
        if (federatedAccounts == null || federatedAccounts.isEmpty()) {
            return;
        }

        for (Account a : federatedAccounts) {
            if (a.isFederatedAccount()) {
                syncFederatedPermissions(a);
            }
        }
    }

    /**
     * Searches email in LDAP and creates account. Returns null if no LDAP
     * account was found or an error occurred.
     *
     */
    private Account findLdapAccount(@NotNull String email) {
        // Configurations are tried in order, and the first one that yields an account ends the
        // search.
        Account account = null;

        for (LDAPConfiguration ldapConfig : ServerPlugin.findInstance(getController()).getLdapConfigurations()) {
            String dn;

            String mappingMail = ldapConfig.getMappingMail();
            String[] mailAttributes = mappingMail.split(",");

            StringBuilder filterBuilder = new StringBuilder();
            filterBuilder.append("(|");
            for (String mailAttribute : mailAttributes) {
                filterBuilder.append("(");
                filterBuilder.append(mailAttribute);
                filterBuilder.append("=");
                // The address is escaped before insertion, so characters such as * or ( in it are
                // matched literally rather than read as filter syntax.
                filterBuilder.append(escapeLdapFilterValue(email));
                filterBuilder.append(")");
            }
            filterBuilder.append(")");

            try {
                dn = LdapClient.findDn(ldapConfig, filterBuilder.toString());
                if (StringUtils.isNotBlank(dn)) {
                    // A DN already known in the cache returns that account without importing it
                    // again.
                    account = dataStore.getAccountCache().findByLdapDN(dn);

                    // Account not existing yet
                    if (account == null) {
                        LdapAccountImporter accountImporter = new LdapAccountImporter(getController(), ldapConfig);
                        account = accountImporter.retrieveAccount(email, dn);

                        if (account == null) {
                            // An import that returns nothing moves on to the next configuration,
                            // with account still null.
                            continue;
                        }
                    }

                    break;
                }
            } catch (IllegalArgumentException | NamingException e) {
                // A lookup error in any configuration ends the whole search with null, so later
                // configurations are not tried.
                logFine(email + ": Could not check " + ldapConfig.getServerURL() + " for DN with filter " + filterBuilder.toString());
                return null;
            }
        }

        // Any found or imported account without an activation date is activated now and stored.
        if (account != null && account.getActivationDate() == null) {
            // Activate right away
            account.setActivationDate(new Date());
            dataStore.getAccountCache().store(account);
        }

        return account;
    }

    /**
     * Escapes special characters of a value used in an LDAP search filter.
     */
    private static String escapeLdapFilterValue(String value) {
        // Each backslash, star, parenthesis and NUL character becomes a backslash followed by two
        // hex digits of its code, and every other character passes through unchanged. For example
        // a*(b) becomes a\2a\28b\29, and a trailing backslash in a\ becomes a\5c. The output is
        // never shorter than the input.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public de.prinonor.powerfolder.server.accounts.AccountListener createAccountListener() {
        // Each call returns a new listener instance tied to this service.
        return new AccountListener();
    }

    /**
     * A non-static inner class, so it can call sendAccountDeletion and getController on the
     * enclosing service.
     */
    private class AccountListener implements de.prinonor.powerfolder.server.accounts.AccountListener {

        @Override
        public void accountsAdded(Account... accounts) {
            // Nothing to do.
        }

        @Override
        public void accountUpdated(Account account) {
            // Nothing to do.
        }

        @Override
        public void accountsRemoved(Account... accounts) {
            // The federation setting is read on every removal event, so a change to it applies
            // without creating a new listener.
            if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                return;
            }

            for (Account a : accounts) {
                // Only local accounts trigger a broadcast; proxy accounts removed here are not
                // reported to partners.
                if (!a.isFederatedAccount()) {
                    // Update proxy if this is a delete from a local account
                    sendAccountDeletion(a);
                }
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Reports false, so removal handling is not requested on the event dispatch thread.
            return false;
        }
    }
}
