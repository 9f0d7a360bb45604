/*
 * Serves a stored thumbnail for a file named in a remote request. After base-class validation,
 * AvatarFiles maps the request's FileInfo to a path using the argument 256. The whole file is then
 * read and returned in an OK reply, and any IOException while resolving or reading becomes
 * NOT_FOUND.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.message.clientserver.ThumbnailReply;
import de.prinonor.powerfolder.message.clientserver.ThumbnailRequest;
import de.prinonor.powerfolder.server.core.AvatarFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class ThumbnailRequestHandler extends RequestHandler {

    ThumbnailRequestHandler(
            Controller controller, Member replyTo, D2DRequestMessage request)
    {
        super(controller, replyTo, request);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new ThumbnailReply(requestCode, statusCode);
    }

    @Override
    void process() {
        // Rejected requests end here without any reply from this method.
        if (!validateRequest()) {
            return;
        }
        ThumbnailRequest thumbnailRequest = (ThumbnailRequest) request;
        FileInfo fileInfo = thumbnailRequest.getFileInfo();
        try {
            Path avatarPath = AvatarFiles.getInstance(getController())
                    .getThumbnailPath(fileInfo, 256);

            // readAllBytes loads the whole file into memory at once; a file that does not exist
            // throws NoSuchFileException, an IOException, and lands in the catch below.
            byte[] thumbnail = Files.readAllBytes(avatarPath);

            sendMessage(new ThumbnailReply(thumbnailRequest.getRequestCode(),
                    StatusCode.OK, thumbnail));
        } catch (IOException e) {
            // No thumbnail
            replyWithStatus(StatusCode.NOT_FOUND);
        }
   }
}
