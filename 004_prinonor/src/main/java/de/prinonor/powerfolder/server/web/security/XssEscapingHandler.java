package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.owasp.encoder.Encode;

/**
 * Provide XSS protection by escaping HTML in Velocity templates. Detect all references,
 * except for known, well-defined references. This should make it harder to overlook
 * a reference and introduce XSS vulnerability.
 */
public class XssEscapingHandler implements ReferenceInsertionEventHandler {
    private static final Logger log = Logger.getLogger(XssEscapingHandler.class.getName());

    // References that are inserted without escaping
    private static final String[] safeReferences = new String[] {
            "baseURL",
            "loginURL",
            "logoURL",
            "idpSelect",
            "resetURL",
            "ooUrl",
            "ooBackendUrl",
            "openURL",
            "downloadURL",
            "actionUrl",
            "access_token",
            "orgName",
            "permission",
            "maximum_exceeded.exception_max_users_reached",
            "maximum_exceeded.exception_max_users_reached_with_size",
            "maximum_exceeded.exception_max_folders_reached",
            "provider_buy_url",
            "provider_url_contact",
            "provider_url_wiki",
            "provider_accessibility_report_problem_url",
            "web_login_url",
            "web_imprint_url",
            "web_privacy_policy_url",
            "web_download_client_url",
            "web_download_client_x64_msi_url",
            "web_mac_client_url",
            "web_linux_client_url",
            "web_linux_client_deb32_url",
            "web_linux_client_deb64_url",
            "web_linux_client_rpm32_url",
            "web_linux_client_rpm64_url",
            "web_android_client_url",
            "web_ios_client_url",
            "web_thunderbird_addon_url",
            "web_outlook_addin_url",
            "messageLogin",
            "messageRegister",
            "messageLoginPopup",
            "messageLoginResellerPopup",
            "uploadFormDescription",
            "tos",
            "inlineUrl",
            "klass",
            "usernameText",
            "$t.get(\"mail.folder_invitation.folderstable\", $folderstableURL)",
            "$t.get(\"mail.invitation.change_ownership.message\", $loginURL)",
            "customerLink",
            "invoiceLink",
    };

    private XssEscapingHandler() {
    }

    /**
     * Escape HTML tags and attributes for all insert references, except for known,
     * well-defined references. This should make it harder to overlook a reference and
     * introduce XSS vulnerability.
     *
     * @param controller The controller
     * @param context    The context to attach to.
     */
    public static boolean attach(Controller controller, VelocityContext context) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(context, "Context");
        EventCartridge ec = new EventCartridge();
        ec.addEventHandler(new XssEscapingHandler());
        ec.attachToContext(context);
        return true;
    }

    /**
     * Check if the reference is safe.
     *
     * @param reference The reference string.
     * @return true if the reference is safe.
     */
    private static boolean isSafeReference(String reference) {
        // Velocity passes the reference text as written in the template. Each listed name is
        // accepted in the forms name, $name, $!name and ${name}.
        if (reference == null) {
            return false;
        }
        // All provider URLs are safe
        if (reference.startsWith("$!provider_url_")) {
            return true;
        }
        for (String safeReference : safeReferences) {
            if (safeReference.equals(reference)) {
                return true;
            }
            if (("$" + safeReference).equals(reference)) {
                return true;
            }
            if (("$!" + safeReference).equals(reference)) {
                return true;
            }
            if (("${" + safeReference + "}").equals(reference)) {
                return true;
            }
        }
        // Allow t.get calls without arguments or further references
        if (reference.startsWith("$t.get(")) {
            // Only calls with a single literal key pass: no argument separator and no further
            // reference after the leading "$t". For example, $t.get("a") passes and $t.get("a",
            // $x) is escaped.
            return !reference.contains(",") && !(reference.substring(2).contains("$"));
        }
        return false;
    }

    @Override
    public Object referenceInsert(String reference, Object value) {
        if (value == null) {
            return null;
        }

        if (isSafeReference(reference)) {
            return value;
        }

        // Values that are not strings are inserted as they are. Their toString output is not
        // escaped.
        if (!(value instanceof String)) {
            return value;
        }

        // Blank strings contain nothing to escape and are not logged.
        if (((String) value).isBlank()) {
            return value;
        }

        String s = Encode.forHtml((String) value);

        // Restore <br> tags in mail texts
        boolean mail = reference.startsWith("$t.get(\"mail.");
        if (mail) {
            // Mail texts may use line breaks, so escaped <br> tags are restored after encoding.
            s = s.replaceAll("&lt;br&gt;", "<br>");
        }

        // Fix escaped forward slashes in Strings ending with originalURI
        if (reference.endsWith("originalURI") && !s.toLowerCase().startsWith("http")) {
            s = s.replaceAll("\\/", "/");
        }

        if (!s.equals(value)) {
            if (mail) {
                // Mail texts are escaped routinely, so that case is logged at a finer level.
                log.fine("XSS escaped: " + reference + "=" + s);
            } else {
                log.info("XSS escaped: " + reference + "=" + s);
            }
        }
        return s;
    }
}
