/*
 * Static helpers for the inline document editor: a fixed set of native file extensions, checks
 * against that set, and the editor's configuration (URLs, enabled state, session timeout) read
 * from InlineViewProvider.ONLYOFFICE. The extension list is built once in a static initializer,
 * and every lookup lowercases its input before checking. URLs lose any trailing slash, and the
 * free URL falls back to the main one when it is blank. INSTANCE exists, but the constructor is
 * private and the methods shown are static.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.security.Account;

import java.util.Arrays;
import java.util.Collection;

public class OnlyOfficeUtils {
    private static Collection<String> NATIVE_EXTENSIONS = null;

    public final static OnlyOfficeUtils INSTANCE = new OnlyOfficeUtils();

    private OnlyOfficeUtils(){}

    static {
        // Whitespace is removed so that splitting on commas gives bare tokens such as "docx".
        String commaSeparatedList = "doc, odt, xls, ods, ppt, odp, txt, docx, epub, rtf, xps, xlsx, csv, pptx, pdf";
        commaSeparatedList = commaSeparatedList.replaceAll("\\s+","");
        // Arrays.asList returns a fixed-size list, and getSupportedExtensions hands out this same
        // list, so adding to or removing from it throws UnsupportedOperationException.
        NATIVE_EXTENSIONS = Arrays.asList(commaSeparatedList.split(","));
    }

    public static boolean isNativeExtension(String extension) {
        // Lowercased so that "DOCX" matches "docx"; a null extension throws NullPointerException.
        String ext = extension.toLowerCase();
        return NATIVE_EXTENSIONS.contains(ext);
    }

    /**
     * the Native Extension is based on the File Extension itself
     *
     * @param extension
     * @return
     * @throws IllegalArgumentException
     * if the {@code extension} is no known extension
     */
    public static String getNativeExtension(String extension) {
        // The extension is returned exactly as given, so "DOCX" comes back as "DOCX".
        if(isNativeExtension(extension)){
            return extension;
        }
        throw new IllegalArgumentException("unknown extension: " + extension);
    }

    public static String getNativeFilename(String filename) {
        int indexOfLastDot = filename.lastIndexOf('.');

        // A name without a dot, such as "README", is rejected.
        if (indexOfLastDot < 0)
            throw new IllegalArgumentException(filename + " does not have an extension");

        // The base keeps the dot: "report.docx" gives base "report." and extension "docx". For
        // "file." the extension is empty.
        String baseName = filename.substring(0, indexOfLastDot + 1);
        String extension = filename.substring(indexOfLastDot + 1);
        if (isNativeExtension(extension))
            return filename; // no need to change for docx to docx
        // Reached only for non-native extensions, for which getNativeExtension throws
        // IllegalArgumentException.
        return baseName + getNativeExtension(extension);
    }

    public static Collection<String> getSupportedExtensions() {
        return NATIVE_EXTENSIONS;
    }

    public static boolean isEnabled(Controller controller) {
        // The editor counts as enabled only when its URL setting is not blank.
        return !StringUtils.isBlank(InlineViewProvider.ONLYOFFICE.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL));
    }

    static boolean isExtension(Controller controller, String extension) {
        return InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller);
    }

    public static String getURL(Controller controller) {
        String url = InlineViewProvider.ONLYOFFICE.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL);
        return Util.removeLastSlashFromURI(url);
    }

    public static String getFreeURL(Controller controller) {
        String url = InlineViewProvider.ONLYOFFICE.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL_FREE);
        url = Util.removeLastSlashFromURI(url);
        // A blank free URL falls back to the main URL, which also has its trailing slash removed.
        return StringUtils.isBlank(url) ? getURL(controller) : url;
    }

    public static String getURL(Controller controller, Account account) {
        // Pro users get the main URL; all other accounts get the free URL, or the main one if no
        // free URL is set.
        return account.isProUser() ? getURL(controller) : getFreeURL(controller);

    }

    public static long getSessionTimeout(Controller controller) {
        // The setting is in seconds and the result is in milliseconds. The long literal makes the
        // product a long, so 30 becomes 30000.
        return 1000l * InlineViewProvider.ONLYOFFICE.getConfigValueInt(controller,
            InlineViewProvider.ConfigEntryType.SESSION_TIMEOUT_SECONDS);
    }
}
