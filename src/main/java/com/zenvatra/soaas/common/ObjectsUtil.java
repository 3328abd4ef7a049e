/*
 * Returns the value unless it is null, and the default otherwise.
 */
package com.zenvatra.soaas.common;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
