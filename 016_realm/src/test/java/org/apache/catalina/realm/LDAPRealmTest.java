/*
 * Runs an in-memory LDAP directory on the loopback address with a plain and an ldaps listener,
 * seeded with a base entry, people and groups units, two users and one group. It checks
 * LDAPRealm's logins and roles through start, authenticate, hasRole and stop. start first makes a
 * self-signed server key with keytool, plus a JKS trust store holding its certificate; only the
 * ldaps test gives that store to a realm. Each test builds a realm with the realm helper and sets
 * the options under test. It must start the realm before authenticating and stop it afterwards, as
 * assertLogins does in finally.
 */
package org.apache.catalina.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.time.Duration;

import org.apache.catalina.LifecycleException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/** The realm as Tomcat 4.1 calls it, against a directory on 127.0.0.1 (plain and ldaps). */
class LDAPRealmTest {

    static InMemoryDirectoryServer ldap;
    static Path dir;
    static Path trustStore;

    /**
     * Runs the JDK's keytool with the given arguments, sharing this process's console, and fails
     * unless it exits with 0.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("ldaprealm");
        String keys = dir.resolve("server.jks").toString();
        keytool("-genkeypair", "-keystore", keys, "-storetype", "JKS", "-storepass", "serverpw", "-keypass",
                "serverpw", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2");
        keytool("-exportcert", "-keystore", keys, "-storepass", "serverpw", "-alias", "server",
                "-file", dir.resolve("server.cer").toString());
        // mixed case in the file name and the password: neither may be lowercased
        trustStore = dir.resolve("Trust-Store.JKS");
        keytool("-importcert", "-noprompt", "-keystore", trustStore.toString(), "-storetype", "JKS",
                "-storepass", "ChangeIt", "-alias", "server", "-file", dir.resolve("server.cer").toString());

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=manager", "managerpw");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Each listener binds port 0 and so gets its own free port; realm later asks for the
        // actual port by listener name.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0,
                        new SSLUtil(new KeyStoreKeyManager(keys, "serverpw".toCharArray(), "JKS", "server"), null)
                                .createSSLServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice", "sn: A", "userPassword: secret", "employeeType: admin", "employeeType: dev");
        // The user's DN carries the comma escaped with a backslash, while its uid attribute holds
        // the plain name that the login uses.
        ldap.add("dn: uid=smith\\, j,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: smith, j",
                "cn: J Smith", "sn: Smith", "userPassword: secret");
        // The group lists the first user's full DN as a member, which the list-mode role search
        // matches.
        ldap.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=alice,ou=people,dc=example,dc=com");
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        ldap.shutDown(true);
    }

    /**
     * Builds a realm for the named listener and connection type. It binds as the manager and finds
     * users by searching the people unit with (uid={0}); the pool holds between one and two
     * connections.
     */
    private static LDAPRealm realm(String listener) {
        LDAPRealm realm = new LDAPRealm();
        realm.setConnectionHost("127.0.0.1");
        realm.setConnectionPort(ldap.getListenPort(listener));
        realm.setConnectionType(listener);
        realm.setConnectionName("cn=manager");
        realm.setConnectionPassword("managerpw");
        realm.setSearchRoot("ou=people,dc=example,dc=com");
        realm.setUserPattern("(uid={0})");
        realm.setPoolMin(1);
        realm.setPoolMax(2);
        return realm;
    }

    /**
     * Runs the shared login checks: the right password gives a principal named after the login,
     * and a wrong password, an empty password or an unknown user each give null.
     */
    private static void assertLogins(LDAPRealm realm) throws LifecycleException {
        realm.start();
        try {
            Principal alice = realm.authenticate("alice", "secret");
            assertEquals("alice", alice.getName());
            assertNull(realm.authenticate("alice", "wrong"));
            assertNull(realm.authenticate("alice", ""));
            assertNull(realm.authenticate("nobody", "secret"));
            // a name with a comma, which a DN must escape
            assertEquals("smith, j", realm.authenticate("smith, j", "secret").getName());
            // a failed login leaves the pooled connections usable
            assertNotNull(realm.authenticate("alice", "secret"));
        } finally {
            realm.stop();
        }
    }

