package de.prinonor.powerfolder.domain;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The single row that records the layout version of the database.
 */
@Entity
public class SchemaVersion {
    @Id
    private int id;
    private int version;

    protected SchemaVersion() {
        // For hibernate
    }

    public SchemaVersion(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "SchemaVersion " + version;
    }
}
