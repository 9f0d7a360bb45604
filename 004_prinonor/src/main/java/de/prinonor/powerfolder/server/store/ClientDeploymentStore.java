/*
 * Persists each server's ServerDetails as an XML file named after its ID, in a servers directory
 * that is recomputed before most operations. With fixed folder mounting, that directory lies in
 * the meta folder of the maintenance server folder, which is rescanned after each change. With
 * dynamic mounting, it lies under the first storage path or else the folders base directory.
 * Writes also push the last up time into the cache registry, while lookups check a short-lived
 * in-memory cache before touching disk. store, deleteByID and findByID are synchronized, and
 * loading retries for a while when a file cannot be read.
 */
package de.prinonor.powerfolder.server.store;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.ServerDetailsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Stores {@link ServerDetails} as XML files in a servers directory, either in
 * the meta folder of the server folder or below a storage path.
 */
public class ClientDeploymentStore extends PFComponent implements ServerDetailsDAO {
    private static final Logger logger = Logger.getLogger(ClientDeploymentStore.class
        .getName());

    private static final String SERVERS_DIR = "servers";

    /**
     * System-relative path used in dynamic mode, so files end up under a storage path's system
     * subdirectory in "servers".
     */
    private static final String SERVERS_SYSTEM_PATH = Constants.POWERFOLDER_SYSTEM_SUBDIR
            + '/' + SERVERS_DIR;

    public static final String SERVERS_FOLDER_NAME = "servers";

    /**
     * Directory holding the XML files; resolveServersPath may reassign it on every call.
     */
    private Path serversPath;
    /**
     * Set only in fixed mode; when non-null, each changed file is reported to it for rescanning.
     */
    private Folder metaFolder;
    /**
     * Recently stored or loaded details keyed by ID, created with a duration of one second, so
     * repeated lookups in quick succession can skip the file system.
     */
    private SimpleCache<String, ServerDetails> cache
        = new SimpleCache<String, ServerDetails>(1, TimeUnit.SECONDS);

    public ClientDeploymentStore(Controller controller) {
        super(controller);
        // Resolved at once so the finders and isAvailable have a path before the first store.
        resolveServersPath();
    }

