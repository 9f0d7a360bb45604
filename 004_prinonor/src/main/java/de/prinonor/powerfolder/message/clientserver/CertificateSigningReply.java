package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a CertificateSigningRequest: its status and the signed certificate.
 */
public class CertificateSigningReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The signed certificate */
    private String certificate;

    public CertificateSigningReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public CertificateSigningReply(String requestCode, StatusCode statusCode, String certificate) {
        super(requestCode, statusCode);
        this.certificate = certificate;
    }
}
