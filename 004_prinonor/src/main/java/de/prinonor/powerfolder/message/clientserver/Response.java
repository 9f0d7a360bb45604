package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.message.Message;

/**
 * The answer to a {@link Request}, carrying the id of the request it answers.
 */
public abstract class Response extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestId;

    protected Response(Request request) {
        this.requestId = request.getRequestId();
    }

    /**
     * @return the id of the answered request
     */
    public String getRequestId() {
        return requestId;
    }
}
