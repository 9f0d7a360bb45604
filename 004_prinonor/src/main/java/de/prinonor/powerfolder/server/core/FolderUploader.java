/*
 * Stores an uploaded temporary file as a new version of a file in one server folder, after
 * checking the account that owns the folder. The constructor looks up the owner once. It rejects a
 * disabled subscription or missing account details, and records the space already used and the
 * subscription's storage size. Each storeUploadedFile call adds the file's size to that running
 * total before anything is written, so several uploads through one instance count against the same
 * limit. It then finds or mounts the folder, builds the new file record, lets the folder scan the
 * file in, tracks an event and rechecks the owner's quota.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.UploadRejectedException.AccountDisabledException;
import de.prinonor.powerfolder.server.core.UploadRejectedException.QuotaExceededException;
import de.prinonor.powerfolder.server.core.UploadRejectedException.StorageUnavailableException;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 *  Updates a folder with a new version of a file.
 * validates account permissions and quotas.
 *
 *
 */
public class FolderUploader {



    private final Controller controller;
    private final FolderInfo folderInfo;
    /**
     * Storage limit taken from the owner's subscription, or Long.MAX_VALUE when the folder has no
     * owner account, so that the size check can never reject.
     */
    private final long maxBytes;
    /**
     * Set as a side effect of loadAccountDetails during construction and left null when no owner
     * is found.
     */
    private Account account;

    /**
     * Starts at the owner's space used (0 without an owner) and grows by each stored file's size;
     * it is not reduced when a later step of storeUploadedFile fails.
     */
    private long uploadedBytes;

    public FolderUploader(Controller controller, FolderInfo target) throws UploadRejectedException {
        Reject.ifNull(controller, "controller must not be null");
        Reject.ifNull(target, "target must not be null");
        this.controller = controller;
        this.folderInfo = target;

        // Must run before the two assignments below: it sets the account field and may throw to
        // reject the upload before any file is handled.
        AccountDetails accountDetails = loadAccountDetails(controller, folderInfo);
        this.uploadedBytes = accountDetails == null ? 0l : accountDetails.getSpaceUsed();
        this.maxBytes = accountDetails == null ? Long.MAX_VALUE
                : accountDetails.getAccount().getOSSubscription().getStorageSize();
    }

    /**
     * Builds a new instance for every call, so the quota check starts from the account's current
     * usage and not from an earlier running total.
     */
    public static void upload(Controller controller, FileInfo target, AccountInfo accountInfo, Path tempFile) throws IOException, FolderException, UploadRejectedException {
        new FolderUploader(controller, target.getFolderInfo()).storeUploadedFile(target, accountInfo, tempFile);
    }

    public void storeUploadedFile(FileInfo fileInfo, AccountInfo accountInfo, Path file) throws IOException,
            QuotaExceededException, FolderException {

        // An instance is bound to one folder, and a FileInfo from another folder is refused before
        // any bytes are counted.
        if (!folderInfo.equals(fileInfo.getFolderInfo())) {
            throw new IllegalArgumentException(String.format("%s for folder %s cannot be used to update a file in folder %s",
                    getClass(), folderInfo, fileInfo.getFolderInfo()));
        }

        // check quota
        long deltaBytes = Files.size(file);
        // Example: 900 bytes used, limit 1000, file of 150 bytes gives 1050 > 1000, so the upload
        // is rejected; the total keeps the added 150.
        this.uploadedBytes += deltaBytes;
        if (uploadedBytes > maxBytes) {
            throw UploadRejectedException.quotaExceeded(account);
        }

        String folderId = fileInfo.getFolderInfo().getId();
        Folder folder = findFolder(folderId);

        // Mounting is only tried when dynamic mounting is configured and the id is not blank; the
        // folder is looked up again only if mount reports success.
        if (folder == null
                && ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(controller)
                && StringUtils.isNotBlank(folderId)) {

            if (ServerPlugin.findInstance(controller).getFolderMounter().mount(FolderInfoFactory.lookupInstance(folderId))) {
                folder = findFolder(folderId);
            }
        }

        if (folder == null) {
            throw new FolderException(folderInfo, "not found");
        }


        // For a file not yet in the folder, the version comes from the given FileInfo and OID,
        // revision and tags stay null.
        int newVersion = fileInfo.getVersion();
        String reuseOid = null;
        String reuseRevision = null;
        String tags = null;

        // reuse tags and OID of an existing file
        FileInfo existingFile = folder.getFile(fileInfo);
        // An existing entry replaces fileInfo, so its relative name is used and its version rises
        // by one (for example 4 becomes 5), keeping its OID and tags.
        if (existingFile != null) {
            fileInfo = existingFile;
            newVersion = fileInfo.getVersion() + 1;
            reuseOid = existingFile.getOID();
            reuseRevision = null;
            tags = existingFile.getTags();
        }

        FileInfo secondCopy;
        // The new record names this server as the modifying member and the uploading account, uses
        // the current time, and takes its size from the temporary file.
        secondCopy = FileInfoFactory.unmarshallExistingFile(
                folder.getInfo(),
                fileInfo.getRelativeName(),
                reuseOid,
                deltaBytes,
                controller.getMySelf().getInfo(),
                accountInfo,
                new Date(),
                newVersion,
                reuseRevision,
                false,
                tags);

        // here all the work is done
        if (!folder.scanDownloadFile(secondCopy, file)) {
            // A failed scan is tracked as an event before the IOException is thrown, so the quota
            // recheck below does not run.
            AmplitudeTracker.getInstance().track(accountInfo, "file_upload_failed");
            throw new IOException("Problem uploading file. Unable to scan " + secondCopy.toDetailString());
        } else {
            String event = "file_uploaded_web";
            // The event name depends on the current web request: no request, or one not from the
            // Android app, counts as a web upload.
            if (SessionAuth.getRequest() != null && RequestUtils.isAndroidApp(SessionAuth.getRequest())) {
                event = "file_uploaded_android";
            }

            AmplitudeTracker.getInstance().track(accountInfo, event);

            // Check storage quota
            if (account != null ) {
                // Quota is checked again for the owner only after the file was scanned in; folders
                // without an owner skip it.
                new FolderQuotaHandler(controller).checkQuota(account);
            }
        }
    }

    /**
     * Returns null when the folder has no owner; throws when the owner's subscription is disabled
     * or no account details can be obtained, so every non-null result has details.
     */
    private AccountDetails loadAccountDetails(Controller controller, FolderInfo target) throws AccountDisabledException, StorageUnavailableException {
        // lookup account
        account = ServerServices.getInstance(controller).getAccountCache().findOwnerOfFolder(target);
        if (account == null) {
            return null;
        }

        if (account.getOSSubscription().isDisabled()) {
            throw UploadRejectedException.accountDisabled(account);
        }

        AccountDetails accountDetails = AccountDetailsFactory.getAccountDetails(controller, account);
        if (accountDetails == null) {
            throw UploadRejectedException.storageUnavailable(account);
        }
        return accountDetails;
    }

    /**
     * Returns null when the repository does not hold a folder with this id.
     */
    private Folder findFolder(String id) {
        return controller.getFolderRepository().getFolder(id);
    }

}
