/*
 * Runs the bootstrap in separate JVMs, each working from a temporary copy of the sample install,
 * and checks it from outside. The tests cover starting, serving the sample page, stopping from a
 * second process, the startd and stopd pair a service wrapper uses, configtest, unknown commands,
 * connector lookup, refusal to start on an outdated database, the upgrade chain that brings it
 * current, and the server info text. Each test calls install() first, which sets the two ports the
 * helpers read. java() launches a child in the install directory, and finish() turns it into its
 * exit code followed by its output.
 */
package org.apache.catalina.startup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.seltavio.common.progress.IProgressMeter;
import com.seltavio.mailexpress.common.CryptHelper;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.upgrade.PropertiesUpgradeEnvironment;
import com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor;

/** Runs the bootstrap as a user would, in its own JVM, from a copy of the sample install. */
class MailExpressServerTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterward.
     */
    @TempDir
    Path install;

    int httpPort;
    int shutdownPort;

    /**
     * Binds to port zero and releases the port at once, returning a number that was free at that
     * moment.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Copies the sample install and gives its server.xml free ports. */
    Path install() throws IOException {
        Path sample = Path.of("sample");
        try (var files = Files.walk(sample)) {
            // The walk visits parents before children, so directories exist before files are
            // copied into them; files already present are left as they are.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = install.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.copy(p, target);
                }
            }
        }
        httpPort = freePort();
        shutdownPort = freePort();
        Path serverXml = install.resolve("conf/server.xml");
        // Plain text replacement changes every occurrence of 8080 and 8005 in the file, not just
        // the port attributes.
        Files.writeString(serverXml, Files.readString(serverXml).replace("8080", String.valueOf(httpPort))
                .replace("8005", String.valueOf(shutdownPort)));
        return install;
    }

    Process java(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // jdk.opens must hold space-separated JVM options for the children; if it is unset,
        // getProperty returns null and split throws.
        command.addAll(List.of(System.getProperty("jdk.opens").split(" ")));
        command.addAll(List.of("-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Stderr is merged so that finish() reads one stream; relative paths such as
        // conf/server.xml resolve inside the install.
        return new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true).start();
    }

    /** Runs to the end and returns the exit code and the output. */
    static String finish(Process p) throws Exception {
        // The output is read to its end before waiting, so a child that fills the pipe cannot
        // stall. The result looks like "0\n...", which the tests match with startsWith.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + "\n" + output;
    }

    static String page(int port) throws Exception {
        // Polls a TCP connect up to 300 times, 100 ms apart, about 30 seconds in all; if it never
        // connects, the request below throws.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the server, checks its page, stops it from a second process; both exit with SUCCESS. */
    void startServeAndStop() throws Exception {
        // The server child keeps running; its output is only read by finish once it exits.
        Process server = java(MailExpressServer.class.getName(), "start");
        assertTrue(page(httpPort).contains("MailExpress Server sample"));
        // The stop child must exit 0, and that stop must make the first process exit with
        // SUCCESS's ordinal.
        assertTrue(finish(java(MailExpressServer.class.getName(), "stop")).startsWith("0\n"));
        assertTrue(finish(server).startsWith(MailExpressServer.ExitCode.SUCCESS.ordinal() + "\n"));
    }

    @Test
    void startServesTheInstallAndStopFromASecondProcessEndsIt() throws Exception {
        install();
        startServeAndStop();
        // A start leaves a logs directory and writes the log configuration into conf.
        assertTrue(Files.isDirectory(install.resolve("logs")));
        assertTrue(Files.isRegularFile(install.resolve("conf/MailExpressServerLogConfig.xml")));
    }

    /** The service wrapper's part: startd, then stopd once a line comes in, in one JVM. */
    public static class Wrapper {
        public static void main(String[] args) throws Exception {
            // startd has to return with the server still running, or the read below and stopd are
            // never reached.
            MailExpressServer.main(new String[] {"startd"});
            // Blocks until the test writes a byte to this process's standard input.
            System.in.read();
            MailExpressServer.main(new String[] {"stopd"});
        }
    }

    @Test
    void startdReturnsToTheWrapperWithTheServerRunningAndStopdEndsIt() throws Exception {
        install();
        Process wrapper = java(Wrapper.class.getName());
        assertTrue(page(httpPort).contains("MailExpress Server sample"));
        // Flushing pushes the newline through the pipe, which wakes the wrapper's read.
        wrapper.getOutputStream().write('\n');
        wrapper.getOutputStream().flush();
        String output = finish(wrapper);
        assertTrue(output.startsWith("0\n") && output.contains("MailExpress Server stopped."), output);
    }

    @Test
    void configtestAndUnknownCommands() throws Exception {
        install();
        assertTrue(finish(java(MailExpressServer.class.getName(), "configtest")).startsWith("0\n"));
        String unknown = finish(java(MailExpressServer.class.getName(), "bogus"));
        assertTrue(unknown.contains("command \"bogus\" does not exist"), unknown);
        // stopd with no server started: the reflected stop's own error is logged and GENERAL_ERROR returned
        String stopd = finish(java(MailExpressServer.class.getName(), "stopd"));
        assertTrue(stopd.startsWith(MailExpressServer.ExitCode.GENERAL_ERROR.ordinal() + "\n") && stopd.contains("NullPointerException"), stopd);
        // Without server.xml, configtest has to report FAILED_INITIALIZATION.
        Files.delete(install.resolve("conf/server.xml"));
        assertTrue(finish(java(MailExpressServer.class.getName(), "configtest"))
                .startsWith(MailExpressServer.ExitCode.FAILED_INITIALIZATION.ordinal() + "\n"));
    }

    @Test
    void checkConnectorKnowsTheStartedConnector() throws Exception {
        install();
        // Nothing listens on this port, so checkConnector should answer false for it.
        int unused = freePort();
        Process driver = java(ConnectorCheckDriver.class.getName(), String.valueOf(httpPort), String.valueOf(unused));
        assertTrue(page(httpPort).contains("MailExpress Server sample"));
        // The driver is only awaited after the stop, because the server it started runs inside its
        // JVM.
        assertTrue(finish(java(MailExpressServer.class.getName(), "stop")).startsWith("0\n"));
        String output = finish(driver);
        assertTrue(output.contains("CHECK " + httpPort + " true"), output);
        assertTrue(output.contains("CHECK " + unused + " false"), output);
    }

    @Test
    void startupWaitsForTheDatabaseUpgrade() throws Exception {
        install();
        String server = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres");
        String user = System.getProperty("pg.user", "postgres");
        String password = System.getProperty("pg.password", "");
        String url = server.substring(0, server.lastIndexOf('/') + 1) + "mes_test";
        try (Connection c = DriverManager.getConnection(server, user, password); Statement s = c.createStatement()) {
            // WITH (FORCE) ends any sessions left over, so a database from an earlier run can
            // still be dropped.
            s.execute("DROP DATABASE IF EXISTS mes_test WITH (FORCE)");
            s.execute("CREATE DATABASE mes_test");
        }
        try {
            try (Connection c = DriverManager.getConnection(url, user, password)) {
                // Seeds the version table at 1.0 in schema public, an old state the server has to
                // refuse.
                PersistentStorageVersion.setDatabaseVersion(c, "postgresql", new PersistentStorageVersion("1.0"), "public");
            }
            Path classes = Files.createDirectories(install.resolve("webapps/ROOT/WEB-INF/classes"));
            File jdbc = Files.writeString(classes.resolve("jdbc.properties"),
                    "url=" + url + "\nusername=" + user + "\npassword=" + password + "\n").toFile();

            // The database is at 1.0, not the required version, so start must fail during
            // initialization.
            String refused = finish(java(MailExpressServer.class.getName(), "start"));
            assertTrue(refused.startsWith(MailExpressServer.ExitCode.FAILED_INITIALIZATION.ordinal() + "\n"), refused);
            assertTrue(refused.contains("Persistent storage is not in a valid state"), refused);

            // steps[0] records the last maximum passed to initialize and steps[1] counts
            // increments; an array lets the anonymous class change them.
            int[] steps = new int[2];
            IProgressMeter meter = new IProgressMeter() {
                public void initialize(int min, int max) {
                    steps[0] = max;
                }

                public void setMessage(String message) {
                }

                public void increment() {
                    steps[1]++;
                }
            };
            // up to the License table, then License rows, then the rest of the chain
            try (PropertiesUpgradeEnvironment env = new PropertiesUpgradeEnvironment(jdbc, new PersistentStorageVersion("20.0"))) {
                UpgradeProcessor.upgrade(env, meter);
                // The chain from 1.0 to 20.0 announces 19 steps and then completes all 19.
                assertArrayEquals(new int[] {19, 19}, steps);
                // These two rows give the later steps existing license data to convert.
                env.getConnection().createStatement().execute("INSERT INTO License (identifier, crux) VALUES (1, 'crux-one'), (2, 'crux-two')");
            }
            // The counter is reset because the meter is reused; initialize only overwrites the
            // maximum.
            steps[1] = 0;
            // This environment starts from whatever version the first pass stored and ends at the
            // required version.
            try (PropertiesUpgradeEnvironment env = new PropertiesUpgradeEnvironment(jdbc)) {
                UpgradeProcessor.upgrade(env, meter);
                assertArrayEquals(new int[] {74, 74}, steps);
                try (ResultSet rs = env.getConnection().createStatement().executeQuery(
                        "SELECT crux, licenseFormat FROM License ORDER BY identifier")) {
                    while (rs.next()) {
                        // CryptHelper is deterministic, so each row's licenseFormat must equal
                        // "false" encrypted under that row's crux with the label
                        // FloatingCountFormat.
                        assertEquals(new CryptHelper(rs.getString(1)).encrypt("false", "FloatingCountFormat"), rs.getString(2));
                    }
                }
                assertEquals(UpgradeProcessor.getRequiredVersion(),
                        PersistentStorageVersion.getDatabaseVersion(env.getConnection(), "public"));
            }
            // With the database now current, the same start that was refused must succeed.
            startServeAndStop();
        } finally {
            // The scratch database is dropped even when an assertion above fails.
            try (Connection c = DriverManager.getConnection(server, user, password); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS mes_test WITH (FORCE)");
            }
        }
    }

    @Test
    void serverInfoReportsItsOwnOrTomcatsInfo() throws Exception {
        install();
        String log4j = "-Dlog4j.configuration=org/apache/catalina/startup/MailExpressServerLogConfig.xml";
        String info = "org.apache.catalina.util.ServerInfo";
        // Three runs check three cases: the default name, an override through gsb.server.info, and
        // Tomcat's own text when gsb.info.type is tomcat.
        assertTrue(finish(java(log4j, info)).contains("Server version: MailExpress Server\n"));
        assertTrue(finish(java(log4j, "-Dgsb.server.info=Custom/9", info)).contains("Server version: Custom/9\n"));
        assertTrue(finish(java(log4j, "-Dgsb.info.type=tomcat", info)).contains("Server version: Apache Tomcat/7.0.64\n"));
    }
}
