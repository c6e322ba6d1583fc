/*
 * Contract for showing a list of connectors, each one a map of attribute names to values.
 */
package com.velrerix.tcruntime.instance.internal.connector;

import java.util.List;
import java.util.Map;

/**
 * Shows an instance's connectors.
 */
public interface ConnectorDisplayer {

    void display(List<Map<String, String>> connectors);
}
