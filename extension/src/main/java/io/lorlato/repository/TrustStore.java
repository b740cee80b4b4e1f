/*
 * Reads a trust file once into an immutable map from key id to decoded public key and roles, plus
 * a set of revoked JAR digests, then answers lookups by key id and by digest. A missing keys or
 * revoked array yields no entries, and an entry without an algorithm is read as Ed25519.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The keys this installation trusts, each bound to the roles it may act in, and the JAR digests
 * that were revoked. File format:
 * {@code {"keys":[{"keyId","algorithm":"Ed25519","publicKey":<base64 X.509>,"roles":[..]}],
 * "revoked":["sha256:.."]}}.
 */
public final class TrustStore {

    /**
     * roles is an immutable copy taken at load.
     */
    public record TrustedKey(String keyId, PublicKey key, Set<String> roles) {
    }

    private final Map<String, TrustedKey> keys;
    private final Set<String> revoked;

    private TrustStore(Map<String, TrustedKey> keys, Set<String> revoked) {
        this.keys = keys;
        this.revoked = revoked;
    }

    /** A key that does not decode fails the whole load: a half-read trust store trusts wrongly. */
    public static TrustStore load(Path file) throws IOException {
        JsonNode doc = new SafeDocumentLoader().load(file);
        Map<String, TrustedKey> keys = new HashMap<>();
        // Entries are taken in order; a later entry with the same keyId replaces the earlier one.
        for (JsonNode k : doc.path("keys")) {
            String keyId = k.path("keyId").asText();
            try {
                PublicKey key = KeyFactory.getInstance(k.path("algorithm").asText("Ed25519"))
                        .generatePublic(new X509EncodedKeySpec(
                                Base64.getDecoder().decode(k.path("publicKey").asText())));
                Set<String> roles = new HashSet<>();
                k.path("roles").forEach(r -> roles.add(r.asText()));
                keys.put(keyId, new TrustedKey(keyId, key, Set.copyOf(roles)));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Bad base64 raises IllegalArgumentException, and an unknown algorithm or
                // malformed key raises a GeneralSecurityException; both become one IOException
                // naming the file and the key id.
                throw new IOException(file.getFileName() + ": key " + keyId + " is not a valid public key", e);
            }
        }
        Set<String> revoked = new HashSet<>();
        doc.path("revoked").forEach(r -> revoked.add(r.asText()));
        // Copied into immutable collections, so the store cannot change after load.
        return new TrustStore(Map.copyOf(keys), Set.copyOf(revoked));
    }

    /**
     * Empty for an id that is not in the file.
     */
    public Optional<TrustedKey> key(String keyId) {
        return Optional.ofNullable(keys.get(keyId));
    }

    public boolean isRevoked(String jarDigest) {
        // An exact string match against the file's entries, so the digest must be written in the
        // same form, e.g. with its sha256: prefix.
        return revoked.contains(jarDigest);
    }
}
