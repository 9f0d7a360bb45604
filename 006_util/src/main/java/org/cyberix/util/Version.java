package org.cyberix.util;

/**
 * The Class Version.
 */
public final class Version {

    /**
     * The Constant appVersion.
     */
    public final static String appVersion = "13.0.1-SNAPSHOT";
    /**
     * The Constant buildNumber.
     */
    public final static String buildNumber = "9ac0581ee39b13adaf74aa63873464712dff3f86";

    /**
     * Compile-time constant, so referencing classes inline the value and need recompiling when it
     * changes.
     */
    public final static String build_time = "2022-08-04T08:17:32Z";

}
