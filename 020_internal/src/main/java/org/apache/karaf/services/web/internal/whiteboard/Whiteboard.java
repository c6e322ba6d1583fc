/*
 * Tracks the OSGi HTTP Whiteboard services of five kinds (context helpers, servlets, resources,
 * filters, listeners) with one ServiceTracker per kind, and keeps them all in one concurrent set.
 * Every tracker callback updates that set and then notifies the ModelListener, so the caller knows
 * to rebuild. model() takes a snapshot of the services whose bundle is not stopping and sorts it.
 * It builds one WhiteboardContextModel per helper plus the default context, then assigns each
 * other service to the contexts its selection filter matches. Finally each context resolves its
 * own conflicts, and every rejected item is reported in the failures list as a WebElement. open()
 * must run before model() can see anything, and close() empties the set through the removal
 * callbacks.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.internal.Contexts;
import org.apache.karaf.services.web.internal.ModelListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Collects the OSGi HTTP Whiteboard services and builds the whiteboard part of the web model.
 */
public class Whiteboard {

    /** Selects the default whiteboard servlet context when none is given. */
    static final String DEFAULT_SELECT = "(osgi.http.whiteboard.context.name=default)";

    /**
     * The listener interfaces a listener service may be registered under; open() turns them into
     * an OR of objectClass clauses.
     */
    private static final String[] LISTENER_CLASSES = {
        "jakarta.servlet.ServletContextListener",
        "jakarta.servlet.ServletContextAttributeListener",
        "jakarta.servlet.ServletRequestListener",
        "jakarta.servlet.ServletRequestAttributeListener",
        "jakarta.servlet.http.HttpSessionListener",
        "jakarta.servlet.http.HttpSessionAttributeListener",
        "jakarta.servlet.http.HttpSessionIdListener"
    };

    private final BundleContext bundleContext;
    private final ModelListener listener;
    /**
     * One tracker per kind, in the order open() creates them; close() closes them and clears the
     * list.
     */
    private final List<ServiceTracker<Object, WhiteboardService>> trackers = new ArrayList<>();
    /**
     * A concurrent set, because tracker callbacks add and remove services while model() may be
     * iterating it.
     */
    private final Set<WhiteboardService> services = ConcurrentHashMap.newKeySet();

    public Whiteboard(BundleContext bundleContext, ModelListener listener) {
        this.bundleContext = bundleContext;
        this.listener = listener;
    }

    /** Starts tracking the whiteboard services. */
    public void open() throws InvalidSyntaxException {
        // A helper needs both a context name and a context path; a servlet needs at least a
        // pattern or a name.
        track(WhiteboardService.Kind.HELPER, "(&(objectClass=org.osgi.service.servlet.context.ServletContextHelper)"
            + "(osgi.http.whiteboard.context.name=*)(osgi.http.whiteboard.context.path=*))");
        track(WhiteboardService.Kind.SERVLET, "(&(objectClass=jakarta.servlet.Servlet)"
            + "(|(osgi.http.whiteboard.servlet.pattern=*)(osgi.http.whiteboard.servlet.name=*)))");
        // Resources are matched on their properties alone, with no objectClass clause.
        track(WhiteboardService.Kind.RESOURCE, "(&(osgi.http.whiteboard.resource.pattern=*)"
            + "(osgi.http.whiteboard.resource.prefix=*))");
        track(WhiteboardService.Kind.FILTER, "(&(objectClass=jakarta.servlet.Filter)"
            + "(|(osgi.http.whiteboard.filter.pattern=*)(osgi.http.whiteboard.filter.servlet=*)(osgi.http.whiteboard.filter.regex=*)))");

        // Builds "(&(osgi.http.whiteboard.listener=true)(|(objectClass=...)...))": the loop adds
        // one clause per listener interface, and the final "))" closes both the OR and the AND.
        StringBuilder listenerFilter = new StringBuilder("(&(osgi.http.whiteboard.listener=true)(|");
        for (String listenerClass : LISTENER_CLASSES) {
            listenerFilter.append("(objectClass=").append(listenerClass).append(')');
        }
        track(WhiteboardService.Kind.LISTENER, listenerFilter.append("))").toString());
    }

