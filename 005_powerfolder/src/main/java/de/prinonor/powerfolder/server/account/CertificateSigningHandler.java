/*
 * Signs a client's certificate signing request for the logged-in account. After validation it
 * passes the request and the caller's account OID to the CertificateManager and returns the signed
 * certificate in a CertificateSigningReply.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.CertificateSigningReply;
import de.prinonor.powerfolder.message.clientserver.CertificateSigningRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.CertificateManager;

class CertificateSigningHandler extends RequestHandler {

    CertificateSigningHandler(Controller controller, Member requester,
        D2DRequestMessage request)
    {
        super(controller, requester, request);
    }


    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode status) {
        return new CertificateSigningReply(requestCode, status);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }
        CertificateSigningRequest req = (CertificateSigningRequest)request;
        AccountDetails accountDetails = getSecurityService().getAccountDetails();
        Account account = accountDetails.getAccount();
        // The account OID goes to the signer along with the request, which ties the signed
        // certificate to the calling account.
        String signedCert = CertificateManager.getInstance(
            getController()).signCertificateRequest(req.getCertificateSigningRequest(),
            account.getOID());
        // A null from the signer is reported as NOT_FOUND; only a non-null certificate is sent
        // back with OK.
        if (signedCert != null) {
            sendMessage(new CertificateSigningReply(req.getRequestCode(),
                StatusCode.OK, signedCert));
        } else {
            replyWithStatus(StatusCode.NOT_FOUND);
        }
    }

}
