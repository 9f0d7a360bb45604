/*
 * Authenticates each request once, through a session or HTTP Basic credentials, then sends it
 * either to a license-report upload (any multipart body) or to an action handler chosen by the
 * action parameter. Usernames whose Basic credentials just failed are kept in a short-lived cache
 * and refused before any account lookup, and adding or removing accounts drops them from it. Key
 * generation parses and validates the requested key, reuses a key file already stored for the same
 * account, email and order on the same day when both keys are reusable, and otherwise has
 * LicenseGrantor store a new one before the key text is streamed back. Uploaded reports are
 * written as CSV files under the maintenance folder and then rescanned into it.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Servlet to create new licence keys.
 */
public class LicenseKeyServlet extends BaseServlet {

    public static final String ACCOUNT_REPORT_ACTION = "isAccountReportRequested";
    public static final String ORGANIZATION_REPORT_ACTION = "isOrganizationReportRequested";
    public static final String UNLIMITED_CREDITS_VALUE = "999999999";

    /**
     * Upper bound on getValidityDays for every requested key, trial or not; validateLicenseKey
     * answers larger values with 400.
     */
    private static final int MAX_VALIDITY_DAYS = 383;
    /**
     * Month subfolder pattern for uploaded reports, so each calendar month's reports land in their
     * own yyyy/MM directory.
     */
    private static final String REPORT_PATH_DATE_FORMAT = "yyyy/MM";

    /**
     * Maps a Basic-auth username to true after a failed login. The cache is built with a
     * five-second lifetime, so service refuses a retry within that window without resolving the
     * account again.
     */
    private SimpleCache<String, Boolean> failedAuthCache = new SimpleCache<>(5L,
            TimeUnit.SECONDS);

    public LicenseKeyServlet(Controller controller) {
        super(controller);

        // Forget failed authentications of changed accounts
        getDAOProvider().getAccountDAO().addListener(new AccountListener() {
            @Override
            public boolean fireInEventDispatchThread() {
                return false;
            }

            @Override
            public void accountsAdded(Account... accounts) {
                for (Account account : accounts) {
                    failedAuthCache.invalidate(account.getUsername());
                }
            }

            @Override
            public void accountsRemoved(Account... accounts) {
                for (Account account : accounts) {
                    failedAuthCache.invalidate(account.getUsername());
                }
            }

            // Updates leave the cache untouched, so a username's failure flag is cleared only when
            // the account is added or removed; otherwise it waits out the cache lifetime.
            @Override
            public void accountUpdated(Account account) {
            } // ignore
        });
    }

