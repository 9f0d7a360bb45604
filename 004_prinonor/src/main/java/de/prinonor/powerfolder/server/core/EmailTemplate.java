package de.prinonor.powerfolder.server.core;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

/**
 * The mails the server sends, each a Velocity template. A template is looked up below the
 * resources of the server ({@link #TEMPLATE_DIR}, where the maintenance copies the defaults
 * to), then among the defaults ({@link #TEMPLATE_RESOURCE_DIR} of the class path). A template in
 * the language of the receiving account (name_LANGUAGE.vm) is taken before the default one.
 */
public enum EmailTemplate {
    ADD_EMAIL_ADDRESS,
    ALERT_ACCOUNT_OFFLINE,
    CHANGE_OWNERSHIP,
    CLOSE_ACCOUNT,
    CLOUD_MALWARE_PROTECT_NOTIFICATION,
    CLOUD_USAGE_EXCEEDED,
    CLOUD_USAGE_EXCEEDED_MEMBER,
    CLOUD_USAGE_WARNING,
    FILE_LINK_INVITATION,
    FOLDER_INVITATION,
    FREEFIBU_EDI,
    INVITATION_RESPONSE,
    INVOICE_PAID_ORGANIZATIONS_UNBLOCKED,
    MERGE,
    NOTIFY_ON_FILE_CONFLICT,
    ORGANIZATION_CHANGED,
    OVERDUE_INVOICE_WARNING,
    PASSWORD_RECOVER,
    PREPARE_FILE_LINK,
    PRODUCTS_EXPIRATION_NEAR,
    PRODUCTS_EXPIRED,
    PURCHASE_COMPLETED_INVOICE_KEY,
    REGISTATION,
    REPORT_FOLDER,
    SERVICE_MIGRATION,
    SHOP_ORDER_FAILED,
    TELL_FRIEND,
    TRIAL_END,
    TRIAL_SERVER;

    /** Folder of the mail templates below the resources of the server. */
    public static final String TEMPLATE_DIR = "mail";

    /** Folder of the default mail templates in the class path. */
    public static final String TEMPLATE_RESOURCE_DIR = "mail-templates";

    private static final Logger LOG = Logger.getLogger(EmailTemplate.class
        .getName());

    private static final String SUFFIX = ".vm";

    /**
     * @return the name of the template file.
     */
    public String getFileName() {
        return name().toLowerCase() + SUFFIX;
    }

    /**
     * Renders the mail.
     *
     * @return the text of the mail, or null if the template could not be
     *         rendered.
     */
    public String render(Controller controller, VelocityContext context) {
        return render(controller, context, null);
    }

    /**
     * Renders the mail to the account, in its language if there is a
     * template for it.
     *
     * @return the text of the mail, or null if the template could not be
     *         rendered.
     */
    public String render(Controller controller, VelocityContext context,
        Account account)
    {
        String template = findTemplate(account);
        try {
            StringWriter writer = new StringWriter();
            Velocity.mergeTemplate(template, "UTF-8", context, writer);
            return writer.toString();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to render mail template "
                + template + ": " + e, e);
            return null;
        }
    }

    public String merge(Controller controller, VelocityContext context,
        Account account)
    {
        return render(controller, context, account);
    }

    /**
     * @return the template in the language of the account if there is one,
     *         else the default one; each looked up in the resources of the
     *         server first, then among the defaults of the class path.
     */
    private String findTemplate(Account account) {
        String name = name().toLowerCase();
        if (account != null && account.getLanguage() != null
            && !account.getLanguage().isEmpty())
        {
            String localized = find(name + '_' + account.getLanguage() + SUFFIX);
            if (localized != null) {
                return localized;
            }
        }
        String found = find(name + SUFFIX);
        return found != null ? found : TEMPLATE_DIR + '/' + name + SUFFIX;
    }

    private static String find(String fileName) {
        for (String dir : new String[]{TEMPLATE_DIR, TEMPLATE_RESOURCE_DIR}) {
            String path = dir + '/' + fileName;
            try {
                if (Velocity.resourceExists(path)) {
                    return path;
                }
            } catch (RuntimeException e) {
                LOG.log(Level.FINE, "Unable to look up " + path + ": " + e);
            }
        }
        return null;
    }
}
