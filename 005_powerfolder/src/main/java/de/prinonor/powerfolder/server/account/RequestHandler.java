/*
 * Base class for server handlers that each answer one client request. A subclass supplies
 * createReply for its own reply type and process for the work, and uses the helpers here to
 * validate, check folder rights, find services and reply. Each reply goes asynchronously to the
 * requesting Member and carries the request's code, so the client can match it. Failing service
 * getters log, send an internal-error reply and return null, and the permission checks send
 * FORBIDDEN on refusal. A caller that sees null or false therefore has nothing more to send.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.mount.GroupController;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

@SuppressWarnings("unchecked")
abstract class RequestHandler extends PFComponent {
    
    /**
     * The node that sent the request; replies go to it.
     */
    protected Member requester;
    protected D2DRequestMessage request;

    RequestHandler(Controller controller, Member requester,
        D2DRequestMessage request)
    {
        super(controller);
        this.requester = requester;
        this.request = request;
    }

    protected ServerServices getDaoProvider() {
        return ServerServices.getInstance(getController());
    }

    /**
     * Decides admin rights on the folder from the logged-in account in the SecurityService, not
     * from the remote node.
     */
    protected boolean checkAdminPermission(FolderInfo folder) {
        AccountDetails accountDetails = getSecurityService()
            .getAccountDetails();
        Account account = accountDetails.getAccount();
        boolean ok = account.hasAdminPermission(folder);
        if (!ok) {
            replyWithStatus(StatusCode.FORBIDDEN);
        }
        return ok;
    }

    /**
     * Unlike checkAdminPermission, this asks the SecurityManager about the node currently calling
     * through RemoteServiceRegistry, using a read permission built for the folder.
     */
    protected boolean checkReadPermission(FolderInfo folder) {
        SecurityManager sm = getController().getSecurityManager();
        Member callSource = RemoteServiceRegistry.getCurrentCaller(); 
        boolean ok = sm.hasPermission(callSource.getInfo(),
            FolderPermission.read(folder));
        if (!ok) {
            replyWithStatus(StatusCode.FORBIDDEN);
        }
        return ok;
    }

    protected AccountService getAccountService() {
        AccountService as = RemoteServiceRegistry.getService(
            getController(), AccountService.class);
        if (as == null) {
            logSevere("Cannot get account service");
            replyInternalError();
        }
        return as;
    }

    protected FolderService getFolderService() {
        FolderService fs = RemoteServiceRegistry.getService(getController(), FolderService.class);
        if (fs == null) {
            logSevere("Cannot get folder service");
            replyInternalError();
        }
        return fs;
    }

    /**
     * Looks up the FolderService responsible for the given folder, rather than the general one
     * that getFolderService returns.
     */
    protected FolderService getFolderServiceFor(FolderInfo foInfo) {
        FolderService fs = RemoteServiceRegistry.getServiceForFolder(
            getController(), foInfo, FolderService.class);
        if (fs == null) {
            logSevere("Cannot get folder service");
            replyInternalError();
        }
        return fs;
    }

    protected GroupController getGroupController() {
        // getServer has already replied when it returns null, so this branch returns without a
        // second error reply.
        ServerPlugin server = getServer();
        if (server == null) {
            return null;
        }
        GroupController gc = server.getGroupController();
        if (gc == null) {
            logSevere("Cannot get group controller");
            replyInternalError();
        }
        return gc;
    }

    protected SecurityService getSecurityService() {
        SecurityService ss = RemoteServiceRegistry.getService(getController(), SecurityService.class);
        if (ss == null) {
            logSevere("Cannot get security service");
            replyInternalError();
        }
        return ss;
    }

    protected ServerPlugin getServer() {
        ServerPlugin server = ServerPlugin.findInstance(getController());
        if (server == null) {
            logSevere("Cannot get server");
            replyInternalError();
        }
        return server;
    }
    
    /**
     * Builds a status-only reply of the subclass's own message type; replyOk, replyInternalError
     * and replyWithStatus all go through it.
     */
    abstract D2DReplyMessage createReply(String requestCode, StatusCode status);
    
    abstract void process();

    /**
     * Sends without waiting for delivery, through the requester's asynchronous send.
     */
    protected void sendMessage(Message message) {
        requester.sendMessagesAsynchron(message);
    }

    protected void replyOk() {
        D2DReplyMessage reply = createReply(
            request.getRequestCode(), StatusCode.OK);
        sendMessage(reply);
    }

    protected void replyInternalError() {
        D2DReplyMessage reply = createReply(
            request.getRequestCode(), StatusCode.INTERNAL_SERVER_ERROR);
        sendMessage(reply);
    }

    protected void replyWithStatus(StatusCode statusCode) {
        D2DReplyMessage reply = createReply(
            request.getRequestCode(), statusCode);
        sendMessage(reply);
    }

    /**
     * An invalid request without a request code gets no reply at all, since there is no code to
     * put on one. Either way, false tells process to stop.
     */
    protected boolean validateRequest() {
        if (!request.isValid()) {
            if (request.getRequestCode() != null) {
                replyWithStatus(StatusCode.BAD_REQUEST);
            }
            return false;
        }
        return true;
    }
}
