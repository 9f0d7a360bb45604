package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Is told when the order processing has delivered what was ordered.
 */
public interface OrderListener extends CoreListener {

    /**
     * Cloud space was booked for an account.
     */
    void deliveredCloudAccount(DeliveryEvent event);

    /**
     * An organization was created or upgraded.
     */
    void deliveredCloudOrganization(DeliveryEvent event);

    /**
     * The malware protection was booked for an account.
     */
    void deliveredCMP(DeliveryEvent event);
}
