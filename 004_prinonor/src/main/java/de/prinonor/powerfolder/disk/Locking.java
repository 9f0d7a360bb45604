package de.prinonor.powerfolder.disk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * The locks of the files of all folders of the repository.
 */
public class Locking {

    private final Map<FileInfo, Lock> locks = new ConcurrentHashMap<>();

    /**
     * @return the lock of the file, or null if it is not locked.
     */
    public Lock getLock(FileInfo fileInfo) {
        return locks.get(fileInfo);
    }

    /**
     * Locks the file; the same account may lock it again.
     *
     * @return true if locked, false if someone else holds the lock.
     */
    public boolean lock(FileInfo fileInfo, MemberInfo member, AccountInfo account) {
        Lock lock = new Lock(fileInfo, member, account);
        Lock existing = locks.putIfAbsent(lock.getFileInfo(), lock);
        if (existing == null) {
            return true;
        }
        if (account != null && account.equals(existing.getAccountInfo())) {
            locks.put(lock.getFileInfo(), lock);
            return true;
        }
        return false;
    }

    /**
     * @return true if the file was locked.
     */
    public boolean unlock(FileInfo fileInfo) {
        return locks.remove(fileInfo) != null;
    }

    /**
     * @return true if the file is locked (someone edits it).
     */
    public boolean isEditing(FileInfo fileInfo) {
        return getLock(fileInfo) != null;
    }

}
