/*
 * Decides which server is responsible for an email address by combining a local account lookup
 * with parallel queries to federated services. lookupAccount builds a DiscoveryResult from the
 * local account cache, domain store, LDAP directories and migration state. discoverAccounts sends
 * an exists request through queryService to every known federated service on the IO provider and
 * collects the answers. DiscoveryResult's ordering ranks results by authentication source, then
 * last activity, hosting flag and server name, so a sorted and reversed list puts the best
 * candidate first. findServerInfo weighs the local result against the best remote one.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.directory.LdapAuthenticator;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to check an account exists.
 * <p>
 * Checks both local and remote federated servers.
 */
public class AccountDiscovery extends PFComponent {

    /**
     * Account cache; lookups here decide whether an account is local and which authentication
     * source it uses.
     */
    private AccountDAO accountManager;
    /**
     * Supplies the federated services queried by discoverAccounts and resolves a service by id in
     * discoverOn.
     */
    private ServerInfoDAO serviceManager;
    /**
     * Only asked whether an email exists in a domain; a hit there outranks every account source
     * except an active migration.
     */
    private OrganizationDAO domainManager;
    /**
     * LDAP directories, read once at construction; existsInLdap and findLdapAttribute walk them in
     * list order and stop at the first hit.
     */
    private final List<LDAPConfiguration> ldapConfigurations;

    public AccountDiscovery(Controller controller) {
        super(controller);
        accountManager = ServerServices.getInstance(controller).getAccountCache();
        serviceManager = ServerServices.getInstance(controller).getCacheRegistry();
        domainManager = ServerServices.getInstance(controller).getSessionCache();
        ldapConfigurations = ServerPlugin.findInstance(getController()).getLdapConfigurations();
    }

    /**
     * Search for and pick best ServerInfo for given email address.
     *
     * @param email user email address for which to find responsible service
     * @return ServerInfo for server this email should go to (local or federated service)
     */
    public ServerInfo findServerInfo(String email) {
        // The local result is computed first so it can be compared against the best remote answer
        // below.
        DiscoveryResult existsLocal = lookupAccount(email);
        if(isFine()) {
            logFine(email + ": existsLocal: " + existsLocal);
        }

        List<DiscoveryResult> existingServers = discover(email);
        // Only the head of the sorted list is considered. A hosted result ranked below a
        // non-hosted one is ignored, and the decision falls back to the local lookup.
        if (!existingServers.isEmpty() && existingServers.get(0).hosted) {
            // some federated service or self has active account name
            DiscoveryResult bestDiscovery = existingServers.get(0);
            // Ties go to this server, because compareTo returning 0 keeps the local result.
            // Example: a local DB account (rank 2) against a remote LDAP hit (rank 3) loses, so
            // the remote server is returned. A local DOMAINS result (rank 4) wins, and this
            // server's info is returned only if the local result is hosted, otherwise null.
            if (existsLocal.compareTo(bestDiscovery) >= 0) {
                return existsLocal.hosted ? ServerPlugin.findInstance(getController()).getServerInfo() : null;
            } else {
                return bestDiscovery.hosted ? bestDiscovery.server : null;
            }
        }

        // With no hosted remote answer, this server is chosen only when the local lookup marked
        // the account hosted, else null.
        return existsLocal.hosted ? ServerPlugin.findInstance(getController()).getServerInfo() : null;
    }

    /**
     * Like findServerInfo but ignores the local lookup and answers only from federated services,
     * returning null when the best remote result is not hosted.
     */
    public ServerInfo findHostingServer(String email) {
        List<DiscoveryResult> existingServers = discover(email);
        if (!existingServers.isEmpty() && existingServers.get(0).hosted) {
            // some federated service or self has active account name
            return existingServers.get(0).server;
        }
        return null;
    }

    /**
     * Non-global discovery, so answers that report the account only as a federation entry are
     * dropped.
     */
    public List<DiscoveryResult> discover(@NotNull String email) {
        return discoverAccounts(email, false);
    }

