/*
 * Registers itself as a ManagedService under the web configuration PID when the bundle starts.
 * Each configuration update is parsed into a WebConfig; a changed one stops the running container
 * and starts a new WebContainer, which is published as the WebService only if it starts. Bundle
 * stop unregisters the ManagedService and tears the container down. updated and stop are
 * synchronized, so a configuration change can not interleave with the bundle stopping.
 */
package org.apache.karaf.services.web.internal;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.karaf.services.web.WebService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the web container with the {@value WebConfig#PID} configuration, registers it as the
 * {@link WebService}, restarts it when the configuration changes and stops it with the bundle.
 */
public class Activator implements BundleActivator, ManagedService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

    private BundleContext bundleContext;
    private ServiceRegistration<ManagedService> managedService;
    private WebConfig config;
    private WebContainer container;
    private ServiceRegistration<WebService> webService;

    @Override
    public void start(BundleContext context) {
        bundleContext = context;
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(Constants.SERVICE_PID, WebConfig.PID);
        managedService = context.registerService(ManagedService.class, this, properties);
    }

    @Override
    public synchronized void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        WebConfig updated;
        try {
            updated = WebConfig.from(properties);
        } catch (IllegalArgumentException e) {
            // An invalid property becomes a ConfigurationException with no property name, carrying
            // the parse message, so Configuration Admin reports it.
            throw new ConfigurationException(null, e.getMessage(), e);
        }
        // A null bundleContext means the bundle stopped before this update was delivered, so
        // nothing is started.
        if (updated.equals(config) || bundleContext == null) {
            return;
        }
        // The old container is stopped and unregistered before the new one is built, so its
        // connectors no longer hold the ports.
        stopContainer();
        config = updated;
        WebContainer started = new WebContainer(bundleContext, updated);
        try {
            started.start();
        } catch (Exception e) {
            LOGGER.error("The web container could not be started", e);
            // The half-started container is stopped to release what it did start; it is neither
            // kept nor registered.
            started.stop();
            return;
        }
        container = started;
        webService = bundleContext.registerService(WebService.class, started, null);
    }

    @Override
    public synchronized void stop(BundleContext context) {
        // After this unregistration an update may still be waiting on the lock, which is why
        // updated checks bundleContext for null.
        managedService.unregister();
        stopContainer();
        bundleContext = null;
    }

    private void stopContainer() {
        if (webService != null) {
            webService.unregister();
            webService = null;
        }
        if (container != null) {
            container.stop();
            container = null;
        }
        config = null;
    }
}
