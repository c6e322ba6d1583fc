/*
 * Keeps one Tomcat context for a whiteboard context model, together with the services it uses, in
 * three maps keyed by service key: servlets and resources, filters, and listeners. deploy creates
 * and starts the context, takes the helper and then adds the model's services. removeUnwanted and
 * addWanted compare keys, so a service whose key is still wanted stays in place while the model
 * changes. Filters and listeners live in the shared WhiteboardFilters and WhiteboardListeners
 * lists, whose contents are replaced as services come and go; servlets are added to Tomcat inside
 * WhiteboardServlet. Each service object taken is given back through ungetService on removal or on
 * a failed add.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.internal.Contexts;
import org.apache.karaf.services.web.internal.Deployment;
import org.apache.karaf.services.web.internal.WebConfig;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceObjects;
import org.osgi.service.servlet.context.ServletContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A whiteboard servlet context deployed as a Tomcat context, with the servlets, resources, filters
 * and listeners of its model. The services are added and removed one by one as the model changes.
 */
public class WhiteboardDeployment extends Deployment {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhiteboardDeployment.class);

    /** A service in use by this context. */
    private static final class Registration {
        final WhiteboardService service;
        final ServiceObjects<Object> objects;
        final Object object;
        final String name;
        final String[] patterns;
        WhiteboardFilter filter;
        WhiteboardListener listener;

        Registration(WhiteboardService service, ServiceObjects<Object> objects, Object object, String name, String[] patterns) {
            this.service = service;
            this.objects = objects;
            this.object = object;
            this.name = name;
            this.patterns = patterns;
        }
    }

    private final Host host;
    private final WebConfig config;
    private final BundleContext bundleContext;
    private final String path;
    /**
     * Replaced by each addWanted, while path stays fixed from construction.
     */
    private WhiteboardContextModel model;
    private StandardContext context;
    /**
     * The helper is taken once in deploy and given back in undeploy.
     */
    private ServiceObjects<ServletContextHelper> helperObjects;
    private ServletContextHelper helper;
    /**
     * One instance each for the whole context; their contents are swapped, never the objects
     * themselves.
     */
    private final WhiteboardFilters filters = new WhiteboardFilters();
    private final WhiteboardListeners listeners = new WhiteboardListeners();
    /**
     * Insertion-ordered maps, so listeners are passed on in the order they were added.
     */
    private final Map<String, Registration> servlets = new LinkedHashMap<>();
    private final Map<String, Registration> filterRegistrations = new LinkedHashMap<>();
    private final Map<String, Registration> listenerRegistrations = new LinkedHashMap<>();
    /**
     * Filled by failed adds and cleared by removeUnwanted.
     */
    private final List<WebElement> failures = new ArrayList<>();

    public WhiteboardDeployment(WhiteboardContextModel model, Host host, WebConfig config, BundleContext bundleContext) {
        this.model = model;
        this.path = model.getPath();
        this.host = host;
        this.config = config;
        this.bundleContext = bundleContext;
    }

    @Override
    public String getPath() {
        return path;
    }

    /** The failures of the services this context could not take. */
    public List<WebElement> getFailures() {
        return failures;
    }

    /** Whether the model is this context: the same name, path and helper. */
    public boolean accepts(WhiteboardContextModel wanted) {
        return model.structureKey().equals(wanted.structureKey());
    }

    public boolean uses(WhiteboardService service) {
        // Identity comparison: only the same WhiteboardService object counts.
        return service == model.getHelper() || registrations().stream().anyMatch(r -> r.service == service);
    }

    private List<Registration> registrations() {
        List<Registration> all = new ArrayList<>(servlets.values());
        all.addAll(filterRegistrations.values());
        all.addAll(listenerRegistrations.values());
        return all;
    }

    /** Creates the Tomcat context and adds the services of the model. */
    public void deploy(WhiteboardContextModel wanted) {
        StandardContext ctx = new StandardContext();
        ctx.setName(path);
        ctx.setPath(Contexts.tomcatPath(path));
        // The parent loader is this bundle's; each service's classes are reached through the
        // object's own loader, passed on per servlet, filter and listener.
        ctx.setParentClassLoader(WhiteboardDeployment.class.getClassLoader());
        // FixContextListener marks the context as configured, because no web.xml is read for it.
        ctx.addLifecycleListener(new Tomcat.FixContextListener());
        Tomcat.addDefaultMimeTypeMappings(ctx);
        ctx.setSessionTimeout(config.getSessionTimeout());
        ctx.setUnloadDelay(config.getUndeployTimeout());
        context = ctx;
        // Adding the context to the host starts it before any service is added.
        host.addChild(ctx);
        // The same listeners object is registered for application events and for lifecycle events.
        ctx.addApplicationEventListener(listeners);
        ctx.addApplicationLifecycleListener(listeners);
        WhiteboardService helperService = wanted.getHelper();
        if (helperService != null) {
            // The double cast turns the wildcard reference into a typed one. When the service has
            // gone, helperObjects or helper is null and helperFor falls back to a default helper
            // per service.
            helperObjects = bundleContext.getServiceObjects(
                    (org.osgi.framework.ServiceReference<ServletContextHelper>) (org.osgi.framework.ServiceReference<?>) helperService.getReference());
            helper = helperObjects == null ? null : helperObjects.getService();
        }
        addWanted(wanted);
    }

    @Override
    public void undeploy() {
        // Services go first, while the context still exists, so listeners get contextDestroyed
        // before the context is removed.
        for (Registration registration : registrations()) {
            remove(registration);
        }
        if (helper != null) {
            helperObjects.ungetService(helper);
            helper = null;
        }
        if (context != null) {
            host.removeChild(context);
            context = null;
        }
    }

    /** Stops using a service that is going away; the context goes with its helper. */
    public void remove(WhiteboardService service) {
        // The helper defines the context, so losing it undeploys everything.
        if (service == model.getHelper()) {
            undeploy();
            return;
        }
        // registrations returns a copy, so remove can change the maps during this loop.
        for (Registration registration : registrations()) {
            if (registration.service == service) {
                remove(registration);
            }
        }
    }

    /** Removes the services that the model no longer has (or has with other properties). */
    public void removeUnwanted(WhiteboardContextModel wanted) {
        Set<String> keys = keys(wanted);
        // The entries are copied because remove changes the maps being walked.
        for (Map.Entry<String, Registration> entry : new ArrayList<>(allEntries())) {
            if (!keys.contains(entry.getKey())) {
                remove(entry.getValue());
            }
        }
        // Failures are cleared here so the following addWanted records only what fails again.
        failures.clear();
    }

    private List<Map.Entry<String, Registration>> allEntries() {
        List<Map.Entry<String, Registration>> all = new ArrayList<>(servlets.entrySet());
        all.addAll(filterRegistrations.entrySet());
        all.addAll(listenerRegistrations.entrySet());
        return all;
    }

    /**
     * Servlets are keyed by their servlet model and filters and listeners by their service, the
     * same keys the maps use.
     */
    private static Set<String> keys(WhiteboardContextModel wanted) {
        Set<String> keys = new java.util.HashSet<>();
        for (WhiteboardContextModel.ServletModel servlet : wanted.getServlets()) {
            keys.add(servlet.key());
        }
        for (WhiteboardService service : wanted.getFilters()) {
            keys.add(service.key());
        }
        for (WhiteboardService service : wanted.getListeners()) {
            keys.add(service.key());
        }
        return keys;
    }

    /** Adds the services of the model that this context does not have yet. */
    public void addWanted(WhiteboardContextModel wanted) {
        // The model is updated even without a context, so describe and remove see the latest one.
        model = wanted;
        if (context == null) {
            // After undeploy, for example once the helper has gone, nothing is added.
            return;
        }
        for (WhiteboardContextModel.ServletModel servlet : wanted.getServlets()) {
            if (!servlets.containsKey(servlet.key())) {
                addServlet(servlet);
            }
        }
        // Filters are reordered once after all additions, and only if at least one was added.
        boolean filtersChanged = false;
        for (WhiteboardService service : wanted.getFilters()) {
            if (!filterRegistrations.containsKey(service.key())) {
                filtersChanged |= addFilter(service);
            }
        }
        if (filtersChanged) {
            setFilters(wanted);
        }
        for (WhiteboardService service : wanted.getListeners()) {
            if (!listenerRegistrations.containsKey(service.key())) {
                addListener(service);
            }
        }
    }

    private Registration obtain(WhiteboardService service, String name, String[] patterns) {
        @SuppressWarnings("unchecked")
        ServiceObjects<Object> objects = bundleContext.getServiceObjects((org.osgi.framework.ServiceReference<Object>) service.getReference());
        // Both null steps count as the service not being obtained: no ServiceObjects when the
        // service is gone, or no object from getService.
        Object object = objects == null ? null : objects.getService();
        if (object == null) {
            failures.add(Whiteboard.element(service, name, path, patterns == null ? null : Arrays.asList(patterns),
                    WebElement.State.FAILED, "the service could not be obtained"));
            return null;
        }
        return new Registration(service, objects, object, name, patterns);
    }

    /** The servlet context a service sees: the context's helper, or else the service bundle's default helper. */
    private ServletContextHelper helperFor(WhiteboardService service) {
        // A new anonymous helper is made on each call, since ServletContextHelper is abstract and
        // its bundle constructor gives the bundle's default behaviour.
        return helper != null ? helper : new ServletContextHelper(service.getBundle()) {
        };
    }

    private void addServlet(WhiteboardContextModel.ServletModel servletModel) {
        WhiteboardService service = servletModel.getService();
        Registration registration = obtain(service, servletModel.getName(), servletModel.getPatterns());
        if (registration == null) {
            return;
        }
        try {
            // For a resource service the servlet is built from the prefix property, but the
            // service object is still taken and its class loader used.
            Servlet servlet = service.getKind() == WhiteboardService.Kind.RESOURCE
                    ? new ResourceServlet(service.getString("osgi.http.whiteboard.resource.prefix"))
                    : (Servlet) registration.object;
            ServletContextHelper servletHelper = helperFor(service);
            // remove finds the wrapper by this same name, so the two must stay in step.
            String name = "whiteboard-" + service.getServiceId();
            Wrapper wrapper = Tomcat.addServlet(context, name, new WhiteboardServlet(servlet, name, servletHelper,
                    ServletContexts.forHelper(context.getServletContext(), servletHelper), registration.object.getClass().getClassLoader(),
                    filters));
            wrapper.setAsyncSupported(service.getBoolean("osgi.http.whiteboard.servlet.asyncSupported"));
            service.getInitParameters("servlet.init.").forEach(wrapper::addInitParameter);
            for (String pattern : servletModel.getPatterns()) {
                context.addServletMappingDecoded(pattern, name);
            }
            // The registration is stored only after every step succeeded, so a failed servlet is
            // not present and the next addWanted tries it again.
            servlets.put(servletModel.key(), registration);
        } catch (RuntimeException e) {
            LOGGER.warn("Could not add the servlet of service {}", service.getServiceId(), e);
            // A failed servlet is in no map, so its object is given back here.
            registration.objects.ungetService(registration.object);
            failures.add(Whiteboard.element(service, servletModel.getName(), path, Arrays.asList(servletModel.getPatterns()),
                    WebElement.State.FAILED, String.valueOf(e.getMessage())));
        }
    }

    private boolean addFilter(WhiteboardService service) {
        Registration registration = obtain(service, service.getString("osgi.http.whiteboard.filter.name"), null);
        if (registration == null) {
            return false;
        }
        try {
            List<Pattern> regexes = new ArrayList<>();
            for (String regex : service.getStrings("osgi.http.whiteboard.filter.regex")) {
                // An invalid regex throws before anything is registered and is recorded as a
                // failure below.
                regexes.add(Pattern.compile(regex));
            }
            Set<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            for (String dispatcher : service.getStrings("osgi.http.whiteboard.filter.dispatcher")) {
                // Values must be exact enum names such as REQUEST or FORWARD; anything else throws
                // IllegalArgumentException and the filter fails.
                dispatchers.add(DispatcherType.valueOf(dispatcher));
            }
            if (dispatchers.isEmpty()) {
                // With no dispatcher property the filter applies to REQUEST dispatches only.
                dispatchers.add(DispatcherType.REQUEST);
            }
            WhiteboardFilter filter = new WhiteboardFilter((Filter) registration.object, registration.object.getClass().getClassLoader(),
                    regexes, service.getStrings("osgi.http.whiteboard.filter.pattern"),
                    service.getStrings("osgi.http.whiteboard.filter.servlet"), dispatchers,
                    service.getBoolean("osgi.http.whiteboard.filter.asyncSupported"));
            ServletContext servletContext = ServletContexts.forHelper(context.getServletContext(), helperFor(service));
            Map<String, String> parameters = service.getInitParameters("filter.init.");
            // Without a filter name property the object's class name is used.
            String name = registration.name != null ? registration.name : registration.object.getClass().getName();
            // If init throws, the filter is not stored and is recorded as a failure.
            filter.init(new FilterConfig() {
                @Override
                public String getFilterName() {
                    return name;
                }

                @Override
                public ServletContext getServletContext() {
                    return servletContext;
                }

                @Override
                public String getInitParameter(String parameter) {
                    return parameters.get(parameter);
                }

                @Override
                public java.util.Enumeration<String> getInitParameterNames() {
                    return Collections.enumeration(parameters.keySet());
                }
            });
            registration.filter = filter;
            filterRegistrations.put(service.key(), registration);
            // True tells addWanted to rebuild the ordered list.
            return true;
        } catch (Exception e) {
            LOGGER.warn("Could not add the filter of service {}", service.getServiceId(), e);
            registration.objects.ungetService(registration.object);
            failures.add(Whiteboard.element(service, registration.name, path, null, WebElement.State.FAILED, String.valueOf(e.getMessage())));
            return false;
        }
    }

    /** Orders the filters as the model does (by service ranking). */
    private void setFilters(WhiteboardContextModel wanted) {
        List<WhiteboardFilter> ordered = new ArrayList<>();
        for (WhiteboardService service : wanted.getFilters()) {
            Registration registration = filterRegistrations.get(service.key());
            // Filters that failed or are not yet added are skipped, so the list holds only
            // registered ones, in the model's order.
            if (registration != null) {
                ordered.add(registration.filter);
            }
        }
        filters.set(ordered);
    }

    private void addListener(WhiteboardService service) {
        Registration registration = obtain(service, null, null);
        if (registration == null) {
            return;
        }
        registration.listener = new WhiteboardListener(registration.object,
                ServletContexts.forHelper(context.getServletContext(), helperFor(service)), registration.object.getClass().getClassLoader());
        listenerRegistrations.put(service.key(), registration);
        // The listener joins the list before contextInitialized is called on it.
        listeners.set(listeners());
        registration.listener.contextInitialized();
    }

    private List<WhiteboardListener> listeners() {
        List<WhiteboardListener> all = new ArrayList<>();
        for (Registration registration : listenerRegistrations.values()) {
            all.add(registration.listener);
        }
        return all;
    }

    private void remove(Registration registration) {
        String key = registration.service.key();
        try {
            if (registration.filter != null) {
                // Registration has no equals, so the removal matches this exact object. It leaves
                // the map first so that setFilters, which reads the map, drops it.
                filterRegistrations.values().remove(registration);
                filters.suspend();
                // The list is swapped between suspend and resume, after awaitIdle with the
                // undeploy timeout; resume sits in finally so the chain resumes even when waiting
                // fails.
                try {
                    registration.filter.awaitIdle(config.getUndeployTimeout());
                    setFilters(model);
                } finally {
                    filters.resume();
                }
                // destroy comes last, once the filter is out of the list.
                registration.filter.destroy();
            } else if (registration.listener != null) {
                // The listener leaves the list before contextDestroyed is called on it.
                listenerRegistrations.values().remove(registration);
                listeners.set(listeners());
                registration.listener.contextDestroyed();
            } else {
                servlets.values().remove(registration);
                // Tomcat is touched only while the context exists.
                if (context != null) {
                    for (String pattern : registration.patterns) {
                        context.removeServletMapping(pattern);
                    }
                    Wrapper wrapper = (Wrapper) context.findChild("whiteboard-" + registration.service.getServiceId());
                    if (wrapper != null) {
                        context.removeChild(wrapper);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failed teardown is logged so the remaining removals go on.
            LOGGER.warn("Error while removing the service {}", key, e);
        } finally {
            // The object is given back in every case, including after a failed teardown.
            registration.objects.ungetService(registration.object);
        }
    }

    @Override
    public void describe(List<WebElement> contexts, List<WebElement> servletElements, List<WebElement> filterElements) {
        WhiteboardService helperService = model.getHelper();
        // The context element names the helper's service, or none when the model has no helper.
        contexts.add(helperService == null
                ? Whiteboard.element(null, model.getName(), path, null, WebElement.State.DEPLOYED, null)
                : Whiteboard.element(helperService, model.getName(), path, null, WebElement.State.DEPLOYED, null));
        for (Registration registration : servlets.values()) {
            servletElements.add(Whiteboard.element(registration.service, registration.name, path, Arrays.asList(registration.patterns),
                    WebElement.State.DEPLOYED, null));
        }
        // Filters are reported without patterns. Listeners are not reported here, and failures are
        // read through getFailures.
        for (Registration registration : filterRegistrations.values()) {
            filterElements.add(Whiteboard.element(registration.service, registration.name, path, null, WebElement.State.DEPLOYED, null));
        }
    }
}
