/*
 * Runs the invoice administration API for a Stripe-backed billing setup: a bulk invoicing run for
 * one month across all accounts that may create organizations, a single invoice for one such
 * account, a progress report for the bulk run, and bulk deletion of draft invoices. GET and POST
 * both dispatch through callActionMethod, and each of the four actions has an Allowed counterpart
 * that first rejects the request when no invoice gateway was built. The bulk run snapshots the
 * non-expired organizations into an InvoiceGenerationReport. A background job then calls
 * createInvoice once per account and folds each result into that shared report. When the run ends,
 * the report moves from currentReport to lastReport and is written to disk twice, as a serialized
 * object and as JSON. getReport reads the serialized file back when no last report is held in
 * memory.
 */
package de.prinonor.powerfolder.server.web.api;

import com.gdssecurity.utils.AntiXSS;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceCollection;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.crm.InvoiceDAO;
import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import de.prinonor.powerfolder.server.billing.stripe.StripeInvoiceGateway;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.core.DebitorNumberUtils;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Pair;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.Waiter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Keeps the state of its background jobs in instance fields, so one servlet instance is shared by
 * the request threads that start or poll a job and by the IO tasks doing the work.
 */
public class InvoicesAPIServlet extends AbstractAPIServlet {

    /**
     * Default is not limited
     */
    private static final int DEFAULT_LIMIT = Integer.MAX_VALUE;

    /**
     * Caps how many per-account jobs are started as separate IO tasks; once this many are active,
     * the dispatch loop runs the next job inline, which slows the loop until a slot frees up.
     */
    private static final int MAX_THREADS = 12;

    /**
     * Stays null unless the constructor finds Stripe configured; stripeEnabled checks for null, so
     * every Allowed guard fails with PRECONDITION_FAILED before an action can use it.
     */
    private InvoiceDAO invoiceDAO;

    /**
     * Path inside the server's maintenance folder; storeReport writes the serialized report here
     * and the JSON copy at the same path plus ".json".
     */
    private static final String LAST_REPORT_FILE = "license_keys/reports/InvoiceGenerationReport";
    /**
     * currentReport is non-null only while a bulk run is active and is the lock createAll checks
     * against a second start; lastReport holds the most recently finished run, loaded lazily from
     * disk by getReport.
     */
    private InvoiceGenerationReport currentReport, lastReport;

    /**
     * The gateway is created only when StripePortal reports a configuration, so a server without
     * Stripe settings still builds this servlet but refuses all of its actions.
     */
    public InvoicesAPIServlet(Controller controller) {
        super(controller);
        if (StripePortal.isConfigured(controller)) {
            invoiceDAO = new StripeInvoiceGateway(controller);
        }
    }

    /**
     * Progress and result record of one bulk invoicing run, updated concurrently by the
     * per-account jobs. It uses atomic counters, synchronized mutators and synchronized
     * collections for that reason. It is Serializable so storeReport can write it and loadReport
     * can read it back, and serialVersionUID has to match the stored file for that read to
     * succeed.
     */
    private static class InvoiceGenerationReport implements Serializable {

        private static final long serialVersionUID = 100L;

        /**
         * Set by a cancel request.
         */
        private boolean cancelled = false;

        private Date start;

        private Date finished;

        /**
         * Target month (1 to 12) and year of the run, set by createAll after construction, either
         * from the request or from the month before today.
         */
        private int month;
        private int year;

        /**
         * Invoices successfully created
         */
        private AtomicInteger invoicesGenerated = new AtomicInteger();

        /**
         * Number of invoices not created because they already existed.
         */
        private AtomicInteger invoicesSkipped = new AtomicInteger();

        /**
         * number of invoices generated that also have an amount > 0.
         */
        private AtomicInteger invoicesWithAmount = new AtomicInteger();

        /**
         * Stop threshold for invoicesGenerated; Integer.MAX_VALUE marks an unlimited run, which
         * isInvoicesUnlimited tests for and which toString then omits.
         */
        private int invoicesLimit;

        /**
         * Sum of whole-currency amounts of generated invoices; BigDecimal is immutable, so
         * addAmount replaces the reference under the object lock rather than mutating it.
         */
        private BigDecimal totalAmount = BigDecimal.ZERO;

        /**
         * resellersProcessed is incremented when a job starts, not when it finishes, so progress
         * can reach 100 percent while jobs are still running; resellersTotal starts at 1 until
         * createAll sets it to the number of accounts found.
         */
        private AtomicInteger resellersProcessed = new AtomicInteger();
        private int resellersTotal = 1;

        /**
         * remaining starts as every organization handed to the constructor and shrinks as
         * processed() moves charged organizations over; disabled collects organizations that
         * checkDueInvoices switched off during this run.
         */
        private Collection<Organization> processed, remaining, disabled;

        /**
         * Copies the given organizations into a new list, so later changes to the caller's
         * collection do not affect the report; the start time is taken here, at construction.
         */
        public InvoiceGenerationReport(Collection<Organization> remaining) {
            this.remaining = Collections.synchronizedCollection(new LinkedList<>(remaining));
            this.processed = Collections.synchronizedCollection(new LinkedList<>());
            this.disabled = Collections.synchronizedCollection(new LinkedList<>());
            this.start = new Date();
        }

