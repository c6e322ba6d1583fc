/*
 * Models one whiteboard servlet context: its name, normalized path and helper service, or null for
 * the built-in default context. Whiteboard.model() creates it and calls matches to test each
 * service's selection filter. It then calls add to file the selected services by kind, and finally
 * resolve once to turn the candidate servlets and resources into ServletModels. Services that lose
 * a name or pattern conflict, or that are singletons already owned by another context, are
 * reported instead. structureKey and ServletModel.key build strings from the context's name and
 * path and the services' keys.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.services.web.WebElement;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;

/**
 * The model of one OSGi HTTP Whiteboard servlet context: the services it selects and the servlets
 * and filters it holds.
 */
public class WhiteboardContextModel {

    private final String name;
    private final String path;
    private final WhiteboardService helper;
    /**
     * Filters and listeners are kept exactly as add receives them; only servlets and resources go
     * through resolve.
     */
    private final List<WhiteboardService> filters = new ArrayList<>();
    private final List<WhiteboardService> listeners = new ArrayList<>();
    /**
     * Holds servlets and resources until resolve; servlets is filled only by resolve.
     */
    private final List<WhiteboardService> candidateServlets = new ArrayList<>();
    private final List<ServletModel> servlets = new ArrayList<>();

    WhiteboardContextModel(String name, String path, WhiteboardService helper) {
        this.name = name;
        this.path = path;
        this.helper = helper;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public WhiteboardService getHelper() {
        return helper;
    }

    public List<WhiteboardService> getFilters() {
        return filters;
    }

    public List<WhiteboardService> getListeners() {
        return listeners;
    }

    public List<ServletModel> getServlets() {
        return servlets;
    }

    /** Indicates whether the context matches the given context selection. */
    boolean matches(Filter filter) {
        // With a helper, the selection is evaluated against the helper's service properties. The
        // default context has no reference, so a dictionary stands in with its name, its path and
        // the lowest ranking. For example, "(osgi.http.whiteboard.context.name=*)" matches every
        // context, the default included.
        if (helper != null) {
            return filter.match(helper.getReference());
        }
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("osgi.http.whiteboard.context.name", name);
        properties.put("osgi.http.whiteboard.context.path", path);
        properties.put(Constants.SERVICE_RANKING, Integer.MIN_VALUE);
        return filter.match(properties);
    }

    /** Adds a servlet, filter or listener service selected by this context. */
    void add(WhiteboardService service) {
        // The default branch receives servlets and resources; model() never passes helpers here.
        switch (service.getKind()) {
            case FILTER:
                filters.add(service);
                break;
            case LISTENER:
                listeners.add(service);
                break;
            default:
                candidateServlets.add(service);
                break;
        }
    }

    /**
     * Resolves the name and pattern conflicts of the servlets and resources,
     * and checks the services that are only allowed in a single whiteboard servlet context.
     */
    void resolve(List<WebElement> failures, Map<WhiteboardService, WhiteboardContextModel> owners) {
        // names and patterns are local to this context, so the same pattern may be used in
        // different contexts. Candidates arrive in model()'s sorted order, and the earlier one
        // wins.
        Set<String> names = new HashSet<>();
        Set<String> patterns = new HashSet<>();
        for (WhiteboardService service : candidateServlets) {
            boolean resource = service.getKind() == WhiteboardService.Kind.RESOURCE;
            String[] servletPatterns = service.getPatterns(resource ? "osgi.http.whiteboard.resource.pattern"
                : "osgi.http.whiteboard.servlet.pattern");
            // A resource is named "resource-" plus its service id, such as "resource-42".
            // Resources therefore cannot clash by name, only by pattern.
            String servletName = resource ? "resource-" + service.getServiceId()
                : service.getString("osgi.http.whiteboard.servlet.name");
            // An owner means this non-prototype servlet was already accepted by an earlier
            // context.
            WhiteboardContextModel owner = owners.get(service);
            if (owner != null) {
                failures.add(Whiteboard.element(service, servletName, path, Arrays.asList(servletPatterns), WebElement.State.FAILED,
                    "the service is not prototype scoped, and is already used by the context " + owner.getName()));
                continue;
            }
            String conflict = null;
            // A servlet registered with patterns only has a null name and skips the name check.
            if (servletName != null && names.contains(servletName)) {
                conflict = "the servlet name " + servletName + " is already used";
            }
            // The name conflict takes precedence, and after it the first pattern already in use is
            // reported. For example, patterns "/a" and "/b" with "/b" taken give "the pattern /b
            // is already used".
            for (String pattern : servletPatterns) {
                if (conflict == null && patterns.contains(pattern)) {
                    conflict = "the pattern " + pattern + " is already used";
                }
            }
            if (conflict != null) {
                failures.add(Whiteboard.element(service, servletName, path, Arrays.asList(servletPatterns),
                    WebElement.State.SHADOWED, conflict));
                continue;
            }
            // Names and patterns are recorded only after acceptance, so a shadowed service blocks
            // nothing later.
            if (servletName != null) {
                names.add(servletName);
            }
            patterns.addAll(Arrays.asList(servletPatterns));
            servlets.add(new ServletModel(service, servletName, servletPatterns));
            // Only singletons are recorded; resources and prototype servlets may be accepted in
            // every context that selects them.
            if (!Whiteboard.isShareable(service)) {
                owners.put(service, this);
            }
        }

    }

    /** The key identifying the structure of this context. */
    String structureKey() {
        // The default context puts the literal "default" where a helper key would go, giving
        // "default|/|default".
        return name + '|' + path + '|' + (helper == null ? "default" : helper.key());
    }

    /**
     * An accepted servlet or resource with its resolved name and patterns.
     */
    public static final class ServletModel {

        private final WhiteboardService service;
        private final String name;
        private final String[] patterns;

        private final String key;

        ServletModel(WhiteboardService service, String name, String[] patterns) {
            this.service = service;
            this.name = name;
            this.patterns = patterns;
            // Computed once. For the name "s" and the patterns "/a" and "/b", the key is the
            // service key followed by "|s|/a,/b"; a null name appears as "null".
            this.key = service.key() + '|' + name + '|' + String.join(",", patterns);
        }

        public WhiteboardService getService() {
            return service;
        }

        public String getName() {
            return name;
        }

        public String[] getPatterns() {
            return patterns;
        }

        String key() {
            return key;
        }
    }

}
