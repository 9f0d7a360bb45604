/*
 * Maps each client-server request class to the constructor of its handler and builds a new handler
 * for each incoming message. The map is filled once in the static block and afterwards only read.
 * createHandler drops messages that are not requests and looks up the exact runtime class. It then
 * passes the controller given at construction, the requester and the cast request to the matching
 * constructor. A message without an entry yields null, leaving unknown requests to the caller.
 */
package de.prinonor.powerfolder.server.account;

import java.util.HashMap;
import java.util.Map;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.AccountChangeRequest;
import de.prinonor.powerfolder.message.clientserver.AccountInfoRequest;
import de.prinonor.powerfolder.message.clientserver.AccountSearchRequest;
import de.prinonor.powerfolder.message.clientserver.ActivityListRequest;
import de.prinonor.powerfolder.message.clientserver.AvatarRequest;
import de.prinonor.powerfolder.message.clientserver.CertificateSigningRequest;
import de.prinonor.powerfolder.message.clientserver.CreateAccountRequest;
import de.prinonor.powerfolder.message.clientserver.FileSearchRequest;
import de.prinonor.powerfolder.message.clientserver.FolderCreateRequest;
import de.prinonor.powerfolder.message.clientserver.FolderRemoveRequest;
import de.prinonor.powerfolder.message.clientserver.FolderRenameRequest;
import de.prinonor.powerfolder.message.clientserver.FolderServerNodesRequest;
import de.prinonor.powerfolder.message.clientserver.GroupSearchRequest;
import de.prinonor.powerfolder.message.clientserver.InvitationAcceptRequest;
import de.prinonor.powerfolder.message.clientserver.InvitationCreateRequest;
import de.prinonor.powerfolder.message.clientserver.LoginRequest;
import de.prinonor.powerfolder.message.clientserver.PermissionChangeRequest;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoRequest;
import de.prinonor.powerfolder.message.clientserver.PermissionListRequest;
import de.prinonor.powerfolder.message.clientserver.PermissionRemoveRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkChangeRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkCreateRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfoRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkListRequest;
import de.prinonor.powerfolder.message.clientserver.ShareLinkRemoveRequest;
import de.prinonor.powerfolder.message.clientserver.ThumbnailRequest;

/**
 * Creates the handler for a request a client sends to the server (account, folder, permission,
 * invitation, share link, search ... requests).
 */
class RequestHandlerFactory {

    /**
     * Every handler constructor referenced below must accept a Controller, a Member and a
     * D2DRequestMessage, or the method reference would not fit this interface.
     */
    private interface Creator {
        RequestHandler create(Controller controller, Member requester,
            D2DRequestMessage request);
    }

    /**
     * Keyed by the exact request class. Because lookups use getClass(), a subclass of a listed
     * request finds no handler unless it is put here itself. It is written only in the static
     * block below.
     */
    private static final Map<Class<? extends D2DRequestMessage>, Creator> HANDLERS = new HashMap<>();

    static {
        // Supporting a new request type takes one line here. A second put for the same class would
        // replace the earlier creator.
        HANDLERS.put(AccountChangeRequest.class, AccountChangeHandler::new);
        HANDLERS.put(AccountInfoRequest.class, AccountInfoHandler::new);
        HANDLERS.put(AccountSearchRequest.class, AccountSearchHandler::new);
        HANDLERS.put(ActivityListRequest.class, ActivityListHandler::new);
        HANDLERS.put(AvatarRequest.class, AvatarRequestHandler::new);
        HANDLERS.put(CertificateSigningRequest.class, CertificateSigningHandler::new);
        HANDLERS.put(CreateAccountRequest.class, CreateAccountHandler::new);
        HANDLERS.put(FileSearchRequest.class, FileSearchHandler::new);
        HANDLERS.put(FolderCreateRequest.class, FolderCreateHandler::new);
        HANDLERS.put(FolderRemoveRequest.class, FolderRemoveHandler::new);
        HANDLERS.put(FolderRenameRequest.class, FolderRenameHandler::new);
        HANDLERS.put(FolderServerNodesRequest.class, FolderServerNodesHandler::new);
        HANDLERS.put(GroupSearchRequest.class, GroupSearchHandler::new);
        HANDLERS.put(InvitationAcceptRequest.class, InvitationAcceptHandler::new);
        HANDLERS.put(InvitationCreateRequest.class, InvitationCreateHandler::new);
        HANDLERS.put(LoginRequest.class, LoginRequestHandler::new);
        HANDLERS.put(PermissionChangeRequest.class, PermissionChangeHandler::new);
        HANDLERS.put(PermissionInfoRequest.class, PermissionInfoHandler::new);
        HANDLERS.put(PermissionListRequest.class, PermissionListHandler::new);
        HANDLERS.put(PermissionRemoveRequest.class, PermissionRemoveHandler::new);
        HANDLERS.put(ShareLinkChangeRequest.class, ShareLinkChangeHandler::new);
        HANDLERS.put(ShareLinkCreateRequest.class, ShareLinkCreateHandler::new);
        HANDLERS.put(ShareLinkInfoRequest.class, ShareLinkInfoHandler::new);
        HANDLERS.put(ShareLinkListRequest.class, ShareLinkListHandler::new);
        HANDLERS.put(ShareLinkRemoveRequest.class, ShareLinkRemoveHandler::new);
        HANDLERS.put(ThumbnailRequest.class, ThumbnailRequestHandler::new);
    }

    /**
     * Handed unchanged to every handler created; the factory keeps no other state.
     */
    private final Controller controller;

    RequestHandlerFactory(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return the handler of the request, null if the message is no request
     *         this server handles.
     */
    RequestHandler createHandler(Member requester, Message message) {
        // Checked first so the cast at the end cannot fail. Any other message, and null, returns
        // null here.
        if (!(message instanceof D2DRequestMessage)) {
            return null;
        }
        // Exact-class lookup: a LoginRequest finds LoginRequestHandler::new, while an unlisted
        // request class gives a null creator and so a null handler.
        Creator creator = HANDLERS.get(message.getClass());
        if (creator == null) {
            return null;
        }
        // Each call builds a new handler, so no handler is reused between requests.
        return creator.create(controller, requester,
            (D2DRequestMessage) message);
    }
}
