package io.lorlato.rules.spi;

import io.lorlato.rules.catalog.SemVer;

import java.util.List;

/**
 * What a detector declares about itself.
 *
 * @param factsContract the facts model it reads, e.g. {@code "extension-facts-api/1.0"}
 * @param provenance    where it comes from, e.g. {@code "EXTENSION:id@version"}
 */
public record DetectorDescriptor(
        String id,
        SemVer version,
        String description,
        List<String> capabilities,
        List<ParameterSpec> parameters,
        List<String> produces,
        String factsContract,
        InputKind inputKind,
        String provenance) {

    /** What a detector is given: one snapshot of a file, or the file and its base snapshot. */
    public enum InputKind {
        SNAPSHOT,
        SNAPSHOT_PAIR
    }
}
