package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply to an AccountInfoRequest: its status and, for the logged in account, the account with
 * its open invitations, the host of the web interface of each of its folders, its space and the
 * name of its organization.
 */
public class AccountInfoReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private Account account;
    /** The permissions the account is invited to */
    private Collection<FolderPermission> invitations;
    /** The host of the web interface of each folder, by folder id */
    private Map<String, String> serverWebURLs;
    /** The time the account icon was last changed, 0 if none */
    private long iconRevision;
    /** The bytes used, without the archive */
    private long usedSpace;
    /** The bytes used by the archive */
    private long archiveSpace;
    /** The bytes still free */
    private long freeSpace;
    /** The most folders the account may have, -1 for no limit */
    private int maxFolders;
    /** The name of the organization of the account, null if none */
    private String organizationName;

    public AccountInfoReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public AccountInfoReply(String requestCode, StatusCode statusCode, Account account,
        Collection<FolderPermission> invitations, Map<String, String> serverWebURLs,
        long iconRevision, long usedSpace, long archiveSpace, long freeSpace, int maxFolders,
        String organizationName)
    {
        super(requestCode, statusCode);
        this.account = account;
        this.invitations = invitations != null ? new ArrayList<>(invitations) : null;
        this.serverWebURLs = serverWebURLs != null ? new HashMap<>(serverWebURLs) : null;
        this.iconRevision = iconRevision;
        this.usedSpace = usedSpace;
        this.archiveSpace = archiveSpace;
        this.freeSpace = freeSpace;
        this.maxFolders = maxFolders;
        this.organizationName = organizationName;
    }
}