    /**
     * Queries all federated services concurrently and blocks until every query has finished,
     * returning the results found, best first. An empty service list returns an immutable empty
     * list; otherwise a synchronized list is returned.
     */
    public List<DiscoveryResult> discoverAccounts(@NotNull String email, boolean globalSearch) {
        final Collection<ServerInfo> activeServers = serviceManager.findWithoutNode();
        if (activeServers.isEmpty()) {
            return Collections.emptyList();
        }

        // Tasks add to this list from IO threads, so it must be synchronized.
        List<DiscoveryResult> existingServers = Collections.synchronizedList(new ArrayList<>());
        // Counts outstanding queries. The task that brings the count to zero releases the
        // semaphore, so the caller wakes once, after the last answer.
        AtomicInteger activeCount = new AtomicInteger(activeServers.size());
        // Starts with no permits, so acquire blocks until the single release by the last task.
        Semaphore semaphore = new Semaphore(0, true);

        try {
            for (ServerInfo serviceInfo : activeServers) {
                getController().getIOProvider().startIO(() -> {

                    DiscoveryResult existsOnService = queryService(email, serviceInfo);
                    if(isFine()) {
                        if (existsOnService != DiscoveryResult.NONE) {
                            logFine(email + ": existsOnService: " + existsOnService);
                        } else {
                            logFine(email + ": existsOnService: " + serviceInfo + ": " + existsOnService);
                        }
                    }
                    // Without globalSearch, a FEDERATION answer is replaced by ofHosted(server,
                    // false). That result has no source, no activity and is not hosted, so
                    // isNotFound() is true and the filter below discards it.
                    if (existsOnService.existsIn == DiscoveryResult.AuthSource.FEDERATION && !globalSearch) {
                        existsOnService = DiscoveryResult.ofHosted(serviceInfo, false);
                    }
                    // NONE and not-found answers are left out, so the list holds only services
                    // that know the account.
                    if (existsOnService != null && existsOnService != DiscoveryResult.NONE && !existsOnService.isNotFound()) {
                        existingServers.add(existsOnService);
                    }

                    if (activeCount.decrementAndGet() == 0) {
                        // last service has been checked
                        semaphore.release();
                    }
                });
            }

            // Waits for the last task. If interrupted, the list is sorted and returned with
            // whatever answers had arrived.
            semaphore.acquire();
        } catch (InterruptedException e) {
            logFine(email + ": Account discovery interrupted with " + e);
        }

        // compareTo sorts ascending, so reversing puts the highest rank, latest activity and
        // hosted entries first.
        Collections.sort(existingServers);
        Collections.reverse(existingServers);
        return existingServers;
    }

