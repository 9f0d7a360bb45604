package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.message.Message;

import java.util.UUID;

/**
 * A message that expects a {@link Response}. Each request gets an id of its own, which its
 * response carries back.
 */
public abstract class Request extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestId = UUID.randomUUID().toString();

    public String getRequestId() {
        return requestId;
    }
}
