/*
 * Saves the permissions that accounts and groups hold on one folder into a small CSV file in a
 * backup directory. export gathers the folder's owner, its member accounts and the groups with
 * permission on it from the ServerServices caches and DAO. It then passes them to
 * writePermissions, which builds the file name from the folder name and owner and replaces any
 * earlier file. writePermissions writes a header and one line per account or group that has a
 * recorded permission. Runtime errors in export and IO errors in writePermissions are logged as
 * warnings rather than thrown.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;

/**
 * Writes folder permission information to a CSV file.
 */
public class FolderPermissionExport extends Loggable {

    /**
     * Source of the account cache and group DAO used to look up who holds permissions on the
     * folder.
     */
    private final ServerServices daoProvider;

    public FolderPermissionExport(ServerServices daoProvider) {
        // Null provider is refused here, so export can dereference it without checks.
        Reject.ifNull(daoProvider, "daoProvider");
        this.daoProvider = daoProvider;
    }

    public void export(FolderInfo folder, Path backupDir)
    {
        // Backup folder permissions
        Account owner = daoProvider.getAccountCache().findOwnerOfFolder(folder);
        // Members and groups are loaded before writing; each is checked later for an actual
        // permission entry.
        Collection<Account> allMembers = daoProvider.getAccountCache().findAllByFolder(folder);
        Collection<Group> groups = daoProvider.getGroupDAO().findWithFolderPermission(folder);

        // RuntimeExceptions from writing, including the null rejections, are logged with the
        // folder and not rethrown.
        try {
            writePermissions(backupDir, folder, owner, allMembers, groups);
        } catch (RuntimeException e) {
            logWarning(folder + ": Error while saving permission information. " + e, e);
        }
    }

    /**
     * Write out folder permissions to CSV file.
     * #FolderId: <FolderId>
     * #Username,ID,Permission
     * <Username>,<AccountId>,<PermissionMode>
     * Group <Groupname>,<GroupId>,<PermissionMode>
     */
    private void writePermissions(Path backupDir,
                                  FolderInfo folder,
                                  Account owner,
                                  Collection<Account> allMembers,
                                  Collection<Group> groups)
    {
        // backupDir and folder must be non-null; owner may be null and then yields "no_owner" in
        // the name.
        Reject.ifNull(backupDir, "backupDir");
        Reject.ifNull(folder, "folder");

        // File name example: folder "Docs" owned by "alice" gives Members_Docs_alice.csv, while a
        // folder without an owner gives Members_Docs_no_owner.csv. Invalid characters are stripped
        // from the base name before ".csv" is appended.
        Path path = backupDir.resolve(PathUtils.removeInvalidFilenameChars(
                "Members_" + folder.getLocalizedName() + "_"
                        + ((owner != null) ? owner.getUsername() : "no_owner")) + ".csv").toAbsolutePath();
        try {
            Files.createDirectories(path);
        } catch (FileAlreadyExistsException e) {
            // Ignore
        } catch (IOException e) {
            logWarning("Could not create directory for file " + path + ". " + e);
        }
        // Two header lines, each starting with "#": the folder ID, then the column names.
        String header =
                "#FolderId: " + folder.getId() + "\n#Username,ID,Permission\n";

        logFine("Start writing permission information to " + path.toString());

        // Delete the existing file before writing the current state
        try {
            // Removes the previous export so the file holds only the current state; if deletion
            // fails, the warning is logged and writing still goes ahead.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logWarning("Could not delete existing permission file " + path + " for updating process. " + e);
        }

        // CREATE with TRUNCATE_EXISTING also empties any file left behind by a failed delete;
        // try-with-resources closes the channel on every path.
        try (FileChannel fileChannel = FileChannel.open(path,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {

            fileChannel.write(ByteBuffer.wrap(header.getBytes()));

            // All members
            for (Account member : allMembers) {
                // A member with no permission entry for this folder is skipped with a warning, so
                // no line is written for them.
                FolderPermission fp = member.getPermissionFor(folder);
                if (fp == null) {
                    logWarning(folder + ": While deleting folder: " + member +
                            " should have permission but information is missing.");
                } else {
                    // Writes one line in the form username,accountOID,mode, ending with a newline.
                    fileChannel.write(ByteBuffer.wrap(member.getUsername().getBytes()));
                    fileChannel.write(ByteBuffer.wrap(",".getBytes()));
                    fileChannel.write(ByteBuffer.wrap(member.getOID().getBytes()));
                    fileChannel.write(ByteBuffer.wrap(",".getBytes()));
                    fileChannel.write(ByteBuffer.wrap(fp.getMode().toString().getBytes()));
                    fileChannel.write(ByteBuffer.wrap("\n".getBytes()));
                }
            }

            // Groups
            for (Group group : groups) {
                // Groups follow the same rule; lines are prefixed with "Group " so they can be
                // told apart from account lines.
                FolderPermission fp = group.getPermissionFor(folder);
                if (fp == null) {
                    logWarning(folder + ": While deleting folder: " + group +
                            " should have permission but information is missing.");
                } else {
                    fileChannel.write(ByteBuffer.wrap("Group ".getBytes()));
                    fileChannel.write(ByteBuffer.wrap(group.getName().getBytes()));
                    fileChannel.write(ByteBuffer.wrap(",".getBytes()));
                    fileChannel.write(ByteBuffer.wrap(group.getOID().getBytes()));
                    fileChannel.write(ByteBuffer.wrap(",".getBytes()));
                    fileChannel.write(ByteBuffer.wrap(fp.getMode().toString().getBytes()));
                    fileChannel.write(ByteBuffer.wrap("\n".getBytes()));
                }
            }
            logFine("Permission information for " + folder.toString() + " stored to " + path.toString());
        } catch (IOException e) {
            logWarning("Writing file " + path.toString() + " failed. " + e);
        }
    }

}
