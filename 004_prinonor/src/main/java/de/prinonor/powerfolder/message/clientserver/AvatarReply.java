package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

/**
 * The reply to a AvatarRequest: its status and the image of the avatar.
 */
public class AvatarReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The image of the avatar */
    private byte[] avatar;

    public AvatarReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public AvatarReply(String requestCode, StatusCode statusCode, byte[] avatar) {
        super(requestCode, statusCode);
        this.avatar = avatar;
    }
}
