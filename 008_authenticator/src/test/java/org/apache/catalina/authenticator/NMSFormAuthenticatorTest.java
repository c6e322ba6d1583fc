/*
 * Starts one embedded Tomcat for all tests, with a memory realm holding one user, a single sign-on
 * valve on the host and three FORM-protected contexts guarded by NMSFormAuthenticator, then drives
 * logins over HTTP with a client that keeps cookies and follows redirects itself. The realm
 * subclass records the request that WebClientAuthenticationManager holds in its thread local while
 * the password is checked, and the login page stores a Credential in the session, so the tests can
 * see both reach the login code. Server state is shared across tests, so each test builds its own
 * Client and starts with no cookies.
 */
package org.apache.catalina.authenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WebClientAuthenticationManager;
import com.adventnet.authentication.util.AuthUtil;

class NMSFormAuthenticatorTest {

    static Tomcat tomcat;
    static int port;
    /** The request the application's manager held while the realm authenticated. */
    static volatile HttpServletRequest requestDuringAuthentication;

    /**
     * Answers every request with its fixed text, plus a space and the user's name once a principal
     * is set, so "PROTECTED/a alice" shows both the page and the signed-in user.
     */
    static class Page extends HttpServlet {
        private final String text;

        Page(String text) {
            this.text = text;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (text.equals("LOGIN FORM")) {
                // the application keeps its credential in the session before the form is posted
                req.getSession().setAttribute("com.adventnet.authentication.credential", new Credential());
            }
            Principal user = req.getUserPrincipal();
            resp.getWriter().print(text + (user == null ? "" : " " + user.getName()));
        }
    }

    /**
     * FORM login uses /login.jsp as the login page and /error as the error page, and only role
     * user may reach the given pattern; "/" also maps to the protected servlet, so a context's
     * default page answers "PROTECTED" plus its path.
     */
    private static void addContext(String path, String base, String pattern) {
        Context ctx = tomcat.addContext(path, base);
        ctx.setLoginConfig(new LoginConfig("FORM", null, "/login.jsp", "/error"));
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern(pattern);
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("user");
        constraint.addCollection(collection);
        ctx.addConstraint(constraint);
        ctx.addSecurityRole("user");
        // As a valve in the context pipeline the authenticator sees each request before the
        // servlets do.
        ctx.getPipeline().addValve(new NMSFormAuthenticator());
        for (String page : new String[] {"login", "error", "protected"}) {
            Tomcat.addServlet(ctx, page, new Page(page.equals("login") ? "LOGIN FORM"
                    : page.equals("error") ? "LOGIN ERROR" : "PROTECTED" + path));
            ctx.addServletMapping(page.equals("login") ? "/login.jsp" : "/" + page, page);
        }
        ctx.addServletMapping("/", "protected");
    }

    @BeforeAll
    static void start() throws Exception {
        Path base = Files.createTempDirectory("tomcat");
        Path users = Files.writeString(base.resolve("users.xml"),
                "<tomcat-users><user username=\"alice\" password=\"secret\" roles=\"user\"/></tomcat-users>");
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        // Port 0 lets the system choose a port, read back after start.
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        MemoryRealm realm = new MemoryRealm() {
            @Override
            public Principal authenticate(String username, String credentials) {
                // Captures whatever request WebClientAuthenticationManager holds for this thread,
                // then checks the password as MemoryRealm does.
                requestDuringAuthentication = WebClientAuthenticationManager.getRequestInThreadLocal();
                return super.authenticate(username, credentials);
            }
        };
        realm.setPathname(users.toString());
        tomcat.getEngine().setRealm(realm);
        // SingleSignOn sets the JSESSIONIDSSO cookie and lets a login in one context count in the
        // others.
        tomcat.getHost().getPipeline().addValve(new SingleSignOn());
        addContext("/a", base.toString(), "/protected");
        addContext("/b", base.toString(), "/protected");
        // at the root every page is protected, the login page too
        addContext("", base.toString(), "/*");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /** A client that keeps its cookies and follows redirects. */
    static class Client {
        final CookieManager cookies = new CookieManager();
        /** The Location of each redirect followed. */
        final List<String> locations = new ArrayList<>();

        /**
         * Follows at most 5 redirects and only on 302; any other status returns the body, taken
         * from the error stream from 400 up. The form is posted on the first hop only and then
         * cleared, so the redirect after a login is fetched with GET.
         */
        String request(String path, String form) throws IOException {
            URL url = new URL("http://127.0.0.1:" + port + path);
            for (int hops = 0; hops < 5; hops++) {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setInstanceFollowRedirects(false);
                URI uri = URI.create(url.toString());
                cookies.get(uri, Map.of()).forEach((k, v) -> v.forEach(value -> c.addRequestProperty(k, value)));
                if (form != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                    form = null;
                }
                int status = c.getResponseCode();
                // Cookies from every response, a 302 too, are stored, so a session cookie set with
                // a redirect goes out on the next hop.
                cookies.put(uri, c.getHeaderFields());
                if (status != 302) {
                    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                        // getErrorStream can return null for an error without a body; that gives
                        // an empty string.
                        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                locations.add(c.getHeaderField("Location"));
                // Resolving Location against the current URL handles relative values as well as
                // absolute ones.
                url = new URL(url, c.getHeaderField("Location"));
            }
            throw new IOException("too many redirects");
        }

        String ssoId() {
            List<HttpCookie> list = cookies.getCookieStore().getCookies();
            return list.stream().filter(k -> k.getName().equals("JSESSIONIDSSO")).findFirst()
                    .map(HttpCookie::getValue).orElse(null);
        }
    }

    @Test
    void formLoginRedirectsToTheSavedPageAndHandsOnTheCredential() throws Exception {
        Client client = new Client();
        assertEquals("LOGIN FORM", client.request("/a/protected", null));
        assertEquals("PROTECTED/a alice", client.request("/a/j_security_check", "j_username=alice&j_password=secret"));
        assertNotNull(requestDuringAuthentication);
        assertNotNull(client.ssoId());
        // AuthUtil finds, by the SSO id, the Credential the login page put in the session.
        assertInstanceOf(Credential.class, AuthUtil.getUserCredential(client.ssoId()));

        // single sign-on: the second context knows the user without a login
        assertEquals("PROTECTED/b alice", client.request("/b/protected", null));
    }

    @Test
    void aLoginFromTheLoginPageItselfIsSentToTheContextRoot() throws Exception {
        Client client = new Client();
        // At the root even /login.jsp is protected, yet requesting it shows the form; after the
        // login, the first redirect must point at the root URL.
        assertEquals("LOGIN FORM", client.request("/login.jsp", null));
        client.request("/j_security_check", "j_username=alice&j_password=secret");
        assertEquals("http://127.0.0.1:" + port + "/", client.locations.get(0));
    }

    @Test
    void wrongPasswordGetsTheErrorPage() throws Exception {
        Client client = new Client();
        // A wrong password gets the error page, and the next request for the protected page shows
        // the form again, so no login was kept.
        assertEquals("LOGIN FORM", client.request("/a/protected", null));
        assertEquals("LOGIN ERROR", client.request("/a/j_security_check", "j_username=alice&j_password=wrong"));
        assertEquals("LOGIN FORM", client.request("/a/protected", null));
    }
}
