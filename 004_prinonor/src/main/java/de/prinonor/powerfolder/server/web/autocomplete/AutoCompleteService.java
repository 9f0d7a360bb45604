package de.prinonor.powerfolder.server.web.autocomplete;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suggestions of the input fields that name accounts, groups, organizations and folders: the
 * entries whose name contains the query (ignoring case) that the asking account may see, at most
 * {@link #MAX_RESULTS}, answered as {"ResultSet": {"Result": [{"id", "name", ...}]}}.
 */
public class AutoCompleteService {
    static final int MAX_RESULTS = 20;

    private final ServerServices services;

    public AutoCompleteService(ServerServices services) {
        this.services = services;
    }

    private Controller getController() {
        return services.getServerFolder().getController();
    }

    public void sendEmptyResult(HttpServletResponse response) throws IOException {
        send(response, new JSONArray());
    }

    /**
     * Accounts by user name or display name; with onlyOrganization only those of the asking
     * account's organization (a server admin sees all).
     */
    public void findAccounts(HttpServletResponse response, Account account, boolean onlyOrganization,
        boolean enabled, String query) throws IOException
    {
        JSONArray result = new JSONArray();
        if (enabled && StringUtils.isNotBlank(query)) {
            boolean admin = account.hasPermission(AdminPermission.INSTANCE);
            for (Account found : services.getAccountCache().findPage(query, 0, MAX_RESULTS * 5)) {
                if (result.length() >= MAX_RESULTS) {
                    break;
                }
                if (onlyOrganization && !admin
                    && (account.getOrganizationOID() == null || !account.getOrganizationOID().equals(found.getOrganizationOID())))
                {
                    continue;
                }
                if (!matches(query, found.getUsername(), found.getDisplayName())) {
                    continue;
                }
                result.put(item(found.getOID(), found.getDisplayName()).put("username", found.getUsername()));
            }
        }
        send(response, result);
    }

    /**
     * Groups by name: all for a server admin, else those of the account's organization and, where
     * group admins are enabled, those it administers.
     */
    public void findGroups(HttpServletResponse response, Account account, Boolean groupAdminEnabled, String query)
        throws IOException
    {
        Map<String, Group> groups = new LinkedHashMap<>();
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            add(groups, services.getGroupDAO().getGroups());
        } else {
            if (StringUtils.isNotBlank(account.getOrganizationOID())) {
                add(groups, services.getGroupDAO().findByOrgID(account.getOrganizationOID()));
            }
            if (Boolean.TRUE.equals(groupAdminEnabled)) {
                add(groups, services.getGroupDAO().findWithGroupAdmin(account.getOID()));
            }
        }
        JSONArray result = new JSONArray();
        for (Group group : groups.values()) {
            if (result.length() < MAX_RESULTS && matches(query, group.getName())) {
                result.put(item(group.getOID(), group.getName()));
            }
        }
        send(response, result);
    }

    /** Organizations by name: all for a server admin, else those the account administers. */
    public void findOrganizations(HttpServletResponse response, Account account, String query) throws IOException {
        boolean admin = account.hasPermission(AdminPermission.INSTANCE);
        JSONArray result = new JSONArray();
        for (Organization organization : services.getSessionCache().findAllOrganizations()) {
            if (result.length() >= MAX_RESULTS) {
                break;
            }
            if ((admin || account.hasPermission(OrganizationAdminPermission.of(organization.getOID())))
                && matches(query, organization.getName()))
            {
                result.put(item(organization.getOID(), organization.getName()));
            }
        }
        send(response, result);
    }

    /**
     * Folders by name among those the account may see (its own, and all or its organizations'
     * folders for admins where the server allows admins folder access, as
     * {@link BaseServlet#getFolders} collects them).
     */
    public void findFolders(HttpServletResponse response, Account account, String query,
        Boolean serverAdminsAccess, Boolean orgAdminsAccess, boolean strict) throws IOException
    {
        JSONArray result = new JSONArray();
        Collection<FolderInfo> folders = BaseServlet.getFolders(getController(), account, false, 0);
        for (FolderInfo folderInfo : folders) {
            if (result.length() < MAX_RESULTS && matches(query, folderInfo.getName())) {
                result.put(item(folderInfo.getId(), folderInfo.getName()));
            }
        }
        send(response, result);
    }

    private static void add(Map<String, Group> groups, Collection<Group> found) {
        for (Group group : found) {
            groups.put(group.getOID(), group);
        }
    }

    private static boolean matches(String query, String... names) {
        if (StringUtils.isBlank(query)) {
            return true;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (name != null && name.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject item(String id, String name) {
        try {
            return new JSONObject().put("id", id).put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpServletResponse response, JSONArray result) throws IOException {
        try {
            new JSONObject().put("ResultSet", new JSONObject().put("Result", result)).write(response.getWriter());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
