/*
 * Adds no fields of its own: the request code and status code are passed to D2DReplyMessage, which
 * keeps them.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a CreateAccountRequest: its status.
 */
public class CreateAccountReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    public CreateAccountReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }
}
