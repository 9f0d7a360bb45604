package de.prinonor.powerfolder.server.webdav;

import java.security.Principal;

/**
 * One WebDAV request against a {@link DavStore}: who makes it.
 */
public interface DavContext {

    /**
     * @return the user of the request, null if anonymous.
     */
    Principal getPrincipal();
}
