/*
 * Runs a process and closes its input, then starts one thread each for standard error and standard
 * output. Each thread reads lines and passes every line to all writers of its stream. run waits
 * for the process and then for both threads before it returns the exit value.
 */
package com.velrerix.tcruntime.instance.internal.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Runs a process to its end, handing each line of its standard output and standard error to the
 * writers.
 */
public final class StandardProcessRunner {

    private final OutputWriter[] standardOut;
    private final OutputWriter[] standardError;

    public StandardProcessRunner(OutputWriter standardOut, OutputWriter standardError) {
        this(new OutputWriter[] {standardOut}, new OutputWriter[] {standardError});
    }

    public StandardProcessRunner(OutputWriter[] standardOut, OutputWriter[] standardError) {
        this.standardOut = standardOut;
        this.standardError = standardError;
    }

    /** Runs the command and returns its exit value. */
    public int run(String[] command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();
        // Closing stdin tells the process that no input will come, so it does not wait for any.
        process.getOutputStream().close();
        // Both pipes are drained at the same time, so a process that fills one pipe's buffer does
        // not block while the other pipe is being read.
        Thread errors = pump(process.getErrorStream(), standardError);
        Thread output = pump(process.getInputStream(), standardOut);
        int exitValue = process.waitFor();
        // Joining after waitFor makes sure every line read has reached the writers before run
        // returns.
        output.join();
        errors.join();
        return exitValue;
    }

    private static Thread pump(InputStream in, OutputWriter[] writers) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
                // Writers are called from these reader threads, so a writer shared by both streams
                // must accept concurrent calls, as the line-collecting writer does.
                for (String line; (line = reader.readLine()) != null;) {
                    for (OutputWriter writer : writers) {
                        writer.write(line);
                    }
                }
            } catch (IOException e) {
                // the process went away
            }
        });
        thread.start();
        return thread;
    }
}
