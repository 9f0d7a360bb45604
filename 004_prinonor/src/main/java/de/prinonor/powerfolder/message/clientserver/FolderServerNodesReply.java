package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * The reply to a FolderServerNodesRequest: its status and the server nodes that host the folders.
 */
public class FolderServerNodesReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The server nodes that host the folders */
    private MemberInfo[] servers;

    public FolderServerNodesReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public FolderServerNodesReply(String requestCode, StatusCode statusCode, MemberInfo[] servers) {
        super(requestCode, statusCode);
        this.servers = servers;
    }
}
