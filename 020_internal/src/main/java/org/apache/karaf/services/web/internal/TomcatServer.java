/*
 * Builds an embedded Tomcat in its constructor: one thread pool, an HTTP connector, an HTTPS
 * connector with a keystore certificate, or both, all bound to the configured host, with automatic
 * deployment off. start starts Tomcat and then checks every connector, stopConnectors stops intake
 * while the contexts stay, and stop shuts everything down. getEndpoints reads the ports the
 * connectors bound, so it gives real ports only after start.
 */
package org.apache.karaf.services.web.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.coyote.AbstractProtocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded Tomcat server: its HTTP and HTTPS connectors on the configured host, sharing a
 * thread pool of {@code max.threads}.
 */
public class TomcatServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatServer.class);

    private final WebConfig config;
    private final Tomcat tomcat = new Tomcat();
    /**
     * The connectors added here, HTTP before HTTPS; start, stopConnectors and getEndpoints walk
     * this list.
     */
    private final List<Connector> connectors = new ArrayList<>();

    public TomcatServer(WebConfig config, File baseDir) {
        this.config = config;
        // the OSGi framework owns the JVM's URL stream handler factory
        TomcatURLStreamHandlerFactory.disable();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        StandardThreadExecutor executor = new StandardThreadExecutor();
        executor.setName("karaf-web-executor");
        executor.setNamePrefix("karaf-web-");
        executor.setMaxThreads(config.maxThreads);
        // Spare threads are capped at the maximum: if the executor reports 25 and max.threads is
        // 10, it keeps 10 spare threads.
        executor.setMinSpareThreads(Math.min(executor.getMinSpareThreads(), config.maxThreads));
        // The executor is added to the service so that it is started and stopped along with
        // Tomcat.
        tomcat.getService().addExecutor(executor);
        if (config.httpEnabled) {
            addConnector(config.httpPort, executor);
        }
        if (config.httpsEnabled) {
            Connector https = addConnector(config.httpsPort, executor);
            https.setSecure(true);
            https.setScheme("https");
            https.setProperty("SSLEnabled", "true");
            SSLHostConfig ssl = new SSLHostConfig();
            // Type UNDEFINED leaves Tomcat to take the key type from the keystore.
            SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
            certificate.setCertificateKeystoreFile(config.getKeystorePath());
            certificate.setCertificateKeystorePassword(config.keystorePassword);
            certificate.setCertificateKeystoreType(config.keystoreType);
            certificate.setCertificateKeyAlias(config.keyAlias);
            certificate.setCertificateKeyPassword(config.keyPassword);
            ssl.addCertificate(certificate);
            https.addSslHostConfig(ssl);
        }
        // With automatic deployment off, the host holds only the contexts that code adds to it.
        tomcat.getHost().setAutoDeploy(false);
    }

    private Connector addConnector(int port, StandardThreadExecutor executor) {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        // The "address" property binds the connector to config.host instead of every interface.
        connector.setProperty("address", config.host);
        ((AbstractProtocol<?>) connector.getProtocolHandler()).setExecutor(executor);
        tomcat.getService().addConnector(connector);
        connectors.add(connector);
        return connector;
    }

    public void start() throws LifecycleException {
        tomcat.start();
        // Tomcat.start() logs a connector that fails and goes on
        for (Connector connector : connectors) {
            if (connector.getState() != LifecycleState.STARTED) {
                // The exception names the port so the caller can report it and stop the server.
                throw new LifecycleException("The connector on port " + connector.getPort() + " did not start");
            }
        }
    }

    public void stop() {
        try {
            tomcat.stop();
            // destroy after stop releases what Tomcat set up; failures are only logged, so callers
            // always carry on with their own shutdown.
            tomcat.destroy();
        } catch (LifecycleException e) {
            LOGGER.warn("Error while stopping Tomcat", e);
        }
    }

    /** Stops accepting requests. */
    public void stopConnectors() {
        for (Connector connector : connectors) {
            try {
                connector.stop();
            } catch (LifecycleException e) {
                LOGGER.warn("Error while stopping the connector {}", connector, e);
            }
        }
    }

    /** The URLs of the connectors, such as http://127.0.0.1:8181. */
    public List<String> getEndpoints() {
        List<String> endpoints = new ArrayList<>();
        for (Connector connector : connectors) {
            endpoints.add(connector.getScheme() + "://" + config.host + ":" + connector.getLocalPort());
        }
        return endpoints;
    }

    public Host getHost() {
        return tomcat.getHost();
    }
}
