/*
 * A persisted notification of one account, keyed in the database by a generated number and
 * carrying its own oid string. It also records when, if ever, its email was sent.
 */
package de.prinonor.powerfolder.clientserver;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A notification of an account, identified by its notification id (e.g. type and subject), with
 * the date its email was sent.
 */
@Entity
public class Notification {
    /**
     * Generated by the database on first store, so it stays null on a new object.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Set only through the constructor and never changed afterwards.
     */
    private String oid;
    private String accountOID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date emailSentDate;

    protected Notification() {
        // For hibernate
    }

    /**
     * Leaves the account OID and the sent date null, so isEmailSent() is false until
     * setEmailSentDate is called with a date.
     */
    public Notification(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }

    public String getAccountOID() {
        return accountOID;
    }

    public void setAccountOID(String accountOID) {
        this.accountOID = accountOID;
    }

    public Date getEmailSentDate() {
        return emailSentDate;
    }

    public void setEmailSentDate(Date emailSentDate) {
        this.emailSentDate = emailSentDate;
    }

    /**
     * Derived from the date alone; setting the date back to null makes it false again.
     */
    public boolean isEmailSent() {
        return emailSentDate != null;
    }

    /**
     * The class does not override equals or hashCode, so two objects with the same oid are still
     * different objects.
     */
    @Override
    public String toString() {
        return "Notification " + oid + " of " + accountOID;
    }
}
