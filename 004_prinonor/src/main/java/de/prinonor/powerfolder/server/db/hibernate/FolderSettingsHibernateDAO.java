/*
 * Queries and updates FolderSettings rows for servers, accounts, organizations and folder ids, and
 * writes per-folder storage statistics. Each method opens its own transactional session through
 * sProvider and ends it with a commit, or with a rollback on the catch paths. Bulk HQL updates and
 * deletes change many rows in one statement and report the affected count, or -1 after a logged
 * failure. getSizes keeps summed storage in storageCache for 5 seconds. saveStatistic first asks
 * shouldUpdateStatistics, which compares against the folder's previous in-memory statistics. Its
 * UPDATE then only touches a row whose stored values differ, and the updatedCount and skippedCount
 * fields tally the outcomes across calls.
 */
package de.prinonor.powerfolder.server.db.hibernate;

import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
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
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

public class FolderSettingsHibernateDAO extends
    AbstractHibernateDAO<FolderSettings> implements FolderSettingsDAO
{

    /**
     * Holds {usedStorage sum, archivedStorage sum} per id array passed to getSizes, for 5 seconds;
     * getSizes drops the entry when its query fails.
     */
    private final SimpleCache<String[], long[]> storageCache = new SimpleCache<>(
        5, TimeUnit.SECONDS);

    public FolderSettingsHibernateDAO(ServerServices serverServices) {
        // The one-argument super constructor takes FolderSettings as the entity class from this
        // class's generic superclass.
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(FolderSettings object) {
        return object.getId();
    }

    @Override
    public Collection<FolderSettings> findByServer(ServerInfo service) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            // A null service selects settings that have no server at all rather than leaving the
            // server unrestricted.
            if (service != null) {
                crit.add(Restrictions.eq("server", service));
            } else {
                crit.add(Restrictions.isNull("server"));
            }
            crit.setCacheable(true);
            return crit.list();
        } finally {
            sProvider.commitSession(session);
        }
    }

    @Override
    public Collection<FolderSettings> findByAccountAndServer(
            @NotNull Account account, ServerInfo service) {
        Reject.ifNull(account, "Account");

        // No folder / no settings
        if (account.getFolders().isEmpty()) {
            return Collections.emptyList();
        }
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            if (service != null) {
                crit.add(Restrictions.eq("server", service));
            } else {
                crit.add(Restrictions.isNull("server"));
            }
            // Restricts ids to the account's folder ids. For example, folders A and B with a null
            // service select rows whose id is A or B and whose server is null.
            List<String> folderIds = new ArrayList<String>(account.getFolders()
                .size());
            for (FolderInfo folderInfo : account.getFolders()) {
                folderIds.add(folderInfo.getId());
            }
            crit.add(Restrictions.in("id", folderIds));
            crit.setCacheable(true);
            return crit.list();
        } finally {
            sProvider.commitSession(session);
        }
    }

    @Override
    public boolean isHosted(FolderInfo foInfo) {
        // True only when a settings row exists for the folder and it reports isStoredInCloud.
        FolderSettings setting = load(foInfo.id);
        return setting != null && setting.isStoredInCloud();
    }

    @Override
    public boolean isSuspended(FolderInfo foInfo) {
        // True only when a settings row exists and it reports isStoredInFederation.
        FolderSettings setting = load(foInfo.id);
        return setting != null && setting.isStoredInFederation();
    }

    @Override
    public Collection<FolderSettings> findByIds(String... folderIds) {
        if (folderIds.length == 0) {
            return new ArrayList<>();
        }
        Session session = sProvider.openTransactionalSession();
        try {
            // Query in chunks of at most 2000 ids
            if (folderIds.length <= 2000) {
                return findByIdsInSession(session, folderIds);
            }

            // Every chunk is queried inside the one session opened above, and results are appended
            // in chunk order.
            List<String[]> split = Util.splitArray(folderIds, 2000);
            List<FolderSettings> songs = new ArrayList<>(folderIds.length);

            for (String[] chunk : split) {
                songs.addAll(findByIdsInSession(session, chunk));
            }

            return songs;

        } finally {
            sProvider.commitSession(session);
        }
    }

    /**
     * Public so callers can run the lookup inside a session they already hold; the empty-array
     * check avoids building an IN clause with no values.
     */
    public Collection<FolderSettings> findByIdsInSession(Session session,
        String... folderIds)
    {
        if (folderIds.length == 0) {
            return new ArrayList<>();
        }
        Criteria crit = session.createCriteria(FolderSettings.class);
        crit.add(Restrictions.in("id", folderIds));
        crit.setCacheable(true);
        return crit.list();
    }

    @Override
    public int countAll() {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            crit.setCacheable(true);
            // The rowCount projection yields a single row holding a Number, so element 0 is the
            // count.
            Number count = (Number) crit.list().get(0);
            sProvider.commitSession(session);
            return count.intValue();
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public int countByServerAndPath(ServerInfo service, String exceptionId) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            // Counts settings on the given server, excluding the row whose id is exceptionId when
            // one is given.
            crit.add(Restrictions.eq("server", service));
            if (exceptionId != null) {
                crit.add(Restrictions.ne("id", exceptionId));
            }
            crit.setCacheable(true);
            Number count = (Number) crit.list().get(0);
            sProvider.commitSession(session);
            return count.intValue();
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public int countByStoragePath(StoragePath storagePath) {
        Reject.ifNull(storagePath, "StoragePath");
        Reject.ifBlank(storagePath.getPath(), "StoragePath is blank");

        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount());
            // MatchMode.START turns this into a prefix match, and each backslash is doubled so it
            // is taken literally where backslash is the LIKE escape character. For example,
            // C:\data becomes the pattern C:\\data%, matching every basePath under that directory.
            crit.add(Restrictions.like("basePath",
                storagePath.getPath().replace("\\", "\\\\"), MatchMode.START));
            crit.setCacheable(true);
            Number count = (Number) crit.list().get(0);
            sProvider.commitSession(session);
            return count.intValue();
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    /**
     * Counts settings whose organizationOID equals the organization's OID; a null org fails at
     * getOID.
     */
    @Override
    public int countByOrganization(Organization org) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount())
                .add(Restrictions.eq("organizationOID", org.getOID()));
            crit.setCacheable(true);
            Number count = (Number) crit.list().get(0);
            sProvider.commitSession(session);
            return count.intValue();
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public Collection<FolderSettings> findByFilter(
        FolderSettingsFilterModel filter)
    {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            // With a keyword, the folder association is joined and matched by case-insensitive
            // name prefix or exact id, then ordered by name. For example, "Pro" matches folder
            // names starting with "pro" in any case, or an id equal to "Pro".
            if (StringUtils.isNotBlank(filter.getKeyword())) {
                Criteria folderCrit = crit.createCriteria("folder");
                Junction otor = Restrictions.disjunction()
                    .add(
                        Restrictions.ilike("name", filter.getKeyword()
                            .toLowerCase() + "%"))
                    .add(Restrictions.eq("id", filter.getKeyword()));
                folderCrit.add(otor);
                folderCrit.addOrder(Order.asc("name"));
            }
            // getInCloud is three-valued: null adds no restriction, true requires a server, false
            // requires none.
            if (filter.getInCloud() != null) {
                if (filter.getInCloud()) {
                    crit.add(Restrictions.isNotNull("server"));
                } else {
                    crit.add(Restrictions.isNull("server"));
                }
            }
            // Without a member organization OID, only settings with no organizationOID are kept.
            if (filter.getMemberOfOrganizationOID() == null) {
                crit.add(Restrictions.isNull("organizationOID"));
            }
            Disjunction or = Restrictions.disjunction();
            // The disjunction gathers the allowed organizations: the member organization (unless
            // isMemberOfAnyOrganization) plus every admin organization.
            if (!filter.isMemberOfAnyOrganization()
                && filter.getMemberOfOrganizationOID() != null)
            {
                or.add(Restrictions.eq("organizationOID",
                    filter.getMemberOfOrganizationOID()));

            }
            if (filter.getAdminOfOrganizationOIDs() != null) {
                for (String orgOID : filter.getAdminOfOrganizationOIDs()) {
                    or.add(Restrictions.eq("organizationOID", orgOID));
                }
            }
            crit.add(or);
            crit.setCacheable(true);
            // A maxResults of zero or less leaves the result size unlimited.
            if (filter.getMaxResults() > 0) {
                crit.setMaxResults(filter.getMaxResults());
            }
            return crit.list();
        } finally {
            sProvider.commitSession(session);
        }
    }

    /**
     * Counts rows with this id, so the answer comes without loading the entity.
     */
    @Override
    public boolean exists(String oid) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class)
                .setProjection(Projections.rowCount())
                .add(Restrictions.idEq(oid));
            Number count = (Number) crit.list().get(0);
            sProvider.commitSession(session);
            return count.intValue() >= 1;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    /**
     * Runs a bulk update that clears the server on every settings row hosted on serviceInfo except
     * the one with exceptionId. It returns the number of changed rows, or -1 after logging and
     * rolling back.
     */
    @Override
    public int countByServerAndName(ServerInfo serviceInfo, String exceptionId)
    {
        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session.createQuery("UPDATE FolderSettings SET "
                + "server = NULL WHERE server = ? AND id != ?");
            query.setParameter(0, serviceInfo);
            query.setParameter(1, exceptionId);
            int updatedCount = query.executeUpdate();
            sProvider.commitSession(session);
            return updatedCount;
        } catch (RuntimeException e) {
            logWarning("Unable to set server to null on folders. " + e);
            sProvider.rollbackSession(session);
            return -1;
        }
    }

    /**
     * Runs a bulk update that writes the profile's field list into every settings row except
     * exceptionId. It returns the number of changed rows, or -1 on failure.
     */
    @Override
    public int countBySyncProfile(SyncProfile syncProfile, String exceptionId) {
        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session.createQuery("UPDATE FolderSettings SET "
                + "syncProfile = ? WHERE id != ?");
            query.setParameter(0, syncProfile.getFieldList());
            query.setParameter(1, exceptionId);
            int updatedCount = query.executeUpdate();
            sProvider.commitSession(session);
            return updatedCount;
        } catch (RuntimeException e) {
            logWarning("Unable to set sync profile to " + syncProfile
                + " on folders. " + e);
            sProvider.rollbackSession(session);
            return -1;
        }
    }

    /**
     * Reads the blocks column of one folder; any value above zero counts as blocked.
     */
    @Override
    public boolean isBlocked(String folderId) {
        Reject.ifBlank(folderId, "FolderID");
        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session
                .createQuery("SELECT fs.blocks FROM FolderSettings fs "
                    + "WHERE fs.id = ?");
            query.setString(0, folderId);
            Number count = (Number) query.uniqueResult();
            return count.intValue() > 0;
        } finally {
            sProvider.commitSession(session);
        }
    }

    /**
     * Returns the server hosting the folder, or null when the query yields no row.
     */
    @Override
    public ServerInfo findHostingServer(String folderId) {
        Reject.ifBlank(folderId, "FolderID");
        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session
                .createQuery("SELECT fs.server FROM FolderSettings fs "
                    + "WHERE fs.id = ?");
            query.setString(0, folderId);
            return (ServerInfo) query.uniqueResult();
        } finally {
            sProvider.commitSession(session);
        }
    }

    /**
     * Bulk-deletes every settings row whose server id matches and returns the number removed. Any
     * failure is rolled back and reported as -1 without logging.
     */
    @Override
    public int countHosted(ServerInfo serverInfo) {
        Reject.ifNull(serverInfo, "ServerInfo is null");
        Session session = sProvider.openTransactionalSession();
        try {
            int numDeleted = session
                .createQuery("DELETE FROM FolderSettings WHERE server.id = :id")
                .setString("id", serverInfo.getId()).executeUpdate();
            if (numDeleted > 0) {
                logInfo("Deleted " + numDeleted + " FolderSettings of service "
                    + serverInfo.getId());
            }

            sProvider.commitSession(session);
            return numDeleted;
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            return -1;
        }
    }

    @Override
    public FolderSettings loadByName(String basePath) {
        Reject.ifBlank(basePath, "BasePath");
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            crit.add(Restrictions.eq("basePath", basePath));
            // Two results are enough to tell a unique basePath from a duplicate; with duplicates,
            // the first row is returned after the warning.
            crit.setMaxResults(2);
            crit.setCacheable(true);
            Collection<?> result = crit.list();
            if (result.isEmpty()) {
                return null;
            }
            if (result.size() >= 2) {
                logWarning("Found duplicate folder settings on basePath: "
                    + basePath + ": " + result);
            }
            Object firstOe = result.iterator().next();
            return (FolderSettings) firstOe;
        } finally {
            sProvider.commitSession(session);
        }
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> loadStatistics(
            @NotNull Collection<FolderInfo> foInfos)
    {
        Reject.ifNull(foInfos, "foInfos");
        if (foInfos.isEmpty()) {
            return Collections.emptyMap();
        }

        // Collects the ids for the IN query and keeps an id-to-FolderInfo map, so each returned
        // row can be keyed by the caller's own FolderInfo.
        String[] folderIds = new String[foInfos.size()];
        Map<String, FolderInfo> infoMap = new HashMap<>();

        int i = 0;
        for (FolderInfo foInfo : foInfos) {
            folderIds[i] = foInfo.id;
            infoMap.put(foInfo.id, foInfo);
            i++;
        }

        Map<FolderInfo, FolderStatisticInfo> result = new HashMap<>();
        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session.createQuery("SELECT fs.id, fs.usedStorage, "
                + "fs.archivedStorage, fs.itemsCount, fs.blocks FROM "
                + "FolderSettings fs WHERE fs.id IN :ids");
            query.setParameterList("ids", folderIds);
            List<Object[]> resultData = query.list();
            for (Object[] data : resultData) {
                // Null columns become -1 for size, archive size and file count, and 0 for blocks.
                // For example, a row (X, null, 50, 3, null) gives totalSize -1, archiveSize 50,
                // files 3, blocks 0. Folders with no row are simply absent from the result.
                String id = String.valueOf(data[0]);
                long size = data[1] != null ? ((Number) data[1]).longValue()
                    : -1;
                long archiveSize = data[2] != null ? ((Number) data[2])
                    .longValue() : -1;
                int count = data[3] != null ? ((Number) data[3]).intValue() : -1;
                int blocks = data[4] != null ? ((Number) data[4]).intValue() : 0;
                FolderInfo foInfo = infoMap.get(id);

                FolderStatisticInfo statInfo = new FolderStatisticInfo(foInfo);
                statInfo.setTotalSize(size);
                statInfo.setArchiveSize(archiveSize);
                statInfo.setTotalFilesCount(count);
                statInfo.setBlocks(blocks);

                result.put(foInfo, statInfo);
            }
            return result;
        } finally {
            sProvider.commitSession(session);
        }
    }

    @Override
    @NotNull
    public long[] getSizes(@NotNull String... folderIds) {
        if (folderIds.length == 0) {
            return new long[] { 0, 0 };
        }

        // Check cache
        long[] cachedSizes = storageCache.getValidEntry(folderIds);
        if (cachedSizes != null) {
            return cachedSizes;
        }
        long[] sizes = new long[] { 0, 0 };
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);

            crit.setProjection(Projections.projectionList()
                .add(Projections.sum("usedStorage"))
                .add(Projections.sum("archivedStorage")));

            crit.add(Restrictions.in("id", folderIds));
            // Rows with either storage column null are left out of both sums, so the two totals
            // come from the same set of rows.
            crit.add(Restrictions.isNotNull("usedStorage"));
            crit.add(Restrictions.isNotNull("archivedStorage"));
            crit.setCacheable(true);
            List result = crit.list();
            if (result.size() < 1) {
                return sizes;
            }
            Object[] aggs = (Object[]) result.get(0);
            // A sum over no matching rows comes back null and is reported as 0.
            if (aggs.length >= 2) {
                sizes = new long[] {
                    aggs[0] != null ? ((Number) aggs[0]).longValue() : 0,
                    aggs[1] != null ? ((Number) aggs[1]).longValue() : 0 };
            }
            // Put in cache
            storageCache.put(folderIds, sizes);
            sProvider.commitSession(session);

            return sizes;
        } catch (RuntimeException e) {
            storageCache.invalidate(folderIds);
            sProvider.rollbackSession(session);
            return new long[] { -1, -1 };
        }
    }

    @Override
    public void store(FolderSettings folderSettings) {
        FolderInfoDAO foInfoDAO = dProvider.getFolderInfoDAO();
        Session session = sProvider.openTransactionalSession();
        try {
            foInfoDAO.store(folderSettings.getFolder());
            super.store(folderSettings);
            if (isFine()) {
                logFine("Stored: " + folderSettings);
            }
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            logWarning("Unable to store folder settings " + folderSettings
                + ". " + e);
            sProvider.rollbackSession(session);
        }
    }

    /**
     * Running totals across all saveStatistic calls on this DAO, used only for the summary log
     * line written every 100 calls.
     */
    private int updatedCount;
    private int skippedCount;

    /**
     * Saves the current statistics to database.
     */
    @Override
    public boolean saveStatistic(FolderStatistic folderStatistic) {
        Reject.ifNull(folderStatistic, "folderStatistic");

        if (!shouldUpdateStatistics(folderStatistic)) {
            return false;
        }

        FolderInfo folder = folderStatistic.getInfo().getFolder();
        String folderId = folder.getId();
        long usedSpace = folderStatistic.getLocalSize();
        long archivedSize = folderStatistic.getArchiveSize();
        long itemsCount = folderStatistic.getLocalFilesCount();

        Session session = sProvider.openTransactionalSession();
        try {
            Query query = session
                .createQuery("UPDATE FolderSettings fs SET fs.usedStorage = :usedSpace, "
                    + "    fs.archivedStorage = :archivedSize, "
                    + "    fs.itemsCount = :itemsCount "
                    + "WHERE fs.id = :id AND ( "
                    + "    fs.usedStorage != :usedSpace OR  "
                    + "    fs.archivedStorage != :archivedSize OR  "
                    + "    fs.itemsCount != :itemsCount)");
            query.setParameter("usedSpace", usedSpace);
            query.setParameter("archivedSize", archivedSize);
            query.setParameter("itemsCount", itemsCount);
            query.setParameter("id", folderId);
            // The WHERE clause matches only when at least one stored value differs, so an
            // unchanged row yields 0 updated rows and counts as skipped.
            int numUpdated = query.executeUpdate();
            boolean updated = numUpdated > 0;

            if (updated) {
                updatedCount++;
            } else {
                skippedCount++;
            }
            int count = updatedCount + skippedCount;
            // For example, after 60 updates and 40 skips the total is 100, and the skipped/done
            // summary is logged at fine level.
            if (count % 100 == 0) {
                if (isFine()) {
                    logFine(folder + ": updateStatistics to DB "
                        + "skipped/done " + skippedCount + '/' + updatedCount);
                }
            }

            if (isFine()) {
                if (updated) {
                    logFine(folder + ": updateStatistics with values usedSpace="
                        + usedSpace + ", archivedSize=" + archivedSize
                        + ", itemsCount=" + itemsCount);
                } else if (isFiner()) {
                    logFiner(folder + ": NO updateStatistics necessary with "
                        + "values usedSpace=" + usedSpace + ", archivedSize="
                        + archivedSize + ", itemsCount=" + itemsCount);
                }
            }
            sProvider.commitSession(session);
            return updated;
        } catch (RuntimeException e) {
            if (!Util.isMySQLDeadlock(e)) {
                // Deadlocks are not reported
                logWarning(folder + ": Unable to update statistics with values "
                    + "usedSpace=" + usedSpace + ", archivedSize="
                    + archivedSize + ", itemsCount=" + itemsCount + ". " + e);
            }
            sProvider.rollbackSession(session);
            return false;
        }
    }

    @Override
    public void updateUsage(String folderId, long usedDifference, long archivedStorage,
        long itemsCount)
    {
        Session session = sProvider.openTransactionalSession();
        try {
            session.createQuery("UPDATE FolderSettings fs SET "
                    + "fs.usedStorage = fs.usedStorage + :usedDifference, "
                    + "fs.archivedStorage = :archivedStorage, fs.itemsCount = :itemsCount "
                    + "WHERE fs.id = :id")
                .setParameter("usedDifference", usedDifference)
                .setParameter("archivedStorage", archivedStorage)
                .setParameter("itemsCount", itemsCount)
                .setParameter("id", folderId)
                .executeUpdate();
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public List<FolderSettings> findAll() {
        Session session = sProvider.openTransactionalSession();
        try {
            List<FolderSettings> settings = session.createCriteria(FolderSettings.class).list();
            sProvider.commitSession(session);
            return settings;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    @NotNull
    public List<FolderSettings> findAllActive() {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(FolderSettings.class);
            crit.add(Restrictions.isNull("server"));
            // empty or missing statistics values
            crit.add(Restrictions.or(
                Restrictions.or(Restrictions.or(
                    Restrictions.or(
                    Restrictions.or(Restrictions.eq("itemsCount", 0L),
                        Restrictions.isNull("itemsCount")), Restrictions
                        .eq("archivedStorage", 0L)),Restrictions
                        .isNull("archivedStorage")), Restrictions.eq(
                            "usedStorage", 0L)), Restrictions.isNull("usedStorage")));


            List<FolderSettings> settings = crit.list();
            if (settings == null || settings.isEmpty()) {
                return Collections.emptyList();
            }
            return settings;
        } finally {
            sProvider.commitSession(session);
        }

    }

    /** Checks if statistics is to write down to DB */
    private boolean shouldUpdateStatistics(FolderStatistic folderStatistic) {
        FolderInfo folder = folderStatistic.getInfo().getFolder();
        FolderStatisticInfo previousStatInfo = folderStatistic
            .getPreviousInfo();
        if (previousStatInfo == null) {
            if (isFine()) {
                logFine(folder + ": No previous statistics, requires update");
            }
            // No previous statistics
            return true;
        }
        long usedSpace = folderStatistic.getLocalSize();
        long archivedSize = folderStatistic.getArchiveSize();
        long itemsCount = folderStatistic.getLocalFilesCount();
        // Stat info
        MemberInfo myInfo = folderStatistic.getController().getMySelf()
            .getInfo();
        Long oldUsedSpace = previousStatInfo.getSize(myInfo);
        Integer oldItemsCount = previousStatInfo.getFilesCount(myInfo);

        boolean equal = oldUsedSpace != null
            && usedSpace == oldUsedSpace.longValue()
            && archivedSize == previousStatInfo.getArchiveSize()
            && oldItemsCount != null && itemsCount == oldItemsCount.intValue();

        if (equal) {
            if (isFiner()) {
                logFiner(folder + ": Skipping updateStatistics [usedSpace: "
                    + oldUsedSpace + " -> " + usedSpace + ", archivedSize: "
                    + previousStatInfo.getArchiveSize() + " -> " + archivedSize
                    + ", itemsCount: " + oldItemsCount + " -> " + itemsCount
                    + "]");
            }
            return false;
        }

        if (isFine()) {
            logFine(folder + ": Performing updateStatistics [usedSpace: "
                + oldUsedSpace + " -> " + usedSpace + ", archivedSize: "
                + previousStatInfo.getArchiveSize() + " -> " + archivedSize
                + ", itemsCount: " + oldItemsCount + " -> " + itemsCount + "]");
        }
        return true;
    }

}