    /**
     * Send a query /exists to the specified service and return result
     *
     * @return Discovery query result (should be checked for isNotFound() to see if acc exists or not)
     */
    private DiscoveryResult queryService(@NotNull String email, @NotNull ServerInfo server) {
        // Invalid addresses are never sent to remote services.
        boolean validEmail = MailSender.isValidEmail(email);
        if(!validEmail) {
            return DiscoveryResult.NONE;
        }

        // Only federated services offer the exists endpoint; the stack dump in the log shows which
        // caller passed another server.
        if(!server.isFederatedService()) {
            String ctx = email + ": ??? Not a federation service: " + server;
            logSevere(ctx, new StackDump());
            return DiscoveryResult.NONE;
        }

        String webUrl = server.getWebUrl();
        FederationUrlBuilder servicePath = new FederationUrlBuilder(server, "federationAccountsPath")
                .withParameter("email", email)
                .withAction("exists");
        if (servicePath == null) {
            logWarning(email + ": Failed to build URL for sending federated request. Not sending request! Federated version: "
                    + server.getFederationVersion() + ". " + server);
            return DiscoveryResult.NONE;
        }

        // send request now, retry once if the service does not answer
        FederationServiceManager httpClientBuilder = new FederationServiceManager(getController());
        HttpResponse response = httpClientBuilder.sendPost(servicePath);
        if(response == null) {
            response = httpClientBuilder.sendPost(servicePath);
            if(response == null) {
                logWarning(email + ": Service not reachable while request to " + server);
                return DiscoveryResult.NONE;
            }
        }

        // 401 and 403 are rejected first. After that, only 404 and 200 bodies are read and every
        // other status gives NONE.
        int status = response.getStatusLine().getStatusCode();
        if (status == 401
                    || status == 403) {
            logWarning(email + ": Not authorized sending request to " + webUrl + ": "
                    + status + " - " + response.getStatusLine().getReasonPhrase());
            return DiscoveryResult.NONE;
        }

        // A 404 body is still parsed. A JSON body becomes whatever fromJson reads from it. A blank
        // or non-JSON body becomes a not-hosted result for this server, which isNotFound() later
        // treats as absent.
        if (status == 404) {
            try {
                String responseContent = EntityUtils.toString(response.getEntity());

                if(!isJsonBody(responseContent)) {
                    // No proper result, fallback to hosted
                    return DiscoveryResult.ofHosted(server, false);
                }

                JSONObject responseObj = new JSONObject(responseContent);
                DiscoveryResult result = DiscoveryResult.fromJson(server, responseObj);
                if(isFine()) {
                    logFine(email + ": Not found on " + webUrl + ": "
                            + status + " - " + response.getStatusLine().getReasonPhrase()
                            + ". Result: " + result);
                }
                return result != null ? result : DiscoveryResult.ofHosted(server, false);
            } catch (Exception e) {
                logWarning(email + ": Unexpected JSON after sending request to " + webUrl + ": "
                        + status + " - " + response.getStatusLine().getReasonPhrase(), e);
                return DiscoveryResult.NONE;
            }
        }

        if(status != 200) {
            logWarning(email + ": Unexpected response after sending request to " + webUrl + ": "
                                                       + status + " - " + response.getStatusLine().getReasonPhrase());
            return DiscoveryResult.NONE;
        }

        // A 200 answer with a non-JSON body still counts as hosted on that service, with source
        // UNKNOWN_HOSTED at rank 1.
        try {
            String responseContent = EntityUtils.toString(response.getEntity());

            DiscoveryResult result;
            if(!isJsonBody(responseContent)) {
                // No proper result, fallback to remote hosted
                result = DiscoveryResult.ofHosted(server, true);
            } else {
                JSONObject json = new JSONObject(responseContent);
                result = DiscoveryResult.fromJson(server, json);
            }
            if(isFine()) {
                logFine(email + ": Found @ " + result);
            }
            return result;
        } catch (Exception e) {
            logWarning(email + ": Unexpected JSON after sending request to " + webUrl + ": "
                               + status + " - " + response.getStatusLine().getReasonPhrase(), e);
            return DiscoveryResult.NONE;
        }
    }

    /**
     * Checks the body is non-blank and starts with an opening brace after trimming. For example, "
     * {"hosted":true}" passes, while an HTML page or an empty body does not.
     */
    private boolean isJsonBody(String responseContent) {
        return StringUtils.isNotBlank(responseContent) && responseContent.trim().startsWith("{");
    }

    /**
     * True only if this account is a local, NON-federated account (the actual user data is on this server).
     * False if not existing or if is virtual federated on this server
     */
    public boolean isLocalAccount(@NotNull String email) {
        // Only trims, whereas lookupAccount also lowercases before the same cache lookup.
        email = email.trim();
        Account localAcc = accountManager.findByEmail(email);
        return localAcc != null && !localAcc.isFederatedAccount();
    }

    /**
     * The service id only gates the call: an unknown id gives NONE. A known id gives the local
     * lookupAccount result for the email, without contacting that service.
     */
    public DiscoveryResult discoverOn(@NotNull String serviceId, @NotNull String email) {
        ServerInfo fedService = serviceManager.findByID(serviceId);
        if (fedService == null) {
            return DiscoveryResult.NONE;
        }
        return lookupAccount(email);
    }

