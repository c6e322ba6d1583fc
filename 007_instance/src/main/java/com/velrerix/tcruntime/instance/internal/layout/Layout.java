package com.velrerix.tcruntime.instance.internal.layout;

/**
 * How an instance holds Tomcat: {@code SEPARATE} runs it from the runtime's {@code tomcat-<version>}
 * directory (CATALINA_HOME) with the instance as CATALINA_BASE; {@code COMBINED} copies Tomcat into
 * the instance.
 */
public enum Layout {
    SEPARATE, COMBINED;

    /** The layout of that name (any case). */
    public static Layout fromName(String name) {
        return valueOf(name.toUpperCase());
    }
}
