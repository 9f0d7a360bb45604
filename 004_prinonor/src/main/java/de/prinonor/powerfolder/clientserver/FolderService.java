/*
 * Declares the folder operations of the server. These cover creating, renaming, removing, leaving
 * and replicating folders, plus sync profiles and archive mode and history. It also covers
 * invitations, file and download links, upload forms, encryption, size and statistic queries, and
 * checks of where a folder is hosted or stored. Most methods take a FolderInfo to name the folder
 * and leave the lookup to the implementation.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.ArchiveMode;

/**
 * The service of the folders of the server: create, remove, rename and replicate them, their
 * archive, file links, invitations and where they are hosted.
 */
public interface FolderService {
    /**
     * Three overloads; each adds parameters to the one before it: a sync profile, then a base path
     * and a secret flag.
     */
    void createFolder(FolderInfo folderInfo);

    void createFolder(FolderInfo folderInfo, SyncProfile syncProfile);

    void createFolder(FolderInfo folderInfo, SyncProfile syncProfile, Path folderBase,
        boolean secret);

    boolean renameFolder(FolderInfo foInfo, String newDirName);

    /**
     * The second overload adds a sendNow flag; this one leaves the choice to the implementation.
     */
    void sendInvitationEmail(SendInvitationEmail sendInvitationEmail);

    void sendInvitationEmail(SendInvitationEmail sendInvitationEmail, boolean sendNow);

    void inviteUser(Invitation invitation, String userId);

    /**
     * Builds an Invitation from a permission; sendInvitation or inviteUser then deliver it.
     */
    Invitation createInvitation(FolderPermission permission);

    void sendInvitation(Invitation invitation, boolean sendNow);

    /**
     * The three-argument overload adds a flag that decides whether permissions are updated as
     * well.
     */
    void removeFolder(FolderInfo folderInfo, boolean deleteContent);

    void removeFolder(FolderInfo folderInfo, boolean deleteContent, boolean updatePermissions);

    void leaveFolder(FolderInfo folderInfo);

    /**
     * Takes the number of archive versions to keep, as setArchiveMode(FolderInfo, int) does.
     */
    void replicateFolder(FolderInfo folderInfo, int archiveVersions, boolean secure);

    SyncProfile getSyncProfile(FolderInfo folderInfo);

    void setSyncProfile(FolderInfo folderInfo, SyncProfile syncProfile);

    void setSyncProfileOfAllFolders(SyncProfile syncProfile);

    void setDefaultSynchronizedFolder(FolderInfo folderInfo);

    Collection<MemberInfo> getHostingServers(FolderInfo... folderInfos);

    boolean hasDeletedContents(FolderInfo folderInfo);

    List<FileInfo> getArchivedFilesInfos(FileInfo fInfo);

    /**
     * Both restore overloads take an archived FileInfo and return the restored one. The target is
     * chosen either by a copy flag or by an explicit relative name, and both may throw
     * IOException.
     */
    FileInfo restore(FileInfo aInfo, boolean asNewCopy) throws IOException;

    FileInfo restore(FileInfo aInfo, String asRelativeName) throws IOException;

    /**
     * One overload takes only a version count; the other takes an ArchiveMode and a history value.
     */
    void setArchiveMode(FolderInfo folderInfo, int archiveVersions);

    void setArchiveMode(FolderInfo folderInfo, ArchiveMode archiveMode, int archiveHistory);

    ArchiveMode getArchiveMode(FolderInfo folderInfo);

    int getVersionsPerFile(FolderInfo folderInfo);

    /**
     * purgeArchive clears a whole folder's archive, purgeFromArchive clears one file's entries;
     * both report the outcome as a boolean.
     */
    boolean purgeArchive(FolderInfo folderInfo);

    boolean purgeFromArchive(FileInfo fileInfo);

    /**
     * The password is passed as a char array, not a String.
     */
    String prepareFileLink(FolderInfo folderInfo, String name, String message, char[] password,
        Date expirationDate);

    boolean isEncrypted(FolderInfo folderInfo);

    boolean encrypt(FolderInfo folderInfo, Account account);

    /**
     * These five predicates each test a different place a folder may be hosted or stored, so they
     * are not interchangeable.
     */
    boolean isHostedOnThisServer(FolderInfo folderInfo);

    boolean isHostedOnThisService(FolderInfo folderInfo);

    boolean isHostedInFederation(FolderInfo folderInfo);

    boolean isHostedInCloud(FolderInfo folderInfo);

    boolean isStoredInCloud(FolderInfo info);

    String getWebDAVURL(FolderInfo folderInfo);

    String getOwnerDisplayname(FolderInfo folderInfo);

    String getDownloadLink(FileInfo fileInfo);

    String getFileLink(FileInfo fileInfo);

    void removeFileLink(FileInfo fileInfo);

    /**
     * Takes a collection of folders and returns one array of long values.
     */
    long[] calculateSizes(Collection<FolderInfo> foInfos);

    /**
     * Cloud and local statistics both map each requested folder to its FolderStatisticInfo.
     */
    Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(Collection<FolderInfo> folderInfos);

    Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(Collection<FolderInfo> foInfos);

    /**
     * isStoragePathCorrect tests the path for an owner; correctStoragePath adjusts it, and its
     * doIO flag decides whether disk operations run.
     */
    boolean isStoragePathCorrect(FolderInfo folderInfo, Account owner);

    void correctStoragePath(FolderInfo folderInfo, Account owner, boolean doIO);

    List<FileLink> getAll(FileLinkFilterModel filterModel);

    String getUploadForm(FolderInfo folderInfo);

    /**
     * The upload form is kept as a JSON string and read back with getUploadForm.
     */
    void storeUploadForm(FolderInfo folderInfo, String json);

    void logDiffFiles(FolderInfo folderInfo, MemberInfo member1, MemberInfo member2);
}
