/*
 * Finds and deletes file links with Hibernate criteria. Every finder passes a lambda to the
 * private query helper, which opens a transactional session and joins folderInfo under the alias
 * folderInfo. The helper then applies the lambda, copies the result, commits, and on a runtime
 * exception rolls back and rethrows. The bulk deletes first find the links through these finders,
 * then remove them in one separate transaction in deleteAll.
 */
package de.prinonor.powerfolder.server.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;

/**
 * Stores the file links in the database and finds them by file, folder, name and creator.
 */
public class ServerPolicyDAOImpl extends AbstractHibernateDAO<FileLink>
    implements FileLinkDAO
{

    public ServerPolicyDAOImpl(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(FileLink object) {
        return object.getId();
    }

    /**
     * @return the link with the id, null if none.
     */
    public FileLink findById(String id) {
        return load(id);
    }

    @Override
    public FileLink findByFileInfo(FileInfo fileInfo) {
        // Matches on folder id and relative name. Null if nothing matches; with several matches,
        // the first of the unordered result is returned.
        List<FileLink> links = query(crit -> {
            crit.add(Restrictions.eq("folderInfo.id", fileInfo.getFolderInfo()
                .getId()));
            crit.add(Restrictions.eq("relativeName", fileInfo.getRelativeName()));
        });
        return links.isEmpty() ? null : links.get(0);
    }

    @Override
    public Collection<FileLink> findAllByFolder(FolderInfo folderInfo) {
        return query(crit -> crit.add(Restrictions.eq("folderInfo.id",
            folderInfo.getId())));
    }

    @Override
    public Collection<FileLink> findByFolderAndName(FolderInfo folderInfo,
        String filterName)
    {
        return query(crit -> {
            crit.add(Restrictions.eq("folderInfo.id", folderInfo.getId()));
            // A null or blank filter adds no name condition, so every link of the folder comes
            // back.
            if (filterName != null && !filterName.trim().isEmpty()) {
                // Case-insensitive substring match: the filter is trimmed and passed through
                // encodeParameter, then MatchMode.ANYWHERE wraps it in wildcards, so "rep" finds
                // "Report.pdf".
                crit.add(Restrictions.ilike("relativeName", encodeParameter(
                    filterName.trim()), MatchMode.ANYWHERE));
            }
        });
    }

    @Override
    public FileLink findFirstByFolder(FolderInfo folderInfo) {
        List<FileLink> links = query(crit -> {
            crit.add(Restrictions.eq("folderInfo.id", folderInfo.getId()));
            // Oldest first and limited to one row, so this returns the link created earliest in
            // the folder.
            crit.addOrder(Order.asc("creationDate"));
            crit.setMaxResults(1);
        });
        return links.isEmpty() ? null : links.get(0);
    }

    @Override
    public Collection<FileLink> findAllByAccount(Account account) {
        return query(crit -> crit.add(Restrictions.eq("creator.oid", account
            .getOID())));
    }

    /**
     * @return the links in the folders of the filter whose file name contains
     *         its query (ignoring case).
     */
    @Override
    public List<FileLink> findFiltered(FileLinkFilterModel filter) {
        return query(crit -> {
            Collection<FolderInfo> folders = filter.getFolders();
            if (folders != null) {
                // A null folder collection leaves folders unrestricted. An empty one matches no
                // folder, so the always-false 1=0 returns nothing.
                if (folders.isEmpty()) {
                    crit.add(Restrictions.sqlRestriction("1=0"));
                } else {
                    // Builds one OR of id equalities: folders A and B give folderInfo.id = A or
                    // folderInfo.id = B.
                    Disjunction any = Restrictions.disjunction();
                    for (FolderInfo folder : folders) {
                        any.add(Restrictions.eq("folderInfo.id", folder.getId()));
                    }
                    crit.add(any);
                }
            }
            String q = filter.getQuery();
            if (q != null && !q.trim().isEmpty()) {
                crit.add(Restrictions.ilike("relativeName", encodeParameter(q
                    .trim()), MatchMode.ANYWHERE));
            }
            // Sorted by file name; findFirstByFolder orders by creation date, and the other
            // finders add no order.
            crit.addOrder(Order.asc("relativeName"));
        });
    }

    @Override
    public void deleteAll(Collection<FileLink> fileLinks) {
        Session session = sProvider.openTransactionalSession();
        try {
            for (FileLink link : fileLinks) {
                // Each link is reloaded in this session, and one already gone is skipped rather
                // than failing the batch. All deletes commit or roll back together.
                Object stored = session.get(FileLink.class, link.getId());
                if (stored != null) {
                    session.delete(stored);
                }
            }
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public void deleteByAccount(Account account) {
        // The lookup and the delete run in two separate sessions, so a link added between them is
        // not deleted.
        deleteAll(findAllByAccount(account));
    }

    @Override
    public void deleteByFolder(FolderInfo folderInfo) {
        deleteAll(findAllByFolder(folderInfo));
    }

    @Override
    public void deleteByFileInfo(FileInfo fileInfo) {
        FileLink link = findByFileInfo(fileInfo);
        if (link != null) {
            delete(link);
        }
    }

    private interface Query {
        void apply(Criteria criteria);
    }

    private List<FileLink> query(Query query) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FileLink.class);
            // Created before the lambda runs, so the finders' folderInfo.id restrictions have a
            // joined alias to refer to.
            crit.createAlias("folderInfo", "folderInfo");
            query.apply(crit);
            @SuppressWarnings("unchecked")
            List<FileLink> found = new ArrayList<>(crit.list());
            sProvider.commitSession(session);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
