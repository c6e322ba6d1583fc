/*
 * Writes, tests for and reads the layout marker in an instance root, wrapping I/O failures in
 * unchecked exceptions.
 */
package com.velrerix.tcruntime.instance.internal.layout;

import java.io.File;
import java.io.IOException;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;

/**
 * An instance records its layout in its {@code .layout} file.
 */
public final class LayoutUtils {

    private static final String LAYOUT_IDENTIFIER = ".layout";

    private LayoutUtils() {
    }

    public static void createLayoutIdentifier(File root, Layout layout) {
        try {
            // The layout is stored lowercase, for example "separate".
            FileUtils.writeFile(layout.name().toLowerCase(), new File(root, LAYOUT_IDENTIFIER), false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasLayoutIdentifier(File root) {
        return new File(root, LAYOUT_IDENTIFIER).isFile();
    }

    public static Layout getLayout(File root) {
        try {
            // Trimming drops a trailing newline. fromName upper-cases the text, so "combined" maps
            // to COMBINED, and any unknown text makes valueOf throw IllegalArgumentException.
            return Layout.fromName(FileUtils.readFile(new File(root, LAYOUT_IDENTIFIER)).trim());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
