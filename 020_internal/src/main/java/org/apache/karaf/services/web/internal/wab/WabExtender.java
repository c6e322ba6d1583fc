/*
 * Wraps a BundleTracker on active bundles. Only bundles with the context path header get a
 * WebApplication: it is recorded and the listener is told the model changed. Other bundles are not
 * tracked. When a tracked bundle leaves, its application is dropped and handed to the listener's
 * removed. open and close start and stop the tracking, and getApplications returns a snapshot.
 */
package org.apache.karaf.services.web.internal.wab;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.karaf.services.web.internal.ModelListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;

/**
 * Tracks the active bundles that have a {@code Web-ContextPath} header. A bundle leaves while it
 * stops, so its application is undeployed before it stops.
 */
public class WabExtender {

    /**
     * A copy-on-write list, because tracker callbacks run on framework threads while
     * getApplications may read at the same time.
     */
    private final List<WebApplication> applications = new CopyOnWriteArrayList<>();
    private final BundleTracker<WebApplication> tracker;

    public WabExtender(BundleContext bundleContext, ModelListener listener) {
        tracker = new BundleTracker<>(bundleContext, Bundle.ACTIVE, new BundleTrackerCustomizer<WebApplication>() {
            @Override
            public WebApplication addingBundle(Bundle bundle, BundleEvent event) {
                // getHeaders("") gives the raw, unlocalized header values.
                String header = bundle.getHeaders("").get(WebApplication.CONTEXT_PATH_HEADER);
                if (header == null) {
                    // Returning null leaves the bundle untracked, so removedBundle is never called
                    // for it.
                    return null;
                }
                WebApplication application = new WebApplication(bundle, header);
                applications.add(application);
                // The application is added before the listener is told, so a model rebuilt in
                // changed already sees it.
                listener.changed();
                return application;
            }

            @Override
            public void modifiedBundle(Bundle bundle, BundleEvent event, WebApplication application) {
            }

            @Override
            public void removedBundle(Bundle bundle, BundleEvent event, WebApplication application) {
                applications.remove(application);
                listener.removed(application);
            }
        });
    }

    public void open() {
        tracker.open();
    }

    public void close() {
        tracker.close();
    }

    /** The tracked applications, in a copy the caller may change. */
    public List<WebApplication> getApplications() {
        return new ArrayList<>(applications);
    }
}
