package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.LoginUtil;

/**
 * A token that stands for an account (and the device it was issued to) or for a service, valid
 * till a date. The token handed out is its id, the end of its validity (milliseconds) and its
 * secret, joined by {@link #SEPARATOR}; only a salted hash of the secret is stored.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ".";
    private static final int SECRET_BYTES = 24;

    private static final long REQUEST_VALIDITY = TimeUnit.MINUTES.toMillis(5);
    private static final long CONFIRM_VALIDITY = TimeUnit.DAYS.toMillis(2);
    private static final long REGISTRATION_VALIDITY = TimeUnit.DAYS.toMillis(30);
    private static final long OAUTH_ACCESS_VALIDITY = TimeUnit.HOURS.toMillis(1);
    private static final long OAUTH_REFRESH_VALIDITY = TimeUnit.DAYS.toMillis(90);

    @Id
    private String id;
    private String secret;
    private String type;
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;
    @Embedded
    private AccountInfo accountInfo;
    @ManyToOne
    private MemberInfo nodeInfo;
    @ManyToOne
    private ServerInfo serviceInfo;
    private String notes;
    private boolean android;
    private boolean revoked;

    protected Token() {
        // For hibernate
    }

    private Token(String type, long validMillis) {
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.validTo = new Date(System.currentTimeMillis() + validMillis);
    }

    private static Token forAccount(String type, long validMillis, AccountInfo account) {
        Token token = new Token(type, validMillis);
        token.accountInfo = account;
        return token;
    }

    /**
     * @return a token that logs the account in from the node
     */
    public static Token newAccessToken(long validMillis, AccountInfo account, MemberInfo node) {
        Token token = forAccount("access", validMillis, account);
        token.nodeInfo = node;
        return token;
    }

    /**
     * @return a token with which this service asks another service
     */
    public static Token newRequestToken(ServerInfo service) {
        Token token = new Token("request", REQUEST_VALIDITY);
        token.serviceInfo = service;
        return token;
    }

    /**
     * @return a token that confirms the email of the registered account
     */
    public static Token newRegistrationToken(AccountInfo account) {
        return forAccount("registration", REGISTRATION_VALIDITY, account);
    }

    /**
     * @return a token that confirms closing the account
     */
    public static Token newCloseAccountToken(AccountInfo account) {
        return forAccount("closeAccount", CONFIRM_VALIDITY, account);
    }

    /**
     * @return a token that confirms adding the email to the account
     */
    public static Token newAddEmailToken(AccountInfo account, String email) {
        Token token = forAccount("addEmail", CONFIRM_VALIDITY, account);
        token.notes = email;
        return token;
    }

    /**
     * @return a token that confirms merging the account of that OID into the account
     */
    public static Token newMergeToken(AccountInfo account, String mergeAccountOID) {
        Token token = forAccount("merge", CONFIRM_VALIDITY, account);
        token.notes = mergeAccountOID;
        return token;
    }

    public static Token newOAuthAccessToken(AccountInfo account) {
        return forAccount("oauthAccess", OAUTH_ACCESS_VALIDITY, account);
    }

    public static Token newOAuthRefreshToken(AccountInfo account) {
        return forAccount("oauthRefresh", OAUTH_REFRESH_VALIDITY, account);
    }

    /**
     * @return true if the token as handed out is malformed or its validity has ended
     */
    public static boolean isExpired(String token) {
        String[] parts = token != null ? token.split("\\.", 3) : new String[0];
        if (parts.length < 3) {
            return true;
        }
        try {
            return Long.parseLong(parts[1]) < System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * @return the id part of a token as handed out, null if there is none
     */
    public static String extractId(String token) {
        if (token == null) {
            return null;
        }
        int separator = token.indexOf(SEPARATOR);
        return separator > 0 ? token.substring(0, separator) : null;
    }

    /**
     * Creates a new secret; only its salted hash is kept.
     *
     * @return the token to hand out: id and secret
     */
    public String generateSecret() {
        byte[] random = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(random);
        String plain = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        secret = LoginUtil.hashAndSalt(plain);
        return id + SEPARATOR + validTo.getTime() + SEPARATOR + plain;
    }

    /**
     * @return true if the handed out token is this one, with the right secret, and still valid
     */
    public boolean validate(String token) {
        if (token == null || secret == null || !id.equals(extractId(token)) || isExpired()
            || isRevoked())
        {
            return false;
        }
        String[] parts = token.split("\\.", 3);
        return parts.length == 3 && LoginUtil.matches(parts[2].toCharArray(), secret);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the salted hash of the secret
     */
    public String getSecret() {
        return secret;
    }

    public Date getValidTo() {
        return validTo;
    }

    public boolean isExpired() {
        return validTo != null && validTo.before(new Date());
    }

    /**
     * @return true if the token has neither expired nor been revoked
     */
    public boolean isValid() {
        return !isExpired() && !isRevoked();
    }

    public boolean isRevoked() {
        return revoked;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    public ServerInfo getServiceInfo() {
        return serviceInfo;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isAndroid() {
        return android;
    }

    /**
     * Marks the token as issued to an Android app.
     */
    public void setAndroid() {
        this.android = true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Token && id.equals(((Token) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Token " + type + " " + id + (accountInfo != null ? " of " + accountInfo : "");
    }
}
