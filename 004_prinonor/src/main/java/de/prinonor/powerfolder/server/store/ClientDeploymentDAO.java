/*
 * Keeps each Config as a properties file named after the config in a subdirectory of a folder's
 * local base. It looks configs up by fixed name, by IP range, by LDAP group, by organization or by
 * position. store and delete change the file and then ask the folder to rescan that one file.
 * Every lookup other than the fixed-name ones goes through findAll, which lists the directory,
 * loads each file through findByID and sorts the result by name. Nothing is cached, so each lookup
 * reads from disk and calls need no particular order.
 */
package de.prinonor.powerfolder.server.store;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.cache.ConfigRepository;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * DAO for {@link Config}. Stores configs as properties files in a subdirectory
 * of a folder.
 */
public class ClientDeploymentDAO extends Loggable implements ConfigRepository {

    /**
     * Folder whose local base holds the config subdirectory; it is also asked to rescan each file
     * written or deleted.
     */
    private Folder folder;

    private String subdir;

    /**
     * Both arguments are checked here, so getConfigDir can later resolve against them without null
     * checks.
     */
    public ClientDeploymentDAO(Folder folder, String subdir) {
        Reject.ifNull(folder, "Folder");
        Reject.ifBlank(subdir, "Subdir");
        this.subdir = subdir;
        this.folder = folder;
    }

    @Override
    public void store(Config config) {
        Reject.ifNull(config, "Config");
        String name = config.getName();
        Properties properties = config.getProperties();
        Reject.ifBlank(name, "Filename");
        Reject.ifNull(properties, "Config");
        // A name such as "Sales" resolves to subdir/Sales.config; a name that already ends in
        // .config is used unchanged.
        Path configFile = resolveConfigPath(name);
        // Missing parent directories are created first; a failure to create them is only logged,
        // and the save below is still attempted.
        if (Files.notExists(configFile.getParent())) {
            try {
                Files.createDirectories(configFile.getParent());
            } catch (IOException e) {
                logInfo(e.getMessage());
            }
        }

        try {
            PropertiesUtil.saveConfig(configFile, properties, null);
            // Only the written file is rescanned, not the whole folder.
            FileInfo fileInfo = FileInfoFactory.lookupInstance(folder, configFile);
            folder.scanChangedFile(fileInfo);
        } catch (IOException e) {
            throw new RuntimeException("Unable to store config to file "
                    + configFile.toAbsolutePath() + ". " + e, e);
        }
    }

    /**
     * Returns null when the file is absent or cannot be read; a read error is logged rather than
     * thrown. The Config's ID is the file name without ".config", so "Default.config" gives
     * "Default". Its date is the file's last-modified time. Callers may pass the name with or
     * without the suffix.
     */
    public Config findByID(String filename) {
        Reject.ifBlank(filename, "name");
        Path file = resolveConfigPath(filename);
        if (Files.notExists(file)) {
            return null;
        }
        try (InputStream inputStream = Files.newInputStream(file)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            String id = filename.replace(".config", "");
            return new Config(id, properties,
                    new Date(Files.getLastModifiedTime(file).toMillis()));
        } catch (IOException e) {
            logSevere("Unable to load config to file " + file.toAbsolutePath() + ". "
                    + e);
            return null;
        }
    }

    @Override
    public void delete(Config config) {
        Reject.ifNull(config, "Config");
        Reject.ifBlank(config.getName(), "Config name");

        // Unlike findByID, a missing file is not tolerated here: Files.delete throws, and the
        // error surfaces as a RuntimeException.
        Path file = resolveConfigPath(config.getName());
        try {
            Files.delete(file);
            // The rescan after deletion lets the folder register the file as removed.
            FileInfo fileInfo = FileInfoFactory.lookupInstance(folder, file);
            folder.scanChangedFile(fileInfo);
        } catch (IOException e) {
            throw new RuntimeException("Unable to delete file " + file.toAbsolutePath()
                    + ". " + e);
        }
    }