        private boolean isInvoicesUnlimited() {
            return invoicesLimit == Integer.MAX_VALUE;
        }

        /**
         * Synchronized so concurrent jobs cannot lose an addition between reading totalAmount and
         * writing the new sum.
         */
        private synchronized void addAmount(BigDecimal total) {
            totalAmount = totalAmount.add(total);
        }

        /**
         * Moves a whole batch under the report lock, so the two collections change together;
         * organizations not present in remaining are simply added to processed.
         */
        private synchronized void processed(Collection<Organization> sublist) {
            processed.addAll(sublist);
            remaining.removeAll(sublist);
        }

        private synchronized void disabled(Organization organization) {
            disabled.add(organization);
        }

        /**
         * May differ if new organizations are created during creation of the
         * invoices.
         *
         * @return the total number of organization involved in this run.
         */
        private int totalOrganizations() {
            // Sum of both collections, so an organization handed to processed() that was never in
            // remaining raises the total.
            return processed.size() + remaining.size();
        }

        @Override
        public String toString() {
            // Integer percentage of accounts started, truncated: 3 of 12 gives 25, and 1 of 3
            // gives 33.
            int percent = resellersProcessed.intValue() * 100 / resellersTotal;

            // Shows CANCELLED before RUNNING or FINISHED; this text is embedded in the createAll
            // response messages and log lines.
            return "InvoiceGenerationReport{"
                    + (cancelled ? "CANCELLED" : (
                    finished == null ? "RUNNING" : "FINISHED at " + Format.formatDateShort(finished)))
                    + ", " + month + "-" + year + ", " + percent + "%"
                    + ", " + resellersProcessed + "/" + resellersTotal + " reseller"
                    + ", " + processed.size() + "/" + totalOrganizations() + " organizations"
                    + ", " + invoicesGenerated + (isInvoicesUnlimited() ? "" : "/" + invoicesLimit) + " invoices"
                    + ", " + totalAmount + " EUR"
                    + '}';
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Both HTTP methods go through the same reflective action dispatch, so every action
        // accepts either verb.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        callActionMethod(request, response);
    }

    // -----------------------------------------------------------------------------------------------------------
    // Report
    // -----------------------------------------------------------------------------------------------------------

    public boolean getReportAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Report polling requires a configured gateway and server admin rights.
        return stripeEnabled(request, response) && hasServerAdminPermission();
    }

    /**
     * Prints details about the currently running or last job in JSON format. The api caller can poll this to read the
     * current progress.
     */
    public void getReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Lazily restores the last finished run from disk the first time a report is requested; if
        // loading fails it stays null and is retried on the next call.
        if (this.lastReport == null) {
            this.lastReport = loadReport();
        }

        // With neither report available the response is a not-found message and no JSON is
        // written.
        if (this.lastReport == null && this.currentReport == null) {
            notFound(request, response, "Last and current report");
            return;
        }

