/*
 * Checks Version's build data: a three-number version, optionally -SNAPSHOT, a 40-digit hex build
 * number, and a build time that Instant parses and prints back unchanged.
 */
package org.cyberix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void handsOutVersionBuildNumberAndBuildTime() {
        assertTrue(Version.appVersion.matches("\\d+\\.\\d+\\.\\d+(-SNAPSHOT)?"), Version.appVersion);
        assertTrue(Version.buildNumber.matches("[0-9a-f]{40}"), Version.buildNumber);
        assertEquals(Version.build_time, Instant.parse(Version.build_time).toString());
    }
}
