/*
 * Stores and queries ServerInfo records, separating servers that have a node (a MemberInfo) from
 * federated services that have none. store saves the node through the MemberInfoDAO before saving
 * the server itself. delete first removes everything tied to a federated service: tokens,
 * accounts, folder permissions and folder settings. It then removes member infos, then the server
 * row. Listing queries are cacheable and run in a session of their own that is closed in a finally
 * block, and getIdOfClass fills in a missing id on the object before returning it.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.MemberInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

public class ServerInfoDAOImpl extends AbstractHibernateDAO<ServerInfo>
    implements ServerInfoDAO
{
    /**
     * Sort key for the node's nickname, so the node-bearing listings come back in alphabetical
     * order by nick.
     */
    private static final String NODE_NICK = "node.nick";
    private static final String NODE_ID = "node.id";

    public ServerInfoDAOImpl(ServerServices s) {
        super(s);
    }

    @Override
    public List<ServerInfo> findAll() {
        Session s = sProvider.openSession();
        try {
            Query q = s
                .createQuery("FROM ServerInfo ORDER BY " + NODE_NICK + " ASC");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.closeSession(s);
        }
    }

    @Override
    public void store(ServerInfo server) {
        // The node is handled before the server, so the server row can refer to a member record
        // that already exists.
        MemberInfoDAO memberDAO = dProvider.getMemberInfoDAO();
        MemberInfo node = server.getNode();
        if (node != null) {
            // A node without a connect address is only inserted when no member with its id exists
            // yet. An existing member is left unchanged, so its stored address is not replaced by
            // an empty one. The warnings appear only when INTERNAL_USE is enabled.
            if (node.getConnectAddress() == null) {
                if (memberDAO.findById(node.id) == null) {
                    if (Feature.INTERNAL_USE.isEnabled()) {
                        logWarning(node
                            + ": Storing ServerInfo with empty connect address",
                            new StackDump());
                    }
                    memberDAO.store(node);
                } else if (Feature.INTERNAL_USE.isEnabled()) {
                    logWarning(node
                        + ": NOT Updating ServerInfo with empty connect address",
                        new StackDump());
                }

            } else {
                memberDAO.store(node);
            }
        }
        // The server is stored whatever happened to its node, including when it has no node at
        // all.
        super.store(server);
    }

    @Override
    protected String getIdOfClass(ServerInfo server) {
        // A server lacking an id gets one through migrateId, which changes the passed object; the
        // resulting id is the persistence key.
        if (server.getId() == null) {
            server.migrateId();
        }
        return server.getId();
    }

    // Specialized ***********************************************************

    @Override
    public List<ServerInfo> findWithNode() {
        Session s = sProvider.openSession();
        try {
            Query q = s
                .createQuery("FROM ServerInfo WHERE node IS NOT NULL ORDER BY "
                    + NODE_NICK + " ASC");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.closeSession(s);
        }
    }

    @Override
    public List<ServerInfo> findWithoutNode() {
        Session s = sProvider.openSession();
        try {
            Query q = s
                .createQuery("FROM ServerInfo WHERE node IS NULL");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.closeSession(s);
        }
    }

    @Override
    public List<ServerInfo> findValidatedFederationServices() {
        Session s = sProvider.openSession();
        try {
            // A federated service counts as validated only when both validation timestamps,
            // received and sent, are set.
            Query q = s
                .createQuery("FROM ServerInfo WHERE node IS NULL "
                    + "AND validationReceived IS NOT NULL "
                    + "AND validationSend IS NOT NULL");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.closeSession(s);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ServerInfo findByWebUrl(String webUrl) {
        Reject.ifNull(webUrl, "String is null");
        Session s = sProvider.openSession();
        try {
            Criteria c = s.createCriteria(ServerInfo.class)
                .add(Restrictions.isNull("node"))
                .add(Restrictions.eq("webUrl", webUrl.trim().toLowerCase()));
            c.setCacheable(true);
            return uniqueResult(c);
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        } finally {
            sProvider.closeSession(s);
        }
    }

    @Override
    public Date getLastUpTime(@NotNull String id) {
        Session s = sProvider.openSession();
        try {
            Criteria c = s.createCriteria(ServerInfo.class)
                .add(Restrictions.eq("id", id))
                .setProjection(Projections.property("lastUpTime"));
            c.setCacheable(true);
            Date date = (Date) c.uniqueResult();
            // A missing server and a null lastUpTime both give the epoch, new Date(0), so callers
            // never receive null.
            return date != null ? date : new Date(0);
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        } finally {
            sProvider.closeSession(s);

        }
    }

    @Override
    public synchronized void delete(ServerInfo server) {
        Session s = sProvider.openSession();
        try {
            // Delete federation permissions
            if (server.isFederatedService()) {
                dProvider.getTokenDAO().deleteByService(
                    server.getId());
                dProvider.getAccountDAO().deleteByServer(server);
                dProvider.getAccountDAO().deleteTokensByServer(server);

                // Remove create/owner rights of folders
                Collection<FolderSettings> foldersInFed = dProvider
                    .getFolderSettingsDAO().findByServer(server);
                for (FolderSettings settingInFed : foldersInFed) {
                    // Folder settings that are not marked as stored in the federation are skipped
                    // and keep their permissions.
                    if (!settingInFed.isStoredInFederation()) {
                        logWarning(settingInFed.getFolder()
                            + ": should be in federation. "
                            + "not removing permissions to it.");
                        continue;
                    }
                    // Revoke all permissions to folder
                    Collection<Account> accs = dProvider.getAccountDAO()
                        .findAllByFolder(settingInFed.getFolder());
                    for (Account acc : accs) {
                        // Each account and group that loses rights is stored again at once, so the
                        // revocation is persisted.
                        acc.revokeAllFolderPermission(settingInFed.getFolder());
                        dProvider.getAccountDAO().store(acc);
                    }
                    Collection<Group> grps = dProvider.getGroupDAO()
                        .findWithFolderPermission(settingInFed.getFolder());
                    for (Group grp : grps) {
                        grp.revokeAllFolderPermissions(settingInFed
                            .getFolder());
                        dProvider.getGroupDAO().store(grp);
                    }

                }

                // The settings are deleted only after the permissions on their folders have been
                // revoked.
                dProvider.getFolderSettingsDAO().deleteByServerInfo(server);

            }
            dProvider.getMemberInfoDAO().deleteByServerInfo(server);
            // The server is reloaded by id, and the loaded instance, not the caller's object, is
            // passed to the base delete.
            ServerInfo server2 = findById(server.getId());
            super.delete(server2);
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        } finally {
            sProvider.closeSession(s);
        }

    }

    @Override
    public ServerInfo findByID(String id) {
        return super.findById(id);
    }
}
