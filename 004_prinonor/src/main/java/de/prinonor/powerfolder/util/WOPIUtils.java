package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility class for WOPI (Web Application Open Platform Interface) operations.
 * Provides methods to retrieve native filenames, check WOPI support, and manage
 * supported file extensions.
 */
public class WOPIUtils {

    private static final List<String> WOPI_SUPPORTED_EXTENSIONS = Arrays.asList(
        // Writer file formats
        "sxw", "odt", "fodt", "stw", "ott", "doc", "dot", "docx", "docm", "dotx",
        "dotm", "wpd", "pdb", "hwp", "wps", "wri", "lrf", "mw", "rtf", "txt", "fb2", "cwk",
        "pages", "abw", "602",
        // Calc file formats
        "sxg", "odm", "otm", "oth", "sxc", "ods", "fods", "stc", "ots", "xls", "xla", "xltx",
        "xltm", "xlsx", "xlsb", "xlsm", "dif", "slk", "csv", "dbf", "wk1", "gnumeric", "numbers",
        // Impress file formats
        "sxi", "odp", "fodp", "sti", "otp", "ppt", "pot", "pptx", "pptm", "potx",
        "potm", "ppsx", "cgm", "key",
        // Draw file formats
        "sxd", "odg", "fodg", "std", "otg", "dxf", "emf", "wmf", "cdr", "vsd", "vsdx", "vss",
        "pub", "p65", "wpg", "fh", "t602");

    private WOPIUtils() {
        // Utility class, no instantiation
    }

    /**
     * Checks that the extension of the filename is known to the WOPI
     * discovery info and returns the filename unchanged.
     * 
     * @param controller
     *            the controller instance
     * @param filename
     *            the original filename
     * @return the filename
     */
    public static String getNativeFilename(Controller controller,
            String filename) {
        int index = filename.lastIndexOf('.');
        if (index < 0) {
            // A file with no "." is rejected before any discovery lookup.
            throw new IllegalArgumentException(filename
                + " does not have an extension");
        }

        Map actions = ServerPlugin.findInstance(controller)
                .getDiscoveryInfo().getFilesActionsMap();
        // The extension is compared exactly, with its case unchanged, against the discovery keys.
        // So "DOCX" does not match "docx".
        String ext = filename.substring(index + 1);
        if (actions.keySet().contains(ext)) {
            return filename;
        }

        throw new IllegalArgumentException("unknown extension: " + ext);
    }

    public static boolean isEnabled(Controller controller) {
        String wopiUrl = InlineViewProvider.WOPI.getConfigValue(controller,
                InlineViewProvider.ConfigEntryType.URL);
        // A WOPI URL made only of whitespace counts as not configured.
        return StringUtils.isNotBlank(org.apache.commons.lang.StringUtils.trim(wopiUrl));
    }

    public static String getURL(Controller controller) {
        return Util.removeLastSlashFromURI(InlineViewProvider.WOPI
                .getConfigValue(controller,
                        InlineViewProvider.ConfigEntryType.URL));
    }

    public static Collection<String> getSupportedExtensions() {
        // This returns the fixed-size list itself. Calls to add or remove on it throw.
        return WOPI_SUPPORTED_EXTENSIONS;
    }
}
