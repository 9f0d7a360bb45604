package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FolderSettingsDAO extends GenericDAO<FolderSettings> {

    /**
     * Counts the number of all folders
     *
     * @return the number of all folders
     */
    int countAll();

    /**
     * Counts the folders of a given server and path.
     *
     * @param server
     * @param storagePath
     * @return the number of folders usind this server and path.
     */
    int countByServerAndPath(ServerInfo server, String storagePath);

    /**
     * Counts the number of folders associated with this storage path.
     *
     * @param storagePath
     * @return the number of folders associated with this storage path.
     */
    int countByStoragePath(StoragePath storagePath);

    /**
     * @param server
     * @return all FolderSettings associated with a server
     */
    Collection<FolderSettings> findByServer(ServerInfo server);

    /**
     * @param accountInfo
     * @param server
     * @return all FolderSettings associated with an account on a server
     */
    Collection<FolderSettings> findByAccountAndServer(Account accountInfo,
                                                      ServerInfo server);

    /**
     * Counts the number of hosted folders of a given server.
     *
     * @param server
     * @return the number of hosted folders of this server.
     */
    int countHosted(ServerInfo server);

    /**
     * @param filterModel
     * @return the settings found using the filter
     */
    Collection<FolderSettings> findByFilter(FolderSettingsFilterModel filterModel);

    /**
     * @param folderInfo
     * @return true if the folder is hosted, false if not
     */
    boolean isHosted(FolderInfo folderInfo);

    /**
     * @param folderOid
     * @return true if the folder is stored in a federation (hosted by a federated service)
     */
    boolean isSuspended(FolderInfo folderOid);

    /**
     * @param folderId
     * @return true if folder is blocked
     */
    boolean isBlocked(String folderId);

    /**
     * @param folderOID
     * @return the server hosting the folder
     */
    ServerInfo findHostingServer(String folderOID);

    /**
     * @param folderOids
     * @return all FolderSettings object with the given OIDs
     */
    Collection<FolderSettings> findByIds(String... folderOids);

    /**
     * @param organizationInfo
     * @return the number of FolderSettings in an organization
     */
    int countByOrganization(Organization organizationInfo);

    /**
     * @param oid
     * @return true, if folder exists, otherwise false
     */
    boolean exists(String oid);

    /**
     * Counts the number of folders of a given server and name.
     *
     * @param server
     * @param folderName
     * @return the number of folders usind this server and name.
     */
    int countByServerAndName(ServerInfo server, String folderName);

    int countBySyncProfile(SyncProfile profile, String folderName);

    /**
     * @param name
     * @return the FolderSettings with the given name
     */
    FolderSettings loadByName(String name);

    /**
     * Load statistics for a number of FolderInfo.
     *
     * @param folders
     * @return the statistics per folder
     */
    Map<FolderInfo, FolderStatisticInfo> loadStatistics(
        @NotNull Collection<FolderInfo> folders);

    /**
     * Returns an array of folder sizes ordered by folderOids
     *
     * @param folderOids
     * @return the folder sizes
     */
    @NotNull
    long[] getSizes(@NotNull String... folderOids);

    /**
     * Save a folder's statistic.
     *
     * @param stat
     * @return {@code true} if statistic was saved.
     */
    boolean saveStatistic(FolderStatistic stat);

    /**
     * Adds the difference to the folder's used storage and sets its archive size and item count.
     */
    void updateUsage(String folderId, long usedDifference, long archivedStorage, long itemsCount);

    @Nullable
    List<FolderSettings> findAllActive();

    /**
     * @return every stored FolderSettings
     */
    List<FolderSettings> findAll();

    /**
     * Deletes the folder settings of the folders on the server.
     */
    default void deleteByServerInfo(ServerInfo server) {
        for (FolderSettings settings : findByServer(server)) {
            delete(settings);
        }
    }
}
