package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.repository.Signatures;
import io.lorlato.repository.TrustStore;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The independent security approval of one extension version: a role-bound signer states that the
 * extension was reviewed (source, dependencies, licences, vulnerabilities, build provenance, isolation)
 * and approves its permission grants, limits and residual risk.
 *
 * <p>The approval is signed over a canonical digest structure binding the approval content to the JAR
 * digest and descriptor digest. The approver must differ from the {@code author}.
 */
public final class SecurityApproval {

    /** Approval content document; fields see {@link #write}. */
    public static final String FILE = "security-approval.json";
    /** Signature over the approval; fields see {@link #sign}. */
    public static final String SIGNATURE = "security-approval.sig";
    /** The key role that approves security reviews. */
    public static final String ROLE = "SECURITY_APPROVER";

    /** The six review axes the approval must evidence (alongside the residual risk statement). */
    public static final List<String> REVIEW_FIELDS = List.of("sourceReview", "dependencyReview",
            "licenseCheck", "vulnerabilityScan", "buildProvenance", "isolation");

    /**
     * Indentation affects only the file bytes. The signature covers canonical JSON, so formatting
     * does not change what is signed.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private SecurityApproval() {
    }

    /**
     * Writes the approval content file into {@code dir} (unsigned until {@link #sign} ran). Any change
     * invalidates an existing signature — the signature file is removed. Validates the independence
     * rule (approver ≉ author) and the completeness of the review.
     */
    public static ObjectNode write(Path dir, ExtensionDescriptor d, String approver, Map<String, String> review,
            String residualRisk) throws ExtensionException, IOException {
        if (approver == null || approver.isBlank()) {
            throw new ExtensionException("approver is required");
        }
        // Names are trimmed and lower-cased with Locale.ROOT before comparison, so " Dev " and
        // "dev" count as the same person.
        if (normalize(approver).equals(normalize(d.author()))) {
            throw new ExtensionException("the extension author cannot approve its security review");
        }
        // Every review axis must carry non-blank evidence. An absent key is treated like a blank
        // value.
        for (String field : REVIEW_FIELDS) {
            String v = review.get(field);
            if (v == null || v.isBlank()) {
                throw new ExtensionException("review evidence '" + field + "' is required");
            }
        }
        if (residualRisk == null || residualRisk.isBlank()) {
            throw new ExtensionException("the residual risk statement is required");
        }
        ObjectNode a = JSON.createObjectNode();
        a.put("approvalFormatVersion", "1.0");
        a.put("decision", "APPROVED");
        a.put("extensionId", d.extensionId());
        a.put("version", d.version());
        a.put("trust", d.trust());
        a.put("jarSha256", d.jarSha256());
        a.put("descriptorDigest", d.digest());
        // Deep copies detach the approval from the descriptor tree. check() later compares these
        // copies with the descriptor by JSON equality.
        a.set("permissions", d.document().get("permissions").deepCopy());
        a.set("limits", d.document().get("limits").deepCopy());
        a.put("author", d.author());
        a.put("approvedBy", approver.trim());
        // The timestamp is part of the approval digest. Rewriting identical content therefore
        // still yields a new digest, which needs a new signature.
        a.put("approvedAt", Instant.now().toString());
        ObjectNode r = a.putObject("review");
        for (String field : REVIEW_FIELDS) {
            r.put(field, review.get(field).trim());
        }
        a.put("residualRisk", residualRisk.trim());
        JSON.writeValue(dir.resolve(FILE).toFile(), a);
        // Any change invalidates a prior signature: the approver must re-sign explicitly.
        Files.deleteIfExists(dir.resolve(SIGNATURE));
        return a;
    }

    /** Signs the approval content with a role-bound Ed25519 key; writes {@value #SIGNATURE}. */
    public static void sign(Path dir, String keyId, PrivateKey key)
            throws IOException, GeneralSecurityException, ExtensionException {
        // The content is read back from disk, so the signature covers what was written rather than
        // what is held in memory.
        ObjectNode content = signedContent(dir);
        ObjectNode sig = JSON.createObjectNode();
        sig.put("signatureFormatVersion", "1.0");
        sig.put("keyId", keyId);
        sig.put("algorithm", "Ed25519");
        sig.set("signedContent", content);
        // The signature covers the canonical bytes of the small digest object, not the approval
        // file itself. The object is embedded in the signature file so check() can compare it.
        sig.put("signature", Signatures.sign(key,
                CanonicalJson.bytes(content)));
        JSON.writeValue(dir.resolve(SIGNATURE).toFile(), sig);
    }

    /** The canonical content whose JCS bytes are signed: references the approval and its inputs by digest. */
    private static ObjectNode signedContent(Path dir) throws ExtensionException {
        // approvalDigest binds every field of the approval file. The two digests are copied from
        // the approval, and check() compares them with the current JAR and descriptor separately.
        JsonNode approval = load(dir.resolve(FILE));
        ObjectNode content = JSON.createObjectNode();
        content.put("approvalDigest", CanonicalJson.digest(approval));
        content.put("jarSha256", approval.path("jarSha256").asText());
        content.put("descriptorDigest", approval.path("descriptorDigest").asText());
        return content;
    }

