/*
 * Runs tcruntime-admin.sh and tcruntime-instance.sh as separate processes against the shared
 * runtime copy in Scripts.RUNTIME, with local servers in place of remote ones: an s3proxy process
 * with a filesystem backend for runtime downloads, and a JDK HttpServer for template downloads.
 * Each test writes its inputs into its own temporary directory, runs a command, then checks the
 * exit code, the merged output and the files left behind. Because all tests share one runtime
 * copy, the runtime and template tests delete the folders they will create before running, so a
 * leftover cannot satisfy a check.
 */
package com.velrerix.tcruntime.instance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.velrerix.tcruntime.instance.Scripts.Result;
import com.velrerix.tcruntime.instance.internal.util.TcJavaVersionTester;

/** The admin commands, run from tcruntime-admin.sh, the quickstart and the Java version tester. */
class TcRuntimeAdminTest {

    /**
     * A fresh directory for each test; inputs, the fake bucket, logs and the quickstart instance
     * all live here.
     */
    @TempDir
    Path dir;

    /** A zip of the entries given as name, content pairs; a name ending in / is a directory. */
    private static byte[] zip(Path file, String... entries) throws Exception {
        // Every entry, directories included, is written with its content; directories are paired
        // with "" so the pairs stay aligned.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read after the try block, once closing the stream has written the zip's central
        // directory, so the bytes form a complete archive.
        return Files.readAllBytes(file);
    }