        // Writes straight to the response writer, so on a JSONException part of the object may
        // already be sent before the error message is appended.
        JSONWriter writer = new JSONWriter(response.getWriter());
        try {
            writer.object();
            if (this.lastReport != null) {
                writer.key("last");
                writeReport(writer, this.lastReport);
            }

            if (this.currentReport != null) {
                writer.key("current");
                writeReport(writer, this.currentReport);
            }

            writer.endObject();
        } catch (JSONException e) {
            logWarning("Failed to report: " + e.getMessage(), e);
            sendMessageWithStatus(request, response,
                    "Failed to produce output. " + AntiXSS.removeScriptTags(e.getMessage()),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Serializes one report as a JSON object; the same method also produces the JSON file in
     * storeReport.
     */
    private static void writeReport(JSONWriter writer, InvoiceGenerationReport report) throws JSONException {
        writer.object();
        writer.key("object").value("InvoiceGenerationReport");
        // Status precedence: cancelled wins, then running (no finish time), then for finished runs
        // UNCHARGED_REMAINING if organizations were left over, PARTIAL_FINISHED if any invoice was
        // skipped as already existing, else FINISHED.
        if (report.cancelled) {
            writer.key("status").value("CANCELLED"); // user cancelled
        } else if (report.finished == null) {
            writer.key("status").value("RUNNING");
            // Still running. Indicate progress.
            writer.key("progress").value(report.resellersProcessed.intValue() * 100 / report.resellersTotal);
        } else {
            // After a cancelled or limited run createAll clears remaining, so UNCHARGED_REMAINING
            // appears only for a run that went through all accounts.
            if (!report.remaining.isEmpty()) {
                writer.key("status").value("UNCHARGED_REMAINING");
            } else if (report.invoicesSkipped.intValue() > 0) {
                writer.key("status").value("PARTIAL_FINISHED");
            } else {
                writer.key("status").value("FINISHED");
            }
        }

        // Atomic counters and the BigDecimal total are handed to JSONWriter as objects rather than
        // converted primitives.
        writer.key("month").value(report.month);
        writer.key("year").value(report.year);
        writer.key("started").value(Format.formatDateShort(report.start, false));
        if (report.finished != null) {
            writer.key("finished").value(Format.formatDateShort(report.finished, false));
        }
        writer.key("invoicesGenerated").value(report.invoicesGenerated);
        writer.key("invoicesSkipped").value(report.invoicesSkipped);
        writer.key("invoicesWithAmount").value(report.invoicesWithAmount);
        writer.key("totalAmount").value(report.totalAmount);
        writer.key("resellersProcessed").value(report.resellersProcessed);
        writer.key("resellersTotal").value(report.resellersTotal);
        writer.key("organizationsProcessed").value(report.processed.size());
        writer.key("organizationsTotal").value(report.totalOrganizations());
        writer.key("organizationsRemaining").value(report.remaining.size());
        writer.key("organizationsDisabled").value(report.disabled.size());
        if (!report.remaining.isEmpty() && report.finished != null) {
            // Works only when finished. Iterating during progress is not thread safe.
            writer.key("organizationsRemainingList");
            writer.array();
            for (Organization o : report.remaining) {
                writer.object();
                writer.key("name").value(o.getName());
                writer.endObject();
            }
            writer.endArray();
        }
        if (!report.disabled.isEmpty() && report.finished != null) {
            // Works only when finished. Iterating during progress is not thread safe.
            writer.key("organizationsDisabledList");
            writer.array();
            for (Organization o : report.disabled) {
                writer.object();
                writer.key("name").value(o.getName());
                writer.endObject();
            }
            writer.endArray();
        }
        writer.endObject();
    }

    // -----------------------------------------------------------------------------------------------------------
    // Actions on all
    // -----------------------------------------------------------------------------------------------------------

    public boolean createAllAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Starting or cancelling a bulk run requires a configured gateway and server admin rights.
        return stripeEnabled(request, response) && hasServerAdminPermission();
    }

    /**
     * Start a new run of the invoicing for a previous month for all resellers that should be invoiced.
     */
    public void createAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any present cancel parameter takes this branch; its boolean value is assigned, so
        // cancel=false resets the flag on a running report instead of cancelling it.
        if (getParameterBoolean(request, "cancel") != null) {
            if (currentReport != null) {
                // The dispatch loop checks this flag before each account; jobs already started
                // still finish.
                currentReport.cancelled = getParameterBoolean(request, "cancel");
                sendMessageWithStatus(request, response, "Cancelled generation of invoices. " + currentReport,
                        StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, "Generation of invoices currently not running",
                        StatusCode.PRECONDITION_FAILED);
            }

            return;
        }

        // Only one run at a time: currentReport is reset to null only at the very end of the
        // background job.
        if (currentReport != null) {
            sendMessageWithStatus(request, response, "Already running. Try again later or cancel current run. "
                    + currentReport, StatusCode.TOO_MANY_REQUESTS);
            return;
        }

        // Snapshot of organizations whose subscription has not expired; these are the ones the
        // report expects to be charged and lists as remaining if no invoice covers them.
        Collection<Organization> remainingOrganizations = new LinkedList<>();
        for (Organization organization : getDAOProvider().getOrganizationDAO().findAllOrganizations()) {
            // Leaves out all organizations with an expired subscription.
            if (!organization.getOSSubscription().isExpired()) {
                remainingOrganizations.add(organization);
            }
        }

        currentReport = new InvoiceGenerationReport(remainingOrganizations);

        // Create invoices for the last month by default.
        LocalDate previousMonth = LocalDate.now().minusMonths(1);
        int month = previousMonth.getMonthValue();
        int year = previousMonth.getYear();
        // Month and year override the default only together; if only one is given, the previous
        // month is used. A run in January therefore defaults to December of the prior year.
        if (getParameterInt(request, "month") != null && getParameterInt(request, "year") != null) {
            month = getParameterInt(request, "month");
            year = getParameterInt(request, "year");
        }
        currentReport.month = month;
        currentReport.year = year;
        // Without a limit parameter the run is unlimited (Integer.MAX_VALUE).
        currentReport.invoicesLimit = getParameterInt(request, "limit") != null
                ? getParameterInt(request, "limit")
                : DEFAULT_LIMIT;

        // Selects every account holding the organization-create permission, sorted by username
        // ascending, so accounts are processed in alphabetical order.
        AccountFilterModel accountFilterModel = new AccountFilterModel();
        accountFilterModel.setFilterByPermission(new String[]{OrganizationCreatePermission.INSTANCE.getId()});
        accountFilterModel.setSortingProperty("username");
        accountFilterModel.setSortingAscending(true);

        Collection<Account> accounts = getDAOProvider().getAccountDAO().findByFilter(accountFilterModel);

        // Denominator of the progress percentage; replaces the initial 1 once the accounts are
        // known.
        currentReport.resellersTotal = accounts.size();

        logInfo("Creating invoices for " + month + "-" + year + ". Found " + accounts.size() + " resellers");

        // At most MAX_THREADS parallel reseller jobs.
        final AtomicInteger activeCount = new AtomicInteger();

        // The whole run happens on an IO thread so the request returns at once; this outer task
        // dispatches per-account jobs and then finalizes the report.
        getController().getIOProvider().startIO(() -> {
            for (Account account : accounts) {
                try {
                    // Checked once per account before dispatch, so a cancel takes effect at the
                    // next account boundary.
                    if (currentReport.cancelled) {
                        logInfo("Stopping generation of invoices");
                        break;
                    }

                    // One account's job: creates its invoice and records the outcome. activeCount
                    // is raised only when the job actually starts running and lowered in finally,
                    // so even a failing job releases its slot.
                    Runnable runnable = () -> {
                        activeCount.incrementAndGet();
                        try {
                            // Counted at job start; toString and writeReport derive the progress
                            // percentage from this.
                            currentReport.resellersProcessed.incrementAndGet();
                            Pair<Invoice, Collection<Organization>> result = createInvoice(
                                    account,
                                    currentReport.month,
                                    currentReport.year);
                            // A null result means no customer was found or no invoice was
                            // produced; such an account counts toward neither generated nor
                            // skipped.
                            if (result != null) {
                                if (result.getFirst() != null) {
                                    currentReport.invoicesGenerated.incrementAndGet();
                                    Invoice invoice = result.getFirst();
                                    // For informational purposes only.
                                    BigDecimal amount = new BigDecimal(invoice.getTotal().longValue()).divide(new BigDecimal(100), RoundingMode.HALF_UP);
                                    // The amount added here is rounded to whole units: divide with
                                    // only a rounding mode keeps the scale of the dividend (0), so
                                    // a total of 1999 cents becomes 20, not 19.99.
                                    currentReport.addAmount(amount);
                                    if (amount.compareTo(BigDecimal.ZERO) > 0) {
                                        // Paid invoice
                                        currentReport.invoicesWithAmount.incrementAndGet();
                                    }
                                } else {
                                    currentReport.invoicesSkipped.incrementAndGet();
                                }

                                // Organizations are marked processed both for new invoices and for
                                // skipped duplicates, since createInvoice returns them in either
                                // case.
                                if (result.getSecond() != null) {
                                    currentReport.processed(result.getSecond());
                                }
                            }
                        } finally {
                            activeCount.decrementAndGet();
                        }
                    };

                    // While fewer than MAX_THREADS jobs are active, the job is started on a new IO
                    // task. Otherwise it runs on this dispatch thread, which blocks the loop until
                    // it completes.
                    if (activeCount.intValue() < MAX_THREADS) {
                        getController().getIOProvider().startIO(runnable);
                    } else {
                        runnable.run();
                    }

                    // Checked right after dispatch, but invoicesGenerated only counts finished
                    // jobs, so jobs already in flight can push the count past the limit: with
                    // limit 5 and four running jobs, up to 8 invoices may result.
                    if (currentReport.invoicesGenerated.intValue() >= currentReport.invoicesLimit) {
                        break;
                    }
                } catch (RuntimeException e) {
                    // A runtime failure while dispatching one account is logged and the loop
                    // continues with the next account.
                    logWarning(logPrefix(account, null) + ": " + e.getMessage(), e);
                }
            }

            // Wait for completion of all parallel ios.
            try {
                // activeCount rises only once a started task begins running, so the wait loop
                // could see zero before the last dispatched job starts; this pause comes first for
                // that reason.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // Waits at most one hour (3600000 ms) for active jobs to drain; after a timeout the
            // report is finalized even if jobs are still writing to it.
            Waiter waiter = new Waiter(3600000L);
            while (activeCount.intValue() > 0 && !waiter.isTimeout()) {
                waiter.waitABit();
            }

            // Same comparison as in the dispatch loop, so a run that hit its limit is treated like
            // a cancelled one.
            boolean limitReached = currentReport.invoicesGenerated.intValue() >= currentReport.invoicesLimit;
            if (!currentReport.cancelled && !limitReached) {
                logInfo("Create invoices completed. " + currentReport);

                if (currentReport.isInvoicesUnlimited()) {
                    // Leftover organizations are only reported for unlimited runs, since a limited
                    // run is expected to leave some uncharged.
                    if (!currentReport.remaining.isEmpty()) {
                        String orgnames = "";
                        for (Organization org : currentReport.remaining) {
                            if (StringUtils.isNotBlank(orgnames)) {
                                orgnames += ", ";
                            }
                            orgnames += org.getName();
                        }
                        logWarning("The following " + currentReport.remaining.size()
                                + " organizations remain uncharged: " + orgnames);
                    }
                }
            } else {
                // Covers both cancellation and a reached limit.
                logInfo("Create invoices stopped. " + currentReport);
                // Stopped early: the remaining ones are not reported as uncharged.
                currentReport.remaining.clear();
            }

            // finished must be set before storing: writeReport uses it to choose the status and to
            // decide whether to write the organization name lists.
            currentReport.finished = new Date();
            lastReport = currentReport;
            currentReport = null;
            storeReport(lastReport);
        });

        // Runs right after the job is started; currentReport is normally still the new report
        // here, so its summary is included in the reply.
        sendMessageWithStatus(request, response, "Creating new invoices. " + currentReport, StatusCode.OK);
    }

    /**
     * Reads the last report from the maintenance folder; a missing file, an I/O error or a failed
     * deserialization (for example a different serialVersionUID) all yield null, and only the
     * error case is logged.
     */
    private InvoiceGenerationReport loadReport() {
        Folder licencseFolder = getDAOProvider().getServerFolder().getMaintenanceFolder();
        FileInfo info = FileInfoFactory.lookupInstance(licencseFolder.getInfo(), LAST_REPORT_FILE);
        Path file = info.getDiskFile(getController().getFolderRepository());

        if (Files.notExists(file)) {
            return null;
        }

        try {
            // The file is expected to contain exactly one InvoiceGenerationReport object, as
            // written by storeReport.
            try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                return (InvoiceGenerationReport) ois.readObject();
            }
        } catch (Exception take3) {
            logWarning("Unable to load InvoiceGenerationReport from " + file + ". " + take3);
        }
        return null;
    }

