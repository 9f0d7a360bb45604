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
 * resources of the server ({@link #TEMPLATE_DIR}, where the maintenance copies the defaults from
 * {@link #TEMPLATE_RESOURCE_DIR} of the class path). A template in the language of the receiving
 * account (name_LANGUAGE.vm) is taken before the default one.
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

    private String findTemplate(Account account) {
        String base = TEMPLATE_DIR + '/' + name().toLowerCase();
        if (account != null && account.getLanguage() != null
            && !account.getLanguage().isEmpty())
        {
            String localized = base + '_' + account.getLanguage() + SUFFIX;
            try {
                if (Velocity.resourceExists(localized)) {
                    return localized;
                }
            } catch (RuntimeException e) {
                LOG.log(Level.FINE, "Unable to look up " + localized + ": " + e);
            }
        }
        return base + SUFFIX;
    }
}
