/*
 * Checks Jar2ExeStandardContext on an embedded Tomcat 7. The first test builds a WAR holding a
 * static page, a text resource, a web.xml and the compiled HelloServlet class. It deploys the WAR
 * without unpacking through a host whose context class is Jar2ExeStandardContext, fetches the page
 * and the servlet over HTTP, and checks the resources behind Tomcat's proxy. The second test
 * records property-change events to see which DirContext setResources installs before and after a
 * document base is set.
 */
package com.minerex.j2e.tomcat7;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.directory.DirContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.naming.resources.FileDirContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Jar2ExeStandardContextTest {

    /** The WAR's servlet: answers with a file that it reads from its own web application. */
    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The file is read through the servlet context, so the response shows that resources
            // inside the WAR are found.
            try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/greeting.txt")) {
                resp.getWriter().print("servlet: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesStaticPageAndServletFromTheWar(@TempDir Path dir) throws Exception {
        Path war = dir.resolve("app.war");
        // Resource path of the compiled class, e.g.
        // com/minerex/j2e/tomcat7/Jar2ExeStandardContextTest$HelloServlet.class. It is stored
        // under WEB-INF/classes so the web application can load the servlet.
        String servletClass = HelloServlet.class.getName().replace('.', '/') + ".class";
        try (OutputStream out = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "index.html", "<p>static page</p>".getBytes());
            put(zip, "WEB-INF/greeting.txt", "from the war".getBytes());
            // The minimal web.xml declares the servlet and maps it to /hello.
            put(zip, "WEB-INF/web.xml", ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
                    + "<servlet><servlet-name>hello</servlet-name><servlet-class>" + HelloServlet.class.getName()
                    + "</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
                    + "<url-pattern>/hello</url-pattern></servlet-mapping></web-app>").getBytes());
            // Copies the bytes of the test's own compiled servlet class into the WAR.
            try (InputStream in = HelloServlet.class.getClassLoader().getResourceAsStream(servletClass)) {
                put(zip, "WEB-INF/classes/" + servletClass, in.readAllBytes());
            }
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        StandardHost host = (StandardHost) tomcat.getHost();
        // With unpacking off, the context serves straight from the WAR file.
        host.setUnpackWARs(false);
        // Makes addWebapp create a Jar2ExeStandardContext instead of the host's default context
        // class.
        host.setContextClass(Jar2ExeStandardContext.class.getName());
        Context ctx = tomcat.addWebapp(host, "/app", war.toString());
        tomcat.start();
        try {
            assertInstanceOf(Jar2ExeStandardContext.class, ctx);
            int port = tomcat.getConnector().getLocalPort();
            assertEquals("<p>static page</p>", get(port, "/app/index.html"));
            assertEquals("servlet: from the war", get(port, "/app/hello"));
            // getResources returns Tomcat's ProxyDirContext, and the DirContext it wraps is the
            // one the context class installed.
            assertInstanceOf(Jar2ExeWARDirContext.class,
                    ((org.apache.naming.resources.ProxyDirContext) ctx.getResources()).getDirContext());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void keepsTheGivenResourcesWithoutADocumentBase() {
        Jar2ExeStandardContext ctx = new Jar2ExeStandardContext();
        AtomicReference<Object> installed = new AtomicReference<>();
        // Each property change stores its new value, so installed holds whatever setResources last
        // installed.
        ctx.addPropertyChangeListener(e -> installed.set(e.getNewValue()));
        DirContext given = new FileDirContext();
        ctx.setResources(given);
        // Without a document base, the given FileDirContext is installed unchanged.
        assertSame(given, installed.get());
        ctx.setDocBase("app.war");
        // Once a document base is set, the same call installs a Jar2ExeWARDirContext instead of
        // the given object.
        ctx.setResources(given);
        assertInstanceOf(Jar2ExeWARDirContext.class, installed.get());
    }
}
