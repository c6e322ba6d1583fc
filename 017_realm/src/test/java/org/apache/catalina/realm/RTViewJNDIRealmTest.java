/*
 * Runs an in-memory LDAP directory and an embedded Tomcat whose engine uses RTViewJNDIRealm. Every
 * path of the root context sits behind BASIC login and the admins role, and one servlet prints the
 * logged-in user's roles, sorted. The realm binds as the manager, forms the user's DN from the
 * pattern, and finds groups whose member is that DN, taking their cn as roles. Both tests log in
 * over HTTP and share the server built once in start: one writes a role file under
 * CATALINA_HOME/conf and deletes it in finally, so the other test sees no file.
 */
package org.apache.catalina.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** CATALINA_HOME is set by the surefire configuration; the tests write and remove its role file. */
class RTViewJNDIRealmTest {

    static InMemoryDirectoryServer ldap;
    static Tomcat tomcat;
    static int port;
    /**
     * Resolved once, when the class loads; if CATALINA_HOME is not set, Path.of gets null and
     * throws, so the class fails to initialize.
     */
    static final Path roleFile = Path.of(System.getenv("CATALINA_HOME"), "conf", "rtview-roles.txt");

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=manager", "managerpw");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice", "sn: A", "userPassword: secret");
        ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                "member: uid=alice,ou=people,dc=example,dc=com");
        ldap.startListening();

        RTViewJNDIRealm realm = new RTViewJNDIRealm();
        realm.setConnectionURL("ldap://127.0.0.1:" + ldap.getListenPort());
        realm.setConnectionName("cn=manager");
        realm.setConnectionPassword("managerpw");
        realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
        realm.setRoleBase("ou=groups,dc=example,dc=com");
        realm.setRoleName("cn");
        realm.setRoleSearch("(member={0})");

        Path base = Files.createTempDirectory("tomcat");
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(0);
        // The connector listens on loopback only, with port 0, and the real port is read back
        // after start.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getEngine().setRealm(realm);
        Context ctx = tomcat.addContext("", base.toString());
        ctx.setLoginConfig(new LoginConfig("BASIC", "test", null, null));
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        // Only a user holding admins passes the constraint, and the context declares that role.
        constraint.addAuthRole("admins");
        ctx.addSecurityRole("admins");
        constraint.addCollection(collection);
        ctx.addConstraint(constraint);
        // The BasicAuthenticator valve reads the Authorization header and checks it through the
        // engine's realm before the servlet runs.
        ctx.getPipeline().addValve(new BasicAuthenticator());
        Tomcat.addServlet(ctx, "roles", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                GenericPrincipal user = (GenericPrincipal) req.getUserPrincipal();
                // A TreeSet sorts the roles, so the printed set has a fixed order, such as
                // [admins, ops, rtvadmin, viewer].
                resp.getWriter().print(new TreeSet<>(java.util.List.of(user.getRoles())));
            }
        });
        ctx.addServletMappingDecoded("/", "roles");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        ldap.shutDown(true);
    }

    /**
     * Sends the credentials up front as a Basic header. Any status other than 200 comes back as
     * its number, so a refused login reads as "401".
     */
    private static String login(String user, String password) throws IOException {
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
    void rolesFromTheFileJoinTheDirectoryRoles() throws Exception {
        Files.createDirectories(roleFile.getParent());
        // Each line maps a comma-separated role list to a name. ops and viewer go with the admins
        // group name, rtvadmin with the user's own DN, and nobody with a group the user is not in.
        // The expected set shows the first two lines add roles, while the comment line and the
        // last line add none.
        Files.writeString(roleFile, "# roles\nops,viewer:admins\nrtvadmin:uid=alice,ou=people,dc=example,dc=com\n"
                + "nobody:cn=others\n");
        try {
            assertEquals("[admins, ops, rtvadmin, viewer]", login("alice", "secret"));
        } finally {
            Files.delete(roleFile);
        }
    }

    @Test
    void withoutARoleFileOnlyDirectoryRolesAndAWrongPasswordIsRefused() throws Exception {
        // With no role file, only the directory group is left as a role.
        assertEquals("[admins]", login("alice", "secret"));
        // The realm refuses the wrong password, so BASIC login answers 401 and the servlet never
        // runs.
        assertEquals("401", login("alice", "wrong"));
    }
}
