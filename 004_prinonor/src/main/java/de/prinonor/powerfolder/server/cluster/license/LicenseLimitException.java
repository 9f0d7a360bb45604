package de.prinonor.powerfolder.server.cluster.license;

import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;

/**
 * A limit of the license (accounts, users) does not allow the change.
 */
public class LicenseLimitException extends UnavailableException {

    private static final long serialVersionUID = 1L;

    public LicenseLimitException(String message, String translationKey,
        Object... args)
    {
        super(message, translationKey, args);
    }
}
