/*
 * Collects process output lines in a synchronized list that several threads may add to.
 */
package com.velrerix.tcruntime.instance.internal.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the lines it receives.
 */
public final class LineCollectingOutputWriter implements OutputWriter {

    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void write(String line) {
        lines.add(line);
    }

    public List<String> getLines() {
        // Copying while holding the list's lock gives a snapshot that later writes cannot change.
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }
}
