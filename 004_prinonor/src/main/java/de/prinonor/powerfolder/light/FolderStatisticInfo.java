package de.prinonor.powerfolder.light;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;

/**
 * The statistic of a folder: total size and number of files, archive size, how much each node
 * holds in sync, and by how many the folder is blocked. Saved to and loaded from a file in the
 * folder's system directory.
 */
public class FolderStatisticInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FolderStatisticInfo.class.getName());

    private final FolderInfo folder;
    private long totalSize;
    private long totalFilesCount;
    private long archiveSize;
    private int blocks;
    private final Map<MemberInfo, Long> sizesInSync = new HashMap<>();
    private final Map<MemberInfo, Integer> filesCount = new HashMap<>();

    public FolderStatisticInfo(FolderInfo folder) {
        this.folder = folder;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalFilesCount() {
        return totalFilesCount;
    }

    public void setTotalFilesCount(long totalFilesCount) {
        this.totalFilesCount = totalFilesCount;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(long archiveSize) {
        this.archiveSize = archiveSize;
    }

    public int getBlocks() {
        return blocks;
    }

    public void setBlocks(int blocks) {
        this.blocks = blocks;
    }

    /**
     * @return the bytes each node holds in sync.
     */
    public Map<MemberInfo, Long> getSizesInSync() {
        return sizesInSync;
    }

    /**
     * @return the number of files the node holds, or null if unknown.
     */
    public Integer getFilesCount(MemberInfo member) {
        return filesCount.get(member);
    }

    public void setFilesCount(MemberInfo member, int count) {
        filesCount.put(member, count);
    }

    /**
     * @return the bytes the node holds in sync, 0 if unknown.
     */
    public long getSize(MemberInfo member) {
        Long size = sizesInSync.get(member);
        return size == null ? 0 : size;
    }

    /**
     * @return how much of the folder the node holds in sync, 0 to 100.
     */
    public double getSyncPercentage(MemberInfo member) {
        if (totalSize <= 0) {
            return 100;
        }
        return Math.min(100, 100.0 * getSize(member) / totalSize);
    }

    /**
     * @return the mean of the sync percentages of all nodes.
     */
    public double getAverageSyncPercentage() {
        if (sizesInSync.isEmpty()) {
            return totalSize <= 0 ? 100 : 0;
        }
        double sum = 0;
        for (MemberInfo member : sizesInSync.keySet()) {
            sum += getSyncPercentage(member);
        }
        return sum / sizesInSync.size();
    }

    /**
     * @return the node with the most bytes in sync (the one that took this statistic), or null.
     */
    public Member getServerNode(Controller controller) {
        MemberInfo best = null;
        for (Map.Entry<MemberInfo, Long> entry : sizesInSync.entrySet()) {
            if (best == null || entry.getValue() > sizesInSync.get(best)) {
                best = entry.getKey();
            }
        }
        return best == null ? null : best.getNode(controller, false);
    }

    public void save(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oout = new ObjectOutputStream(out)) {
            oout.writeObject(this);
        }
    }

    /**
     * @return the statistic saved in the file, or null if there is none or it is unreadable.
     */
    public static FolderStatisticInfo load(Path file) {
        if (file == null || Files.notExists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file); ObjectInputStream oin = new ObjectInputStream(in)) {
            return (FolderStatisticInfo) oin.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LOG.warning("Unable to read folder statistic from " + file + ": " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "FolderStatistic " + folder + ": " + totalFilesCount + " files, " + totalSize + " bytes, in sync "
            + sizesInSync;
    }
}
