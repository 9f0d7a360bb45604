/*
 * Watches folders and sends new or changed files to a scan server through Sender. Folder listeners
 * feed files into a deduplicated dirty set, and after a delay a DirtyFilesScanner takes the whole
 * set as one batch and scans it file by file, updating shared counters and last-result fields that
 * the servlets read. When removal is configured, infected files are deleted from folders whose
 * owner has booked the service, and that owner is mailed. start() attaches the listeners and
 * schedules a daily full scan; stop() detaches them. A lock and a scheduled flag keep at most one
 * batch running at a time.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.plugin.WebPlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.crm.DeliveryEvent;
import de.prinonor.powerfolder.server.crm.OrderListener;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.context.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Pair;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * IKARUS Malware scanning plugin.
 *
 */
public class IKARUSPlugin extends AbstractPFPlugin implements WebPlugin,
    OrderListener
{
    /**
     * The first full scan runs 3,600,000 ms (one hour) after start, then every 86,400,000 ms (24
     * hours).
     */
    private static final long FULL_SCAN_WAIT_AFTER_START = 60l * 60l * 1000l;
    private static final long FULL_SCAN_WAIT_BETWEEN = 24l * 60l * 60l * 1000l;

    /**
     * Admin page served by EngineServlet.
     */
    private static final String ENGINE_STATUS_URI = "/cmp/engine";
    /**
     * The uri to monitor the IKARUS engine
     */
    private static final String MONITOR_URI = "/cmp/monitor";
    /**
     * The uri for the cmp status
     */
    private static final String PERSONAL_STATUS_URI = "/cmp/status";

    /**
     * Set only when start() gets past its config checks; stop() cancels it when it is non-null.
     */
    private ScheduledFuture<?> fullScanFuture;
    private FolderRepositoryListener repoListener;
    private FolderListener folderListener;

    /**
     * Used as a set keyed by FileInfo under the given comparator: queuing the same file again
     * replaces its entry, so it is scanned once per batch. Writes and the copy-and-clear in the
     * scanner synchronize on this map.
     */
    private Map<FileInfo, FileInfo> dirtyFiles = new TreeMap<FileInfo, FileInfo>(
        FileInfoComparator.getComparator(6));
    /**
     * True from the moment a scanner task is scheduled until that task starts; compareAndSet keeps
     * a single pending task.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Scanner start delay in ms, computed in start() from the folder watcher delay in seconds,
     * e.g. 10 gives 10,000 ms.
     */
    private long delay;

    /**
     * Indicator if this plugin is already scanning
     */
    private ReentrantLock scannerLock = new ReentrantLock();

    /**
     * Scanner created for the most recent run; getQueueLength reads it to count files of the batch
     * in progress.
     */
    private DirtyFilesScanner scanner;

    /**
     * Statistics
     */
    AtomicInteger scansDone;
    /**
     * These counters are created anew in each start(), so they are null before the first
     * successful start and are reset on restart; scanFile increments them.
     */
    AtomicInteger scanErrors;
    AtomicInteger scansOK;
    AtomicInteger scanFindings;
    /**
     * Written by the scanner thread and read by the servlets, hence volatile.
     */
    volatile FileInfo lastFile;
    volatile Path lastPath;
    volatile Result lastResult;
    volatile Date lastActivity;

    private Sender sender;

    /**
     * One-entry cache for the per-folder booking check, holding a single folder's answer for
     * 10,000 ms so that consecutive files of one folder skip the owner lookup; checking another
     * folder replaces the entry.
     */
    private static final long CACHE_VMP_VALIDITY_MS = 10000L;
    private Date cacheVMPDate = null;
    private FolderInfo cacheVMPFolder = null;
    private Boolean cacheVMPResult = null;

    /**
     * The listener instances are created once and reused, so stop() removes exactly the objects
     * start() added.
     */
    public IKARUSPlugin(Controller controller) {
        super(controller);

        repoListener = new MyFolderRepositoryListener();
        folderListener = new MyFolderAdapater();
    }

    @Override
    public String getName() {
        return "Cloud Malware Protect by IKARUS";
    }

    @Override
    public String getDescription() {
        return "Cloud Malware Protect powered by IKARUS";
    }

    @Override
    public void init() {
    }

    @Override
    public void registerWebComponents(WebUrls webUrls) {
        // Registers the three pages, then registers a ServerIKARUSService for this plugin with the
        // server's handler registry by its interface.
        registerServlets(webUrls);
        ServerPlugin.findInstance(getController()).getHandlerRegistry()
            .registerByInterface(new ServerIKARUSService(getController(), this));
    }

    @Override
    public void unregisterWebComponents(WebUrls webUrls) {
    }

    /**
     * Register the servlets for the IKARUS Engine
     *
     * @param webUrls
     */
    private void registerServlets(WebUrls webUrls) {

        // The engine and status pages go through addServlet, while the monitor page is registered
        // with addPublicServlet.
        webUrls.addServlet(new EngineServlet(getController(), this), ENGINE_STATUS_URI);
        webUrls.addPublicServlet(new MonitorServlet(getController(), this), MONITOR_URI);
        webUrls.addServlet(new StatusServlet(getController(), this),
            PERSONAL_STATUS_URI);
    }

    @Override
    public void start() {
        // Try to initialize
        try {
            // Verify scan server url
            if (!ConfigurationServerEntry.IKARUS_SCANSERVER_URL
                .hasNonBlankValue(getController()))
            {
                // Returning here leaves the plugin idle: no listeners and no full scan, and the
                // statistics stay null.
                logSevere(
                    "IKARUS scan.server URL not set in config. Please set 'ikarus.scanserver.url'");
                return;
            }

            // Drops entries left over from a previous run so they are not scanned after restart.
            synchronized (dirtyFiles) {
                dirtyFiles.clear();
            }

        } catch (Exception e) {
            logSevere("Unable to start/configure Cloud Malware Protect. " + e);
            return;
        }

        // Initialize statistics
        scansDone = new AtomicInteger(0);
        scanErrors = new AtomicInteger(0);
        scansOK = new AtomicInteger(0);
        scanFindings = new AtomicInteger(0);
        lastFile = null;
        lastPath = null;
        lastResult = null;
        lastActivity = null;

        sender = new Sender(getController());

        delay = 1000l * ConfigurationEntry.FOLDER_WATCHER_DELAY
            .getValueInt(getController());
        // Auto-scan events from all folders
        getController().getFolderRepository()
            .addFolderRepositoryListener(repoListener);
        // Existing folders get the listener here; folders created later get it through
        // repoListener. The full scan scheduled next only queues files, and the normal dirty-set
        // path scans them.
        getController().getFolderRepository().getFolders().forEach(f -> f
            .addFolderListener(folderListener));

        // Run scans
        fullScanFuture = getController().scheduleAndRepeat(
            this::queueForScanAllFolders, FULL_SCAN_WAIT_AFTER_START,
            FULL_SCAN_WAIT_BETWEEN);
    }

    @Override
    public void stop() {
        // Only detaches listeners and cancels the full scan; already queued files and a running
        // batch are left as they are.
        getController().getFolderRepository()
            .removeFolderRepositoryListener(repoListener);
        getController().getFolderRepository().getFolders().forEach(f -> f
            .removeFolderListener(folderListener));

        if (fullScanFuture != null) {
            getController().removeScheduled(fullScanFuture);
        }
    }

    /**
     * Returns true when always-on is configured. Otherwise it gives the cached answer for the same
     * folder if that is at most 10 s old, or reads the owner's JSON and returns true only if
     * "cmpExpires" is present and lies in the future. Every computed outcome, failures included,
     * is cached as the new entry.
     */
    private boolean validMalwareProtect(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");

        if (ConfigurationServerEntry.CMP_ALWAYS_ON
            .getValueBoolean(getController()))
        {
            return true;
        }

        // Example: a folder checked at t and again at t+9 s gets the cached value; at t+11 s the
        // owner is looked up again.
        if (folderInfo.equals(cacheVMPFolder) && cacheVMPDate != null
            && cacheVMPResult != null
            && (System.currentTimeMillis() - cacheVMPDate.getTime()
            <= CACHE_VMP_VALIDITY_MS))
        {
            return cacheVMPResult;
        }

        String accountInfo = ServerServices.getInstance(getController())
            .getAccountCache().findOwnerJson(folderInfo);
        // No owner data means the folder counts as not booked.
        if (StringUtils.isBlank(accountInfo)) {
            cacheVMPFolder = folderInfo;
            cacheVMPDate = new Date();
            cacheVMPResult = false;
            return false;
        }
        try {
            JSONObject accountJSON = new JSONObject(accountInfo);
            if (!accountJSON.has("cmpExpires")) {
                cacheVMPFolder = folderInfo;
                cacheVMPDate = new Date();
                cacheVMPResult = false;
                return false;
            }
            // Every hyphen in the stored value is replaced by a space before parsing, and the
            // service counts as booked while the current time is strictly before that instant.
            Date expires2 = Format.parseDateCanonical(accountJSON
                .getString("cmpExpires").replace("-", " "));
            // Expired?
            boolean res = System.currentTimeMillis() < expires2.getTime();

            cacheVMPFolder = folderInfo;
            cacheVMPDate = new Date();
            cacheVMPResult = res;
            return res;
        } catch (Exception e) {
            String folderName = ServerServices.getInstance(getController())
                .getAccountCache().getFolderOwnerName(folderInfo);
            Logger.getLogger(IKARUSPlugin.class.getName()).log(Level.SEVERE,
                "Unable to determine if user " + folderName
                    + " has booked Cloud Malware Protect service. " + accountInfo
                    + ". " + e);
            cacheVMPFolder = folderInfo;
            cacheVMPDate = new Date();
            cacheVMPResult = false;
            return false;
        }
    }

    /**
     * Account-based variant without caching. A null account gives false unless always-on is set,
     * and it uses the same "cmpExpires" parsing and comparison as the folder variant.
     */
    public static boolean validMalwareProtect(Controller controller,
                                              Account account)
    {
        if (ConfigurationServerEntry.CMP_ALWAYS_ON.getValueBoolean
            (controller)) {
            return true;
        }
        if (account == null) {
            return false;
        }
        if (!account.getJSONObject().has("cmpExpires")) {
            return false;
        }
        try {
            Date expires = Format.parseDateCanonical(account.getJSONObject()
                .getString("cmpExpires").replace("-", " "));
            boolean res = System.currentTimeMillis() < expires.getTime();
            return res;
        } catch (Exception e) {
            Logger.getLogger(IKARUSPlugin.class.getName())
                .log(Level.SEVERE, "Unable to determine if user " + account
                    .getUsername() + " has booked Cloud Malware Protect service. "
                    + account.getJSONData() + ". " + e);
            return false;
        }
    }

    /**
     * Files not yet taken plus files of the running batch still to scan, e.g. 3 dirty entries and
     * a batch of 10 with 4 done gives 9.
     */
    int getQueueLength() {
        return dirtyFiles.size() + (scanner != null ? scanner.getQueueLength() :
            0);
    }

    void queueForScanAllFolders() {
        for (Folder folder : getController().getFolderRepository()
            .getFolders())
        {
            queueForScan(folder);
        }
    }

    void queueForScan(Folder folder) {
        Reject.ifNull(folder, "Folder");
        // Queues each known file of the folder; filtering happens per file in
        // queueForScan(FileInfo).
        for (FileInfo file : folder.getKnownFiles()) {
            queueForScan(file);
        }
    }

    void queueForScan(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "FileInfo");
        // Deleted entries, directories and files of the maintenance folder are never queued.
        if (fileInfo.isDeleted() || fileInfo.isDiretory()) {
            return;
        } else if (ServerServices.getInstance(getController())
            .getServerFolder().isMaintenanceFolderInfo(fileInfo.getFolderInfo()))
        {
            return;
        }

        synchronized (dirtyFiles) {
            dirtyFiles.put(fileInfo, fileInfo);
        }

        // While a batch runs, no task is scheduled; the running scanner's finally block
        // reschedules for entries added meanwhile.
        if (scannerLock.isLocked()) {
            return;
        }
        // The flag is cleared as soon as the task starts, so files queued before that point land
        // in the same batch.
        if (scheduled.compareAndSet(false, true)) {
            getController().schedule(() -> {
                scheduled.set(false);
                scanner = new DirtyFilesScanner(sender);
                scanner.run();
            }, delay);
        }
    }

    /**
     * Runs one batch: copies and clears the dirty set, optionally drops files of folders without a
     * booking, scans the rest, then acts on the infected ones.
     */
    private class DirtyFilesScanner implements Runnable {
        private List<FileInfo> fileInfos = new LinkedList<FileInfo>();
        private volatile int scanned;
        private Sender sender;

        public DirtyFilesScanner(Sender sender) {
            this.sender = sender;
        }

        @Override
        public void run() {
            // tryLock makes a concurrent run return at once instead of waiting.
            if (!scannerLock.tryLock()) {
                return;
            }
            // This early return sits outside the try, so the lock must be released here
            // explicitly.
            if (dirtyFiles.isEmpty()) {
                scannerLock.unlock();
                return;
            }
            try {
                fileInfos.clear();
                scanned = 0;
                Collection<Pair<FileInfo, Result>> findings = new LinkedList<>();
                // The copy and clear happen under the map lock, so files queued during the scan go
                // into the next batch rather than being lost.
                synchronized (dirtyFiles) {
                    fileInfos.addAll(dirtyFiles.keySet());
                    dirtyFiles.clear();
                }

                // Remove not-booked-for-malwareprotect folders (if config
                // allows)
                for (Iterator<FileInfo> it = fileInfos.iterator();
                     it.hasNext(); )
                {
                    FileInfo fileInfo = it.next();
                    // The booking filter applies only when removal is configured; with removal
                    // off, every file in the batch is scanned.
                    if (ConfigurationServerEntry.IKARUS_REMOVE_MALWARE
                        .getValueBoolean(getController()))
                    {
                        if (!validMalwareProtect(fileInfo
                            .getFolderInfo()))
                        {
                            it.remove();
                        }
                    }
                }

                if (!fileInfos.isEmpty()) {
                    for (FileInfo fileInfo : fileInfos) {
                        try {
                            // A failure on one file is logged and the loop goes on; scanned counts
                            // failures too, so the queue length still drops.
                            Result result = scanFile(fileInfo);
                            if (result != null && result.isInfected()) {
                                findings.add(new Pair<>(fileInfo, result));
                            }
                        } catch (Exception e) {
                            logSevere("Exception while scanning file "
                                + fileInfo.toDetailString() + ": " + e, e);
                        } finally {
                            scanned++;
                        }
                    }
                }

                if (fileInfos.size() > 0 && isFine()) {
                    logFine("Scanned " + fileInfos.size() + " changed files");
                }

                // Findings are always logged, but deletion and mail happen only when removal is
                // configured.
                if (findings.size() > 0) {
                    logInfo("Found " + findings.size() + "x malware: " + findings);
                    if (ConfigurationServerEntry.IKARUS_REMOVE_MALWARE
                        .getValueBoolean(getController()))
                    {
                        // Remove malware and send notifications
                        processFindings(findings);
                    }
                }
            } catch (Exception e) {
                logSevere("Unable to scan changed files: " + dirtyFiles.size()
                    + ". " + e, e);
            } finally {
                fileInfos.clear();
                scanned = 0;
                // The lock is released before checking for leftovers, so the reschedule below can
                // see it free and start a follow-up batch.
                scannerLock.unlock();
                // Was something added in the meantime? Schedule again
                if (!dirtyFiles.isEmpty() && !scannerLock.isLocked() && scheduled
                    .compareAndSet(false, true))
                {
                    getController().schedule(() -> {
                        scheduled.set(false);
                        scanner = new DirtyFilesScanner(sender);
                        scanner.run();
                    }, delay);
                }
            }
        }

        /**
         * Files of this batch not yet attempted.
         */
        private int getQueueLength() {
            return fileInfos.size() - scanned;
        }

        /**
         * Returns null for directories, deleted files, missing disk files and caught scan errors;
         * only a non-null infected result becomes a finding.
         */
        private Result scanFile(FileInfo fileInfo) {
            if (fileInfo.isDiretory() || fileInfo.isDeleted()) {
                return null;
            }
            Path path = fileInfo.getDiskFile(getController()
                .getFolderRepository());
            if (path == null) {
                logWarning("File on storage not found: "
                    + fileInfo.toDetailString());
                return null;
            }
            Result result = null;
            try {
                long start = System.currentTimeMillis();
                result = sender.send(path.toAbsolutePath());
                lastFile = fileInfo;
                // For a path on an encrypted file system, the physical storage location is
                // recorded instead of the path itself.
                lastPath = EncryptedFileSystemUtils.isCryptoInstance(path)
                    ? EncryptedFileSystemUtils.getPhysicalStorageLocation(path)
                    : path;
                lastResult = result;
                lastActivity = new Date();
                long took = System.currentTimeMillis() - start;
                Level level = Level.FINE;
                // A null result from Sender throws NullPointerException here; the catch below
                // handles it and counts it as a scan error.
                if (result.isInfected()) {
                    level = Level.WARNING;
                    scanFindings.incrementAndGet();
                } else {
                    scansOK.incrementAndGet();
                }

                // Duration above 300,000 ms (5 minutes) logs at WARNING, above 3,600,000 ms (one
                // hour) at SEVERE; otherwise the level is FINE, or WARNING when infected.
                if (took > 5l * 60 * 1000 * 12) {
                    level = Level.SEVERE;
                } else if (took > 5l * 60 * 1000) {
                    level = Level.WARNING;
                }

                logIt(level, "IKARUS scan result, took " + took + "ms: ", null);
                logIt(level, "  File " + fileInfo.toDetailString(), null);
                logIt(level, "  Path " + path.toAbsolutePath(), null);
                logIt(level, "  " + result, null);
                logIt(level, "", null);
                return result;
            } catch (IOException | NullPointerException e) {
                lastFile = fileInfo;
                lastResult = null;
                lastActivity = new Date();
                scanErrors.incrementAndGet();
                logWarning("Exception while IKARUS scan: "
                    + fileInfo.toDetailString() + " @ " + path
                    + ". " + e);
                return null;
            } finally {
                // Counts every attempt that reached the send step, failed ones included; the early
                // returns above count nothing.
                scansDone.incrementAndGet();
            }
        }
    }

    /**
     * Works in two passes over the findings. The first deletes each infected file whose folder
     * owner passes the account booking check, and the second mails each such owner. Owners are
     * looked up again in the second pass, and the check uses the uncached account variant.
     */
    private void processFindings(Collection<Pair<FileInfo, Result>> findings) {
        // Remove malware from (booked accounts) folders
        for (Pair<FileInfo, Result> pair : findings) {
            FileInfo fileInfo = pair.getFirst();
            Result result = pair.getSecond();
            Account account = ServerServices.getInstance(getController())
                .getAccountCache().findOwnerOfFolder(fileInfo.getFolderInfo());
            if (!validMalwareProtect(getController(), account)) {
                // Folder NOT booked for malware protection => Keep file
                logWarning("Found malware, but user " + (account != null ?
                    account.getUsername() : "(unknown)")
                    + " has no Cloud Malware Protect: " + result.getName() + " in "
                    + fileInfo.toDetailString());
                continue;
            }

            // Deletes the file only in this server's copy of the folder.
            fileInfo.getFolder(getController().getFolderRepository())
                .removeFilesLocal(fileInfo);
            logWarning("Removed malware: " + result.getName()
                + ", user "
                + (account != null ? account.getUsername() : "")
                + " in " + fileInfo.toDetailString());
        }

        for (Pair<FileInfo, Result> pair : findings) {
            FileInfo fileInfo = pair.getFirst();
            Result result = pair.getSecond();

            Account account = ServerServices.getInstance(getController())
                .getAccountCache().findOwnerOfFolder(fileInfo.getFolderInfo());

            // A missing owner is logged and skipped; an unbooked owner was already logged in the
            // first pass and is skipped silently.
            if (account == null) {
                logWarning("Not sending notification mail about malware detection in file "
                    + fileInfo
                    + ". Owner of "
                    + " folder " + fileInfo.getFolderInfo() + " not found. ");
                continue;
            } else if (!validMalwareProtect(getController(), account))
            {
                continue;
            }

            // One mail per finding, so an owner with three infected files receives three mails.
            sendNotifications(account, Collections.singleton(pair));
            logFine("Send malware notification: " + result.getName()
                + ", user "
                + (account != null ? account.getUsername() : "")
                + " in " + fileInfo.toDetailString());
        }

    }

    /**
     * Gives up with a warning when the owner's address is blank. Otherwise it renders the
     * notification template with the account's context, translator and findings, then builds and
     * sends the message.
     */
    void sendNotifications(Account account,
                           Collection<Pair<FileInfo, Result>> findings)
    {
        MailSender mailSender = MailSender.getInstance(getController());
        String address = mailSender.getAccountEmail(account);
        if (StringUtils.isBlank(address)) {
            logWarning(
                "Failed to send malware notification to " + account.getUsername()
                    + ". Email address unknown.");
            return;
        }

        AccountContextBuilder contextBuilder = new AccountContextBuilder(
            getController());
        VelocityContext context = new VelocityContext();
        contextBuilder.fillContext(context, contextBuilder.getAccountInfo(account));
        context.put("account", account);
        Translator t = Translator.findOrCreate(
            null,
            ServerServices.getInstance(getController()).getServerFolder()
                .createWebInterfaceClassLoader(), account);
        context.put("t", t);
        context.put("findings", findings);
        context.put("malwareProtectionType", "IKARUS");
        String body = EmailTemplate.CLOUD_MALWARE_PROTECT_NOTIFICATION.render
            (getController(), context, account);

        MimeMessage mess = mailSender.createMessage(address,
            t.get("mail.subject.cmp_notification"), body);

        // A failure while setting the sender address is only logged; sending is still attempted
        // below.
        try {
            mess.setFrom(mailSender.getDefaultFromAddress());
            mess.saveChanges();
        } catch (Exception e) {
            logWarning("Failed to send email to " + address + ". " + e, e);
        }

        boolean ok = mailSender.sendMessage(mess);
        if (ok) {
            logInfo("Cloud Malware Protect: Malware notification send to "
                + address);
        } else {
            logWarning("Failed to send malware notification to " + address);
        }
    }

    /**
     * Callbacks run outside the event dispatch thread, which also applies to the listeners below.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    /**
     * Monitor changes for each folder
     */
    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        /**
         * Keeps folderListener attached as folders are created, removed or moved; on a move it is
         * taken off the old folder and put on the new one.
         */
        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeFolderListener(folderListener);
            e.getFolder().addFolderListener(folderListener);
        }
    }

    private class MyFolderAdapater extends FolderAdapter {

        @Override
        public void scanResultCommitted(FolderEvent folderEvent) {
            // Scans without detected changes are ignored. Otherwise new, changed and restored
            // files, as well as the values of the moved-files map, are queued; each still passes
            // the filters in queueForScan.
            if (!folderEvent.getScanResult().isChangeDetected()) {
                // Nothing changed
                return;
            }

            for (FileInfo fileInfo : folderEvent.getScanResult()
                .getNewFiles())
            {
                queueForScan(fileInfo);
            }

            for (FileInfo fileInfo : folderEvent.getScanResult()
                .getChangedFiles())
            {
                queueForScan(fileInfo);
            }

            for (FileInfo fileInfo : folderEvent.getScanResult()
                .getRestoredFiles())
            {
                queueForScan(fileInfo);
            }

            for (FileInfo fileInfo : folderEvent.getScanResult()
                .getMovedFiles().values())
            {
                queueForScan(fileInfo);
            }
        }

        @Override
        public void fileChanged(FolderEvent folderEvent) {
            // Queues each file info carried by the event; the same filters apply.
            for (FileInfo fileInfo : folderEvent.getScannedFileInfos()) {
                queueForScan(fileInfo);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    // OrderListener

    @Override
    public void deliveredCloudAccount(DeliveryEvent event) {
    }

    @Override
    public void deliveredCloudOrganization(DeliveryEvent event) {
    }

    /**
     * For every server in the cache registry, resolves its member node, gets that node's remote
     * IKARUSService and asks it to queue the account's charged folders, so a booking starts a scan
     * of those folders across the cluster.
     */
    @Override
    public void deliveredCMP(DeliveryEvent event) {
        logInfo("deliveredCMP: " + event.getAccount());
        Account account = event.getAccount();
        for (ServerInfo serverInfo : ServerServices.getInstance(
            getController()).getCacheRegistry().findAll())
        {
            Member node = serverInfo.getNode().getNode(getController(),
                true);
            IKARUSService service = RemoteServiceRegistry.getServiceOnMember(
                getController(), node, IKARUSService.class);
            logInfo("Triggering full scan for folders of "
                + account.getUsername() + " on " + node.getNick());
            service.queueForScan(account.getFoldersCharged());
        }
    }
}
