package de.prinonor.powerfolder;

/**
 * Constants of the program.
 */
public final class Constants {

    /** The directory in each folder where the program keeps its data of the folder. */
    public static final String POWERFOLDER_SYSTEM_SUBDIR = ".system";

    /** The file in that directory that holds the folder's file database. */
    public static final String DB_FILENAME = "Folder.db";

    /** The languages of the user interface, as language codes. */
    public static final String[] SUPPORTED_LANGUAGES = {"en", "de", "tr", "fr", "es", "it", "pl", "nl"};

    private Constants() {
    }
}
