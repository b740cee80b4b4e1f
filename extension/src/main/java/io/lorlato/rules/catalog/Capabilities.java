package io.lorlato.rules.catalog;

import java.util.Set;

/** The capabilities a detector may require of this engine. */
public final class Capabilities {

    private static final Set<String> CORE = Set.of("extension.facts-api.v1");

    private Capabilities() {
    }

    public static Set<String> core() {
        return CORE;
    }
}
