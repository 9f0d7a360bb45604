/*
 * Runs a Controller on a temporary settings folder whose folders.config sets the folder base, and
 * creates a folder "Team" on disk that keeps 3 archived versions per file. Files are written with
 * fixed modification times, scanned, replaced, archived, restored, searched and deleted, and each
 * step is checked against both the disk and the folder's file records. A restart test shuts the
 * controller down and starts a new one on the same settings folder to check the folder and its
 * file database persist. A listener test adds up the sizes reported by folder events to show each
 * change is reported once.
 */
package de.prinonor.powerfolder.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;

class FolderTest {

    @TempDir
    Path dir;
    private Controller controller;

    @BeforeEach
    void setUp() throws Exception {
        // misc.dir has to point at the folder holding folders.config before start() reads the
        // configuration named "folders".
        System.setProperty("misc.dir", dir.resolve("misc").toString());
        Files.createDirectories(dir.resolve("misc"));
        Files.writeString(dir.resolve("misc/folders.config"),
            ConfigurationEntry.FOLDER_BASEDIR.getConfigKey() + "=" + dir.resolve("base").toString().replace("\\", "/"));
        controller = start();
    }

    /**
     * Also used to restart within a test; the field then holds the new controller, which tearDown
     * shuts down.
     */
    private static Controller start() {
        Controller c = Controller.createController();
        c.startConfig("folders");
        return c;
    }

    @AfterEach
    void tearDown() {
        controller.shutdown();
        System.clearProperty("misc.dir");
    }

    private Folder createFolder() {
        FolderInfo info = FolderInfoFactory.newTopFolder("Team");
        return controller.getFolderRepository().createFolder(info,
            new FolderSettings(dir.resolve("team"), SyncProfile.AUTOMATIC_SYNCHRONIZATION, 3));
    }

    /**
     * The modification time is set explicitly so each version has a fixed, distinct timestamp,
     * here 1,000,000 or 2,000,000 ms.
     */
    private static void write(Path file, String text, long modified) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
    }

    @Test
    void scansChangesArchivesOldVersionsAndRestoresThem() throws Exception {
        Folder folder = createFolder();
        Path file = dir.resolve("team/sub/a.txt");
        write(file, "one", 1_000_000L);
        write(dir.resolve("team/b.tmp"), "temp", 1_000_000L);
        // Default excludes are added before the scan, which is why b.tmp is never recorded while
        // the directory "sub" is.
        folder.addDefaultExcludes();
        assertTrue(folder.scanLocalFiles());

        FileInfo a = folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), "sub/a.txt"));
        assertNotNull(a);
        assertEquals(3, a.getSize());
        assertNull(folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), "b.tmp")), "excluded");
        assertNotNull(folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), "sub")), "directory known");

        // Put the second version in place through the folder, which archives the first
        Path temp = dir.resolve("upload.tmp");
        write(temp, "second", 2_000_000L);
        // A record of version + 1 with the same OID, size 6 for "second" and modified at 2,000,000
        // ms; scanDownloadFile moves the temporary file into place and archives the 3-byte first
        // version.
        FileInfo next = FileInfoFactory.unmarshallExistingFile(folder.getInfo(), "sub/a.txt", a.getOID(), 6,
            controller.getMySelf().getInfo(), null, new java.util.Date(2_000_000L), a.getVersion() + 1, null, false, null);
        assertTrue(folder.scanDownloadFile(next, temp));
        assertEquals("second", Files.readString(file));
        List<FileInfo> archived = folder.getFileArchiver().getArchivedFilesInfos(a);
        assertEquals(1, archived.size());
        // Restoring puts "one" back on disk; archiving the second version then makes two archived
        // entries, within the limit of 3.
        assertTrue(folder.getFileArchiver().restore(archived.get(0), file));
        assertEquals("one", Files.readString(file));
        assertTrue(folder.getFileArchiver().archive(next, file));
        assertEquals(2, folder.getFileArchiver().getArchivedFilesInfos(a).size(), "each version kept");

        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(folder);
        criteria.setPath("sub");
        // The upper-case keyword "A.T" still finds a.txt under the path "sub".
        criteria.addKeyWord("A.T");
        assertEquals(1, folder.getDAO().findFiles(criteria).size());

        // Removing deletes the file on disk but keeps its record, now marked as deleted.
        assertTrue(folder.removeFilesLocal(folder.getFile(a)));
        assertFalse(Files.exists(file));
        assertTrue(folder.getFile(a).isDeleted());
    }

    @Test
    void keepsItsFilesOverARestart() throws Exception {
        Folder folder = createFolder();
        write(dir.resolve("team/c.txt"), "three", 3_000_000L);
        folder.scanLocalFiles();
        String id = folder.getId();
        controller.shutdown();

        controller = start();
        Folder again = controller.getFolderRepository().getFolder(id);
        assertNotNull(again, "the folder is saved in the configuration");
        FileInfo c = again.getFile(FileInfoFactory.lookupInstance(again.getInfo(), "c.txt"));
        assertNotNull(c, "the file database is read back");
        assertEquals(5, c.getSize());
        assertEquals(3, again.getFileArchiver().getVersionsPerFile());
    }

    @Test
    void reportsEachChangeOnceWithTheSizeItAddsOrFrees() throws Exception {
        Folder folder = createFolder();
        // Adds up the used bytes from the events the way the server's folder statistics do
        AtomicLong used = new AtomicLong();
        folder.addFolderListener(new FolderAdapter() {
            private void add(Collection<FileInfo> files) {
                for (FileInfo f : files) {
                    // A deleted file subtracts its size, any other adds its size minus its
                    // previous size. With sizes 3, then 6, then deleted: the scan gives 3 (the
                    // directory adds nothing), the change gives 6 − 3, so 6, and the deletion
                    // gives 6 − 6 = 0. A change reported twice would break these totals.
                    used.addAndGet(f.isDeleted() ? -f.getSize() : f.getSize() - f.getPreviousSize());
                }
            }

            @Override
            public void scanResultCommitted(FolderEvent e) {
                add(e.getScanResult().getNewFiles());
                add(e.getScanResult().getChangedFiles());
                add(e.getScanResult().getDeletedFiles());
            }

            @Override
            public void fileChanged(FolderEvent e) {
                add(e.getScannedFileInfos());
            }

            @Override
            public void filesDeleted(FolderEvent e) {
                add(e.getDeletedFileInfos());
            }
        });
        Path file = dir.resolve("team/sub/d.txt");
        write(file, "one", 1_000_000L);
        folder.scanLocalFiles();
        assertEquals(3, used.get(), "a new file and its directory");
        write(file, "second", 2_000_000L);
        FileInfo d = folder.scanChangedFile(FileInfoFactory.lookupInstance(folder.getInfo(), "sub/d.txt"));
        assertEquals(6, used.get());
        folder.removeFilesLocal(d);
        assertEquals(0, used.get());
    }
}
