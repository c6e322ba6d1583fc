/*
 * Prints a Configuration heading followed by one indented line for each connector, built from its
 * attribute map.
 */
package com.velrerix.tcruntime.instance.internal.connector;

import java.util.List;
import java.util.Map;

import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Prints each connector as its scheme, address and port.
 */
public final class StandardConnectorDisplayer implements ConnectorDisplayer {

    private final IndentingPrintStream out;

    public StandardConnectorDisplayer(IndentingPrintStream out) {
        this.out = out;
    }

    @Override
    public void display(List<Map<String, String>> connectors) {
        out.println("Configuration:");
        out.indent();
        for (Map<String, String> connector : connectors) {
            // A connector counts as HTTPS when SSLEnabled is true in any letter case, or when
            // scheme is exactly https.
            boolean secure = "true".equalsIgnoreCase(connector.get("SSLEnabled")) || "https".equals(connector.get("scheme"));
            String protocol = connector.containsKey("protocol") ? connector.get("protocol") : "HTTP/1.1";
            out.println(String.format("%s connector: %s://%s:%s (%s)", secure ? "HTTPS" : "HTTP", secure ? "https" : "http",
                    connector.getOrDefault("address", "0.0.0.0"), connector.get("port"), protocol));
        }
        out.outdent();
    }
}
