package de.prinonor.powerfolder.pro;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locations of the installed service.
 */
public final class D {
    private D() {
    }

    /**
     * The directories of the service.
     */
    public static final class B {
        private B() {
        }

        /**
         * @return the home directory of the service: the directory the service wrapper starts it
         *         in, its installation directory
         */
        public static Path Ã() {
            return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        }
    }
}
