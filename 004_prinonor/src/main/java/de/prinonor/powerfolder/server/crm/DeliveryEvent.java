package de.prinonor.powerfolder.server.crm;

import java.util.EventObject;

import de.prinonor.powerfolder.pro.register.domain.Item;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;

/**
 * An ordered item was delivered to an account (and its organization).
 */
public class DeliveryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Item item;
    private final transient Account account;
    private final transient Organization organization;

    public DeliveryEvent(Object source, Item item, Account account) {
        this(source, item, account, null);
    }

    public DeliveryEvent(Object source, Item item, Account account,
        Organization organization)
    {
        super(source);
        this.item = item;
        this.account = account;
        this.organization = organization;
    }

    public Item getItem() {
        return item;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * @return the organization, null if the delivery was for an account alone.
     */
    public Organization getOrganization() {
        return organization;
    }
}
