package com.velrerix.tcruntime.instance.internal.versions;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import com.velrerix.tcruntime.instance.internal.util.VersionComparator;

/**
 * Set of available versions. It is immutable.
 * 
 */

public final class Versions {

    private final SortedMap<String, File> versions;

    public Versions(Map<String, File> versions) {
        // The map is copied into a TreeMap, so later changes to the caller's map are not seen and
        // keys iterate in version order (8.5.99 before 8.5.100).
        this.versions = new TreeMap<String, File>(new VersionComparator());
        this.versions.putAll(versions);
    }

    /**
     * Returns {@code true} if the specified {@code version} matches of the versions in this set.
     */
    public boolean isValidVersion(String version) {
        return this.versions.containsKey(version);
    }

    /**
     * Returns all versions in this set.
     */
    public Set<String> getValidVersions() {
        return Collections.unmodifiableSet(this.versions.keySet());
    }

    /**
     * Returns all versions in this set wrap as string. If versions are null this method will return an empty string.
     */
    public String getValidVersionsString() {
        StringBuilder versionsBuilder = new StringBuilder();
        // This null check never fails, because the constructor always assigns a TreeMap.
        if (this.versions != null) {
            for (Iterator<String> versionIterator = this.versions.keySet().iterator(); versionIterator.hasNext();) {
                versionsBuilder.append(versionIterator.next());
                if (versionIterator.hasNext()) {
                    versionsBuilder.append(", ");
                }
            }
        }
        return versionsBuilder.toString();
    }

    /**
     * Returns the latest version in this set.
     */
    public String getLatestVersion() {
        // An empty set throws NoSuchElementException.
        return this.versions.lastKey();
    }

    /**
     * Returns the latest version in this set starting with the specified {@code majorVersion}.
     */
    public String getLatestMajorVersion(String majorVersion) {
        String ret = null;
        if (this.versions != null) {
            for (Iterator<String> versionIterator = this.versions.keySet().iterator(); versionIterator.hasNext();) {
                String tmp = versionIterator.next();
                // The major version matches up to its dot, so "7" matches "7.0.x" but not "70.x".
                // Because keys are in version order, the last match wins, giving the latest one.
                // Returns null if nothing matches.
                if ((tmp + ".").startsWith(majorVersion + ".")) {
                    ret = tmp;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the root of the specified {@code version}.
     */
    public File getVersionRoot(String version) {
        // Returns null for an unknown version.
        return this.versions.get(version);
    }
}
