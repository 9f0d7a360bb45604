/*
 * Standalone program that rebuilds a client config file and folder settings from an existing
 * accounts database. It copies a Hibernate config template, replacing the $URL$ placeholder with
 * an H2 JDBC URL. It then wires a ServerServices instance with a database manager and DAOs, and
 * reads the folder settings records. For each record it derives a local directory from a fixed
 * prefix, the owner's username and the folder name, and writes that folder's settings into one
 * shared Properties. That Properties is saved as PowerFolder_restored.config. All relative paths
 * resolve against the working directory.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.account.HibernateAccountDAO;
import de.prinonor.powerfolder.server.cache.DatabaseManager;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.FolderSettingsHibernateDAO;
import de.prinonor.powerfolder.server.dao.FolderInfoDAOImpl;
import de.prinonor.powerfolder.server.dao.ServerInfoDAOImpl;
import de.prinonor.powerfolder.util.db.PermissionUserType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Creates a config and restores the folders from an existing DB.
 */
public class RestoreConfigFromDB {

    public static void main(String... args) throws IOException {
        Path dbFile = Paths.get("Accounts.h2.db");

        // Relative path, so the program has to be started from the directory that contains
        // src/test-resources.
        Path readConfig = Paths.get("src/test-resources/hibernate.cfg.xml");
        Path writeConfig = Controller.getMiscFilesLocation()
            .resolve("hibernate.cfg.xml").toAbsolutePath();
        BufferedReader r = new BufferedReader(Files.newBufferedReader(readConfig,
            Charset.forName("UTF-8")));
        BufferedWriter bufferedWriter = new BufferedWriter(Files.newBufferedWriter(
            writeConfig, Charset.forName("UTF-8")));
        String line = null;
        while ((line = r.readLine()) != null) {
            // The placeholder is replaced with a JDBC URL naming the "Accounts" H2 database.
            if (line.contains("$URL$")) {
                line = line.replace("$URL$", "jdbc:h2:Accounts");
            }
            bufferedWriter.write(line);
        }
        r.close();
        bufferedWriter.close();

        // Reads the config file just written, which is why both streams are closed before this
        // point.
        DatabaseManager databaseManager = new DatabaseManager(writeConfig);

        ServerServices serverServices = new ServerServices();
        // The database manager is registered on ServerServices before the DAOs built from that
        // ServerServices are created and registered.
        serverServices.setDatabaseConfig(databaseManager);

        ServerInfoDAOImpl sProductDAO = new ServerInfoDAOImpl(serverServices);
        serverServices.setCacheRegistry(sProductDAO);

        FolderSettingsHibernateDAO serverFolderDAO
            = (new FolderSettingsHibernateDAO(serverServices));
        serverServices.setFolderSettingsDAO(serverFolderDAO);

        FolderInfoDAOImpl serverFolderInfoDAO = new FolderInfoDAOImpl(serverServices);
        serverServices.setFolderInfoDAO(serverFolderInfoDAO);
        // PermissionUserType keeps its own static reference to the folder info DAO, separate from
        // the one registered on ServerServices.
        PermissionUserType.setFolderInfoDAO(serverFolderInfoDAO);

        // A second FolderSettingsHibernateDAO instance, used only to query the records below.
        FolderSettingsDAO folderSettingsDAO =
            new FolderSettingsHibernateDAO(serverServices);

        AccountDAO accountDAO = new HibernateAccountDAO(serverServices);
        serverServices.setAccountCache(accountDAO);

        // A single Properties collects the entries for every folder. Each owner with a server
        // overwrites NODE_ID and NETWORK_ID, so the last such owner in the loop decides them.
        Properties cfg = new Properties();

        // Backslash-separated prefix; user and folder parts are appended to it with backslashes
        // too.
        String prefixDir = "E:\\PowerFolder\\";

        for (FolderSettings subject : folderSettingsDAO.findByFilter(FolderSettingsFilterModel.all(-1))) {
            System.out.println("Found: " + subject);
            FolderInfo foInfo = subject.getFolder();
            Account account = accountDAO.findOwnerOfFolder(subject.getFolder());
            String dir = prefixDir;
            if (account != null) {
                // Characters not valid in file names are removed from both the username and the
                // folder name.
                dir = dir + PathUtils.removeInvalidFilenameChars(
                    account.getUsername());
                dir = dir + "\\";
                ServerInfo serverInfo = account.getServer();
                if (serverInfo != null) {
                    cfg.setProperty(ConfigurationEntry.NODE_ID.getConfigKey(),
                        serverInfo.getNode().id);
                    cfg.setProperty(ConfigurationEntry.NETWORK_ID.getConfigKey(),
                        serverInfo.getNode().networkId);
                }
            }

            Path local =
                Paths.get(dir + PathUtils.removeInvalidFilenameChars(
                    foInfo.getName()));
            // Builds disk folder settings for the derived path with automatic synchronization, and
            // set() writes them for this folder into the shared cfg.
            new de.prinonor.powerfolder.disk.FolderSettings(local, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5)
                .set(subject.getFolder(), cfg);
        }

        Path writeConfig1 = Paths.get("PowerFolder_restored.config");
        // The combined properties are saved to the working directory before the database services
        // are shut down.
        PropertiesUtil.saveConfig(writeConfig1, cfg, "Restored config");
        serverServices.shutdown();
    }

}
