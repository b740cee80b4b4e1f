package io.lorlato.repository;

import java.nio.file.Path;

/**
 * The engine's per-user folder. Every file the extension subsystem reads or writes lies below
 * {@code root}, so one folder moves or isolates a whole installation.
 */
public record UserHome(Path root) {

    /** The extension store: {@code <id>/<version>/} folders and {@code active.json}. */
    public Path extensions() {
        return root.resolve("extensions");
    }

    /** The trust store: the keys trusted to sign approvals, and the revoked JAR digests. */
    public Path trust() {
        return root.resolve("trust.json");
    }

    /** The user configuration (JSON). */
    public Path config() {
        return root.resolve("config.json");
    }
}