    @Override
    public Collection<Config> findAll() {
        final List<Config> configs = new ArrayList<Config>();
        // Keeps only names ending in .config and drops any name starting with Client.config or
        // Cluster.config. Those files are therefore never returned by findAll or by the lookups
        // built on it.
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                String filename = entry.getFileName().toString();
                return filename.endsWith(".config")
                        && !filename.startsWith("Client.config")
                        && !filename.startsWith("Cluster.config");
            }
        };
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(getConfigDir(),
                filter)) {
            for (Path entry : listing) {
                // Each file is loaded on its own, so one failing file is logged and skipped
                // instead of ending the listing.
                try {
                    Config config = findByID(entry.getFileName().toString());
                    if (config != null) {
                        configs.add(config);
                    }
                } catch (Exception e) {
                    logWarning(e.getMessage());
                }
            }
        } catch (IOException e) {
            // A missing or unlistable directory is only logged and yields an empty list.
            logInfo(e.getMessage());
        }

        // Sorting by name gives the stable order that findNth and the first-match lookups depend
        // on.
        configs.sort(new Comparator<Config>() {
            @Override
            public int compare(Config o1, Config o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return configs;
    }

    private Path resolveConfigPath(String filename) {
        if (!filename.endsWith(".config")) {
            filename = filename + ".config";
        }
        return getConfigDir().resolve(filename);
    }

    /**
     * Returns the first config in name order whose comma-separated IP list has an entry whose
     * range contains addr; blank lists are skipped. A config whose whole list is "*" is remembered
     * as a fallback. It is returned only when no range matches anywhere, and if there are several,
     * the last one in name order wins. For example, a list "a, b" is split and trimmed into the
     * entries "a" and "b", and each is parsed as an AddressRange.
     */
    @Override
    public Config findByAddress(Inet4Address addr) {
        Config configWithWildcard = null;
        for (Config config : findAll()) {
            String assignByIp = config.get(ConfigurationEntry.CONFIG_ASSIGN_IP_LIST);
            if (StringUtils.isBlank(assignByIp)) {
                continue;
            }
            if (assignByIp.trim().equals("*")) {
                configWithWildcard = config;
            }
            for (String entry : assignByIp.split(",")) {
                entry = entry.trim();
                if (entry.length() > 0) {
                    try {
                        AddressRange range = AddressRange.parseRange(entry);
                        if (range.contains(addr)) {
                            return config;
                        }
                    } catch (ParseException pe) {
                        // A malformed entry is logged together with the whole list and skipped,
                        // and the remaining entries are still tried.
                        logSevere("Unable to parse config assign by IP entry '"
                                + assignByIp + "' in config " + config.getName() + ". "
                                + pe);
                    }
                }
            }
        }
        return configWithWildcard;
    }

    /**
     * Compares the trimmed argument case-insensitively with each trimmed, non-blank entry of a
     * config's comma-separated LDAP group list. The first config in name order that matches wins;
     * the method returns null if none matches.
     */
    @Override
    public Config findByLdapGroup(String ldapGroup) {
        for (Config config : findAll()) {
            String ldapGroupProp = config.get(ConfigurationEntry.CONFIG_LDAP_GROUP);
            if (StringUtils.isBlank(ldapGroupProp)) {
                continue;
            }
            for (String grp : ldapGroupProp.split(",")) {
                if (StringUtils.isBlank(grp)) {
                    continue;
                }
                grp = grp.trim();
                if (grp.equalsIgnoreCase(ldapGroup.trim())) {
                    return config;
                }
            }
        }
        return null;
    }

    @Override
    public Config findByOrganization(String organization) {
        for (Config config : findAll()) {
            String organizationProp = config
                    .get(ConfigurationEntry.CONFIG_ORGANIZATION);
            if (StringUtils.isBlank(organizationProp)) {
                continue;
            }
            for (String org : organizationProp.split(",")) {
                if (StringUtils.isBlank(org)) {
                    continue;
                }
                org = org.trim();
                // Here only the stored entries are trimmed, not the argument; the comparison
                // ignores case.
                if (org.equalsIgnoreCase(organization)) {
                    return config;
                }
            }
        }
        return null;
    }

    private Path getConfigDir() {
        // Computed on each call rather than stored, from the folder's current local base.
        return folder.getLocalBase().resolve(subdir);
    }

    @Override
    public Config findLdapDefault() {
        // An explicit LDAP.config file takes precedence. Otherwise the fallback is the first
        // config in name order whose LDAP group list is exactly "*".
        Config config = findByID("LDAP.config");
        if (config != null) {
            return config;
        }
        for (Config c : findAll()) {
            String ldapGroupProp = c.get(ConfigurationEntry.CONFIG_LDAP_GROUP);
            if (StringUtils.isBlank(ldapGroupProp)) {
                continue;
            }
            if (ldapGroupProp.trim().equals("*")) {
                return c;
            }
        }
        return null;
    }

    @Override
    public Config findDefault() {
        // Fixed-name lookups; like findByID, they return null when the file is missing or
        // unreadable.
        return findByID("Default.config");
    }

    @Override
    public Config findRadius() {
        return findByID("RADIUS.config");
    }

    @Override
    public Config findShibboleth() {
        return findByID("Shibboleth.config");
    }

    @Override
    public Config findFirst() {
        return findNth(0);
    }

    @Override
    public Config findSecondary() {
        return findNth(1);
    }

    @Override
    public Config findTertiary() {
        return findNth(2);
    }

    @Override
    public Config findByName(String name) {
        // Name and key lookups both map directly to a file name through findByID.
        return findByID(name);
    }

    @Override
    public Config findByKey(String key) {
        return findByID(key);
    }

    /**
     * @return the config at the index of all configs in name order, null if there are fewer
     */
    private Config findNth(int index) {
        List<Config> configs = new ArrayList<>(findAll());
        // Example: with only the configs "A" and "B", findTertiary asks for index 2, and since the
        // size 2 is not greater than 2 it gets null.
        return configs.size() > index ? configs.get(index) : null;
    }

}
