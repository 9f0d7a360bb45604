package de.prinonor.powerfolder.message;

/**
 * Tells a peer the checksum of the sender's license key, hashed with the receiver's magic id, so
 * both can tell whether they use the same key without sending the key itself.
 */
public class LicenseKeyCheck extends Message {

    private static final long serialVersionUID = 100L;

    public byte[] keyCheckSum;
}
