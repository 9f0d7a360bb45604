/*
 * Serves news items for an account: normally the caller's own, but the system account may ask on
 * behalf of the account given by aInfo. Non-admin accounts see news only for their own folders. A
 * non-blank filterOID that names a known account narrows the items to that account before
 * NewsItemFactory collects the posts from the since time.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.NewsService;
import de.prinonor.powerfolder.domain.NewsItem;
import de.prinonor.powerfolder.domain.NewsItemFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;

/**
 * Implementation of the NewsService for the server side.
 * 
 */
public class ServerNewsService extends ServerComponent implements NewsService {

    public ServerNewsService(Controller controller) {
        super(controller);
    }

    @Override
    public Collection<NewsItem> getNews(AccountInfo aInfo, String filterOID,
        long since)
    {
        Account account = getAccount();
        if (account.equals(
            ServerSecurityManager.forController(getController()).getSystemAccount()))
        {
            Reject.ifNull(aInfo, "For account is null");
            // For the system account, the target is looked up by OID, and Reject.ifNull rejects an
            // absent aInfo or an unknown OID.
            account = getDAOProvider().getAccountDAO().findByOID(
                aInfo.getOID());
            Reject.ifNull(account, "Account is null");
        }
        NewsItemFactory newsFactory = new NewsItemFactory(getController());
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            newsFactory.setFolders(account.getFolders());
        }
        if (StringUtils.isNotBlank(filterOID)) {
            Account filterAccount = getDAOProvider().getAccountDAO()
                .findByOID(filterOID);
            // An unknown filter OID is ignored, so the news comes back without the account filter
            // rather than failing.
            if (filterAccount != null) {
                newsFactory.setAccount(filterAccount.createInfo());
            }
        }
        return newsFactory.getPosts(since);
    }

}
