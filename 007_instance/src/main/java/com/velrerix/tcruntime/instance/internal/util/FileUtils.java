package com.velrerix.tcruntime.instance.internal.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes UTF-8 text files, and copies directory trees.
 */
public final class FileUtils {

    private static final String LINE_END = System.getProperty("line.separator");

    private FileUtils() {
    }

    /** The whole content of the file, exactly as stored. */
    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the content, creating the parent directories; with {@code append} it is added at the end. */
    public static void writeFile(String content, File file, boolean append) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException(String.format("Unable to create directory '%s'", parent.getAbsolutePath()));
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /** The lines of the file, without their line ends. */
    public static List<String> readFileAsList(File file) throws IOException {
        return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Writes each entry as a line; an entry that already ends with a line end gets no other. */
    public static void writeListToFile(List<String> lines, File file, boolean append) throws IOException {
        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            content.append(line);
            if (!line.endsWith("\n")) {
                content.append(LINE_END);
            }
        }
        writeFile(content.toString(), file, append);
    }

    /** Copies a file or a directory tree over the destination, keeping the executable bit. */
    public static void copy(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException(String.format("Unable to create directory '%s'", destination.getAbsolutePath()));
            }
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    copy(new File(source, child), new File(destination, child));
                }
            }
        } else {
            destination.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
