/*
 * Keeps extensions on disk under the user home's extensions root, one directory per id and
 * version. `importExtension` verifies a source bundle and either matches it to an existing install
 * or copies the allowed files into a hidden staging directory beside the target. It then verifies
 * the staged copy again and renames it into place. `activate` verifies an installed version again
 * and records it, with its JAR digest and time, in `active.json`; `deactivate` removes an entry.
 * Both rewrite that file through `writeActive`. `active` reads the file back, and `installed`
 * lists the version directories.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The extension store: {@code <root>/<id>/<version>/} holding
 * {@code extension.json}, the JAR and its security approval. Installed
 * versions are immutable on disk — re-importing identical content is a no-op,
 * different content is refused. {@code active.json} lists explicitly
 * activated extensions; nothing activates implicitly. Installs and updates
 * of {@code active.json} go through atomic moves.
 */
public final class ExtensionStore {

    public static final String ACTIVE = "active.json";
    private static final ObjectMapper JSON =
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path root;

    public ExtensionStore(UserHome home) {
        this.root = home.extensions();
    }

    public Path root() {
        return root;
    }

    /**
     * Only builds the path; it does not check that the directory exists.
     */
    public Path dir(String extensionId, String version) {
        return root.resolve(extensionId).resolve(version);
    }

    public record ActiveEntry(String extensionId, String version, String jarSha256, String activatedAt) {
        /**
         * The key has the form "id@version".
         */
        public String key() {
            return extensionId + "@" + version;
        }
    }

    /**
     * Verifies the bundle at {@code source} and installs it atomically.
     * Re-importing identical content returns the existing installation;
     * different content for an installed version is rejected.
     *
     * @throws ExtensionException if verification fails or the version is
     *                            already installed with different content
     */
    public ExtensionVerifier.Result importExtension(Path source, TrustStore trust)
            throws ExtensionException, IOException {
        // The `true` argument makes a signed security approval mandatory.
        ExtensionVerifier.Result v = ExtensionVerifier.verify(source, trust, true);
        if (!v.ok()) {
            throw new ExtensionException("extension rejected:\n  "
                    + String.join("\n  ", v.problems()));
        }
        ExtensionDescriptor d = v.descriptor();
        Path target = dir(d.extensionId(), d.version());
        // `NOFOLLOW_LINKS` makes a symbolic link at the target count as an existing installation.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            ExtensionVerifier.Result existing = ExtensionVerifier.verify(target, trust, true);
            // "Identical" means the same JAR digest and the same descriptor digest; the existing
            // verification result is returned as it is.
            if (existing.descriptor() != null
                    && v.jarDigest().equals(existing.jarDigest())
                    && d.digest().equals(existing.descriptor().digest())) {
                return existing; // identical re-import: no-op
            }
            throw new ExtensionException(d.key()
                    + " is already installed with different content; installed versions are immutable");
        }
        Files.createDirectories(target.getParent());
        // Created in the same parent so the final move can be atomic. The name starts with "." so
        // `installed` skips it.
        Path staging = Files.createTempDirectory(target.getParent(),
                "." + d.version() + "-staging-");
        try {
            // Copies the files the layout check allows; the verification at the top has already
            // rejected a source with any other file.
            for (String name : List.of(ExtensionDescriptor.FILE, d.jar(),
                    SecurityApproval.FILE, SecurityApproval.SIGNATURE)) {
                Files.copy(source.resolve(name), staging.resolve(name),
                        LinkOption.NOFOLLOW_LINKS);
            }
            // Verified again because the source may have changed between the first verification
            // and the copy.
            ExtensionVerifier.Result staged = ExtensionVerifier.verify(staging, trust, true);
            if (!staged.ok()) {
                throw new ExtensionException("extension changed while importing:\n  "
                        + String.join("\n  ", staged.problems()));
            }
            // After a successful move the staging path no longer exists, so the cleanup in the
            // finally block only removes a partial staging directory left by a failure.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            deleteTree(staging);
        }
        // Returns a fresh verification of the installed location rather than of the staging copy.
        return ExtensionVerifier.verify(target, trust, true);
    }

    /**
     * Explicitly activates an installed extension. Re-verifies the installed
     * content at activation time.
     */
    public ActiveEntry activate(String extensionId, String version, TrustStore trust)
            throws ExtensionException, IOException {
        Path dir = dir(extensionId, version);
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            throw new ExtensionException(extensionId + "@" + version
                    + " is not installed; import it first");
        }
        ExtensionVerifier.Result v = ExtensionVerifier.verify(dir, trust, true);
        if (!v.ok()) {
            throw new ExtensionException("installed extension no longer verifies:\n  "
                    + String.join("\n  ", v.problems()));
        }
        List<ActiveEntry> entries = new ArrayList<>(active());
        // Allows one active version per extension id. Activating another version replaces the old
        // entry, and the new entry is appended at the end.
        entries.removeIf(e -> e.extensionId().equals(extensionId));
        ActiveEntry entry = new ActiveEntry(
                extensionId, version, v.jarDigest(), Instant.now().toString());
        entries.add(entry);
        writeActive(entries);
        return entry;
    }

    public boolean deactivate(String extensionId) throws IOException {
        List<ActiveEntry> entries = new ArrayList<>(active());
        // The file is rewritten only when an entry was actually removed.
        boolean removed = entries.removeIf(e -> e.extensionId().equals(extensionId));
        if (removed) {
            writeActive(entries);
        }
        return removed;
    }

    public List<ActiveEntry> active() {
        Path f = root.resolve(ACTIVE);
        // A missing file, or a symbolic link when links are not followed, means nothing is active.
        if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        List<ActiveEntry> out = new ArrayList<>();
        // A document without an "active" array yields an empty list.
        for (JsonNode e : new SafeDocumentLoader().load(f).path("active")) {
            out.add(new ActiveEntry(e.path("extensionId").asText(),
                    e.path("version").asText(), e.path("jarSha256").asText(),
                    e.path("activatedAt").asText(null)));
        }
        return out;
    }

    /** Installed extension version directories, skipping hidden staging directories. */
    public List<Path> installed() throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        List<Path> out = new ArrayList<>();
        try (var ids = Files.list(root)) {
            for (Path id : ids.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
                    .sorted().toList()) {
                try (var versions = Files.list(id)) {
                    versions.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                            && !p.getFileName().toString().startsWith("."))
                            .sorted().forEach(out::add);
                }
            }
        }
        return out;
    }

    private void writeActive(List<ActiveEntry> entries) throws IOException {
        Files.createDirectories(root);
        ObjectNode doc = JSON.createObjectNode();
        doc.put("formatVersion", "1.0");
        ArrayNode arr = doc.putArray("active");
        for (ActiveEntry e : entries) {
            arr.addObject().put("extensionId", e.extensionId()).put("version", e.version())
                    .put("jarSha256", e.jarSha256()).put("activatedAt", e.activatedAt());
        }
        // Written to a sibling temporary file and then atomically moved over the old file, so
        // readers see either the old file or the new one in full.
        Path tmp = root.resolve(ACTIVE + ".tmp");
        JSON.writeValue(tmp.toFile(), doc);
        Files.move(tmp, root.resolve(ACTIVE), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    static void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (var s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {
            // best-effort cleanup of the staging directory
        }
    }
}
