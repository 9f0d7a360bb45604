/*
 * Tests that a controller started from a written configuration file starts the plugins and folders
 * it names and saves its configuration, and that settings with bad values fall back to their
 * defaults. Each test points the misc.dir property at a temporary directory, writes
 * misc/test.config there, then creates and starts a controller. tearDown shuts the controller down
 * and clears the property, so the next test starts afresh.
 */
package de.prinonor.powerfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.plugin.PluginWrapper;

class ControllerTest {

    @TempDir
    Path dir;
    private Controller controller;

    /** A plugin that the configuration names. */
    public static class CountingPlugin extends AbstractPFPlugin {
        /**
         * Counters the tests read to see how often the plugin manager started and stopped this
         * plugin.
         */
        int starts;
        int stops;

        public CountingPlugin(Controller controller) {
            super(controller);
        }

        @Override
        public String getName() {
            return "counting";
        }

        @Override
        public String getDescription() {
            return "counts";
        }

        @Override
        public void start() {
            starts++;
        }

        @Override
        public void stop() {
            stops++;
        }
    }

    /** The same plugin behind a wrapper, as the configuration names wrappers. */
    public static class CountingWrapper extends PluginWrapper {
        /**
         * Wraps a fresh counting plugin; the test later finds it by the plugin class, not by the
         * wrapper class.
         */
        public CountingWrapper(Controller controller) {
            super(new CountingPlugin(controller));
        }
    }

    @BeforeEach
    void setUp() {
        // Set before any controller is created, because the tests expect the misc files location
        // to follow this property.
        System.setProperty("misc.dir", dir.resolve("misc").toString());
    }

    @AfterEach
    void tearDown() {
        if (controller != null) {
            controller.shutdown();
        }
        System.clearProperty("misc.dir");
    }

    private void writeConfig(Properties config) throws Exception {
        Files.createDirectories(dir.resolve("misc"));
        // Written where the controller reads the configuration named "test".
        try (OutputStream out = Files.newOutputStream(dir.resolve("misc/test.config"))) {
            config.store(out, null);
        }
    }

    @Test
    void startsConfiguredPluginsAndFoldersAndSavesTheConfiguration() throws Exception {
        Properties config = new Properties();
        config.setProperty(ConfigurationEntry.PLUGINS.getConfigKey(),
            CountingWrapper.class.getName() + ",no.such.Plugin");
        config.setProperty(ConfigurationEntry.FOLDER_BASEDIR.getConfigKey(), dir.resolve("folders").toString());
        // Folder entries are keyed f.<id>.<field>; this one declares folder abc named Docs in a
        // directory that does not exist yet.
        config.setProperty("f.abc.id", "abc");
        config.setProperty("f.abc.name", "Docs");
        config.setProperty("f.abc.dir", dir.resolve("docs").toString());
        writeConfig(config);

        controller = Controller.createController();
        controller.startConfig(PowerFolder.parseCommandLine(new String[]{"-c", "test"}));

        assertTrue(controller.isStarted());
        CountingPlugin plugin = (CountingPlugin) controller.getPluginManager().findPluginByClass(CountingPlugin.class);
        assertNotNull(plugin, "the plugin that could be created is there, the other is left out");
        assertEquals(1, plugin.starts);
        assertEquals(1, controller.getPluginManager().getPlugins().size());
        Folder folder = controller.getFolderRepository().getFolder("abc");
        assertNotNull(folder);
        // Starting the folder creates its directory, and looking that directory up finds the same
        // folder object.
        assertTrue(Files.isDirectory(dir.resolve("docs")));
        assertSame(folder, controller.getFolderRepository().findExistingFolder(dir.resolve("docs")));

        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("misc/test.config"))) {
            saved.load(in);
        }
        // The written config had no node id, so finding one in the file shows that the controller
        // made and saved it.
        assertNotNull(saved.getProperty(ConfigurationEntry.NODE_ID.getConfigKey()), "a node id is made and saved");

        // Disabling stops the plugin once and records the wrapper class, not the plugin class,
        // under the disabled plugins setting.
        controller.getPluginManager().setEnabled(plugin, false);
        controller.getPluginManager().saveConfig();
        assertEquals(1, plugin.stops);
        assertEquals(CountingWrapper.class.getName(), ConfigurationEntry.PLUGINS_DISABLED.getValue(controller));
    }

    @Test
    void settingsFallBackToTheirDefaults() throws Exception {
        Properties config = new Properties();
        // An unparseable number and a word other than "true" must be read as the default 5 and as
        // false.
        config.setProperty(ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getConfigKey(), "not a number");
        config.setProperty(ConfigurationEntry.WEB_DAV_ENABLED.getConfigKey(), "yes");
        config.setProperty(ConfigurationEntry.FOLDER_BASEDIR.getConfigKey(), dir.resolve("folders").toString());
        writeConfig(config);
        controller = Controller.createController();
        controller.startConfig("test");

        assertEquals(5, ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(controller));
        assertFalse(ConfigurationEntry.WEB_DAV_ENABLED.getValueBoolean(controller), "only \"true\" is true");
        // The invite setting is absent from the file, so it takes its default of true.
        assertTrue(ConfigurationEntry.SERVER_INVITE_ENABLED.getValueBoolean(controller));
        assertEquals(ConfigurationEntry.SERVER_INVITE_ENABLED, ConfigurationEntry.getEnum("server.invite.enabled"));

        Properties target = new Properties();
        // copyIfNotDefault copies nothing while the value is the default, and copies "false" once
        // it is set away from it.
        ConfigurationEntry.SERVER_INVITE_ENABLED.copyIfNotDefault(controller, target);
        assertFalse(target.containsKey("server.invite.enabled"));
        ConfigurationEntry.SERVER_INVITE_ENABLED.setValue(controller, false);
        ConfigurationEntry.SERVER_INVITE_ENABLED.copyIfNotDefault(controller, target);
        assertEquals("false", target.getProperty("server.invite.enabled"));
    }
}
