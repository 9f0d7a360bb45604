/*
 * Writes the JSON config file at StripeFileSetup's path in three states and checks the result.
 * With no file the keys stay null, with all four keys the fields are filled, and a missing
 * webhookSecret makes the constructor throw IllegalStateException.
 */
package net.dratenix.nojs.feature.payments.stripe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StripeFileSetupTest {

    @Test
    void readsTheFourKeysFailsOnAMissingKeyAndLeavesNullsWithoutAFile() throws Exception {
        Path file = Path.of(StripeFileSetup.getConfigPath());
        // The build points HOME into target/; never touch a real home.
        assumeTrue(file.toString().contains("test-home"));
        // Creates the folder, since the build's test home may not have it yet.
        Files.createDirectories(file.getParent());
        try {
            // Removed first so a file left by an earlier run cannot affect the no-file case.
            Files.deleteIfExists(file);
            assertNull(new StripeFileSetup().secretApiKey);

            Files.writeString(file, "{\"secretApiKey\":\"sk_1\",\"staticDir\":\"web\","
                    + "\"publishableKey\":\"pk_1\",\"webhookSecret\":\"whsec_1\"}");
            StripeFileSetup setup = new StripeFileSetup();
            assertEquals(List.of("sk_1", "web", "pk_1", "whsec_1"),
                    List.of(setup.secretApiKey, setup.staticDir, setup.publishableKey, setup.webhookSecret));

            Files.writeString(file, "{\"secretApiKey\":\"sk_1\",\"staticDir\":\"web\",\"publishableKey\":\"pk_1\"}");
            assertThrows(IllegalStateException.class, StripeFileSetup::new);
        } finally {
            // Deleted even on failure so later runs start without it.
            Files.deleteIfExists(file);
        }
    }
}
