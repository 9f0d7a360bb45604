/*
 * Receives payment-provider order and license-change notifications over HTTP, turns them into
 * invoices, and answers each one with a signed acknowledgement. doPost picks a path by whether a
 * LICENSE_CODE parameter is present. Plain order notifications either store an invoice that
 * carries a license reference, or process a completed order at once. A later license-change
 * notification polls the cluster config store until that stored invoice appears, then updates its
 * items and receiver and processes it. Every acknowledgement comes from buildResponse, which signs
 * length-prefixed request fields with HMAC-MD5 under a configured secret key.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.pro.register.domain.Invoice;
import de.prinonor.powerfolder.pro.register.domain.Item;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.crm.OrderListener;
import de.prinonor.powerfolder.server.crm.OrderProcessor;
import de.prinonor.powerfolder.server.crm.parser.InvoiceOrderParser;
import de.prinonor.powerfolder.server.crm.OrderParser;
import de.prinonor.powerfolder.server.crm.parser.ParameterMapOrderParser;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Hex;

public class AvangateOrderHandler extends BaseServlet {
    public final static String ORDER_INFO_URL =
        "https://secure.avangate.com/cpanel/order_info.php?refno=";
    private final static long POLL_INTERVAL = 100L;
    /**
     * Fourteen-digit local timestamp, written in clear text into every acknowledgement and also
     * appended to the signed string.
     */
    private final static String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    /**
     * Day-only pattern used to parse the EXPIRATION_DATE parameter, so the parsed instant is
     * midnight of that day in the server's default time zone.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd";

    public AvangateOrderHandler(Controller controller) {
        super(controller);
    }

    /**
     * GET notifications go through exactly the same path as POST.
     */
    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // Also process GET
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        String charEncoding = request.getCharacterEncoding();
        if (StringUtils.isBlank(charEncoding)) {
            charEncoding = "UTF-8";
        }

       // The same LICENSE_CODE presence test is repeated inside buildResponse, so the branch
       // chosen here and the signature layout always agree.
       boolean isLicenseChange = request.getParameter("LICENSE_CODE") != null;
            try {
                log().info("Received Avangate order: "
                    + RequestUtils.dumpRequest(request));
                // The acknowledgement is built before any store access, so a blank secret key
                // throws IllegalStateException before anything is saved or processed; the final
                // catch then reports it by mail.
                String avangateResponse = buildResponse(request);

                if (isLicenseChange) {
                    String licenseCode = request.getParameter("LICENSE_CODE");
                    // The stored invoice may not exist yet, so the store is polled until it is
                    // found or the Waiter reports a timeout.
                    Waiter waiter = new Waiter(60000);
                    Invoice invoice;
                    while ((invoice = getDAOProvider().getClusterConfigStore()
                        .findByLicenseReference(licenseCode)) == null)
                    {
                        if (waiter.isTimeout()) {
                            break;
                        }
                        waiter.waitABit();
                    }
                    // If the invoice is still missing, nothing is processed, but a signed
                    // acknowledgement is still written.
                    if (invoice == null) {
                        logUnprocessed(request,
                            "Order with license reference number "
                                + licenseCode + " not available yet");
                        response.getWriter().write(avangateResponse);
                        return;
                    }
                    String licenseStatus = request.getParameter("STATUS");
                    String disabled = request.getParameter("DISABLED");
                    String expired = request.getParameter("EXPIRED");
                    // The license counts as active only when STATUS is ACTIVE and both DISABLED
                    // and EXPIRED equal "0"; a missing parameter makes the license inactive.
                    boolean active =
                        "ACTIVE".equalsIgnoreCase(licenseStatus)
                            && "0".equalsIgnoreCase(disabled)
                            && "0".equalsIgnoreCase(expired);
                    if (!active) {
                        logUnprocessed(request,
                            "AVG license change notification " + licenseCode
                                + ": Inactive, disabled or expired");
                        response.getWriter().write(buildResponse(request));
                        return;
                    }
                    long daysLeft = -1;
                    String exParam = request.getParameter("EXPIRATION_DATE");
                    // A missing date, or one containing 9999, leaves daysLeft at -1. Otherwise
                    // whole days are counted by truncating division, plus one; for example, 36
                    // hours until midnight of the expiration day gives 36/24 = 1, then 2.
                    if (exParam != null && !exParam.contains("9999")) {
                        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                        daysLeft =
                            (sdf.parse(request
                                .getParameter("EXPIRATION_DATE")).getTime() - System
                                .currentTimeMillis())
                                / 1000 / 60 / 60 / 24 + 1;

                        // A numeric grace period is added to daysLeft; an unparsable value is
                        // logged, and daysLeft keeps its value without the grace period.
                        String gracePeriodParam =
                            request.getParameter("LICENSE_GRACE_PERIOD");
                        if (StringUtils.isNotBlank(gracePeriodParam)) {
                            try {
                                int gracePeriod =
                                    Integer.valueOf(gracePeriodParam);
                                daysLeft += gracePeriod;
                            } catch (Exception e) {
                                logSevere("Unable to parse license grace period: "
                                    + gracePeriodParam
                                    + " of "
                                    + isLicenseChange + ". " + e);
                            }
                        }
                    }
                    String username = request.getParameter("EMAIL");
                    // Without an end-user email, the invoice is neither changed nor processed.
                    if (StringUtils.isBlank(username)) {
                        logUnprocessed(request,
                            "AVG license change notification " + licenseCode
                                + ": End user Email not set.");
                        return;
                    }
                    // Days valid are overwritten only when daysLeft is positive, so the -1 case
                    // keeps each item's existing value.
                    for (Item item : invoice.getItems()) {
                        item.setTargetUsername(username);
                        if (daysLeft > 0) {
                            item.setDaysValid((int) daysLeft);
                        }
                    }

                    invoice.getReceiver().setName1(
                        request.getParameter("FIRST_NAME") + " "
                            + request.getParameter("LAST_NAME"));
                    invoice.getReceiver().setName2(
                        request.getParameter("COMPANY"));
                    // The stored and now updated invoice is wrapped so that it goes through the
                    // same processing as a parsed order.
                    OrderParser invoiceParser = new InvoiceOrderParser(invoice);
                    processInvoice(invoiceParser);
                    logProcessed(request, "License #" + licenseCode);
                    response.getWriter().write(avangateResponse);
                } else {
                    OrderParser orderParser =
                        new ParameterMapOrderParser(request.getParameterMap());
                    Invoice invoice = orderParser.getInvoice();

                    boolean orderComplete = "COMPLETE"
                        .equalsIgnoreCase(request.getParameter("ORDERSTATUS"));

                    // An invoice with a license reference is only saved, whatever its status; this
                    // is the record that the license-change branch later finds by
                    // findByLicenseReference. Only orders without a reference and with ORDERSTATUS
                    // COMPLETE are processed here.
                    if (StringUtils.isNotBlank(invoice.getLicenseReference())) {
                        // Check for license code notification
                        getDAOProvider().getClusterConfigStore().save(invoice);
                    } else if (orderComplete) {
                        processInvoice(orderParser);
                    }
                    logProcessed(request,
                        "Order #" + request.getParameter("REFNO"));
                    response.getWriter().write(avangateResponse);
                }

            } catch (OrderProcessor.OrderAlreadyProcessedException e) {
                // A repeated notification for an order that was already processed is logged as a
                // warning and still gets a signed acknowledgement.
                logUnprocessed(request, "AVG order ("
                    + request.getParameter("REFNO") + ")");
                response.getWriter().write(buildResponse(request));
            } catch (Exception e) {
                // Any other failure, including the IllegalStateException from buildResponse, is
                // logged and mailed to the admin, and no acknowledgement is written.
                reportFailure(request, e);
            }
    }

    /**
     * Registers every plugin that implements OrderListener, then processes the order with item
     * validation and invoice generation turned off.
     */
    private void processInvoice(OrderParser orderParser) {
        OrderProcessor processor = new OrderProcessor(getController(),
            getDAOProvider(), orderParser);
        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            if (plugin instanceof OrderListener) {
                processor.addOrderListener((OrderListener) plugin);
            }
        }
        processor.setValidateItems(false);
        processor.setGenerateInvoice(false);
        processor.processOrder();
    }

    /**
     * Collects the exception text, its stack frames and a dump of the request, then writes that
     * text both to the severe log and to an admin email whose subject carries REFNO.
     */
    private void reportFailure(HttpServletRequest request, Throwable e) {
        MailSender mailSender = MailSender.getInstance(getController());
        StringBuilder sb = new StringBuilder("");
        sb.append("Reason: ");
        sb.append(e.toString() + "\n");
        for (StackTraceElement ele : e.getStackTrace()) {
            sb.append(ele.toString() + "\n");
        }
        sb.append("\n");
        sb.append("\n\nHTTP request:\n");
        sb.append(RequestUtils.dumpRequest(request));
        String orderNo = request.getParameter("REFNO");
        logSevere("Failed order: " + orderNo + ". " + sb.toString());
        mailSender.sendEmail(mailSender.getAdminEmail(),
            "Failed to process AVG order (" + orderNo + ")", sb.toString());
    }

    /**
     * Records a successful notification together with a dump of the full request at info level.
     */
    private void logProcessed(HttpServletRequest request, String order) {
        MailSender mailSender = MailSender.getInstance(getController());
        StringBuilder sb = new StringBuilder("");
        sb.append("HTTP request:\n");
        sb.append(RequestUtils.dumpRequest(request));
        logInfo("Processed order: " + order + ". " + sb.toString());
    }

    /**
     * Same as logProcessed, but at warning level, for notifications that were received and not
     * acted on.
     */
    private void logUnprocessed(HttpServletRequest request, String order) {
        MailSender mailSender = MailSender.getInstance(getController());
        StringBuilder sb = new StringBuilder("");
        sb.append("HTTP request:\n");
        sb.append(RequestUtils.dumpRequest(request));
        logWarning("Unprocessed order: " + order + ". " + sb.toString());
    }

    /**
     * Builds the signed acknowledgement body for the current request. Each field goes into the
     * signed string as its length followed by its value, and the current timestamp is appended
     * last. The string is signed with the configured secret key.
     */
    private String buildResponse(HttpServletRequest request) {
        String secrectKey =
            ConfigurationServerEntry.AVG_SECRECT_KEY.getValue(getController());
        if (StringUtils.isBlank(secrectKey)) {
            throw new IllegalStateException(
                "Avangate secrect key not set in config. Please configure '"
                    + ConfigurationServerEntry.AVG_SECRECT_KEY.getConfigKey()
                    + "'");
        }
        String licenseCode = request.getParameter("LICENSE_CODE");
        if (licenseCode != null) {
            // Handle LicenseChange notification
            String expirationDate = request.getParameter("EXPIRATION_DATE");
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
            String timestamp = sdf.format(new Date());
            // For example, license code ABC becomes 3ABC, and the 14-digit timestamp becomes 14
            // followed by its digits.
            String string1 =
                licenseCode.length() + licenseCode
                    + expirationDate.length() + expirationDate + timestamp.length()
                    + timestamp;

            String signature = hmacMd5Hex(string1, secrectKey);

            return "<EPAYMENT>" + timestamp + "|" + signature + "</EPAYMENT>";
        }

        // Order notifications sign the IPN_PID[], IPN_PNAME[] and IPN_DATE values, in that order,
        // each with its length prefix.
        String productIds = request.getParameter("IPN_PID[]");
        String productNames = request.getParameter("IPN_PNAME[]");
        String orderDate = request.getParameter("IPN_DATE");
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        String timestamp = sdf.format(new Date());
        String string1 = productIds.length() + productIds + productNames.length()
            + productNames + orderDate.length() + orderDate + timestamp.length()
            + timestamp;

        String signature = hmacMd5Hex(string1, secrectKey);

        return "<EPAYMENT>" + timestamp + "|" + signature + "</EPAYMENT>";
    }

    /**
     * Produce a test response.
     */
    public static void printTestResponse(String... args) {
        // Builds the same kind of length-prefixed string as buildResponse, using fixed inputs and
        // a fixed timestamp, then prints the resulting acknowledgement instead of returning it.
        String productIds = "3C343D0FAF";
        String productNames = "2005-03-03";
        String constant = "20081117145935";

        String string1 = productIds.length() + productIds
            + productNames.length() + productNames + constant.length()
            + constant;

        String signature = hmacMd5Hex(string1, "AABBCCDDEEFF");
        System.out.println("<EPAYMENT>" + constant + "|" + signature
            + "</EPAYMENT>");
    }

    /**
     * Returns the HMAC-MD5 of the UTF-8 bytes of s, keyed with the UTF-8 bytes of key, as 32 hex
     * characters.
     */
    private static String hmacMd5Hex(final String s, final String key) {
        try {
            // Create an hmac_md5 key from the raw key bytes
            SecretKeySpec signingKey =
                new SecretKeySpec(key.getBytes(Convert.UTF8), "HmacMD5");

            // Get an hmac_md5 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(s.getBytes(Convert.UTF8));

            // Hex-encode the hmac
            String hexBytes = new String(Hex.encode(rawHmac));

            return hexBytes;
        } catch (InvalidKeyException e) {
            // Both checked crypto exceptions are turned into IllegalStateException, so in doPost
            // they end up in the generic failure report.
            throw new IllegalStateException(
                "Unable to calculate hmacmd5 for input " + s + ". " + e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                "Unable to calculate hmacmd5 for input " + s + ". " + e);
        }
    }
}
