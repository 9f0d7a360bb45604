/*
 * Finds and deletes folder invitations. Every finder goes through query, which opens a
 * transactional session and creates a criteria on Invitation with the folder aliased as "f". It
 * then lets a callback add restrictions, copies the result and commits, rolling back and
 * rethrowing on runtime errors. Each delete first runs such a query, then removes the found
 * invitations one by one through the inherited delete.
 */
package de.prinonor.powerfolder.server.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.InvitationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Stores the invitations to folders in the database. An invitation belongs to an account if its
 * recipient is the username or one of the emails of the account (ignoring case).
 */
public class ServerOrganizationDAO extends AbstractHibernateDAO<Invitation>
    implements InvitationDAO
{

    public ServerOrganizationDAO(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(Invitation object) {
        // Invitations are keyed by their OID.
        return object.getOID();
    }

    /**
     * @return the invitation with the OID, null if none.
     */
    public Invitation findByOID(String oid) {
        return load(oid);
    }

    @Override
    public int countByAccount(Account account) {
        // The count is the size of the full findByAccount result, so it follows the same recipient
        // rules.
        return findByAccount(account).size();
    }

    @Override
    public Collection<Invitation> findByAccount(Account account) {
        return query(crit -> crit.add(recipientOf(account)));
    }

    @Override
    public Collection<Invitation> findSentBy(Account account) {
        // The sender is compared to the account's username without regard to case.
        return query(crit -> crit.add(Restrictions.eq("sender", account
            .getUsername()).ignoreCase()));
    }

    @Override
    public Collection<Invitation> findByFolder(FolderInfo folderInfo) {
        // "f.id" depends on the folder alias that query creates before applying the callback.
        return query(crit -> crit.add(Restrictions.eq("f.id", folderInfo
            .getId())));
    }

    @Override
    public Collection<Invitation> findAllInvitations() {
        // An empty callback adds no restriction, so every invitation reachable through the folder
        // join is returned.
        return query(crit -> {
        });
    }

    @Override
    public boolean existsFor(FolderInfo folderInfo, String username) {
        // A null username answers false without opening a session.
        if (username == null) {
            return false;
        }
        return !query(crit -> {
            crit.add(Restrictions.eq("f.id", folderInfo.getId()));
            // The username is trimmed and compared ignoring case, so " Bob " matches a recipient
            // stored as "bob".
            crit.add(Restrictions.eq("recipient", username.trim()).ignoreCase());
        }).isEmpty();
    }

    /**
     * Deletes the invitations to and from the account.
     */
    @Override
    public void deleteByAccount(Account account) {
        List<Invitation> found = query(crit -> {
            // The recipient disjunction is extended with the sender, so one query finds
            // invitations the account received or sent.
            Disjunction any = recipientOf(account);
            any.add(Restrictions.eq("sender", account.getUsername())
                .ignoreCase());
            crit.add(any);
        });
        // The deletes run after the query's session has committed, each as a separate inherited
        // delete.
        deleteAll(found);
    }

    @Override
    public void deleteByServer(ServerInfo serverInfo) {
        deleteAll(query(crit -> {
            // The server is joined as "s" to restrict by its id; the folder alias from query is
            // still present.
            crit.createAlias("server", "s");
            crit.add(Restrictions.eq("s.id", serverInfo.getId()));
        }));
    }

    @Override
    public void deleteByFolder(FolderInfo folderInfo) {
        deleteAll(findByFolder(folderInfo));
    }

    /**
     * Builds an OR of case-insensitive equalities: one for the username plus one per email, so the
     * username bob with two emails yields three alternatives.
     */
    private static Disjunction recipientOf(Account account) {
        Disjunction any = Restrictions.disjunction();
        any.add(Restrictions.eq("recipient", account.getUsername()).ignoreCase());
        for (String email : account.getEmails()) {
            any.add(Restrictions.eq("recipient", email).ignoreCase());
        }
        return any;
    }

    private void deleteAll(Collection<Invitation> invitations) {
        for (Invitation invitation : invitations) {
            delete(invitation);
        }
    }

    private interface Query {
        void apply(Criteria criteria);
    }

    /**
     * Shared by all finders; the callback sees a criteria that already has the folder alias.
     */
    private List<Invitation> query(Query query) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Invitation.class);
            // createAlias joins with an inner join by default, so only invitations that have a
            // folder are returned by any finder here.
            crit.createAlias("folder", "f");
            query.apply(crit);
            @SuppressWarnings("unchecked")
            List<Invitation> found = new ArrayList<>(crit.list());
            sProvider.commitSession(session);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
