package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks the server to sign a certificate of the logged in account.
 */
public class CertificateSigningRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String certificateSigningRequest;

    public CertificateSigningRequest(String requestCode, String certificateSigningRequest) {
        super(requestCode);
        this.certificateSigningRequest = certificateSigningRequest;
    }

    /**
     * @return the certificate signing request (CSR)
     */
    public String getCertificateSigningRequest() {
        return certificateSigningRequest;
    }

    /**
     * @return true if the request code and the certificate signing request are set
     */
    @Override
    public boolean isValid() {
        return super.isValid() && certificateSigningRequest != null;
    }
}
