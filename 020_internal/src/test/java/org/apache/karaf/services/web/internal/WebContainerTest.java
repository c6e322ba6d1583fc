/*
 * Starts an embedded Felix framework once for the whole class, then installs ConfigAdmin from the
 * test class path and the container bundle named by the bundle.jar system property. The tests
 * drive the container only from outside: they register whiteboard services, install web
 * application bundles built on the fly, rewrite its configuration and send real HTTP requests to
 * 127.0.0.1. The static fields are shared by every test, and open builds each URL from port at
 * call time, so requests follow a port change. The container reacts asynchronously, so tests poll
 * through awaitTrue instead of asserting right after a registration. Most tests remove what they
 * added and wait for its path to answer 404, so later tests start from an empty container.
 */
package org.apache.karaf.services.web.internal;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.WebService;
import org.apache.karaf.services.web.internal.command.ContextListCommand;
import org.apache.karaf.services.web.internal.command.FilterListCommand;
import org.apache.karaf.services.web.internal.command.ServletListCommand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.servlet.context.ServletContextHelper;

/**
 * The container in an Apache Felix framework: the part's bundle is installed and started there,
 * the configuration comes through Felix ConfigAdmin, and the services and bundles are registered
 * as an application would. The framework exports the API packages that the test shares with it.
 */
class WebContainerTest {

    /**
     * Temporary root for the framework cache, the resource files and the generated bundle jars.
     */
    static Path dir;
    static Framework framework;
    static BundleContext context;
    static Bundle container;
    /**
     * HTTP port of the latest configuration written through configure; a configuration written
     * directly through ConfigurationAdmin leaves it stale until configure runs again.
     */
    static int port;

