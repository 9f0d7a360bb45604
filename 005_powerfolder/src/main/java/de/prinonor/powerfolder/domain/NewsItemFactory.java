/*
 * Builds a sorted set of NewsItem posts from recently modified known files, joining files by
 * folder, modifying account and closeness in time. The folders scanned come from the constructor,
 * either an account's folders or every local folder not excluded by folder activity, and
 * setFolders can replace them. getPosts walks each folder's known files, keeps those inside a day
 * window, adds each file to a matching post or a new one, and trims the result to a maximum. A
 * member-to-account cache filled by getModifier is cleared at the start and end of each getPosts,
 * so it only lives for one call.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.FolderActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Factory for posts of user activities.
 */
public class NewsItemFactory extends PFComponent {

    /**
     * Default join window of 15 minutes, i.e. 900,000 ms; files this close in time to a post can
     * be merged into it.
     */
    public static long DEFAULT_POST_TIME_FRAME_MS = 15 * 60 * 1000L;
    public static final int N_DAYS_DEFAULT_INCLUDE = 90;
    public static final int N_DAYS_LONGER_INCLUDE = 365;

    private long postTimeFrame;
    /**
     * Files modified more than this many days ago are skipped by getPosts.
     */
    private int nDaysPast = N_DAYS_DEFAULT_INCLUDE;
    private AccountInfo account;
    private Collection<FolderInfo> folders;
    private Map<MemberInfo, AccountInfo> cache;

    public NewsItemFactory(Controller controller) {
        this(controller, DEFAULT_POST_TIME_FRAME_MS);
    }

    /**
     * Scans the given account's folders instead of the local folder repository; the time frame is
     * the default.
     */
    public NewsItemFactory(Controller controller, Account acc) {
        super(controller);
        this.folders = acc.getFolders();
        this.postTimeFrame = DEFAULT_POST_TIME_FRAME_MS;
        this.cache = new HashMap<>();
    }

    /**
     * Collects every local folder except those the folder activity service excludes; the list is
     * pre-sized to the full folder count.
     */
    public NewsItemFactory(Controller controller, long postTimeFrame) {
        super(controller);

        // Time frame in ms to mark an entry as batch event.
        this.postTimeFrame = postTimeFrame;
        // Cache for this call only.
        cache = new HashMap<>();
        // All local folders that are not excluded
        folders = new ArrayList<>(controller.getFolderRepository().getFolders()
            .size());

        FolderActivity folderActivity = ControllerServices
            .getInstance(getController()).getFolderActivity();
        for (Folder f : controller.getFolderRepository().getFolders()) {
            if (folderActivity.isExcluded(f)) continue;

            folders.add(f.getInfo());
        }
    }

