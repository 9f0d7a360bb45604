/*
 * An account reference, embeddable in JPA entities, whose identity is the OID alone. Equals and
 * hashCode compare only the OID, so two instances with different names but the same OID are equal,
 * and two null OIDs are also equal. The avatar date and the emails are @Transient, so they are not
 * persisted.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.d2d.D2DObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

/**
 * Short reference to an account: its OID, user name and display name. Equal if the OIDs are
 * equal.
 */
@Embeddable
public class AccountInfo implements D2DObject {

    private static final long serialVersionUID = 1L;

    private String oid;
    private String username;
    private String displayName;
    @Transient
    private long avatarLastModifiedDate;
    @Transient
    private Set<String> emails = Collections.emptySet();

    protected AccountInfo() {
        // For persistence
    }

    public AccountInfo(String oid, String username) {
        this(oid, username, null);
    }

    public AccountInfo(String oid, String username, String displayName) {
        this.oid = oid;
        this.username = username;
        this.displayName = displayName;
    }

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the display name, or the user name if there is none.
     */
    public String getDisplayName() {
        // A null or blank display name, such as "  ", falls back to the user name, which may
        // itself be null.
        return displayName != null && !displayName.isBlank() ? displayName : username;
    }

    public long getAvatarLastModifiedDate() {
        return avatarLastModifiedDate;
    }

    public void setAvatarLastModifiedDate(long avatarLastModifiedDate) {
        this.avatarLastModifiedDate = avatarLastModifiedDate;
    }

    public Set<String> getEmails() {
        return emails == null ? Collections.emptySet() : emails;
    }

    public void setEmails(Collection<String> emails) {
        // Copies the input into a new HashSet, so duplicates collapse and later changes to the
        // caller's collection do not show here.
        this.emails = emails == null ? Collections.emptySet() : new HashSet<>(emails);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AccountInfo && Objects.equals(oid, ((AccountInfo) o).oid);
    }

    @Override
    public int hashCode() {
        return oid == null ? 0 : oid.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the user name, not the OID that decides equality.
        return "Account '" + username + "'";
    }
}
