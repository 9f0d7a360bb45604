/*
 * Serves the storage-path administration API: listing, inspecting, creating, enabling, disabling,
 * deleting and annotating storage paths, and changing the cluster-wide storage selection policy.
 * All storage paths are read and written through one DAO taken from the DAO provider at
 * construction, and a shared StoragePathJSONConverter renders them as JSON. Actions on an existing
 * path resolve it through getStoragaPath first. When that returns null it has already sent a
 * not-found response, so the caller simply returns. Enabling, disabling and policy changes call
 * selectFoldersBasedir on the folder manager, and policy changes are also sent to connected
 * servers.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ConfigurationLoadRequest;
import de.prinonor.powerfolder.server.cache.AccountDAO;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.StoragePathService;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.JSONConverter;
import de.prinonor.powerfolder.util.json.StoragePathJSONConverter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoragesAPIServlet extends AbstractAPIServlet {

    private static final long serialVersionUID = 100L;

    /**
     * Request parameter name read by setPolicy.
     */
    private static final String POLICY = "policy";

    /**
     * Request parameter name read by changeNotes.
     */
    private static final String NOTES = "notes";

    /**
     * Shared by getAll and getInfo to render each storage path as a JSON object.
     */
    private final JSONConverter<StoragePath> converter;

    /**
     * Single store for storage paths, fetched once in the constructor. Every lookup, store and
     * delete in this servlet goes through it.
     */
    private final AccountDAO dao;

    public StoragesAPIServlet(final Controller controller) {
        super(controller);
        converter = new StoragePathJSONConverter(getController());
        dao = getDAOProvider().getServerMaintenance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        callActionMethod(req, resp);
    }

    public boolean deleteAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * The primary storage is refused with BAD_REQUEST before anything is removed. The log entry is
     * written only after the success response has been sent.
     */
    public void delete(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        StoragePath storagePath = getStoragaPath(req, resp);
        if (storagePath == null) {
            return;
        }

        if (storagePath.isPrimary(getController())) {
            sendMessageWithStatus(req,
                resp,
                "Unable to remove primary storage",
                StatusCode.BAD_REQUEST);
            return;
        }

        dao.delete(storagePath);
        sendMessageWithStatus(req,
            resp,
            t(req, "storage.deleted"),
            StatusCode.OK);

        logInfo("StorageAPI#delete - called by [Account : "
            + (getAccount().getDisplayName()) + "] " + storagePath);
    }

    public boolean enableAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Idempotent: a path that is already enabled is not stored again and triggers no
     * base-directory reselection, but the caller still gets OK.
     */
    public void enable(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        StoragePath storagePath = getStoragaPath(req, resp);
        if (storagePath == null) {
            return;
        }

        // Only a real state change is persisted and followed by selectFoldersBasedir, in that
        // order.
        if (storagePath.isDisabled()) {
            storagePath.setEnabled(true);
            dao.store(storagePath);

            ServerPlugin serverPlugin = ServerPlugin.findInstance(
                    getController());
            serverPlugin.getFolderManager()
                .selectFoldersBasedir();
        }

        sendMessageWithStatus(req,
            resp,
            t(req, "storage.enable"),
            StatusCode.OK);

        logInfo("StorageAPI#enable - called by [Account : "
            + (getAccount().getDisplayName()) + "] " + storagePath);
    }

    public boolean disableAllowed(HttpServletRequest req,
                                  HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Mirror of enable: only an enabled path is switched off, stored and followed by
     * selectFoldersBasedir. A path that is already disabled just gets OK.
     */
    public void disable(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        StoragePath storagePath = getStoragaPath(req, resp);
        if (storagePath == null) {
            return;
        }

        if (storagePath.isEnabled()) {
            storagePath.setEnabled(false);
            dao.store(storagePath);

            ServerPlugin serverPlugin = ServerPlugin.findInstance(
                    getController());
            serverPlugin.getFolderManager()
                .selectFoldersBasedir();
        }

        sendMessageWithStatus(req,
            resp,
            t(req, "storage.disable"),
            StatusCode.OK);

        logInfo("StorageAPI#disable - called by [Account : "
            + (getAccount().getDisplayName()) + "] " + storagePath);
    }

    /**
     * Looks the target up by ID and then by path. When both parameters are given, the path lookup
     * runs second and its result replaces the ID result, even when it is null. If neither yields a
     * path, NOT_FOUND is sent and null returned, so callers must not write another response.
     */
    private StoragePath getStoragaPath(HttpServletRequest req,
                                       HttpServletResponse resp)
        throws IOException
    {
        StoragePath storagePath = null;
        String storageId = req.getParameter("ID");
        if (StringUtils.isNotBlank(storageId)) {
            storagePath = dao.findById(storageId);
        }
        String path = req.getParameter("path");
        if (StringUtils.isNotBlank(path)) {
            storagePath = dao.findByPath(path);
        }

        if (storagePath == null) {
            sendMessageWithStatus(req,
                resp,
                "Storage path not found",
                StatusCode.NOT_FOUND);
            return null;
        }

        return storagePath;
    }

    public boolean createAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Rejects a blank path with NOT_FOUND and a path already stored with BAD_REQUEST. New paths
     * are stored disabled, so they must be switched on through enable.
     */
    public void create(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String path = req.getParameter("path");
        String notes = req.getParameter("ID");

        logInfo("StorageAPI#create - called by [Account : "
            + (getAccount().getDisplayName()) + "] path : " + path);

        if (StringUtils.isBlank(path)) {
            sendMessageWithStatus(req,
                resp,
                t(req, "storage.path_missing"),
                StatusCode.NOT_FOUND);
            return;
        }

        boolean pathExists = dao.findByPath(path) != null;

        if (pathExists) {
            sendMessageWithStatus(req,
                resp,
                t(req, "storage.already_exists"),
                StatusCode.BAD_REQUEST);
            return;
        }

        // Start disabled!
        StoragePath storagePath = new StoragePath(path, notes);
        storagePath.setEnabled(false);
        dao.store(storagePath);
        sendMessageWithStatus(req,
            resp,
            t(req, "storage.created", path),
            StatusCode.OK);
    }

    public boolean changeNotesAllowed(HttpServletRequest req,
                                      HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Stores the notes parameter and replies "Saved" when the current notes are null or differ
     * from it. When they are equal nothing is stored and the reply is "Notes changed". A missing
     * notes parameter with existing notes stores null.
     */
    public void changeNotes(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String nNotes = req.getParameter(NOTES);

        StoragePath storagePath = getStoragaPath(req, resp);
        if (storagePath == null) {
            return;
        }

        logInfo("StorageAPI#changeNotes - called by [Account : "
            + (getAccount().getDisplayName()) + "] path : "
            + storagePath.getPath() + ", Notes : " + nNotes);

        if (storagePath.getNotes() == null
            || !storagePath.getNotes().equals(nNotes)) {
            storagePath.setNotes(nNotes);
            dao.store(storagePath);
            sendMessageWithStatus(req, resp, "Saved", StatusCode.OK);
            return;
        }

        sendMessageWithStatus(req, resp, "Notes changed", StatusCode.OK);
    }

    public boolean setPolicyAllowed(HttpServletRequest req,
                                    HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * A blank policy falls back to the configured default. The value must match a StoragePolicy
     * constant name ignoring case, and it is then saved as the caller spelled it. For example, a
     * lower-case form of a constant's name passes the check and is stored in lower case.
     */
    public void setPolicy(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String nPolicy = req.getParameter(POLICY);
        if (StringUtils.isBlank(nPolicy)) {
            // Fallback default policy
            nPolicy = ConfigurationServerEntry.STORAGE_SELECT_POLICY
                .getDefaultValue();
        }

        StoragePathService.StoragePolicy[] policyEnums = StoragePathService.StoragePolicy
            .values();
        boolean policyExist = false;
        for (StoragePathService.StoragePolicy policy : policyEnums) {
            if (policy.name().equalsIgnoreCase(nPolicy)) {
                policyExist = true;
                break;
            }
        }

        if (!policyExist) {
            sendMessageWithStatus(req,
                resp,
                t(req, "storage.unknown_policy", nPolicy),
                StatusCode.BAD_REQUEST);
            return;
        }

        logInfo("Changed storage select policy to: " + nPolicy);
        logInfo("StorageAPI#setPolicy - called by [Account : "
            + (getAccount().getDisplayName()) + "] policy : " + nPolicy);

        changePolicy(nPolicy);

        sendMessageWithStatus(req,
            resp,
            t(req, "storage.changed_policy", nPolicy),
            StatusCode.OK);
    }

    /**
     * Applies the policy locally first: it sets the config value, saves the config and reselects
     * the base directory. It then sends a ConfigurationLoadRequest with the same key and value to
     * each stored server whose node is completely connected. Servers not connected at that moment
     * receive nothing from this call.
     */
    private void changePolicy(String nPolicy) {
        ConfigurationServerEntry.STORAGE_SELECT_POLICY
            .setValue(getController(), nPolicy);
        getController().saveConfig();
        ServerPlugin.findInstance(getController()).getFolderManager().selectFoldersBasedir();

        ConfigurationLoadRequest request = new ConfigurationLoadRequest(
            ConfigurationServerEntry.STORAGE_SELECT_POLICY.getConfigKey(),
            nPolicy, Boolean.valueOf(true), false);

        Collection<ServerInfo> servers = getDAOProvider()
        .getServerDAO().findAll();

        for (ServerInfo svr : servers) {
            Member member = svr.getNode().getNode(getController(), true);
            if (member.isCompletelyConnected()) {
                member.sendMessageAsynchron(request);
            }
        }
    }

    public boolean getAllAllowed(HttpServletRequest req,
                                 HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Writes a top-level object holding primaryPath, policy and ResultSet.Result, with one
     * converted entry per stored path. primaryPath is omitted when the base directory is null, and
     * policy becomes an empty string when unset. JSON errors surface as IOException.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {

        // Encoding and content type are set before getWriter is first called, which the servlet
        // API requires for the charset to take effect.
        resp.setCharacterEncoding(Convert.UTF8.toString());
        resp.setContentType("application/json");

        logInfo("StorageAPI#getAll - called by [Account : "
            + (getAccount().getDisplayName()) + "]");

        try {
            Collection<StoragePath> paths = dao.findAll();
            JSONObject resultSet = new JSONObject();

            JSONObject result = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            String basedir = getController().getFolderRepository()
                .getFoldersBasedirString();
            if (basedir != null) {
                resultSet.put("primaryPath", basedir);
            }
            String policy = ConfigurationServerEntry.STORAGE_SELECT_POLICY
                .getValue(
                getController());
            if (policy != null) {
                resultSet.put("policy", policy);
            } else {
                resultSet.put("policy", "");
            }

            for (StoragePath storagePath : paths) {
                jsonArray.put(converter.convert(storagePath));
            }

            result.put("Result", jsonArray);
            resultSet.put("ResultSet", result);
            resultSet.write(resp.getWriter());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        resp.flushBuffer();
    }

    public boolean getInfoAllowed(HttpServletRequest req,
                                  HttpServletResponse resp)
    {
        return hasServerAdminPermission();
    }

    /**
     * Writes one converted storage path as bare JSON, then closes the writer. When the lookup
     * fails, getStoragaPath has already answered.
     */
    public void getInfo(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {

        StoragePath storagePath = getStoragaPath(req, resp);
        if (storagePath == null) {
            return;
        }

        JSONObject json = converter.convert(storagePath);
        resp.getWriter().write(json.toString());
        resp.getWriter().close();
        resp.flushBuffer();

    }
}
