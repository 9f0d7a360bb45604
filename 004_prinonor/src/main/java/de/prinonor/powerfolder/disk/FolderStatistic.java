package de.prinonor.powerfolder.disk;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * Calculates the statistic of a folder from its known files and saves it in the file
 * "FolderStatistic" of the folder's system directory.
 */
public class FolderStatistic extends PFComponent {

    /** Wait after a change before calculating, so that many changes give one calculation. */
    private static final long CALCULATE_DELAY_MS = 2000;

    private final Folder folder;
    private volatile FolderStatisticInfo current;
    private volatile FolderStatisticInfo previous;
    private final AtomicBoolean scheduled = new AtomicBoolean();

    FolderStatistic(Folder folder) {
        super(folder.getController());
        this.folder = folder;
        FolderStatisticInfo saved = FolderStatisticInfo.load(folder.getSystemSubDir().resolve("FolderStatistic"));
        this.current = saved != null ? saved : new FolderStatisticInfo(folder.getInfo());
    }

    /**
     * Calculates soon, in the controller's thread pool.
     */
    public void scheduleCalculate() {
        if (scheduled.compareAndSet(false, true)) {
            getController().schedule(() -> {
                scheduled.set(false);
                calculate0(true);
            }, CALCULATE_DELAY_MS);
        }
    }

    /**
     * Calculates now.
     *
     * @param save
     *            also saves the statistic to its file
     */
    public synchronized FolderStatisticInfo calculate0(boolean save) {
        FolderStatisticInfo info = new FolderStatisticInfo(folder.getInfo());
        long size = 0;
        long count = 0;
        for (FileInfo fileInfo : folder.getKnownFiles()) {
            if (fileInfo.isFile() && !fileInfo.isDeleted()) {
                size += fileInfo.getSize();
                count++;
            }
        }
        info.setTotalSize(size);
        info.setTotalFilesCount(count);
        info.setArchiveSize(folder.getFileArchiver().getSize());
        info.setBlocks(current.getBlocks());
        MemberInfo me = getController().getMySelf().getInfo();
        info.getSizesInSync().put(me, size);
        info.setFilesCount(me, (int) count);
        previous = current;
        current = info;
        // A folder that was left (or moved) no longer writes into its old directory
        if (save && getController().getFolderRepository().getFolder(folder.getInfo()) == folder) {
            try {
                Files.createDirectories(folder.getSystemSubDir());
                info.save(folder.getSystemSubDir().resolve("FolderStatistic"));
            } catch (IOException e) {
                logWarning("Unable to save the statistic of " + folder + ": " + e);
            }
        }
        folder.fireStatisticsCalculated();
        return info;
    }

    public FolderStatisticInfo getInfo() {
        return current;
    }

    /**
     * @return the statistic before the last calculation, or null.
     */
    public FolderStatisticInfo getPreviousInfo() {
        return previous;
    }

    public long getTotalSize() {
        return current.getTotalSize();
    }

    public long getTotalFilesCount() {
        return current.getTotalFilesCount();
    }

    public long getArchiveSize() {
        return current.getArchiveSize();
    }

    public long getLocalSize() {
        return current.getSize(getController().getMySelf().getInfo());
    }

    public long getLocalFilesCount() {
        Integer count = current.getFilesCount(getController().getMySelf().getInfo());
        return count == null ? 0 : count;
    }

    public double getLocalSyncPercentage() {
        return current.getSyncPercentage(getController().getMySelf().getInfo());
    }

    /**
     * @return the bytes that the member holds.
     */
    public long getSize(Member member) {
        return current.getSize(member.getInfo());
    }

    /**
     * @return the bytes that the member holds in sync.
     */
    public long getSizeInSync(Member member) {
        return current.getSize(member.getInfo());
    }
}
