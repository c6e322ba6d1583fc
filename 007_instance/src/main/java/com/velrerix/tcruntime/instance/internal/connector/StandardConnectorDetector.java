package com.velrerix.tcruntime.instance.internal.connector;

import java.io.File;

/**
 * Tells whether an instance's server.xml has a Connector.
 */
public final class StandardConnectorDetector {

    public boolean hasConnector(File instanceDirectory) {
        return !new CatalinaPropertiesAwareConnectorFactory().getConnectors(instanceDirectory).isEmpty();
    }
}
