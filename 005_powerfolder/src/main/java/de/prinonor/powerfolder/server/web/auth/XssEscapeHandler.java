/*
 * Escapes string values as Velocity inserts them into templates, except for references on an
 * allow-list. attachTo registers a new handler on a context only when the anti-XSS setting is on,
 * and its return value says whether it did. After that, Velocity calls referenceInsert for each
 * reference it renders. Values that are null, not strings, blank, or from an allow-listed
 * reference are returned unchanged.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.UnicodeUnescaper;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

public class XssEscapeHandler implements ReferenceInsertionEventHandler {
    private static final Logger LOG = Logger.getLogger(XssEscapeHandler.class.getName());
    /**
     * Each name here is accepted in four forms: bare, "$", "$!" and "${...}". The full $t.get
     * entry can only match exactly as written.
     */
    private static final String[] SAFE_REFERENCES = new String[]{"baseURL", "logoURL", "idpSelect", "resetURL", "ooUrl", "ooBackendUrl", "openURL", "downloadURL", "actionUrl", "access_token", "maximum_exceeded.exception_max_users_reached", "maximum_exceeded.exception_max_users_reached_with_size", "maximum_exceeded.exception_max_folders_reached", "provider_buy_url", "provider_url_contact", "provider_url_wiki", "provider_accessibility_report_problem_url", "web_login_url", "web_imprint_url", "web_privacy_policy_url", "web_download_client_url", "web_download_client_x64_msi_url", "web_mac_client_url", "web_linux_client_url", "web_linux_client_deb32_url", "web_linux_client_deb64_url", "web_linux_client_rpm32_url", "web_linux_client_rpm64_url", "web_android_client_url", "web_ios_client_url", "messageLogin", "messageRegister", "messageLoginPopup", "messageLoginResellerPopup", "uploadFormDescription", "tos", "inlineUrl", "klass", "usernameText", "$t.get(\"mail.folder_invitation.folderstable\", $folderstableURL)", "customerLink"};

    private XssEscapeHandler() {
    }

    /**
     * Returns false and attaches nothing when the setting is off, and values are then inserted
     * unescaped.
     */
    public static boolean attachTo(Controller controller, VelocityContext context) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(context, "Context");
        if (!ConfigurationServerEntry.WEB_SECURITY_ANTIXSS_SYSTEM.getValueBoolean(controller)) {
            return false;
        } else {
            EventCartridge cartridge = new EventCartridge();
            cartridge.addEventHandler(new XssEscapeHandler());
            cartridge.attachToContext(context);
            return true;
        }
    }

    private static boolean isSafeReference(String reference) {
        if (reference == null) {
            return false;
        } else if (reference.startsWith("$!provider_url_")) {
            return true;
        } else {
            String[] safeReferences = SAFE_REFERENCES;
            int count = safeReferences.length;
            int index = 0;

            // For the entry "tos", this loop accepts "tos", "$tos", "$!tos" and "${tos}".
            while(index < count) {
                String safeReference = safeReferences[index];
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

                ++index;
            }

            if (reference.startsWith("$t.get(")) {
                // Plain translations without arguments or further references are safe
                return !reference.contains(",") && !reference.substring(2).contains("$");
            } else {
                return false;
            }
        }
    }

    @Override
    public Object referenceInsert(String reference, Object value) {
        if (value == null) {
            return null;
        } else if (isSafeReference(reference)) {
            return value;
        } else if (!(value instanceof String)) {
            return value;
        } else if (((String)value).isBlank()) {
            return value;
        } else {
            // JavaScript escaping comes first, then HTML escaping: "<b>" becomes "&lt;b&gt;" and a
            // double quote becomes "\&quot;".
            String jsEscaped = StringEscapeUtils.escapeJavaScript((String)value);
            String escaped = StringEscapeUtils.escapeHtml(new UnicodeUnescaper().translate(jsEscaped));
            // escapeJavaScript writes "/" as "\/", and this restores plain slashes so URLs read
            // normally.
            escaped = escaped.replace("\\/", "/");
            boolean isMailText = reference.startsWith("$t.get(\"mail.");
            if (isMailText) {
                // In mail translations, line breaks written as <br> are turned back into real tags
                // after escaping.
                escaped = escaped.replaceAll("&lt;br&gt;", "<br>");
            }

            boolean isSkinUri = reference.contains("originalURI=skin");
            boolean isOriginalUri = reference.endsWith("originalURI");
            if (isOriginalUri && !escaped.toLowerCase().startsWith("http")) {
                escaped = escaped.replaceAll("\\/", "/");
            }

            // Logging happens only when escaping changed the value. Mail texts and skin URIs are
            // logged at fine level, and everything else at info.
            if (!escaped.equals(value)) {
                if (isMailText || isSkinUri) {
                    LOG.fine("XSS escaped: " + reference + "=" + escaped);
                } else {
                    LOG.info("XSS escaped: " + reference + "=" + escaped);
                }
            }

            return escaped;
        }
    }
}