    /**
     * Persists a finished report twice, as a Java-serialized object for loadReport and as JSON
     * written by writeReport; a failure in one format is logged and does not prevent the other.
     */
    private void storeReport(InvoiceGenerationReport report) {
        Folder licencseFolder = getDAOProvider().getServerFolder().getMaintenanceFolder();
        FileInfo info = FileInfoFactory.lookupInstance(licencseFolder.getInfo(), LAST_REPORT_FILE);
        Path file = info.getDiskFile(getController().getFolderRepository());

        // The folder watcher is told to ignore changes while this code writes, and the finally
        // block re-enables it; the file is instead registered explicitly through scanChangedFile.
        licencseFolder.getFolderWatcher().setIngoreAll(true);
        try {
            // Parent directories are created only on this path; the JSON file written next goes
            // into the same directory, so it relies on this step having run first.
            if (Files.notExists(file.getParent())) {
                Files.createDirectories(file.getParent());
            }

            try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
                oos.writeObject(report);

                // Called inside the try-with-resources block, that is, after writeObject but
                // before the stream is closed and flushed to disk.
                licencseFolder.scanChangedFile(info);
            }
        } catch (Exception take2) {
            logWarning("Unable to store InvoiceGenerationReport to " + file + ". " + take2);
        } finally {
            licencseFolder.getFolderWatcher().setIngoreAll(false);
        }

