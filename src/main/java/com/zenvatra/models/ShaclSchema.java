/*
 * Carries a schema's prefixes, fixed at construction, and a changeable transaction-level SHACL
 * flag.
 */
package com.zenvatra.models;

public class ShaclSchema {
    private final Prefixes prefixes;
    /**
     * Boxed so that an unset flag stays null, distinct from an explicit false.
     */
    private Boolean enabledAtTransactionLevel;

    public ShaclSchema(Prefixes prefixes) {
        this.prefixes = prefixes;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    // Null when not set.
    public Boolean isEnabledAtTransactionLevel() {
        return enabledAtTransactionLevel;
    }

    public void setEnabledAtTransactionLevel(Boolean enabledAtTransactionLevel) {
        this.enabledAtTransactionLevel = enabledAtTransactionLevel;
    }
}
