package io.lorlato.extension.host;

import io.lorlato.extension.api.FactsApi;
import io.lorlato.repository.TrustStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verifies an installed extension before it can be activated.
 *
 * An extension is active only after this succeeds. All of these hold:
 *
 * <ul>
 *   <li>the descriptor parses;
 *   <li>it is not a third-party extension (those are always refused);
 *   <li>its own {@code factsApiVersion} major matches this engine;
 *   <li>the layout contains only {@code extension.json}, the declared JAR, and the
 *       approval envelope — no other files and no symbolic links;
 *   <li>the JAR digest matches the descriptor and is not a revoked digest;
 *   <li>the JAR holds no native/executable/script entries, no nested JARs, and
 *       sane size/entry limits;
 *   <li>the security approval over the JAR digest checks out against the trust store.
 * </ul>
 *
 * Verification statically inspects the JAR as a ZIP without loading any of its
 * classes.
 */
public final class ExtensionVerifier {

    /** Size limits for JAR inspection. */
    static final long MAX_JAR_BYTES = 50 * 1024 * 1024;
    static final int MAX_JAR_ENTRIES = 20_000;
    static final long MAX_UNCOMPRESSED_BYTES = 200L * 1024 * 1024;

    private static final Set<String> NATIVE_SUFFIXES = Set.of(
            ".so", ".dylib", ".jnilib", ".dll", ".exe", ".sh", ".bat", ".cmd");

    private ExtensionVerifier() {
    }

    public record Result(ExtensionDescriptor descriptor, String jarDigest, String approvedBy,
                         String keyId, List<String> problems) {
        public boolean ok() {
            // A result is usable only when the descriptor parsed and no problem was found.
            return descriptor != null && problems.isEmpty();
        }
    }

    /**
     * Verifies an extension directory ({@code extension.json} + the declared
     * JAR + security-approval envelope). Never throws for content problems —
     * they are collected in {@link Result#problems()}.
     *
     * @param requireApproval whether a signed security approval over the JAR
     *                        digest is required
     */
    public static Result verify(Path dir, TrustStore trust, boolean requireApproval) {
        List<String> problems = new ArrayList<>();
        ExtensionDescriptor d;
        try {
            d = ExtensionDescriptor.read(dir);
        } catch (ExtensionException e) {
            // Every other check needs the descriptor, so a parse failure is the only problem
            // reported.
            return new Result(null, null, null, null, List.of(e.getMessage()));
        }
        if (d.thirdParty()) {
            problems.add("untrusted third-party extensions are disabled: no operating-system isolation has been verified for untrusted code on the supported platforms; only reviewed internal extensions can be approved");
        }
        // Only the major part is compared: "1.7" is accepted and "2.0" is rejected.
        if (!major(d.factsApiVersion()).equals(major(FactsApi.VERSION))) {
            problems.add("extension was built for facts API " + d.factsApiVersion()
                    + "; this engine provides " + FactsApi.VERSION);
        }
        checkLayout(dir, d, problems);
        String digest = null;
        Path jar = dir.resolve(d.jar());
        // With NOFOLLOW_LINKS a symbolic link in place of the JAR counts as missing.
        if (Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            try {
                digest = jarDigest(jar);
                if (!digest.equals(d.jarSha256())) {
                    problems.add("JAR digest " + digest
                            + " does not match the descriptor (" + d.jarSha256() + ")");
                }
                // This runs even after a digest mismatch so that every problem is reported in one
                // pass.
                checkJar(jar, problems);
            } catch (IOException e) {
                problems.add("cannot read JAR: " + e.getMessage());
            }
        } else {
            problems.add("JAR " + d.jar() + " is missing");
        }
        // Revocation is checked against the computed digest, not the one the descriptor claims.
        if (digest != null && trust.isRevoked(digest)) {
            problems.add("extension JAR " + digest + " has been revoked");
        }
        // The approval is checked against the computed JAR digest.
        String approvedBy = null;
        String keyId = null;
        // Without a readable JAR there is no digest to approve, so the approval check is skipped.
        if (requireApproval && digest != null) {
            SecurityApproval.Check check = SecurityApproval.check(dir, d, digest, trust);
            approvedBy = check.approvedBy();
            keyId = check.keyId();
            problems.addAll(check.problems());
        }
        return new Result(d, digest, approvedBy, keyId, List.copyOf(problems));
    }

    private static void checkLayout(Path dir, ExtensionDescriptor d, List<String> problems) {
        Set<String> allowed = Set.of(ExtensionDescriptor.FILE, d.jar(),
                SecurityApproval.FILE, SecurityApproval.SIGNATURE);
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.toList()) {
                String name = p.getFileName().toString();
                // A link reports one problem and is not also flagged as unexpected.
                if (Files.isSymbolicLink(p)) {
                    problems.add("symbolic link in extension directory: " + name);
                    continue;
                }
                if (!allowed.contains(name)) {
                    problems.add("unexpected file in extension directory: " + name);
                }
            }
        } catch (IOException e) {
            problems.add("cannot list extension directory: " + e.getMessage());
        }
    }

    private static void checkJar(Path jar, List<String> problems) throws IOException {
        // Oversized files are rejected before the ZIP is opened, and no entry problems are
        // reported for them.
        if (Files.size(jar) > MAX_JAR_BYTES) {
            problems.add("JAR exceeds " + MAX_JAR_BYTES + " bytes");
            return;
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            int entries = 0;
            long uncompressed = 0;
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                entries++;
                // getSize() is -1 when a size is unknown, and such entries add 0. The total is the
                // sum of the declared entry sizes.
                uncompressed += Math.max(0, entry.getSize());
                // Locale.ROOT keeps matching independent of the default locale, and lower-casing
                // catches ".DLL" and ".Jar".
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (NATIVE_SUFFIXES.stream().anyMatch(name::endsWith)) {
                    problems.add("JAR contains native or executable content: " + entry.getName());
                }
                if (name.endsWith(".jar")) {
                    problems.add("JAR contains a nested JAR (" + entry.getName()
                            + "); dependencies must be reviewed and shaded");
                }
            }
            // Limits are checked after the full scan, so 20,001 entries or a total over 200 MiB
            // fails.
            if (entries > MAX_JAR_ENTRIES || uncompressed > MAX_UNCOMPRESSED_BYTES) {
                problems.add("JAR exceeds content limits (" + MAX_JAR_ENTRIES
                        + " entries, " + MAX_UNCOMPRESSED_BYTES + " bytes)");
            }
        }
    }

    /** The canonical digest of a JAR file. */
    public static String jarDigest(Path jar) throws IOException {
        try (InputStream in = Files.newInputStream(jar, LinkOption.NOFOLLOW_LINKS)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            // The form is "sha256:" plus 64 lowercase hex digits, the same form compared with
            // jarSha256 in the descriptor.
            return "sha256:" + HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    static String major(String version) {
        int dot = version.indexOf('.');
        // "1.0" gives "1", and a version without a dot, such as "2", is returned whole.
        return dot < 0 ? version : version.substring(0, dot);
    }
}