        // Also store as JSON.
        FileInfo fileInfoJSON = FileInfoFactory.lookupInstance(licencseFolder.getInfo(), LAST_REPORT_FILE + ".json");
        // JSON copy at the same path with ".json" appended; it gets its own watcher-ignore window.
        Path fileJSON = fileInfoJSON.getDiskFile(getController().getFolderRepository());
        licencseFolder.getFolderWatcher().setIngoreAll(true);
        try (Writer writer = Files.newBufferedWriter(fileJSON)) {
            JSONWriter jsonWriter = new JSONWriter(writer);
            writeReport(jsonWriter, report);
            licencseFolder.scanChangedFile(fileInfoJSON);
        } catch (Exception take1) {
            logWarning("Unable to store InvoiceGenerationReport in JSON format to " + fileJSON + ". " + take1);
        } finally {
            licencseFolder.getFolderWatcher().setIngoreAll(false);
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // Actions on one
    // -----------------------------------------------------------------------------------------------------------

    public boolean createAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // On a missing gateway, stripeEnabled has already written the error response, so this only
        // returns false.
        if (!stripeEnabled(request, response)) {
            return false;
        }

        // Server admin rights are enforced here via requiredAdminPermission rather than checked as
        // a boolean like the other guards.
        requiredAdminPermission();

        String email = request.getParameter("email");
        if (StringUtils.isBlank(email)) {
            missingParameter(request, response, "email");
            return false;
        }
        // Looks up the account first by trimmed, lowercased email; if nothing matches, the raw
        // parameter value is tried as a username.
        Account account = getDAOProvider().getAccountDAO().findByEmail(email.trim().toLowerCase());
        if (account == null) {
            account = getDAOProvider().getAccountDAO().findByUsername(email);
        }
        // Only accounts that may create organizations and administer their own organization are
        // accepted; any other account gets the same not-found reply as an unknown one.
        if (account == null || !account.hasPermission(OrganizationCreatePermission.INSTANCE)
                || !account.isAdminOfOwnOrganization()) {
            sendMessageWithStatus(request, response, t(request, "api.account_not_found"), StatusCode.NOT_FOUND);
            return false;
        }

        // create reads the account from this request attribute, so the lookup happens only once
        // per request.
        request.setAttribute("account", account);
        return true;
    }

    /**
     * Create new invoice for the given reseller.
     */
    public void create(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Relies on the account attribute set by createAllowed; without it, the account is null.
        Account account = (Account) request.getAttribute("account");

        LocalDate previousMonth = LocalDate.now().minusMonths(1);
        int month = previousMonth.getMonthValue();
        int year = previousMonth.getYear();
        // Same month/year rules as createAll: both parameters or neither, defaulting to the
        // previous month.
        if (getParameterInt(request, "month") != null && getParameterInt(request, "year") != null) {
            month = getParameterInt(request, "month");
            year = getParameterInt(request, "year");
        }

        Pair<Invoice, Collection<Organization>> result = createInvoice(account, month, year);
        // A null result covers both a missing Stripe customer and a failed invoice creation; both
        // are answered with CONFLICT.
        if (result == null) {
            sendMessageWithStatus(request, response, "Problem creating invoice for "
                    + AntiXSS.removeScriptTags(account.getUsername()), StatusCode.CONFLICT);
            return;
        }
        // A null invoice in a non-null pair means an invoice for that month already existed.
        if (result.getFirst() == null) {
            sendMessageWithStatus(request, response, "Invoice " + month + "-" + year + " already exists for " + AntiXSS
                    .removeScriptTags(
                            account.getUsername()), StatusCode.CONFLICT);
            return;
        }
        Invoice invoice = result.getFirst();

        // Unlike the report total, this amount is a double division: a total of 1999 cents prints
        // as 19.99. The username is inserted without removeScriptTags here.
        sendMessageWithStatus(request, response, "Created invoice " + month + "-" + year + " for "
                + account.getUsername() + " with total amount of " + (invoice.getTotal().longValue() / 100.0) + " "
                + invoice.getCurrency().toUpperCase(), StatusCode.CREATED);
    }

