package de.prinonor.powerfolder.util.os;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Facts of Windows systems.
 */
public final class Win32 {

    private Win32() {
    }

    /**
     * The special folders of Windows, read from the environment of the program.
     */
    public static final class WinUtils {

        /** Special folder: the user's documents. */
        public static final int CSIDL_PERSONAL = 5;
        /** Special folder: the user's application data. */
        public static final int CSIDL_APP_DATA = 26;

        private static final WinUtils INSTANCE = new WinUtils();

        private WinUtils() {
        }

        /**
         * @return the utilities, or null on other systems than Windows.
         */
        public static WinUtils getInstance() {
            return isSupported() ? INSTANCE : null;
        }

        public static boolean isSupported() {
            return OSUtil.isWindowsSystem();
        }

        /**
         * @param common
         *            the folder of all users instead of the current user's
         * @return the path of the special folder, or null if unknown.
         */
        public String getSystemFolderPath(int id, boolean common) {
            String home = common ? System.getenv("PUBLIC") : System.getenv("USERPROFILE");
            switch (id) {
                case CSIDL_PERSONAL:
                    return home == null ? null : Paths.get(home, "Documents").toString();
                case CSIDL_APP_DATA:
                    String appData = common ? System.getenv("ProgramData") : System.getenv("APPDATA");
                    return appData == null ? null : Path.of(appData).toString();
                default:
                    return null;
            }
        }
    }
}
