/*
 * Encodes a WOPIToken, hands it back through a proxied HttpServletRequest and checks that decoding
 * restores its fields. Changing the text after the last '.' makes create return null, and decode
 * throws SecurityException when the request has no token.
 */
package de.prinonor.powerfolder.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.security.SecurityException;

class WOPITokenTest {
    /**
     * A dynamic proxy answers only getParameter for the access-token parameter and returns null
     * for every other call, so the token code can read nothing else from the request.
     */
    private static HttpServletRequest requestWithToken(String token) {
        return (HttpServletRequest) Proxy.newProxyInstance(WOPITokenTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> method.getName().equals("getParameter")
                && WOPIToken.ACCESS_TOKEN_PARAM.equals(args[0]) ? token : null);
    }

    @Test
    void tokenTravelsSignedAndCannotBeChanged() {
        WOPIToken token = new WOPIToken("S1");
        token.setFolderId("F1");
        token.setRelativeFileName("doc.docx");
        token.setUserId("A1");
        token.setUserCanWrite(false);
        String encoded = token.encode();

        WOPIToken back = WOPIToken.decode(requestWithToken(encoded));
        assertEquals("F1", back.getFolderId());
        assertEquals("A1", back.getUserId());
        assertTrue(back.isReadOnly());

        // The encoded token holds at least one '.'; only the part after the last one is replaced,
        // so the rest stays exactly as encoded.
        String forged = encoded.substring(0, encoded.lastIndexOf('.')) + ".AAAA";
        assertNull(WOPIToken.create(requestWithToken(forged)));
        assertThrows(SecurityException.class, () -> WOPIToken.decode(requestWithToken(null)));
    }
}
