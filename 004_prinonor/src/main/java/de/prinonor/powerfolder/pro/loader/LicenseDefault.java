package de.prinonor.powerfolder.pro.loader;

/**
 * The licence key provider used while no licence service is set.
 */
public class LicenseDefault extends LicenseKeyManager {
}