    /**
     * Reads a private static String of the downloader by reflection, so the fake bucket uses the
     * same bucket name, prefix and file-name start as the code under test.
     */
    private static String constant(String name) throws Exception {
        Field field = Class.forName("com.velrerix.tcruntime.instance.internal.getruntime.S3RuntimeDownloader").getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * The given options reach the launched JVM through JAVA_OPTS in the script's environment; ""
     * means none.
     */
    private Result admin(String javaOpts, String... args) throws Exception {
        ProcessBuilder builder = Scripts.builder("tcruntime-admin.sh", dir.toFile(), args);
        builder.environment().put("JAVA_OPTS", javaOpts);
        return Scripts.run(builder);
    }

    @Test
    void getRuntimeListsAndDownloadsTheRuntimesOfTheBucket() throws Exception {
        String version = "8.0.1.A.RELEASE";
        // The filesystem backend maps a bucket to a folder under its base directory, so this path
        // plays the bucket plus key prefix.
        Path bucket = Files.createDirectories(dir.resolve("s3/" + constant("S3_BUCKET_NAME") + "/" + constant("S3_PREFIX")));
        // a file beside the archive's top folder is kept as it is
        zip(bucket.resolve(constant("RUNTIME_STRING") + version + "-1.0.0.RELEASE.zip"), "runtime/", "", "runtime/tomcat-" + version + "/",
                "", "runtime/tomcat-" + version + "/RELEASE-NOTES", "runtime " + version, "tomcat-" + version + ".txt", "notes");
        // A port that was free when asked; s3proxy is told to listen on it.
        int port = Scripts.freePort();
        Path properties = dir.resolve("s3proxy.properties");
        Files.writeString(properties, String.join("\n", "s3proxy.endpoint=http://127.0.0.1:" + port, "s3proxy.authorization=none",
                "jclouds.provider=filesystem", "jclouds.filesystem.basedir=" + dir.resolve("s3")));
        // Output goes to a log file in the temporary directory, so an unread pipe cannot stall the
        // proxy.
        Process s3 = new ProcessBuilder("java", "-jar", "target/s3proxy.jar", "--properties", properties.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
        // The runtime's own folder after download: the archive's top runtime/ folder is stripped,
        // so runtime/tomcat-8.0.1.A.RELEASE/ ends up here.
        File installed = new File(Scripts.RUNTIME, "tomcat-" + version);
        try {
            // Waits for the proxy to listen: up to 120 tries, each up to 250 ms of connecting plus
            // 250 ms of sleep, roughly 30 to 60 seconds at most; if it never listens, the commands
            // below fail their exit checks.
            for (int i = 0; i < 120 && !accepts(port); i++) {
                Thread.sleep(250);
            }
            // Points the downloader at the local proxy; authorization is off there, so the key
            // pair only has to be present.
            String opts = "-Dtcruntime.s3.endpoint=http://127.0.0.1:" + port + " -Daws.accessKeyId=local -Daws.secretKey=local";
            Result list = admin(opts, "get-runtime");
            assertEquals(0, list.exit(), list.output());
            // The listing shows a header, a blank line, then each version indented by four spaces.
            assertTrue(list.output().contains("Available Runtimes for tc Server 1.0.x:\n\n    " + version + "\n"), list.output());

            // Removed first, so the file checked below must have come from this download.
            deleteTree(installed);
            Result download = admin(opts, "get-runtime", "-v", version);
            assertEquals(0, download.exit(), download.output());
            assertEquals("runtime " + version, Files.readString(installed.toPath().resolve("RELEASE-NOTES")));
            // The plain file at the archive's top level lands in the runtime folder itself, beside
            // the installed runtime.
            assertEquals("notes", Files.readString(Scripts.RUNTIME.toPath().resolve("tomcat-" + version + ".txt")));

            // A version absent from the bucket must end with exit code 1 and name the version in
            // the message.
            Result unknown = admin(opts, "get-runtime", "-v", "8.0.9.A.RELEASE");
            assertEquals(1, unknown.exit());
            assertTrue(unknown.output().contains("Unable to locate runtime version 8.0.9.A.RELEASE"), unknown.output());
        } finally {
            // The proxy is stopped and the downloaded runtime removed even when an assertion
            // fails, so the shared runtime copy is left without it.
            s3.destroy();
            deleteTree(installed);
        }
    }

    /**
     * True once a TCP connection to the port succeeds within 250 ms; any exception counts as not
     * listening yet.
     */
    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 250);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes depth first; listFiles gives null for a plain file or a missing path, so those are
     * simply deleted, and a failed or pointless delete is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    void getTemplateUnpacksATemplateFromAUrlOrAFile() throws Exception {
        byte[] served = zip(dir.resolve("served.zip"), "served-template/", "", "served-template/README.txt", "served");
        // Bound to port 0 on loopback, so the system picks a free port, read back through
        // getAddress() below; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/served.zip", exchange -> {
            // The exact length is sent, so the client gets a fixed-length body instead of chunks.
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        File templates = new File(Scripts.RUNTIME, "templates");
        try {
            // Removed first, so the README checked below must come from this download.
            deleteTree(new File(templates, "served-template"));
            Result fromUrl = admin("", "get-template", "http://127.0.0.1:" + server.getAddress().getPort() + "/served.zip");
            assertEquals(0, fromUrl.exit(), fromUrl.output());
            assertEquals("served", Files.readString(templates.toPath().resolve("served-template/README.txt")));
        } finally {
            // Stopped at once, with no grace period, even when the check fails.
            server.stop(0);
        }

        // a zip may hold files beside its template folder
        zip(dir.resolve("local.zip"), "local-template/", "", "local-template/README.txt", "local", "NOTICE", "notice");
        deleteTree(new File(templates, "local-template"));
        // With -f the argument is read as a local zip path instead of a URL.
        Result fromFile = admin("", "get-template", "-f", dir.resolve("local.zip").toString());
        assertEquals(0, fromFile.exit(), fromFile.output());
        assertEquals("local", Files.readString(templates.toPath().resolve("local-template/README.txt")));

        // A path that does not exist must end with exit code 1 and a message naming the file.
        Result missing = admin("", "get-template", "-f", dir.resolve("missing.zip").toString());
        assertEquals(1, missing.exit());
        assertTrue(missing.output().contains("missing.zip not found"), missing.output());

        // a file whose folder has no entry of its own cannot be written, and that is reported
        zip(dir.resolve("flat.zip"), "flat-template/", "", "flat-template/conf/server.xml", "<Server/>");
        deleteTree(new File(templates, "flat-template"));
        Result flat = admin("", "get-template", "-f", dir.resolve("flat.zip").toString());
        // Expected to fail with exit code 1 and without the success line.
        assertEquals(1, flat.exit(), flat.output());
        assertFalse(flat.output().contains("Successfully extracted"), flat.output());
        // Removes whatever the failed extraction left, so a later run starts clean.
        deleteTree(new File(templates, "flat-template"));
    }

    @Test
    void quickstartAnswersItsPromptsAndCreatesAndStartsAnInstanceWithHttpAndHttps() throws Exception {
        // Two free ports are given to the prompts, so the instance does not collide with anything
        // already listening.
        int http = Scripts.freePort();
        int https = Scripts.freePort();
        // Scripts.builder merges standard error into standard output, so every prompt arrives on
        // the one stream read below.
        Process process = Scripts.builder("tcruntime-instance.sh", dir.toFile(), "quickstart").start();
        StringBuilder output = new StringBuilder();
        // A prompt is seen only once its whole line has been read; each matched line gets one
        // answer line, flushed at once so the script can go on.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                Writer answers = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null;) {
                output.append(line).append('\n');
                // The first match wins: "name for the instance" gets "quick", "(Y/N)" gets "Y",
                // the two port prompts get the ports picked above, "Please enter a value" gets an
                // empty line, and any other line gets no answer.
                String answer = line.contains("directory to install") ? dir.toString()
                        : line.contains("name for the instance") ? "quick"
                        : line.contains("(Y/N)") ? "Y"
                        : line.contains("'bio.http.port'") ? String.valueOf(http)
                        : line.contains("'bio-ssl.https.port'") ? String.valueOf(https)
                        : line.contains("Please enter a value") ? "" : null;
                if (answer != null) {
                    answers.write(answer + "\n");
                    answers.flush();
                }
            }
        }
        // The output collected so far is the failure message, so a failed quickstart shows its
        // whole dialogue.
        assertEquals(0, process.waitFor(), output.toString());
        assertTrue(output.toString().contains("HTTP connector: http://0.0.0.0:" + http), output.toString());
        assertTrue(output.toString().contains("HTTPS connector: https://0.0.0.0:" + https), output.toString());
        String catalina = Files.readString(dir.resolve("quick/conf/catalina.properties"));
        // The ports given at the prompts must be written into catalina.properties as "name =
        // value".
        assertTrue(catalina.contains("bio.http.port = " + http) && catalina.contains("bio-ssl.https.port = " + https), catalina);
        assertTrue(Files.isRegularFile(dir.resolve("quick/conf/tcruntime.keystore")));
        // The temporary install folder next to the instance must be gone once quickstart finishes.
        assertFalse(Files.exists(dir.resolve("quick-install.tmp")));
        // The started instance is asked for its status through its own control script.
        ProcessBuilder ctl = new ProcessBuilder("sh", dir.resolve("quick/bin/tcruntime-ctl.sh").toString(), "status");
        try {
            assertTrue(Scripts.run(ctl).output().contains("Status: RUNNING"));
        } finally {
            // Element 2 of ["sh", script, "status"] is the action, so the same builder is reused
            // to stop the instance even when the status check fails.
            ctl.command().set(2, "stop");
            Scripts.run(ctl);
        }
    }

    /**
     * Runs the tester's main class from the runtime's lib/classes with the java found on the PATH,
     * the way the launcher scripts call it.
     */
    private static Result tester(String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("java", "-cp", new File(Scripts.RUNTIME, "lib/classes").getPath(),
                TcJavaVersionTester.class.getName());
        builder.command().addAll(java.util.Arrays.asList(args));
        return Scripts.run(builder.redirectErrorStream(true));
    }

    @Test
    void javaVersionTesterAnswersTheLauncherScripts() throws Exception {
        // Exit code 0 means the running Java meets the minimum, 1 means it is older; no current
        // Java is at 99.0.
        assertEquals(0, tester("--minVersion", "1.8").exit());
        assertEquals(1, tester("--minVersion", "99.0").exit());
        // The printed number is compared with the test JVM's own feature release, so the java on
        // the PATH must be that same release.
        assertEquals(String.valueOf(Runtime.version().feature()), tester("--getVersionAsInteger").output().trim());
    }
}
