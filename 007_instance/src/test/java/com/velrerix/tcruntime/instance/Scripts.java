package com.velrerix.tcruntime.instance;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the launchers of the runtime folder the build lays out, as a user would. */
final class Scripts {

    /** A copy of the runtime folder the build lays out, made afresh for each test run. */
    static final File RUNTIME = new File("target/test-runtime").getAbsoluteFile();

    static {
        try {
            if (new ProcessBuilder("sh", "-c", "rm -rf \"$0\" && cp -a target/runtime \"$0\"", RUNTIME.getPath()).inheritIO().start()
                    .waitFor() != 0) {
                throw new IllegalStateException("cannot copy target/runtime");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Exit code and output (standard out and error) of a run. */
    record Result(int exit, String output) {
    }

    private Scripts() {
    }

    static ProcessBuilder builder(String script, File cwd, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("sh", new File(RUNTIME, script).getPath()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(cwd).redirectErrorStream(true);
    }

    static Result run(ProcessBuilder builder) throws IOException, InterruptedException {
        Process process = builder.start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    static Result instance(File cwd, String... args) throws IOException, InterruptedException {
        return run(builder("tcruntime-instance.sh", cwd, args));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
