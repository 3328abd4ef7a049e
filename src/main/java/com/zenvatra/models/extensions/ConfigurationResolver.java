package com.zenvatra.models.extensions;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Typed reads of configuration properties.
 */
public class ConfigurationResolver {
    private final Properties properties;

    public ConfigurationResolver(Properties properties) {
        this.properties = properties;
    }

    // The value of the key as the type (through its valueOf(String)), or the default when the key is absent.
    public <T> T resolve(String key, Class<T> type, T defaultValue) {
        String value = properties.getProperty(key);
        // Only an absent key gives the default; an empty value is still passed to valueOf.
        if (value == null) {
            return defaultValue;
        }
        // Strings come back untrimmed; other types get the trimmed value, so " 42 " reads as
        // Integer 42.
        if (type == String.class) {
            return type.cast(value);
        }
        try {
            // A throwing valueOf, as Integer.valueOf does on "abc", arrives as
            // InvocationTargetException and so becomes IllegalArgumentException.
            return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.trim()));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot read " + key + " as " + type.getSimpleName(), e);
        }
    }
}
