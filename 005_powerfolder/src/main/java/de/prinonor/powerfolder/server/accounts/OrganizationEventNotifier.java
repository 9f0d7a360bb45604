/*
 * Sends a notice mail to the server's admin address when an organization is created, or when an
 * update changes its storage size, maximum users or subscription end date. Events caused by an
 * account holding AdminPermission are skipped. For each notice, and only while
 * ORGANIZATION_CHANGES_SEND_MAIL is on, sendOrganizationNotification adds a translated, dated note
 * to the organization and stores it. It then builds a Velocity context, renders the
 * ORGANIZATION_CHANGED template as the body and takes the subject from OrganizationEventType. OLD
 * and NEW map entries carry the before and after values into the translated texts.
 */
package de.prinonor.powerfolder.server.accounts;

import com.stripe.model.Customer;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.mail.HtmlUtils;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.templates.CommonTemplateVariables;
import de.prinonor.powerfolder.util.Translator;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;


public class OrganizationEventNotifier extends PFComponent implements OrganizationListener {
    /**
     * A java.util.logging logger for the fine-level event messages, beside the logInfo of
     * PFComponent that is used after a successful send.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Keys of the params map; their values fill the old and new placeholders of the translated
     * operation text.
     */
    private static final String OLD_KEY =   "OLD";
    private static final String NEW_KEY =   "NEW";

    private final MailSender mailer;

    public OrganizationEventNotifier(Controller controller) {
        super(controller);
        // The mail sender for the controller is fetched once here and used for all later mails.
        mailer = MailSender.getInstance(controller);
    }

    @Override
    public boolean fireInEventDispatchThread() {
        // Returning false means these events are not requested on the event dispatch thread.
        return false;
    }

    @Override
    public void onOrganizationCreated(Organization org, Account acct) {
        // Changes made by admins produce no notice, both here and in onOrganizationUpdated.
        if (acct != null && acct.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }
        logger.fine("Received Organization CREATION Event for org" + org.getOID());
        // Creation carries no old or new values, so the empty map selects the plain translation of
        // the template key.
        sendOrganizationNotification(org, Map.of(), OrganizationEventType.CREATION, acct);
    }

    @Override
    public void onOrganizationUpdated(Organization oldOrg, Organization newOrg, Account acct) {
        if (acct != null && acct.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }

        // The three checks are independent. One update that changes both storage and the user
        // limit therefore sends two mails and adds two notes.
        if (hasStorageChanged(oldOrg, newOrg)) {
            logger.fine("Received Organization STORAGE UPDATE Event for org" + newOrg.getOID());
            sendOrganizationNotification(newOrg,buildStorageParams(oldOrg, newOrg), OrganizationEventType.STORAGE_UPDATE, acct);
        }

        if (hasMaxUsersChanged(oldOrg, newOrg)) {
            logger.fine("Received Organization MAX USERS UPDATE Event for org" + newOrg.getOID());
            sendOrganizationNotification(newOrg,buildMaxUsersParams(oldOrg, newOrg), OrganizationEventType.USERS_UPDATE, acct);
        }

        // Within an end-date change, a cleared date means RENEW and a date already in the past
        // means CANCEL. A new date still in the future sends nothing.
        if (hasValidTillChanged(oldOrg, newOrg)) {
            if (Objects.isNull(newOrg.getOSSubscription().getValidTill())) {
                logger.fine("Received Organization RENEW Event for org" + newOrg.getOID());
                sendOrganizationNotification(newOrg, Map.of(), OrganizationEventType.RENEW, acct);
            }
            else if (new Date().after(newOrg.getOSSubscription().getValidTill())) {
                logger.fine("Received Organization Cancel Event for org" + newOrg.getOID());
                sendOrganizationNotification(newOrg, Map.of(), OrganizationEventType.CANCEL, acct);
            }
        }
    }

    private Map<String, String> buildMaxUsersParams(Organization oldOrg, Organization newOrg) {
         return Map.of(
                    OLD_KEY,
                    String.valueOf(oldOrg.getMaxUsers()),
                    NEW_KEY,
                    String.valueOf(newOrg.getMaxUsers())
            );
    }