    /** The outcome of an approval check; {@link #valid()} is false while {@link #problems()} is
     * non-empty. The missing signature is one of them. */
    public record Check(String approvedBy, String keyId, List<String> problems) {
        public boolean valid() {
            return problems.isEmpty();
        }
    }

    /**
     * Verifies the full approval chain against the trust store: the approval file covers the current
     * JAR digest, descriptor and permissions; the approver is independent of the author; the review is
     * complete; the signature verifies with a key that carries {@value #ROLE}.
     */
    public static Check check(Path dir, ExtensionDescriptor d, String actualJarDigest,
            TrustStore trust) {
        // All problems are collected rather than stopping at the first. Only a missing or
        // unreadable approval file returns at once.
        List<String> problems = new ArrayList<>();
        Path file = dir.resolve(FILE);
        // With NOFOLLOW_LINKS, a symbolic link in place of the file counts as no approval.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return new Check(null, null, List.of("no security approval (" + FILE
                    + "): extensions need an independent security review"));
        }
        JsonNode a;
        try {
            a = load(file);
        } catch (ExtensionException e) {
            return new Check(null, null, List.of(e.getMessage()));
        }
        // asText(null) yields null for a missing field, which the independence check below
        // reports.
        String by = a.path("approvedBy").asText(null);
        if (!"APPROVED".equals(a.path("decision").asText())) {
            problems.add("approval decision is not APPROVED");
        }
        if (!d.extensionId().equals(a.path("extensionId").asText())
                || !d.version().equals(a.path("version").asText())) {
            problems.add("approval belongs to another extension or version");
        }
        // The caller computes the actual digest, so a replaced JAR is caught even when the
        // descriptor still declares the old digest.
        if (!actualJarDigest.equals(a.path("jarSha256").asText())) {
            problems.add("JAR changed after approval (digest mismatch)");
        }
        if (!d.digest().equals(a.path("descriptorDigest").asText())) {
            problems.add("descriptor changed after approval (permissions, limits or detectors may differ)");
        }
        // a.get returns null for a missing field, which never equals the descriptor node and is
        // reported as a difference.
        if (!d.document().get("permissions").equals(a.get("permissions"))
                || !d.document().get("limits").equals(a.get("limits"))) {
            problems.add("approved permissions or limits differ from the descriptor");
        }
        if (by == null || by.isBlank() || normalize(by).equals(normalize(d.author()))) {
            problems.add("approval must be given by someone other than the author");
        }
        for (String field : REVIEW_FIELDS) {
            if (a.path("review").path(field).asText("").isBlank()) {
                problems.add("approval lacks review evidence '" + field + "'");
            }
        }
        if (a.path("residualRisk").asText("").isBlank()) {
            problems.add("approval lacks the residual risk statement");
        }
        String keyId = null;
        Path sigFile = dir.resolve(SIGNATURE);
        if (!Files.isRegularFile(sigFile, LinkOption.NOFOLLOW_LINKS)) {
            problems.add("security approval is not signed (" + SIGNATURE + ")");
        } else try {
            JsonNode sig = load(sigFile);
            // A missing keyId becomes an empty string, which then fails the trust lookup.
            keyId = sig.path("keyId").asText();
            Optional<TrustStore.TrustedKey> key = trust.key(keyId);
            if (!"Ed25519".equals(sig.path("algorithm").asText())) {
                problems.add("unsupported signature algorithm");
            } else if (key.isEmpty() || !key.get().roles().contains(ROLE)) {
                problems.add("signing key " + keyId + " is not trusted with role " + ROLE);
            } else {
                // This is recomputed from the current approval file. Editing the approval after
                // signing changes approvalDigest and fails this comparison before the signature is
                // checked.
                ObjectNode expected = signedContent(dir);
                if (!expected.equals(sig.get("signedContent"))) {
                    problems.add("signed digests do not match the approval");
                } else if (!Signatures.verify(key.get().key(),
                        CanonicalJson.bytes(expected),
                        sig.path("signature").asText())) {
                    problems.add("security approval signature does not verify");
                }
            }
        } catch (ExtensionException e) {
            // An unreadable signature file becomes a problem. keyId may already be set by then.
            problems.add(e.getMessage());
        }
        return new Check(by, keyId, List.copyOf(problems));
    }

    private static JsonNode load(Path file) throws ExtensionException {
        try {
            return new SafeDocumentLoader()
                    .parseJson(Files.readString(file), file.getFileName().toString());
        } catch (DocumentException | IOException e) {
            throw new ExtensionException(file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static String normalize(String name) {
        // A null name normalizes to an empty string.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
