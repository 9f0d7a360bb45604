/*
 * Decides the SERVER_USERNAME_IS_EMAIL setting while that entry has no value. With exactly one
 * LDAP configuration whose search expression names samaccountname, mail or both, it sets false,
 * true or "both" directly from that expression. Otherwise it samples one account per
 * applyCondition call and, from the eighth on, sets true when at least five usernames are valid
 * email addresses. Each change to the stored value is saved and pushed to client and cluster
 * configs.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.List;

/**
 * This checker will check if username are set in the UI as user names or emails.
 * The UI offers "user names", the label differs depending on a config setting.
 */
public class UsernameEmailLabelUpdater extends AccountChecker {

    /**
     * Per-instance counters that are not reset after the setting is written.
     */
    private int accountsChecked;
    private int emailUsernameCount;

    public UsernameEmailLabelUpdater(Controller controller) {
        super(controller);
    }

    @Override
    public boolean isConditionNear(Account account) {
        return false;
    }

    @Override
    protected void warnNearCondition(Account account) {
    }

    @Override
    public boolean isConditionMet(Account account) {
        // The result is the same for every account, so the account matters only to the sampling in
        // applyCondition.
        return !ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.hasValue(getController());
    }

    @Override
    protected void applyCondition(Account account) {

        // An LDAP decision takes precedence, and in that case the account is not counted.
        if (updateLabelFromLdapSearch()) {
            return;
        }

        accountsChecked++;

        // Counts usernames that MailSender accepts as email addresses.
        if (MailSender.isValidEmail(account.getUsername())) {
            emailUsernameCount++;
        }

        // Do we have enough?
        if (accountsChecked >= 8) {

            // Enough are email addresses to use email labels.
            boolean usernameIsEmail = emailUsernameCount >= 5;
            // Example: eight sampled with five email usernames gives true, and eight with four
            // gives false. The decision is first made at the eighth account.
            logInfo(emailUsernameCount + " of " + accountsChecked + " accounts " +
                    "have email addresses as username. Setting labels.");

            // Set config property.
            String oldValue = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                    .getValue(getController());
            ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.setValue(getController(),
                    usernameIsEmail);
            // Util.equals compares the values before and after setValue; an unchanged value skips
            // saving and the pushes to clients and the cluster.
            if (!Util.equals(oldValue, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                    .getValue(getController()))) {
                // Save, reload, refresh, etc.
                getController().saveConfig();
                ServerServices.getInstance(getController())
                        .getServerFolder().updateClientConfigs();
                ServerServices.getInstance(getController()).getServerFolder()
                        .updateClusterConfig();
            }
        }
    }

    public boolean updateLabelFromLdapSearch() {
        // Check if this is LDAP mode.
        List<LDAPConfiguration> configs =
                ServerPlugin.findInstance(getController()).getLdapConfigurations();
        // Only managing single connections.
        if (configs.isEmpty() || configs.size() > 1) {
            // No configuration, or more than one, leaves the decision to account sampling.
            return false;
        }
        LDAPConfiguration config = configs.get(0);
        String searchExp = config.getSearchExpression();
        // A blank expression falls through to return false.
        if (StringUtils.isNotBlank(searchExp)) {
            String oldValue = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                    .getValue(getController());
            // Case-insensitive substring tests: (sAMAccountName={0}) gives false, (mail={0}) gives
            // true, and (|(mail={0})(sAMAccountName={0})) gives both.
            if (searchExp.toLowerCase().contains("samaccountname") &&
                    !searchExp.toLowerCase().contains("mail")) {
                ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.setValue(getController(),
                        false);
                if (!Util.equals(oldValue, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValue(getController()))) {
                    // Save, reload, refresh, etc.
                    getController().saveConfig();
                    ServerServices.getInstance(getController())
                            .getServerFolder().updateClientConfigs();
                    ServerServices.getInstance(getController()).getServerFolder()
                            .updateClusterConfig();
                }
                return true;

            } else if (searchExp.toLowerCase().contains("mail") &&
                    !searchExp.toLowerCase().contains("samaccountname")) {
                ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.setValue(getController(),
                        true);
                if (!Util.equals(oldValue, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValue(getController()))) {
                    // Save, reload, refresh, etc.
                    getController().saveConfig();
                    ServerServices.getInstance(getController())
                            .getServerFolder().updateClientConfigs();
                    ServerServices.getInstance(getController()).getServerFolder()
                            .updateClusterConfig();
                }
                return true;
            } else if (searchExp.toLowerCase().contains("mail") &&
                    searchExp.toLowerCase().contains("samaccountname")) {
                // Stores the string "both" rather than a boolean.
                ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.setValue(getController(),
                        "both");

                if (!Util.equals(oldValue, ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                        .getValue(getController()))) {
                    // Save, reload, refresh, etc.
                    getController().saveConfig();
                    ServerServices.getInstance(getController())
                            .getServerFolder().updateClientConfigs();
                    ServerServices.getInstance(getController()).getServerFolder()
                            .updateClusterConfig();
                }

                return true;
            }
        }
        // Expressions naming neither attribute return false, so applyCondition falls back to
        // sampling.
        return false;
    }

}
