package com.velrerix.tcruntime.instance.internal.connector;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Reads the connectors of an instance: the attributes of each Connector of its server.xml.
 */
public interface ConnectorFactory {

    List<Map<String, String>> getConnectors(File instanceDirectory);
}
