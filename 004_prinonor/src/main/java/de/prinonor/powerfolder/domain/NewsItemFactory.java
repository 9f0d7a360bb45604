/*
 * Builds a feed of news items from recently modified files in a set of folders. Changes made in
 * one folder by one modifier within a time frame are grouped into one item. The constructors fix
 * the folder set and the time frame, and the setters adjust the day window and the folders before
 * getPosts runs. getPosts filters each known file, then either joins it to a nearby matching item
 * through getMatchingEntry and matches or starts a new item. getModifier resolves who changed a
 * file, using a member-to-account cache that lives only for one getPosts call.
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
import de.prinonor.powerfolder.server.cache.ServerMaintenance;
import de.prinonor.powerfolder.server.cache.ServerServices;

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
 * Small helper factory to generate items
 * 
 */
public class NewsItemFactory extends PFComponent {

    /**
     * Default time frame (15 minutes) within which modifications are grouped
     * into one item.
     */
    public static long DEFAULT_POST_TIME_FRAME_MS = 1000L * 60 * 15;

    /**
     * Default look-back window in days, used for nDaysPast unless setnDaysPast changes it.
     */
    public static final int N_DAYS_DEFAULT_INCLUDE = 90;

    public static final int N_DAYS_LONGER_INCLUDE = 365;

    /**
     * Files modified more than this many days before now are left out of getPosts; e.g. 90 keeps
     * only the last 90 days.
     */
    private int nDaysPast = N_DAYS_DEFAULT_INCLUDE;

    /**
     * The time frame to make two posts from the same account the same posting.
     * In case of earlier difference a new posting is made
     */
    private long postTimeFrame;

    private AccountInfo account;
    private Collection<FolderInfo> folders;
    /**
     * Maps a member to its resolved account so getModifier asks each member once per scan;
     * getPosts clears it before and after the scan, and every access locks on the map itself.
     */
    private Map<MemberInfo, AccountInfo> cache;

    public NewsItemFactory(Controller controller) {
        // Uses the 15-minute default frame; the folders come from the repository, minus
        // maintenance folders.
        this(controller, DEFAULT_POST_TIME_FRAME_MS);
    }

    /**
     * Takes the folder list from the given account instead of the repository, so no
     * maintenance-folder filtering happens here.
     */
    public NewsItemFactory(Controller controller, Account account) {
        super(controller);
        folders = account.getFolders();
        postTimeFrame = DEFAULT_POST_TIME_FRAME_MS;
        cache = new HashMap<MemberInfo, AccountInfo>();
    }

