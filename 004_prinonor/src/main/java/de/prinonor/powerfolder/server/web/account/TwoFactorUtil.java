/*
 * Helpers for time-based one-time passwords and recovery phrases. generateSecret creates a random
 * Base32 secret, and buildOtpAuthUri wraps it into an otpauth provisioning URI for authenticator
 * apps. currentTotp computes the present code from the same Base32 secret, and
 * generateRecoveryPhrase turns random entropy into a mnemonic word list.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.security.Account;
import de.taimos.totp.TOTP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.bitcoinj.crypto.MnemonicCode;

public final class TwoFactorUtil {
    private TwoFactorUtil(){}
    
    public static String buildOtpAuthUriForAccount(Account account, String issuer) {
        return buildOtpAuthUri(account.getTwoFactorAuthenticationToken(), account.getUsername(), issuer);
    }
    
    /**
     * otpauth://totp/ISSUER:USER_NAME?secret=BASE32SECRET&issuer=ISSUER
     * 
     * @param token mfa token
     * @param userName user name
     * @param issuer service
     * @return a provisioning URI
     */
    public static String buildOtpAuthUri(String token, String userName, String issuer) {
        final String format = "otpauth://totp/%s?secret=%s&issuer=%s";
        try {
            // URLEncoder writes spaces as +, which each part swaps for %20. For example, issuer My
            // Cloud becomes My%20Cloud, and the colon in the label becomes %3A.
            return String.format(
                format,
                URLEncoder.encode(issuer + ":" + userName, "UTF-8").replace("+", "%20"),
                URLEncoder.encode(token, "UTF-8").replace("+", "%20"),
                URLEncoder.encode(issuer, "UTF-8").replace("+", "%20")
                );
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
    
    public static String generateSecret() {
        SecureRandom random = new SecureRandom();
        // Twenty bytes are 160 bits, which Base32 encodes as exactly 32 characters without
        // padding.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);

        Base32 mfaBase32 = new Base32();
        return mfaBase32.encodeAsString(bytes);
    }

    public static String currentTotp(String secret) {
        Base32 mfaBase32 = new Base32();
        // TOTP.getOTP takes a hex key, so the Base32 secret is decoded to bytes and re-encoded as
        // hex.
        String hexKey = Hex.encodeHexString(mfaBase32.decode(secret));
        return TOTP.getOTP(hexKey);
    }
    
    public static List<String> generateRecoveryPhrase() throws Exception{
        SecureRandom secureRandom = new SecureRandom();
        // Sixteen bytes of entropy give a 12-word BIP-39 mnemonic.
        byte[] entropy = new byte[16];
        secureRandom.nextBytes(entropy);
        return MnemonicCode.INSTANCE.toMnemonic(entropy);
    }
}
