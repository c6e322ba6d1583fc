package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A template: a directory whose files are copied into an instance, with some files of its own at
 * its root: {@code README.txt} (added to the instance's README), {@code ssl.properties} (the SSL
 * artifacts to make), {@code environment.properties} (the environment it adds). A file named
 * {@code <name>-fragment.xml} or {@code <name>-fragment.properties} is a fragment, applied to
 * {@code <name>.xml} or {@code <name>.properties} in the instance.
 */
public final class Template {

    private static final String FRAGMENT = "-fragment.";
    private static final Set<String> OWN_FILES = Set.of("README.txt", "ssl.properties", "environment.properties");

    private final String name;
    private final File root;

    public Template(String name, File root) {
        this.name = name;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    public File getRoot() {
        return root;
    }

    public File getReadme() {
        return new File(root, "README.txt");
    }

    public File getSslProperties() {
        return new File(root, "ssl.properties");
    }

    public File getEnvironmentProperties() {
        return new File(root, "environment.properties");
    }

    /** The fragments, in the order of their paths. */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (String path : files()) {
            if (path.contains(FRAGMENT)) {
                fragments.add(new Fragment(new File(root, path), path.replace(FRAGMENT, ".")));
            }
        }
        return fragments;
    }

    /** The paths, relative to the template, of the files copied into an instance. */
    public Set<String> getRelativePathsOfContents() {
        Set<String> contents = new TreeSet<String>();
        for (String path : files()) {
            if (!path.contains(FRAGMENT) && !OWN_FILES.contains(path)) {
                contents.add(path);
            }
        }
        return Collections.unmodifiableSet(contents);
    }

    private Set<String> files() {
        Set<String> paths = new TreeSet<String>();
        collect(root, "", paths);
        return paths;
    }

    private static void collect(File directory, String prefix, Set<String> paths) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, prefix + file.getName() + "/", paths);
                } else {
                    paths.add(prefix + file.getName());
                }
            }
        }
    }
}
