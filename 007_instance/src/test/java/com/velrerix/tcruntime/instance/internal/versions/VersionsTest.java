/*
 * Checks version lookup: a major version matches only up to its dot, so "7" skips 70.0.1; 7.0.10
 * beats 7.0.9 numerically, and 70.0.1 is latest overall.
 */
package com.velrerix.tcruntime.instance.internal.versions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void theLatestMajorVersionIsMatchedUpToItsDotAndOrderedAsAVersion() {
        File root = new File(".");
        Versions versions = new Versions(Map.of("7.0.9", root, "7.0.10", root, "70.0.1", root));
        assertEquals("7.0.10", versions.getLatestMajorVersion("7"));
        assertEquals("70.0.1", versions.getLatestVersion());
        assertNull(versions.getLatestMajorVersion("8"));
        assertEquals(10, VersionUtils.getMajorVersion("10.1.0"));
    }
}
