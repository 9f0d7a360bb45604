package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Saves properties files.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Writes the properties to the file, through a temporary file so that a failed write leaves
     * the old file in place.
     */
    public static void saveConfig(Path file, Properties properties, String header) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Path temp = Files.createTempFile(parent, file.getFileName().toString(), ".writing");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                properties.store(out, header);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
