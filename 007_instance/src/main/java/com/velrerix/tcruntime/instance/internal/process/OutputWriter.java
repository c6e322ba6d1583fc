package com.velrerix.tcruntime.instance.internal.process;

/**
 * Receives the lines a process prints.
 */
public interface OutputWriter {

    void write(String line);
}
