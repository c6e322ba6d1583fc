/*
 * Keeps Apache Tomcat in line with two sources of web content, the whiteboard services and the web
 * application bundles, whose trackers report changes through changed() and removed(). Each change
 * schedules one delayed reconcile() on a single executor thread, which works out the wanted model
 * per context path, undeploys what no longer fits, deploys or extends the rest, and then publishes
 * sorted snapshots of contexts, servlets and filters for the WebService getters. Deployments are
 * keyed by context path, and each one's own ReentrantLock guards its Tomcat changes. stop() stops
 * any further scheduling, runs the undeployments on the executor and waits for them at most
 * undeployTimeout.
 */
package org.apache.karaf.services.web.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.karaf.services.web.WebElement;
import org.apache.karaf.services.web.WebService;
import org.apache.karaf.services.web.internal.wab.WabDeployment;
import org.apache.karaf.services.web.internal.wab.WabExtender;
import org.apache.karaf.services.web.internal.wab.WebApplication;
import org.apache.karaf.services.web.internal.whiteboard.Whiteboard;
import org.apache.karaf.services.web.internal.whiteboard.WhiteboardContextModel;
import org.apache.karaf.services.web.internal.whiteboard.WhiteboardDeployment;
import org.apache.karaf.services.web.internal.whiteboard.WhiteboardService;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the whiteboard services and the web application bundles to Apache Tomcat.
 */