    private Map<String, String> buildStorageParams(Organization oldOrg, Organization newOrg) {
        // Values are shown in whole terabytes while hasStorageChanged compares raw bytes, so a
        // change within the same terabyte shows equal old and new numbers.
        return Map.of(
                OLD_KEY,
                String.valueOf(toTerabytes(oldOrg.getOSSubscription().getStorageSize())),
                NEW_KEY,
                String.valueOf(toTerabytes(newOrg.getOSSubscription().getStorageSize()))
        );
    }

    private static boolean hasStorageChanged(Organization oldOrganization, Organization newOrganization) {
        return !(Long.valueOf(oldOrganization.getOSSubscription().getStorageSize()).equals(Long.valueOf(newOrganization.getOSSubscription().getStorageSize())));
    }

    private static boolean hasMaxUsersChanged(Organization oldOrganization, Organization newOrganization) {
        return !(Integer.valueOf(oldOrganization.getMaxUsers()).equals(Integer.valueOf(newOrganization.getMaxUsers())));
    }

    /**
     * Dates are compared as Instants, with null standing for a missing date. Two missing dates
     * count as unchanged, and a date set on one side only counts as a change.
     */
    private static boolean hasValidTillChanged(Organization oldOrganization, Organization newOrganization) {
        return !(Objects.equals(oldOrganization
                .getOSSubscription().getValidTill() != null ?
                oldOrganization
                .getOSSubscription()
                .getValidTill().toInstant(): null,
                        newOrganization
                                .getOSSubscription().getValidTill() != null ?
                                newOrganization
                                .getOSSubscription()
                                .getValidTill().toInstant(): null
        ));
    }

    /**
     * Integer division by 1024 four times rounds down. For example, 1649267441664 bytes (1.5 times
     * 1024^4) gives 1, and anything below 1099511627776 bytes gives 0.
     */
    private static long toTerabytes(long byteSize) {
        return byteSize/1024/1024/1024/1024;
    }

    private void sendOrganizationNotification(Organization org, Map<String, String> params, OrganizationEventType eventTye,Account acct) {
        // With the mail setting off nothing happens at all, not even the note on the organization.
        if (isMailEnabled()) {
            // The translator comes from the web interface class loader, in the language set by
            // REGISTER_ACCOUNT_LANGUAGE.
            final Translator translator = Translator.findOrCreate(ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(getController()));
            // The note uses the same text as the mail's operation line: the template key alone for
            // an empty map, otherwise filled with the OLD and NEW values.
            org.addNotesWithDate(params.isEmpty() ? translator.get(eventTye.getTemplateKey()) : translator.get(eventTye.getTemplateKey(), params.get(OLD_KEY), params.get(NEW_KEY)));
            // Storing the organization here persists the note before the mail is built, so the
            // note stays even when sending fails.
            ServerServices.getInstance(getController()).getOrganizationDAO().store(org);
            final VelocityContext context = buildMailContext(org, params, eventTye, acct);
            final String body = renderMailSubject(context);
            final String subject = eventTye.getSubject(translator, org, getResellerName(acct, false));
            final MimeMessage mimeMessage = mailer.createMessage(mailer.getAdminEmail(), subject, body);
            // The subject is logged only when sendMessage reports success; a failed send is not
            // retried here.
            if (mailer.sendMessage(mimeMessage)) {
                logInfo(subject);
            }
        }
    }

    private boolean isMailEnabled() {
        return ConfigurationServerEntry.ORGANIZATION_CHANGES_SEND_MAIL.getValueBoolean(getController());
    }

    private String renderMailSubject(VelocityContext ctx) {
        // Renders the ORGANIZATION_CHANGED mail template with the given context; the result serves
        // as the mail body.
        return EmailTemplate.ORGANIZATION_CHANGED.render(getController(), ctx, null);
    }

