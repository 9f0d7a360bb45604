package de.prinonor.powerfolder.util;

/**
 * Helpers for invitations.
 */
public final class InvitationUtil {

    private InvitationUtil() {
    }

    /**
     * @return true if the text is no own message: empty or the text that the forms put in.
     */
    public static boolean isDefaultMessage(String message) {
        return StringUtils.isBlank(message)
            || message.trim().equals(Translation.get("invitation.default_message"));
    }
}