    /**
     * Authentication finishes before any dispatch. The multipart test comes before the action
     * parameter, so a multipart request is always treated as a report upload, whatever action it
     * names.
     */
    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
        throws IOException {

        String basicAuthUsername = RequestUtils.getBasicAuthUsername(request);
        if (basicAuthUsername != null) {
            // Reject usernames that recently failed to authenticate
            Boolean fail = failedAuthCache.getValidEntry(basicAuthUsername);
            if (fail != null && fail) {
                // Ask again for bad credentials
                response.setHeader("WWW-Authenticate", "BASIC realm=\"PowerFolder\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }

        // Failure covers both an unresolved request and an account that reports itself invalid.
        // The username is remembered only in the Basic-auth case, because basicAuthUsername is
        // null otherwise.
        Account account = SessionAuth.resolveAccount(getController(), request);
        if (account == null || !account.isValid()) {
            if (basicAuthUsername != null) {
                failedAuthCache.put(basicAuthUsername, true);
            }
            // Ask again for bad credentials
            response.setHeader("WWW-Authenticate", "BASIC realm=\"PowerFolder\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        boolean isMultipartContent = ServletFileUpload.isMultipartContent(request);
        String action = request.getParameter("action");

        if (isMultipartContent) {
            handleLicenseReportUpload(request, response, account);
        } else if ("testConnection".equals(action)) {
            handleTestConnection(request, response, account);
        } else if ("generateLicenseKey".equals(action)) {
            handleGenerateLicenseKey(request, response, account);
        } else if ("getCreditsProLicenses".equals(action)) {
            handleCreditsRequest(request, response, account);
        } else if ("getCredtis".equals(action)) {
            // Misspelled action name, handled like getCreditsProLicenses
            handleCreditsRequest(request, response, account);
        } else if (ACCOUNT_REPORT_ACTION.equals(action)
                || "isLicenseReportRequested".equals(action)) {
            // isLicenseReportRequested is accepted as an alias and answered by the same handler.
            handleAccountReportRequest(request, response, account);
        } else if (ORGANIZATION_REPORT_ACTION.equals(action)) {
            handleOrganizationReportRequest(request, response, account);
        } else {
            // Unknown or missing actions get 400; a null action appears as null in both the
            // message and the log.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Action not supported: " + action);
            logWarning("Action not supported: " + action + ": " + RequestUtils.dumpRequest(request));
        }
    }

    /**
     * Form fields are read in the order the multipart body lists them, and the loop returns after
     * the first file part. So nodeID, nodeName and fileName shape the stored name only if they
     * come before the file, and any later parts are ignored.
     */
    private void handleLicenseReportUpload(HttpServletRequest request,
                                           HttpServletResponse response,
                                           Account account) {
        FileItem file = null;
        FileItem nodeIDForm = null;
        // The default N/A is non-blank, so without a nodeID field, N/A is still stripped from
        // fileName or appended to the name.
        String nodeIdStr = "N/A";
        String nodeNameStr = null;
        String reportFile = null;

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        request.setAttribute("json", Boolean.TRUE); // Make sure msgs come
        // as json

        // Parse the request
        List<FileItem> items = null;
        // Any failure in parsing, writing or scanning is caught at the end of this method and only
        // logged.
        try {
            items = (List<FileItem>) upload.parseRequest(request);
            Folder folder = getDAOProvider().getServerFolder().getMaintenanceFolder();

            // Process the uploaded items
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();

                if (item.isFormField()) {
                    if (item.getFieldName().equalsIgnoreCase("nodeID")) {
                        nodeIDForm = item;
                        nodeIdStr = nodeIDForm.getString();
                    }
                    if (item.getFieldName().equalsIgnoreCase("nodeName")) {
                        nodeNameStr = item.getString();
                    }
                    if (item.getFieldName().equalsIgnoreCase("fileName")) {
                        reportFile = item.getString();
                    }
                } else {
                    file = item;

                    SimpleDateFormat sdf = new SimpleDateFormat(REPORT_PATH_DATE_FORMAT);
                    String reportPathDate = sdf.format(new Date());
                    // Example, assuming the names hold no invalid characters: display name Acme,
                    // fileName report-N1.csv and nodeID N1 leave reportFile as report- after both
                    // removals, giving license_keys/reports/YYYY/MM/Acme-report-.csv. Without
                    // fileName, but with nodeName PC and nodeID N1, the result is
                    // license_keys/reports/YYYY/MM/Acme-PC-N1.csv.
                    String baseFilename = "license_keys/reports/" + reportPathDate + "/";
                    baseFilename += PathUtils.removeInvalidFilenameChars(account.getDisplayName());
                    if (StringUtils.isNotBlank(reportFile)) {
                        reportFile = reportFile.replace(".csv", "");
                        if (StringUtils.isNotBlank(nodeIdStr)) {
                            reportFile = reportFile.replace(nodeIdStr, "");
                        }
                        // Stripping .csv and the node ID can leave nothing, in which case only the
                        // account name forms the file name.
                        if (StringUtils.isNotBlank(reportFile)) {
                            baseFilename += "-" + reportFile;
                        }
                    } else {
                        if (StringUtils.isNotBlank(nodeNameStr)) {
                            baseFilename += "-";
                            baseFilename += PathUtils.removeInvalidFilenameChars(nodeNameStr);
                        }
                        if (StringUtils.isNotBlank(nodeIdStr)) {
                            baseFilename += "-";
                            baseFilename += PathUtils.removeInvalidFilenameChars(nodeIdStr);
                        }
                    }
                    baseFilename += ".csv";
                    // The relative name becomes a FileInfo of the maintenance folder, and from
                    // there a path on disk.
                    FileInfo fInfo = FileInfoFactory.lookupInstance(
                            folder.getInfo(), baseFilename);
                    Path path = fInfo.getDiskFile(getController()
                            .getFolderRepository());

                    // Creates the month directory, so the first upload of each month can be
                    // written.
                    Files.createDirectories(path.getParent());

                    // Delete file, if already exists
                    Files.deleteIfExists(path);

                    logFine("Upload license report '" + baseFilename + "' to "
                            + fInfo);
                    // Files.copy without options refuses an existing target, which is why the old
                    // file is deleted first; a re-upload with the same derived name therefore
                    // replaces the earlier report.
                    Files.copy(file.getInputStream(), path);
                    // The threshold is 1.5 times the 63-character header, so a report is removed
                    // when it is under 94.5 bytes, which leaves room for about 31 bytes beyond the
                    // header. The test only applies when fileName contains lowercase onlyoffice.
                    if (reportFile != null
                            && reportFile.contains("onlyoffice")
                            && Files.size(path) < "Product Code;Product;Usage Month;Customer ID;User Hash;Quantity".length() * 1.5) {
                        // Ignore "onlyoffice" reports holding little more than the CSV header
                        Files.delete(path);
                        log().info("Ignoring empty ONLYOFFICE report: " + fInfo + " of " + getAccount().getUsername() + " from " + request.getRemoteAddr());
                    }
                    // Runs even when the report was just deleted, so the folder picks up whatever
                    // state is now on disk.
                    folder.scanChangedFile(fInfo);
                    log().info("Received license report: " + fInfo + " of " + getAccount().getUsername() + " from " + request.getRemoteAddr());

                    sendSuccess(request, response, t(request, "license.upload_license_report"));
                    return;
                }
            }
            // Reached only when the body contained no file part.
            sendError(request, response,
                    t(request, "license.not_upload_license_report"));
        } catch (Exception e) {
            logWarning("Problem uploading license report file. " + e);
            e.printStackTrace();
        }
    }

    /**
     * Notes are lowercased before matching, so any casing of the four phrases counts; for example,
     * notes reading Account Report Requested yield true. The non-short-circuit operator evaluates
     * every term, and each term has its own null guard.
     */
    private void handleAccountReportRequest(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Account account) throws IOException {
        boolean b = (account.getNotes() != null && account.getNotes().toLowerCase().contains("license report requested"))
                | (account.getNotes() != null && account.getNotes().toLowerCase().contains("licensereportrequest"))
                | (account.getNotes() != null && account.getNotes().toLowerCase().contains("account report requested"))
                | (account.getNotes() != null && account.getNotes().toLowerCase().contains("accountreportrequest"));
        response.getWriter().write(String.valueOf(b));
    }

    /**
     * Answers true for every authenticated caller without consulting the account.
     */
    private void handleOrganizationReportRequest(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 Account account) throws IOException {
        response.getWriter().write(String.valueOf(true));
    }

    /**
     * Every authenticated caller gets the fixed UNLIMITED_CREDITS_VALUE as plain text.
     */
    private void handleCreditsRequest(HttpServletRequest request,
                                      HttpServletResponse response,
                                      Account account) throws IOException {
        response.getWriter().write(UNLIMITED_CREDITS_VALUE);
    }

    /**
     * Reaching this handler already proves the credentials, so the reply is the literal SUCCESS.
     */
    private void handleTestConnection(HttpServletRequest request,
                                      HttpServletResponse response,
                                      Account account) throws IOException {
        response.getWriter().write("SUCCESS");
    }

    /**
     * Synchronized on the servlet, so the check for an existing key file and the storing of a new
     * one cannot interleave between two requests for the same path.
     */
    private synchronized void handleGenerateLicenseKey(HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       Account account)
            throws IOException {
        LicenseKey key = parseLicenseKey(request);
        if (key == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Unable to parse license key parameters");
            return;
        }
        if (!validateLicenseKey(key, response)) {
            return;
        }

        LicenseGrantor lg = new LicenseGrantor(getController());
        LicenseKeyManager lgm = LicenseKeyManager.getInstance();
        // Unsupported key creation throws instead of answering with an error status, so the
        // exception leaves service to the servlet container.
        if (!lgm.isKeyCreationSupported()) {
            throw new IllegalArgumentException(
                    "Trial license key creation not supported. " + account);
        }
        // Let's check if we already generated the same license key
        LicenseKey generatedKey = null;
        // The path is dated by day, so reuse only happens for the same account, email and order
        // number on the same day.
        String keyPath = buildLicenseKeyPath(account, key);
        Path keyFile = FileInfoFactory.lookupInstance(getDAOProvider().getServerFolder().getMaintenanceFolder().getInfo(), "license_keys/" + keyPath)
                .getDiskFile(getController().getFolderRepository());
        if (Files.exists(keyFile)) {
            generatedKey = lgm.readKey(keyFile);
            // A stored key is reused only if it is still valid and both it and the new request are
            // reusable; otherwise a fresh key is written to the same path.
            if (!generatedKey.isValid()
                    || !generatedKey.isReusable()
                    || !key.isReusable()) {
                // Generated, but not usable. Retry
                generatedKey = null;
            } else {
                log().info("Using existing license key for " + key.getEmail() + ", requested by " + account + ": " + generatedKey);
            }
        }
        if (generatedKey == null) {
            // LicenseGrantor returns the written key file, or null when it could not store one,
            // which is answered with 404.
            keyFile = lg.storeLicenseKey(account, key, keyPath);
            if (keyFile == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Unable to generate license key");
                return;
            }
            // The key is read back from the stored file, and the response sends that stored key's
            // text.
            generatedKey = lgm.readKey(keyFile);
            if (!generatedKey.isValid()) {
                log().severe("Unable to generate new license key for " + key.getEmail() + ", requested by " + account + ": "
                        + generatedKey);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Unable to retrieve license key: " + key);
                return;
            }
            log().info("Generated new license key for " + key.getEmail() + ", requested by " + account + ": " + generatedKey);
            // Store in account anyways.
            getDAOProvider().getAccountDAO().store(account);
        }

        // Send to client
        sendLicenseKeyFile(response, keyFile, generatedKey);
    }

    /**
     * Builds an email to send to the given account
     *
     * @param account
     * @param subject
     * @param bodyText
     * @return the build mime message
     * @throws MessagingException
     */
    protected final MimeMessage buildEmail(Account account, String subject,
                                           String bodyText)
            throws MessagingException {

        // A null account or a blank subject or body is refused by Reject before a mail client is
        // created. A null return means instead that no address could be resolved or createMessage
        // produced nothing.
        Reject.ifNull(account, "Receiver is blank");
        Reject.ifBlank(subject, "Subject is blank");
        Reject.ifBlank(bodyText, "BodyText is blank");

        MailSender mc = MailSender.getInstance(getController());

        String to = mc.getAccountEmail(account);
        if (to == null) {
            logWarning("Unable to resolve email address of " + account);
            return null;
        }

        MimeMessage msg = mc.createMessage(to, subject, bodyText);
        if (msg == null) {
            return null;
        }
        // saveChanges updates the message headers from its content, so the returned message is
        // ready to send.
        msg.saveChanges();
        return msg;
    }

    /**
     * Checks run in order and stop at the first failure, which has already been answered with 400,
     * so callers only need the boolean. For example, 0 computers fails first, 400 validity days
     * exceeds the 383 limit, and -1 is treated as perpetual and refused.
     */
    private boolean validateLicenseKey(LicenseKey key,
                                       HttpServletResponse response)
            throws IOException {
        if (key.getComputers() <= 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Illegal number of computers: " + key.getComputers());
            return false;
        }
        if (key.getValidityDays() > MAX_VALIDITY_DAYS) {
            response.sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                "Too long license key validity timeframe. Actual: "
                    + key.getValidityDays()
                    + ". Max. allowed: "
                    + MAX_VALIDITY_DAYS);
            return false;
        }
        if (key.getValidityDays() < 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Perpetual license not allowed");
            return false;
        }
        if (!LicenseKey.LicenseType.PRO.equals(key.getType())) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Illegal type. Only Pro license allowed. Actual: "
                            + key.getType());
            return false;
        }

        // Trial keys also face the server's registration limits for devices, space and days.
        if (key.isTrial()) {
            // Maximum settings for license
            int maxComputers = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                    .getValueInt(getController());
            if (key.getComputers() > maxComputers) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Trial license allowed for up to " + maxComputers
                                + " devices only. Requested: "
                                + key.getComputers() + " devices.");
                return false;
            }
            // The configuration holds megabytes. Integer division turns 5120 into 5 GB, and
            // anything below 1024 yields 0, which disables the space check while the device and
            // day limits stay active.
            int maxGBs = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
                    .getValueInt(getController()) / 1024;
            if (maxGBs > 0 && key.getGbSpace() > maxGBs) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Trial license allowed for up to " + maxGBs
                                + " GB space only. Requested: "
                                + key.getGbSpace() + " GB");
                return false;
            }
            int maxDays = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS
                    .getValueInt(getController());
            if (key.getValidityDays() > maxDays) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                "Too long trial license key validity timeframe. Actual: "
                                        + key.getValidityDays()
                                        + ". Max. allowed: " + maxDays
                                        + " days");
                return false;
            }
        }
        return true;
    }

    /**
     * Example: username u, email e and order number 42 give used/YYYY/MM/dd/ext/u/e-42.key below
     * license_keys/. Each part is filtered through removeInvalidFilenameChars and trimmed.
     */
    private String buildLicenseKeyPath(Account account, LicenseKey key) {
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date())
            + "/";
        String path = "used/" + date + "ext/"
            + PathUtils.removeInvalidFilenameChars(account.getUsername()).trim()
            + "/"
            + PathUtils.removeInvalidFilenameChars(key.getEmail()).trim()
            + "-"
            + PathUtils.removeInvalidFilenameChars(key.getOrderNumber()).trim() + ".key";
        return path;
    }

    /**
     * The key text comes from the LicenseKey, and path appears only in the failure log. The
     * content length counts UTF-8 bytes, so a non-ASCII character adds more than one.
     */
    private void sendLicenseKeyFile(HttpServletResponse response, Path path,
                                        LicenseKey generatedKey) {
        byte[] bytes = generatedKey.getKeyText().getBytes(Convert.UTF8);
        response.setContentType("plain/text");
        response.setContentLength(bytes.length);
        // Write failures are logged, and the caller sees no exception.
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
        } catch (IOException e) {
            logWarning("Failed to donwload license key file "
                + path.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }

    /**
     * Returns null on any parsing problem, which handleGenerateLicenseKey turns into 400. A
     * missing nComputers or type makes Integer.valueOf or LicenseType.valueOf throw and lands in
     * the catch. gbSpace, validFrom and validTo are optional and are set only when non-blank.
     */
    private LicenseKey parseLicenseKey(HttpServletRequest request) {
        LicenseKey key = new LicenseKey();
        try {
            key.setEmail(request.getParameter("email"));
            key.setOrderNumber(request.getParameter("orderNumber"));
            key.setComputers(Integer.valueOf(request.getParameter("nComputers")));
            key.setType(LicenseKey.LicenseType.valueOf(request.getParameter("type")));
            String gbSpaceStr = request.getParameter("gbSpace");
            if (StringUtils.isNotBlank(gbSpaceStr)) {
                int gbSpaceInt = Integer.valueOf(gbSpaceStr);
                key.setGbSpace(gbSpaceInt);
            }
            // Dates must use the yyyy-MM-dd pattern; a string that cannot be parsed throws
            // ParseException and also yields null.
            DateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

            String validFromStr = request.getParameter("validFrom");
            if (StringUtils.isNotBlank(validFromStr)) {
                Date validFromDate = sdfDate.parse(validFromStr);
                key.setValidFrom(validFromDate);
            }

            String validToStr = request.getParameter("validTo");
            if (StringUtils.isNotBlank(validToStr)) {
                Date validToDate = sdfDate.parse(validToStr);
                key.setValidTo(validToDate);
            }
        } catch (Exception e) {
            logSevere("License key parameters invalid. " + e, e);
            logWarning(RequestUtils.dumpRequest(request));
            return null;
        }
        return key;
    }


}