    /** The servlet of the test web application bundle. */
    public static class WabServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // webApplicationBundles expects exactly this body at /wab/servlet; the class is loaded
            // inside the generated bundle from its copied class file, because web.xml names it.
            resp.getWriter().print("from the wab servlet");
        }
    }

    /**
     * Binding to port 0 lets the operating system pick an unused port; the socket is closed before
     * returning, so the port is only likely to be free when the container binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Replaces the whole configuration of WebConfig.PID with host and http.port, so keys set
     * earlier, such as the https ones, are dropped; the null location leaves it unbound so the
     * container bundle can receive it.
     */
    static void configure(int httpPort) throws Exception {
        ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("host", "127.0.0.1");
        properties.put("http.port", String.valueOf(httpPort));
        admin.getConfiguration(WebConfig.PID, null).update(properties);
        // Set before the container has applied the change, so callers must wait, for example for a
        // 404 on an unknown path.
        port = httpPort;
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("felix");
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("cache").toString());
        // Cleaning the cache on first init means bundles installed by an earlier run are not
        // restored.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Exports these APIs from the system bundle so that servlets, filters and
        // ConfigurationAdmin loaded from the test class path have the same classes the container's
        // bundle imports; the versions must satisfy those imports.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "jakarta.servlet;version=6.1.0,jakarta.servlet.http;version=6.1.0,jakarta.servlet.annotation;version=6.1.0,"
                + "jakarta.servlet.descriptor;version=6.1.0,"
                + "org.osgi.service.servlet.context;version=2.0.0,org.osgi.service.servlet.whiteboard;version=2.0.0,"
                + "org.osgi.service.cm;version=1.6.0,org.slf4j;version=1.7.36,org.apache.karaf.services.web;version=1.0.0");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // ConfigAdmin must be started before configure, which looks its service up; if no class
        // path entry matches, that lookup fails.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (entry.contains("org.apache.felix.configadmin")) {
                context.installBundle(Path.of(entry).toUri().toString()).start();
            }
        }
        // Writing the configuration before the container is installed means it is already there
        // when the container starts.
        configure(freePort());
        container = context.installBundle(Path.of(System.getProperty("bundle.jar")).toUri().toString());
        container.start();
        // An unknown path answering 404 shows the server listens and dispatches; a refused
        // connection is an IOException, which awaitTrue counts as not yet.
        awaitTrue(() -> status("/nothing") == 404);
    }

    @AfterAll
    static void stop() throws Exception {
        // The container is stopped before the framework, and waitForStop allows up to 10000 ms.
        container.stop();
        framework.stop();
        framework.waitForStop(10000);
    }

    /** The container registers its service once it has started, so a request may be answered first. */
    static WebService webService() throws Exception {
        // Requests can succeed before the service appears, so an HTTP check alone does not
        // guarantee it is registered.
        awaitTrue(() -> context.getServiceReference(WebService.class) != null);
        return context.getService(context.getServiceReference(WebService.class));
    }

    /**
     * Polls at most 200 times with 50 ms pauses, about 10 seconds; an IOException counts as false,
     * while any other exception ends the wait and fails the test.
     */
    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IOException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail("condition not met");
    }

    static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static int status(String path) throws IOException {
        return open(path).getResponseCode();
    }

    /**
     * A non-200 answer comes back as its code as text, for example "404", which never equals an
     * expected body, so awaitTrue keeps polling.
     */
    static String get(String path) throws IOException {
        HttpURLConnection c = open(path);
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Servlet text(String body) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(body);
            }
        };
    }

    /**
     * Takes alternating keys and values: props("a", 1) gives {a=1}; an odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    static Dictionary<String, Object> props(Object... keysAndValues) {
        Dictionary<String, Object> properties = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    static WebElement find(List<WebElement> elements, long serviceId) {
        // Returns null when no element carries that service id, which the callers poll for.
        return elements.stream().filter(e -> e.getServiceId() == serviceId).findFirst().orElse(null);
    }

    @Test
    void servletsAnswerAtTheirPatternAndTheLowerRankedIsShadowed() throws Exception {
        // Ranking 10 beats the default ranking 0 of the second servlet, which has the same
        // pattern, so /hello must answer "high".
        ServiceRegistration<Servlet> high = context.registerService(Servlet.class, text("high"),
                props("osgi.http.whiteboard.servlet.pattern", "/hello", Constants.SERVICE_RANKING, 10));
        ServiceRegistration<Servlet> low = context.registerService(Servlet.class, text("low"),
                props("osgi.http.whiteboard.servlet.pattern", "/hello"));
        try {
            awaitTrue(() -> "high".equals(get("/hello")));
            // The framework stores service.id as a Long.
            long lowId = (Long) low.getReference().getProperty(Constants.SERVICE_ID);
            awaitTrue(() -> find(webService().getServlets(), lowId) != null);
            assertEquals(WebElement.State.SHADOWED, find(webService().getServlets(), lowId).getState());
        } finally {
            high.unregister();
            low.unregister();
        }
        // Once both servlets are gone, the pattern must answer 404 again, which keeps later tests
        // independent.
        awaitTrue(() -> status("/hello") == 404);
    }

    @Test
    void resourcesFiltersAndListeners() throws Exception {
        Path www = Files.createDirectories(dir.resolve("www"));
        Files.writeString(www.resolve("note.txt"), "a resource");
        Files.writeString(www.resolve("site.css"), "p {}");
        List<String> events = new ArrayList<>();
        ServiceRegistration<ServletContextHelper> helper = context.registerService(ServletContextHelper.class,
                new ServletContextHelper() {
                    @Override
                    public URL getResource(String name) {
                        try {
                            // Only the last path segment is kept, so "/www/note.txt" resolves to
                            // www/note.txt; a missing file gives null, which the resource test
                            // expects as 404.
                            Path file = www.resolve(name.substring(name.lastIndexOf('/') + 1));
                            return Files.exists(file) ? file.toUri().toURL() : null;
                        } catch (IOException e) {
                            return null;
                        }
                    }
                }, props("osgi.http.whiteboard.context.name", "files", "osgi.http.whiteboard.context.path", "/files"));
        String select = "(osgi.http.whiteboard.context.name=files)";
        ServiceRegistration<?> listener = context.registerService(ServletContextListener.class, new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                events.add("initialized " + event.getServletContext().getContextPath());
            }
        }, props("osgi.http.whiteboard.listener", "true", "osgi.http.whiteboard.context.select", select));
        // A resource service needs no behaviour, so a plain Object carries the properties;
        // /files/static/note.txt maps to /www/note.txt through the prefix and reaches getResource
        // above.
        ServiceRegistration<?> resource = context.registerService(Object.class, new Object(), props(
                "osgi.http.whiteboard.resource.pattern", "/static/*", "osgi.http.whiteboard.resource.prefix", "/www",
                "osgi.http.whiteboard.context.select", select));
        ServiceRegistration<Servlet> servlet = context.registerService(Servlet.class, text("greeting"),
                props("osgi.http.whiteboard.servlet.pattern", "/greet", "osgi.http.whiteboard.context.select", select));
        ServiceRegistration<Filter> filter = context.registerService(Filter.class, new Filter() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                    jakarta.servlet.ServletException {
                // Writing before calling the chain puts the filter's text in front of the
                // servlet's, giving "filtered greeting".
                response.getWriter().print("filtered ");
                chain.doFilter(request, response);
            }
        }, props("osgi.http.whiteboard.filter.pattern", "/greet", "osgi.http.whiteboard.context.select", select));
        try {
            awaitTrue(() -> "filtered greeting".equals(get("/files/greet")));
            assertEquals("a resource", get("/files/static/note.txt"));
            // The content type comes from the .css extension, not from anything the helper
            // returns.
            assertEquals("text/css", open("/files/static/site.css").getContentType());
            assertEquals(404, status("/files/static/missing.txt"));
            // Exactly one event shows the listener saw the /files context initialize once and no
            // other context.
            assertEquals(List.of("initialized /files"), events);
        } finally {
            // Removes in reverse order of registration, so the helper that defines the context
            // goes last.
            for (ServiceRegistration<?> registration : List.of(filter, servlet, resource, listener, helper)) {
                registration.unregister();
            }
        }
        awaitTrue(() -> status("/files/greet") == 404);
    }

    @Test
    void aHelperMakesAContextAndGuardsIt() throws Exception {
        ServiceRegistration<ServletContextHelper> helper = context.registerService(ServletContextHelper.class,
                new ServletContextHelper() {
                    @Override
                    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
                        // Any request without X-Allow: yes is refused, which the test expects to
                        // see as 403.
                        return "yes".equals(request.getHeader("X-Allow"));
                    }
                }, props("osgi.http.whiteboard.context.name", "secure", "osgi.http.whiteboard.context.path", "/secure"));
        ServiceRegistration<Servlet> servlet = context.registerService(Servlet.class, text("secret"), props(
                "osgi.http.whiteboard.servlet.pattern", "/s", "osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.name=secure)"));
        try {
            awaitTrue(() -> status("/secure/s") == 403);
            HttpURLConnection allowed = open("/secure/s");
            allowed.setRequestProperty("X-Allow", "yes");
            assertEquals(200, allowed.getResponseCode());
        } finally {
            servlet.unregister();
            helper.unregister();
        }
    }

    /**
     * Builds a web application bundle with context path /wab. index.html sits at the root and is
     * served, OSGI-INF/secret.txt must not be served, and web.xml maps the WabServlet class to
     * /servlet. Bundle-ClassPath puts WEB-INF/classes first, so the copied class file is found
     * there.
     */
    static Bundle wab(String name) throws Exception {
        Path jar = dir.resolve(name + ".jar");
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", name);
        main.putValue("Web-ContextPath", "/wab");
        main.putValue("Bundle-ClassPath", "WEB-INF/classes,.");
        main.putValue("Import-Package", "jakarta.servlet,jakarta.servlet.http");
        // Resource name of the class file, for example
        // org/apache/karaf/services/web/internal/WebContainerTest$WabServlet.class.
        String servletClass = WabServlet.class.getName().replace('.', '/') + ".class";
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out, manifest)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("a wab page".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("OSGI-INF/secret.txt"));
            zip.write("hidden".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write(("<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\"><servlet><servlet-name>wab</servlet-name>"
                    + "<servlet-class>" + WabServlet.class.getName() + "</servlet-class></servlet><servlet-mapping>"
                    + "<servlet-name>wab</servlet-name><url-pattern>/servlet</url-pattern></servlet-mapping></web-app>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/" + servletClass));
            // Reads the compiled bytes from the test class loader; if the resource is not found,
            // in is null and readAllBytes throws.
            try (InputStream in = WabServlet.class.getClassLoader().getResourceAsStream(servletClass)) {
                zip.write(in.readAllBytes());
            }
        }
        Bundle bundle = context.installBundle(jar.toUri().toString());
        bundle.start();
        return bundle;
    }

    @Test
    void webApplicationBundles() throws Exception {
        Bundle first = wab("test.wab.first");
        Bundle second = null;
        try {
            // The first bundle must be deployed before the second claims the same /wab path.
            awaitTrue(() -> "a wab page".equals(get("/wab/index.html")));
            assertEquals("text/html", open("/wab/index.html").getContentType());
            assertEquals("from the wab servlet", get("/wab/servlet"));
            assertEquals(404, status("/wab/OSGI-INF/secret.txt"));
            // The second bundle asks for the same context path, so the container should mark its
            // context FAILED while the first keeps serving.
            second = wab("test.wab.second");
            long secondId = second.getBundleId();
            awaitTrue(() -> webService().getContexts().stream().anyMatch(c -> c.getBundleId() == secondId));
            WebElement failed = webService().getContexts().stream().filter(c -> c.getBundleId() == secondId).findFirst().get();
            assertEquals(WebElement.State.FAILED, failed.getState());
            // Confirms the failed deployment left the first bundle's content in place.
            assertEquals("a wab page", get("/wab/index.html"));
        } finally {
            first.uninstall();
            if (second != null) {
                second.uninstall();
            }
        }
        // Uninstalling the first bundle must free /wab again.
        awaitTrue(() -> status("/wab/index.html") == 404);
    }

    /**
     * Sets the command's private webService and noFormat fields by reflection, then calls its
     * public execute with System.out redirected into a buffer; the finally block restores the
     * stream even if execute throws.
     */
    static String run(Object command, boolean noFormat) throws Exception {
        for (String name : new String[] {"webService", "noFormat"}) {
            Field field = command.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // noFormat is boxed to Boolean, and setting a boolean field reflectively unboxes it.
            field.set(command, name.equals("noFormat") ? (Object) noFormat : webService());
        }
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            command.getClass().getMethod("execute").invoke(command);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void commandsPrintTheirTables() throws Exception {
        ServiceRegistration<Servlet> servlet = context.registerService(Servlet.class, text("listed"),
                props("osgi.http.whiteboard.servlet.pattern", "/listed", "osgi.http.whiteboard.servlet.name", "listed-servlet"));
        try {
            awaitTrue(() -> "listed".equals(get("/listed")));
            String contexts = run(new ContextListCommand(), false);
            // With noFormat false, the context table has a Path header and shows the default
            // whiteboard context as DEPLOYED.
            assertTrue(contexts.contains("Path") && contexts.contains("WHITEBOARD") && contexts.contains("DEPLOYED"), contexts);
            String servlets = run(new ServletListCommand(), true);
            assertTrue(servlets.contains("listed-servlet") && servlets.contains("/listed"), servlets);
            // With noFormat true, neither box-drawing nor pipe separators may appear.
            assertFalse(servlets.contains("─") || servlets.contains("|"), servlets);
            assertTrue(run(new FilterListCommand(), false).contains("Mappings"));
        } finally {
            servlet.unregister();
        }
    }

    @Test
    void aNewPortRestartsTheContainer() throws Exception {
        // Remembered so the test can check that the container stopped listening on the previous
        // port.
        int old = port;
        configure(freePort());
        awaitTrue(() -> status("/nothing") == 404);
        // Only the new HTTP endpoint may be reported, since https is not enabled in this
        // configuration.
        assertEquals(List.of("http://127.0.0.1:" + port), webService().getEndpoints());
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", old)) {
            fail("the old port still listens");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    void aConnectorThatDoesNotStartStopsTheContainer() throws Exception {
        Path keystore = dir.resolve("keystore.p12");
        // An empty PKCS12 store saved with password "right" while the configuration says "wrong",
        // so loading it fails and the HTTPS connector cannot start.
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        try (OutputStream out = Files.newOutputStream(keystore)) {
            empty.store(out, "right".toCharArray());
        }
        // Service events arrive on framework threads, so the list must be safe for concurrent
        // adds; every event type is recorded, not only registrations.
        List<ServiceReference<?>> registered = new CopyOnWriteArrayList<>();
        ServiceListener listener = event -> registered.add(event.getServiceReference());
        context.addServiceListener(listener, "(objectClass=" + WebService.class.getName() + ")");
        try {
            int old = port;
            ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
            admin.getConfiguration(WebConfig.PID, null).update(props("host", "127.0.0.1", "http.port", String.valueOf(freePort()),
                    "https.enabled", "true", "https.port", String.valueOf(freePort()), "https.keystore", keystore.toString(),
                    "https.keystore.password", "wrong"));
            // A refused connection on the previous HTTP port shows the whole container stopped
            // because of the failing connector.
            awaitTrue(() -> {
                try (java.net.Socket s = new java.net.Socket("127.0.0.1", old)) {
                    return false;
                } catch (IOException refused) {
                    return true;
                }
            });
            // A valid configuration without https must bring the container back.
            configure(freePort());
            awaitTrue(() -> status("/nothing") == 404);
            // unregistered, then registered once: for the second configuration alone (the service
            // is registered after the container has started, so it is waited for)
            awaitTrue(() -> registered.size() >= 2);
            // A third event would mean the failed configuration had also registered the service.
            assertEquals(2, registered.size());
        } finally {
            // Removed in finally so the listener does not keep recording during other tests.
            context.removeServiceListener(listener);
        }
    }
}
