package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;

/**
 * Gets the messages that nodes send to this node.
 */
public interface MessageListener {

    /**
     * @param source
     *            the node that sent the message
     * @param message
     *            the message
     */
    void handleMessage(Member source, Message message);

    /**
     * @return true if the message is to be handled in the event dispatch thread
     */
    boolean fireInEventDispatchThread();
}
