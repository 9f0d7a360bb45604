/*
 * Persists one referral keyed by the referred account's OID, so each target has at most one row. A
 * new referral starts unconfirmed, with the time the object was made. The referrer, status and
 * confirmer are set afterwards through setters.
 */
package de.prinonor.powerfolder.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A referral: the account (targetOID) that registered on the invitation of another account
 * (byOID), unconfirmed until the referral is confirmed.
 */
@Entity
public class Referral {
    public enum Status {
        UNCONFIRMED, CONFIRMED
    }

    @Id
    private String targetOID;
    private String byOID;
    /**
     * The status is stored by constant name, so renaming a constant changes how existing rows are
     * read.
     */
    @Enumerated(EnumType.STRING)
    private Status status = Status.UNCONFIRMED;
    private String confirmedBy;
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    /**
     * This is the no-argument constructor that the persistence layer needs. The field defaults
     * still run before loaded values replace them.
     */
    protected Referral() {
        // For hibernate
    }

    public Referral(String targetOID) {
        this.targetOID = targetOID;
    }

    public String getTargetOID() {
        return targetOID;
    }

    public String getByOID() {
        return byOID;
    }

    public void setByOID(String byOID) {
        this.byOID = byOID;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(String confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    @Override
    public String toString() {
        return "Referral " + byOID + " -> " + targetOID + " (" + status + ")";
    }
}
