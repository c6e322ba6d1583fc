/*
 * Drives the instance script end to end, each test in its own temporary directory: it creates
 * instances through Scripts.instance, then checks the exit code, the printed output and the files
 * written under the instance. Tests that start Tomcat use the instance's own bin/tcruntime-ctl.sh
 * and stop it in a finally block, so a failed assertion does not leave a server holding the port.
 * The helpers read instance files relative to the temporary directory and poll a URL until the
 * started server replies.
 */
package com.velrerix.tcruntime.instance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velrerix.tcruntime.instance.Scripts.Result;

/** The instance commands, run from tcruntime-instance.sh in a directory that holds the instances. */
class TcRuntimeInstanceTest {

    /**
     * JUnit supplies a new empty directory per test; the script runs with it as its working
     * directory, so instance names resolve beneath it.
     */
    @TempDir
    Path dir;

    private File cwd() {
        return dir.toFile();
    }

    private String read(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    /**
     * Creates an instance from the bio template with its HTTP port set as a property, and fails
     * the test with the script's output when the exit code is not 0.
     */
    private Result createBio(String name, int port) throws Exception {
        Result result = Scripts.instance(cwd(), "create", "-t", "bio", "-p", "bio.http.port=" + port, name);
        assertEquals(0, result.exit(), result.output());
        return result;
    }

    /**
     * Error output is merged into standard output, so Result carries both.
     */
    private Result ctl(String name, String command) throws Exception {
        return Scripts.run(new ProcessBuilder("sh", dir.resolve(name + "/bin/tcruntime-ctl.sh").toString(), command)
                .redirectErrorStream(true));
    }

    /** The response code of the first answer within 60 seconds. */
    private static int answer(String url) throws Exception {
        // 120 tries with a 500 ms pause after each refused connection make the 60 seconds; an
        // IOException means nothing is listening yet, while any HTTP status, even an error code,
        // ends the wait.
        for (int i = 0; i < 120; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                return connection.getResponseCode();
            } catch (java.io.IOException notYet) {
                Thread.sleep(500);
            }
        }
        // fail always throws; its generic return type lets the call stand as the method's result.
        return fail("no answer from " + url);
    }

