/*
 * Lets a user switch off multifactor authentication with a recovery phrase. A GET prepares the
 * recovery form prefilled with the username. A POST checks the phrase against the account and, on
 * a match, clears both the stored two-factor token and the recovery phrase before saving the
 * account.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Handles multifactor authentication recovery requests.
 */
public class MfaRecoveryServlet extends BaseWebHandler {

    public MfaRecoveryServlet(Controller controller) {
        super(controller);
    }

    /**
     * The template is rendered for this page; showRecoveryForm only adds prefillUsername to the
     * context obtained from getContext.
     */
    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/account_recover.vm";
    }
    
    @Override
    public void doRequest(HttpServletRequest request,
                           HttpServletResponse response)
        throws ServletException, IOException
    {
        // Any method other than POST, such as HEAD or PUT, shows the form.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            processRecoveryRequest(request, response);
        } else {
            showRecoveryForm(request, response);
        }
    }
    
    private void showRecoveryForm(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {
        VelocityContext context = getContext();
        // The form link passes Username with a capital U, whereas the POST reads lowercase
        // username. A missing value sends the visitor to /login instead.
        String username = request.getParameter("Username");
        if (username == null) {
            logInfo("MFA recovery page accessed without username. Redirecting to login.");
            response.sendRedirect("/login");
            return;
        }
        logInfo(username + ": MFA recovery page accessed."); 
        context.put("prefillUsername", username);
    }

    private void processRecoveryRequest(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {
        String username = request.getParameter("username");
        String phrase = request.getParameter("recoveryPhrase");
        
        if (StringUtils.isBlank(username) || StringUtils.isBlank(phrase)) {
            logWarning("Invalid MFA recovery request. Missing username or recovery phrase.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        // The lookup uses the lowercased, trimmed name, so case and surrounding spaces in the
        // request do not matter.
        Account account = getDAOProvider().getAccountDAO()
                .findByUsername(username.toLowerCase().trim());
                
        if (account == null) {
            logWarning(username + ": MFA recovery failed. Account not found.");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        if (!account.recoveryPhraseMatches(phrase.toCharArray())) {
            logWarning(username + ": MFA recovery failed. Invalid recovery phrase.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        // Clearing both values disables MFA and consumes the phrase, so the same phrase cannot be
        // used again; nothing is persisted until store runs.
        account.setTwoFactorAuthenticationToken(null);
        account.setEncodedRecoveryPhrase(null);
        
        getDAOProvider().getAccountDAO().store(account);

        logInfo(username + ": MFA recovery successful. MFA disabled for account.");
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
}
