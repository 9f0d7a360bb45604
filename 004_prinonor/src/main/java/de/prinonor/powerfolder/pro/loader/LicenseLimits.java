package de.prinonor.powerfolder.pro.loader;

/**
 * The limits of the licence of this server, set when the licence is loaded.
 */
public final class LicenseLimits {
    /**
     * The pro users the licence allows, 0 while the licence sets no limit.
     */
    public static volatile int maxProUsers;

    private LicenseLimits() {
    }
}
