/*
 * Sends one message to the node with the given id once that node is completely connected. Until
 * then execute returns false, so the task manager keeps the task pending and retries it.
 */
package de.prinonor.powerfolder.task;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Message;

/**
 * Sends a message to a node as soon as it is connected.
 */
public class SendMessageTask extends PersistentTask {

    private static final long serialVersionUID = 1L;

    private final Message message;
    private final String targetNodeId;

    public SendMessageTask(Message message, String targetNodeId) {
        this.message = message;
        this.targetNodeId = targetNodeId;
    }

    @Override
    public boolean execute(Controller controller) {
        Member node = controller.getNodeManager().getNode(targetNodeId);
        // An unknown node, or one not completely connected, leaves the task pending for the next
        // run.
        if (node == null || !node.isCompletelyConnected()) {
            return false;
        }
        node.sendMessagesAsynchron(message);
        return true;
    }

    @Override
    public String toString() {
        return "Send " + message + " to " + targetNodeId;
    }
}
