/*
 * Checks access tokens against the string that generateSecret hands out. The token id can be read
 * back from that string, and only the exact string validates. The token keeps a hash rather than
 * the part after the last dot. Expiry can be read from the token as well as from the handed-out
 * string.
 */
package de.prinonor.powerfolder.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

class TokenTest {
    private final AccountInfo account = new AccountInfo("A1", "user");
    private final MemberInfo node = new MemberInfo("laptop", "N1", "net");

    @Test
    void handedOutTokenValidatesOnlyWithItsSecret() {
        // A lifetime of 60_000 ms means the token cannot expire during the test.
        Token token = Token.newAccessToken(60_000L, account, node);
        String handedOut = token.generateSecret();
        assertEquals(token.getId(), Token.extractId(handedOut));
        assertTrue(token.validate(handedOut));
        assertFalse(token.validate(handedOut + "x"));
        assertFalse(token.getSecret().contains(handedOut.substring(handedOut.lastIndexOf('.') + 1)),
            "only a hash of the secret is kept");
        assertFalse(Token.isExpired(handedOut));
    }

    @Test
    void expiredTokenIsRefused() {
        // A negative lifetime makes the token expired as soon as it is created, so validate fails
        // even with the right string; an unparsable string also counts as expired.
        Token token = Token.newAccessToken(-1L, account, node);
        String handedOut = token.generateSecret();
        assertTrue(token.isExpired());
        assertTrue(Token.isExpired(handedOut));
        assertFalse(token.validate(handedOut));
        assertTrue(Token.isExpired("garbage"));
    }
}
