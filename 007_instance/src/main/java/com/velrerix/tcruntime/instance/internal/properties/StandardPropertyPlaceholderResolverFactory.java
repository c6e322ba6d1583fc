package com.velrerix.tcruntime.instance.internal.properties;

/**
 * Makes resolvers that take a placeholder's value from the properties source, falling back to the
 * default written in the placeholder ({@code ${name:default}}). A placeholder left with no value
 * is refused unless the resolver ignores missing placeholders. Those of apply-template are made the
 * same way: the placeholders of the template it applies need values as create's do, and the
 * instance's own files are not resolved again.
 */
public final class StandardPropertyPlaceholderResolverFactory implements PropertyPlaceholderResolverFactory {

    private boolean applyTemplate;

    public void setApplyTemplate(boolean applyTemplate) {
        this.applyTemplate = applyTemplate;
    }

    @Override
    public PropertyPlaceholderResolver createPropertyPlaceholderResolver() {
        return new PropertyPlaceholderResolver() {

            private boolean ignoreMissing;

            @Override
            public String resolve(String placeholder, PropertiesSource propertiesSource)
                    throws PropertyPlaceholderResolutionFailedException {
                int colon = placeholder.indexOf(':');
                String name = colon < 0 ? placeholder : placeholder.substring(0, colon);
                String value = propertiesSource.getProperty(name, colon < 0 ? null : placeholder.substring(colon + 1));
                if (value == null && !ignoreMissing) {
                    throw new PropertyPlaceholderResolutionFailedException(String.format("No value for the property '%s'", name));
                }
                return value;
            }

            @Override
            public void setIgnoreMissingPropertyPlaceholders(boolean ignore) {
                ignoreMissing = ignore;
            }
        };
    }
}
