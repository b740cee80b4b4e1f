package io.lorlato.api;

/** How a review runs: over whole files, or over what changed against a base snapshot. */
public enum ReviewMode {
    FULL,
    CHANGES
}
