/*
 * Turns the NTFS access control lists of folder directories into folder permissions. For each
 * folder it reads the ACL of the local base through java.nio and keeps, per principal, the highest
 * access mode found among its ALLOW entries. It then grants the matching permission to every group
 * with that name, or to the account found by username (optionally extended by configured
 * suffixes), and stores each changed group or account. importAcls applies this to every folder in
 * the repository.
 */
package de.prinonor.powerfolder.server.directory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Imports the access control lists of the folders' directories (NTFS) as folder permissions:
 * each user or group of the directory service allowed on a folder's directory gets read, read and
 * write, or admin permission (who may change the ACL) on the folder, if it has an account or
 * group here.
 */
public class LdapAclImporter extends PFComponent {

    /**
     * Supplies the username suffixes for account lookup and the server URL used in the log
     * message.
     */
    private final LDAPConfiguration configuration;

    public LdapAclImporter(Controller controller, LDAPConfiguration configuration) {
        super(controller);
        this.configuration = configuration;
    }

    /**
     * Imports the ACLs of all folders.
     */
    public void importAcls() {
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            importAclForFolder(folder);
        }
    }

    public void importAclForFolder(Folder folder) {
        // Files.getFileAttributeView returns null when the file system does not support ACL views,
        // so such folders are skipped.
        AclFileAttributeView view = Files.getFileAttributeView(folder
            .getLocalBase(), AclFileAttributeView.class);
        if (view == null) {
            logFine(folder + ": no access control list to import");
            return;
        }
        Map<UserPrincipal, AccessMode> modes = new HashMap<>();
        try {
            for (AclEntry entry : view.getAcl()) {
                // Only ALLOW entries grant anything; DENY, AUDIT and ALARM entries are ignored and
                // never lower a mode.
                if (entry.type() != AclEntryType.ALLOW) {
                    continue;
                }
                // Entries that grant no reading, writing or ACL change are skipped.
                AccessMode mode = modeOf(entry.permissions());
                if (mode == null) {
                    continue;
                }
                AccessMode known = modes.get(entry.principal());
                // When a principal has several allow entries, a mode replaces the kept one only if
                // it compares greater, so the outcome does not depend on entry order.
                if (known == null || mode.compareTo(known) > 0) {
                    modes.put(entry.principal(), mode);
                }
            }
        } catch (IOException e) {
            // If the ACL cannot be read, nothing is granted for this folder.
            logWarning(folder + ": unable to read access control list. " + e);
            return;
        }
        ServerServices services = ServerServices.getInstance(getController());
        int imported = 0;
        for (Map.Entry<UserPrincipal, AccessMode> e : modes.entrySet()) {
            FolderPermission permission = FolderPermission.get(folder.getInfo(),
                e.getValue());
            // The domain prefix is dropped before lookup, so groups and accounts are matched by
            // the bare name only.
            String name = nameOf(e.getKey());
            // GroupPrincipal extends UserPrincipal, so groups must be recognised first; every
            // stored group with that name is granted and counted.
            if (e.getKey() instanceof GroupPrincipal) {
                Collection<Group> groups = services.getGroupDAO().findByName(name);
                for (Group group : groups) {
                    group.grant(permission);
                    services.getGroupDAO().store(group);
                    imported++;
                }
            } else {
                // Other principals are looked up as accounts, and names without an account are
                // skipped silently.
                Account account = findAccount(services, name);
                if (account != null) {
                    account.grant(permission);
                    services.getAccountCache().store(account);
                    imported++;
                }
            }
        }
        // The count is one per group or account granted, not one per ACL entry.
        logFine(folder + ": imported " + imported + " permissions from "
            + configuration.getServerURL() + " users and groups");
    }

    /**
     * @return admin if the entry may change the ACL or owner, read/write if
     *         it may write data, read if it may read data, else null.
     */
    private static AccessMode modeOf(Set<AclEntryPermission> p) {
        // The strongest right is checked first, so an entry with READ_DATA and WRITE_ACL maps to
        // ADMIN, and one with READ_DATA and WRITE_DATA maps to READ_WRITE.
        if (p.contains(AclEntryPermission.WRITE_ACL)
            || p.contains(AclEntryPermission.WRITE_OWNER))
        {
            return AccessMode.ADMIN;
        }
        if (p.contains(AclEntryPermission.WRITE_DATA)
            || p.contains(AclEntryPermission.APPEND_DATA))
        {
            return AccessMode.READ_WRITE;
        }
        if (p.contains(AclEntryPermission.READ_DATA)) {
            return AccessMode.READ;
        }
        // For example, an entry with only EXECUTE yields null and is ignored by the caller.
        return null;
    }

    /**
     * @return the name without the domain (DOMAIN\name).
     */
    private static String nameOf(UserPrincipal principal) {
        String name = principal.getName();
        int i = name.lastIndexOf('\\');
        return i >= 0 ? name.substring(i + 1) : name;
    }

    private Account findAccount(ServerServices services, String name) {
        // The name is lowercased and tried as it is first, then with each configured suffix in
        // order, and the first match wins; for example, "User1" with the suffix " @Corp" also
        // tries "user1@corp".
        String n = name.toLowerCase();
        Account account = services.getAccountCache().findByUsername(n);
        if (account != null) {
            return account;
        }
        for (String suffix : configuration.getUsernameSuffixes()) {
            // Null or blank suffixes are skipped, so they never produce a lookup of the bare name
            // twice.
            if (suffix != null && !suffix.trim().isEmpty()) {
                account = services.getAccountCache().findByUsername(n
                    + suffix.trim().toLowerCase());
                if (account != null) {
                    return account;
                }
            }
        }
        // No account matched the bare name or any suffixed form.
        return null;
    }
}