    @Test
    void usersAreFoundBySearchOrDnAndCheckedByBindOrCompare() throws Exception {
        assertLogins(realm("ldap"));

        // a login that fails with an exception (no password at all) still gives its connection back
        LDAPRealm noPassword = realm("ldap");
        noPassword.start();
        try {
            // The loop runs three failing logins, one more than the pool maximum of two, so a
            // connection kept by a failure would leave the final login waiting. The preemptive
            // timeout turns such a wait into a test failure.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                for (int i = 0; i < 3; i++) {
                    assertThrows(NullPointerException.class, () -> noPassword.authenticate("alice", (String) null));
                }
                assertNotNull(noPassword.authenticate("alice", "secret"));
            });
        } finally {
            noPassword.stop();
        }

        LDAPRealm buildDn = realm("ldap");
        // With buildDN the pattern is a full DN with the name filled in, so no search runs before
        // the check.
        buildDn.setSearchType("buildDN");
        buildDn.setUserPattern("uid={0},ou=people,dc=example,dc=com");
        assertLogins(buildDn);

        LDAPRealm digest = realm("ldap");
        // digest together with the userPassword attribute covers the compare way of checking
        // passwords that the test name gives, beside the bind used by the other realms.
        digest.setAuthType("digest");
        digest.setUserPassword("userPassword");
        assertLogins(digest);
    }

    @Test
    void rolesComeFromTheUserAttributeOrARoleSearch() throws Exception {
        LDAPRealm userRoles = realm("ldap");
        userRoles.setRoleName("employeeType");
        // Adds one role built from the format: {0} becomes the user's DN and {1} the login name,
        // as the third hasRole below shows.
        userRoles.setRoleAutoFormat("auto:{0}:{1}");
        userRoles.start();
        try {
            Principal alice = userRoles.authenticate("alice", "secret");
            assertTrue(userRoles.hasRole(alice, "admin"));
            assertTrue(userRoles.hasRole(alice, "dev"));
            assertTrue(userRoles.hasRole(alice, "auto:uid=alice,ou=people,dc=example,dc=com:alice"));
            // Only the user's own attribute is read here, so group membership gives no role.
            assertFalse(userRoles.hasRole(alice, "staff"));
        } finally {
            userRoles.stop();
        }

        LDAPRealm listRoles = realm("ldap");
        // In list mode, roles come from a search under the groups unit for entries whose member is
        // the user's DN, each contributing its cn. The employeeType values give nothing, so admin
        // is absent.
        listRoles.setRealmRoleType("list");
        listRoles.setRoleBase("ou=groups,dc=example,dc=com");
        listRoles.setRoleName("cn");
        listRoles.setRoleSearch("(member={0})");
        listRoles.start();
        try {
            Principal alice = listRoles.authenticate("alice", "secret");
            assertTrue(listRoles.hasRole(alice, "staff"));
            assertFalse(listRoles.hasRole(alice, "admin"));
        } finally {
            listRoles.stop();
        }
    }

    @Test
    void ldapsTrustsTheServerOnlyThroughTheTrustStore() throws Exception {
        LDAPRealm trusting = realm("ldaps");
        trusting.setSslTrustStore(trustStore.toString());
        trusting.setSslTrustStorePassword("ChangeIt");
        // With the trust store holding the server's certificate, the full login checks pass over
        // ldaps.
        assertLogins(trusting);

        LDAPRealm platform = realm("ldaps");
        // Without a trust store the self-signed certificate is not accepted, so start fails with
        // LifecycleException.
        assertThrows(LifecycleException.class, platform::start);
    }
}