    private VelocityContext buildMailContext(Organization org, Map<String, String> changes, OrganizationEventType eventTye, Account acct) {
        final VelocityContext ctx = new VelocityContext();
        // Common template variables go in first, so the organization-specific entries put after
        // them replace any entry with the same key.
        new CommonTemplateVariables(getController()).addTo(ctx);
        // The organization name is HTML-escaped for the template, and resellerName comes from the
        // forward form of getResellerName.
        ctx.put("organizationName", HtmlUtils.escape(org.getName()));
        ctx.put("resellerName", getResellerName(acct, true));

        final Translator translator = Translator.findOrCreate(ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(getController()));
        ctx.put("operation", changes.isEmpty() ? translator.get(eventTye.getTemplateKey()) :
                translator.get(eventTye.getTemplateKey(), changes.get(OLD_KEY), changes.get(NEW_KEY)));
        // The customerLink entry is null when Stripe has no customer for the account.
        ctx.put("customerLink", getCustomerLink(acct));

        // The translator itself is put under 't' for further lookups inside the template.
        ctx.put("t", translator);
        return ctx;
    }

    /**
     * Starts from the account's display name and replaces it only when the account is a member of
     * an organization that is found. With forward true the result is 'Org - Name', plus ' - email'
     * when the display name is not itself a valid email address. With forward false it is the
     * HTML-escaped organization name alone.
     */
    private String getResellerName(Account acct, boolean forward) {
        String resellerName = acct.getDisplayName();
        if (acct.isMemberOfOrganization()) {
            final Organization r =
                    ServerServices.getInstance(getController()).getOrganizationDAO().findByOID(acct.getOrganizationOID());
            if (r != null) {

                resellerName = r.getName();
                if (forward) {
                    resellerName += " - " + acct.getDisplayName();
                    if (!MailSender.isValidEmail(acct.getDisplayName())) {
                        resellerName += " - " + acct.getEmail();
                    }
                }
                else {
                    resellerName = HtmlUtils.escape(r.getName());
                }
            }
        }
        return resellerName;
    }

    private String getCustomerLink(Account acct) {
      // Looks up the Stripe customer for the account and builds a dashboard link from its id.
      final Customer customer = ServerServices.getInstance(getController()).getStripeCustomerService().findCustomer(acct);
      return customer != null ? "https://dashboard.stripe.com/customers/" + customer.getId() : null;
    }

    /**
     * Each event type supplies the translation key for the operation text, and builds its subject
     * from the reseller name and the escaped organization name.
     */
    private enum OrganizationEventType {
        CREATION {
            @Override
            String getTemplateKey() {
                return "mail.organization.create";
            }
            @Override
            String getSubject(Translator t, Organization org, String resellerName) {
                return t.get("mail.subject.organization_created", resellerName, HtmlUtils.escape(org.getName()));
            }
        },
        STORAGE_UPDATE {
            @Override
            String getSubject(Translator t, Organization org, String resellerName) {
                return t.get("mail.subject.organization_max_storage_update", resellerName, HtmlUtils.escape(org.getName()));
            }

            @Override
            String getTemplateKey() {
                    return "mail.organization.storage.update";
                }
        },
        USERS_UPDATE {
            @Override
            String getSubject(Translator t, Organization org, String resellerName) {
                return t.get("mail.subject.organization_max_users_update", resellerName, HtmlUtils.escape(org.getName()));
            }
            @Override
            String getTemplateKey() {
                return "mail.organization.users.update";
            }
        },
        CANCEL {
            @Override
            String getSubject(Translator t, Organization org, String resellerName) {
                return t.get("mail.subject.organization_cancel", resellerName, HtmlUtils.escape(org.getName()));
            }
            @Override
            String getTemplateKey() {
                return "mail.organization.cancel";
            }
        },
        RENEW {
            @Override
            String getSubject(Translator t, Organization org, String resellerName) {
                return t.get("mail.subject.organization_renew", resellerName, HtmlUtils.escape(org.getName()));
            }
            @Override
            String getTemplateKey() {
                return "mail.organization.renew";
            }
        },
        /**
         * The lone semicolon ends the constant list so that the abstract methods can follow.
         */
        ;
        abstract String getSubject(Translator t, Organization org, String resellerName);
        abstract String getTemplateKey();
    }
}
