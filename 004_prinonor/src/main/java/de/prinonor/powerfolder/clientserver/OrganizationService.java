package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;

/**
 * Creates organizations and keeps their subscription in step with their users and space.
 */
public interface OrganizationService {
    /**
     * Creates an organization of that name on trial, administered by the account.
     */
    void createTrial(String organizationName, Account admin);

    /**
     * Creates an organization of that name, administered by the calling account.
     *
     * @throws LicenseLimitException
     *             if the licence allows no more organizations or users
     */
    void simplifiedCreate(String name) throws LicenseLimitException;

    void changeMaxUsers(String organizationOID, int oldMaxUsers, int newMaxUsers);

    void changeSpaceAllowed(String organizationOID, long oldStorageSize, long newStorageSize);

    void cancelSubscription(String organizationOID);

    void renewSubscription(String organizationOID);
}
