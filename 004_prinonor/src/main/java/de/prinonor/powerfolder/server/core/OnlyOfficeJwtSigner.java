/*
 * Signs ONLYOFFICE request payloads as HS256 JSON Web Tokens with a shared secret read from server
 * configuration. Callers can check isJwtConfigured, then pass a payload to signRequest, which
 * copies it, drops any "token" key, signs the rest and returns the serialized token.
 */
package de.prinonor.powerfolder.server.core;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class OnlyOfficeJwtSigner extends PFComponent {
    public static final String JWT_TYPE = "JWT";

    public OnlyOfficeJwtSigner(Controller controller) {
        super(controller);
    }

    /**
     * @return true, if the configuration includes a non-blank string for {@link ConfigurationServerEntry#WEB_INLINE_VIEW_ONLYOFFICE_JWT}
     */
    public boolean isJwtConfigured() {
        return ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT
                .hasNonBlankValue(getController());
    }

    /**
     * @param jsonObject request payload
     * @return a signed JWT (JSON Web Token) for an ONLYOFFICE request.
     * @throws RuntimeException when encountering any problem retrieving or signing the JWT.
     */
    public String signRequest(JSONObject jsonObject) {
        try {
            // The string round trip builds a separate copy, so removing "token" leaves the
            // caller's object unchanged.
            JSONObject requestParams = new JSONObject(jsonObject.toString());
            if (requestParams.has("token")) {
                requestParams.remove("token");
            }
            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.HS256).type(new JOSEObjectType(JWT_TYPE)).build();
            Payload payload = new Payload(requestParams.toString());
            JWSObject jwsObject = new JWSObject(header, payload);
            // A missing secret or one shorter than 32 UTF-8 bytes (HS256 needs 256 bits) makes the
            // next line throw, which lands in the catch below.
            String secret = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
            jwsObject.sign(new MACSigner(secret.getBytes(StandardCharsets.UTF_8)));
            // Compact form: base64url header, payload and signature joined by dots.
            return jwsObject.serialize();
        } catch (Exception e) {
            // Every failure, including a missing secret, is rethrown unchecked with the
            // configuration key named.
            throw new RuntimeException("Failed to sign ONLYOFFICE request. Make sure to configure JWT. " +
                    ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey(), e);
        }
    }
}
