/*
 * Connects the synced folders to the Tabbles program by writing its XML configuration and starting
 * or stopping its executable. On start, the user's config.xml is merged with default settings and
 * one cloud-sharing entry per folder. Each folder's meta folder receives an equivalent-paths file
 * inside a "Tabbles" subdirectory, and the executable is then launched if it exists under the
 * Program Files directory. A repository listener repeats the config and per-folder writes whenever
 * a folder is created or moved, and stop runs the executable with an "exit" argument. The sync
 * step also forces automatic synchronization on every meta folder, since those carry the written
 * files.
 */
package de.prinonor.powerfolder.pro.tabbles;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.os.OSUtil;
import de.prinonor.powerfolder.util.os.Win32.WinUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class TabblesPlugin extends AbstractPFPlugin {

    /**
     * Relative paths: the executable path is resolved against the Program Files directory, and the
     * config path against the base folder chosen in getTabblesConfigPath.
     */
    private static final String TABBLES_EXE_PATH = "Yellow blue soft/Tabbles/Tabbles.exe";
    private static final String PROVIDER_NAME = "powerfolder";
    private static final String CONFIG_FILE_PATH = "Tabbles/Config/config.xml";
    private static final String LICENSE_KEY = "<tabbles-license-key>";

    public TabblesPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("exp.tabbles.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.tabbles.description");
    }

    /**
     * Both file writes finish before the executable is opened; folders that already exist are
     * handled by these two calls, and the listener only covers later creations and moves.
     */
    @Override
    public void start() {
        writeTabblesConfig();
        writeEquivalentPaths();
        openTabbles();
        getController().getFolderRepository().addFolderRepositoryListener(
            new TabblesFolderListener());
    }

    @Override
    public void stop() {
        stopTabbles();
    }

    /**
     * Returns silently when the Program Files variable is blank or the executable is absent, so
     * start still succeeds without the program installed.
     */
    private void openTabbles() {
        Path tabblesExe = getProgramFilesDir();
        if (tabblesExe == null) {
            return;
        }
        tabblesExe = tabblesExe.resolve(TABBLES_EXE_PATH);
        if (Files.notExists(tabblesExe)) {
            return;
        }

        PathUtils.openFile(tabblesExe);
    }

    private static Path getProgramFilesDir() {
        // A 64-bit platform reads ProgramFiles(x86), otherwise PROGRAMFILES; a blank or missing
        // variable yields null, which both callers treat as "not installed".
        String pfEnvName = OSUtil.is64BitPlatform()
            ? "ProgramFiles(x86)"
            : "PROGRAMFILES";
        String pf = System.getenv(pfEnvName);
        if (StringUtils.isBlank(pf)) {
            return null;
        }
        return Paths.get(pf);
    }

    /**
     * Synchronized on the plugin, so overlapping stop calls run one after the other; every failure
     * is logged at fine level and never thrown.
     */
    private synchronized void stopTabbles() {
        Path tabblesExe = getProgramFilesDir();
        if (tabblesExe == null) {
            return;
        }
        tabblesExe = tabblesExe.resolve(TABBLES_EXE_PATH);
        if (Files.notExists(tabblesExe)) {
            return;
        }
        Process process;
        try {
            // The whole command goes in as one string, the absolute executable path followed by "
            // exit".
            process = Runtime.getRuntime().exec(
                tabblesExe.toAbsolutePath() + " exit");

            // Interrupt after 20s or so.
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    process.destroy();
                }
            }, 20000);

            // Output is read to end of stream before waitFor, so the exit code is taken only after
            // the process has closed its output.
            byte[] out = StreamUtils.readIntoByteArray(process.getInputStream());
            String strOut = new String(out);
            int result = process.waitFor();
            logWarning("Stopped tabbles @ " + tabblesExe + ". exit code: "
                + result + ". exit output: " + strOut);
        } catch (Exception e) {
            logFine("Unable to stop Tabbles @ " + tabblesExe + ". " + e, e);
        }
    }

    /**
     * An existing config is parsed and amended in place, keeping unrelated settings; otherwise a
     * fresh document with a "config" root is built.
     */
    private void writeTabblesConfig() {
        Path configFile = getTabblesConfigPath();
        logWarning("Tabbles config file: " + configFile);
        Document document;
        if (configFile != null && Files.exists(configFile)) {
            // Read existing configuration
            SAXReader reader = new SAXReader();
            Document allDoc;
            try {
                // Do not resolve external entities
                reader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
                reader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
                reader.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
                allDoc = reader.read(Files.newInputStream(configFile));
            } catch (DocumentException e) {
                logSevere("Unable to read tabbles config file. " + e);
                return;
            } catch (SAXException e) {
                logSevere("Unable to read tabbles config file. " + e);
                return;
            } catch (IOException e) {
                logSevere("Problem reading tabbles config file. " + e);
                return;
            }
            document = allDoc;
        } else {
            // Create new one.
            document = DocumentHelper.createDocument();
            document.addElement("config");
        }
        Element rootElement = document.getRootElement();
        // Add default settings
        addDefaultSettings(rootElement);
        syncCloudSharingFolders(rootElement);
        // A null path means no supported system folder and no Documents directory. The defaults
        // and folder sync above have still run, creating directories and setting sync profiles,
        // but nothing is written.
        if (configFile == null) {
            return;
        }
        // Write configuration
        try {
            OutputFormat outformat = OutputFormat.createPrettyPrint();
            outformat.setEncoding("UTF-8");
            // Parent directories are created first, and the output stream replaces the whole file
            // with the merged document.
            Files.createDirectories(configFile.getParent());

            XMLWriter writer = new XMLWriter(Files.newOutputStream(configFile),
                outformat);
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ " + configFile
                + ". " + e, e);
        }
    }

    /**
     * The three attributes are overwritten on every run, while a license element is added only
     * when none exists, so an existing key is left alone.
     */
    private void addDefaultSettings(Element root) {
        setAttribute(root, "unique_network_id", getClientId());
        setAttribute(root, "cloud_sharing_enabled", "True");
        setAttribute(root, "powerfolder_integration", "True");
        if (root.element("license") == null) {
            Element license = root.addElement("license");
            setAttribute(license, "key", LICENSE_KEY);
        }
    }

    /**
     * Own entries are recognised by exact string match with the real path of each meta folder's
     * Tabbles directory; anything else in the config is kept untouched.
     */
    private void syncCloudSharingFolders(Element root) {
        // Remove all cloud sharing folders created by PowerFolder
        Collection<Folder> folders = getController().getFolderRepository()
            .getFolders();

        Set<String> ownFolderPaths = new HashSet<String>();
        for (Folder folder : folders) {
            try {
                Folder meta = getController().getFolderRepository()
                    .getMetaFolderForParent(folder.getInfo());

                Path tabblesFolder = getTabblesDirectory(meta);
                ownFolderPaths.add(tabblesFolder.toRealPath().toString());
            } catch (IOException e) {
                logWarning("Unable to retrieve path for folder " + folder
                    + ". " + e, e);
            }
        }

        // Records which own paths had an input entry, because that decides below whether an output
        // entry is kept or re-added.
        Set<String> ownPathsWhereItsInput = new HashSet<String>();
        for (Object cloudInputFolder : root
            .elements("cloud_sharing_input_folder"))
        {
            String inputPath = ((Element) cloudInputFolder)
                .attributeValue("path");
            if (ownFolderPaths.contains(inputPath)) {
                root.remove((Element) cloudInputFolder);
                ownPathsWhereItsInput.add(inputPath);
            }
        }

        // Worked cases for an own path P: input+output becomes input removed, output kept, input
        // re-added, one of each. Output-only becomes output removed, both re-added. Input-only
        // stays input-only.
        for (Object cloudOutputFolder : root
            .elements("cloud_sharing_output_folder"))
        {
            String outputPath = ((Element) cloudOutputFolder)
                .attributeValue("path");
            if (ownFolderPaths.contains(outputPath)
                && !ownPathsWhereItsInput.contains(outputPath))
            {
                root.remove((Element) cloudOutputFolder);
            }
        }

        // Failures are caught per folder, so one bad folder is logged and the others are still
        // added.
        for (Folder folder : folders) {
            try {
                // Create temp folder, if not created
                Folder meta = getController().getFolderRepository()
                    .getMetaFolderForParent(folder.getInfo());
                Path tabblesFolder = getTabblesDirectory(meta);

                Files.createDirectories(tabblesFolder);

                // Add input folder
                String tabblesPath = tabblesFolder.toRealPath().toString();
                root.addElement("cloud_sharing_input_folder").addAttribute(
                    "path", tabblesPath);
                // Add an output folder only if the path was not already an
                // input folder.
                if (!ownPathsWhereItsInput.contains(tabblesPath)) {
                    logWarning("Adding cloud_sharing_output_folder: "
                        + tabblesPath);
                    root.addElement("cloud_sharing_output_folder").addAttribute(
                        "path", tabblesPath);
                } else {
                    logWarning("NOT adding (only input) cloud_sharing_output_folder: "
                        + tabblesPath);
                }

                // Force synchronization
                meta.setSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            } catch (Exception e) {
                logSevere("Unable to write Tabbles config entry for folder "
                    + folder + ". " + e, e);
            }
        }
    }

    /**
     * Returns the "Tabbles" directory under the given folder's local base, creating it if needed;
     * if creation fails, a warning is logged and null is returned.
     */
    private Path getTabblesDirectory(Folder folder) {
        // Create temp folder, if not created
        Path tabblesFolder = folder.getLocalBase().resolve("Tabbles");
        try {
            Files.createDirectories(tabblesFolder);
        } catch (IOException e) {
            logWarning("Could not create directory: "
                + tabblesFolder.toAbsolutePath().toString() + "\n"
                + e.getMessage());
            return null;

        }
        return tabblesFolder;
    }

    private void writeEquivalentPaths() {
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            writeEquivalentPathsFile(folder);
        }
    }

    /**
     * Writes one equivalence group that maps the folder id under the "powerfolder" provider to
     * this client's id and the folder's real local path. The file goes into the meta folder's
     * Tabbles directory.
     */
    private void writeEquivalentPathsFile(Folder folder) {
        Folder meta = getController().getFolderRepository()
            .getMetaFolderForParent(folder.getInfo());

        Document document = DocumentHelper.createDocument();
        document.addElement("equivalent_paths_section");
        Element root = document.getRootElement();

        // Clear contents first.
        root.clearContent();

        Element group = root.addElement("equivalence_group");
        Element metaElement = group.addElement("meta_id");
        metaElement.addAttribute("provider", PROVIDER_NAME);
        metaElement.addAttribute("id", folder.getId());
        try {
            String clientId = getClientId();
            Element item = group.addElement("item");
            item.addAttribute("client_id", clientId);
            setAttribute(item, "path", folder.getLocalBase().toRealPath()
                .toString());
        } catch (IOException e) {
            logWarning("Unable to update Tabbles config. Folder: " + meta
                + ". " + e, e);
        }

        // The file name includes the client id, so each client writes its own eq_path file and
        // does not overwrite another client's.
        Path configFile = getTabblesDirectory(meta).resolve(
            "eq_path_" + getClientId() + ".xml");
        // Write
        try {
            OutputFormat outformat = OutputFormat.createPrettyPrint();
            outformat.setEncoding("UTF-8");

            XMLWriter writer = new XMLWriter(Files.newOutputStream(configFile),
                outformat);
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            logSevere("Unable to create Tabbles config file @ " + configFile
                + ". " + e, e);
        }
        // The scan is recommended even when the write above failed.
        meta.recommendScanOnNextMaintenance(true);
    }

    /**
     * Updates an existing attribute in place or adds it, so repeated runs change values without
     * adding duplicate attributes.
     */
    private void setAttribute(Element element, String key, String value) {
        Attribute att = element.attribute(key);
        if (att != null) {
            att.setValue(value);
        } else {
            element.addAttribute(key, value);
        }
    }

    /**
     * Builds nick + "@" + Base64 of the UTF-8 id bytes (option 8), then strips characters not
     * allowed in file names, because the result is used in the eq_path file name and as an id in
     * the config.
     */
    private String getClientId() {
        return PathUtils.removeInvalidFilenameChars(getController().getMySelf()
            .getNick()
            + "@"
            + Base64.encodeBytes(getController().getMySelf().getId().getBytes(
                Convert.UTF8), 8));
    }

    /**
     * When WinUtils is supported, the config sits under the system folder returned for id 5.
     * Otherwise it goes in user.home/Documents, but only if that directory exists; null means no
     * location was found.
     */
    private Path getTabblesConfigPath() {
        Path configFile = null;
        boolean vista = WinUtils.isSupported();
        if (vista) {
            configFile = Paths.get(WinUtils.getInstance().getSystemFolderPath(
                5, false), CONFIG_FILE_PATH);
        } else {
            Path documentsFolder = Paths.get(System.getProperty("user.home"),
                "Documents");
            if (Files.exists(documentsFolder)) {
                configFile = documentsFolder.resolve(CONFIG_FILE_PATH);
            }
        }
        return configFile;
    }

    /**
     * Creation and move are handled the same way: meta folders are forced to automatic sync, the
     * whole config.xml is rewritten, and the event folder's eq_path file is written.
     */
    private class TabblesFolderListener extends FolderRepositoryAdapter {
        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            if (e.getFolderInfo().isMetaFolder()) {
                // Force synchronization
                e.getFolder().setSyncProfile(
                    SyncProfile.AUTOMATIC_SYNCHRONIZATION);
            }
            writeTabblesConfig();
            writeEquivalentPathsFile(e.getFolder());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            folderCreated(e);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
