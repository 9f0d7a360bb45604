/*
 * Finds catalog items by id or lists them all.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.pro.register.domain.Item;

import java.util.List;

/**
 * Item catalog lookup.
 */
public interface ItemLookup {
    Item findItem(String itemId);

    List<Item> listItems();
}
