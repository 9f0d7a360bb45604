/*
 * Bundles optional new name, telephone and email values under a request code held by
 * D2DRequestMessage. The receiver reads them through the getters.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Changes the details of the logged in account; unset (null) details stay.
 */
public class AccountChangeRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String firstname;
    private final String surname;
    private final String telephone;
    private final Collection<String> emails;

    public AccountChangeRequest(String requestCode, String firstname, String surname,
        String telephone, Collection<String> emails)
    {
        super(requestCode);
        this.firstname = firstname;
        this.surname = surname;
        this.telephone = telephone;
        // Copies the emails, so later changes to the caller's collection don't alter the request.
        // Null stays null, which keeps "not given" apart from an empty list.
        this.emails = emails != null ? new ArrayList<>(emails) : null;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSurname() {
        return surname;
    }

    public String getTelephone() {
        return telephone;
    }

    /**
     * @return the new emails of the account
     */
    public Collection<String> getEmails() {
        // Null when no emails were given; an empty collection passes through as empty.
        return emails;
    }
}
