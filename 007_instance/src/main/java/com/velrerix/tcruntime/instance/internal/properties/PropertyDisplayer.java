package com.velrerix.tcruntime.instance.internal.properties;

/**
 * Shows the properties a command used.
 */
public interface PropertyDisplayer {

    void display();
}
