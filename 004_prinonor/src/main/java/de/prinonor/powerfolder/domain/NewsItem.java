/*
 * Groups the files of one folder that one account changed into a post. The post's date can be
 * moved afterwards with setDate. Files are appended with addFile and split by version: version 0
 * counts as new and any higher version as updated. compareTo orders posts by date descending, then
 * folder id, then account OID, and finally by identity hash.
 */
package de.prinonor.powerfolder.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * A news post: the files of one folder that one account changed at about the same time. Posts
 * sort newest first.
 */
public class NewsItem implements Serializable, Comparable<NewsItem> {
    private static final long serialVersionUID = 1L;

    private Date date;
    private final AccountInfo account;
    private final FolderInfo folder;
    private final List<FileInfo> files = new ArrayList<>();

    public NewsItem(Date date, AccountInfo account, FolderInfo folder) {
        this.date = date;
        this.account = account;
        this.folder = folder;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the account that changed the files, null if unknown
     */
    public AccountInfo getAccount() {
        return account;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public void addFile(FileInfo file) {
        files.add(file);
    }

    /**
     * Returns the backing list itself, so callers see later additions and can change it.
     */
    public Collection<FileInfo> getFiles() {
        return files;
    }

    /**
     * @return the files in their first version
     */
    public Collection<FileInfo> getNewFiles() {
        Collection<FileInfo> result = new ArrayList<>();
        for (FileInfo file : files) {
            // Version 0 goes here and getUpdatedFiles takes versions above 0, so a negative
            // version lands in neither list.
            if (file.getVersion() == 0) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * @return the files in a later version
     */
    public Collection<FileInfo> getUpdatedFiles() {
        Collection<FileInfo> result = new ArrayList<>();
        for (FileInfo file : files) {
            if (file.getVersion() > 0) {
                result.add(file);
            }
        }
        return result;
    }

    @Override
    public int compareTo(NewsItem other) {
        // Comparing the other post's date against this one reverses the natural order, so the
        // newer post sorts first.
        int c = other.date.compareTo(date);
        if (c == 0) {
            c = folder.getId().compareTo(other.folder.getId());
        }
        // This step is skipped when either account is null, so such posts go straight to the
        // identity tie-break.
        if (c == 0 && account != null && other.account != null) {
            c = account.getOID().compareTo(other.account.getOID());
        }
        // Only distinct objects reach this tie-break. Two of them still compare as 0 if their
        // identity hashes happen to match.
        if (c == 0 && this != other) {
            c = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
        }
        return c;
    }

    @Override
    public String toString() {
        return "NewsItem " + date + " " + folder + " by " + account + ": " + files.size()
            + " files";
    }
}