    /**
     * Find out where this account exists and how likely it is an active account.
     */
    public DiscoveryResult lookupAccount(@NotNull String email) {
        // Normalized to trimmed lower case so that the cache, domain and LDAP checks all see the
        // same key.
        email = email.trim().toLowerCase();
        Account account = accountManager.findByEmail(email);
        DiscoveryResult result = new DiscoveryResult();
        // Accounts flagged federated never count as hosted here; only a local non-federated
        // account starts out hosted.
        result.hosted = account != null && !account.isFederatedAccount();
        if (account != null) {
            if (account.getLastLoginDate() != null) {
                result.lastActivity = account.getLastLoginDate();
            } else {
                // An account that never logged in gets the epoch instead of null. In compareTo it
                // therefore still ranks above a result of the same source that has no activity.
                result.lastActivity = new Date(0);
            }

            // Sources are checked in a fixed priority: domain membership, then SAML, LDAP,
            // federation and finally the plain database.
            if (domainManager.exists(email)) {
                result.existsIn = DiscoveryResult.AuthSource.DOMAINS;
            } else if (account.authByShibboleth()) {
                result.existsIn = DiscoveryResult.AuthSource.SAML;
            } else if (account.authByLDAP()) {
                result.existsIn = DiscoveryResult.AuthSource.LDAP;
            } else if (account.isFederatedAccount()) {
                result.existsIn = DiscoveryResult.AuthSource.FEDERATION;
                // Only the federation branch records a server, namely the one the account points
                // to.
                result.server = account.getServer();
            } else {
                result.existsIn = DiscoveryResult.AuthSource.DB;
            }
        } else if (domainManager.exists(email)) {
            result.hosted = true;
            result.existsIn = DiscoveryResult.AuthSource.DOMAINS;
        } else if (LdapClient.isEnabled(getController()) && existsInLdap(email)) {
            result.hosted = true;
            result.existsIn = DiscoveryResult.AuthSource.LDAP;
        }

        // Migration state can override the values above, for local non-federated accounts only.
        if (account != null && !account.isFederatedAccount()) {
            try {
                ServiceMigrator.MigrationStatus migrationStatus = ServiceMigrator.getAccountMigrationStatus(account);
                // While a migration is pending or running, the account is treated as not hosted
                // here and lastActivity is cleared. It then ranks below any same-source result
                // that has activity.
                if(migrationStatus == ServiceMigrator.MigrationStatus.PLACEHOLDER
                    || migrationStatus == ServiceMigrator.MigrationStatus.STARTED) {
                    result.hosted = false;
                    result.lastActivity = null;
                } else if (migrationStatus == ServiceMigrator.MigrationStatus.ACTIVE) {
                    result.hosted = true;
                    result.existsIn = DiscoveryResult.AuthSource.MIGRATION_ACTIVE;
                } else if (migrationStatus == ServiceMigrator.MigrationStatus.FINISHED) {
                    result.hosted = true;
                }
            } catch (RuntimeException e) {
                logWarning(account + ": Unable to retrieve migration status. " + e, e);
            }
        }


        return result;
    }