    // -----------------------------------------------------------------------------------------------------------
    // Delete all drafts
    // -----------------------------------------------------------------------------------------------------------

    /**
     * Progress of the draft deletion run, e.g. "7/10"
     */
    private AtomicInteger current = new AtomicInteger(), total = new AtomicInteger();

    /**
     * Non-null while a deletion run is in progress; the runnable resets it to null when it ends,
     * which allows a new run to start.
     */
    private Runnable deleter = null;

    public boolean deleteAllDraftsAllowed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return stripeEnabled(request, response) && hasServerAdminPermission();
    }

    /**
     * Deletes every invoice in draft status among the gateway's pending invoices on a background
     * IO task; current and total let repeated calls report progress while it runs.
     */
    public void deleteAllDrafts(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (deleter != null) {
            sendMessageWithStatus(request, response,
                    "Already running. Progress " + current + "/" + total + ". Try again later",
                    StatusCode.TOO_MANY_REQUESTS);
            return;
        }

        // Listing is done on the request thread before the job starts; autoPagingIterable keeps
        // fetching further pages from Stripe until all pending invoices are visited.
        InvoiceCollection invoices = invoiceDAO.getPendingInvoices();
        Collection<Invoice> toDelete = new ArrayList<>();
        for (Invoice invoice : invoices.autoPagingIterable()) {
            if (invoice.getStatus().equals("draft")) {
                toDelete.add(invoice);
            }
        }

        // Checked again because listing may take long enough for another request to start a
        // deletion in the meantime.
        if (deleter != null) {
            sendMessageWithStatus(request, response,
                    "Already running. Progress " + current + "/" + total + ". Try again later",
                    StatusCode.TOO_MANY_REQUESTS);
            return;
        } else {
            // Progress counters are reset per run; total is the number of drafts found.
            current.set(0);
            total.set(toDelete.size());

            logInfo("Deleting " + toDelete.size() + " draft invoices");
            // Failed deletions are logged and skipped without raising current, so a run with
            // failures ends with current below total.
            deleter = () -> {
                for (Invoice invoice : toDelete) {
                    try {
                        invoiceDAO.delete(invoice);
                        current.incrementAndGet();
                    } catch (RuntimeException e) {
                        logWarning(invoice.getId() + ": Delete failed. " + e.getMessage(), e);
                    }
                }
                // Cleared only after the loop ends, marking the run as no longer active.
                deleter = null;
            };
            getController().getIOProvider().startIO(deleter);
            sendMessageWithStatus(request, response, "Deleting " + toDelete.size() + " draft invoices", StatusCode.OK);
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------------------------------------------

    /**
     * @return Pair of created invoice and the list of organizations charged by that invoice. null if an error occurs (e.g. customer find fails).
     */
    private Pair<Invoice, Collection<Organization>> createInvoice(Account account, int month, int year) {
        // The organizations administered by the account are fetched first, so they can be disabled
        // by checkDueInvoices and returned as the set this invoice charges.
        Collection<Organization> organizations = retrieveOrganizationsOfReseller(account, month, year);
        // Without a Stripe customer for the account nothing is created and null is returned; the
        // caller counts this as neither generated nor skipped.
        Customer customer = getDAOProvider().getStripeCustomerService().findCustomerByAccount(account);
        if (customer == null) {
            logWarning(logPrefix(account, null) + ": Customer not found");
            return null;
        }
        // Metadata and email are repaired before any invoice work, so invoices are created for a
        // customer that is already linked to the account.
        updateCustomerIfRequired(account, customer);

        // May disable organizations of this account before the new invoice is created; its
        // failures are logged inside it and never stop invoicing.
        checkDueInvoices(customer, account, organizations);

        // A non-null result from this call is taken to mean an invoice for this month already
        // exists; the pair then has a null invoice, which createAll counts as skipped.
        Invoice invoice = invoiceDAO.createInvoice(customer, month, year);
        if (invoice != null) {
            logInfo(logPrefix(account, customer) + ": Not creating duplicate invoice for " + month + "-" + year + " - already existing");
            return new Pair<>(null, organizations);
        } else {
            // Only when no invoice exists for the month is one created for the given
            // organizations; a null result here is logged and returned as null.
            invoice = invoiceDAO.createInvoiceForOrganizations(customer, month, year, organizations);
            if (invoice == null) {
                logInfo(logPrefix(account, customer) + ": Did not create invoice for " + month + "-" + year);
                return null;
            }

            String logMessage = logPrefix(account, customer) +
                    ": Created invoice for " + month + "-" + year + " total amount: " + (invoice.getTotal().longValue() / 100.0) + " " + invoice.getCurrency().toUpperCase();
            try {
                // If the customer is not on manual collection, pay or send the newly created invoice now.
                boolean isAutomaticCollection = !StripeCustomerRepository.isManualCollection(customer);
                // Boolean.TRUE only; a null auto-advance flag counts as false.
                boolean autoAdvance = invoice.getAutoAdvance() != null && invoice.getAutoAdvance();
                // For customers on manual collection nothing further happens to the new invoice.
                if (isAutomaticCollection) {
                    // Invoices charged automatically are paid right away; a StripeException here
                    // still returns the invoice, so createAll counts it as generated.
                    if ("charge_automatically".equalsIgnoreCase(invoice.getCollectionMethod())) {
                        invoice.pay();
                        logMessage += " -> Payment succeeded.";
                    } else if (invoice.getTotal().longValue() == 0) {
                        invoice.sendInvoice(); // Finalize a 0 invoice manually.
                        logMessage += " -> Invoice sent.";
                    } else {
                        if (autoAdvance) {
                            logMessage += " -> Invoice sending later.";
                        } else {
                            logMessage += " -> Invoice created.";
                        }
                    }
                } else {
                    logMessage += " -> Invoice created.";
                }
            } catch (StripeException e) {
                // The failure only changes the log text; the invoice is still returned as created.
                logMessage += " -> Payment FAILED: " + e;
            }
            logInfo(logMessage);

            // The returned organizations are what createAll moves from remaining to processed.
            return new Pair<>(invoice, organizations);
        }
    }

    /**
     * Will disable and notify about all orgs associated with the overdue invoice.
     */
    private void checkDueInvoices(Customer customer, Account account, Collection<Organization> currentOrganizations) {
        // Any exception in this method is logged as severe and swallowed, so a problem with due
        // invoices never prevents the caller from creating the new invoice.
        try {
            // Passes the customer id and 40 to the gateway; an empty result ends the check with no
            // organizations disabled and no email sent.
            List<Invoice> invoices = invoiceDAO.findInvoicesByCustomer(customer.getId(), 40);
            String customerDisplayName = customer.getEmail() != null ? customer.getEmail() : customer.getId();
            if (invoices.isEmpty()) {
                logFine(logPrefix(account, customer) + ": Reseller has no due invoices.");
                return;
            }

            OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
            Date disableDate = new Date();
            // Disables every organization handed in, except those the account is itself a member
            // of and those whose validity has already ended; the same timestamp is used for all of
            // them.
            for (Organization organization : currentOrganizations) {
                if (organization.isMember(account)) {
                    continue;
                }
                Date validTill = organization.getOSSubscription().getValidTill();
                // An organization with no validTill date is treated as active and gets disabled.
                boolean isDisabled = validTill != null && validTill.before(new Date());
                if (isDisabled) {
                    continue;
                }

                // disable it!
                organization.getOSSubscription().setValidTill(disableDate);
                // Disabling is recorded in three places before storing: validTill set to now, a
                // dated note naming the customer, and the blocking metadata.
                organization.addNotesWithDate("Disabled. Missing payment by " + customer.getName());
                addBlockingMetadata(organization);
                organizationDAO.store(organization);
                logInfo(logPrefix(account, customer) + ": Disabled " + organization.getName());
                // Recorded in the report only during a bulk run; single invoice creation has no
                // currentReport.
                if (currentReport != null) {
                    currentReport.disabled(organization);
                }
            }

            // The email goes out whenever invoices were found, even if every organization was
            // skipped.
            notifyResellerInvoiceOverdue(account, customer);
        } catch (Exception e) {
            logSevere(logPrefix(account, customer) + ": Failed to check due invoices. " + e.getMessage(), e);
        }
    }

    /**
     * Renders the overdue-invoice email in the account's language and sends it to the account's
     * email address, with a link to the Stripe customer portal.
     */
    public void notifyResellerInvoiceOverdue(Account account, Customer customer) {
        EmailTemplate emailTemplate = EmailTemplate.OVERDUE_INVOICE_WARNING;
        VelocityContext velocityContext = new VelocityContext();
        Translator translator = Translator.findOrCreate(null, getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        velocityContext.put("t", translator);
        velocityContext.put("language", account.getLanguage());
        // The display name is escaped before going into the template; the translator is resolved
        // for this account so subject and body use the same language.
        velocityContext.put("username", VelocityTools.escapeXSite(account.getDisplayName()));

        String portalURL = StripePortal.createPortalLink(account, customer, getBaseUrlValue());
        // Without a portal link no email is sent; only a warning is logged.
        if (portalURL == null) {
            logWarning("Could not generate Stripe portal URL for reseller: " + account.getUsername());
            return;
        }
        velocityContext.put("portalUrl", portalURL);

        MailSender mailSender = MailSender.getInstance(getController());
        mailSender.sendEmail(
                mailSender.getAccountEmail(account),
                translator.get("mail.invoice_due.subject"),
                emailTemplate.render(getController(), velocityContext, account));

        logInfo(logPrefix(account, customer) + ": Sent overdue invoice warning email");
    }

    /**
     * Base URL from server configuration, used as the return target when building the portal link.
     */
    private String getBaseUrlValue() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }

    /**
     * Retrieves all organizations administered by the given reseller account.
     */
    private Collection<Organization> retrieveOrganizationsOfReseller(Account account, int month, int year) {
        // Filters only by admin account OID; the month and year arguments do not narrow the
        // result.
        OrganizationFilterModel organizationFilterModel = new OrganizationFilterModel();
        organizationFilterModel.setAdminAccountOID(account.getOID());

        return getDAOProvider().getOrganizationDAO().findFiltered(organizationFilterModel);
    }

    /**
     * Check if the given customer has appropriate metadata attached that refers to the reseller account.
     * If it's not attached, attach it.
     */
    private void updateCustomerIfRequired(Account account, Customer customer) {
        // Metadata values are cast to String; a missing key gives null, which isBlank treats as
        // blank.
        String accountOID = (String) customer.getMetadata().get("accountOID");
        String organizationOID = (String) customer.getMetadata().get("organizationOID");

        // An update is sent only when email or one of the two link keys is blank. Example: blank
        // email with complete metadata sends just the email, after a warning if the stored
        // accountOID differs from the account.
        if (StringUtils.isBlank(customer.getEmail())
                || StringUtils.isBlank(accountOID)
                || StringUtils.isBlank(organizationOID)) {
            Map<String, Object> updateParams = new HashMap<>();
            // When either key is missing the whole metadata map from extractMetaData is sent, not
            // only the missing key.
            if (StringUtils.isBlank(accountOID) || StringUtils.isBlank(organizationOID)) {
                // Link up!
                updateParams.put("metadata", extractMetaData(account));
                logInfo(logPrefix(account, customer) + ": Linking customer (ID=" + customer.getId() + ") to reseller account (OID=" + account.getOID() + ")");
            } else if (!accountOID.equals(account.getOID())) {
                logWarning(logPrefix(account, customer) + ": Mismatch of accountOID. Reseller account OID=" + account.getOID() + ". Customer accountOID=" + accountOID);
            }

            // The customer email is filled from the account only when it is blank; an existing
            // different email is kept.
            if (StringUtils.isBlank(customer.getEmail())) {
                updateParams.put("email", account.getEmail());
                logInfo(logPrefix(account, customer) + ": Setting customer email");
            }
            // Runs in every case that passed the outer check, so the update map always holds at
            // least one entry here.
            getDAOProvider().getStripeCustomerService().updateCustomer(customer.getId(), updateParams);
        }
    }

    /**
     * accountOID is always set; organizationOID and DebitorNr only when the account's organization
     * is found, and DebitorNr only if the name yields a non-blank number.
     */
    private Map<String, String> extractMetaData(Account account) {
        Map<String, String> metaData = new HashMap<>();
        metaData.put("accountOID", account.getOID());

        if (account.isMemberOfOrganization()) {
            Organization organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());

            if (organization != null) {
                metaData.put("organizationOID", organization.getOID());

                String debitorNr = DebitorNumberUtils.toDebitorNumber(organization.getName());
                if (StringUtils.isNotBlank(debitorNr)) {
                    metaData.put("DebitorNr", debitorNr);
                }
            }
        }
        return metaData;
    }

    /**
     * Writes the PRECONDITION_FAILED response itself, so callers only need to return false when
     * this does.
     */
    private boolean stripeEnabled(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (invoiceDAO == null) {
            sendMessageWithStatus(request, response, t(request, "api.configuration_not_found"), StatusCode.PRECONDITION_FAILED);
            return false;
        }

        return true;
    }

    private String logPrefix(Account account, Customer customer) {
        String logPrefix = "";
        if (customer != null) {
            logPrefix += toString(customer);
            if (account != null && account.getEmail() != null && !logPrefix.endsWith(account.getEmail())) {
                logPrefix += "/" + account.getEmail();
            }
            return logPrefix;
        }
        // Looked up only for accounts that belong to an organization; when none is found the
        // prefix starts with "/".
        Organization organization = null;
        if (account != null && account.isMemberOfOrganization()) {
            organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());
        }
        if (organization != null) {
            logPrefix += organization.getName();
        }

        if (account != null) {
            logPrefix += "/" + account.getEmail();
        }
        return logPrefix;
    }

    private String toString(Customer customer) {
        if (customer == null) {
            return null;
        }
        // A customer without DebitorNr metadata prints as "null-Name/email" through string
        // concatenation.
        return customer.getMetadata().get("DebitorNr") + "-" + customer.getName() + "/" + customer.getEmail();
    }

    /**
     * Marks the organization as blocked because of an unpaid invoice.
     */
    private void addBlockingMetadata(Organization organization) {
        // Adds two keys to the organization's JSON metadata; a JSONException is logged, not
        // thrown, so the caller still stores the organization as disabled.
        try {
            JSONObject orgMetadata = organization.getJSONObject();
            orgMetadata.put("blockedByInvoice", true);
            orgMetadata.put("blockedByInvoiceDate", Format.formatDateShort(new Date()));
            organization.setJSONObject(orgMetadata);
        } catch (JSONException e) {
            logWarning("Failed to add blocking metadata to organization " + organization.getName() + ": " + e.getMessage(), e);
        }
    }
}
