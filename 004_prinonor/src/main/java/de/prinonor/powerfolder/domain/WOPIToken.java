/*
 * Carries what a WOPI office-editor session may do with one file and serializes it to a
 * tamper-evident string. encode writes every field to JSON, Base64url-encodes it and appends an
 * HMAC-SHA256 signature; create and decode take the "access_token" request parameter, check the
 * signature, then parse the JSON back. The signing key is random and lives only in this process,
 * so only tokens that this process produced, and only while it runs, will verify.
 */
package de.prinonor.powerfolder.domain;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

import de.prinonor.powerfolder.security.SecurityException;

/**
 * The access token of a WOPI (office editor) session: which file of which folder, which user and
 * what he may do. It travels as the "access_token" parameter, as its JSON form followed by a
 * signature with a key of this server process, so no client can change what it allows.
 */
public class WOPIToken {
    public enum Type {
        COLLABORATIVE_EDIT
    }

    public static final String ACCESS_TOKEN_PARAM = "access_token";

    private static final String HMAC = "HmacSHA256";
    /**
     * 32 random bytes drawn once, when the class loads; after a restart every earlier token fails
     * verification.
     */
    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private final String id;
    private Type type;
    private String folderId;
    private String relativeFileName;
    private String baseFileName;
    private long fileSize;
    private Date lastModifiedTime;
    private String fileLinkId;
    private String userId;
    private String userFriendlyName;
    private boolean anonymousUser;
    private boolean userCanWrite;
    private boolean userCanReview;

    public WOPIToken(String id) {
        this.id = id;
    }

    /**
     * @return the token of the request, null if it has none or it is not valid
     */
    public static WOPIToken create(HttpServletRequest request) {
        // A missing parameter yields null without any signature check.
        String encoded = request.getParameter(ACCESS_TOKEN_PARAM);
        return encoded != null ? fromString(encoded) : null;
    }

    /**
     * @return the token of the request
     * @throws SecurityException
     *             if the request has no valid token
     */
    public static WOPIToken decode(HttpServletRequest request) {
        // Same as create, but turns a missing or invalid token into a SecurityException for
        // callers that need a valid token.
        WOPIToken token = create(request);
        if (token == null) {
            throw new SecurityException("No valid WOPI access token");
        }
        return token;
    }

    /**
     * @return the token to hand out as access token
     */
    public String encode() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // org.json's put with a null value removes the key, so an unset type or date leaves its
        // key out of the JSON; fromString turns the missing key back into null.
        json.put("type", type != null ? type.name() : null);
        json.put("folderId", folderId);
        json.put("relativeFileName", relativeFileName);
        json.put("baseFileName", baseFileName);
        json.put("fileSize", fileSize);
        json.put("lastModifiedTime", lastModifiedTime != null ? lastModifiedTime.getTime() : null);
        json.put("fileLinkId", fileLinkId);
        json.put("userId", userId);
        json.put("userFriendlyName", userFriendlyName);
        json.put("anonymousUser", anonymousUser);
        json.put("userCanWrite", userCanWrite);
        json.put("userCanReview", userCanReview);
        // Base64url without padding has no characters that need escaping in a query parameter, and
        // its alphabet has no '.'.
        String payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        // The form is payload.signature; because neither part can contain '.', fromString can
        // split on the last dot.
        return payload + '.' + sign(payload);
    }

    private static WOPIToken fromString(String encoded) {
        // dot is -1 when there is no separator and 0 when the payload is empty; both cases are
        // rejected.
        int dot = encoded.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        String payload = encoded.substring(0, dot);
        // The signature is recomputed over the payload as received and compared byte by byte; a
        // mismatch returns null before any JSON is parsed.
        if (!MessageDigest.isEqual(sign(payload).getBytes(StandardCharsets.US_ASCII),
            encoded.substring(dot + 1).getBytes(StandardCharsets.US_ASCII)))
        {
            return null;
        }
        try {
            // A malformed Base64 payload throws IllegalArgumentException, and so does an unknown
            // type name in Type.valueOf; both are caught below and return null.
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(payload),
                StandardCharsets.UTF_8));
            // The id is required: getString throws JSONException when it is missing, so the whole
            // token is rejected.
            WOPIToken token = new WOPIToken(json.getString("id"));
            String type = json.optString("type", null);
            token.type = type != null ? Type.valueOf(type) : null;
            token.folderId = json.optString("folderId", null);
            token.relativeFileName = json.optString("relativeFileName", null);
            token.baseFileName = json.optString("baseFileName", null);
            // optLong and optBoolean fall back to 0 and false when a key is absent.
            token.fileSize = json.optLong("fileSize");
            token.lastModifiedTime = json.has("lastModifiedTime")
                ? new Date(json.getLong("lastModifiedTime")) : null;
            token.fileLinkId = json.optString("fileLinkId", null);
            token.userId = json.optString("userId", null);
            token.userFriendlyName = json.optString("userFriendlyName", null);
            token.anonymousUser = json.optBoolean("anonymousUser");
            token.userCanWrite = json.optBoolean("userCanWrite");
            token.userCanReview = json.optBoolean("userCanReview");
            return token;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The 32-byte MAC becomes 43 Base64 characters without padding (256 bits / 6 bits per
     * character = 42.67, rounded up).
     */
    private static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(KEY, HMAC));
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Only reached if the JDK lacks HmacSHA256 or rejects the key; signing then cannot
            // proceed at all.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getRelativeFileName() {
        return relativeFileName;
    }

    public void setRelativeFileName(String relativeFileName) {
        this.relativeFileName = relativeFileName;
    }

    public String getBaseFileName() {
        return baseFileName;
    }

    public void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the last modification of the file in ISO 8601 form, as WOPI wants it
     */
    public String getLastModifiedTime() {
        // Instant.toString gives ISO-8601 in UTC ending in "Z"; null when no time was set.
        return lastModifiedTime != null ? lastModifiedTime.toInstant().toString() : null;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * @return the id of the file link the file was opened through, null if none
     */
    public String getFileLinkId() {
        return fileLinkId;
    }

    public void setFileLinkId(String fileLinkId) {
        this.fileLinkId = fileLinkId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    public void setUserFriendlyName(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    public boolean isUserCanWrite() {
        return userCanWrite;
    }

    public void setUserCanWrite(boolean userCanWrite) {
        this.userCanWrite = userCanWrite;
    }

    public boolean isUserCanReview() {
        return userCanReview;
    }

    public void setUserCanReview(boolean userCanReview) {
        this.userCanReview = userCanReview;
    }

    /**
     * Derived solely from userCanWrite; userCanReview does not affect it.
     */
    public boolean isReadOnly() {
        return !userCanWrite;
    }

    @Override
    public String toString() {
        return "WOPIToken " + id + " " + folderId + "/" + relativeFileName + " for " + userId;
    }
}
