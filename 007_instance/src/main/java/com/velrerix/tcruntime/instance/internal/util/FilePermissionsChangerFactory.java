package com.velrerix.tcruntime.instance.internal.util;

/**
 * Gives the permissions changer for the running system.
 */
public interface FilePermissionsChangerFactory {

    FilePermissionsChanger create();
}
