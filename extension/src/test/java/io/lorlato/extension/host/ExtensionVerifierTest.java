/*
 * Runs ExtensionVerifier.verify on packages built by Fixture. An approved internal package
 * verifies with no problems. Faults in the descriptor, the directory layout or the JAR each add a
 * problem line. The lines are joined into one string so several can be asserted at once.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.extension.testext.ProbeDetector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionVerifierTest {

    @TempDir
    Path tmp;

    /**
     * Joins the problems with newlines; every call here passes true as verify's third argument.
     */
    private static String problems(Fixture fx, Path dir) throws Exception {
        return String.join("\n", ExtensionVerifier.verify(dir, fx.trustStore(), true).problems());
    }

    @Test
    void approvedInternalPackageVerifies() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        ExtensionVerifier.Result r = ExtensionVerifier.verify(dir, fx.trustStore(), true);
        assertEquals(List.of(), r.problems());
        // Fixture.pack writes the computed digest into the descriptor, so the declared and actual
        // digests agree.
        assertEquals(r.descriptor().jarSha256(), r.jarDigest());
    }

    @Test
    void descriptorRulesThirdPartyAndFactsApiMajor() throws Exception {
        Fixture fx = new Fixture(tmp);
        // Both THIRD_PARTY trust and facts API 2.0 must be reported, in a single verification.
        ObjectNode d = Fixture.descriptor("acme.sql", ProbeDetector.class).put("trust", "THIRD_PARTY")
                .put("factsApiVersion", "2.0");
        String p = problems(fx, fx.pack(tmp.resolve("pkg"), d, ProbeDetector.class));
        assertTrue(p.contains("untrusted third-party extensions are disabled"), p);
        assertTrue(p.contains("built for facts API 2.0"), p);
    }

    @Test
    void layoutAllowsNoOtherFileAndNoLink() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        Files.writeString(dir.resolve("notes.txt"), "x");
        // The extra regular file and the symbolic link are each reported by name.
        Files.createSymbolicLink(dir.resolve("link"), dir.resolve("notes.txt"));
        String p = problems(fx, dir);
        assertTrue(p.contains("unexpected file in extension directory: notes.txt"), p);
        assertTrue(p.contains("symbolic link in extension directory: link"), p);
    }

    @Test
    void jarMustMatchItsDigestHoldNoNativeOrNestedCodeAndNotBeRevoked() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        Path jar = dir.resolve("acme.sql.jar");
        // Rewriting the trust store with this JAR's own digest in the revoked list is enough to
        // mark the package revoked.
        fx.trust(SecurityApproval.ROLE, ExtensionVerifier.jarDigest(jar));
        assertTrue(problems(fx, dir).contains("has been revoked"));
        // The new JAR holds only two empty entries. Its digest changes, so it fails both the
        // descriptor digest and the approval, and each entry breaks its own content rule; the
        // upper-case .SO suffix is still caught.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("lib/native.SO"));
            out.putNextEntry(new ZipEntry("lib/dep.jar"));
        }
        String p = problems(fx, dir);
        assertTrue(p.contains("does not match the descriptor"), p);
        assertTrue(p.contains("native or executable content: lib/native.SO"), p);
        assertTrue(p.contains("nested JAR (lib/dep.jar)"), p);
        assertTrue(p.contains("JAR changed after approval"), p);
    }
}
