/*
 * Serves the admin logs page. It offers two actions: a download of the current log file as a ZIP,
 * and a support package built from debug reports, thread dumps, logs and client deployment
 * settings. The support package is written into a "support" directory of the maintenance folder,
 * and the browser is redirected to a file link that expires after 60 days. In a cluster, the
 * requesting node sends a ClusterCreateSupportPackage message with the same package name to the
 * servers from the server DAO. Each receiver's SupportPackageListener builds its own package under
 * that shared name, five seconds later, as the system account. Most file copying runs on
 * background IO tasks, so files keep appearing after the request has returned.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCreateSupportPackage;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cryptomator.cryptofs.CryptoFileSystem;

public class LogsAndSupportPage extends BaseWebHandler {
  /**
   * Uses hyphens only, so the timestamp goes into a directory name.
   */
  private static final String timestampPattern = "yyyy-MM-dd HH-mm";
  /**
   * Must stay in step with the 60-day expiry computed in sendSupportPackage; this value only
   * appears in the log line.
   */
  private static final long retentionDays = 60;

  public LogsAndSupportPage(Controller controller) {
    super(controller);
    // Switches logging to buffered output at INFO level once, when the page is constructed.
    LoggingManager.setBufferedLogging(Level.INFO);
    // Registers the listener on every node, so a support request from any cluster member reaches
    // this handler.
    getController().getNodeManager().addMessageListenerToAllNodes(
        ClusterCreateSupportPackage.class, new SupportPackageListener());
  }

  @Override
  public void doRequest(HttpServletRequest request,
                        HttpServletResponse response)
    throws ServletException, IOException
  {
    requiredAdminPermission();

    String action = request.getParameter("action");

    // Both action spellings stream the log ZIP. The code below still fills the context after the
    // file has been written.
    if ("downloadFile".equalsIgnoreCase(action) || "download".equalsIgnoreCase(action)) {
      sendLogFile(response);
    }
    else if ("getSupportPackage".equalsIgnoreCase(action)) {
      sendSupportPackage(request, response);
    }

    // Pass in to context
    getContext().put("servers", getDAOProvider().getServerDAO().findAll());

    getContext().put("currentServer", getService(ClusterService.class).getServerInfo());
    getContext().put("targetServerID", request.getParameter("targetServerID"));
  }

  @Override
  public String getTemplateFilename() {
    return "picasso/pages/intern/logs.vm";
  }

  /**
   * Builds the package name, asks the other cluster servers to build theirs under the same name,
   * creates the local package, and then redirects to a share link for it.
   */
  private void sendSupportPackage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String spName;
    if (ConfigurationServerEntry.WEB_TITLE.hasNonBlankValue(getController())) {
      spName = ConfigurationServerEntry.WEB_TITLE.getValue(getController());
    }
    else {
      spName = getController().getMySelf().getNick();
    }
    // For example, a web title "My+Cloud" becomes "My_Cloud SP " followed by the formatted time;
    // PathUtils then strips characters not allowed in file names.
    spName = spName.trim().replace("+", "_") + " SP " + new SimpleDateFormat(timestampPattern).format(new Date());
    spName = PathUtils.removeInvalidFilenameChars(spName);

    // The same message object goes to each server's node id. Since all nodes share one name, their
    // packages meet as sibling subdirectories under one package directory.
    if (getService(ClusterService.class).isCluster()) {
      ClusterCreateSupportPackage paketIt = new ClusterCreateSupportPackage(spName);
      List<ServerInfo> other = getDAOProvider().getServerDAO().findAll();
      for (ServerInfo serverInfo : other) {
        String receipient = serverInfo.getNode().getId();
        new SendMessageTask(paketIt, receipient).scheduleTask(getController());
      }
    }

    Path p = createSupportPackage(spName);

    FolderService folderService = getService(FolderService.class);
    FileInfo fileInfo = FileInfoFactory.lookupInstance(getDAOProvider().getServerFolder().getMaintenanceFolder(),
        p);
    String supportPackageLink = folderService.getFileLink(fileInfo);

    // The link is looked up again after getFileLink so its expiry can be set. If no link exists,
    // the admin gets an error and no redirect.
    FileLink link = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
    if (link == null) {
      sendError(request, response, t(request, "admin.support_package_error"));
      return;
    }
    // 60 * 24 * 3600 = 5,184,000 fits in an int. Multiplying by 1000L makes the product a long
    // (5,184,000,000 ms, 60 days) instead of overflowing the int range.
    long expire = System.currentTimeMillis() + 60 * 24 * 3600 * 1000L;
    link.setExpirationDate(new Date(expire));
    getDAOProvider().getFileLinkDAO().store(link);

    logInfo(spName + " is now available for " + retentionDays + " days at " + supportPackageLink);
    response.sendRedirect(supportPackageLink);
  }

  /**
   * Lays out the package directory, starts three background IO tasks that fill it, and returns the
   * package root right away, before those tasks finish.
   */
  private Path createSupportPackage(String name) throws IOException {
    Folder supportFolder = getDAOProvider().getServerFolder().getMaintenanceFolder();
    // A running scan of the maintenance folder is aborted before new files are added under it.
    if (supportFolder.isScanning()) {
      getController().getFolderRepository().getFolderScanner().abortScan();
    }

    Path supportFolderPath = supportFolder.getLocalBase().resolve("support");
    // Failure to create the support directory is only logged; the createDirectories at the next
    // step throws if the path is still unusable.
    try {
      Files.createDirectories(supportFolderPath);
      supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, supportFolderPath));
    } catch (IOException e) {
      logWarning("Unable to create support directory at " + supportFolderPath + ". " + e);
    }

    Path path = supportFolderPath.resolve(name);

    Path supportPackagePath;
    // In a cluster, each node writes into a subdirectory named after its own nick, so packages
    // from several nodes under the same name don't overwrite each other. For a single server, the
    // package is the named directory itself.
    if (getService(ClusterService.class).isCluster()) {
      supportPackagePath = supportFolderPath.resolve(name)
          .resolve(PathUtils.removeInvalidFilenameChars(getController().getMySelf().getNick()));
    }
    else {
      supportPackagePath = supportFolderPath.resolve(name);
    }

    logInfo("-------------------------------------------------------------------------");
    logInfo("");
    logInfo("Creating " + name + "...");
    logInfo("");
    logInfo("-------------------------------------------------------------------------");

    // Rebuilding a package of the same name first deletes only this node's part of it.
    if (Files.exists(supportPackagePath)) {
      logInfo("Replacing existing support package at " + supportPackagePath);
      PathUtils.recursiveDelete(supportPackagePath);
    }

    Files.createDirectories(supportPackagePath);
    supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, path));
    supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, supportPackagePath));

    // The first task writes an optional profiling CSV, then six rounds of debug report, full
    // thread dump and active thread dump, 10 seconds apart. That makes files numbered 1 to 6 over
    // about 50 seconds.
    Runnable copier = () -> {
      Path debugFile = null;
      Path threadsFile = null;
      try {
        if (Profiling.isEnabled()) {
          Path profile = supportPackagePath.resolve("Profiling.csv");
          String report = Profiling.dumpStats();
          PathUtils.copyFromStreamToFile(new ByteArrayInputStream(report.getBytes("UTF-8")), profile);
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, profile));
        }

        for (int i = 1; i <= 6; i++) {
          debugFile = supportPackagePath.resolve("Debug-report-" + i + ".txt");
          String debugReport = getController().getDebugReport();
          PathUtils.copyFromStreamToFile(new ByteArrayInputStream(debugReport.getBytes("UTF-8")), debugFile);
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, debugFile));

          threadsFile = supportPackagePath.resolve("Threads-all-" + i + ".txt");
          String threads = Debug.dumpCurrentStacktraces(false);
          PathUtils.copyFromStreamToFile(new ByteArrayInputStream(threads.getBytes("UTF-8")), threadsFile);
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, threadsFile));

          threadsFile = supportPackagePath.resolve("Threads-active-" + i + ".txt");
          String activeThreads = Debug.dumpCurrentStacktraces(true);
          PathUtils.copyFromStreamToFile(new ByteArrayInputStream(activeThreads.getBytes("UTF-8")), threadsFile);
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, threadsFile));

          if (i < 6) {
            try {
              Thread.sleep(10000);
            } catch (InterruptedException e) {
              logWarning("Shutdown while creating support package");
              return;
            }
          }
        }
      }
      catch (IOException e) {
        logWarning("Unable to create debug report/threaddumps for support " +
            "package at " + debugFile + " or " + threadsFile + ". " + e);
      }
      finally {
        // Every task asks for a maintenance rescan in its finally block, so files missed by
        // scanChangedFile are still picked up later.
        supportFolder.recommendScanOnNextMaintenance(true);
      }
    };

    getController().getIOProvider().startIO(copier);

    try {
      // Waits one second after starting the dump task before the copy tasks begin; an interrupt
      // here becomes an unchecked exception.
      Thread.sleep(1_000);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    copier = () -> {
      try {
        // Lock files ending in .lck are left out of the copied log directory.
        DirectoryStream.Filter<Path> debugFilter = (DirectoryStream.Filter<Path>) entry -> !entry.toString()
            .endsWith(".lck");
        PathUtils.recursiveCopy(LoggingManager.getDebugDir(), supportPackagePath, debugFilter);
        // This stream lists only the top level of the package directory, so files nested in copied
        // subdirectories depend on the maintenance rescan.
        for (Path logFile : Files.newDirectoryStream(supportPackagePath, debugFilter)) {
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, logFile));
        }
      } catch (IOException e) {
        logWarning("Unable to copy log files from " + LoggingManager.getDebugDir() + " to " + supportPackagePath + ". " + e);
      }
      finally {
        supportFolder.recommendScanOnNextMaintenance(true);
      }
    };

    getController().getIOProvider().startIO(copier);

    // Client deployment settings come from the maintenance folder's "client_deployment" directory;
    // only .config and .txt entries are copied.
    Path clientSettings = supportFolder.getLocalBase().resolve("client_deployment");
    copier = () -> {
      try {
        DirectoryStream.Filter<Path> profileFilter = (DirectoryStream.Filter<Path>) entry -> entry.toString()
            .endsWith(".config") || entry.toString().endsWith(".txt");
        PathUtils.recursiveCopy(clientSettings, supportPackagePath, profileFilter);
        for (Path profile : Files.newDirectoryStream(supportPackagePath, profileFilter)) {
          supportFolder.scanChangedFile(FileInfoFactory.lookupInstance(supportFolder, profile));
        }
      } catch (IOException e) {
        logWarning("Unable to copy profiles from " + clientSettings + " to " + supportPackagePath + ". " + e);
      }
      finally {
        supportFolder.recommendScanOnNextMaintenance(true);
      }
    };

    getController().getIOProvider().startIO(copier);

    supportFolder.recommendScanOnNextMaintenance(true);

    // Scans the package root (not this node's subdirectory in a cluster), so the returned path and
    // its link cover all nodes' parts.
    FileInfo fileInfo = FileInfoFactory.lookupInstance(supportFolder, path);
    supportFolder.scanChangedFile(fileInfo);

    FolderService folderService = getService(FolderService.class);
    String supportPackageLink = folderService.getFileLink(fileInfo);
    logInfo(name + " is now available at " + supportPackageLink);
    return path;
  }

  // Internal helper code **************************************************

  /**
   * @return the absolute folder base
   */
  private Path resolveStoragePath(FolderSettings settings) {
    Path storagePath = null;

    if (StringUtils.isNotBlank(settings.getStoragePathAsString())) {

      storagePath = Paths.get(settings.getStoragePathAsString());
      if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
          .getValueBoolean(getController())) {
        Folder folder = settings.getFolder().getFolder(getController());
        if (folder != null) {
          storagePath = folder.getLocalBase();
        }
      }
    }
    return storagePath;
  }

  /**
   * Return whether or not a path is an empty directory.
   * <p>
   * Hidden subdirectories are permitted.
   *
   * @param folderPath the folder to search.
   * @return true if the folder contains no regular files and no visible subdirectories.
   */
  private boolean isFolderEmpty(final Path folderPath) {
    // Any IOException while listing counts the directory as not empty.
    try (DirectoryStream<Path> entrySet = Files.newDirectoryStream(folderPath)) {
      for (Path entry : entrySet) {
        if (Files.isRegularFile(entry)) {
          return false;
        }
        // Hidden subdirectories don't count. For entries on a CryptoFileSystem, the same path
        // string is also checked for hiddenness on the default file system.
        if (Files.isDirectory(entry) && !Files.isHidden(entry)
            && !(entry.getFileSystem() instanceof CryptoFileSystem && Files.isHidden(Paths.get(entry.toString())))) {
          return false;
        }
      }
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }

  /**
   * Responds 404 when logging has no file name or the file is gone. Otherwise it streams a ZIP
   * with one entry named after the log file, dated by its last modification time.
   */
  private void sendLogFile(HttpServletResponse response) throws IOException {
    String logfileName = LoggingManager.getLoggingFileName();
    if (logfileName == null) {
      response.sendError(404);
      return;
    }

    Path logFile = Paths.get(logfileName);
    if (Files.notExists(logFile)) {
      response.sendError(404);
      return;
    }
    String mime = MimeTypes.getMimeType("ZIP");
    response.setContentType(mime);
    String filename = "attachment;filename=\"" + logFile.getFileName() + ".zip\"";
    response.setHeader("Content-Disposition", filename);

    try (ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream())) {
      ZipEntry entry = new ZipEntry(logFile.getFileName().toString());
      entry.setTime(Files.getLastModifiedTime(logFile).toMillis());
      zipOut.putNextEntry(entry);

      StreamUtils.copyToStream(logFile, zipOut);
      zipOut.closeEntry();
    } catch (IOException e) {
      logFine("Unable to complete download of file " + logFile.toAbsolutePath() + ": " + e);
      logFiner(e);
    }
  }

  /**
   * Handles package requests from other nodes by calling createSupportPackage with the sender's
   * name.
   */
  private class SupportPackageListener implements MessageListener {
    @Override
    public void handleMessage(Member source, Message message) {
      if (message instanceof ClusterCreateSupportPackage) {
        String spName = ((ClusterCreateSupportPackage) message).getName();
        // Runs after a 5000 ms delay on the controller's scheduler. It binds the system account
        // for the duration, because there is no request user on this thread, and clears the
        // session in finally so the thread keeps no account.
        getController().schedule(() -> {
          try {
            SessionAuth.bindAccount(ServerSecurityManager.forController(getController()).getSystemAccount());
            createSupportPackage(spName);
          } catch (IOException e) {
            logWarning("Unable to create support package " + spName + ": " + e.getMessage(), e);
          } finally {
            SessionAuth.clearSession();
          }
        }, 5000L);
      }
    }

    @Override
    public boolean fireInEventDispatchThread() {
      // Returning false delivers the message outside the event dispatch thread.
      return false;
    }
  }
}