    public void setnDaysPast(int nDaysPast) {
        this.nDaysPast = nDaysPast;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public void setAccount(AccountInfo account) {
        this.account = account;
    }

    /**
     * Copies the given folders into a new list; null leaves the field null.
     */
    public void setFolders(Collection<FolderInfo> folders) {
        this.folders = null;
        if (folders != null) {
            this.folders = new ArrayList<FolderInfo>(folders);
        }
    }

    /**
     * Builds a list of at most 25 of the most recent posts. Files of the
     * folders modified within the last {@link #nDaysPast} days are listed as
     * posts. Multiple files are joined into one entry if folder and modifying
     * account match and the file's modifiedDate difference is less than
     * {@link #postTimeFrame}.
     *
     * @return the list of most recent posts on given folders.
     */
    public synchronized Collection<NewsItem> getPosts() {
         // Delegates with a limit of 25 posts.
         return getPosts(25L);
    }


    public synchronized Collection<NewsItem> getPosts(long max) {
        // Cleared first so account lookups from a previous call are not reused.
        synchronized (cache) {
            cache.clear();
        }

        if (folders.isEmpty()) {
            return Collections.emptyList();
        }

        SortedSet<NewsItem> news = new TreeSet<NewsItem>();
        boolean addNewFileNews;
        for (FolderInfo fInfo : folders) {
            Folder folder = fInfo.getFolder(getController());
            if (folder == null) {
                continue;
            }
            Collection<FileInfo> fileInfos = folder.getKnownFiles();
            for (FileInfo file : fileInfos) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Files dated in the future are skipped.
                if (file.getModifiedDate().after(cal.getTime())) {
                    continue;
                }

                // Less than N days in the past.
                cal.add(Calendar.DAY_OF_MONTH, -nDaysPast);
                if (file.getModifiedDate().before(cal.getTime())) {
                    continue;
                }

                // An entry is reused when it has the same folder and account and its date lies
                // within postTimeFrame of the file's date; otherwise a new post is created.
                NewsItem entry = getMatchingEntry(news, file);
                if (entry == null) {
                    // Create new
                    addNewFileNews = true;

                    AccountInfo lastModifiedByAccount = getModifier(file);
                    entry = new NewsItem(file.getModifiedDate(),
                        lastModifiedByAccount, file.getFolderInfo());
                } else {
                    // The entry is already in the set, so it is not added again.
                    addNewFileNews = false;
                    // Existing entry! Update date
                    entry.setDate(file.getModifiedDate());
                }

                entry.addFile(file);

                if (addNewFileNews) {
                    // Add to set if all fields are filled for correct
                    // equals/hashCode
                    news.add(entry);
                }
            }
        }
        synchronized (cache) {
            cache.clear();
        }

        // Limits only when max is positive and the set is larger than max; max of zero or less
        // returns everything.
        if(max > 0 && news.size() > 0 && news.size() > max) {
            NewsItem last = news.last();
            int cnt = 0;
            // Walks to the item after the first max items, e.g. the 26th of 30 for max 25; subSet
            // excludes that bound, so exactly max posts are returned as a view of the set.
            for (NewsItem currentNewsItem : news) {
                cnt++;
                if(cnt > max) {
                    last = currentNewsItem;
                    break;
                }
            }
            return news.subSet(news.first(), last);
        }

        return news;
    }

    // Internal helper *******************************************************

    /**
     * Returns a mathing entry from list
     *
     * @param entries
     * @param file
     * @return the list entry that probably should be joined to this news entry.
     */
    private NewsItem getMatchingEntry(Collection<NewsItem> entries,
        FileInfo file)
    {
        // Entries are checked in the set's order, and the first match within the time frame wins.
        for (NewsItem entry : entries) {
            if (!matches(entry.getFolder(),
                entry.getAccount(), file))
            {
                continue;
            }
            // The absolute difference is used, so files just before or just after the entry's date
            // both join, e.g. an entry at 10:00 and a file at 10:10 differ by 600,000 ms, which is
            // below 900,000 ms.
            long dtMs = entry.getDate().getTime()
                - file.getModifiedDate().getTime();
            if (dtMs < 0) {
                dtMs = -dtMs;
            }
            if (dtMs < postTimeFrame) {
                return entry;
            }
        }
        return null;
    }

    private boolean matches(FolderInfo fInfo, AccountInfo acc, FileInfo fInfo2) {
        return matches(Collections.singleton(fInfo), acc, fInfo2);
    }

    /**
     * The folder must be in the collection; the account only has to agree when both the entry's
     * account and the file's modifier are known, otherwise the folder alone decides.
     */
    private boolean matches(Collection<FolderInfo> folders, AccountInfo acc,
        FileInfo fInfo)
    {
        if (!folders.contains(fInfo.getFolderInfo())) {
            return false;
        }
        if (acc != null) {
            AccountInfo modifier = getModifier(fInfo);
            if (modifier != null && !acc.equals(modifier)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prefers the account recorded on the file; otherwise resolves the modifying member and looks
     * up its account, caching it per member for the rest of the getPosts call.
     */
    private AccountInfo getModifier(FileInfo fInfo) {
        if (fInfo.getModifiedByAccount() != null) {
            return fInfo.getModifiedByAccount();
        }
        Member member = fInfo.getModifiedBy().getNode(getController(), false);
        if (member != null) {
            AccountInfo accountInfo;
            synchronized (cache) {
                accountInfo = cache.get(member.getInfo());
            }
            if (accountInfo == null) {
                accountInfo = member.getAccountInfo();
            }
            synchronized (cache) {
                cache.put(member.getInfo(), accountInfo);
            }
            return accountInfo;
        } else {
            return null;
        }
    }
}
