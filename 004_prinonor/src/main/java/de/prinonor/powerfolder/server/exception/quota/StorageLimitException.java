package de.prinonor.powerfolder.server.exception.quota;

import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;

/**
 * The users given to the organizations would exceed the users of the license.
 */
public class StorageLimitException extends LicenseLimitException {

    private static final long serialVersionUID = 1L;

    public StorageLimitException(int licenseUserLimit, Organization organization) {
        super("The users of organization " + organization
            + " exceed the license limit of " + licenseUserLimit + " users",
            "exception.license_user_limit", licenseUserLimit, organization);
    }
}
