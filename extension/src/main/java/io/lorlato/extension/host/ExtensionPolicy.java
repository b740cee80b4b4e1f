package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.repository.UserHome;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.Files;

/**
 * The extension switches, read from the user configuration file under
 * {@code "extensions"}; absent values fall back to {@link #defaults()}.
 */
public record ExtensionPolicy(
        boolean enabled,
        boolean requireOsSandbox) {

    /** Third-party packages are not allowed. */
    public static final boolean THIRD_PARTY_ALLOWED = false;

    /**
     * By default extensions are enabled and no OS sandbox is required.
     */
    public static ExtensionPolicy defaults() {
        return new ExtensionPolicy(true, false);
    }

    public static ExtensionPolicy load(UserHome home) {
        ExtensionPolicy d = defaults();
        // A missing config file gives the defaults. Any key absent from "extensions" keeps its
        // default too, since asBoolean takes that default.
        if (!Files.isRegularFile(home.config())) {
            return d;
        }
        JsonNode e = new SafeDocumentLoader().load(home.config()).path("extensions");
        return new ExtensionPolicy(
                e.path("enabled").asBoolean(d.enabled()),
                e.path("requireOsSandbox").asBoolean(d.requireOsSandbox()));
    }
}