    /**
     * Checks each LDAP configuration in order, first by user lookup, then by an OR filter over the
     * configured mail attributes. Returns true at the first hit.
     */
    public boolean existsInLdap(@NotNull String email) {
        if (!LdapClient.isEnabled(getController())) {
            return false;
        }

        email = email.trim().toLowerCase();

        boolean hosted = false;
        for (LDAPConfiguration ldapConfiguration : ldapConfigurations) {
            LdapAuthenticator entryFinder = new LdapAuthenticator(getController(), ldapConfiguration);
            // Try to find as DN
            boolean clientExists = entryFinder.userExists(email);
            if (clientExists) {
                return true;
            }

            // Try find by mapped email address
            String[] mappingMails = ldapConfiguration.getMappingMail().split(",");
            StringBuilder filterBuilder = new StringBuilder();
            filterBuilder.append("(|");
            for (String mappingMailAttribute : mappingMails) {
                filterBuilder.append(String.format("(%s=%s)", mappingMailAttribute, escapeLdapFilterValue(email)));
            }
            filterBuilder.append(")");
            try {
                hosted = StringUtils.isNotBlank(LdapClient.findDn(ldapConfiguration, filterBuilder.toString()));
                if (hosted) {
                    return true;
                }
            } catch (IllegalArgumentException | NamingException e) {
                logFine(email + ": Could not check " + ldapConfiguration.getServerURL() + " for DN with filter "
                    + filterBuilder.toString());
            }
        }
        // Reached only when no configuration matched, so this is false, including for an empty
        // configuration list.
        return hosted;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeLdapFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Each special character becomes a backslash and its two-digit hex code, so a*b
            // becomes a\2ab. Input then cannot add wildcards or change the filter's grouping.
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }


    /**
     * Returns the first non-blank distinguished name any LDAP configuration finds for the
     * username, or null when LDAP is disabled. When nothing matches, the result is null or a blank
     * string returned by a configuration that answered.
     */
    public String findLdapAttribute(String username) {
        if (!LdapClient.isEnabled(getController())) {
            return null;
        }
        String email = null;
        for (LDAPConfiguration config : ldapConfigurations) {
            try{
                LdapAuthenticator entryFinder = new LdapAuthenticator(getController(), config);
                email = entryFinder.findDistinguishedName(username);
                if (StringUtils.isNotBlank(email)) {
                    return email;
                }
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                logFine(username + " not found in LDAP(" + config.getIndex() + "). " + e.getMessage());
            }
        }
        return email;
    }

    /**
     * Result of search a user for accross all servers if account exists, is hosted
     * where and when it was active the last time.
     */
    public static class DiscoveryResult implements Comparable<DiscoveryResult> {

        /**
         * Shared empty result used for "no answer". It is compared by identity in queryService and
         * discoverAccounts, and printed specially by toString.
         */
        public static final DiscoveryResult NONE = new DiscoveryResult();
        /**
         * Service that answered. For local lookups it is null, except for federated accounts.
         */
        public ServerInfo server;
        public boolean hosted;
        /**
         * Null means no known activity and sorts below any date.
         */
        public Date lastActivity;
        /**
         * Null gives rank 0, below every source.
         */
        public AuthSource existsIn;

        /**
         * Orders by source rank, then lastActivity with null lowest, then hosted before not
         * hosted, then server name with null lowest. Example: an LDAP result (rank 3) with no
         * activity outranks a DB result (rank 2) with a recent login. Two DB results are decided
         * by the later login date.
         */
        @Override
        public int compareTo(@NotNull DiscoveryResult o) {

            if (authRank() > o.authRank()) {
                return 1;
            }
            if (authRank() < o.authRank()) {
                return -1;
            }

            if (lastActivity != null) {
                if (o.lastActivity == null) {
                    return 1;
                }

                return lastActivity.compareTo(o.lastActivity);
            } else if (o.lastActivity != null) {
                return -1;
            }

            if (hosted && !o.hosted) {
                return 1;
            }
            if (!hosted && o.hosted) {
                return -1;
            }

            if (server != null && server.getName() != null) {
                if (o.server == null || o.server.getName() == null) {
                    return 1;
                }
                return server.getName().compareTo(o.server.getName());
            } else if (o.server != null && o.server.getName() != null) {
                return -1;
            }

            return 0;
        }

        /**
         * Package-private, so code outside the package builds results through ofHosted and
         * fromJson.
         */
        DiscoveryResult() {
        }

