package com.velrerix.tcruntime.instance.internal.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {

    private Sets() {
    }

    /** A set of the elements, in their order. */
    @SafeVarargs
    public static <T> Set<T> asSet(T... elements) {
        return new LinkedHashSet<T>(Arrays.asList(elements));
    }
}
