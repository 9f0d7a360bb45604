package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.Request;
import de.prinonor.powerfolder.message.clientserver.Response;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.util.Reject;

/**
 * The base handler to handle requests.
 * 
 * @param <REQ>
 *            the type of the request.
 * @param <RES>
 *            the type of the response
 */
public abstract class RequestHandler2<REQ extends Request, RES extends Response>
    extends PFComponent
{
    private MessageListener messageListener;

    protected RequestHandler2(Controller controller) {
        super(controller);
    }

    /**
     * @return the truely expected request class
     */
    protected abstract Class<REQ> requestClass();

    /**
     * The method actually handling the request
     * 
     * @param from
     *            the node that send the request
     * @param request
     *            the request message
     * @return the response for the request
     */
    public abstract RES processRequest(Member from, REQ request);

    /**
     * Starts the handler, activates message listener
     */
    public void start() {
        messageListener = new RequestMessageListener();
        getController().getNodeManager().addMessageListenerToAllNodes(
            messageListener);
    }

    /**
     * Stops the handler, deactivates the message listener
     */
    public void stop() {
        getController().getNodeManager().removeMessageListener(messageListener);
        messageListener = null;
    }

    private class RequestMessageListener implements MessageListener {

        @Override
        public void handleMessage(final Member member, Message message)
        {
            RequestHandler handler = new RequestHandlerFactory(
                getController()).createHandler(member, message);
            if (handler != null) {
                RemoteServiceRegistry.setCurrentCaller(member);
                handler.process();
                RemoteServiceRegistry.setCurrentCaller(null);
                return;
            }

            if (!(message instanceof Request)) {
                // Not for us
                return;
            }
            if (!requestClass().isInstance(message)) {
                // Not for us
                return;
            }

            // Async execution/IO of request
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Received Request (REQ)
                        REQ request = (REQ) message;
                        // Process Request (REQ) creating a Response (RES)
                        Response response = processRequest(member, request);
                        Reject.ifNull(response, "Response is null");
                        if (isFiner()) {
                            logFiner("Executed request " + message + " of "
                                + member.getNick());
                        }
                        member.sendMessagesAsynchron(response);
                    } catch (Exception e) {
                        logSevere("Exception while executing " + message
                            + " of " + member.getNick() + ". " + e, e);
                    }
                }
            });
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

    }
}
