/*
 * Starts an embedded Tomcat on a free loopback port with a root context that uses NoSessionManager
 * as its session manager. It then requests a servlet that asks for a session, and checks that the
 * request gets none and that the response sets no cookie.
 */
package org.apache.catalina.session;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoSessionManagerTest {

    @Test
    void noSessionIsCreatedAndNoCookieSent(@TempDir Path dir) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        // Port 0 lets the system choose a free port; the bound port is read back through
        // getLocalPort once Tomcat has started.
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", dir.toString());
        ctx.setManager(new NoSessionManager());
        Tomcat.addServlet(ctx, "session", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // getSession(true) asks for a session to be created, so the body reads
                // "session=null" only when the manager gives none.
                resp.getWriter().print("session=" + req.getSession(true));
            }
        });
        ctx.addServletMapping("/", "session");
        tomcat.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/").openConnection();
            try (InputStream in = c.getInputStream()) {
                assertEquals("session=null", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertNull(c.getHeaderField("Set-Cookie"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
