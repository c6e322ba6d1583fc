/*
 * Builds a StandardContext for a web application bundle in deploy and adds it to the host, which
 * starts it. A context that does not reach STARTED is kept but marked with a failure message.
 * describe reports the context and, only when it deployed without failure, its servlets and its
 * filters with their mappings. undeploy removes the context from the host and can be called more
 * than once.
 */
package org.apache.karaf.services.web.internal.wab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.realm.JAASRealm;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.internal.Contexts;
import org.apache.karaf.services.web.internal.Deployment;
import org.apache.karaf.services.web.internal.WebConfig;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A web application bundle deployed as a Tomcat context: its resources are the bundle's entries,
 * its classes come through the bundle's class loader, and it is configured by its web.xml over
 * {@code default-web.xml}.
 */
public class WabDeployment extends Deployment {

    private final WebApplication application;
    private final Host host;
    private final WebConfig config;
    /**
     * Null before deploy and after undeploy.
     */
    private StandardContext context;
    /**
     * Null when the context started; otherwise the failure reported by describe.
     */
    private String message;

    public WabDeployment(WebApplication application, Host host, WebConfig config) {
        this.application = application;
        this.host = host;
        this.config = config;
    }

    public WebApplication getApplication() {
        return application;
    }

    @Override
    public String getPath() {
        // Recomputed from the header on each call, so it is null when the header is invalid.
        return application.getPath();
    }

    /** The element of an application that can not be deployed. */
    public static WebElement failed(WebApplication application, String message) {
        return element(application, WebElement.State.FAILED, message);
    }

    private static WebElement element(WebApplication application, WebElement.State state, String message) {
        Bundle bundle = application.getBundle();
        // A WAB element has no patterns and no class, and its service id is -1 because the
        // application is a bundle rather than a service.
        return new WebElement(WebElement.Type.WAB, bundle.getSymbolicName(), application.getPath(), null, null,
                bundle.getBundleId(), -1, state, message);
    }

    public void deploy() {
        Bundle bundle = application.getBundle();
        StandardContext ctx = new StandardContext();
        ctx.setName(getPath());
        // The root path "/" becomes Tomcat's "" while the name keeps "/".
        ctx.setPath(Contexts.tomcatPath(getPath()));
        StandardRoot resources = new StandardRoot(ctx);
        // The bundle's entries are added as pre-resources, so they are searched before any other
        // resource set of the root.
        resources.addPreResources(new BundleResourceSet(resources, bundle));
        ctx.setResources(resources);
        // Using the bundle's class loader as parent resolves the application's classes through the
        // bundle's wiring.
        ctx.setParentClassLoader(bundle.adapt(BundleWiring.class).getClassLoader());
        ctx.addLifecycleListener(new WabContextConfig());
        Tomcat.addDefaultMimeTypeMappings(ctx);
        ctx.getPipeline().addValve(new OsgiDirectoriesValve());
        JAASRealm realm = new JAASRealm();
        // Authentication goes through JAAS under the configured realm name.
        realm.setAppName(config.getRealm());
        ctx.setRealm(realm);
        StandardJarScanner jarScanner = new StandardJarScanner();
        // Scanning the class path is turned off, so JARs on the JVM class path are not scanned for
        // the application's annotations and TLDs.
        jarScanner.setScanClassPath(false);
        ctx.setJarScanner(jarScanner);
        ctx.setSessionTimeout(config.getSessionTimeout());
        // The unload delay is how long Tomcat waits for requests to finish when the servlets are
        // stopped.
        ctx.setUnloadDelay(config.getUndeployTimeout());
        context = ctx;
        // Adding the context to a started host starts it; a context that fails while starting ends
        // in a state other than STARTED, which the next line reads.
        host.addChild(ctx);
        message = ctx.getState() == LifecycleState.STARTED ? null : "the web application failed to start";
    }

    @Override
    public void undeploy() {
        // The reference is cleared so a second call does nothing.
        if (context != null) {
            host.removeChild(context);
            context = null;
        }
    }

    @Override
    public void describe(List<WebElement> contexts, List<WebElement> servlets, List<WebElement> filters) {
        contexts.add(element(application, message == null ? WebElement.State.DEPLOYED : WebElement.State.FAILED, message));
        // A failed or not-deployed application contributes only its context element.
        if (context == null || message != null) {
            return;
        }
        long bundleId = application.getBundle().getBundleId();
        for (Container child : context.findChildren()) {
            // The children of a context are its servlet wrappers.
            Wrapper wrapper = (Wrapper) child;
            servlets.add(new WebElement(WebElement.Type.SERVLET, wrapper.getName(), getPath(), Arrays.asList(wrapper.findMappings()),
                    wrapper.getServletClass(), bundleId, -1, WebElement.State.DEPLOYED, null));
        }
        for (FilterDef filter : context.findFilterDefs()) {
            List<String> mappings = new ArrayList<>();
            // Each filter collects every map that names it; a filter mapped by URL patterns and by
            // servlet names lists both kinds in one list.
            for (FilterMap map : context.findFilterMaps()) {
                if (map.getFilterName().equals(filter.getFilterName())) {
                    mappings.addAll(Arrays.asList(map.getURLPatterns()));
                    mappings.addAll(Arrays.asList(map.getServletNames()));
                }
            }
            filters.add(new WebElement(WebElement.Type.FILTER, filter.getFilterName(), getPath(), mappings, filter.getFilterClass(),
                    bundleId, -1, WebElement.State.DEPLOYED, null));
        }
    }
}
