/*
 * Answers a remote member's avatar request with the stored avatar bytes for one account. process
 * runs the base-class validation first and falls back to the logged-in account when no id is
 * given. It then resolves the file through AvatarFiles and replies OK with the bytes, or
 * NOT_FOUND. createReply builds a bare AvatarReply that carries only a request code and a status.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.message.clientserver.AvatarReply;
import de.prinonor.powerfolder.message.clientserver.AvatarRequest;
import de.prinonor.powerfolder.server.core.AvatarFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class AvatarRequestHandler extends RequestHandler {

    AvatarRequestHandler(
            Controller controller, Member replyTo, D2DRequestMessage request)
    {
        super(controller, replyTo, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new AvatarReply(requestCode, statusCode);
    }

    @Override
    void process() {
        // Stops here when validateRequest rejects the request; this method sends nothing further
        // in that case.
        if (!validateRequest()) {
            return;
        }
        // Any request of another type would throw ClassCastException here.
        AvatarRequest avatarRequest = (AvatarRequest) request;
        String accountId = avatarRequest.getAccountId();
        // A null id and an empty id are treated the same way.
        if (accountId == null || accountId.isEmpty()) {
            // Use my account oid for this.
            accountId = getSecurityService().getAccountDetails()
                    .getAccount().getOID();
        }

        Path avatarPath = AvatarFiles.getInstance(getController())
                .getAvatarPath(accountId, 256);

        byte[] avatar = null;
        try {
            // Any IOException, including a file that does not exist, leaves avatar null, so the
            // request ends in NOT_FOUND rather than an error reply.
            avatar = Files.readAllBytes(avatarPath);
        } catch (IOException e) {
            // No avatar
        }

        if (avatar != null) {
            sendMessage(new AvatarReply(avatarRequest.getRequestCode(),
                    StatusCode.OK, avatar));
        } else {
            replyWithStatus(StatusCode.NOT_FOUND);
        }
   }
}
