package de.prinonor.powerfolder.light;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

/**
 * Creates file infos: from files on disk, from stored values, or only to look a file up by name.
 */
public final class FileInfoFactory {

    private FileInfoFactory() {
    }

    /**
     * @return the relative name of the file in the folder, with "/" separators.
     */
    public static String toRelativeName(Folder folder, Path file) {
        Path base = folder.getLocalBase().toAbsolutePath().normalize();
        Path path = file.toAbsolutePath().normalize();
        Reject.ifFalse(path.startsWith(base), file + " is not in " + folder);
        return base.relativize(path).toString().replace('\\', '/');
    }

    private static String normalize(String relativeName) {
        String name = relativeName.replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * @return a file info that stands for the file of the relative name, to look it up.
     */
    public static FileInfo lookupInstance(FolderInfo folderInfo, String relativeName) {
        Reject.ifNull(folderInfo, "Folder info is null");
        Reject.ifNull(relativeName, "Relative name is null");
        FileInfo info = new FileInfo(folderInfo, normalize(relativeName), null, 0, null, null, null, 0,
            false, null, null);
        info.setLookupInstance(true);
        return info;
    }

    /**
     * @return a file info that stands for the file (or directory) on disk, to look it up.
     */
    public static FileInfo lookupInstance(Folder folder, Path file) {
        String relativeName = toRelativeName(folder, file);
        if (Files.isDirectory(file)) {
            DirectoryInfo info = lookupDirectory(folder.getInfo(), relativeName);
            return info;
        }
        return lookupInstance(folder.getInfo(), relativeName);
    }

    static DirectoryInfo lookupDirectory(FolderInfo folderInfo, String relativeName) {
        DirectoryInfo info = new DirectoryInfo(folderInfo, normalize(relativeName), null, null, null, null,
            0, false, null);
        info.setLookupInstance(true);
        return info;
    }

    /**
     * @return the info of a file that is new in the folder, read from disk.
     */
    public static FileInfo newFile(Folder folder, Path file, String oid, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, String hashes, boolean directory, String tags)
    {
        String relativeName = toRelativeName(folder, file);
        String fileOid = oid != null ? oid : IdGenerator.makeId();
        Date modified = lastModified(file);
        if (directory) {
            return new DirectoryInfo(folder.getInfo(), relativeName, fileOid, modifiedBy, modifiedByAccount,
                modified, 0, false, tags);
        }
        return new FileInfo(folder.getInfo(), relativeName, fileOid, size(file), modifiedBy, modifiedByAccount,
            modified, 0, false, hashes, tags);
    }

    /**
     * @return the next version of the file, as it is now on disk at the path; a deleted
     *         version keeps the size it had.
     */
    public static FileInfo modifiedFile(FileInfo original, Folder folder, Path file, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, String hashes)
    {
        String relativeName = toRelativeName(folder, file);
        boolean exists = Files.exists(file);
        FileInfo info;
        if (original.isDiretory()) {
            info = new DirectoryInfo(folder.getInfo(), relativeName, original.getOID(), modifiedBy,
                modifiedByAccount, exists ? lastModified(file) : new Date(), original.getVersion() + 1,
                !exists, original.getTags());
        } else {
            info = new FileInfo(folder.getInfo(), relativeName, original.getOID(),
                exists ? size(file) : original.getSize(),
                modifiedBy, modifiedByAccount, exists ? lastModified(file) : new Date(),
                original.getVersion() + 1, !exists, hashes, original.getTags());
        }
        info.setPrevious(original);
        return info;
    }

    /**
     * @return the file as it is stored (in a database or message).
     */
    public static FileInfo unmarshallExistingFile(FolderInfo folderInfo, String relativeName, String oid,
        long size, MemberInfo modifiedBy, AccountInfo modifiedByAccount, Date modifiedDate, int version,
        String hashes, boolean deleted, String tags)
    {
        return new FileInfo(folderInfo, normalize(relativeName), oid, size, modifiedBy, modifiedByAccount,
            modifiedDate, version, deleted, hashes, tags);
    }

    /**
     * @return the same version of the file with another modifying account, or the file itself if
     *         that account is the same.
     */
    public static FileInfo changeModifiedAccount(FileInfo file, AccountInfo account) {
        if (account == null || account.equals(file.getModifiedByAccount())) {
            return file;
        }
        if (file.isDiretory()) {
            return new DirectoryInfo(file.getFolderInfo(), file.getRelativeName(), file.getOID(),
                file.getModifiedBy(), account, file.getModifiedDate(), file.getVersion(), file.isDeleted(),
                file.getTags());
        }
        return new FileInfo(file.getFolderInfo(), file.getRelativeName(), file.getOID(), file.getSize(),
            file.getModifiedBy(), account, file.getModifiedDate(), file.getVersion(), file.isDeleted(),
            file.getHashes(), file.getTags());
    }

    private static Date lastModified(Path file) {
        try {
            return new Date(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            return new Date();
        }
    }

    private static long size(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
