/*
 * Implements the FolderSettings queries on top of the Hibernate base DAO: lookups by ID, server,
 * account, base path and web filter, row counts, bulk HQL updates and deletes, and per-folder
 * storage statistics. Most methods take a session from the SessionProvider and commit it on
 * success or in a finally block, rolling back on failure. Several update and delete methods turn a
 * failure into a logged warning and a -1 return instead of an exception. store writes the folder's
 * FolderInfo through the FolderInfoDAO before the settings themselves. Storage totals for a set of
 * folder IDs are kept briefly in a SimpleCache, so repeated requests within its lifetime skip the
 * database.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.FolderSettingsQueries;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class FolderSettingsDAOImpl extends BaseHibernateDAO<FolderSettings>
    implements FolderSettingsQueries
{
    /**
     * Largest number of IDs put into one IN clause by findByIds; longer ID lists are queried in
     * several batches.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Holds summed used and archived storage per requested ID array, built with a five-second
     * lifetime; only getUsedAndArchivedStorage fills and invalidates it.
     */
    private final SimpleCache<String[], long[]> statisticsCache = new SimpleCache<>(
        5, TimeUnit.SECONDS);

    public FolderSettingsDAOImpl(ControllerServices dProvider)
    {
        super(dProvider);
    }

    // General ****************************************************************

    @Override
    public void store(FolderSettings folderSettings)
    {
        FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();
        Session session = sProvider.getSession();
        try {
            // Store the folder info first
            folderInfoDAO.store(folderSettings.getFolder());
            // super.store retries on MySQL deadlocks and stamps Auditable settings with creation
            // or modification data.
            super.store(folderSettings);

            if (isFine()) {
                logFine("Stored: " + folderSettings);
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            logWarning("Unable to store folder settings " + folderSettings
                + ". " + e);
            sProvider.rollback(session);
        }
    }

    @Override
    protected String getIdOfClass(FolderSettings settings)
    {
        return settings.getId();
    }

    // Simple queries *********************************************************

    @Override
    public Collection<FolderSettings> findByServer(ServerInfo serverInfo)
    {
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            // A null server selects only settings attached to no server, not all settings.
            if (serverInfo != null) {
                criteria.add(Restrictions.eq("server", serverInfo));
            } else {
                criteria.add(Restrictions.isNull("server"));
            }
            criteria.setCacheable(true);
            return criteria.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<FolderSettings> findByAccount(@NotNull Account account,
        ServerInfo serverInfo)
    {
        Reject.ifNull(account, "Account");
        // An account without folders returns an empty list without opening a session, which also
        // keeps an empty IN list out of the query.
        if (account.getFolders().isEmpty()) {
            return Collections.emptyList();
        }

        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            if (serverInfo != null) {
                criteria.add(Restrictions.eq("server", serverInfo));
            } else {
                criteria.add(Restrictions.isNull("server"));
            }
            List<String> folderIDs = new ArrayList<>(
                account.getFolders().size());
            for (FolderInfo folderInfo : account.getFolders()) {
                folderIDs.add(folderInfo.getId());
            }
            // The account's folder IDs are matched against the settings' own id.
            criteria.add(Restrictions.in("id", folderIDs));
            criteria.setCacheable(true);
            return criteria.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public boolean isStoredInCloud(FolderInfo folderInfo)
    {
        FolderSettings folderSettings = findById(folderInfo.id);
        // A folder with no settings row counts as not stored in the cloud; the federation check
        // below follows the same rule.
        return folderSettings != null && folderSettings.isStoredInCloud();
    }
    @Override
    public boolean isStoredInFederation(FolderInfo folderInfo)
    {
        FolderSettings folderSettings = findById(folderInfo.id);
        return folderSettings != null && folderSettings.isStoredInFederation();
    }

    @Override
    public Collection<FolderSettings> findByIds(String... ids)
    {
        if (ids.length == 0) {
            return new ArrayList<>();
        }

        Session session = sProvider.getSession();
        try {

            // Split the query
            if (ids.length <= BATCH_SIZE) {
                return findByIdsWithSession(session, ids);
            }

            // Perform more than one request
            List<String[]> splitted = Util.splitArray(ids, BATCH_SIZE);

            List<FolderSettings> allSettings = new ArrayList<>(ids.length);
            for (String[] batch : splitted) {
                allSettings.addAll(findByIdsWithSession(session, batch));
            }
            return allSettings;
        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * Runs the IN query on a session the caller owns and neither commits nor rolls it back; an
     * empty array returns an empty list without querying.
     */
    public Collection<FolderSettings> findByIdsWithSession(Session session,
        String... ids)
    {
        if (ids.length == 0) {
            return new ArrayList<>();
        }
        Criteria criteria = session.createCriteria(FolderSettings.class);
        criteria.add(Restrictions.in("id", ids));
        criteria.setCacheable(true);
        return criteria.list();
    }

    // Statistics *************************************************************

    @Override
    public int count()
    {
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            criteria.setCacheable(true);
            // The rowCount projection returns one row holding a Number, whose int value is the
            // count.
            int count = ((Number) criteria.list().get(0)).intValue();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByServerExcluding(ServerInfo serverInfo,
        String excludedFolderID)
    {
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            criteria.add(Restrictions.eq("server", serverInfo));
            // A null excluded ID counts every settings row of the server.
            if (excludedFolderID != null) {
                criteria.add(Restrictions.ne("id", excludedFolderID));
            }
            criteria.setCacheable(true);
            int count = ((Number) criteria.list().get(0)).intValue();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByBasePathPrefix(StoragePath prefixPath)
    {
        Reject.ifNull(prefixPath, "StoragePath");
        Reject.ifBlank(prefixPath.getPath(), "StoragePath is blank");
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            // Backslashes are doubled so the LIKE pattern matches them literally, and
            // MatchMode.START appends the wildcard; a path of C:\data becomes the pattern
            // C:\\data% and also matches C:\data\x.
            criteria.add(Restrictions.like("basePath",
                prefixPath.getPath().replace("\\", "\\\\"), MatchMode.START));
            criteria.setCacheable(true);
            int count = ((Number) criteria.list().get(0)).intValue();
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int countByOrganization(Organization organization)
    {
        Session session = sProvider.getSession();
        try {
            // A null organization fails with a NullPointerException inside the try block, which is
            // rolled back and rethrown.
            int count = ((Number) session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount()).add(Restrictions.eq(
                "organizationOID", organization.getOID()))
                .setCacheable(true).list().get(0)).intValue();
            sProvider.commit(session);
            return count;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }
    // WebInterface ***********************************************************

    /**
     * Find all objects matching the filter model.
     */
    @Override
    public Collection<FolderSettings> findByFilter(FolderSettingsFilterModel model)
    {
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);

            // Name or ID keyword
            if (StringUtils.isNotBlank(model.getKeyword())) {
                // The keyword joins the folder association and matches either a case-insensitive
                // name prefix or the exact ID; keyword "Docs" matches names beginning with "docs"
                // in any case, or the folder whose id is "Docs". Results are then ordered by name.
                Criteria folderCriteria = criteria.createCriteria("folder");
                Junction disjunction = Restrictions.disjunction();
                disjunction.add(Restrictions.ilike("name",
                    model.getKeyword().toLowerCase() + '%'));
                disjunction.add(Restrictions.eq("id", model.getKeyword()));
                folderCriteria.add(disjunction);
                folderCriteria.addOrder(Order.asc("name"));
            }

            // In cloud
            if (model.getInCloud() != null) {
                // True keeps only settings attached to a server, false only unattached ones; a
                // null flag applies no server condition.
                if (model.getInCloud()) {
                    criteria.add(Restrictions.isNotNull("server"));
                } else {
                    criteria.add(Restrictions.isNull("server"));
                }
            }

            // No organization given: only folders without organization
            if (model.getMemberOfOrganizationOID() == null) {
                // Without a member organization only settings with no organizationOID pass, and
                // this restriction is ANDed with the organization disjunction below.
                criteria.add(Restrictions.isNull("organizationOID"));
            }

            // Collects organization conditions as alternatives: the member organization when
            // isMemberOfAnyOrganization is false, plus each organization the user administers.
            Disjunction orgDis = Restrictions.disjunction();

            // Folders of the member organization
            if (!model.isMemberOfAnyOrganization()
                && model.getMemberOfOrganizationOID() != null) {
                orgDis.add(Restrictions.eq("organizationOID",
                    model.getMemberOfOrganizationOID()));
            }

            // Admin folders (org folders of own org(s))
            if (model.getAdminOfOrganizationOIDs() != null) {
                for (String organization : model.getAdminOfOrganizationOIDs()) {
                    orgDis.add(Restrictions.eq("organizationOID", organization));
                }
            }

            criteria.add(orgDis);

            criteria.setCacheable(true);

            // Limit result size
            if (model.getMaxResults() > 0) {
                // A maxResults of zero or less means no limit.
                criteria.setMaxResults(model.getMaxResults());
            }

            return criteria.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public boolean existsByBasePath(String baseDir)
    {
        Session session = sProvider.getSession();
        try {
            // Case-insensitive prefix match with backslashes doubled, as in countByBasePathPrefix;
            // true when at least one settings row has a base path starting with baseDir.
            int c = ((Number) session.createCriteria(FolderSettings.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.ilike("basePath",
                        baseDir.replace("\\", "\\\\"), MatchMode.START))
                    .list().get(0)).intValue();
            sProvider.commit(session);
            return c >= 1;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public int detachFromServerExcept(ServerInfo serverInfo,
        String exceptFolderId)
    {
        Session session = sProvider.getSession();
        try {
            // Bulk HQL update that clears the server of every settings row on that server except
            // the given folder; returns the number of rows changed, or -1 after a logged,
            // rolled-back failure.
            String q = "UPDATE FolderSettings SET server = NULL "
                + "WHERE server = ? AND id != ?";
            Query query = session.createQuery(q);
            query.setParameter(0, serverInfo);
            query.setParameter(1, exceptFolderId);
            int numberOfUpdates = query.executeUpdate();
            sProvider.commit(session);
            return numberOfUpdates;
        } catch (RuntimeException e) {
            logWarning("Unable to set server to null on folders. " + e);
            sProvider.rollback(session);
            return -1;
        }
    }

    @Override
    public int updateSyncProfileExcept(SyncProfile defaultSyncProfile,
        String exceptFolderId)
    {
        Session session = sProvider.getSession();
        try {
            // Writes the profile's field list to every settings row except the given folder;
            // returns the updated count, or -1 on failure.
            String q = "UPDATE FolderSettings "
                + "SET syncProfile = ? WHERE ID != ?";
            Query query = session.createQuery(q);
            query.setParameter(0, defaultSyncProfile.getFieldList());
            query.setParameter(1, exceptFolderId);
            int numberOfUpdates = query.executeUpdate();
            sProvider.commit(session);
            return numberOfUpdates;
        } catch (RuntimeException e) {
            logWarning("Unable to set sync profile to " + defaultSyncProfile
                + " on folders. " + e);
            sProvider.rollback(session);
            return -1;
        }
    }

    @Override
    public ServerInfo getServerOfFolder(String exceptFolderId)
    {
        Reject.ifBlank(exceptFolderId, "FolderID");
        Session session = sProvider.getSession();
        try {
            String q = "SELECT fs.server FROM FolderSettings fs WHERE fs.id = ?";
            Query query = session.createQuery(q);
            query.setString(0, exceptFolderId);
            // uniqueResult returns null when no settings row has this ID.
            return (ServerInfo) query.uniqueResult();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public int deleteByServer(ServerInfo serverInfo)
    {
        Reject.ifNull(serverInfo, "ServerInfo is null");
        Session session = sProvider.getSession();
        try {
            // Deletes in one bulk statement matched on the server's id; any exception, not only
            // runtime ones, is rolled back and reported as -1 without logging.
            int deletedNum = session.createQuery(
                "DELETE FROM FolderSettings WHERE server.id = :id")
                .setString("id", serverInfo.getId()).executeUpdate();
            if (deletedNum > 0) {
                logInfo("Deleted " + deletedNum
                    + " FolderSettings of service " + serverInfo.getId());
            }
            sProvider.commit(session);
            return deletedNum;
        } catch (Exception e) {
            sProvider.rollback(session);
            return -1;
        }
    }

    @Override
    public FolderSettings findByBasePath(String basePath)
    {
        Reject.ifBlank(basePath, "BasePath");
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            criteria.add(Restrictions.eq("basePath", basePath));
            // Two rows are enough to detect a duplicate base path without loading every match;
            // with duplicates a warning is logged and the first row is returned.
            criteria.setMaxResults(2);
            criteria.setCacheable(true);
            Collection<FolderSettings> list = criteria.list();
            if (list.isEmpty()) {
                return null;
            }
            if (list.size() >= 2) {
                logWarning("Found duplicate folder settings on basePath: "
                    + basePath + ": " + list);
            }
            return list.iterator().next();
        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * @param folderInfos
     *            the folders to get the statistics of.
     * @return The found <code>FolderStatisticInfo</code> values, one entry
     *         per folder found in the database.
     */
    @Override
    public Map<FolderInfo, FolderStatisticInfo> getStatistics(
        @NotNull Collection<FolderInfo> folderInfos)
    {
        Reject.ifNull(folderInfos, "foInfos");
        if (folderInfos.isEmpty()) {
            return Collections.emptyMap();
        }

        // IDs go into an array for the IN parameter and into a map that turns each returned ID
        // back into the caller's FolderInfo; if two FolderInfos share an ID, the later one is
        // mapped.
        String[] folderIds = new String[folderInfos.size()];
        Map<String, FolderInfo> folderInfoByID = new HashMap<>();
        int i = 0;
        for (FolderInfo folderInfo : folderInfos) {
            folderIds[i] = folderInfo.id;
            folderInfoByID.put(folderInfo.id, folderInfo);
            i++;
        }

        Map<FolderInfo, FolderStatisticInfo> foInfoStorageMap = new HashMap<>();
        Session session = sProvider.getSession();
        try {
            Query q = session.createQuery(
                "SELECT fs.id, fs.usedStorage, fs.archivedStorage, fs.itemsCount, fs.blocks "
                    + "FROM FolderSettings fs WHERE fs.id IN :ids");
            q.setParameterList("ids", folderIds);

            // Each row holds id, usedStorage, archivedStorage, itemsCount and blocks in SELECT
            // order; null storage and item counts become -1 while null blocks become 0, so a row
            // (f1, null, 20, 3, null) yields total size -1, archive 20, files 3, blocks 0. Folders
            // without a settings row are absent from the map.
            for (final Object row : q.list()) {
                Object[] part = (Object[]) row;
                String folderId = String.valueOf(part[0]);
                long usedStorage = part[1] != null
                    ? ((Number) part[1]).longValue()
                    : -1;
                long archivedStorage = part[2] != null
                    ? ((Number) part[2]).longValue()
                    : -1;
                int itemsCount = part[3] != null
                    ? ((Number) part[3]).intValue()
                    : -1;
                int blocks = part[4] != null ? ((Number) part[4]).intValue() : 0;

                FolderInfo folderInfo = folderInfoByID.get(folderId);
                FolderStatisticInfo statistic = new FolderStatisticInfo(
                    folderInfo);
                statistic.setTotalSize(usedStorage);
                statistic.setArchiveSize(archivedStorage);
                statistic.setTotalFilesCount(itemsCount);
                statistic.setBlocks(blocks);
                foInfoStorageMap.put(folderInfo, statistic);
            }

            return foInfoStorageMap;

        } finally {
            sProvider.commit(session);
        }
    }

    /**
     * @param folderIds
     *            the folder ID to get usage and archive of.
     * @return the total used storage and archived size. never {@code null}
     */
    @Override
    @NotNull
    public long[] getUsedAndArchivedStorage(@NotNull String... folderIds)
    {
        // No IDs gives zeros without touching the cache or the database.
        if (folderIds.length == 0) {
            return new long[]{0L, 0L};
        }

        // A result still valid in the cache for this key is returned without a query.
        long[] storage = statisticsCache.getValidEntry(folderIds);
        if (storage != null) {
            return storage;
        }

        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            // Produces one aggregate row with the sums of usedStorage and archivedStorage over the
            // requested IDs, skipping rows where either is null; rows (100, 10), (50, null) and
            // (30, 5) sum to {130, 15}.
            criteria.setProjection(
                Projections.projectionList().add(Projections.sum("usedStorage"))
                    .add(Projections.sum("archivedStorage")));
            criteria.add(Restrictions.in("id", folderIds));
            criteria.add(Restrictions.isNotNull("usedStorage"));
            criteria.add(Restrictions.isNotNull("archivedStorage"));
            criteria.setCacheable(true);

            List results = criteria.list();
            if (results.size() < 1) {
                return new long[]{0L, 0L};
            }

            Object[] quadArr = (Object[]) results.get(0);
            // SUM over no matching rows yields nulls, which become 0.
            if (quadArr.length >= 2) {
                storage = new long[]{
                    quadArr[0] != null ? ((Number) quadArr[0]).longValue() : 0L,
                    quadArr[1] != null ? ((Number) quadArr[1]).longValue() : 0L};
            } else {
                storage = new long[]{0L, 0L};
            }

            statisticsCache.put(folderIds, storage);
            sProvider.commit(session);
            return storage;
        } catch (RuntimeException e) {
            // On failure the cache entry is dropped and {-1, -1} returned, so -1 marks an error,
            // distinct from a zero total.
            statisticsCache.invalidate(folderIds);
            sProvider.rollback(session);
            return new long[]{-1L, -1L};
        }
    }

    @Override
    public void updateStatistics(@NotNull String folderId,
        long usedStorageDifference, long archivedStorage, long itemsCount)
    {
        Session session = sProvider.getSession();
        try {
            // Runs as native SQL: usedStorage is adjusted by the difference, with COALESCE
            // treating null as 0, while archivedStorage and itemsCount are overwritten. A null
            // usedStorage with a difference of 100 gives 100, and a later difference of -30 gives
            // 70.
            String q = "UPDATE FolderSettings SET usedStorage = COALESCE(usedStorage, 0) + :usedDifference, "
                + "archivedStorage = :archivedSize, itemsCount = :itemsCount WHERE id = :id";
            SQLQuery query = session.createSQLQuery(q);
            query.setParameter("usedDifference", Long.valueOf(usedStorageDifference));
            query.setParameter("archivedSize", Long.valueOf(archivedStorage));
            query.setParameter("itemsCount", Long.valueOf(itemsCount));
            query.setParameter("id", folderId);
            query.executeUpdate();

            sProvider.commit(session);
        } catch (RuntimeException e) {
            // Deadlocks are rolled back silently and other failures are logged; none propagate, so
            // the caller is not told the update was lost.
            if (!Util.isMySQLDeadlock(e)) {
                logWarning("Unable to update statistics on folder id="
                    + folderId + " with values usedDifference="
                    + usedStorageDifference + ", archivedSize="
                    + archivedStorage + ", itemsCount=" + itemsCount + ". "
                    + e);
            }
            sProvider.rollback(session);
        }
    }

    @Override
    @NotNull
    public List<FolderSettings> findUnattachedEmpty()
    {
        Session session = sProvider.getSession();
        try {
            Criteria criteria = session.createCriteria(FolderSettings.class);
            criteria.add(Restrictions.isNull("server"));
            // Unattached settings match when any one of six conditions holds: itemsCount,
            // archivedStorage or usedStorage equal to 0 or null. A folder with 5 items but
            // usedStorage 0 is therefore included.
            criteria.add(Restrictions.or(Restrictions.or(Restrictions.or(
                Restrictions.or(Restrictions.or(
                    Restrictions.eq("itemsCount", 0L),
                    Restrictions.isNull("itemsCount")),
                Restrictions.eq("archivedStorage", 0L)),
                Restrictions.isNull("archivedStorage")),
                Restrictions.eq("usedStorage", 0L)),
                Restrictions.isNull("usedStorage")));
            List<FolderSettings> emptyFolders = (List<FolderSettings>) criteria
                .list();
            // Never returns null; no match gives the immutable empty list.
            return emptyFolders != null && !emptyFolders.isEmpty()
                ? emptyFolders
                : Collections.<FolderSettings> emptyList();
        } finally {
            sProvider.commit(session);
        }
    }
}