    private void track(final WhiteboardService.Kind kind, String filter) throws InvalidSyntaxException {
        // The parsed filter is kept so that removedService can test the reference against it
        // again.
        final Filter trackerFilter = bundleContext.createFilter(filter);
        ServiceTracker<Object, WhiteboardService> tracker = new ServiceTracker<>(bundleContext, trackerFilter,
            new ServiceTrackerCustomizer<Object, WhiteboardService>() {
                @Override
                public WhiteboardService addingService(ServiceReference<Object> reference) {
                    // The returned wrapper is the object the tracker hands back to modifiedService
                    // and removedService for this reference.
                    WhiteboardService service = new WhiteboardService(kind, reference);
                    services.add(service);
                    listener.changed();
                    return service;
                }

                @Override
                public void modifiedService(ServiceReference<Object> reference, WhiteboardService service) {
                    // The wrapper refreshes its own state before the listener is told, so a
                    // rebuild sees the new properties.
                    service.changed();
                    listener.changed();
                }

                @Override
                public void removedService(ServiceReference<Object> reference, WhiteboardService service) {
                    // The match is true when the service left because it was unregistered or the
                    // tracker was closed. It is false when its properties changed so that it no
                    // longer matches. Only the first case calls unregistering().
                    if (trackerFilter.match(reference)) {
                        service.unregistering();
                    }
                    service.removed();
                    services.remove(service);
                    // Removal passes the service itself to the listener, unlike adding and
                    // modifying, which only call changed().
                    listener.removed(service);
                }
            });
        trackers.add(tracker);
        tracker.open();
    }

    /** Stops tracking the whiteboard services. */
    public void close() {
        // Closing a tracker calls removedService for each service it tracks, so the set empties
        // and the listener hears of each removal.
        for (ServiceTracker<Object, WhiteboardService> tracker : trackers) {
            tracker.close();
        }
        trackers.clear();
    }

    /**
     * Builds the whiteboard part of the model: the servlet contexts, and for each of them the servlets,
     * resources, filters and listeners that are mapped to it.
     *
     * @param usedPaths the context paths already in use
     * @param failures  receives the model elements that failed or are shadowed
     * @return the whiteboard servlet contexts
     */
    public Collection<WhiteboardContextModel> model(Set<String> usedPaths, List<WebElement> failures) {
        // Services whose bundle is null or stopping are left out, so a stopping bundle's services
        // drop out of the model before their removal callbacks arrive.
        List<WhiteboardService> sorted = new ArrayList<>();
        for (WhiteboardService service : services) {
            Bundle bundle = service.getBundle();
            if (bundle != null && bundle.getState() != Bundle.STOPPING) {
                sorted.add(service);
            }
        }
        // Sorting fixes the order of helpers and services. That order decides which helper wins a
        // name or path clash and which service wins a servlet conflict.
        Collections.sort(sorted);

        // contexts is keyed by name and paths by normalized path; both keep the sorted order, so
        // earlier contexts receive services first.
        Map<String, WhiteboardContextModel> contexts = new LinkedHashMap<>();
        Map<String, WhiteboardContextModel> paths = new LinkedHashMap<>();
        List<WhiteboardService> helpers = new ArrayList<>();
        for (WhiteboardService service : sorted) {
            if (service.getKind() == WhiteboardService.Kind.HELPER) {
                helpers.add(service);
            }
        }
        // the default whiteboard servlet context always exists
        helpers.add(null);

        // The null entry is the built-in default context, named "default" at "/". Because it comes
        // last, a registered helper named "default" takes that name first and the built-in one is
        // skipped without a failure. A helper already at "/", or "/" in usedPaths, instead reports
        // the built-in one as shadowed.
        for (WhiteboardService helper : helpers) {
            String name = helper == null ? "default"
                : helper.getString("osgi.http.whiteboard.context.name");
            String path = helper == null ? "/"
                : Contexts.normalizePath(helper.getString("osgi.http.whiteboard.context.path"));

            // A null result from normalizePath marks a path that cannot be used, and the helper is
            // reported as failed.
            if (path == null) {
                failures.add(element(helper, name, null, null, WebElement.State.FAILED, "invalid context path"));
                continue;
            }
            if (contexts.containsKey(name)) {
                if (helper != null) {
                    failures.add(element(helper, name, path, null, WebElement.State.SHADOWED, "the context name is already used"));
                }
                continue;
            }
            // usedPaths holds paths taken outside the whiteboard; paths holds those taken earlier
            // in this call.
            if (usedPaths.contains(path) || paths.containsKey(path)) {
                failures.add(element(helper, name, path, null, WebElement.State.SHADOWED, "the context path is already used"));
                continue;
            }
            WhiteboardContextModel context = new WhiteboardContextModel(name, path, helper);
            contexts.put(name, context);
            paths.put(path, context);
        }

        for (WhiteboardService service : sorted) {
            if (service.getKind() == WhiteboardService.Kind.HELPER) {
                continue;
            }
            // With no selection property, the service selects DEFAULT_SELECT, which only a context
            // named "default" matches.
            String select = service.getString("osgi.http.whiteboard.context.select");
            Filter filter;
            try {
                filter = FrameworkUtil.createFilter(select == null ? DEFAULT_SELECT : select);
            } catch (InvalidSyntaxException e) {
                failures.add(element(service, null, null, null, WebElement.State.FAILED, "invalid context selection " + select));
                continue;
            }
            // first records the first matching context in contexts order; it is used for the
            // message about a single-context filter and for the no-match check.
            WhiteboardContextModel first = null;
            for (WhiteboardContextModel context : contexts.values()) {
                if (!context.matches(filter)) {
                    continue;
                }
                // a filter not prototype scoped can only be mapped to a single context
                if (service.getKind() == WhiteboardService.Kind.FILTER && first != null && !isShareable(service)) {
                    failures.add(element(service, null, context.getPath(), null, WebElement.State.FAILED,
                        "the service is not prototype scoped, and is already used by the context " + first.getName()));
                    continue;
                }
                context.add(service);
                if (first == null) {
                    first = context;
                }
            }
            // A service no context selected is reported once, quoting the selection actually used.
            if (first == null) {
                failures.add(element(service, null, null, null, WebElement.State.FAILED,
                    "no servlet context matching " + (select == null ? DEFAULT_SELECT : select)));
            }
        }

        // owners is shared by every resolve call, so a non-prototype servlet accepted by an
        // earlier context is rejected by each later one.
        Map<WhiteboardService, WhiteboardContextModel> owners = new HashMap<>();
        for (WhiteboardContextModel context : contexts.values()) {
            context.resolve(failures, owners);
        }
        return contexts.values();
    }

