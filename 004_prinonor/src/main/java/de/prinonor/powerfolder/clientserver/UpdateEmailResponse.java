package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.Set;

import de.prinonor.powerfolder.StatusCode;

/**
 * What became of a change of the emails of an account: nothing changed, emails removed, emails
 * to verify (to add, or to merge the accounts that hold them) or emails not allowed.
 */
public class UpdateEmailResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TYPE_ADD_EMAIL = "addEmail";
    private static final String TYPE_MERGE = "merge";

    private final StatusCode status;
    private final Set<String> emails;
    private final String type;

    private UpdateEmailResponse(StatusCode status, Set<String> emails, String type) {
        this.status = status;
        this.emails = emails;
        this.type = type;
    }

    public static UpdateEmailResponse createNothingChanged() {
        return new UpdateEmailResponse(StatusCode.NO_CONTENT, null, null);
    }

    public static UpdateEmailResponse createRemovedEmails(Set<String> removedEmails) {
        return new UpdateEmailResponse(StatusCode.OK, removedEmails, null);
    }

    public static UpdateEmailResponse createEmailVerificationNeeded(Set<String> emails) {
        return new UpdateEmailResponse(StatusCode.ACCEPTED, emails, TYPE_ADD_EMAIL);
    }

    public static UpdateEmailResponse createMergeVerificationNeeded(Set<String> emails) {
        return new UpdateEmailResponse(StatusCode.ACCEPTED, emails, TYPE_MERGE);
    }

    /**
     * @param type
     *            what was not allowed, e.g. "addEmail" or "merge"
     */
    public static UpdateEmailResponse createNotAllowed(Set<String> emails, String type) {
        return new UpdateEmailResponse(StatusCode.FORBIDDEN, emails, type);
    }

    public StatusCode getStatus() {
        return status;
    }

    public Set<String> getEmails() {
        return emails;
    }

    public String getType() {
        return type;
    }
}
