/*
 * Contract for creating placeholder resolvers on request.
 */
package com.velrerix.tcruntime.instance.internal.properties;

public interface PropertyPlaceholderResolverFactory {

    PropertyPlaceholderResolver createPropertyPlaceholderResolver();
}
