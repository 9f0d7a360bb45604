/*
 * Pushes each account's last login date to the CRM as a lead keyed by the account's custom3 value.
 * The client is built once from the controller's configuration. If that fails, the client stays
 * null and isConditionMet returns false for every account. Only accounts with a login date and a
 * non-blank custom3 qualify.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

public class CrmSyncTask extends AccountChecker {

    private SugarCrmClient crmClient;

    public CrmSyncTask(Controller controller) {
        super(controller);
        try {
            crmClient = SugarCrmClient.fromConfig(controller);
        } catch (IOException e) {
            // A login failure is only logged, so the task is still created but inactive.
            logWarning("Unable to login to CRM: " + e);
        }
    }

    @Override
    protected boolean isConditionNear(Account account) {
        return false;
    }
    
    @Override
    protected void warnNearCondition(Account account) {
        
    }

    @Override
    protected boolean isConditionMet(Account account) {
        if (crmClient == null || !crmClient.hasUrl()) {
            return false;
        }
        return account.getLastLoginDate() != null
            && StringUtils.isNotBlank(account.getCustom3());
    }

    @Override
    protected void applyCondition(Account account) {
        String crmId = account.getCustom3();
        try {
            SugarLead lead = new SugarLead();
            lead.setCrmId(crmId);
            lead.setLastLogin(account.getLastLoginDate());

            crmClient.storeLead(lead);
        } catch (IOException e) {
            logWarning("Unable to update CRM with last login date of "
                + account + ". " + e);
        }
    }

}
