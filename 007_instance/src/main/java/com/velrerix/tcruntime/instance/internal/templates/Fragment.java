package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;

/**
 * A fragment of a template, and the path, relative to the instance, of the file it changes.
 */
public final class Fragment {

    private final File fragment;
    private final String targetPath;

    Fragment(File fragment, String targetPath) {
        this.fragment = fragment;
        this.targetPath = targetPath;
    }

    public File getFragment() {
        return fragment;
    }

    public String getTargetPath() {
        return targetPath;
    }
}
