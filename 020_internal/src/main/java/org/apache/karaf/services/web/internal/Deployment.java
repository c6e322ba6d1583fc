package org.apache.karaf.services.web.internal;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.karaf.services.web.WebElement;

/**
 * A servlet context deployed to Tomcat. Changes to it are made holding its lock.
 */
public abstract class Deployment {

    private final ReentrantLock lock = new ReentrantLock();

    /** The context path. */
    public abstract String getPath();

    public ReentrantLock getLock() {
        return lock;
    }

    /** Removes the context from Tomcat. */
    public abstract void undeploy();

    /** Adds the elements of this context to the lists. */
    public abstract void describe(List<WebElement> contexts, List<WebElement> servlets, List<WebElement> filters);
}
