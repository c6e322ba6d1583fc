package com.velrerix.tcruntime.instance.internal.versions;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods to parse version string and allow a instance to be pinned to a specific version and set back to using
 * the latest version available at start time.
 * 
 */
public final class VersionUtils {

    /**
     * All digits before the first dot are captured, so "10.1.0" gives a major version of 10.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\..*");

    private static final String VERSION_FILE_NAME = "conf/tomcat.version";

    private VersionUtils() {
    }

    /**
     * Returns the major number version from a Tomcat version string.
     */
    public static int getMajorVersion(String version) {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        // find() is used with a pattern anchored only by its first character, so "v7.0" also
        // matches and gives 7.
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        throw new IllegalArgumentException(String.format("Version '%s' is not a legal Tomcat version", version));
    }

    /**
     * Sets a specific Tomcat version that will be used when the specified Tomcat instance is launched.
     */
    public static void createVersionIdentifier(File root, String version) {

        File versionIdentifier = getVersionIdentifier(root);

        try {
            // The version string is written exactly as given, with no validation against installed
            // versions.
            FileUtils.writeFile(version, versionIdentifier, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns {@code true} if the instance associated with the specified root directory has been pinned to a specific
     * Tomcat version.
     */
    public static boolean hasVersionIdentifier(File root) {
        File versionIdentifier = getVersionIdentifier(root);
        // A directory at the identifier path counts as not pinned.
        return versionIdentifier.exists() && versionIdentifier.isFile();
    }

    /**
     * Returns the Tomcat version the instance associated with the specified root directory has been pinned to, or
     * {@code null} if it is not pinned.
     */
    public static String getVersion(File root) {
        if (hasVersionIdentifier(root)) {
            try {
                return FileUtils.readFile(getVersionIdentifier(root)).trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Deletes the pinned Tomcat version from the specified Tomcat instance if its found.
     */
    public static void deleteVersionIdentifer(File root) throws IOException {

        File versionIdentifier = getVersionIdentifier(root);

        // Deleting an identifier that doesn't exist succeeds, which makes unpinning idempotent.
        if (versionIdentifier.exists()) {
            if (!versionIdentifier.delete()) {
                throw new IOException(String.format("Unable to delete '%s'", versionIdentifier.getAbsolutePath()));
            }
        }
    }

    private static File getVersionIdentifier(File root) {
        return new File(root, VERSION_FILE_NAME);
    }
}
