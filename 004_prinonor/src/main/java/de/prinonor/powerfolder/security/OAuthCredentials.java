/*
 * Persists an OAuth client id and its secret as a database entity keyed by the client id. New
 * instances come only from newCredentials, and the protected constructor serves Hibernate.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The id and secret of an OAuth client that may ask for access to accounts.
 */
@Entity
@Table(name = "OAuth")
public class OAuthCredentials implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String clientId;
    private String clientSecret;

    protected OAuthCredentials() {
        // For hibernate
    }

    private OAuthCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static OAuthCredentials newCredentials(String clientId, String clientSecret) {
        return new OAuthCredentials(clientId, clientSecret);
    }

    /**
     * Returns the client id, which is the primary key.
     */
    public String getId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String toString() {
        // Leaves the secret out of the text form.
        return "OAuthCredentials " + clientId;
    }
}