    public NewsItemFactory(Controller controller, long postTimeFrame) {
        super(controller);
        this.postTimeFrame = postTimeFrame;
        cache = new HashMap<MemberInfo, AccountInfo>();
        // Sized to the repository's folder count; maintenance folders are skipped below, so the
        // list can end up smaller.
        folders = new ArrayList<FolderInfo>(getController()
            .getFolderRepository().getFolders().size());

        ServerMaintenance maintenance = ServerServices.getInstance(
            getController()).getServerFolder();
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            if (maintenance.isMaintenanceFolder(folder)) {
                continue;
            }
            folders.add(folder.getInfo());
        }
    }

    /**
     * @param nDaysPast
     *            the number of past days whose modifications are included
     */
    public void setnDaysPast(int nDaysPast) {
        this.nDaysPast = nDaysPast;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public void setAccount(AccountInfo account) {
        this.account = account;
    }

    public void setFolders(Collection<FolderInfo> folders) {
        // A null argument leaves folders null; otherwise the collection is copied, so later
        // changes to the caller's collection do not reach this factory.
        this.folders = null;
        if (folders != null) {
            this.folders = new ArrayList<FolderInfo>(folders);
        }
    }

    public synchronized Collection<NewsItem> getPosts() {
        // Returns at most 25 items.
        return getPosts(25);
    }

    public synchronized Collection<NewsItem> getPosts(long n) {
        synchronized (cache) {
            // Starts each scan with an empty cache so account lookups from an earlier call are not
            // reused.
            cache.clear();
        }

        if (folders.isEmpty()) {
            return Collections.emptyList();
        }

        // Kept in NewsItem's own order; the truncation below relies on this order to pick the
        // first n items.
        SortedSet<NewsItem> newsItems = new TreeSet<NewsItem>();

        for (FolderInfo fi : folders) {
            Folder folder = fi.getFolder(getController());
            if (folder == null) {
                continue;
            }
            for (FileInfo fileInfo : folder.getKnownFiles()) {
                if (folder.getDiskItemFilter().isExcluded(fileInfo)) {
                    continue;
                }
                // A fresh calendar per file holds the current time, which first bounds future
                // dates and is then moved back nDaysPast days.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());

                // Bad: date in future
                if (fileInfo.getModifiedDate().after(cal.getTime())) {
                    continue;
                }

                // E.g. with nDaysPast 90 the cutoff is 90 days before now; files modified earlier
                // are skipped.
                cal.add(Calendar.DATE, -nDaysPast);
                if (fileInfo.getModifiedDate().before(cal.getTime())) {
                    continue;
                }

                // Looks for an item with the same folder and modifier whose date lies within
                // postTimeFrame of this file's date.
                NewsItem existingNews = getMatchingEntry(newsItems, fileInfo);

                boolean createdNew = false;
                if (existingNews == null) {
                    createdNew = true;
                    AccountInfo mod = getModifier(fileInfo);
                    existingNews = new NewsItem(fileInfo.getModifiedDate(), mod,
                        fileInfo.getFolderInfo());
                } else {
                    // Moves the item's date to this file's date, so the next file's distance is
                    // measured from the most recently joined file, not from the first.
                    existingNews.setDate(fileInfo.getModifiedDate());
                }
                existingNews.addFile(fileInfo);
                // Only new items are added; an existing one is already in the set.
                if (createdNew) {
                    newsItems.add(existingNews);
                }
            }
        }

        synchronized (cache) {
            cache.clear();
        }

        // Truncates only when n is positive and the set holds more than n items; n of 0 or less
        // returns everything.
        if (n > 0 && newsItems.size() > 0 && newsItems.size() > n) {
            // take only the first n items of the sortedSet
            int itemsAdded = 0;
            NewsItem lastOne = newsItems.last();

            // Walks in sorted order up to the (n+1)-th item; e.g. n 25 with 30 items stops at item
            // 26.
            for (NewsItem item : newsItems) {

                itemsAdded++;
                if (itemsAdded > n) {
                    lastOne = item;
                    break;
                }
            }
            // subSet excludes its upper bound, so the result holds exactly the first n items, as a
            // view backed by newsItems.
            return newsItems.subSet(newsItems.first(), lastOne);
        } else {
            return newsItems;
        }
    }

    /**
     * 
     * @param newsItems
     * @param fileInfo
     * @return The matching news entry, or <code>null</code> if none found.
     */
    private NewsItem getMatchingEntry(Collection<NewsItem> newsItems,
        FileInfo fileInfo)
    {
        for (NewsItem newsItem : newsItems) {
            if (!matches(newsItem.getFolder(), newsItem.getAccount(), fileInfo))
            {
                continue;
            }
            // Absolute distance between the two dates, checked strictly: with a 15-minute frame a
            // 14-minute gap joins, exactly 15 minutes does not.
            long diffInMS = newsItem.getDate().getTime()
                - fileInfo.getModifiedDate().getTime();
            if (diffInMS < 0) {
                diffInMS = -diffInMS;
            }
            if (diffInMS < postTimeFrame) {
                return newsItem;
            }
        }
        return null;
    }

    private boolean matches(FolderInfo folder, AccountInfo account,
        FileInfo fileInfo)
    {
        return matches(Collections.singleton(folder), account, fileInfo);
    }

    private boolean matches(Collection<FolderInfo> folders,
        AccountInfo account, FileInfo fileInfo)
    {
        // A file outside these folders never matches.
        if (!folders.contains(fileInfo.getFolderInfo())) {
            return false;
        }
        // A null on either side acts as a wildcard: an item without account, or a file whose
        // modifier is unresolved, matches on folder alone.
        if (account != null) {
            AccountInfo modifier = getModifier(fileInfo);
            if (modifier != null && !account.equals(modifier)) {
                return false;
            }
        }

        return true;
    }

    private AccountInfo getModifier(FileInfo fileInfo) {
        // An account recorded on the file wins; the member lookup below is only a fallback.
        if (fileInfo.getModifiedByAccount() != null) {
            return fileInfo.getModifiedByAccount();
        }
        // When the modifying member's node cannot be resolved, the modifier is unknown and null is
        // returned.
        Member mod = fileInfo.getModifiedBy().getNode(getController(), false);
        if (mod != null) {
            AccountInfo account;
            synchronized (cache) {
                account = cache.get(mod.getInfo());
            }
            // On a miss the member is asked for its account; a null result is stored too, so the
            // next lookup misses again and asks again.
            if (account == null) {
                account = mod.getAccountInfo();
            }
            synchronized (cache) {
                cache.put(mod.getInfo(), account);
            }
            return account;
        }
        return null;
    }
}
