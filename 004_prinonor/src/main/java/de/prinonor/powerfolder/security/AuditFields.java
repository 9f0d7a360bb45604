/*
 * Holds creation and last-change timestamps with the OID of the acting account; creating also sets
 * the modified pair, so a fresh object reads as modified by its creator.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Creation and modification date and account (OID) of an {@link Auditable} object, embedded in
 * its table.
 */
@Embeddable
public class AuditFields implements Serializable {
    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    private String creationAccount;
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;
    private String modifiedAccount;

    public void setCreatedNowBy(Account account) {
        creationDate = new Date();
        // A null account, when nobody is logged in, stores a null OID.
        creationAccount = account != null ? account.getOID() : null;
        // setModifiedNowBy takes a new Date of its own, so modifiedDate can trail creationDate by
        // a few milliseconds.
        setModifiedNowBy(account);
    }

    public void setModifiedNowBy(Account account) {
        modifiedDate = new Date();
        modifiedAccount = account != null ? account.getOID() : null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getCreationAccount() {
        return creationAccount;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getModifiedAccount() {
        return modifiedAccount;
    }
}
