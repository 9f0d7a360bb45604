/*
 * Carries one search keyword, beside the request code kept by the request base, so the receiver
 * can look up groups to invite.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Searches groups to invite by a keyword.
 */
public class GroupSearchRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String keyword;

    public GroupSearchRequest(String requestCode, String keyword) {
        super(requestCode);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