    private void resolveServersPath() {
        // Recomputed on each store, delete and find, so the current mount mode and storage paths
        // are followed.
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            Folder serverFolder = ServerServices.getInstance(getController()).getServerFolder().getMaintenanceFolder();
            // In this branch metaFolder and serversPath are only reassigned when the maintenance
            // folder has a meta folder.
            if (getController().getFolderRepository().getMetaFolder(serverFolder.getInfo()) != null) {
                metaFolder = getController().getFolderRepository().getMetaFolder(serverFolder.getInfo());
                serversPath = metaFolder.getLocalBase().resolve(SERVERS_FOLDER_NAME);
            }
            Path oldServersPath = metaFolder.getLocalBase().resolve(SERVERS_DIR);
            // An existing servers directory is moved only when the target does not exist yet. A
            // failed move is logged, and work continues with serversPath.
            if (Files.exists(oldServersPath) && Files.isDirectory(oldServersPath)
                    && Files.notExists(serversPath)) {
                // Try to move
                try {
                    PathUtils.recursiveMoveVisitor(oldServersPath, serversPath);
                } catch (IOException e) {
                    logWarning("Unable to migrate server keep-alive information from "
                            + oldServersPath + " to " + serversPath
                            + ": " + e);
                }
            }
        } else {
            metaFolder = null;
            boolean found = false;
            List<StoragePath> storagePaths = ServerServices.getInstance(getController())
                    .getServerMaintenance().findAll();
            // Only the first storage path is used; the loop exits after one iteration.
            for (StoragePath storagePath : storagePaths) {
                serversPath = storagePath.getPathObject().resolve(SERVERS_SYSTEM_PATH);
                found = true;
                break;
            }
            // Without any storage path, the folders base directory takes its place.
            if (!found) {
                serversPath = getController().getFolderRepository().getFoldersBasedir()
                        .resolve(SERVERS_SYSTEM_PATH);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return metaFolder == null;
    }

    @Override
    public synchronized void store(@NotNull ServerDetails serverDetails) {
        Reject.ifBlank(serverDetails.getID(), "ID is null");

        // The cache is updated before anything is written, so findByID returns these details right
        // away even if the file write fails later.
        cache.put(serverDetails.getID(), serverDetails);

        // Re-resolved so the file goes to the directory that is current now.
        resolveServersPath();

        ServerInfo serverInfo = ServerServices.getInstance(getController()).getCacheRegistry()
                .findByID(serverDetails.getID());
        // Captured once and reused for the registry, the XML content and both modification-time
        // updates below.
        Date lastUpTime = serverDetails.getLastUpdate();
        if (serverInfo != null) {
            // Only a running server's up time is recorded in the registry; a shutdown report
            // leaves it unchanged, and an unknown ID is only logged.
            if (!serverDetails.isShutdown()) {
                serverInfo.setLastUpTime(lastUpTime);
                if (serverInfo.getNode().getConnectAddress() == null) {
                    logWarning("Loaded server without connect address: " + serverInfo.getNode());
                }
                ServerServices.getInstance(getController()).getCacheRegistry().store(serverInfo);
            }
        } else {
            logger.warning("Failed to update last up time. ServerInfo not found: " + serverDetails.toString());
        }

        // Do the actual writing
        Path tmpFile = null;
        Path newFile = null;
        try {
            // The temp file is made in the default temp directory with the XML file name as prefix
            // and ".writing" as suffix. It is then deleted so writeDetails creates a fresh file,
            // and the XML is complete before it is moved into serversPath.
            tmpFile = Files.createTempFile(toFileName(serverDetails.getID()), ".writing");
            Files.delete(tmpFile);
            serverDetails.setLastUpdate(lastUpTime);
            writeDetails(serverDetails, tmpFile);
            if (Files.notExists(serversPath)) {
                Files.createDirectories(serversPath);
            }
            newFile = serversPath.resolve(toFileName(serverDetails.getID()));
            // The modification time is set before and after the move, so the final file carries
            // the last up time whether or not the move keeps file attributes.
            Files.setLastModifiedTime(tmpFile, FileTime.fromMillis(lastUpTime.getTime()));
            Files.move(tmpFile, newFile, StandardCopyOption.REPLACE_EXISTING);
            Files.setLastModifiedTime(newFile, FileTime.fromMillis(lastUpTime.getTime()));
            // Has an effect only in fixed mode, where a meta folder exists to rescan.
            notifyFileChanged(newFile);
        } catch (IOException e) {
            // If the failure came after the target path was known, a plain copy followed by
            // removal of the temp file is tried; otherwise only a warning is logged.
            if (tmpFile != null && newFile != null) {
                try {
                    Files.copy(tmpFile, newFile);
                    Files.delete(tmpFile);
                } catch (IOException e1) {
                    logger.warning("Unable to write ServerDetails. Unable to store to file "
                            + newFile + ": " + e1);
                }
            } else {
                logger.warning("Unable to write ServerDetails: " + serverDetails.toString()
                        + ". " + e);
            }
        }
    }

    private synchronized void writeDetails(@NotNull ServerDetails serverDetails, Path file) {
        // Encoding errors are logged, not thrown, so store goes on to move whatever was written.
        try (XMLEncoder e = new XMLEncoder(Files.newOutputStream(file))) {
            registerPersistenceDelegates(e);
            e.writeObject(serverDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to save ServerDetails (" + serverDetails
                    + ") to file " + file + ". " + e, e);
        }
    }

    @Override
    public void delete(@NotNull ServerDetails serverDetails) {
        deleteByID(serverDetails.getID());
    }

    /**
     * Drops the cache entry first, so later finds go to disk. Then it removes both a file named by
     * the bare sanitized ID and one with the .xml suffix. If the directory is missing, there is
     * nothing to delete.
     */
    public synchronized void deleteByID(@NotNull String oid) {
        Reject.ifBlank(oid, "OID is null");
        cache.invalidate(oid);

        resolveServersPath();

        if (Files.notExists(serversPath)) {
            return;
        }
        Path serverFile = serversPath.resolve(toSafeName(oid));
        try {
            Files.deleteIfExists(serverFile);
            notifyFileChanged(serverFile);
        } catch (IOException e) {
            logger.warning("Could not delete file " + serverFile + ". " + e);
        }
        serverFile = serversPath.resolve(toFileName(oid));
        try {
            Files.deleteIfExists(serverFile);
            notifyFileChanged(serverFile);
        } catch (IOException e) {
            logger.warning("Could not delete file " + serverFile + ". " + e);
        }
    }

    /**
     * Finds a specific server details instance.
     */
    public synchronized ServerDetails findByID(@NotNull String oid) {
        Reject.ifBlank(oid, "OID is null");

        // A cache hit is returned without resolving the path or touching disk.
        ServerDetails cached = cache.getValidEntry(oid);
        if (cached != null) {
            return cached;
        }

        resolveServersPath();

        if (Files.notExists(serversPath)) {
            return null;
        }
        ServerDetails details = loadDetails(serversPath.resolve(toFileName(oid)));
        if (details != null) {
            cache.put(oid, details);
        } else {
            // A failed or missing load also invalidates the ID, so no earlier entry lingers in the
            // cache.
            cache.invalidate(oid);
        }
        return details;
    }

    @Override
    public Date findLastSeen(@NotNull String oid) {
        // A cached entry's last update is used first. Otherwise the answer comes from the cache
        // registry rather than the XML files, and the method returns null when the registry has no
        // time.
        ServerDetails cached = cache.getValidEntry(oid);
        if (cached != null) {
            return cached.getLastUpdate();
        }

        resolveServersPath();

        Date lastSeen = ServerServices.getInstance(getController()).getCacheRegistry()
                .getLastUpTime(oid);
        if (lastSeen != null) {
            return lastSeen;
        }
        logger.warning("Failed to get last up time. ServerInfo not found.");
        return null;
    }

    @Override
    public List<ServerDetails> findAllServers() {
        resolveServersPath();
        // Reads every *.xml file in the servers directory and skips files that still fail after
        // their retries. A missing or unlistable directory gives an empty list.
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(serversPath,
                "*.xml")) {
            List<ServerDetails> details = new ArrayList<ServerDetails>();
            for (Path file : listing) {
                ServerDetails detail = loadDetails(file);
                if (detail != null) {
                    details.add(detail);
                }
            }
            return details;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private String toFileName(@NotNull String id) {
        // Both name helpers pass the ID through PathUtils.removeInvalidFilenameChars. Only this
        // one appends the .xml suffix that findAllServers filters on.
        String safeName = PathUtils.removeInvalidFilenameChars(id);
        return safeName + ".xml";
    }

    private String toSafeName(@NotNull String id) {
        return PathUtils.removeInvalidFilenameChars(id);
    }

    private synchronized ServerDetails loadDetails(@NotNull Path detailsXML) {
        // Starts the retry count at zero.
        return loadDetailsWithRetry(detailsXML, 0);
    }

    /**
     * Attempts to deserialize the given xml file. On errors it retries up to 50
     * times with a short pause, since the file may be written or synced at the
     * same time.
     */
    private synchronized ServerDetails loadDetailsWithRetry(@NotNull Path detailsXML,
        int retries) {
        // A missing file ends loading at once, without any retry.
        if (Files.notExists(detailsXML)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(detailsXML);
             XMLDecoder d = new XMLDecoder(new BufferedInputStream(in))) {

            return (ServerDetails) d.readObject();
        } catch (Exception e) {
            // Retry to open file
            if (retries < 50) {
                // Retries up to 50 times, 100 ms apart, so a file that stays unreadable is given
                // up after 51 attempts and roughly five seconds. Each retry recurses while still
                // holding this object's monitor.
                try {
                    Thread.sleep(100);
                    return loadDetailsWithRetry(detailsXML, ++retries);
                } catch (Exception e2) {
                    // Give up and log below
                }
            }
            // Reached by the attempt that gives up, either after the last retry or when the sleep
            // fails. It logs that attempt's error and returns null, which the outer calls pass
            // through unchanged.
            logger.log(Level.WARNING, "Unable to load ServerDetails from file "
                + detailsXML + ". " + e);
        }
        return null;
    }

    private void notifyFileChanged(@NotNull Path file) {
        // In dynamic mode metaFolder is null, and no rescan is requested.
        if (metaFolder != null) {
            metaFolder.scanChangedFile(FileInfoFactory.lookupInstance(metaFolder, file));
        }

    }

    /**
     * Registers persistence delegates.
     */
    private void registerPersistenceDelegates(@NotNull XMLEncoder e) {
        // java.math.BigDecimal
        e.setPersistenceDelegate(java.math.BigDecimal.class,
            new DefaultPersistenceDelegate() {

                @Override
                protected Expression instantiate(Object oldInstance,
                    Encoder out) {

                    // BigDecimal is rebuilt through its String constructor, so the exact value and
                    // scale survive the round trip.
                    java.math.BigDecimal bi = (java.math.BigDecimal) oldInstance;
                    return new Expression(oldInstance,
                        oldInstance.getClass(), "new",
                        new Object[]{bi.toString()});
                }
            });
        // ServerDetails
        e.setPersistenceDelegate(ServerDetails.class,
                new DefaultPersistenceDelegate() {

                    @Override
                    protected Expression instantiate(Object oldInstance,
                                                     Encoder out) {

                        // ServerDetails is encoded as a constructor call with its ID and name,
                        // which XMLDecoder calls when reading. DefaultPersistenceDelegate then
                        // records the remaining properties as setter calls.
                        ServerDetails srv = (ServerDetails) oldInstance;
                        return new Expression(oldInstance, oldInstance.getClass(),
                                "new", new Object[] {srv.getID(), srv.getName()});
                    }
                });
    }
}
