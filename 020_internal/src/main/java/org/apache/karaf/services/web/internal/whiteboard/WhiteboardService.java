/*
 * Wraps one OSGi service reference with its whiteboard kind and some mutable lifecycle flags. It
 * reads service properties as strings, string arrays, patterns, booleans and init-parameter maps.
 * Each property value may be a scalar, an array or a Collection, and toStrings flattens it into
 * trimmed strings. compareTo reverses the ServiceReference order, so sorting ascending puts the
 * highest-ranked service first. key() combines the service id with a change counter to label each
 * revision of the registration.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public final class WhiteboardService implements Comparable<WhiteboardService> {

    private final Kind kind;
    private final ServiceReference<?> reference;
    /**
     * Counts calls to changed(); key() reads it to tell one revision of the same service from the
     * next.
     */
    private volatile int changeCount;
    private volatile boolean unregistering;
    private volatile boolean removed;

    public enum Kind {
        SERVLET, RESOURCE, FILTER, LISTENER, HELPER
    }

    WhiteboardService(Kind kind, ServiceReference<?> reference) {
        this.kind = kind;
        this.reference = reference;
    }

    public Kind getKind() {
        return kind;
    }

    public ServiceReference<?> getReference() {
        return reference;
    }

    public long getServiceId() {
        // The service id property holds a Long, and the cast unboxes it into a long.
        return (long) reference.getProperty(Constants.SERVICE_ID);
    }

    public Bundle getBundle() {
        return reference.getBundle();
    }

    public long getBundleId() {
        Bundle bundle = reference.getBundle();
        // OSGi returns null for the bundle once the service is unregistered; -1 reports that case
        // instead of throwing.
        return bundle == null ? -1 : bundle.getBundleId();
    }

    int getChangeCount() {
        return changeCount;
    }

    void changed() {
        changeCount++;
    }

    boolean isUnregistering() {
        return unregistering;
    }

    void unregistering() {
        unregistering = true;
    }

    boolean isRemoved() {
        return removed;
    }

    void removed() {
        removed = true;
    }

    String key() {
        // For service id 42 after two calls to changed(), this yields "42:2".
        return getServiceId() + ":" + changeCount;
    }

    public String getString(String key) {
        Object value = reference.getProperty(key);
        if (value == null) {
            return null;
        }
        String[] values = toStrings(value, false);
        // Gives the first non-blank trimmed value: for {"  ", " a "} it returns "a", and for "  "
        // alone it returns null.
        return values.length == 0 ? null : values[0];
    }

    public String[] getStrings(String key) {
        Object value = reference.getProperty(key);
        return value == null ? new String[0] : toStrings(value, false);
    }

    public String[] getPatterns(String key) {
        Object value = reference.getProperty(key);
        return value == null ? new String[0] : toStrings(value, true);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // Case-insensitive after trimming, so "TRUE " gives true, while an absent or non-boolean
        // value gives false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    public Map<String, String> getInitParameters(String prefix) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String key : reference.getPropertyKeys()) {
            // A key equal to the prefix is skipped, so no parameter gets an empty name. With
            // prefix "p." the key "p.size" with value "10" becomes size=10, and a blank value is
            // stored as "".
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                String value = getString(key);
                parameters.put(key.substring(prefix.length()), value == null ? "" : value);
            }
        }
        return parameters;
    }

    private static String[] toStrings(Object value, boolean preserveEmptyValues) {
        List<String> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addValue(values, item, preserveEmptyValues);
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                addValue(values, Array.get(value, i), preserveEmptyValues);
            }
        } else {
            addValue(values, value, preserveEmptyValues);
        }
        return values.toArray(new String[0]);
    }

    private static void addValue(List<String> values, Object item, boolean preserveEmptyValues) {
        // Null items are always dropped, and blank items are dropped unless preserveEmptyValues is
        // set. For {" a ", "", null}, getStrings gives ["a"] and getPatterns gives ["a", ""].
        if (item == null || (!preserveEmptyValues && item.toString().trim().isEmpty())) {
            return;
        }
        values.add(item.toString().trim());
    }

    @Override
    public int compareTo(WhiteboardService other) {
        // The operands are swapped on purpose: ServiceReference ranks higher ranking, then lower
        // id, as greater, so ascending order here lists the preferred service first.
        return other.reference.compareTo(reference);
    }

    @Override
    public String toString() {
        return kind + " " + getServiceId();
    }
}
