/*
 * Stand-in for the gift-voucher SOAP service (TMAPIService, SOAP 1.1 document/literal, see
 * 002_com/src/main/resources/TMAPIService.wsdl), which cannot be reached here. It answers SendGift,
 * GetGiftStatus and GetAvailableProducts, checks each request's hash token against the accounts in
 * tmapi.properties, and keeps the vouchers it issued in memory. Other operations get a fault.
 */
package stubs.tmapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TmapiServer {
    static final String MODEL = "http://schemas.datacontract.org/2004/07/Exbos.Applications.TMCardPortal.Components.TMAPI.Model";
    static final String DATA = "http://schemas.datacontract.org/2004/07/Exbos.Applications.TMCardPortal.Components.TMAPI.Data";
    /** What the service sends for a date that has not happened yet (the platform's minimum date). */
    static final String NO_DATE = "0001-01-01T00:00:00";

    record Voucher(int id, int productId, BigDecimal value, String email, String created) {}

    private final Properties settings = new Properties();
    private final Map<Integer, Voucher> vouchers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100001);
    private final HttpServer http;

    private TmapiServer(int port) throws IOException {
        try (InputStream in = TmapiServer.class.getResourceAsStream("/tmapi.properties")) {
            settings.load(in);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the service on 127.0.0.1 (port 0 picks a free one). */
    public static TmapiServer start(int port) throws IOException {
        return new TmapiServer(port);
    }

    /** The address to give the client (its tmapi.url setting). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/TMCardPortalService.svc";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            var f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element envelope = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            Element op = first(first(envelope, "Body"), null);
            Element request = first(op, "request");
            checkHash(first(request, "Credential"));
            String name = op.getLocalName();
            body = switch (name) {
                case "SendGift" -> sendGift(request);
                case "GetGiftStatus" -> giftStatus(request);
                case "GetAvailableProducts" -> products();
                default -> throw new IllegalArgumentException("Operation not supported: " + name);
            };
            body = "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result xmlns:a=\"" + MODEL
                    + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + body + "</" + name + "Result></"
                    + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></s:Fault>";
        }
        byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The token is upper-case hex SHA-512 of accountId, subAccountId, publicKey, userId, privateKey, transactionId, timeStamp. */
    private void checkHash(Element c) throws Exception {
        String privateKey = settings.getProperty("key." + text(c, "PublicKey"));
        if (privateKey == null) throw new IllegalArgumentException("Unknown public key");
        String signed = text(c, "AccountId") + text(c, "SubAccountId") + text(c, "PublicKey") + text(c, "UserId")
                + privateKey + text(c, "TransactionId") + text(c, "TimeStamp");
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(signed.getBytes(StandardCharsets.UTF_8));
        if (!HexFormat.of().withUpperCase().formatHex(hash).equals(text(c, "HashToken")))
            throw new IllegalArgumentException("Invalid hash token");
    }

    private String sendGift(Element r) {
        int productId = Integer.parseInt(text(r, "ProductId"));
        if (settings.getProperty("product." + productId) == null)
            throw new IllegalArgumentException("Unknown product: " + productId);
        BigDecimal value = new BigDecimal(text(r, "Value"));
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Voucher v = new Voucher(nextId.getAndIncrement(), productId, value, text(r, "EmailAddress"), now);
        vouchers.put(v.id(), v);
        return "<a:ResponseMessage>Gift sent to " + esc(v.email()) + "</a:ResponseMessage><a:UniqueGiftId>" + v.id()
                + "</a:UniqueGiftId>";
    }

    private String giftStatus(Element r) {
        Voucher v = vouchers.get(Integer.parseInt(text(r, "UniqueGiftId")));
        if (v == null) throw new IllegalArgumentException("Unknown gift: " + text(r, "UniqueGiftId"));
        // A voucher is mailed when it is issued and stays unclaimed: nothing here claims it.
        return "<a:ClaimedDate>" + NO_DATE + "</a:ClaimedDate><a:CreatedDate>" + v.created() + "</a:CreatedDate>"
                + "<a:DeliveredDate>" + v.created() + "</a:DeliveredDate><a:DeliveryStatusCode>1</a:DeliveryStatusCode>"
                + "<a:DeliveryStatusDescription>Delivered</a:DeliveryStatusDescription><a:ResponseMessage>OK</a:ResponseMessage>"
                + "<a:StatusCode>1</a:StatusCode><a:StatusDescription>Issued</a:StatusDescription><a:Value>"
                + v.value().toPlainString() + "</a:Value>";
    }

    private String products() {
        StringBuilder sb = new StringBuilder("<a:Products xmlns:b=\"" + DATA + "\">");
        settings.stringPropertyNames().stream().filter(k -> k.startsWith("product.")).sorted().forEach(k -> {
            String[] p = settings.getProperty(k).split(",", 2);
            sb.append("<b:TMAPIProduct><b:Currency>").append(p[0]).append("</b:Currency><b:Name>").append(esc(p[1]))
                    .append("</b:Name><b:ProductId>").append(k.substring(8)).append("</b:ProductId></b:TMAPIProduct>");
        });
        return sb.append("</a:Products>").toString();
    }

    /** The first child element with this local name (any name if null). */
    private static Element first(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) return e;
        throw new IllegalArgumentException("Missing element " + localName + " in " + parent.getLocalName());
    }

    private static String text(Element parent, String localName) {
        return first(parent, localName).getTextContent().trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        TmapiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("Voucher service stand-in at " + s.url());
    }
}