public class WebContainer implements WebService, ModelListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebContainer.class);

    /** Coalesces event bursts. */
    private static final long DEPLOY_DELAY = 100;

    /**
     * Sorts by context path, then by name, with nulls placed after all non-null values at each
     * level.
     */
    private static final Comparator<WebElement> ORDER = Comparator
            .comparing(WebElement::getContextPath, Comparator.nullsLast(Comparator.<String> naturalOrder()))
            .thenComparing(WebElement::getName, Comparator.nullsLast(Comparator.naturalOrder()));

    private final BundleContext bundleContext;

    private final WebConfig config;
    
    /** Runs the Tomcat changes. Its thread is recognized to avoid deadlocks. */
    private final ScheduledExecutorService executor;

    /**
     * True from the moment a reconcile is scheduled until it starts, so a burst of changed() calls
     * within DEPLOY_DELAY gives one pass.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();

    /**
     * Set by the thread factory, so undeployNow() can tell whether it is being called on the
     * executor thread.
     */
    private volatile Thread executorThread;

    /**
     * Makes setting stopping and shutting down the executor one step for changed(), so a task is
     * never scheduled on an executor that has already been shut down.
     */
    private final Object stopLock = new Object();

    /**
     * Volatile because reconcile() and undeployNow() read it without holding stopLock.
     */
    private volatile boolean stopping;

    private TomcatServer server;

    private Whiteboard whiteboard;

    private WabExtender wabExtender;

    /**
     * Keyed by context path, in insertion order; its own monitor guards the copies made by
     * deployments() and the puts and removals.
     */
    private final Map<String, Deployment> deployments = new LinkedHashMap<>();

    /**
     * Keys of the failures logged by the last describe(); only the executor thread reads and
     * replaces it.
     */
    private Set<String> loggedFailures = new HashSet<>();

    /**
     * Volatile, unmodifiable snapshots replaced as a whole by describe(), so the getters can run
     * on any thread without locking.
     */
    private volatile List<WebElement> contexts = Collections.emptyList();

    private volatile List<WebElement> servlets = Collections.emptyList();

    private volatile List<WebElement> filters = Collections.emptyList();

    public WebContainer(BundleContext bundleContext, WebConfig config) {
        this.bundleContext = bundleContext;
        this.config = config;
        // A daemon thread, so this thread alone never keeps the JVM running.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "karaf-web");
            thread.setDaemon(true);
            executorThread = thread;
            return thread;
        });
    }

    /**
     * Starts Tomcat and begins tracking the whiteboard services and the web application bundles.
     */
    public void start() throws Exception {
        // Tomcat must be running before the trackers open, because any callback they make can lead
        // to a deployment on server.getHost().
        server = new TomcatServer(config, bundleContext.getDataFile("tomcat"));
        server.start();
        LOGGER.info("Web container started on {}", String.join(", ", server.getEndpoints()));
        whiteboard = new Whiteboard(bundleContext, this);
        wabExtender = new WabExtender(bundleContext, this);
        // Both trackers are created before either is opened, because reconcile() reads both
        // whiteboard and wabExtender.
        whiteboard.open();
        wabExtender.open();
        // Forces a first reconcile even if opening the trackers reported no change.
        changed();
    }

    /**
     * Stops the Web Container, waiting at most {@link WebConfig#undeployTimeout} for the undeployments.
     */
    public void stop() {
        Future<?> stopped;
        // Under stopLock, a concurrent changed() either sees stopping or schedules its task before
        // the shutdown, and that task then finds stopping and returns.
        synchronized (stopLock) {
            stopping = true;
            // Runs on the executor so it follows any reconcile already running; the undeployments
            // come before server.stop().
            stopped = executor.submit(() -> {
                for (Deployment deployment : deployments()) {
                    undeploy(deployment);
                }
                synchronized (deployments) {
                    deployments.clear();
                }
                if (server != null) {
                    server.stop();
                }
            });
            executor.shutdown();
        }
        // await() returns false after a timeout or an interrupt; the stop task may still be
        // running then.
        if (!await(stopped) && server != null) {
            // the undeployments did not finish in time, at least stop accepting requests
            server.stopConnectors();
        }
        // Closing after stopping is set means removals reported now try each lock once without
        // waiting, and their changed() calls schedule nothing.
        if (wabExtender != null) {
            wabExtender.close();
        }
        if (whiteboard != null) {
            whiteboard.close();
        }
        // Clears the published lists, so the getters report nothing once stopped.
        contexts = Collections.emptyList();
        servlets = Collections.emptyList();
        filters = Collections.emptyList();
        LOGGER.info("Web container stopped");
    }

    @Override
    public void changed() {
        synchronized (stopLock) {
            // compareAndSet lets only the first call of a burst schedule a task; the later calls
            // see true and return.
            if (!stopping && scheduled.compareAndSet(false, true)) {
                executor.schedule(() -> {
                    // Cleared before reconcile() runs, so a change that arrives during the pass
                    // schedules another pass instead of being lost.
                    scheduled.set(false);
                    reconcile();
                }, DEPLOY_DELAY, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void removed(WhiteboardService service) {
        // Takes the service out of each deployment that uses it at once, on the caller's thread;
        // the following changed() then rebuilds the model without it.
        for (Deployment deployment : deployments()) {
            if (deployment instanceof WhiteboardDeployment && ((WhiteboardDeployment) deployment).uses(service)) {
                undeployNow(deployment, () -> ((WhiteboardDeployment) deployment).remove(service));
            }
        }
        changed();
    }

    @Override
    public void removed(WebApplication application) {
        for (Deployment deployment : deployments()) {
            // Compares by identity, so only the deployment made from this exact application object
            // is undeployed.
            if (deployment instanceof WabDeployment && ((WabDeployment) deployment).getApplication() == application) {
                undeployNow(deployment, deployment::undeploy);
            }
        }
        changed();
    }

    /**
     * Runs an undeployment or model removal at once when called outside of the executor thread. Gives up if the
     * deployment is still locked after {@link WebConfig#undeployTimeout}, or at once while stopping.
     */
    private void undeployNow(Deployment deployment, Runnable undeploy) {
        ReentrantLock lock = deployment.getLock();
        // On the executor thread, or when this thread already holds the lock, nothing is run here;
        // the reconcile scheduled by the following changed() takes care of the removal.
        if (Thread.currentThread() != executorThread && !lock.isHeldByCurrentThread()) {
            // While stopping, the stop task on the executor may hold the lock for a long time, so
            // the lock is tried only once without waiting.
            boolean waiting = !stopping;
            try {
                if (!lock.tryLock(waiting ? config.undeployTimeout : 0, TimeUnit.MILLISECONDS)) {
                    if (waiting) {
                        LOGGER.warn("The context {} is being deployed, it is not undeployed within {} ms, continuing",
                                deployment.getPath(), config.undeployTimeout);
                    }
                    return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and skips the removal instead of running it without
                // the lock.
                Thread.currentThread().interrupt();
                return;
            }
            try {
                undeploy.run();
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Error while undeploying {}", deployment.getPath(), e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * @return {@code true} if the Web Container finished its work, {@code false} if it timed out or could not be waited for
     */
    private boolean await(Future<?> future) {
        try {
            // Waits at most undeployTimeout; with the default of 30000 ms a stop hangs for at most
            // 30 seconds here.
            future.get(config.undeployTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("The web container did not undeploy within {} ms, continuing", config.undeployTimeout);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            // The task has finished, even though with an error, so the result is still true.
            LOGGER.error("Error in the web container", e.getCause());
        }
        return true;
    }

    /**
     * Copies under the monitor, so callers can loop over it while other code adds or removes
     * deployments.
     */
    private List<Deployment> deployments() {
        synchronized (deployments) {
            return new ArrayList<>(deployments.values());
        }
    }

    private void add(Deployment deployment) {
        synchronized (deployments) {
            deployments.put(deployment.getPath(), deployment);
        }
    }

    /**
     * Blocks until the lock is free; reconcile(), describe() and the stop task call it on the
     * executor thread.
     */
    private static void locked(Deployment deployment, Runnable action) {
        ReentrantLock lock = deployment.getLock();
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the current combined model to the deployments.
     */
    private void reconcile() {
        if (stopping) {
            return;
        }
        try {
            List<WebElement> failures = new ArrayList<>();
            Map<String, Object> wanted = new LinkedHashMap<>();
            List<WebApplication> applications = wabExtender.getApplications();
            // deployed web applications keep their context path against newly added ones
            applications.sort(Comparator.comparing(candidate -> !isDeployed(candidate)));
            for (WebApplication application : applications) {
                String path = application.getPath();
                if (path == null) {
                    failures.add(
                            WabDeployment.failed(application, "invalid Web-ContextPath " + application.getContextPathHeader()));
                } else if (wanted.containsKey(path)) {
                    WebApplication other = (WebApplication) wanted.get(path);
                    failures.add(WabDeployment.failed(application,
                            "the context path is already used by bundle " + other.getBundle().getBundleId()));
                } else {
                    wanted.put(path, application);
                }
            }
            // The whiteboard gets a copy of the paths the bundles took, and adds its own failures
            // to the same list.
            for (WhiteboardContextModel model : whiteboard.model(new HashSet<>(wanted.keySet()), failures)) {
                wanted.put(model.getPath(), model);
            }
            for (Deployment deployment : deployments()) {
                Object model = wanted.get(deployment.getPath());
                // A missing model gives null, which no deployment accepts, so the deployment is
                // undeployed and dropped from the map.
                if (!accepts(deployment, model)) {
                    undeploy(deployment);
                    synchronized (deployments) {
                        deployments.remove(deployment.getPath());
                    }
                } else if (deployment instanceof WhiteboardDeployment) {
                    try {
                        // Removes what the new model no longer holds before the deploy loop below
                        // adds what is new to it.
                        locked(deployment, () -> ((WhiteboardDeployment) deployment).removeUnwanted((WhiteboardContextModel) model));
                    } catch (RuntimeException | LinkageError e) {
                        LOGGER.error("Error while updating {}", deployment.getPath(), e);
                    }
                }
            }
            // Each context path is deployed on its own, so a failure in one path is logged and the
            // loop continues with the others.
            for (Map.Entry<String, Object> entry : wanted.entrySet()) {
                try {
                    deploy(entry.getKey(), entry.getValue());
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.error("Error while deploying {}", entry.getKey(), e);
                }
            }
            describe(failures);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Error while updating the web container", e);
        }
    }

    private void deploy(String path, Object wanted) {
        // Any deployment still at this path was accepted above, so a WabDeployment here already
        // serves this application and a whiteboard path holds a WhiteboardDeployment, which makes
        // the cast below hold.
        Deployment deployment = deployments.get(path);
        if (wanted instanceof WebApplication) {
            if (deployment == null) {
                WabDeployment wab = new WabDeployment((WebApplication) wanted, server.getHost(), config);
                add(wab);
                // Added to the map before deploying, so a failed deploy still leaves an entry that
                // the next reconcile or stop can undeploy.
                locked(wab, wab::deploy);
            }
        } else {
            WhiteboardContextModel model = (WhiteboardContextModel) wanted;
            if (deployment == null) {
                WhiteboardDeployment context = new WhiteboardDeployment(model, server.getHost(), config, bundleContext);
                add(context);
                locked(context, () -> context.deploy(model));
            } else {
                locked(deployment, () -> ((WhiteboardDeployment) deployment).addWanted(model));
            }
        }
    }

    /**
     * True only when the deployment at the path was made from this same application object.
     */
    private boolean isDeployed(WebApplication application) {
        Deployment deployment = deployments.get(application.getPath());
        return deployment instanceof WabDeployment && ((WabDeployment) deployment).getApplication() == application;
    }

    private static boolean accepts(Deployment deployment, Object wanted) {
        if (deployment instanceof WabDeployment) {
            return ((WabDeployment) deployment).getApplication() == wanted;
        }
        // Any deployment that is not a WabDeployment is taken to be a WhiteboardDeployment; a WAB
        // model at its path never matches it.
        return wanted instanceof WhiteboardContextModel
                && ((WhiteboardDeployment) deployment).accepts((WhiteboardContextModel) wanted);
    }

    private void undeploy(Deployment deployment) {
        try {
            locked(deployment, deployment::undeploy);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Error while undeploying {}", deployment.getPath(), e);
        }
    }

    /**
     * Refreshes the lists of contexts, servlets and filters, and logs the newly seen failures that prevented deployments.
     */
    private void describe(List<WebElement> failures) {
        List<WebElement> newContexts = new ArrayList<>();
        List<WebElement> newServlets = new ArrayList<>();
        List<WebElement> newFilters = new ArrayList<>();
        // The failures passed in go into both the lists and the log; those taken from the
        // deployments below only reach the log here.
        List<WebElement> allFailures = new ArrayList<>(failures);
        for (Deployment deployment : deployments()) {
            locked(deployment, () -> {
                deployment.describe(newContexts, newServlets, newFilters);
                if (deployment instanceof WhiteboardDeployment) {
                    allFailures.addAll(((WhiteboardDeployment) deployment).getFailures());
                }
            });
        }
        for (WebElement failure : failures) {
            switch (failure.getType()) {
            case WHITEBOARD:
            case WAB:
                newContexts.add(failure);
                break;
            case FILTER:
                newFilters.add(failure);
                break;
            case SERVLET:
            case RESOURCE:
                newServlets.add(failure);
                break;
            default:
                break;
            }
        }
        newContexts.sort(ORDER);
        newServlets.sort(ORDER);
        newFilters.sort(ORDER);
        contexts = Collections.unmodifiableList(newContexts);
        servlets = Collections.unmodifiableList(newServlets);
        filters = Collections.unmodifiableList(newFilters);
        // Replacing loggedFailures with the keys of this pass means a failure is logged once while
        // it lasts, and again if it clears and later comes back.
        Set<String> current = new HashSet<>();
        for (WebElement failure : allFailures) {
            String key = failure.toString() + "#" + failure.getServiceId() + "#" + failure.getBundleId();
            current.add(key);
            if (!loggedFailures.contains(key)) {
                StringBuilder element = new StringBuilder(failure.getType().toString());
                if (failure.getName() != null) {
                    element.append(' ').append(failure.getName());
                }
                element.append(" (bundle ").append(failure.getBundleId());
                // A negative service id is left out of the message; with bundle 42 and service 7
                // the line reads "SERVLET foo (bundle 42, service 7) is not deployed: ...".
                if (failure.getServiceId() >= 0) {
                    element.append(", service ").append(failure.getServiceId());
                }
                LOGGER.warn("{}) is not deployed: {}", element, failure.getMessage());
            }
        }
        loggedFailures = current;
    }

    // implementation of WebService

    @Override
    public List<String> getEndpoints() {
        // Reads the field once, so the null check and the call use the same server.
        TomcatServer current = server;
        return current == null ? Collections.emptyList() : current.getEndpoints();
    }

    @Override
    public List<WebElement> getContexts() {
        return contexts;
    }

    @Override
    public List<WebElement> getServlets() {
        return servlets;
    }

    @Override
    public List<WebElement> getFilters() {
        return filters;
    }

}
