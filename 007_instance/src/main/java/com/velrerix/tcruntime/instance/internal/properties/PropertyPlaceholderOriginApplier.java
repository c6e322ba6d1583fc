package com.velrerix.tcruntime.instance.internal.properties;

/**
 * Qualifies the placeholders of a template's text with the template's name, so that
 * {@code ${http.port}} in template {@code bio} becomes {@code ${bio.http.port}}.
 */
public interface PropertyPlaceholderOriginApplier {

    String applyOriginToPlaceholders(String text, String origin);
}
