package com.velrerix.tcruntime.instance.internal.properties;

import java.util.List;
import java.util.Properties;

/**
 * Makes the properties sources over lists of properties.
 */
public interface PropertiesSourceFactory {

    /** A source that never asks the user. */
    PropertiesSource createPropertiesSource(List<Properties> propertiesList);

    PropertiesSource createPropertiesSource(List<Properties> propertiesList, boolean interactive);
}
