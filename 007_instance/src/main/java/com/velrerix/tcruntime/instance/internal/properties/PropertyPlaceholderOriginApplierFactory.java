package com.velrerix.tcruntime.instance.internal.properties;

import java.util.Properties;

public interface PropertyPlaceholderOriginApplierFactory {

    /** An applier that leaves the placeholders of the default properties unqualified. */
    PropertyPlaceholderOriginApplier createPropertyPlaceholderOriginApplier(Properties defaultProperties);
}
