package de.prinonor.powerfolder.clientserver;

import java.util.Collection;

import de.prinonor.powerfolder.domain.NewsItem;
import de.prinonor.powerfolder.light.AccountInfo;

/**
 * Tells the news of the folders of an account.
 */
public interface NewsService {
    Collection<NewsItem> getNews(AccountInfo aInfo, String filterOID, long since);
}
