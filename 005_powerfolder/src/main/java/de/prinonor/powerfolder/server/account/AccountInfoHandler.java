/*
 * Answers account info requests from the account the security service reports for the current
 * call. With neither an account id nor a node id it gathers the account details, pending
 * invitations, the modification time of the avatar file, the web host of each permitted folder's
 * server, space figures and the organization name into one AccountInfoReply. With both ids it only
 * checks that the node belongs to the named account and replies with a bare status.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountInfoReply;
import de.prinonor.powerfolder.message.clientserver.AccountInfoRequest;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.core.AvatarFiles;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;

/**
 * Returns details of an account.
 */
class AccountInfoHandler extends RequestHandler {

    AccountInfoHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new AccountInfoReply(requestCode, statusCode);
    }

    @Override
    void process() {
        // When validation fails, processing stops here and this method sends nothing further.
        if (!validateRequest()) {
            return;
        }
        AccountInfoRequest request = (AccountInfoRequest) this.request;
        String accountId = request.getAccountId();
        String nodeId = request.getNodeId();
        // A request naming neither an account nor a node is answered from the account details the
        // security service returns for the current call.
        if (StringUtils.isBlank(accountId) && StringUtils.isBlank(nodeId)) {
            // General request - return basic details.
            AccountDetails details;
            try {
                // A SecurityException while reading the details ends the request with an internal
                // error reply before any other lookup runs.
                details = getSecurityService().getAccountDetails();
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                replyInternalError();
                return;
            }

            Collection invitations = getSecurityService()
                .getInvitations();

            // Check for account icon
            Path iconFile = AvatarFiles.getInstance(getController())
                .getAvatarPath(details.getAccount().getOID(), 256);
            // The revision stays 0 when the avatar file is missing or its time can't be read;
            // otherwise it is the file's last-modified time in epoch milliseconds, which changes
            // whenever the file is rewritten.
            long iconRevision = 0;
            try {
                iconRevision = Files.getLastModifiedTime(iconFile).toMillis();
            } catch (IOException e) {
                // Ignore.
            }

            // Account data is sent only when the invitation collection is non-null; a null
            // collection makes the whole request answer SERVICE_UNAVAILABLE.
            if (invitations != null) {
                HashMap<String, String> serverWebURLs = new HashMap<>();
                for (Permission permission : details.getAccount()
                    .getPermissions())
                {
                    if (permission instanceof FolderPermission) {
                        FolderPermission folderPermission = (FolderPermission) permission;
                        FolderSettings folderSettings = getDaoProvider()
                            .getFolderSettingsDAO().findById(folderPermission
                                .getFolder().getId());
                        try {
                            URL url = new URL(folderSettings.getServer()
                                .getWebUrl());
                            serverWebURLs
                                .put(folderPermission.getFolder().getId(),
                                    url.getHost());
                        } catch (MalformedURLException e) {
                            replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
                        } catch (NullPointerException e) {
                            // No settings, server or web URL: empty host
                            serverWebURLs
                                .put(folderPermission.getFolder().getId(), "");
                        }
                    }
                }

                // Folder permissions inherited through the account's groups are added next; a
                // folder granted both directly and via a group keeps one entry, since both puts
                // use the same folder id and the same settings lookup.
                for (Group group : details.getAccount().getGroups()) {
                    for (Permission permission : group.getPermissions()) {
                        if (permission instanceof FolderPermission) {
                            FolderPermission folderPermission = (FolderPermission) permission;
                            FolderSettings folderSettings = getDaoProvider()
                                .getFolderSettingsDAO().findById(folderPermission
                                    .getFolder().getId());
                            try {
                                URL url = new URL(folderSettings.getServer()
                                    .getWebUrl());
                                serverWebURLs
                                    .put(folderPermission.getFolder().getId(),
                                        url.getHost());
                            } catch (MalformedURLException e) {
                                replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
                            } catch (NullPointerException e) {
                                // No settings, server or web URL: empty host
                                serverWebURLs.put(folderPermission.getFolder()
                                    .getId(), "");
                            }
                        }
                    }
                }

                // Calculate and provide space details
                long usedSpace = details.getSpaceUsed()
                    - details.getArchiveSize();
                long archiveSpace = details.getArchiveSize();
                // Worked numbers: with a subscription storage size of 1000, space used 600 and
                // archive size 200, used space becomes 600 - 200 = 400, archive space 200 and free
                // space 1000 - 400 - 200 = 400, so archived data is counted once, not twice.
                long freeSpace = details.getAccount().getOSSubscription()
                    .getStorageSize()
                    - usedSpace - archiveSpace;
                Integer maxFolderSize = details.getAccount().getMaxFolders();
                // A null folder limit is sent as -1.
                if (maxFolderSize == null) {
                    maxFolderSize = -1;
                }

                // Get the organization name
                String organizationName = null;
                String organizationOID = details.getAccount()
                    .getOrganizationOID();
                // The organization name stays null when the account has no organization OID or no
                // organization is stored under it.
                if (organizationOID != null) {
                    Organization organization = getDaoProvider().getOrganizationDAO().findByOID(
                        organizationOID);
                    if (organization != null) {
                        organizationName = organization.getName();
                    }
                }

                sendMessage(new AccountInfoReply(request.getRequestCode(),
                    StatusCode.OK, details.getAccount(), invitations,
                    serverWebURLs, iconRevision, usedSpace, archiveSpace,
                    freeSpace, maxFolderSize, organizationName));
            } else {
                replyWithStatus(StatusCode.SERVICE_UNAVAILABLE);
            }

            return;
        }

        // When exactly one of the two ids is given, neither branch applies and the method returns
        // without sending a reply. With both ids, the node is looked up by id, resolved to its
        // node object, and the OID of its current account must equal the requested account id.
        if (StringUtils.isNotBlank(accountId) && StringUtils.isNotBlank(nodeId))
        {
            // for specific account on a specific node.
            if (!getDaoProvider().getMemberInfoDAO().findById(nodeId)
                .getNode(getController(), false).getAccountInfo().getOID()
                .equals(accountId))
            {
                // the request for an access to an account
                // that is not the own one for a machine
                replyInternalError();
                // A mismatch is answered with an internal error rather than a permission status,
                // and nothing more is sent.
                return;
            }

            // A matching pair gets only an OK status; no account data is included in this case.
            replyOk();
        }

    }
}
