package io.lorlato.rules.io;

/**
 * The bounds one document is read within, so that a hostile file costs a bounded amount of memory
 * and stack before anything looks at its content.
 */
public record DocumentLimits(long maxBytes, int maxDepth) {

    /** Extension descriptors are small, hand-written files. */
    public static DocumentLimits manifests() {
        return new DocumentLimits(256 * 1024, 32);
    }
}