    /** Indicates whether the service can be mapped to several contexts: servlets and filters must be prototype scoped. */
    static boolean isShareable(WhiteboardService service) {
        // Helpers, resources and listeners are always shareable. Servlets and filters are
        // shareable only when service.scope equals "prototype"; a missing property gives false.
        if (service.getKind() != WhiteboardService.Kind.SERVLET && service.getKind() != WhiteboardService.Kind.FILTER) {
            return true;
        }
        return "prototype".equals(service.getReference().getProperty(Constants.SERVICE_SCOPE));
    }

    static WebElement element(WhiteboardService service, String name, String path, List<String> patterns,
        WebElement.State state, String message) {
        // Without a service (the built-in default context), the element is a plain whiteboard
        // entry with -1 for both bundle id and service id.
        if (service == null) {
            return new WebElement(WebElement.Type.WHITEBOARD, name, path, patterns, null, -1, -1, state, message);
        }
        WebElement.Type type;
        switch (service.getKind()) {
            case HELPER:
                type = WebElement.Type.WHITEBOARD;
                break;
            case RESOURCE:
                type = WebElement.Type.RESOURCE;
                break;
            case FILTER:
                type = WebElement.Type.FILTER;
                break;
            case LISTENER:
                type = WebElement.Type.LISTENER;
                break;
            default:
                type = WebElement.Type.SERVLET;
                break;
        }
        // When no patterns are given, they come from the kind's pattern property. Filters use the
        // raw strings, servlets and resources use getPatterns, and helpers and listeners get an
        // empty list.
        if (patterns == null) {
            String property = patternProperty(service.getKind());
            patterns = property == null ? List.of() : List.of(service.getKind() == WhiteboardService.Kind.FILTER
                ? service.getStrings(property) : service.getPatterns(property));
        }
        // The objectClass names are joined with commas, such as "a,b" for a service registered
        // under two interfaces.
        String[] objectClass = (String[]) service.getReference().getProperty(Constants.OBJECTCLASS);
        return new WebElement(type, name, path, patterns, objectClass == null ? null : String.join(",", objectClass),
            service.getBundleId(), service.getServiceId(), state, message);
    }

    private static String patternProperty(WhiteboardService.Kind kind) {
        switch (kind) {
            case RESOURCE:
                return "osgi.http.whiteboard.resource.pattern";
            case FILTER:
                return "osgi.http.whiteboard.filter.pattern";
            case SERVLET:
                return "osgi.http.whiteboard.servlet.pattern";
            default:
                return null;
        }
    }

}
