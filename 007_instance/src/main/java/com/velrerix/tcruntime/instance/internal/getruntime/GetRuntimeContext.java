package com.velrerix.tcruntime.instance.internal.getruntime;

/**
 * What get-runtime is asked: the version of the runtime to download, or none to list them.
 */
final class GetRuntimeContext {

    private final String key;

    GetRuntimeContext(String key) {
        this.key = key;
    }

    boolean hasKey() {
        return key != null;
    }

    String getKey() {
        return key;
    }
}
