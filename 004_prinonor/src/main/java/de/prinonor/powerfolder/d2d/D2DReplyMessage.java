/*
 * Base of device-to-device replies: subclasses pass a request code and a status code, which are
 * stored once in final fields.
 */
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.message.Message;

/**
 * The reply to a {@link D2DRequestMessage}: the request's code and the result.
 */
public abstract class D2DReplyMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the code of the request, so a reply can be matched to it.
     */
    private final String requestCode;
    private final StatusCode statusCode;

    protected D2DReplyMessage(String requestCode, StatusCode statusCode) {
        this.requestCode = requestCode;
        this.statusCode = statusCode;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
