/*
 * Records who locked a file and when: the file, the node and the account passed to the
 * constructor, plus the time at which the object was made. The fields are final, and the getters
 * hand them back as stored.
 */
package de.prinonor.powerfolder.disk;

import java.util.Date;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * A lock of a file: who (node and account) locked it and when.
 */
public class Lock {

    private final FileInfo fileInfo;
    private final MemberInfo memberInfo;
    private final AccountInfo accountInfo;
    /**
     * This is stamped at construction rather than taken from the caller, so it marks when this
     * object was built.
     */
    private final Date created = new Date();

    public Lock(FileInfo fileInfo, MemberInfo memberInfo, AccountInfo accountInfo) {
        this.fileInfo = fileInfo;
        this.memberInfo = memberInfo;
        this.accountInfo = accountInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        // Names the account when one is set, or else the node, so a lock without an account still
        // shows its holder.
        return "Lock of " + fileInfo + " by " + (accountInfo != null ? accountInfo : memberInfo);
    }
}
