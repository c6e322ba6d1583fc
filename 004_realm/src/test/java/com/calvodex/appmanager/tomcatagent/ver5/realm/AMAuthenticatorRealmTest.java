package com.calvodex.appmanager.tomcatagent.ver5.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The realm on an embedded Tomcat 9 (Engine "Catalina", naming on) with its DataSource on a
 * database of its own on the PostgreSQL that pg.url names, and a directory on 127.0.0.1.
 */
class AMAuthenticatorRealmTest {

    /**
     * Name of the test database. start drops and recreates it, and stop drops it, so an existing
     * database of this name on the server is lost.
     */
    static final String DB = "amrealm_test";
    static String dbUrl;
    static InMemoryDirectoryServer ldap;
    static Tomcat tomcat;
    static int port;

    /**
     * Read once when the class loads. SERVER_URL therefore keeps the original server URL after
     * start overwrites the pg.url property with dbUrl.
     */
    static final String SERVER_URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres");

    /**
     * User and password come from pg.user and pg.password, defaulting to postgres and an empty
     * string. The DataSource built in start reads the same properties.
     */
    static Connection db(String url) throws Exception {
        return DriverManager.getConnection(url, System.getProperty("pg.user", "postgres"), System.getProperty("pg.password", ""));
    }

    /**
     * Opens a fresh connection for each statement and binds the values as 1-based positional
     * parameters with setObject. The statement runs in the connection's default autocommit mode.
     */
    static void sql(String statement, Object... values) throws Exception {
        try (Connection c = db(dbUrl); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Hex digest of the salt followed by the password, two lower-case digits per byte, so 128
     * characters for SHA-512. alice's stored hash is made this way with salt NaCl.
     */
    static String sha512(String salt, String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest((salt + password).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = db(SERVER_URL); Statement s = c.createStatement()) {
            // The database name is a constant concatenated into the SQL, since a database name
            // cannot be a bind parameter.
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        // Everything up to and including the last slash is kept, and DB is appended.
        dbUrl = SERVER_URL.substring(0, SERVER_URL.lastIndexOf('/') + 1) + DB;
        // the application's own connections (AMConnectionPool) go to the test's database
        System.setProperty("pg.url", dbUrl);
        try (Connection c = db(dbUrl); Statement s = c.createStatement();
                InputStream schema = AMAuthenticatorRealm.class.getResourceAsStream("/am-realm-schema.sql")) {
            s.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking in the in-memory server. This lets the entries
        // below carry attributes such as memberOf without defining them.
        config.setSchema(null);
        // Listens on loopback with port 0 so a free port is chosen. getListenPort later writes
        // that port into the row for domain controller 1.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: uid=bob,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B",
                "userPassword: bobpw");
        ldap.add("dn: uid=carol,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
                "mail: carol@example.com", "userPassword: carolpw", "memberOf: cn=staff,dc=example,dc=com");
        ldap.add("dn: cn=staff,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=carol,dc=example,dc=com");
        ldap.startListening();

        // Stored passwords differ by user: admin has a bcrypt hash and alice a salted SHA-512
        // hash. dave's password is empty, and the tests expect him refused with an empty password
        // and with any other one.
        sql("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM) values (1,'admin',?,'bcrypt')",
                BCrypt.hashpw("adminpw", BCrypt.gensalt()));
        sql("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM,SALT) values (2,'alice',?,'SHA-512','NaCl')",
                sha512("NaCl", "secret"));
        sql("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM) values (3,'dave','','bcrypt')");
        sql("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM) values (4,'erin',?,'bcrypt')",
                BCrypt.hashpw("erinpw", BCrypt.gensalt()));
        // bob has no password or algorithm. His row is mapped below to controller 1 with his
        // directory DN.
        sql("insert into AM_UserPasswordTable (USERID,USERNAME) values (5,'bob')");
        sql("insert into AM_UserGroupTable values ('alice','ADMIN'),('alice','USERS'),('erin','OPERATOR'),('bob','OPERATOR')");
        // Controller 1 points at the in-memory directory's port, with base dc=example,dc=com.
        sql("insert into AM_DOMAINCONTROLLERS values (1,'example.com','127.0.0.1',?,'dc=example,dc=com','LDAP',0,0)",
                ldap.getListenPort());
        sql("insert into AM_DOMAINUSER_MAPPER values (5,1,'uid=bob,dc=example,dc=com')");
        // frank's directory does not answer; he has a local password as well
        int closed;
        // Binding port 0 and closing the socket gives a port where nothing listens, so controller
        // 2 refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        sql("insert into AM_DOMAINCONTROLLERS values (2,'down.example.com','127.0.0.1',?,'dc=example,dc=com','LDAP',0,0)", closed);
        sql("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM) values (6,'frank',?,'bcrypt')",
                BCrypt.hashpw("frankpw", BCrypt.gensalt()));
        sql("insert into AM_DOMAINUSER_MAPPER values (6,2,'uid=frank,dc=example,dc=com')");
        sql("insert into AM_UserGroupTable values ('frank','OPERATOR')");
        // Group 10, the directory group staff, maps to role OPERATOR. The next row ties it to
        // domain controller 1.
        sql("insert into AM_USERGROUP_CONFIG values (10,'staff','OPERATOR')");
        sql("insert into AM_DOMAINUSERGROUP_MAPPING values (10,1)");
        // The global config value that internalUsers uses as reportadmin's password.
        sql("insert into AM_GLOBALCONFIG values ('reportAdminPassword','reportpw')");
        // Ties user 4, erin, to business-hours id 7, which loginsOutsideBusinessHoursAreRefused
        // redefines.
        sql("insert into AM_USER_BUSINESSHOURSMAPPER values (4,7,1)");

        Path base = Files.createTempDirectory("tomcat");
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        // Port 0 lets Tomcat pick a free port; the real port is read after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Naming must be on so the global DataSource resource is created and can be found by its
        // name.
        tomcat.enableNaming();
        tomcat.getEngine().setName("Catalina");
        ContextResource dataSource = new ContextResource();
        dataSource.setName("jdbc/am");
        dataSource.setType("javax.sql.DataSource");
        dataSource.setAuth("Container");
        dataSource.setProperty("driverClassName", "org.postgresql.Driver");
        dataSource.setProperty("url", dbUrl);
        dataSource.setProperty("username", System.getProperty("pg.user", "postgres"));
        dataSource.setProperty("password", System.getProperty("pg.password", ""));
        tomcat.getServer().getGlobalNamingResources().addResource(dataSource);
        AMAuthenticatorRealm realm = new AMAuthenticatorRealm();
        realm.setDataSourceName("jdbc/am");
        // The realm sits on the engine, so it authenticates requests for every context. It finds
        // the DataSource by the global name added just above.
        tomcat.getEngine().setRealm(realm);

        Context ctx = tomcat.addContext("", base.toString());
        // BASIC login with realm name am lets login authenticate with a single Authorization
        // header on the first request.
        ctx.setLoginConfig(new LoginConfig("BASIC", "am", null, null));
        SecurityConstraint constraint = new SecurityConstraint();
        // Each role is both allowed by the constraint and declared as a security role of the
        // context.
        for (String role : new String[] {"ADMIN", "OPERATOR", "REPORTER", "USERS", "ENTERPRISEADMIN"}) {
            constraint.addAuthRole(role);
            ctx.addSecurityRole(role);
        }
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/*");
        constraint.addCollection(collection);
        ctx.addConstraint(constraint);
        // The authenticator valve is added by hand because addContext runs no configuration that
        // would install one from the login config.
        ctx.getPipeline().addValve(new BasicAuthenticator());
        Tomcat.addServlet(ctx, "whoami", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // getSimpleName shows the principal's concrete class, which the tests expect to be
                // APMUserPrincipal.
                GenericPrincipal user = (GenericPrincipal) req.getUserPrincipal();
                // TreeSet sorts the roles so the printed list is stable, for example [ADMIN,
                // USERS] for alice.
                resp.getWriter().print(user.getClass().getSimpleName() + " " + user.getName() + " "
                        + new TreeSet<>(java.util.List.of(user.getRoles())));
            }
        });
        ctx.addServletMappingDecoded("/", "whoami");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks let teardown go on when start failed partway.
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
        if (ldap != null) {
            ldap.shutDown(true);
        }
        try (Connection c = db(SERVER_URL); Statement s = c.createStatement()) {
            // WITH (FORCE) ends connections still open to the database, which would otherwise
            // block the drop.
            s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
        }
    }

    /**
     * Sends user:password in Base64 on the first request. For any status other than 200 it returns
     * the status as text, so a test compares either "401" or the servlet's body with one
     * assertEquals.
     */
    static String login(String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void localUsersLogInWithTheirGroupsAsRoles() throws Exception {
        assertEquals("APMUserPrincipal alice [ADMIN, USERS]", login("alice", "secret"));
        assertEquals("401", login("alice", "wrong"));
        // dave's stored password is empty, and both an empty and a non-empty attempt are refused.
        assertEquals("401", login("dave", ""));
        assertEquals("401", login("dave", "anything"));
    }

    @Test
    void directoryUsersBindWithTheirDn() throws Exception {
        // A name of the form 1\bob (one backslash) picks the domain controller by its id. bob then
        // binds with the DN from his mapper row.
        assertEquals("APMUserPrincipal bob [OPERATOR]", login("1\\bob", "bobpw"));
        assertEquals("401", login("1\\bob", "wrong"));
        // after another user's wrong password, a directory that does not answer falls back to the local password
        assertEquals("APMUserPrincipal frank [OPERATOR]", login("2\\frank", "frankpw"));

        // a first login of a user in an imported group stops at the licence's user cap
        assertEquals("401", login("1\\uid=carol,dc=example,dc=com", "carolpw"));
        // The refused login must not have left a local row for carol.
        try (Connection c = db(dbUrl); ResultSet rs = c.createStatement()
                .executeQuery("select count(*) from AM_UserPasswordTable where USERNAME='carol'")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void loginsAtTheSameTimeKeepTheirOwnNames() throws Exception {
        // Four threads run 40 interleaved logins for two users. Each response must carry its own
        // user's name and roles.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> alice = new ArrayList<>(), erin = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                alice.add(pool.submit(() -> login("alice", "secret")));
                erin.add(pool.submit(() -> login("erin", "erinpw")));
            }
            for (int i = 0; i < 20; i++) {
                assertEquals("APMUserPrincipal alice [ADMIN, USERS]", alice.get(i).get());
                assertEquals("APMUserPrincipal erin [OPERATOR]", erin.get(i).get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void internalUsers() throws Exception {
        // reportadmin's password is the reportAdminPassword global config value, and the principal
        // gets REPORTER. systemadmin_enterprise with an arbitrary key is refused.
        assertEquals("APMUserPrincipal reportadmin [REPORTER]", login("reportadmin", "reportpw"));
        assertEquals("401", login("reportadmin", "wrong"));
        assertEquals("401", login("systemadmin_enterprise", "any-key"));
    }

    @Test
    void loginsOutsideBusinessHoursAreRefused() throws Exception {
        assertEquals("APMUserPrincipal erin [OPERATOR]", login("erin", "erinpw"));
        // Turns the business-hours check on. The finally block deletes the row again, because the
        // other tests share this database.
        sql("insert into AM_GLOBALCONFIG values ('am.admin.usermgmt.businessHours.enabled','true')");
        try {
            LocalTime now = LocalTime.now();
            // The window for hours id 7 starts an hour from now, so the current time falls outside
            // it. Redefining it from LocalTime.MIN to LocalTime.MAX then covers the whole day.
            AMThresholdApplier.defineBusinessHours(7, now.plusHours(1), now.plusHours(2));
            assertEquals("401", login("erin", "erinpw"));
            AMThresholdApplier.defineBusinessHours(7, LocalTime.MIN, LocalTime.MAX);
            assertEquals("APMUserPrincipal erin [OPERATOR]", login("erin", "erinpw"));
        } finally {
            sql("delete from AM_GLOBALCONFIG where NAME='am.admin.usermgmt.businessHours.enabled'");
        }
    }
}
