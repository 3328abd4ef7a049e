package com.zenvatra.soaas.common;

import java.util.function.BinaryOperator;

public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    // Merge function for Collectors.toMap that refuses duplicate keys.
    public static <T> BinaryOperator<T> throwIfSame() {
        // For Collectors.toMap: a duplicate key throws and names both values instead of one
        // replacing the other.
        return (first, second) -> {
            throw new IllegalStateException("Duplicate key for values " + first + " and " + second);
        };
    }
}