        /**
         * True only when source, hosting and activity are all unset, which also holds for NONE.
         */
        public boolean isNotFound() {
            return existsIn == null && !hosted && lastActivity == null;
        }

        /**
         * Compares against DEFAULT at rank 5, so only MIGRATION_ACTIVE results qualify.
         */
        public boolean isAuthoritative() {
            return authRank() >= AuthSource.DEFAULT.rank;
        }

        int authRank() {
            return existsIn != null ? existsIn.rank : 0;
        }

        /**
         * A hosted result gets UNKNOWN_HOSTED at rank 1. A not-hosted one has no source and no
         * activity, so isNotFound() is true for it.
         */
        public static DiscoveryResult ofHosted(ServerInfo baseServer, boolean hosted) {
            DiscoveryResult result = new DiscoveryResult();
            result.server = baseServer;
            result.hosted = hosted;

            if (hosted) {
                result.existsIn = AuthSource.UNKNOWN_HOSTED;
            }
            return result;
        }

        /**
         * Reads the keys toJson writes; lastActivityMS is milliseconds since the epoch. A missing
         * "hosted" key or any bad value, such as an existsIn name that valueOf rejects, yields
         * NONE instead of an exception.
         */
        public static final DiscoveryResult fromJson(ServerInfo baseServer, JSONObject json) {
            if (!json.has("hosted")) {
                return NONE;
            }

            try {
                DiscoveryResult result = new DiscoveryResult();
                result.server = baseServer;
                result.hosted = json.getBoolean("hosted");
                if (json.has("lastActivityMS")) {
                    result.lastActivity = new Date(json.getLong("lastActivityMS"));
                }
                if (json.has("existsIn")) {
                    result.existsIn = AuthSource.valueOf(json.getString("existsIn"));
                }
                return result;
            } catch (Exception e) {
                // Not ok. Means error. Handle below
            }
            return NONE;
        }

        /**
         * Counterpart of fromJson. lastActivity and existsIn are omitted when null, so fromJson
         * leaves them null again. server is not written, because the reader supplies it.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("hosted", hosted);
                if (lastActivity != null) {
                    json.put("lastActivityMS", lastActivity.getTime());
                }
                if (existsIn != null) {
                    json.put("existsIn", existsIn.name());
                }
                return json;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Value equality over all four fields, consistent with hashCode. A fresh empty result
         * equals NONE, although the identity checks elsewhere treat the two differently.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DiscoveryResult that = (DiscoveryResult) o;
            return hosted == that.hosted && Objects.equals(server, that.server) && Objects.equals(lastActivity, that.lastActivity) && existsIn == that.existsIn;
        }

        @Override
        public int hashCode() {
            return Objects.hash(server, hosted, lastActivity, existsIn);
        }

        @Override
        public String toString() {
            // Identity check, so an empty result that is not NONE prints as not found instead.
            if(this == NONE) {
                return "Result{null}";
            }
            if(isNotFound()) {
                return "Result{" + (server != null ? "fedService=" + server : "local") + ", not found}";
            }
            return "Result{" +
                    (server != null ? "fedService=" + server : "local") +
                    ", hosted=" + hosted +
                    ", lastActivity=" + lastActivity +
                    ", existsIn=" + existsIn +
                    '}';
        }

        /**
         * These ranks drive compareTo. SAML and LDAP share rank 3, so a tie between them is
         * decided by lastActivity.
         */
        public enum AuthSource {
            MIGRATION_ACTIVE(5),
            DOMAINS(4),
            SAML(3),
            LDAP(3),
            DB(2),
            FEDERATION(1),
            /**
             * Same rank as FEDERATION, so an unparsed 200 answer weighs like a federation entry.
             */
            UNKNOWN_HOSTED(FEDERATION.rank);

            /**
             * Threshold used by isAuthoritative.
             */
            private static final AuthSource DEFAULT = MIGRATION_ACTIVE;

            private final int rank;
            AuthSource(int rank) {
                this.rank = rank;
            }
        }
    }

}