    private static String body(String url) throws Exception {
        assertEquals(200, answer(url));
        try (var in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    void createMakesAnInstanceWhoseTomcatServesItsPagesAndRefusesASecondCreateWithoutForce() throws Exception {
        int port = Scripts.freePort();
        // versions are ordered as versions: 8.5.100 is the latest
        new File(Scripts.RUNTIME, "tomcat-8.5.99").mkdirs();
        Result created = createBio("myinst", port);
        assertTrue(created.output().contains("HTTP connector: http://0.0.0.0:" + port), created.output());
        for (String marker : new String[] {".tc-runtime-instance", "bin/setenv.sh", "bin/tcruntime-ctl.sh"}) {
            assertTrue(Files.isRegularFile(dir.resolve("myinst/" + marker)), marker);
        }
        assertEquals("separate", read("myinst/.layout"));
        // 8.5.100 wins over the 8.5.99 directory made above because 100 > 99 as numbers; comparing
        // the strings character by character would have picked 8.5.99.
        assertEquals("8.5.100", read("myinst/conf/tomcat.version"));
        assertTrue(read("myinst/bin/setenv.sh").contains("JVM_OPTS=\"-Xmx512M\""));
        assertTrue(read("myinst/README.txt").contains("Template: bio"));
        assertTrue(read("myinst/logs/tcruntime-instance.log").contains("ran with arguments: create -t bio"));
        // The JSP computes 6 * 7 on the server, so reading "42" shows Tomcat compiled and ran it
        // rather than sending the source.
        Files.createDirectories(dir.resolve("myinst/webapps/ROOT"));
        Files.writeString(dir.resolve("myinst/webapps/ROOT/index.jsp"), "<%= 6 * 7 %>");
        Files.writeString(dir.resolve("myinst/webapps/ROOT/page.html"), "<p>page</p>");
        try {
            assertEquals(0, ctl("myinst", "start").exit());
            assertEquals("42", body("http://127.0.0.1:" + port + "/").trim());
            assertEquals("<p>page</p>", body("http://127.0.0.1:" + port + "/page.html"));
        } finally {
            ctl("myinst", "stop");
        }

        // A second create of the same name exits 1; with --force it succeeds, even without -t.
        Result again = Scripts.instance(cwd(), "create", "-t", "bio", "myinst");
        assertEquals(1, again.exit());
        assertTrue(again.output().contains("Specify --force to overwrite"), again.output());
        assertEquals(0, Scripts.instance(cwd(), "create", "--force", "-p", "bio.http.port=" + port, "myinst").exit());
    }

    @Test
    void createFromADescriptorMakesACombinedInstanceServingHttps() throws Exception {
        int port = Scripts.freePort();
        // The HTTPS port goes into its own file, which the descriptor lists as properties-file.1
        // beside template.1.
        Files.writeString(dir.resolve("ports.properties"), "bio-ssl.https.port=" + port + "\n");
        Files.writeString(dir.resolve("secure.properties"), String.join("\n", "name=secure", "layout=combined", "version=8.5.100",
                "java-home=" + System.getProperty("java.home"), "template.1=bio-ssl", "properties-file.1=" + dir.resolve("ports.properties"),
                "instance-directory=" + dir));
        Result created = Scripts.instance(cwd(), "create", dir.resolve("secure.properties").toString());
        assertEquals(0, created.exit(), created.output());
        assertTrue(Files.isRegularFile(dir.resolve("secure/lib/catalina.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("secure/conf/tcruntime.keystore")));

        // Accepting any certificate and any host name lets the HTTPS check succeed with the
        // instance's keystore; the two setDefault calls change every later HttpsURLConnection in
        // this JVM.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        try {
            assertEquals(0, ctl("secure", "start").exit());
            assertEquals(200, answer("https://127.0.0.1:" + port + "/"));
        } finally {
            ctl("secure", "stop");
        }
    }

    @Test
    void listShowsEachInstanceWithItsStatus() throws Exception {
        createBio("one", Scripts.freePort());
        Result list = Scripts.instance(cwd(), "list");
        assertEquals(0, list.exit(), list.output());
        assertTrue(list.output().contains("one Info:\n    Status: NOT RUNNING"), list.output());
        // Plain list omits CATALINA_HOME; only -v prints it, pointing at the runtime's
        // tomcat-8.5.100 directory.
        assertFalse(list.output().contains("CATALINA_HOME"));
        assertTrue(Scripts.instance(cwd(), "list", "-v").output().contains("CATALINA_HOME: " + Scripts.RUNTIME + "/tomcat-8.5.100"));
    }

    @Test
    void modifyVersionPinsAndUnpinsAndReportsWhatItCannotDo() throws Exception {
        new File(Scripts.RUNTIME, "tomcat-8.5.0").mkdirs();
        createBio("pinned", Scripts.freePort());
        assertEquals(0, Scripts.instance(cwd(), "modify-version", "-v", "8.5.0", "pinned").exit());
        assertEquals("8.5.0", read("pinned/conf/tomcat.version"));
        // Without -v, modify-version unpins the instance by deleting conf/tomcat.version.
        assertEquals(0, Scripts.instance(cwd(), "modify-version", "pinned").exit());
        assertFalse(Files.exists(dir.resolve("pinned/conf/tomcat.version")));

        // 6.0.1 has no directory under the runtime, so it is refused; after .layout is rewritten
        // to combined, even the installed 8.5.0 is refused.
        Result unknown = Scripts.instance(cwd(), "modify-version", "-v", "6.0.1", "pinned");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.output().contains("Version '6.0.1' is not a valid version"), unknown.output());
        Files.writeString(dir.resolve("pinned/.layout"), "combined");
        Result combined = Scripts.instance(cwd(), "modify-version", "-v", "8.5.0", "pinned");
        assertEquals(1, combined.exit());
        assertTrue(combined.output().contains("uses a combined layout"), combined.output());
    }

    @Test
    void applyTemplateAddsATemplateOnceAndRollsBackOnFailure() throws Exception {
        int port = Scripts.freePort();
        createBio("applied", port);
        // a user's own variable whose name begins with a managed one survives the update
        Files.writeString(dir.resolve("applied/bin/setenv.sh"), "JVM_OPTS_EXTRA=\"-Dkept=1\"\n", StandardOpenOption.APPEND);
        Result applied = Scripts.instance(cwd(), "apply-template", "-t", "bio-ssl", "-p", "bio-ssl.https.port=" + port, "applied");
        assertEquals(0, applied.exit(), applied.output());
        assertTrue(read("applied/conf/server.xml").contains("port=\"${bio-ssl.https.port}\""));
        assertTrue(read("applied/conf/catalina.properties").contains("bio-ssl.https.port = " + port));
        String setenv = read("applied/bin/setenv.sh");
        // Splitting on "\nJVM_OPTS=" gives 2 pieces only when exactly one line starts with
        // JVM_OPTS=; JVM_OPTS_EXTRA does not match because "_" follows the name, so the user's
        // line survives and the managed one is not doubled.
        assertTrue(setenv.contains("JVM_OPTS_EXTRA=\"-Dkept=1\"") && setenv.split("\nJVM_OPTS=").length == 2, setenv);
        // The files changed by apply-template are first copied under backup/apply-template; the
        // first listed entry must hold conf/server.xml.
        try (var backups = Files.list(dir.resolve("applied/backup/apply-template"))) {
            assertTrue(Files.isRegularFile(backups.findFirst().get().resolve("conf/server.xml")));
        }
        Result twice = Scripts.instance(cwd(), "apply-template", "-t", "bio-ssl", "applied");
        assertEquals(1, twice.exit());
        assertTrue(twice.output().contains("has already been applied"), twice.output());

        // A template made on the spot whose fragment needs ${path}, which no option supplies, so
        // applying it must fail and restore catalina.properties as captured before.
        Path template = Files.createDirectories(Scripts.RUNTIME.toPath().resolve("templates/needs-value/conf"));
        Files.writeString(template.resolve("catalina-fragment.properties"), "needs-value.path=${path}\n");
        // 4000 random bytes make a file that is not text; assertArrayEquals later shows it was
        // copied unchanged.
        byte[] binary = new byte[4000];
        new java.util.Random(7).nextBytes(binary);
        Files.write(template.resolve("data.bin"), binary);
        String before = read("applied/conf/catalina.properties");
        Result failed = Scripts.instance(cwd(), "apply-template", "-t", "needs-value", "applied");
        assertEquals(1, failed.exit());
        assertTrue(failed.output().contains("Reverting to previous configuration"), failed.output());
        assertEquals(before, read("applied/conf/catalina.properties"));
        // With --ignore-missing-property-placeholders the same template applies, and the
        // unresolved value is written as a placeholder named after its own key, needs-value.path.
        assertEquals(0, Scripts.instance(cwd(), "apply-template", "--ignore-missing-property-placeholders", "-t", "needs-value",
                "applied").exit());
        assertTrue(read("applied/conf/catalina.properties").contains("needs-value.path = ${needs-value.path}"));
        assertArrayEquals(binary, Files.readAllBytes(dir.resolve("applied/conf/data.bin")));
    }

    @Test
    void upgradeRewritesTheControlScriptAndPinsTheVersion() throws Exception {
        createBio("old", Scripts.freePort());
        // The control script is overwritten with a single comment line, so upgrade must rewrite
        // it; the new one names the runtime in RUNTIME_DIR, and -v writes the pin again after it
        // is deleted.
        Files.writeString(dir.resolve("old/bin/tcruntime-ctl.sh"), "# an older control script\n");
        Files.writeString(dir.resolve("old/conf/tomcat.version"), "8.5.100\n");
        Result upgraded = Scripts.instance(cwd(), "upgrade", dir.resolve("old").toString());
        assertEquals(0, upgraded.exit(), upgraded.output());
        assertTrue(read("old/bin/tcruntime-ctl.sh").contains("RUNTIME_DIR=\"" + Scripts.RUNTIME + "\""));
        Files.delete(dir.resolve("old/conf/tomcat.version"));
        assertEquals(0, Scripts.instance(cwd(), "upgrade", "-v", "8.5.100", dir.resolve("old").toString()).exit());
        assertEquals("8.5.100", read("old/conf/tomcat.version"));
    }

    @Test
    void helpPrintsTheUsageAndBadOptionsExitWithOne() throws Exception {
        // help alone lists the commands; help create and create --help both start with the create
        // usage, and an unknown option exits 1 with that usage in the output.
        Result help = Scripts.instance(cwd(), "help");
        assertEquals(0, help.exit());
        assertTrue(help.output().contains("modify-version   Modify the version of Tomcat"), help.output());
        String usage = "usage: tcruntime-instance.sh create [OPTIONS]";
        assertTrue(Scripts.instance(cwd(), "help", "create").output().startsWith(usage));
        assertTrue(Scripts.instance(cwd(), "create", "--help").output().startsWith(usage));
        Result bad = Scripts.instance(cwd(), "create", "--no-such-option", "x");
        assertEquals(1, bad.exit());
        assertTrue(bad.output().contains(usage), bad.output());
    }
}
