/*
 * Acts as the storage endpoint for an ONLYOFFICE document server: it hands out a file for a stored
 * edit session and takes back the edited result. doGet and the "download" action stream the file,
 * lock it when the session's account may write, and check that the folder in the request matches
 * the session's folder. "touch" renews a session and fixes up its lock. "save" either handles the
 * document server's JSON status callback or fetches a file from a given URL. Both save paths end
 * in fetchAndStore, which checks the URL, may request a format conversion, downloads into a temp
 * file and uploads it into the folder. A repeating task started in the constructor unlocks files
 * whose sessions have expired.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.core.UploadRejectedException;
import de.prinonor.powerfolder.server.core.FolderUploader;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Visitor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OnlyOfficeServlet extends BaseServlet {

    private static final long serialVersionUID = 7439048289108033962L;

	/**
	 * Each servlet instance schedules its own cleanup, passing the session timeout and a third of
	 * it (for example 900 and 300), so expired sessions are looked for several times within one
	 * timeout span.
	 */
	public OnlyOfficeServlet(Controller controller) {
        super(controller);
        getController().scheduleAndRepeat(() -> {
            long sessionTimeout = OnlyOfficeUtils.getSessionTimeout(
                getController());
            try {
                getDAOProvider().getOnlyOfficeSessionDAO()
                    .visitExpiredSessions(sessionTimeout,
                        new SessionTimeoutVisitor());
            } catch (RuntimeException e) {
                // Another server in the cluster may already have removed the same sessions; only
                // that stale-state case is logged and ignored, and any other runtime exception
                // propagates out of the task.
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                logInfo(
                    "Cleanup of ONLYOFFICE sessions already done on other server: "
                        + e.getMessage());
            }
        }, OnlyOfficeUtils.getSessionTimeout(controller),
            OnlyOfficeUtils.getSessionTimeout(controller) / 3);
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {
        // Every request is refused with a ServletException while ONLYOFFICE is not configured,
        // before the session is even looked at.
        checkEnabled();

        download(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {
        checkEnabled();

        // The action is matched without regard to case; a missing or unknown action falls through
        // every branch and nothing is written to the response.
        String action = request.getParameter("action");
        if ("download".equalsIgnoreCase(action)) {
            download(request, response);
        } else if ("touch".equalsIgnoreCase(action)) {
            touch(request, response);
        } else if ("save".equalsIgnoreCase(action)) {
            save(request, response);
        }
    }

    public void download(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        // A missing session is a security error here, whereas touch answers the same case with a
        // 403 response.
        OnlyOfficeSession sess = findSession(request);
        if (sess == null) {
            throw new SecurityException(
                "Session expired/invalid/not found while download: "
                    + extractSessionKey(request));
        }
        sess.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));

        Folder folder = getController().getFolderRepository()
            .getFolder(sess.getFolderID());
        // The folder is resolved in two ways, from the session's folder ID and from the request,
        // and both must exist; a missing one gives 404, a mismatch gives 500.
        if (folder == null || getFolder(request) == null) {
            logWarning("Folder not found for ONLYOFFICE session ID: "
                + sess.getId() + ". " + folder + ", " + getFolder(request));
            sendError(request, response, "Folder not found",
                HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!folder.equals(getFolder(request))) {
            logWarning("Folder mismatch ONLYOFFICE session ID: "
                + sess.getId() + ". Folder: expected: " + folder.getId()
                + ", actual: " + getFolder(request).getId());
            sendError(request, response, "Folder mismatch",
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        FileInfo fInfo = sess.createFileInfo(getController());
        Path file = folder.getDiskFile(fInfo);
        // The session may still point to a file that is gone from disk; that case gets a 404
        // before any lock is taken.
        if (Files.notExists(file)) { // Sanity
            logWarning("File not found for ONLYOFFICE session ID: "
                + sess.getId() + ". " + file);
            sendError(request, response, "File not found",
                HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // When the repository has no local entry for the file, the session's own FileInfo is
        // locked instead.
        FileInfo lfInfo = fInfo
            .getLocalFileInfo(getController().getFolderRepository());
        if (lfInfo == null) {
            lfInfo = sess.createFileInfo();
        }
        AccountInfo locker = null;
        boolean writeable = false;
        String accountOID = sess.getAccountOID();
        // The lock owner and the write right both come from the session's account, not from the
        // request; with a blank OID or an unknown account, writeable stays false and no lock is
        // set.
        if (StringUtils.isNotBlank(accountOID)) {
            Account account = getDAOProvider().getAccountDAO()
                .findByOID(accountOID);
            if (account != null) {
                locker = account.createInfo();
                writeable = account.hasPermission(
                    FolderPermission.readWrite(folder.getInfo()));
            }
        }
        // An existing lock is never replaced here, so a file that is already locked is served
        // without taking over its lock.
        if (!lfInfo.isLocked(getController()) && writeable) {
            lfInfo.lock(getController(), locker);
        }

        // The raw file bytes go straight to the response body, with no content type or length set
        // in this method.
        Files.copy(file, response.getOutputStream());

        if (isInfo()) {
            logInfo("Download to ONLYOFFICE (session ID=" + sess.getId()
                + "): " + sess.createFileInfo());
        }
    }

    public void touch(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        OnlyOfficeSession sess = findSession(request);
        if (sess == null) {
            if (isFine()) {
                logFine("Invalid: ONLYOFFICE session ID: "
                    + extractSessionKey(request));
            }
            sendError(request, response, "Session invalid",
                HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The session's last-use time is renewed before the lock check, so even a file that is no
        // longer known locally keeps its session alive.
        getDAOProvider().getOnlyOfficeSessionDAO().touchSession(sess.getId());
        FileInfo fInfo = sess.createFileInfo();
        FileInfo lfInfo = fInfo
            .getLocalFileInfo(getController().getFolderRepository());
        if (lfInfo != null) {
            // With no lock, the session account takes it if it has read-write on the folder. If
            // another member holds the lock and the current request's user has read-write, the
            // lock is set again for the same account.
            Lock lock = lfInfo.getLock(getController());
            if (lock == null) {
                Account account = getDAOProvider().getAccountDAO()
                    .findByOID(sess.getAccountOID());
                if (account != null
                    && account.hasPermission(FolderPermission.readWrite(lfInfo.getFolderInfo()))) {
                    lfInfo.lock(getController(), account.createInfo());
                }
            } else if (lock.getMemberInfo() != null && !lock.getMemberInfo()
                .equals(getController().getMySelf().getInfo()) && hasPermission(FolderPermission.readWrite(lfInfo.getFolderInfo()))) {
                lfInfo.lock(getController(), lock.getAccountInfo());
            }
        }
        if (isFine()) {
            logFine("Touch: ONLYOFFICE session ID: " + sess.getId() + '/'
                + sess.getRelativeName());
        }
    }

    public void save(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        // A missing content type counts as JSON, so the callback path is the default and only
        // explicitly non-JSON bodies go to saveFromUrl.
        if (request.getContentType() == null || request.getContentType()
            .toLowerCase()
            .contains("json")) {
            try {
                saveJsonCallback(request, response);
            } catch (JSONException e) {
                // A body that is not valid JSON, or has no numeric "status", only produces a
                // warning; nothing is written to the response in that case.
                logWarning("Could't save file: " + e, e);
            }
        } else {
            saveFromUrl(request, response);
        }
    }

    private void saveJsonCallback(HttpServletRequest request,
        HttpServletResponse response) throws IOException, JSONException {
        PrintWriter out = response.getWriter();
        JSONObject respObj = new JSONObject();

        // The whole request body is read first and parsed as one JSON object; "status" selects
        // every later branch.
        JSONObject body = new JSONObject(readRequestBody(request).toString());
        long status = body.getLong("status");

        OnlyOfficeSession sess = findSession(request);
        Account account = getAccount();
        // Callbacks usually arrive without a logged-in user, so the account is taken from the
        // session's OID; it is only used in log messages.
        if (account == null && sess != null && StringUtils.isNotBlank(sess.getAccountOID())) {
            account = getDAOProvider().getAccountDAO().findByOID(sess.getAccountOID());
        }
        String localFile;
        try {
            // Statuses 1 and 4 may arrive without a valid session. Every other status needs one
            // that exists and is still active, otherwise the SecurityException ends in the error-1
            // reply below.
            if (status != 1 && status != 4) {
                if (sess == null) {
                    throw new SecurityException(
                        "Session expired/invalid/not found while save: "
                            + extractSessionKey(request));
                }
                sess.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
            }
            // Status 2 downloads the edited file, unlocks it and deletes the session. Status 3
            // only unlocks it and keeps the session record, then logs the whole callback body.
            if (status > 1 && status < 4) {
                localFile = getLocalPath(sess);
                if (status == 2) {
                    String downloadUri = body.getString("url");
                    fetchAndStore(request, response, sess, true, downloadUri);
                    // Closing comes after storing, so the session and its lock remain if
                    // fetchAndStore fails before this line.
                    closeSession(sess, true);
                    logInfo(
                        "Save successful: " + "\n" + "Account: " + account
                            + "\n" + "Local file: " + localFile + "\n"
                            + "OO-File URL: " + downloadUri + "\n"
                            + "ONLYOFFICE session ID: " + sess.getId()
                    );
                } else {
                    closeSession(sess, false);
                    logWarning(
                        "DocumentServer error: " + "\n" + "Account: " + account
                            + "\n" + "Local file: " + localFile + "\n"
                            + "ONLYOFFICE session ID: " + sess.getId() + "\n"
                            + "Please check DocumentServer Logs.\nResponse JSON: "
                            + body);
                }
            } else {
                if (status == 4) {
                    // No save. Just close session.
                    if (sess != null) {
                        // The session is closed before the local path is looked up; getLocalPath
                        // needs only the session object, not the stored record.
                        closeSession(sess, true);
                        localFile = getLocalPath(sess);
                        logInfo("Save not required. No changes detected for: "
                            + "\n" + "Account: " + account + "\n"
                            + "Local file: " + localFile + "\n"
                            + "ONLYOFFICE session ID: " + sess.getId());
                    }
                } else {
                    // Statuses 6 and 7 store the file but keep both the lock and the session, so
                    // editing can go on. Statuses 0, 1 and 5 do nothing and are still answered
                    // with error 0.
                    if (status == 6 || status == 7) {
                        String downloadUri = body.getString("url");
                        localFile = getLocalPath(sess);
                        fetchAndStore(request, response, sess, true,
                            downloadUri);
                        logInfo(
                            "Auto-save successful:" + "\n" + "Account: "
                                + account + "\n" + "Local file: " + localFile
                                + "\n" + "OO-File URL: " + downloadUri + "\n"
                                + "ONLYOFFICE session ID: " + sess.getId()
                        );
                    }
                }
            }

            // Any exception from the branches above, including a rejected session, turns the reply
            // into {"error":1} instead of propagating.
            respObj.put("error", 0);
        } catch (Exception e) {
            logWarning(sess + ": " + e, e);
            respObj.put("error", 1);
        }

        // Exactly one JSON object is written per callback, {"error":0} or {"error":1}.
        out.write(respObj.toString());
    }

    private void saveFromUrl(HttpServletRequest request,
        HttpServletResponse response) {
        // Unlike the JSON callback, this path needs a logged-in user whose account passes the
        // session's permission and write checks before the URL parameter is fetched.
        OnlyOfficeSession sess = findSession(request);
        if (sess == null) {
            throw new SecurityException(
                "Session expired/invalid/not found while saveV2: "
                    + extractSessionKey(request));
        }
        sess.checkActive(OnlyOfficeUtils.getSessionTimeout(getController()));
        sess.checkPermission(requiresLogin());
        sess.checkWriteAllowed();
        
        String fileUrl = request.getParameter("url");
        fetchAndStore(request, response, sess, true, fileUrl);
        logInfo("save: ONLYOFFICE session ID: " + sess.getId() + '/'
            + sess.getRelativeName() + ". fileURL: " + fileUrl);
    }

    /**
     * The flag decides whether the session record is deleted as well; with false only the file
     * lock is released. A failed unlock is logged and does not stop the deletion.
     */
    private void closeSession(OnlyOfficeSession sess, boolean close) {
        FileInfo fInfo = sess.createFileInfo(getController());
        if (fInfo.unlock(getController())) {
            logFine("Unlocked local file " + fInfo
                + " with ONLYOFFICE session ID " + sess.getId() + " successful.");
        } else {
            logWarning("Could't unlock local file " + fInfo
                + "with ONLYOFFICE session ID " + sess.getId());
        }
        if (close) {
            try {
                logInfo("Closing ONLYOFFICE session: ID=" + sess.getId() + ". "
                    + sess.createFileInfo());
                getDAOProvider().getOnlyOfficeSessionDAO().delete(sess);
            } catch (RuntimeException e) {
                // The same stale-state tolerance as in the scheduled cleanup applies, so two
                // servers closing one session do not raise an error.
                if (!Util.isStaleStateException(e)) {
                    throw e;
                }
                logInfo("Cleanup of ONLYOFFICE session " + sess.getId()
                    + " already done on other server: " + e.getMessage());
            }
        }
    }

    private StringBuilder readResponseBody(HttpResponse response)
        throws IOException {
        return readBody(null, response);
    }

    private StringBuilder readRequestBody(HttpServletRequest request)
        throws IOException {
        return readBody(request, null);
    }

    /**
     * Exactly one source is read: the servlet request when it is given, otherwise the HTTP client
     * response's entity. The text is decoded as UTF-8.
     */
    private StringBuilder readBody(HttpServletRequest request,
        HttpResponse response) throws IOException {
        InputStream stream;
        if (request != null) {
            stream = request.getInputStream();
        } else {
            stream = response.getEntity().getContent();
        }
        BufferedReader br = new BufferedReader(
            new InputStreamReader(stream, "UTF-8"));
        String line;
        StringBuilder responseBody = new StringBuilder();
        // Lines are joined with no separator, so "a\nb" becomes "ab"; the JSON and XML read here
        // do not depend on line breaks.
        while ((line = br.readLine()) != null) {
            responseBody.append(line);
        }
        stream.close();
        return responseBody;
    }

    /**
     * Downloads the document from downloadUri and uploads it into the session's folder as a new
     * version of its file. Errors are mostly sent as HTTP errors on the given response, not
     * thrown. checkRetry allows exactly one extra attempt after a connection failure.
     */
    private void fetchAndStore(HttpServletRequest request,
        HttpServletResponse response, OnlyOfficeSession session,
        boolean checkRetry, String downloadUri) {
        // A blank URL fails at once, before a temp file is created.
        Reject.ifBlank(downloadUri,  "File URL not found");
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile(OnlyOfficeEditPage.class.getName(),
                ".temp");
            String officeUrl = OnlyOfficeUtils.getURL(getController());
            String freeOfficeUrl = OnlyOfficeUtils.getFreeURL(getController());

            // The URL must begin with the configured ONLYOFFICE URL or, when one is set, the free
            // URL; any other host gives a SecurityException, which is not caught here.
            if (!(downloadUri.startsWith(officeUrl)
                || (freeOfficeUrl != null
                    && downloadUri.startsWith(freeOfficeUrl)))) {
                throw new SecurityException("only ONLYOFFICE URLs allowed. Expected: " + officeUrl + " Got: " + downloadUri);
            }

            String relativeName = session.getRelativeName();
            // Both types are the text after the last dot: downloadUri "…/out.docx" gives "docx",
            // and relativeName "dir/a.odt" gives "odt". A name without a dot yields the whole
            // string.
            String fileType = downloadUri.substring(downloadUri.lastIndexOf(".") + 1, downloadUri.length());
            String fileTitle = relativeName.substring(relativeName.lastIndexOf(".") + 1, relativeName.length());

            // Non-legacy files whose downloaded type differs from the local one are converted by the ONLYOFFICE ConversionService
            boolean legacyType = false;
            // Local files ending in doc, xls or ppt are never sent for conversion, even when the
            // downloaded type differs.
            if (fileTitle.equals("doc") || fileTitle.equals("xls") || fileTitle.equals("ppt")) {
                legacyType = true;
            }
            // A conversion is requested only when the types differ, for example "docx" downloaded
            // for a local "odt". The request asks for the local type as output, with a random key
            // for each call.
            if (!legacyType && !fileType.equals(fileTitle)) {
                String sorageApi = officeUrl + "/ConvertService.ashx";
                try {
                    JSONObject convertReq = new JSONObject();
                    convertReq.put("async", false);
                    convertReq.put("filetype", fileType);
                    convertReq.put("key", UUID.randomUUID());
                    convertReq.put("outputtype", fileTitle);
                    convertReq.put("title", relativeName);
                    convertReq.put("url", downloadUri);
                    // On success downloadUri is replaced by the converted file's URL; on failure
                    // it becomes null and only a warning is logged here.
                    downloadUri = convertDocument(convertReq);
                    if (downloadUri == null) {
                        logWarning("Failed to handle response from ONLYOFFICE FileConversionService on "
                            + sorageApi + " for file " + relativeName);
                    }
                } catch (JSONException e) {
                    logWarning("Failed to build json request for ONLYOFFICE FileConversionService on "
                        + sorageApi + " for file " + relativeName + " " + e);
                }
            }

            // The download always overwrites the temp file created above; the stream is closed by
            // try-with-resources even when the copy fails.
            try (InputStream in = new BufferedInputStream(
                new URL(downloadUri).openStream())) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // The changer is the logged-in account when there is one, otherwise the session's
            // account. It stays null when the OID is blank (with a warning) or when no account has
            // that OID (silently).
            AccountInfo changer = null;
            if (getAccount() != null) {
                changer = getAccount().createInfo();
            }
            if (changer == null) {
                if (StringUtils.isNotBlank(session.getAccountOID())) {
                    Account account = getDAOProvider().getAccountDAO()
                        .findByOID(session.getAccountOID());
                    if (account != null) {
                        changer = account.createInfo();
                    }
                } else {
                    logWarning(
                        "No changer found for file update: " + relativeName
                            + ". " + session);
                }
            }
            String relativeNativeName = OnlyOfficeUtils
                .getNativeFilename(relativeName);
            // The target FileInfo is built from the session's folder ID and the name returned by
            // getNativeFilename, not from the download URL.
            FileInfo fInfo = FileInfoFactory.lookupInstance(FolderInfoFactory.lookupInstance(session.getFolderID()), relativeNativeName);
            try {
                // The specific upload rejections become 404 or 403 responses. The general
                // UploadRejectedException is only logged, so the caller gets no error status for
                // it; the subclasses must be caught before it.
                FolderUploader.upload(getController(), fInfo,
                    changer, tempFile);
            } catch (FolderException e) {
                logWarning(
                    "Received illegal upload request (Folder not found) from "
                        + request.getRemoteAddr() + " / " + getAccount() + ". "
                        + e);
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "Folder not found");
            } catch (UploadRejectedException.AccountDisabledException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Account disabled");
            } catch (UploadRejectedException.QuotaExceededException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Storage exceeded");
            } catch (UploadRejectedException.StorageUnavailableException e) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Unable to retrieve storage");
            } catch (UploadRejectedException e) {
                logSevere(e);
            }
        } catch (ConnectException e) {
            // A first connection failure retries once with checkRetry false and returns. A second
            // failure sends a 500 response; if the response can no longer be written, the warning
            // is still logged.
            try {
                if (checkRetry) {
                    fetchAndStore(request, response, session, false,
                        downloadUri);
                    return;
                }
                response.sendError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "IOException: " + e.getMessage());
            } catch (IOException e1) {
                // Response can no longer be written
            }
            logWarning("Unable to connect to ONLYOFFICE server. session ID: "
                + session.getId());
        } catch (IOException e) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "IOException: " + e.getMessage());
            } catch (IOException e1) {
                // Response can no longer be written
            }
            logWarning(
                "Exception: ONLYOFFICE session ID: " + session.getId() + ": "
                    + e.toString(), e);
        } finally {
            // The temp file is removed on every path; during a retry each call deletes its own
            // temp file in its own finally block.
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
                // No harm.
            }
        }
    }

    /**
     * Being enabled depends on the controller's configuration; the exception names the
     * configuration key of the ONLYOFFICE URL.
     */
    private void checkEnabled() throws ServletException {
        if (!OnlyOfficeUtils.isEnabled(getController())) {
            throw new ServletException(
                "ONLYOFFICE URL not set. Set it via "
                    + InlineViewProvider.ONLYOFFICE.getConfigKey(
                    InlineViewProvider.ConfigEntryType.URL)
            );
        }
    }

    /**
     * Returns null for an unknown or expired key and logs a dump of the request at fine level;
     * each caller decides how to answer the null.
     */
    private OnlyOfficeSession findSession(HttpServletRequest request) {
        String sessId = extractSessionKey(request);

        OnlyOfficeSession sess = getDAOProvider().getOnlyOfficeSessionDAO().findById(
            sessId);
        if (sess == null) {
            logFine("Session expired/invalid/not found: " + sessId + ".\n"
                + RequestUtils.dumpRequest(request));
        }
        return sess;
    }

    /**
     * Path info "/abc/key1" gives "abc/key1", whose first slash at index 3 leaves "key1"; "/key1"
     * stays "key1". A slash at index 0 is kept because the check needs idx > 0.
     */
    private String extractSessionKey(HttpServletRequest request) {
        String sessKey = request.getPathInfo().substring(1);
        final int idx = sessKey.indexOf('/');
        if (idx > 0) {
            sessKey = sessKey.substring(idx + 1);
        }
        return VelocityTools.escapeXSite(sessKey);
    }

    /**
     * Posts the conversion request to the ConvertService endpoint under the main ONLYOFFICE URL
     * and reads an XML reply. It returns the FileUrl value, or null when the reply reports an
     * error or a request or parse error is caught.
     */
    private String convertDocument(JSONObject convertReq) {
        HttpClient httpClient;
        HttpPost request;
        HttpResponse response;
        String responseString;
        String outputUri = null;
        String storageApi = OnlyOfficeUtils.getURL(getController()) + "/ConvertService.ashx";
        String title = null;
        try {
            httpClient = HttpClientBuilder.create().build();
            request = new HttpPost(storageApi);
            StringEntity params = new StringEntity(convertReq.toString());
            // The JSON text goes as the request body, although the header says form-urlencoded.
            request.addHeader("content-type", "application/x-www-form-urlencoded");
            request.setEntity(params);

            response = httpClient.execute(request);
            responseString = readResponseBody(response).toString();
            title = convertReq.getString("title");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With this feature on, a reply that contains a DOCTYPE declaration makes parse throw
            // a SAXException, which is logged below and leads to a null result.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(responseString)));
            doc.getDocumentElement().normalize();
            try {
                // When there is no Error element, item(0) is null and getTextContent throws
                // NullPointerException. That exception is the branch that reads FileUrl. An
                // unknown error code leaves the message ending in "with error code ".
                String errorCode = doc.getElementsByTagName("Error").item(0).getTextContent();
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("Failed to parse XML response from ONLYOFFICE ConversionService " + storageApi + " for file " + title + " with error code ");
                switch (errorCode) {
                    case "-8":
                        errorMsg.append("Invalid token");
                        break;
                    case "-6":
                        errorMsg.append("Error while accessing the conversion result database");
                        break;
                    case "-4":
                        errorMsg.append("Error while downloading the document file to be converted");
                        break;
                    case "-3":
                        errorMsg.append("Conversion error");
                        break;
                    case "-2":
                        errorMsg.append("Timeout conversion error");
                        break;
                    case "-1":
                        errorMsg.append("Unknown error");
                        break;
                    default:
                        break;
                }
                logWarning(errorMsg.toString());
            } catch (NullPointerException ex) {
                // No error element: the response carries the converted file URL
                outputUri = doc.getElementsByTagName("FileUrl").item(0).getTextContent();
            }
        } catch (JSONException e) {
            logWarning("Failed to build json request for ONLYOFFICE FileConversionService on " + storageApi + " " + e);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logWarning("Failed to parse XML response from ONLYOFFICE FileConversionService on " + storageApi + " for file " + title + " " + e);
        }
        return outputUri;
    }

    /**
     * The result is the path as text, used only for logging. For an encrypted file system the
     * physical storage location is reported instead of the virtual path. It is null when the
     * session yields no FileInfo.
     */
    private String getLocalPath(OnlyOfficeSession session) {
        Reject.ifNull(session, "OnlyOfficeSession");
        String localFile = null;
        FileInfo fInfo = session.createFileInfo();
        if (fInfo != null) {
            Path localFilePath = fInfo
                .getDiskFile(getController().getFolderRepository());
            if (EncryptedFileSystemUtils.isCryptoInstance(localFilePath)) {
                localFilePath = EncryptedFileSystemUtils
                    .getPhysicalStorageLocation(localFilePath);
            }
            localFile = localFilePath.toString();
        }
        return localFile;
    }

    /**
     * Called for each session found to be expired by the cleanup task; it only releases the file
     * lock and does not delete the session itself.
     */
    private class SessionTimeoutVisitor
        implements Visitor<OnlyOfficeSession> {
        @Override
        public boolean visit(OnlyOfficeSession sess) {
            FileInfo fInfo = sess.createFileInfo(getController());
            if (isFine()) {
                logFine(fInfo + ": Timeout of ONLYOFFICE session ID "
                    + sess.getId());
            }
            // The folder is mounted before the unlock is attempted.
            ServerPlugin.findInstance(
                getController()).getFolderMounter()
                .mount(fInfo.getFolderInfo());

            // The return value reports back to visitExpiredSessions whether the unlock succeeded:
            // true only when it did.
            if (fInfo.unlock(getController())) {
                if (isFine()) {
                    logFine("Auto unlocked file edited with ONLYOFFICE: "
                        + fInfo);
                }
                return true;
            }
            return false;
        }
    }
}
