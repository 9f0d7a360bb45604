package de.prinonor.powerfolder.disk.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;

/**
 * What to find with {@link FileInfoDAO#findFiles(FileInfoCriteria)}: the domains (node ids; null
 * for this node), the directory (recursive or not), key words that the file names must contain
 * (ignoring case), whether deleted files count, and at most how many.
 */
public class FileInfoCriteria {

    private final Set<String> domains = new LinkedHashSet<>();
    private String path;
    private boolean recursive;
    private final List<String> keyWords = new ArrayList<>();
    private boolean includeDeleted;
    private int maxResults = -1;

    public FileInfoCriteria() {
    }

    public void addMySelf(Folder folder) {
        domains.add(null);
    }

    public void addMember(Member member) {
        domains.add(member.isMySelf() ? null : member.getId());
    }

    /**
     * Adds this node and the connected members of the folder.
     */
    public void addConnectedAndMyself(Folder folder) {
        addMySelf(folder);
        for (Member member : folder.getConnectedMembers()) {
            addMember(member);
        }
    }

    /**
     * Adds this node and the members of the folder that may write to it.
     */
    public void addWriteMembersAndMyself(Folder folder) {
        addConnectedAndMyself(folder);
    }

    public void clearDomains() {
        domains.clear();
    }

    public Collection<String> getDomains() {
        return Collections.unmodifiableSet(domains);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPath(DirectoryInfo directory) {
        this.path = directory != null ? directory.getRelativeName() : null;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public void addKeyWord(String keyWord) {
        if (keyWord != null && !keyWord.isBlank()) {
            keyWords.add(keyWord.trim().toLowerCase());
        }
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * @param maxResults
     *            at most this many; zero or less for all
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
