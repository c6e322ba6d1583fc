package org.apache.karaf.services.web.internal;

import org.apache.karaf.services.web.internal.wab.WebApplication;
import org.apache.karaf.services.web.internal.whiteboard.WhiteboardService;

/**
 * Told of the changes of the web model: whiteboard services and web application bundles.
 */
public interface ModelListener {

    /** Something changed: the model is to be applied again. */
    void changed();

    /** A whiteboard service is going away: stop using it before returning. */
    void removed(WhiteboardService service);

    /** A web application bundle is going away: undeploy it before returning. */
    void removed(WebApplication application);
}
