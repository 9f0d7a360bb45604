package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;

import org.json.JSONObject;

/**
 * The organization service of this server that the web API's servlets call (registered with the
 * server's services): it changes an organization's user limit and storage, marks its subscription
 * as cancelled or renewed (the period already paid stays as it is), and creates organizations for
 * the calling account or for a newly registered one.
 */
public class WebApiService extends PFComponent implements OrganizationService {
    static final String SUBSCRIPTION_CANCELLED = "subscriptionCancelled";

    public WebApiService(Controller controller) {
        super(controller);
    }

    private OrganizationDAO getOrganizationDAO() {
        return ServerServices.getInstance(getController()).getSessionCache();
    }

    private Organization findOrganization(String organizationOID) {
        Organization organization = getOrganizationDAO().findByOID(organizationOID);
        Reject.ifNull(organization, "Organization not found: " + organizationOID);
        return organization;
    }

    @Override
    public void changeMaxUsers(String organizationOID, int oldMaxUsers, int newMaxUsers) {
        Organization organization = findOrganization(organizationOID);
        organization.setMaxUsers(newMaxUsers);
        organization.addNotesWithDate("Max users changed from " + oldMaxUsers + " to " + newMaxUsers);
        getOrganizationDAO().store(organization);
    }

    @Override
    public void changeSpaceAllowed(String organizationOID, long oldBytes, long newBytes) {
        Organization organization = findOrganization(organizationOID);
        organization.getOSSubscription().setStorageSize(newBytes);
        organization.addNotesWithDate("Storage changed from " + oldBytes + " to " + newBytes + " bytes");
        getOrganizationDAO().store(organization);
    }

    @Override
    public void cancelSubscription(String organizationOID) {
        setCancelled(findOrganization(organizationOID), true);
    }

    @Override
    public void renewSubscription(String organizationOID) {
        setCancelled(findOrganization(organizationOID), false);
    }

    private void setCancelled(Organization organization, boolean cancelled) {
        JSONObject json = organization.getJSONObject();
        json.put(SUBSCRIPTION_CANCELLED, cancelled);
        organization.setJSONObject(json);
        Account account = SessionAuth.getAccount();
        organization.addNotesWithDate("Subscription " + (cancelled ? "cancelled" : "renewed")
            + (account != null ? " by " + account.getUsername() : ""));
        getOrganizationDAO().store(organization);
        logInfo(organization + ": subscription " + (cancelled ? "cancelled" : "renewed"));
    }

    /**
     * An organization of that name with the calling account as its admin, as the organization
     * API's store makes one: the account stays in its own organization.
     */
    @Override
    public void simplifiedCreate(String name) {
        Account account = SessionAuth.getAccount();
        Reject.ifNull(account, "Not logged in");
        createOrganization(name, account);
    }

    /**
     * The organization that a newly registered account names: at most
     * server.register.org.max_users users; with server.register.org.inherit on it gets the
     * account's storage and validity.
     */
    @Override
    public void createTrial(String organizationName, Account account) {
        Organization organization = new Organization();
        organization.setName(organizationName);
        organization.setMaxUsers(ConfigurationServerEntry.REGISTER_ACCOUNT_ORG_MAX_USERS.getValueInt(getController()));
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_INHERIT_ORGANIZATION.getValueBoolean(getController())) {
            organization.getOSSubscription().setStorageSize(account.getOSSubscription().getStorageSize());
            organization.getOSSubscription().setValidTill(account.getOSSubscription().getValidTill());
        }
        addAdmin(organization, account, true);
    }

    private void createOrganization(String name, Account account) {
        Reject.ifBlank(name, "Organization name is blank");
        Organization organization = new Organization();
        organization.setName(name.trim());
        addAdmin(organization, account, false);
    }

    private void addAdmin(Organization organization, Account account, boolean member) {
        organization.setCreatedNowBy(account);
        getOrganizationDAO().store(organization);
        if (member) {
            account.setOrganizationOID(organization.getOID());
        }
        account.grant(new OrganizationAdminPermission(organization));
        ServerServices.getInstance(getController()).getAccountCache().store(account);
        logInfo("Organization " + organization.getName() + " created for " + account.getUsername());
    }
}
